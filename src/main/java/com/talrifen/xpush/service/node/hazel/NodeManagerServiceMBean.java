package com.talrifen.xpush.service.node.hazel;

import java.util.List;

/**
 * JMX view of this node's peers and publish count.
 */
public interface NodeManagerServiceMBean {   
    public int  getPort(); // 포트
    public String getMyInetInfo(); // 나의 NODEID
    public int getAnotherNodeCount(); // 나를 제외한 NODE 개수
    public List<String> getAnotherNodeList(); // 나를 제외한 NODE 목록
    public long getPublishCount(); // 전송된 PUBLISH 메세지 건수  
}
