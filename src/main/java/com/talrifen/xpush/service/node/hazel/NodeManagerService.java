/*
 * Tracks the other members of a Hazelcast cluster and fans push messages out to them. On start it
 * looks up the shared HazelcastService, registers itself as a membership listener, records its own
 * socket address as its node id and lists the addresses of the other members. Membership events
 * then keep that list current. publish converts an XPMessageData into a NodePushMessage and
 * publishes it on one Hazelcast topic per other node, each topic named after that node's address.
 * The instance also registers itself as a JMX MBean so the node list, port and publish count can
 * be watched.
 */
package com.talrifen.xpush.service.node.hazel;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.cluster.Member;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;
import com.talrifen.xpush.fw.service.provider.NodePushMessage;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.provider.Convert;
import com.talrifen.xpush.service.share.HazelcastService;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeManagerService extends ServiceBase implements MembershipListener, NodeManagerServiceMBean{
    private static final long serialVersionUID = 3115643247009873285L;
    
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private ServiceName hazelcastServiceName;

    private HazelcastService hazelcastService;

    
    HazelcastInstance hazelcastInstance;
    Cluster cluster;
    String myInetInfo;
    /**
     * Socket address strings of the other cluster members, kept free of duplicates by the contains
     * checks. Each entry is also the name of the topic that member is published to.
     */
    List<String> anotherNodeList;
    /**
     * Registration id returned by addMembershipListener, needed to remove this listener on stop or
     * destroy.
     */
    UUID uuid;
    
    long publishCount = 0;
    
    @Override
    public long getPublishCount() {
        return publishCount;
    }
    
    public long setPublishCount(long resetCount) {
        return publishCount;
    }
    
    @Override
    public void createService() throws Exception {
        super.createService();
        publishCount = 0;
    }
    
    @Override
    public void destroyService() throws Exception {
        super.destroyService();
        cluster.removeMembershipListener(uuid);
        anotherNodeList.clear();
        anotherNodeList = null;
    }

    @Override
    public void startService() throws Exception {
        super.startService();

        // The HazelcastService is fetched from the Nimbus service registry when a name was
        // configured. Otherwise only an error is logged, and the instance set through
        // setHazelcastService, if any, is used below.
        if (hazelcastServiceName != null) {
            hazelcastService = (HazelcastService) ServiceManagerFactory
                    .getServiceObject(hazelcastServiceName);
        }
        else {
            logger.error("hazelcastService not setting");
        }
        
        // Copy-on-write, so getTopicListForPublish iterates a snapshot while membership callbacks
        // add or remove entries on other threads.
        anotherNodeList = new CopyOnWriteArrayList<String>();

        hazelcastInstance = hazelcastService.getHazelInstance();
        
        // Must run before getLocalMembmerInetInfo, which reads the cluster field set here.
        // Registering the listener first also means a member joining in between is not missed, and
        // the contains checks keep that member from being listed twice.
        setHazelcastMemberEvent();

        getLocalMembmerInetInfo();
        
MBserver = ManagementFactory.getPlatformMBeanServer();
        
        
        // A fixed object name, so a second registerMBean under it in the same JVM fails with
        // InstanceAlreadyExistsException.
        objectNodeName=new ObjectName("X-PUSH:name=NodeManagerService");
        
        MBserver.registerMBean(this, objectNodeName);
        

    }

    MBeanServer MBserver=null;
    ObjectName objectNodeName=null;

    
    private void setHazelcastMemberEvent() {

        cluster = hazelcastService.getCluster();
        uuid = cluster.addMembershipListener(this);

    }

    private synchronized void getLocalMembmerInetInfo() {
        Member localMember = hazelcastInstance.getCluster().getLocalMember();
        myInetInfo = localMember.getSocketAddress().toString(); 
        UUID localMebmerUudi = localMember.getUuid();
        
        logger.info("myInetInfo="+myInetInfo+" localMebmerUudi="+localMebmerUudi);
        
        Set<Member> memberSet = cluster.getMembers();
        for (Member member : memberSet) {
            String inetInfo = member.getSocketAddress().toString();
            // Skips the local node by comparing each member's address string with myInetInfo.
            if (!myInetInfo.equals(inetInfo) && !anotherNodeList.contains(inetInfo)) {
                anotherNodeList.add(inetInfo);
            }
        }
        logger.debug("NodeList count=" +anotherNodeList.size()+" "+anotherNodeList);
    }


    /**
     * Builds a fresh list of topic handles on each call, one per entry of anotherNodeList. With
     * two other nodes it returns two topics; with none it returns an empty list, so publish sends
     * nothing.
     */
    public List<ITopic<Object>> getTopicListForPublish() {
        List<ITopic<Object>> topicList = new ArrayList<ITopic<Object>>();
        for ( String topicName : anotherNodeList){
            ITopic<Object> desTopic = hazelcastInstance.getTopic(topicName);
            topicList.add(desTopic);
        }
        return topicList;
    }

    @Override
    public void stopService() throws Exception {


        // Unregisters the MBean before detaching from the cluster; the node list itself is kept
        // until destroyService.
        MBserver.unregisterMBean(objectNodeName);
        cluster.removeMembershipListener(uuid);
        
        super.stopService();
    }
  

    
    public void publish(XPMessageData xpMsgData) {
        NodePushMessage pubMsg = convertNodeMessage(xpMsgData);
        logger.debug(this.getClass().getName() + ".publishing Message="+ pubMsg);

        List<ITopic<Object>> destTopicList=getTopicListForPublish();
        // Every destination receives this same object, stamped with the local address as its
        // sender.
        pubMsg.setFromNodeID(myInetInfo);
        
        logger.debug("Destination NodeList = " + destTopicList);        
        for (ITopic<Object> destTopic:destTopicList) {
            destTopic.publish(pubMsg);
        }
        //for monitoring
        publishCount++;
    }
    
    //xpMessage to nodeMessage
    private NodePushMessage convertNodeMessage(XPMessageData xpMessageData) {

        NodePushMessage pushMsgSerial = Convert
                .convertXPMessageDataToNodePushMessage(xpMessageData);

        // PUSH --> SNDG
        // RELI --> SNDR
        Constants.Action act = xpMessageData.getAction();
        // Only PUSH and RELI are translated. Any other action is logged as an error, and the
        // message keeps whatever action type Convert set but is still returned and published.
        if (act == Constants.Action.PUSH) {
            pushMsgSerial.setActionType(Constants.Action.SNDG.name());
        }
        else if (act == Constants.Action.RELI) {
            pushMsgSerial.setActionType(Constants.Action.SNDR.name());
        }
        else {
            logger.error("Not Action Code. Check Code="+act.name());
        }
        
        // from nodeID는 publish시에 한 번만 set해주면 됨..
        return pushMsgSerial;
    }

    public ServiceName getHazelcastServiceName() {
        return hazelcastServiceName;
    }

    public void setHazelcastServiceName(ServiceName hazelcastServiceName) {
        this.hazelcastServiceName = hazelcastServiceName;
    }

    @Override
    public int getAnotherNodeCount() {
        return anotherNodeList.size();
    }

    @Override
    public synchronized void memberAdded(MembershipEvent membershipEvent) {
        String addedInetInfo = membershipEvent.getMember().getSocketAddress().toString();
        // Checked so that a member already picked up by the startup scan is not added a second
        // time.
        if (!anotherNodeList.contains(addedInetInfo)) {
            anotherNodeList.add(addedInetInfo);
        }
        logger.debug("Current NodeList count=" + anotherNodeList.size() + " " + anotherNodeList);
    }

    @Override
    public synchronized void memberRemoved(MembershipEvent membershipEvent) {
        String removedInetInfo = membershipEvent.getMember().getSocketAddress().toString();
        // Removing an address that is not listed does nothing.
        anotherNodeList.remove(removedInetInfo);
        logger.debug("Current NodeList count=" + anotherNodeList.size() + " " + anotherNodeList);

    }

    public HazelcastService getHazelcastService() {
        return hazelcastService;
    }

    public void setHazelcastService(HazelcastService hazelcastService) {
        this.hazelcastService = hazelcastService;
    }

    @Override
    public String getMyInetInfo() {
        return myInetInfo;
    }

    public void setMyInetInfo(String myInetInfo) {
        this.myInetInfo = myInetInfo;
    }

    @Override
    public List<String> getAnotherNodeList() {
        // Returns the live list, so later membership changes show through in what callers hold.
        return anotherNodeList;
    }

    @Override
    public int getPort() {
        return hazelcastService.getPort();
    }

 

}
