package com.talrifen.xpush.fw.service.publish;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.core.ServiceStateListener;

/**
 * Base container factory: builds servant containers with the configured servant limit and
 * container queue, and keeps the ones it built. The thread pool sizes are kept for subclasses:
 * DefaultPublishContainerService has no pool, TobePublishContainerFactoryService passes them on.
 * Containers are named (registered) unless RegisterContainer is false.
 */
public class DefaultPublishContainerFactoryService extends ServiceBase
		implements PublishContainerFactory, ServiceStateListener {

	protected boolean isRegisterContainer = true;
	protected List<PublishContainer> containers = Collections.synchronizedList(new ArrayList<PublishContainer>());
	protected int poolSize = 10;
	protected int maxPoolSize = 10;
	protected long keepAliveTime = 10000;
	protected int maxServantNum;
	protected ServiceName queueServiceName;

	public void setMaxServantNum(int maxServantNum) {
		this.maxServantNum = maxServantNum;
	}

	public int getMaxServantNum() {
		return maxServantNum;
	}

	public void setThreadPoolCoreSize(int size) {
		poolSize = size;
	}

	public void setThreadPoolMaxSize(int size) {
		maxPoolSize = size;
	}

	public void setThreadPoolKeepAliveTime(long time) {
		keepAliveTime = time;
	}

	public void setQueueServiceName(ServiceName name) {
		queueServiceName = name;
	}

	public void setRegisterContainer(boolean isRegister) {
		isRegisterContainer = isRegister;
	}

	public PublishContainer createContainer() throws Exception {
		DefaultPublishContainerService container = new DefaultPublishContainerService();
		if (isRegisterContainer) {
			container.setServiceManagerName(getServiceManagerName());
			container.setServiceName(container.getClass().getName() + containers.size());
		}
		container.create();
		container.setMaxServantNum(maxServantNum);
		container.setQueueServiceName(queueServiceName);
		container.start();
		containers.add(container);
		return container;
	}

	public PublishContainer createContainer(PublishProtocol protocol) throws Exception {
		return createContainer();
	}

	/**
	 * Stopped containers are left to the publisher, which ejects their servants.
	 */
	public void stateChanged(Object event) {
	}
}
