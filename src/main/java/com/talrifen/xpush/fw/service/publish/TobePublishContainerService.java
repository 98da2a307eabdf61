/*
 * Fans each queued message out to connected servants on a thread pool, reads servant sockets
 * through a selector daemon, and can drain per-servant reliability queues on a second daemon.
 * startService builds the pool and per-slot locks, loads the optional formatter and processor
 * classes by name, opens the selector, starts the daemons and registers the container as an MBean;
 * stopService undoes this. Each delivery batch records its elapsed milliseconds and push count in
 * a 10000-slot ring, which getPushTps reads back. Queue statistics are delegated to the queue when
 * it is a MonitorablePushMessageQueueService; otherwise they fall back to -1 or 0.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.io.ConnectionClosedException;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.publish.MiPlatformPublisherDualChannelProtocolService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityNettyProtocolService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherReliabilityProtocolService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherServant;
import com.talrifen.xpush.service.publish.MiPlatformPublisherServant2;
import com.talrifen.xpush.service.publish.MiPlatformPublisherService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherSingleChannelProtocolService;
import com.talrifen.xpush.service.publish.MonitorablePublishServant;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TobePublishContainerService extends DefaultPublishContainerService
		implements
			MessageFormatablePublishContainer, MonitorablePublishContainer, TobePublishContainerServiceMBean{
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Sizes both ring arrays. When the write index reaches this value it wraps to 0 and
	 * isPushDelayRotated is set, so getPushTps then sums every slot.
	 */
	protected static final int MAX_DELAY_COUNT = 10000;

	/**
	 * Elapsed milliseconds of one delivery batch per slot, kept in step with pushCounts through
	 * the shared pushDelayIndex.
	 */
	protected long[] pushDelays = new long[MAX_DELAY_COUNT];

	/**
	 * Number of servant deliveries counted in the batch whose delay sits in the same slot of
	 * pushDelays.
	 */
	protected int[] pushCounts = new int[MAX_DELAY_COUNT];

	/**
	 * Next ring slot to write; it is advanced only inside the synchronized block in
	 * containerMonitorInfoInput.
	 */
	protected AtomicInteger pushDelayIndex = new AtomicInteger(0);

	/**
	 * True once the ring has wrapped at least once; resetPublishCount clears it.
	 */
	protected AtomicBoolean isPushDelayRotated = new AtomicBoolean(false);

	protected String messageFormatterName = null;
	protected String pushedMessageProcessorName = null;

	protected MessageFormatter messageFormatter = null;
	protected PushedMessageProcessor pushedMessageProcessor = null;

	/**
	 * Stays true for the whole fan-out in internalHandleMessage, so flushServantBuffer does
	 * nothing while a message is being delivered.
	 */
	private boolean isBusy = false;

	protected Daemon containerSelectorDaemon;
	
	/**
	 * SocketReader uses this field for analyze and to find the ProtocolUser; the local of the same
	 * name in startService is looked up separately and only decides whether SendMessageHandler
	 * starts.
	 */
	PublishProtocol publishProtocol;
	public TobePublishContainerService(PublishProtocol p){
		this.publishProtocol = p;
	}
	
	/**
	 * Milliseconds an idle thread above the core size survives: 1000 * 10 gives 10 s.
	 */
	long keepAliveTime = 1000 * 10;
	int poolSize = 16;
	int maxPoolSize = 32;

	int currentPoolSize = 0;
	/**
	 * One lock per servant slot, created in startService and handed with the slot index to every
	 * WorkThread.
	 */
	protected ReentrantLock[] rlock;
	/**
	 * Per-slot delay values handed to each WorkThread, summed by getServantDelay and zeroed by
	 * resetPublishCount.
	 */
	protected long[] pushServantDelays;

	/**
	 * The pool is built from these values in startService, so changes to them after start don't
	 * resize the running executor.
	 */
	public void setThreadPoolCoreSize(int threadPoolCoreSize){
		this.poolSize  = threadPoolCoreSize;
	}
	
	public int getThreadPoolCoreSize(){
		return this.poolSize ;
	}
	
	public void setThreadPoolMaxSize(int threadPoolMaxSize){
		this.maxPoolSize = threadPoolMaxSize;
	}
	public int getThreadPoolMaxSize(){
		return this.maxPoolSize ;
	}
	public void setThreadPoolKeepAliveTime(long threadPoolKeepAliveTime){
		this.keepAliveTime = threadPoolKeepAliveTime;
	}
	public long getThreadPoolKeepAliveTime(){
		return keepAliveTime;
	}

	/**
	 * Refreshes the cached field from the executor's live thread count on every call.
	 */
	public int getCurrentPoolSize() {
		this.currentPoolSize = this.threadPool.getPoolSize();
		return currentPoolSize;
	}
	
	public String getPushedMessageProcessorName() {
		return this.pushedMessageProcessorName;
	}
	
	public void setMessageFormatterName(String messageFormatterName) {
		this.messageFormatterName = messageFormatterName;
	}

	public void setPushedMessageProcessorName(String pushedMessageProcessorName) {
		this.pushedMessageProcessorName = pushedMessageProcessorName;
	}

	@Override
	public void startService() throws Exception {
		Policy policy = new Policy();
		policy.setLogger(logger);
		// A SynchronousQueue holds no tasks, so each submit needs a free or new thread up to
		// maxPoolSize; past that, Policy is the rejection handler that decides.
		this.threadPool =
							new ThreadPoolExecutor(
									poolSize,
									maxPoolSize ,
									keepAliveTime, TimeUnit.MILLISECONDS,
									new SynchronousQueue<Runnable>(),
									policy);
		// The lock array is sized by maxServantNum, the same bound the fan-out loops use, so every
		// slot index passed to a WorkThread has a lock.
		this.rlock = new ReentrantLock[maxServantNum ];
		for(int i = 0 ; i<maxServantNum ; i++){
			rlock[i] = new ReentrantLock();
		}
		super.startService();

		// The class is loaded through the context class loader and built with its no-arg
		// constructor; on failure only a warning is logged and messageFormatter keeps its earlier
		// value.
		if(this.messageFormatterName != null && !this.messageFormatterName.equals("")){
			try{
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				Class clazz = loader.loadClass(this.messageFormatterName); 
				this.messageFormatter = (MessageFormatter)clazz.newInstance();
			}catch(Exception e){
				logger.warn("TobePublishContainerService : loading MessageFormatter failed. class = " + this.messageFormatterName);
			}
		}
		
		if(this.pushedMessageProcessorName != null && !this.pushedMessageProcessorName.equals("")){
			try{
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				Class clazz = loader.loadClass(this.pushedMessageProcessorName); 
				this.pushedMessageProcessor = (PushedMessageProcessor)clazz.newInstance();
			}catch(Exception e){
				logger.warn("TobePublishContainerService : loading PushedMessageProcessor failed. class = " + this.pushedMessageProcessorName);
			}
		}
		
		
		// Sized with getMaxServantNum() after super.startService, one entry per servant slot.
		this.pushServantDelays = new long[this.getMaxServantNum()];
		
		// This selector is shared with SocketReader, which registers channels on it and reopens it
		// if it is closed.
		selectorContainer = SelectorProvider.provider().openSelector();
		
		// SocketReader daemon forcely
		containerSelectorDaemon = new Daemon(new SocketReader());
		containerSelectorDaemon.setName("Nimbus PublisherSocketReaderDaemon " +this.getServiceNameObject());
		containerSelectorDaemon.start();
		
		// The publisher is looked up by the service names "PushServer" and "Publisher", and its
		// protocol service is then resolved by name.
		MiPlatformPublisherService publisher = (MiPlatformPublisherService) ServiceManagerFactory.getServiceObject("PushServer", "Publisher");
		PublishProtocol publishProtocol = (PublishProtocol) ServiceManagerFactory.getServiceObject(publisher.getProtocolServiceName());
		
		// The send daemon starts only when the protocol is one of these three reliability types
		// and names a select-message queue; otherwise sendMessageHandlerDaemon is left unchanged.
		if( publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService 
			&& ((MiPlatformPublisherReliabilityProtocolService)publishProtocol).getSelectMsgQueueServiceName() != null){
			sendMessageHandlerDaemon = new Daemon(new SendMessageHandler());
			sendMessageHandlerDaemon.setName("Nimbus PublishSendContainerMessageHandlerDaemon " +this.getServiceNameObject());
			sendMessageHandlerDaemon.start();
		}
		
		if( publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService 
			&& ((MiPlatformPublisherReliabilityNettyProtocolService)publishProtocol).getSelectMsgQueueServiceName() != null){
			sendMessageHandlerDaemon = new Daemon(new SendMessageHandler());
			sendMessageHandlerDaemon.setName("Nimbus PublishSendContainerMessageHandlerDaemon " +this.getServiceNameObject());
			sendMessageHandlerDaemon.start();
		}
		
		if( publishProtocol instanceof MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService 
			&& ((MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService)publishProtocol).getSelectMsgQueueServiceName() != null){
			sendMessageHandlerDaemon = new Daemon(new SendMessageHandler());
			sendMessageHandlerDaemon.setName("Nimbus PublishSendContainerMessageHandlerDaemon " +this.getServiceNameObject());
			sendMessageHandlerDaemon.start();
		}
		
		MBserver = ManagementFactory.getPlatformMBeanServer();
		// Keeps the last dot-separated token of the service name, so "a.b.Container" gives
		// "name=Container". A name with no dots is used whole; an empty name leaves nameValue
		// null.
		StringTokenizer st = new StringTokenizer(this.name,".");
		String nameValue = null;
		while(st.hasMoreTokens()){
			nameValue = st.nextToken();
		}
		ObjectContainerName = new ObjectName("X-PUSH:type=container, name=" + nameValue );
		// JMX rejects a second registration under the same ObjectName, so two containers whose
		// names end in the same token can't both start.
		MBserver.registerMBean (this, ObjectContainerName);
	}
	
	MBeanServer MBserver = null;
	javax.management.ObjectName ObjectContainerName = null;

	@Override
	public void stopService() throws Exception {
		// Steps run in this order: unregister the MBean, stop the parent, then give the pool 5 s
		// to finish. isShutdown is true once shutdown has been called, so shutdownNow always runs
		// after the wait, and an interrupt during the wait is swallowed.
		MBserver.unregisterMBean (ObjectContainerName);
		super.stopService();
		if (threadPool != null) {
			threadPool.shutdown();
			try {
				threadPool.awaitTermination(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			} finally {
				if (threadPool.isShutdown()) {
					threadPool.shutdownNow();
				}
			}
		}
		if(containerSelectorDaemon != null){
			// Waits up to 1000 ms for the selector daemon, then drops the reference.
			containerSelectorDaemon.stop(1000);
			containerSelectorDaemon = null;
		}
	}

	/**
	 * Gets nothing from provide. Each consume pass sleeps 500 ms unless sendCheck is set, then
	 * drains the reliability queue of every connected servant.
	 */
	private class SendMessageHandler
	implements DaemonRunnable {
		
		boolean sendCheck = false;
			
		public boolean onStart() {
			return true;
		}
		
		public boolean onStop() {
			return true;
		}
		
		public boolean onSuspend() {
			return true;
		}
		
		public boolean onResume() {
			return true;
		}
		
		public Object provide(DaemonControl ctrl) throws Throwable {
			return null;
		}
		
		public void consume(final Object paramObj, final DaemonControl ctrl) {
			
			if(!sendCheck){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					logger.debug("publisher : SendMessageHandler exception occured.");
					return;
				}
			}
			// Clearing the flag means a set sendCheck skips only one sleep.
			sendCheck = false;
			
			int pushCount = 0;
			final long startTime = System.currentTimeMillis();
			// Each non-null slot is cast to MiPlatformPublisherServant2, so every slot this
			// handler sees must hold that type or null.
			for(int i = 0 ; i< maxServantNum ; i++){
				PublisherServant publisherServant = servants.get(i);
				MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) publisherServant;
				if(servant != null && servant.isConnect() ){
					try {
						try {
							if ( servant.getServantQueue().size() > 0){
								logger.trace("publisher(" + servant.getAllIpInfo() + ") : RequestMessage projectID=" + servant.getProjectID() + ", userID=" + servant.getUserProfile().getId() + ", servants Queus Size= " + servant.getServantQueue().size());
								// Messages are taken and sent one at a time. A
								// MessageSendException or interrupt ends this servant's drain and
								// skips its keepAlive; the loop then goes on to the next slot.
								while( servant.getServantQueue().size() != 0 ){
									Object messageObject = servant.getServantQueue().take();
									
									servant.sendReliabiltyMessage(messageObject);
									
									PublishableMessage reliMessage = (PublishableMessage) messageObject;
									XPMessageData data = reliMessage.getData();
									logger.info("publisher(" + servant.getAllIpInfo() + ") : pushed(Request Message) to client. [" + "userID="+ servant.getUserProfile().getId() + ", messageID=" + data.getMessageId() + "]");
									pushCount++;
								}
								// Reached only when the queue was non-empty and was fully drained
								// without an exception.
								servant.keepAlive();
							}
						}catch (InterruptedException e) {
							logger.trace("publisher(" + servant.getAllIpInfo() + ") : SendMessageHandler exception occured.", e);
						}
					} catch (MessageSendException e) {						
						logger.trace("publisher(" + servant.getAllIpInfo() + ") : SendMessageHandler exception occured.", e);
					}
				}
			}
			
			// Passes that sent nothing are not recorded, so idle cycles don't dilute the rate.
			if(pushCount >0){
				containerMonitorInfoInput(pushCount,startTime);	
			}			
		}
		
		public void garbage() {
		}
	}
	/**
	 * Synchronizing on pushDelays serialises both writers. Example: writing slot 9999 moves the
	 * index to 10000, which is at least the length, so it becomes 0 and the rotated flag is set.
	 */
	public void containerMonitorInfoInput(int pushCount, long startTime){
		synchronized (this.pushDelays) {
			this.pushDelays[this.pushDelayIndex.get()] = System.currentTimeMillis() - startTime;
			this.pushCounts[this.pushDelayIndex.get()] = pushCount;
			
			this.pushDelayIndex.incrementAndGet();
			if (this.pushDelayIndex.get() >= pushDelays.length) {
				this.pushDelayIndex.set(0);
				this.isPushDelayRotated.set(true);
			}
		}
	}
		
	@Override
	public synchronized boolean entryServant(PublisherServant publisherServant) {
		boolean isEntryed = super.entryServant(publisherServant);
		if (isEntryed) {
			publisherServant.setMessageFormatter(messageFormatter);
			publisherServant.setPushedMessageProcessor(pushedMessageProcessor);
		}
		return isEntryed;
	}

	@Override
	protected void internalHandleMessage(Object message) {
		
		// 클라이언트가 없으면 진행하지 않는다.
		if(servants == null) return;
		
		// With servants or message missing, nothing is sent and no batch is recorded.
		if(message == null) return;
		
		final long startTime = System.currentTimeMillis();
		
		this.isBusy = true;
		
		int pushCount = 0;
		List<Future<String>> futureList = new ArrayList<Future<String>>();
		// The message must be a PublishableMessage, and its data is read once for the project
		// check below.
		XPMessageData data = ((PublishableMessage) message).getData();
		for (int i = 0; i < this.maxServantNum; i++) {
			PublisherServant publisherServant = this.servants.get(i);
			
			if (publisherServant != null && publisherServant.isConnect()) {
				// This passes when the message isn't Publishable or when the servant subscribes to
				// its type and ID; in the subscribed case the servant must be a
				// MiPlatformPublisherServant.
				if (message == null
						|| !(message instanceof Publishable)
						|| ((MiPlatformPublisherServant) publisherServant).isSubscribed(
								((Publishable) message).getMessageType(),((Publishable) message).getMessageId())) {
					// A null project ID sends to every matching servant; otherwise only servants
					// whose profile has an equal project ID get it.
					if (data.getProjectID() == null
							|| data.getProjectID().equals(publisherServant.getUserProfile().getProjectID())) {
						
						// Each matching servant gets its own task. pushCount counts submissions,
						// not successful deliveries.
						WorkThread workThread = new WorkThread(message, publisherServant, rlock, i, pushServantDelays);							
						workThread.setLogger(logger);
						futureList.add(threadPool.submit(workThread));
						
						pushCount++;						
					}
				}
			}
			
		}
		
		// 모든 작업 종료 기다림.
		for (Future<String> future : futureList) {
			try {
				// Blocking on every future makes the recorded delay cover the whole fan-out and
				// keeps isBusy true until then. ExecutionException is ignored so that one
				// servant's failure doesn't stop the wait for the others. Once interrupted, the
				// restored flag makes each get on an unfinished task throw at once.
				future.get(); //wait for process end.
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logger.info("container : exception occured. (InterruptedException)");
			} catch (ExecutionException e) {
			}
		}
		if(pushCount >0){
			this.containerMonitorInfoInput(pushCount, startTime);
		}
		this.isBusy = false;
	}
	
	/**
	 * The flush runs only between fan-outs with an empty queue. A non-monitorable queue reports
	 * -1, which isn't greater than 0, so its servants are still flushed.
	 */
	public void flushServantBuffer() {
		if (this.isBusy) return;
		if (this.getCountInQueue() > 0) return;
		
		for (int i = 0; i < this.maxServantNum; i++) {
			PublisherServant servant = this.servants.get(i);
			if (servant != null && servant.isConnect() && servant instanceof MiPlatformPublisherServant) {
				try {
					((MiPlatformPublisherServant) servant).flushBuffer();
				} catch (MessageSendException e) {
					logger.trace("publisher(" + servant.getAllIpInfo() + ") : exception occured.", e);
				}
			}
		}
	}

	@Override
	public void setMessageFormatter(MessageFormatter messageFormatter) {
		this.messageFormatter = messageFormatter;
	}
	
	////////////////////// MonitorablePublishContainer Methods ////////////////////
	
	@Override
	public float getAverageDelay() {
		// Result is in seconds: delays of 200 and 400 ms give 600 / 2 / 1000 = 0.3.
		float averageDelay = 0.0f;
		if(this.queue instanceof MonitorablePushMessageQueueService){
			float totalDelay = 0.0f;
			MonitorablePushMessageQueueService monitorableQueueService = this.queue;
			long[] delays = monitorableQueueService.getDelays();
			if (delays == null) {
				return totalDelay;
			}
			int delayCount = delays.length;
			for (int i = 0; i < delayCount; i++) {
				totalDelay += (float) delays[i];
			}
			// An empty array returns 0 instead of the NaN that 0 / 0 would give.
			if ((delays.length) == 0) {
				averageDelay = 0.0f;
			} else {
				averageDelay = totalDelay / delayCount / 1000.0f;
			}
		}
		return averageDelay;
	}
	
	@Override
	public float getMaxDelay() {
		// Starting from 0 means the result is never negative. A longest delay of 1500 ms gives 1.5
		// seconds.
		float maxDelay = 0.0f;
		if(this.queue instanceof MonitorablePushMessageQueueService){
			MonitorablePushMessageQueueService monitorableQueueService = this.queue;
			long[] delays = monitorableQueueService.getDelays();
			if (delays == null) {
				return maxDelay;
			}
			for (int i = 0; i < delays.length; i++) {
				if (maxDelay < delays[i]) {
					maxDelay = delays[i];
				}
			}
		}
		maxDelay = maxDelay / 1000.0f;
		return maxDelay;
	}
	
	@Override
	public float getServantDelay(){
		// Raw sum over all slots, with no averaging and no unit conversion.
		int i =0;
		float delayTime = 0.0f;
		for(i = 0 ; i<maxServantNum ; i++ ){
			delayTime += this.pushServantDelays[i];
		}
		return delayTime;
	}
	
	@Override
	public float getPushTps() {
		float pushTps = 0.0f;
		
		// Before the ring has wrapped, slots 0 up to but not including the current index are
		// summed, leaving out the slot that will be written next. With no batch recorded,
		// lastIndex is 0 and the result is 0.
		int lastIndex = pushDelayIndex.get();
		long totalPushDelay = 0L;
		long totalPushCount = 0L;
		
		// After the first wrap every one of the 10000 slots holds a recorded batch, so all of them
		// are summed.
		if (isPushDelayRotated.get()) {
			lastIndex = pushDelays.length;
		}
		
		for (int i = 0; i < lastIndex; i++) {
			totalPushDelay += pushDelays[i];
			totalPushCount += pushCounts[i];
		}
		
		if (totalPushCount == 0L || lastIndex == 0) {
			pushTps = 0.0f;
		} else {
			float totalPushDelaySeconds = totalPushDelay / 1000.f;
			// If every recorded batch took 0 ms, dividing would give infinity, so 0 is returned
			// instead.
			if (totalPushDelaySeconds == 0) {
				pushTps = 0;
				return pushTps;
			}
			// Worked example: 2000 ms over lastIndex 4 with 100 pushes gives a delay of 2.0 s / 4
			// = 0.5 and a count of 100 / 4 = 25, so the rate is 50. The count division is done in
			// floating point, so 10 / 4 becomes 2.5.
			float Delay = totalPushDelaySeconds / lastIndex;
			float Count = (float) totalPushCount / lastIndex;
			pushTps = Count / Delay;
		}
		
		return pushTps;
	}

	@Override
	public int getCountInQueue() {
		// -1 marks a queue without statistics; flushServantBuffer relies on this value not being
		// positive.
		if(this.queue instanceof MonitorablePushMessageQueueService){
			MonitorablePushMessageQueueService monitorableQueueService = this.queue;
			return monitorableQueueService.getCountInQueue();
		}
		return -1;
	}
	
	@Override
	public int getMaxCapacity() {
		if(this.queue instanceof MonitorablePushMessageQueueService){
			MonitorablePushMessageQueueService monitorableQueueService = this.queue;
			return monitorableQueueService.getMaxCapacity();
		}
		return -1;
	}
	/**
	 * Total count from the queue's statistics, or -1 when the queue isn't monitorable.
	 */
	public long getCount() {
		if(this.queue instanceof MonitorablePushMessageQueueService){
			MonitorablePushMessageQueueService monitorableQueueService = this.queue;
			return monitorableQueueService.getCount();
		}
		return -1;
	}

	@Override
	public void resetPublishCount() {
		this.publishCount = 0;
		
		for (int i = 0; i < this.maxServantNum; i++) {
			PublisherServant publisherServant = this.servants.get(i);
			// MiPlatformPublisherServant2 is tested first, so an object that is both types is
			// reset through that branch.
			if (publisherServant instanceof MiPlatformPublisherServant2) {
				((MiPlatformPublisherServant2) publisherServant).resetPublishCount();
			}else if(publisherServant instanceof MiPlatformPublisherServant){
				((MiPlatformPublisherServant)publisherServant).resetPublishCount();					
			}
			this.pushServantDelays[i] = 0;
		}
		
		if(this.queue instanceof MonitorablePushMessageQueueService){
			MonitorablePushMessageQueueService monitorableQueueService = this.queue;
			monitorableQueueService.resetQueueStatistics();
		}
		
		//Container Monitoring Queue Reset
		this.pushDelayIndex.set(0);
		// Old slot contents stay in the arrays, but until the ring wraps again getPushTps reads
		// only below the index, so they aren't seen.
		this.isPushDelayRotated.set(false);
		
	}
	
	@Override
	public MonitorablePublishServant[] getMonitorablePublishServants() {

		// Empty and non-monitorable slots are skipped; with none left, a zero-length array is
		// returned.
		List<MonitorablePublishServant> servantList = new ArrayList<MonitorablePublishServant>();
		for (int i = 0; i < this.maxServantNum; i++) {
			Object object = this.servants.get(i);

			if (object instanceof MonitorablePublishServant) {
				servantList.add((MonitorablePublishServant) object);
			}
		}

		MonitorablePublishServant[] monitorablePublishServants = new MonitorablePublishServant[servantList
				.size()];

		monitorablePublishServants = servantList.toArray(monitorablePublishServants);
		return monitorablePublishServants;
	}
	
	/**
	 * provide registers or ejects servants whose getChannel() is null, then blocks in select;
	 * consume hands each readable key to the protocol's analyze.
	 */
	protected class SocketReader implements Serializable, DaemonRunnable{
		
		public boolean onStart() {
			return true;
		}

		public boolean onStop() {
			return true;
		}

		public boolean onSuspend() {
			return true;
		}

		public boolean onResume() {
			return true;
		}

		public Object provide(final DaemonControl ctrl) throws Throwable {
			if (servants == null) {
				return null;
			}
			try {
				PublisherServant publisherServant = null;
				for(int i = 0 ; i<maxServantNum ; i++ ){
					publisherServant  = servants.get(i);
					// The servant is cast to MiPlatformPublisherServant here, and only servants
					// without a channel of their own are served by this selector.
					if(publisherServant != null && publisherServant.isConnect() && ((MiPlatformPublisherServant) publisherServant).getChannel() == null){
						try{
							if (publisherServant.getSocketChannel().isOpen()){
								// Registering again on the same selector just resets the interest
								// set, so doing it every cycle is harmless. The channel must be in
								// non-blocking mode, or register throws.
								publisherServant.getSocketChannel().register(selectorContainer, SelectionKey.OP_READ);
							}else{
								// protocolUser comes from the last of these types the protocol
								// matches. The ejection relies on one of them matching.
								ProtocolUser protocolUser = null;
								if(publishProtocol instanceof MiPlatformPublisherDualChannelProtocolService) {
									protocolUser = ((MiPlatformPublisherDualChannelProtocolService)publishProtocol).getProtocolUser();
								}

								if(publishProtocol instanceof MiPlatformPublisherSingleChannelProtocolService){
									protocolUser = ((MiPlatformPublisherSingleChannelProtocolService)publishProtocol).getProtocolUser();
								}

								if(publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService){
									protocolUser = ((MiPlatformPublisherReliabilityProtocolService)publishProtocol).getProtocolUser();
								}
								
								if(publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService){
									protocolUser = ((MiPlatformPublisherReliabilityNettyProtocolService)publishProtocol).getProtocolUser();
								}
								
								protocolUser.ejectServant(publisherServant.getId(), "Socket Channel Close");
							}
						}catch(Throwable t){
							// The rethrow reaches the outer handler, which logs it and returns
							// null, so this cycle skips select.
							t.printStackTrace();
							throw t;
						}
					}
				}
				// Blocks until a registered channel is readable or the selector is woken; a result
				// of 0 returns null and consume does nothing.
				int count = selectorContainer.select();
				if(count <= 0){
					return null;
				}

				// The selector's live key set is returned. The selector never clears it itself, so
				// consume must remove each handled key.
				return selectorContainer.selectedKeys();
				
				} catch (Throwable e) {
					if (e instanceof RuntimeException) {
						logger.error("publisher : exception occured.", e);
					} else {
						logger.warn("publisher : exception occured.", e);
					}
					// A closed selector is replaced. Channels registered on the old one get
					// registered again on the next provide pass, because it walks every connected
					// servant.
					if (selectorContainer.isOpen() == false) {
						selectorContainer = SelectorProvider.provider().openSelector();
					}
					return null;
				}
			}
		public void consume(final Object paramObj, final DaemonControl ctrl) throws Throwable {
			if (paramObj == null) {
				return;
			}
		
			Set selected = (Set)paramObj;
			
			try {
				for (Iterator selectionKeyIterator = selected.iterator(); selectionKeyIterator.hasNext();) {
					SelectionKey selectionKey = (SelectionKey) selectionKeyIterator.next();
					try {
						// Only read readiness is handled; keys ready for anything else are just
						// removed.
						if (selectionKey.isReadable()) {
							SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
							try {
								
								// read has already closed the channel and cancelled the key before
								// rethrowing, so these handlers only log, adding the remote
								// address when a socket is available.
								read(selectionKey, socketChannel);
							
							} catch (AnalyzeProcessException e) {
								// キー関する例外
								// 切断し例外ログ出力。Selectorから登録消し
								String ipInfo = "";
								if(socketChannel != null){
									Socket socket = socketChannel.socket();
									if (socket != null) {
										ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
									}							
								}
								logger.warn("publisher(" + ipInfo + ") : exception occured.", e);
							} catch (IOException e) {
								// I/Oに関する例外
								// 切断し例外ログ出力。Selectorから登録消し
								String ipInfo = "";
								if(socketChannel != null){
									Socket socket = socketChannel.socket();
									if (socket != null) {
										ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
									}							
								}
								logger.warn("publisher(" + ipInfo + ") : exception occured.", e);
							} catch (MessageSendException e) {
								// 受信したメッセージを送信した場合に例外
								// 切断し例外ログ出力。Selectorから登録消し
								String ipInfo = "";
								if(socketChannel != null){
									Socket socket = socketChannel.socket();
									if (socket != null) {
										ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
									}							
								}
								logger.warn("publisher(" + ipInfo + ") : exception occured.", e);
							} catch (ProtocolMismatchException e) {
								// プロトコル解析に関する例外
								// 切断し例外ログ出力。Selectorから登録消し
								String ipInfo = "";
								if(socketChannel != null){
									Socket socket = socketChannel.socket();
									if (socket != null) {
										ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
									}							
								}
								logger.warn("publisher(" + ipInfo + ") : exception occured.", e);
							}
						}
					} catch (CancelledKeyException e) {
					} finally {
						// Every key is removed from the selected set, so the next select reports
						// it afresh; invalid keys are also cancelled. A CancelledKeyException from
						// a key cancelled after selection is swallowed.
						if (!selectionKey.isValid()) {
							selectionKey.cancel();
						}
						selectionKeyIterator.remove();
					}
				}
			} catch (Throwable e) {
				// A throwable caught here ends the pass, and any keys not yet visited stay in the
				// selected set.
				if (e instanceof RuntimeException) {
					logger.error("publisher : exception occured.", e);
				} else {
					logger.warn("publisher : exception occured.", e);
				}
			}
			
		}
		
		public void garbage() {
		}
		/**
		 * Hands the readable channel to the protocol. On any failure the channel is closed,
		 * ignoring IOException, and the key is cancelled before the exception is rethrown.
		 */
		private void read(final SelectionKey selectionKey, final SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException {

			// ソケットからの読み込み
			try {
				publishProtocol.analyze(selectionKey, socketChannel);
			} catch (MessageSendException e) {
				try {
					socketChannel.finishConnect();
					socketChannel.close();
				} catch (IOException ioe) {
					// 無視
				}
				selectionKey.cancel();
				throw e;

			} catch (AnalyzeProcessException e) {
				try {
					socketChannel.finishConnect();
					socketChannel.close();
				} catch (IOException ioe) {
					// 無視
				}
				selectionKey.cancel();
				throw e;

			} catch (IOException e) {
				try {
					socketChannel.finishConnect();
					socketChannel.close();
				} catch (IOException ioe) {
					// 無視
				}
				selectionKey.cancel();
				throw e;

			} catch (ConnectionClosedException e) {
				try {
					socketChannel.finishConnect();
					socketChannel.close();
				} catch (IOException ioe) {
					// 無視
				}
				selectionKey.cancel();
				throw e;
			} catch (RuntimeException e) {
				try {
					socketChannel.finishConnect();
					socketChannel.close();
				} catch (IOException ioe) {
					// 無視
				}
				selectionKey.cancel();
				throw e;
			} catch (Error e) {
				try {
					socketChannel.finishConnect();
					socketChannel.close();
				} catch (IOException ioe) {
					// 無視
				}
				selectionKey.cancel();
				throw e;
			} catch (Exception e) {
				try {
					socketChannel.finishConnect();
					socketChannel.close();
				} catch (IOException ioe) {
					// 無視
				}
				selectionKey.cancel();
				
				try {
					// A checked exception not declared in the throws clause can't leave read, so
					// after the same cleanup it is printed and read returns normally.
					throw e;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		}
	}

	@Override
	public long getPushCount() {
		// Sums per-servant counts: MiPlatformPublisherServant2 reports through getPushCount, other
		// MiPlatformPublisherServant instances through getPublishCount, and empty slots add
		// nothing.
		long currentPushCount = 0;
		
		for (int i = 0; i < maxServantNum; i++) {
			if(servants.get(i) instanceof MiPlatformPublisherServant2) {
				MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) servants.get(i);
				currentPushCount += servant.getPushCount();
			} else if(servants.get(i) instanceof MiPlatformPublisherServant) {
				MiPlatformPublisherServant servant = (MiPlatformPublisherServant) servants.get(i);
				currentPushCount += servant.getPublishCount();
			}			
		}
		return currentPushCount;
	}

	@Override
	public long getReliCount() {
		// Only MiPlatformPublisherServant2 slots contribute; every other servant type counts as 0.
		long currentReliCount = 0;
		
		for (int i = 0; i < maxServantNum; i++) {
			if (servants.get(i) instanceof MiPlatformPublisherServant2) {
				MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2) servants.get(i);
				currentReliCount += servant.getReliCount();
			}
		}
		return currentReliCount;
	}

	@Override
	public int getQueueCurrentCount() {
		// The MBean getters from here on pass straight to the monitorable methods, so -1 and 0
		// keep the same meanings.
		return this.getCountInQueue();
	}
	@Override
	public int getQueueMaxSize() {
		return this.getMaxCapacity();
	}
	@Override
	public float getQueueAverageDelay() {
		return this.getAverageDelay();
	}
	@Override
	public float getQueueMaxDelay() {
		return this.getMaxDelay();
	}
	
	public float getQueueTps() {
		return this.getPushTps();
	}

	@Override
	public int getThreadPoolCurrentSize() {
		// Live thread count of the executor, which can sit between the core size and the maximum.
		return this.threadPool.getPoolSize();
	}

	@Override
	public int getThreadPoolSetMinSize() {
		
		return this.poolSize;
	}

	@Override
	public int getThreadPoolSetMaxSize() {
		
		return this.maxPoolSize;
	}
	
}
