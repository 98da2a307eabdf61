/*
 * Tracks which users are connected, and through which cluster member, in a Hazelcast MultiMap
 * named ONLINE_USERINFO that the cluster shares. startService looks up the HazelcastService, adds
 * this object as a membership listener and as an entry listener on the map, and registers it as an
 * MBean; stopService removes those registrations. addConnectionInfo and removeConnectionInfo store
 * or drop a user's connection tagged with the local member's address. When a member leaves,
 * memberRemoved sweeps out the entries tagged with that member's address.
 */
package com.talrifen.xpush.service.connection;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.MapEvent;
import com.hazelcast.multimap.MultiMap;
import com.talrifen.xpush.service.share.HazelcastService;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManagerService extends ServiceBase implements EntryListener<User, ConnectionInfo>, MembershipListener,
		ConnectionManagerServiceMBean {

	private static final long serialVersionUID = 4116721546395717369L;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private ServiceName hazelcastServiceName;
	private HazelcastService hazelcastService;
	/**
	 * Set in startService from the HazelcastService and used to get the shared map.
	 */
	HazelcastInstance hazelcastInstance;
	Cluster cluster;

	public static final String ONLINE_USERINFO = "ONLINE_USERINFO";
	/**
	 * One user key can hold several ConnectionInfo values, one for each connection.
	 */
	protected MultiMap<User, ConnectionInfo> userMultiMap;

	private int lockTimeSec;

	UUID uuid;
	private UUID entryListenerId;

	
	@Override
	public void createService() throws Exception {
		super.createService();
	}

	@Override
	public void startService() throws Exception {
		super.startService();
		
		// hazelcastServiceName has to be set, because getHazelcastInstance reads hazelcastService
		// straight after this.
		if (hazelcastServiceName != null) {
			hazelcastService =
					(HazelcastService) ServiceManagerFactory
							.getServiceObject(hazelcastServiceName);
		} else {
			logger.info("hazelcastService not setting");
		}
		// The order matters: the instance must exist before setDistributedOnlineUser asks it for
		// the map.
		getHazelcastInstance();
		setHazelcastMemberEvent();
		setDistributedOnlineUser();
		
		MBserver = ManagementFactory.getPlatformMBeanServer();
        objectConnectionInfoName = new ObjectName("X-PUSH:name=ConnectionManagerService");
        // Registering a second object under this same JMX name fails with
        // InstanceAlreadyExistsException; stopService unregisters it by the stored name.
        MBserver.registerMBean(this, new ObjectName("X-PUSH:name=ConnectionManagerService"));
		
	}
	MBeanServer MBserver =null;
	ObjectName objectConnectionInfoName =null ;
	
	private void toStringUserMultMap() {
		Set<Map.Entry<User, ConnectionInfo>> entrySet = userMultiMap.entrySet();
		for (Map.Entry<User, ConnectionInfo> entry : entrySet) {
			User user = entry.getKey();
			ConnectionInfo conInfo = entry.getValue();
			conInfo.getServerInetSocketAddress();
		}
	}

	private void getHazelcastInstance() {
		hazelcastInstance = hazelcastService.getHazelInstance();
	}

	private void setHazelcastMemberEvent() {
		cluster = hazelcastService.getCluster();
		// The returned id is kept so stopService can remove this listener.
		uuid = cluster.addMembershipListener(this);
	}

	private void setDistributedOnlineUser() {
		userMultiMap = hazelcastInstance.getMultiMap(ONLINE_USERINFO);
		// Passing true makes Hazelcast include values in events, which the entry callbacks below
		// log.
		entryListenerId = userMultiMap.addEntryListener(this, true);
	}
	
	@Override
	public void destroyService() throws Exception {
		cluster.removeMembershipListener(uuid);
		super.destroyService();
	}

	@Override
	public void stopService() throws Exception {
		// Undoes the start steps in reverse order: first the MBean, then the map listener, then
		// the membership listener.
		MBserver.unregisterMBean(objectConnectionInfoName);
		userMultiMap.removeEntryListener(entryListenerId);
		cluster.removeMembershipListener(uuid);
		super.stopService();
		
	}

	/**
	 * Tags the entry with this node's cluster address so that, if this node leaves, the remaining
	 * members can find and remove the entry in memberRemoved.
	 */
	public boolean addConnectionInfo(User user, String myIpPort) {
		ConnectionInfo conInfo = new ConnectionInfo();
		conInfo.setServerInetSocketAddress(cluster.getLocalMember().getSocketAddress());
		conInfo.setIpInfo(myIpPort);

		return userMultiMap.put(user, conInfo);
	}

	/**
	 * Builds a value with the same fields as addConnectionInfo so it matches the stored entry;
	 * returns whether the map reported a removal.
	 */
	public boolean removeConnectionInfo(User user, String myIpPort) {
		ConnectionInfo conInfo = new ConnectionInfo();
		conInfo.setServerInetSocketAddress(cluster.getLocalMember().getSocketAddress());
		conInfo.setIpInfo(myIpPort);

		return userMultiMap.remove(user, conInfo);
	}

	@Override
	public void entryExpired(EntryEvent<User, ConnectionInfo> event) {
	}

	@Override
	public void mapCleared(MapEvent mapEvent) {
	}

	@Override
	public void mapEvicted(MapEvent mapEvent) {
	}

	@Override
	public void entryAdded(EntryEvent<User, ConnectionInfo> event) {
		
		logger.debug("ConnectionManager.Added Entry :  Member=" + event.getMember() + " ,EventType=" + event.getEventType()
				+ " ,Name=" + event.getName() + " ,Key=" + event.getKey() + " ,Value=" + event.getValue());
		
		// keySet counts distinct users, not connections.
		logger.debug("+ ConnectionManager size : " + userMultiMap.keySet().size());
	}

	@Override
	public void entryEvicted(EntryEvent<User, ConnectionInfo> event) {
		logger.debug("ConnectionManager.Evicted Entry :  Member=" + event.getMember() + " ,EventType=" + event.getEventType()
				+ " ,Name=" + event.getName() + " ,Key=" + event.getKey() + " ,Value=" + event.getValue());

	}

	@Override
	public void entryRemoved(EntryEvent<User, ConnectionInfo> event) {
		logger.debug("- ConnectionManager.Removed Entry :  Member=" + event.getMember() + " ,EventType=" + event.getEventType()
				+ " ,Name=" + event.getName() + " ,Key=" + event.getKey()+ " ,Value=" + event.getValue());

		logger.debug("- ConnectionManager size : " + userMultiMap.keySet().size());

	}

	@Override
	public void entryUpdated(EntryEvent<User, ConnectionInfo> event) {
		logger.debug("ConnectionManager.Updated Entry :  Member=" + event.getMember() + " ,EventType=" + event.getEventType()
				+ " ,Name=" + event.getName() + " ,Key=" + event.getKey() + " ,Value=" + event.getValue());

	}


  
	@Override
	public void memberAdded(MembershipEvent membershipEvent) {
	}

	@Override
	public void memberRemoved(MembershipEvent membershipEvent) {
		logger.debug("ConnectionManager.Removed Member: " + membershipEvent.getMember());

		// Any remaining member that receives the event runs the sweep, so the same entry may be
		// targeted more than once; a failed remove is only logged.
		InetSocketAddress shouldRemoveInetSocketAddress = membershipEvent.getMember().getSocketAddress();
		removeEntityFromDropedMember(shouldRemoveInetSocketAddress);
	}

	/**
	 * Scans every user-connection pair and removes those whose server address equals the departed
	 * member's. Each removal is followed by a 20 ms pause, so clearing 50 entries takes at least
	 * one second.
	 */
	protected void removeEntityFromDropedMember(InetSocketAddress shouldRemoveInetSocketAddress) {
		logger.debug("ConnectionManager.Removed Member: shouldRemoveInetSocketAddress" + shouldRemoveInetSocketAddress);
		Set<Map.Entry<User, ConnectionInfo>> entrySet = userMultiMap.entrySet();
		for (Map.Entry<User, ConnectionInfo> entry : entrySet) {
			User user = entry.getKey();
			ConnectionInfo conInfo = entry.getValue();
			InetSocketAddress entryInetSocketAddress = conInfo.getServerInetSocketAddress();

			// Because equals is called on the departed address, an entry whose server address is
			// null is skipped.
			if (shouldRemoveInetSocketAddress.equals(entryInetSocketAddress)) {
				boolean isRemove = userMultiMap.remove(user, conInfo);
				if (isRemove) {
					logger.debug("Remove a connectionInfo User=" + user + ", ConnectionInfo=" + conInfo);
				} else {
					logger.debug("Fail remove a ConnectionInfo User=" + user + ", ConnectionInfo=" + conInfo);
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// The interrupt status is restored and the sweep stops.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * True while the user has at least one stored connection, on any member.
	 */
	public boolean isOnline(User user) {
		return userMultiMap.containsKey(user);
	}

	public ConnectionInfo[] getConnectionInfo(User user) {
		Collection<ConnectionInfo> connectionInfos = userMultiMap.get(user);
		return connectionInfos.toArray(new ConnectionInfo[connectionInfos.size()]);
	}

	public int getLockTimeSec() {
		return lockTimeSec;
	}

	public void setLockTimeSec(int lockTimeSec) {
		this.lockTimeSec = lockTimeSec;
	}

	public ServiceName getHazelcastServiceName() {
		return hazelcastServiceName;
	}

	public void setHazelcastServiceName(ServiceName hazelcastServiceName) {
		this.hazelcastServiceName = hazelcastServiceName;
	}
	
	/**
	 * Counts users, not connections: a user connected through two members counts once.
	 */
	@Override
	public long getConnectUserCount() {
		return userMultiMap.keySet().size();
	}

	@Override
	public ArrayList<String> ConectUserInformation(int pageNumber, int count) {
		ArrayList<String>  list = new ArrayList<String> (); 
		Set<Map.Entry<User, ConnectionInfo>> entrySet = userMultiMap.entrySet();
		int entryIndex =0;
		int startCount= pageNumber*count;
		int endCount =pageNumber*count+count;
		for(Map.Entry<User, ConnectionInfo> entry : entrySet) {
			if(entryIndex >= startCount && entryIndex < endCount) {
			list.add(entry.getKey().getUserID()+","+entry.getValue().getIpInfo()+","+ entry.getValue().getServerInetSocketAddress().toString());
			}
			entryIndex++;
		}
		return list;
	}

	/**
	 * Returns seven strings: project ID, user ID, key, id, ipInfo, server host, and server port as
	 * text. getHostString gives the host without a reverse name lookup.
	 */
	public ArrayList<String> setConnectionTopicData(User user, ConnectionInfo conInfo ,String key ,String id) {
		ArrayList<String> subList = new ArrayList<String>();
		subList.add(user.getProjectID());
		subList.add(user.getUserID());
		subList.add(key);
		subList.add(id);
		subList.add(conInfo.getIpInfo());
		subList.add(conInfo.getServerInetSocketAddress().getHostString());
		subList.add(""+conInfo.getServerInetSocketAddress().getPort());
		return subList;
	}
	
	/**
	 * Returns the live shared map, so changes made through it reach the whole cluster.
	 */
	public MultiMap<User, ConnectionInfo> getUserMultiMap(){
		return userMultiMap;
	}
}
