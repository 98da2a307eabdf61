/*
 * Creates and tracks TobePublishContainerService containers, one per createContainer call. Each is
 * configured from this factory's pool, servant-limit, queue and class-name settings before it
 * starts. As a Monitorable, it builds a text report from a snapshot of the containers list. The
 * report goes from overall totals down to per-container rows, per-servant lines and subscription
 * details as detailLevel rises. flushServantBuffer and resetMonitorStatus walk the same kind of
 * snapshot and act only on containers of the matching type.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.service.auth.UserProfile;
import com.talrifen.xpush.fw.service.monitor.Monitor;
import com.talrifen.xpush.fw.service.monitor.Monitorable;
import com.talrifen.xpush.service.publish.MonitorablePublishServant;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TobePublishContainerFactoryService
	extends DefaultPublishContainerFactoryService
	implements Monitorable {

	/**
	 * These class names are handed to each new container as its formatter and pushed-message
	 * processor names; they are null unless set before createContainer.
	 */
	protected String messageFormatterClassName = null;
	protected String pushedMessageProcessorClassName = null;

	/**
	 * messageFormatterClassName 설정된 MessageFormatter package
	 * @return String
	 */
	public String getMessageFormatterClassName() {
		return messageFormatterClassName;
	}
	/**
	 * 설정된 MessageFormatter package
	 * @param messageFormatterClassName String
	 */
	public void setMessageFormatterClassName(String messageFormatterClassName) {
		this.messageFormatterClassName = messageFormatterClassName;
	}
	/**
	 * pushed된  message를 처리하는 PushedMessageProcessor package를 반환한다. 
	 * @return String PushedMessageProcessor package name.
	 */
	public String getPushedMessageProcessorClassName() {
		return pushedMessageProcessorClassName;
	}
	/**
	 * pushed된  message를 처리하는 PushedMessageProcessor package를 설정한다. 
	 * @param pushedMessageProcessorClassName PushedMessageProcessor package 
	 */
	public void setPushedMessageProcessorClassName(
		String pushedMessageProcessorClassName) {
		this.pushedMessageProcessorClassName = pushedMessageProcessorClassName;
	}
	public void startService() throws Exception{
		super.startService();
	
	}
	
	/**
	 * override하여 {@link TobePublishContainerService}를 생성하도록 수정됨 
	 */
	public synchronized PublishContainer createContainer(PublishProtocol p)
	    throws Exception {
		// Order matters here. The service is first named or given logger settings, then create()
		// runs, then pool and class-name settings are applied, then start() runs. Only a started
		// container gets this factory as its state listener and joins the list.
		TobePublishContainerService tbPublishContainerService = new TobePublishContainerService(p);
	
		if (isRegisterContainer) {
		    tbPublishContainerService.setServiceManagerName(getServiceManagerName());
		    // The suffix is the list size before adding, so the first registered container gets
		    // suffix 0 and the next 1.
		    tbPublishContainerService.setServiceName(
		        tbPublishContainerService.getClass().getName() + containers.size());
		} else {
			// Logger and message-record settings are passed on only when set, so an unregistered
			// container otherwise keeps its own defaults.
			if(getSystemLoggerServiceName() != null){
				tbPublishContainerService.setSystemLoggerServiceName(getSystemLoggerServiceName());
			}
			if(getSystemMessageRecordFactoryServiceName() != null){
				tbPublishContainerService.setSystemMessageRecordFactoryServiceName(getSystemMessageRecordFactoryServiceName());
			}
		}
		tbPublishContainerService.create();
		tbPublishContainerService.setThreadPoolCoreSize(poolSize);
		tbPublishContainerService.setThreadPoolMaxSize(maxPoolSize);
		tbPublishContainerService.setThreadPoolKeepAliveTime(keepAliveTime);
		tbPublishContainerService.setMaxServantNum(maxServantNum);
		tbPublishContainerService.setMessageFormatterName(messageFormatterClassName);
		tbPublishContainerService.setPushedMessageProcessorName(pushedMessageProcessorClassName);
		tbPublishContainerService.setQueueServiceName(queueServiceName);
		tbPublishContainerService.start();
	
		tbPublishContainerService.addServiceStateListener(this);
	
		containers.add(tbPublishContainerService);
	
		return tbPublishContainerService;
 	}

	public void flushServantBuffer(){
		// Iterates over an array copy rather than the live list, skipping any container that is
		// not a TobePublishContainerService.
		final Object[] objects = containers.toArray();
		
		for (int i = 0; i < objects.length; i++) {
			if (!(objects[i] instanceof TobePublishContainerService)) {
				continue;
			}
			
			TobePublishContainerService container = (TobePublishContainerService) objects[i];
			container.flushServantBuffer();
		}
	}
	
	/**
	 * Monitorable 설정
	 * @see com.talrifen.xpush.fw.service.monitor.Monitorable#acceptMonitorer(com.talrifen.xpush.fw.service.monitor.Monitor)
	 */
	public void acceptMonitorer(Monitor monitor){
		monitor.registerMonitorable(this);
		
	}
	
	private String monitorTargetName = DEFAULT_MONITOR_TARGET_NAME;
	private final static String DEFAULT_MONITOR_TARGET_NAME = "Client Servant Container";
	/**
	 * @see com.talrifen.xpush.fw.service.monitor.Monitorable#setMonitorTargetName(java.lang.String)
	 */
	public void setMonitorTargetName(String monitorTargetName){
		this.monitorTargetName = monitorTargetName;
	}
	/**
	 * @see com.talrifen.xpush.fw.service.monitor.Monitorable#getMonitorTargetName()
	 */
	public String getMonitorTargetName(){
		return monitorTargetName;
	}
	private final int MONITOR_REPORT_ORDER = 10;
	/**
	 * @see com.talrifen.xpush.fw.service.monitor.Monitorable#getMonitorReportOrder()
	 */
	public int getMonitorReportOrder(){
		return MONITOR_REPORT_ORDER;
	}
	/**
	 * 모니터 report를 반환한다. Monitorable interface를 구현
	 * @param detailLevel
	 * 			0이면 Container 정보만 포함
	 * 			1 이상이면 Container에 연결된 servant별 상세정보 포함
	 */
	public StringBuffer getMonitorReport(int detailLevel){
		// A negative level gives an empty buffer. Level 0 gives totals and one row per container,
		// 1 adds a line per servant, and 2 or more adds each servant's subscription report.
		if(detailLevel < 0)
			return new StringBuffer();
		
		StringBuffer report = new StringBuffer();
		
		report.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		
		report.append( "\tContainer Count = " + getContainerCount() ).append(IOUtil.LFCR);
		
		report.append( getContainerDetailReport(detailLevel) ).append(IOUtil.LFCR);
		
		return report;
	}
	/**
	 * 모니터 리셋 
	 * @see com.talrifen.xpush.fw.service.monitor.Monitorable#resetMonitorStatus()
	 */
	public void resetMonitorStatus(){
		// Only containers implementing MonitorablePublishContainer get their publish count reset;
		// others are left alone.
		final Object[] objects = containers.toArray();
		
		for (int i = 0; i < objects.length; i++) {
			if (!(objects[i] instanceof MonitorablePublishContainer)) {
				continue;
			}
			
			MonitorablePublishContainer container = (MonitorablePublishContainer) objects[i];
			container.resetPublishCount();
		}
	}
	
	/**
	 * @return container 갯수 반환
	 */
	private int getContainerCount(){
		// Counts through an array copy of the list.
		return containers.toArray().length;
	}
	
	/**
	 * container report를 반환한다. 
	 * @param detailLevel
	 * 			0 이면 container별 정보만 반환
	 * 			1 이상이면 container와 연결된 servant별 정보를 포함 
	 * @return report
	 */
	private StringBuffer getContainerDetailReport(int detailLevel){
		if(detailLevel < 0)
			return new StringBuffer();
		
		final Object[] objects = containers.toArray();
		StringBuffer detailReport = new StringBuffer();
		StringBuffer report = new StringBuffer();
		
		int totalServantCount=0;
		long totalPushCount=0;
		
		// Client and push totals are summed separately, each from the containers that implement
		// the matching interface.
		for(int i=0;i<objects.length;i++){
			if (objects[i] instanceof PublishContainer) {
				PublishContainer container = (PublishContainer) objects[i];
				totalServantCount+=container.getServantNum();
			}
			if(objects[i] instanceof MonitorablePublishContainer){
				MonitorablePublishContainer container = (MonitorablePublishContainer) objects[i];
				totalPushCount+=container.getPublishCount();
			}	
		}
		report.append("\tTotal Client Count = ").append(totalServantCount).append(IOUtil.LFCR);
		report.append("\tTotal Push Count = ").append(totalPushCount).append(IOUtil.LFCR);
		
		detailReport.append("\t\t        ");
		detailReport.append("\t#client");
		detailReport.append("\t#pushed");
		detailReport.append("\t\t#in Q");
		detailReport.append("\tavg delay");
		detailReport.append("\tmax delay");
		detailReport.append("\tpush tps");
		
		detailReport.append(IOUtil.LFCR);
		
		//Push TPS는 Container별 TPS의 합
		float totalTps = 0f;
		float tps = 0f;
		
		// Rounds to at most two decimals with grouping; for example, 1234.567 prints as 1,234.57.
		NumberFormat delayFormat = new DecimalFormat("###,###.##");
		StringBuffer servantReport = new StringBuffer();
		
		for (int i = 0; i < objects.length; i++) {
			
			// This loop casts every element directly, so each container here must implement both
			// MonitorablePublishContainer and PublishContainer, or a ClassCastException is thrown.
			MonitorablePublishContainer container = (MonitorablePublishContainer) objects[i];
			tps = container.getPushTps();
			totalTps+=tps;
			
			detailReport.append("\t\tContainer#");
			detailReport.append(i+1);
			detailReport.append("\t").append(((PublishContainer)container).getServantNum());
			detailReport.append("\t").append(container.getPublishCount());
			detailReport.append("\t\t").append(container.getCountInQueue());
			detailReport.append("\t").append(delayFormat.format(container.getAverageDelay()));
			detailReport.append("\t\t").append(delayFormat.format(container.getMaxDelay()));
			detailReport.append("\t\t").append(delayFormat.format(tps));
			
			detailReport.append(IOUtil.LFCR);
			
			//Container의 servant별 report 
			servantReport = getServantReport(container,detailLevel-1);
			detailReport.append(servantReport);
		}
		float averageTps = totalTps;
		report.append("\tAverage Tps = "+delayFormat.format(averageTps) ).append(IOUtil.LFCR);
		
		report.append(detailReport);
		
		return report;
	}
	/**
	 *  container와 연결된 servant별 상세 정보 반환
	 * @param container
	 * @param detailLevel
	 * 			0 이면 servant별 정보 반환
	 * 			1 이상이면 servant별 구독정보 포함
	 * @return report
	 */
	private StringBuffer getServantReport(MonitorablePublishContainer container, int detailLevel){
		
		StringBuffer report = new StringBuffer();
		
		if(detailLevel<0)
			return report;
		
		// Servants come from the container as an array; a servant with no user profile gets only
		// its index and address on its line.
		MonitorablePublishServant[] servants = container.getMonitorablePublishServants();
		for(int i = 0 ; i < servants.length; i++){
			try{
				MonitorablePublishServant servant = servants[i];
				report.append("\t\t\tServant#").append((i+1)+"");
				report.append("(").append( servant.getAllIpInfo() ).append(")");
				UserProfile profile = servant.getUserProfile();
				if(profile != null){
					report.append("\t").append( profile.getId() );
					report.append("\tpushed : ").append( servant.getPublishCount() );
					
					//구독정보 report
					if(detailLevel-1>=0){
						//구독 정보 출력시 줄바꿈
						report.append(IOUtil.LFCR);
						report.append("\t\t\t\t").append( servant.getSubscriptionReport(detailLevel-1) );
					}
				}
				report.append(IOUtil.LFCR);
			}catch(IndexOutOfBoundsException e){
				continue;
			}catch(RuntimeException e){
				e.printStackTrace();
			}catch(Throwable e){
				e.printStackTrace();
			}
		}//for
		return report;
	}
	
}
