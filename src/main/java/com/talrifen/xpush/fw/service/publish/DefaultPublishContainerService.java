/*
 * Holds a fixed-size slot list of PublisherServant objects and fans each message out to every
 * connected servant. startService pads the list with nulls up to maxServantNum, entryServant fills
 * the first null slot and ejectServant nulls it again, while servantNum counts the occupied slots.
 * handleMessage delivers on the caller's thread when no queue service is configured; otherwise it
 * pushes to the queue, and a Nimbus Daemon running MessageHandler takes items off it and delivers
 * them. createService must run before startService, because it creates the list that startService
 * fills.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.talrifen.xpush.fw.service.queue.PushMessageQueueService;
import com.talrifen.xpush.service.publish.MiPlatformPublisherServant2;

import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.queue.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Publisherの複数のServantをまとめて一つのコンテナとして保持管理する実装。
 *
 * メッセージが渡された際、キューが設定されていればデーモン経由で非同期に、
 * 設定されていなければ同期で、各Servant.sendMessageに委譲する。
 *
 * 複数スレッドから同時に操作される場合もあるので、同期はsynchronized句で行う。
 * </pre>
 */
public class DefaultPublishContainerService extends ServiceBase
		implements PublishContainer, IMessageReceiver {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private long SLEEP_TIME_WHEN_NOTING_IN_QUEUE = 10L;

	/**
	 * Slot list sized to maxServantNum once started; null marks a free slot, and indices stay
	 * fixed, so ejecting a servant only nulls its entry.
	 */
	protected List<PublisherServant> servants;
	/**
	 * Count of non-null slots, changed under the object lock in entryServant and ejectServant and
	 * read without it by getVacantServantNum and getServantNum.
	 */
	protected volatile int servantNum;
	protected int maxServantNum;
	/**
	 * Sum of the publish counts of servants already ejected; live servants are added on demand by
	 * getPublishCount.
	 */
	protected long publishCount;

	public List getServants() {
		return servants;
	}

	// メッセージキュー
	protected ServiceName queueServiceName;
	/**
	 * Set only by startService when a queue service name is configured; while non-null,
	 * handleMessage queues instead of delivering inline.
	 */
	protected MonitorablePushMessageQueueService queue;

	protected ServiceName receiveQueueServiceName;
	PushMessageQueueService receiveQueue;
	protected ServiceName repositoryQueueServiceName;
	PushMessageQueueService repositoryQueue;
	protected ServiceName messageMainQueueServiceName;
	protected Queue mainQueue;

	// メッセージ処理用デーモン
	protected Daemon messageHandlerDaemon;
	protected Daemon receiveMessageHandlerDaemon;
	protected Daemon sendMessageHandlerDaemon;
	// Executor関連
	ThreadPoolExecutor threadPool = null;
	ExecutorService executor = null;
	Callable<Object> worker = null;
	Future<Object> submit = null;

	// ################ NIO関連
	public Selector selectorContainer;

	/**
	 * Selector.wakeup makes a select call that is blocked on this selector return at once.
	 */
	public void executeSelectorWakeup() {
		selectorContainer.wakeup();
	}

	// ##################################### SETTER GETTER　######################################
	public void setMaxServantNum(int maxServant) {
		maxServantNum = maxServant;
	}

	public int getMaxServantNum() {
		return maxServantNum;
	}

	public void setQueueServiceName(ServiceName name) {
		queueServiceName = name;
	}

	public ServiceName getQueueServiceName() {
		return queueServiceName;
	}

	public void setReceiveQueueServiceName(ServiceName name) {
		receiveQueueServiceName = name;
	}

	public ServiceName getReceiveQueueServiceName() {
		return receiveQueueServiceName;
	}

	public void setRepositoryQueueServiceName(ServiceName name) {
		repositoryQueueServiceName = name;
	}

	public ServiceName getRepositoryQueueServiceName() {
		return repositoryQueueServiceName;
	}

	public void setMessageMainQueueServiceName(ServiceName name) {
		messageMainQueueServiceName = name;
	}

	public ServiceName getMessageMainQueueServiceName() {
		return messageMainQueueServiceName;
	}

	// ##################################### LIFE CYCLE ######################################
	public void createService() throws Exception {
		// synchronizedList makes each single get, set and add atomic across threads, but loops
		// over the slots still see them one at a time.
		servants = Collections.synchronizedList(new ArrayList());
	}

	public void startService() throws Exception {
		// A non-positive size is rejected before padding, since every slot loop below runs from 0
		// to maxServantNum - 1 and calls get(i).
		if (maxServantNum <= 0) {
			throw new IllegalArgumentException(
					"maxServantNum is illegal : " + maxServantNum);
		} else {
			// 先にservantListを所定分nullで埋めておく
			if (servants.size() == 0) {
				for (int i = 0; i < maxServantNum; i++) {
					servants.add(null);
				}
			}
		}

		// Without a queue service name no daemon is started, and handleMessage delivers
		// synchronously.
		if (queueServiceName != null) {
			queue = (MonitorablePushMessageQueueService) ServiceManagerFactory
					.getServiceObject(queueServiceName);
			// The daemon repeatedly calls MessageHandler.provide to take an item from the queue
			// and consume to deliver it.
			messageHandlerDaemon = new Daemon(new MessageHandler());
			messageHandlerDaemon.setName(
					"Nimbus PublishContainerMessageHandlerDaemon " + getServiceNameObject());
			messageHandlerDaemon.start();

		}

	}

	public void stopService() throws Exception {
		if (messageHandlerDaemon != null) {
			if (executor != null)
				executor.shutdown();
			// The queue is destroyed and nulled before the daemon stops, so provide returns null
			// from then on and consume ignores it.
			queue.destroy();
			queue = null;
			messageHandlerDaemon.stop();
			messageHandlerDaemon = null;
		}

		if (sendMessageHandlerDaemon != null) {
			for (int i = 0; i < maxServantNum; i++) {
				PublisherServant publisherServant = servants
						.get(i);
				// Only a MiPlatformPublisherServant2 has a servant queue to clear.
				if (publisherServant instanceof MiPlatformPublisherServant2 && publisherServant.isConnect()) {
					((MiPlatformPublisherServant2) publisherServant).getServantQueue().clear();
				}
			}
			sendMessageHandlerDaemon.stop();
			sendMessageHandlerDaemon = null;
		}

		// Closes each remaining servant, passing true to close when it is no longer alive, and
		// frees its slot; servantNum is reset once afterward instead of being decremented per
		// slot.
		for (int i = 0; i < maxServantNum; i++) {
			PublisherServant publisherServant = servants
					.get(i);
			if (publisherServant != null) {
				publisherServant.close(!(publisherServant.isAlive()));
				servants.set(i, null);
			}
		}
		servantNum = 0;
	}

	public void destroyService() throws Exception {
		servants = null;
		// With maxServantNum at 0 the slot loops no longer touch the now-null list.
		maxServantNum = 0;
	}

	// ################################### PUBLIC METHOD ###################################
	public int getVacantServantNum() {
		// Example: maxServantNum 10 with 3 servants entered returns 7.
		return maxServantNum - servantNum;
	}

	public int getServantNum() {
		return servantNum;
	}

	// メッセージ受け取り
	public void handleMessage(Object nessage) {
		// A null message is dropped before it can reach the queue or the servants.
		if (nessage == null) {
			return;
		}
		if (queue == null) {
			// キューを使わない場合は同期で配信
			internalHandleMessage(nessage);
		} else {
			// キューを使う場合は非同期で配信
			queue.push(nessage);
		}
	}

	/**
	 * メッセージ配信処理。
	 * 接続中の全Servantにメッセージを送信する。
	 */
	protected void internalHandleMessage(Object message) {
		// Slots are read one by one without the container lock, so a servant entered or ejected
		// during the loop may or may not get this message; a send failure on one servant is logged
		// at trace level and the loop moves on.
		if (message != null && servants != null) {
			for (int i = 0; i < maxServantNum; i++) {
				PublisherServant publisherServant = servants
						.get(i);

				if (publisherServant != null && publisherServant.isConnect()) {
					try {
						publisherServant.sendMessage(message);
					} catch (MessageSendException e) {
						logger.trace("publisher("
								+ publisherServant.getAllIpInfo()
								+ ") : exception occured.", e);
					}
				}
			}
		}
	}

	/**
	 * Rejects null, a full container and a servant already held; otherwise the servant goes into
	 * the lowest-numbered null slot. Example: slots [A, null, B] with a maximum of 3 puts C at
	 * index 1 and raises servantNum to 3.
	 */
	public synchronized boolean entryServant(PublisherServant publisherServant) {
		if (publisherServant == null) {
			return false;
		}
		if (servantNum >= maxServantNum) {
			return false;
		}

		if (servants.contains(publisherServant)) {
			return false;
		}

		for (int i = 0; i < maxServantNum; i++) {
			if (servants.get(i) == null) {
				publisherServant.setContainer(this);
				servants.set(i, publisherServant);
				servantNum++;
				return true;
			}
		}

		// Reached only when no null slot is found even though servantNum is below the maximum.
		return false;
	}

	public boolean ejectServant(PublisherServant publisherServant) {
		return ejectServant(publisherServant, null);
	}

	/**
	 * Returns true even when the servant is not held. Only a held servant has its count folded in,
	 * its container cleared, its queue emptied if it is a MiPlatformPublisherServant2, its slot
	 * nulled and close called.
	 */
	public synchronized boolean ejectServant(PublisherServant publisherServant,
			String logMessage) {
		int index = servants.indexOf(publisherServant);
		if (index != -1) {
			// A null message adds nothing to the log line; any other text is appended after a
			// space.
			if (logMessage == null) {
				logMessage = "";
			} else {
				logMessage = " " + logMessage;
			}
			logger.trace("publisher(" + publisherServant.getId()
					+ ") : connection closed. " + logMessage);
			// Folding the count in before the slot is nulled keeps getPublishCount from losing
			// this servant's sends.
			publishCount = publishCount + publisherServant.getPublishCount();
			publisherServant.setContainer(null);
			// Servantのメッセージキューを破棄する
			if (publisherServant instanceof MiPlatformPublisherServant2) {
				((MiPlatformPublisherServant2) publisherServant).getLinkedBlockingQueue().clear();
			}
			servants.set(index, null);
			servantNum--;
			publisherServant.close();
		}
		return true;
	}

	/**
	 * このコンテナで処理した通知送信数を返します。
	 * <p>
	 * 
	 * @return 通知送信数
	 */
	public synchronized long getPublishCount() {
		// Example: 100 carried over from ejected servants plus live servants reporting 5 and 7
		// returns 112.
		long currentPublishCount = publishCount;
		for (int i = 0; i < maxServantNum; i++) {
			PublisherServant publisherServant = servants
					.get(i);
			if (publisherServant != null) {
				currentPublishCount = currentPublishCount
						+ publisherServant.getPublishCount();
			}
		}
		return currentPublishCount;
	}

	/**
	 * 停止中のServantのリストを返す
	 * @return 正しく動いていないPublisherServant
	 */
	public Set garbage() {
		// Only inspects the slots; the servants returned stay in place until they are ejected.
		Set<PublisherServant> result = null;
		result = new HashSet();
		for (int i = 0; i < maxServantNum; i++) {
			PublisherServant publisherServant = servants
					.get(i);
			// NullになっているServantは対象外
			if (publisherServant != null && (!publisherServant.isAlive())) {
				result.add(publisherServant);
			}
		}
		return result;
	}

	// ############################################## WORKER
	// #############################################################//
	private class MessageHandler implements DaemonRunnable {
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
			// Returns null once stopService has nulled the queue, and consume ignores that null.
			if (queue == null) {
				// Active queue only
				return null;
			}
			return queue.get();
		}

		public void consume(final Object paramObj, final DaemonControl ctrl) {
			if (paramObj == null) {
				return;
			}

			// The cast makes any item that is not a PublishableMessage throw ClassCastException,
			// which is caught and logged with any other runtime failure, so the daemon keeps
			// running; getData's result is discarded.
			try {
				((PublishableMessage) paramObj).getData();
				internalHandleMessage(paramObj);
			} catch (RuntimeException e) {
				logger.error("publisher : exception occured.", e);
			}
		}

		/**
		 * Drains everything left in the queue on the calling thread, delivering each item through
		 * consume.
		 */
		public void garbage() {
			if (queue != null) {
				while (queue.getSize() > 0) {
					consume(queue.get(), messageHandlerDaemon);
				}
			}
		}
	}

	@Override
	public void putMessageToQueue(PublishableMessage msg) {
		// Routes through handleMessage, so the message is queued or delivered inline on the same
		// terms.
		handleMessage(msg);
	}

	/**
	 * Null when no queue service name was configured, or after stopService.
	 */
	public MonitorablePushMessageQueueService getContainerQueue() {
		return queue;
	}

}
