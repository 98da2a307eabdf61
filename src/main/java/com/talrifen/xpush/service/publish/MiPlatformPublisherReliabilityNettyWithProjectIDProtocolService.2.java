package com.talrifen.xpush.service.publish;
import com.talrifen.xpush.fw.io.ProtocolUser;
import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.repository.RepositoryService;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;
import com.talrifen.xpush.service.repository.util.DateUtil;
import io.netty.channel.Channel;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import jp.ossc.nimbus.service.publish.MessageSendException;
import jp.ossc.nimbus.service.publish.ProtocolMismatchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles device token registration and unregistration requests from publishers.
 */
public class MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService extends ServiceBase implements PublishProtocol, PublishDifferentProtocol {
    
    private ProtocolUser protocolUser;

    private DBCPService dbcpService = null;

    private RepositoryService repositoryService = null;
    
    private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Registers a device token for a user. Before the token's own row is checked, every other
	 * user's row holding the same token with REGISTER='Y' is set to 'N'. The reply goes out in
	 * runtime format when data.getIsRuntime() is true and in JSON format otherwise.
	 */
	public void doRGSTAction(XPMessage message, Channel channel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
    	String sessionId = channel.remoteAddress().toString();
    	
    	logger.debug("publisher(" + sessionId + ") : doRGSTAction()");
    	MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(sessionId);
        
        Connection dbCon = null;
        
        XPMessageData data = (XPMessageData)message.getDatas().get(0);
        
        String projectID = data.getProjectID(); 
        String bundleID = data.getBundleID();
        // The user ID is carried in the topic type field and the device token in the topic ID
        // field of the first message data. Any further data entries are not read.
        String userId = data.getTopicType();
        String deviceToken = data.getTopicId();
        
        logger.info("Publisher(" + sessionId + ") : Register Device Token (Action=" + message.getHeader().getActionString() + ", ProjectID=" + projectID + ", BundleID=" + bundleID + ", UserId=" + userId + ", DeviceToken=" + deviceToken + ")");
        
        ResultSet rs = null; 
        
        ResultSet resultSet = null;
        
        PreparedStatement query_checkSql = null;
        PreparedStatement query_updateSql = null;
        PreparedStatement query_oneDeviceMultiUserSelectSql = null;
        PreparedStatement query_oneDeviceMultiUserUpdateSql = null;
        
		try {
			String checkSql = "select REGISTER from t_mobile where DEVICE_TOKEN=? and USER_ID=? and PROJECT_ID=? and BUNDLE_ID=?";
			String sql = "insert into t_mobile(PROJECT_ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE)  "
					+ "values(?, ?, ?, ?, ?, 'Y', 'Y')";
			String updateSql = "update t_mobile set REGISTER='Y', MODIFIED_DATE=? where DEVICE_TOKEN=? and USER_ID=? and PROJECT_id=? and BUNDLE_ID=?";

			dbCon = this.dbcpService.getConnection();
			QuerySet querySet = this.repositoryService.getQuerySet();
			
			// This select has no project or bundle filter, so a row for the same token under
			// another user is deactivated whatever its project or bundle.
			String oneDeviceMultiUserSelectSql = "select id  from t_mobile where user_id!=? and device_token=? and register='Y'";
			String oneDeviceMultiUserUpdateSql ="update t_mobile set REGISTER='N', MODIFIED_DATE=? where id=?";

			query_oneDeviceMultiUserSelectSql = dbCon.prepareStatement(oneDeviceMultiUserSelectSql);
			query_oneDeviceMultiUserSelectSql.setString(1, userId);
			query_oneDeviceMultiUserSelectSql.setString(2, deviceToken);

			resultSet = query_oneDeviceMultiUserSelectSql.executeQuery();

			while (resultSet.next()) {
				String t_mobile_id = resultSet.getString("ID");

				// 기존 다른 계정의 one device multi user 토큰 비활성화 처리
				query_oneDeviceMultiUserUpdateSql = dbCon.prepareStatement(oneDeviceMultiUserUpdateSql);
				query_oneDeviceMultiUserUpdateSql.setString(1, DateUtil.getDateTime());
				query_oneDeviceMultiUserUpdateSql.setString(2, t_mobile_id);
				query_oneDeviceMultiUserUpdateSql.executeUpdate();
				// Commit only when the pool hands out connections with auto-commit off. With
				// auto-commit on, the update is already committed.
				if (dbCon.getAutoCommit() == false) {
					dbCon.commit();
				}
				if (query_oneDeviceMultiUserUpdateSql != null) {
					query_oneDeviceMultiUserUpdateSql.close();
				}
			}
					
			query_checkSql = dbCon.prepareStatement(checkSql);
			query_checkSql.setString(1, deviceToken);
			query_checkSql.setString(2, userId);
			query_checkSql.setString(3, projectID);
			query_checkSql.setString(4, bundleID);
			
			rs = query_checkSql.executeQuery();
				
			// A matching row with REGISTER='Y' is answered with F1 ALREADY_REGISTERED_DEVICE. A
			// row with any other value is registered again in place, by setting REGISTER='Y' and
			// MODIFIED_DATE while keeping its stored OS data.
			if(rs.next()) {
				String register = rs.getString("REGISTER");
				
				if("Y".equals(register)) {
	                logger.info("publisher(" + sessionId + ") : Registration is failed(already registered). (projectID="+projectID+", bundleID="+bundleID+", userId="+userId+", deviceToken="+deviceToken+")");
	            	
	            	if(data.getIsRuntime()) {	    
	            		sendRGSTFailRuntime(channel, Constants.RESULT_F1_STRING, "ALREADY_REGISTERED_DEVICE", data);
	            	} else {
	            		sendRGSTFailJson(channel, Constants.RESULT_F1_STRING, "ALREADY_REGISTERED_DEVICE", data);
	            	}
	            	
	            	// Returning here still runs the finally block, which closes the result sets,
	            	// statements and connection.
	            	return;
				}
				
				query_updateSql = dbCon.prepareStatement(updateSql);
				
				query_updateSql.setString(1, DateUtil.getDateTime());
				query_updateSql.setString(2, deviceToken);
				query_updateSql.setString(3, userId);
				query_updateSql.setString(4, projectID);
				query_updateSql.setString(5, bundleID);
				
				query_updateSql.executeUpdate();
				
				if(dbCon.getAutoCommit() == false) {
					dbCon.commit();
				}
			} else {	
				// Fields 0 and 1 must hold the OS and OS version as strings. A missing field or a
				// value of another type throws, and the generic catch answers it with RESULT_NG.
				String os = (String)data.getFields().get(0);
				String osversion = (String)data.getFields().get(1);
				
				logger.trace("publisher(" + sessionId + ") : (projectID="+projectID+", bundleID="+bundleID+", userId="+userId+", deviceToken="+deviceToken+", os="+os+", osversion="+osversion+")");
				
				int updated = querySet.registerDevice(dbCon, projectID, bundleID, userId, deviceToken, os, osversion);
				
				// Only exactly one inserted row counts as success. Zero rows or several rows are
				// answered with F0 DATABASE_ERROR.
				if(updated == 1) {
					if(dbCon.getAutoCommit() == false) {
						dbCon.commit();
					}
				} else {
	                logger.error("publisher("+sessionId+") : (projectID="+projectID+", bundleID="+bundleID+", userId="+userId+", deviceToken="+deviceToken+") is not unique.");
	                
		            if(data.getIsRuntime()) {
		            	sendRGSTFailRuntime(channel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", data);
	                } else {
	                	sendRGSTFailJson(channel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", data);
	                }
		            
		            return;
				}
			}
			
        } catch(SQLException e) {
            // SQL failures reply with F0 DATABASE_ERROR. Any other exception replies with NG and
            // the generic registration failure string.
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured SQLException." + e);
            
            if(data.getIsRuntime()) {
            	sendRGSTFailRuntime(channel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", data);
            } else {
            	sendRGSTFailJson(channel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", data);
            }
            
            return;
        } catch(Exception e) {
        	logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Exception." + e);
        	
        	if(data.getIsRuntime()) {
        		sendRGSTFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING, data);
            } else {
            	sendRGSTFailJson(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING, data);
            }
        	return;
        } finally {
            // If a close fails, a registration failure reply is sent and the method returns. No
            // success reply follows in that case, even when the database work completed.
            try {
                if (rs != null)
                	rs.close();
                if (resultSet != null)
                	resultSet.close();            	
                if (query_checkSql != null) 
                	query_checkSql.close();
                if (query_updateSql != null)
                	query_updateSql.close();  
                if (query_oneDeviceMultiUserSelectSql != null)
                	query_oneDeviceMultiUserSelectSql.close();
                if (dbCon != null) 
                	dbCon.close();
            } catch(SQLException e) {
            	logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close SQLException." + e);

                if(data.getIsRuntime()) {
                	sendRGSTFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING, data);
                } else {
                	sendRGSTFailJson(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_RGST_FAIL_STRING, data);
                }
                
                return;
            }
        }
        
        // Reached only when the try block finished without returning and every close succeeded.
        if(data.getIsRuntime()) {
        	sendRGSTOkRuntime(channel, data);
        } else {
        	sendRGSTOkJson(channel, data);
        }
        
        logger.debug("Publisher(" + sessionId + ") : Register Device Token finish (Action=" + message.getHeader().getActionString() + ", ProjectID=" + projectID + ", BundleID=" + bundleID + ", UserId=" + userId + ", DeviceToken=" + deviceToken + ")");
    }

    /**
     * Unregisters a device token through the query set, keyed by token, project and bundle. The
     * user ID is read only for logging. Both SQL and other exceptions reply with NG and the
     * unregister failure string; the JSON failure reply carries no result code.
     */
    public void doUNRGAction(XPMessage message, Channel channel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
    	String sessionId = channel.remoteAddress().toString();
    	
    	logger.debug("publisher(" + sessionId + ") : doUNRGAction()");
    	MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(sessionId);
        
        Connection dbCon = null;
        
        XPMessageData data = (XPMessageData)message.getDatas().get(0);
        
        String projectID = data.getProjectID();
        String bundleID = data.getBundleID();
        String userId = data.getTopicType();
        String deviceToken = data.getTopicId();
        
        logger.info("publisher(" + sessionId + ") : Unregister Device Token (Action=UNRG, ProjectID=" + projectID + ", BundleID=" + bundleID + ", UserId=" + userId + ", DeviceToken=" + deviceToken);
        
        String sql = "update t_mobile set REGISTER='N' where DEVICE_TOKEN=?";
        
        try {
            dbCon = this.dbcpService.getConnection();
            QuerySet querySet = repositoryService.getQuerySet();
            querySet.updateDeviceInfo(dbCon, deviceToken, projectID, bundleID, true);
        } catch(SQLException e) {
        	logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Exception." + e);
        	if(data.getIsRuntime()) {
        		sendUNRGFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_UNRG_FAIL_STRING, data);
            } else {
            	sendUNRGFailJson(channel, Constants.RESPONSE_UNRG_FAIL_STRING, data);
            }
            return;
        } catch(Exception e) {        
        	logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Exception." + e);
        	if(data.getIsRuntime()) {
        		sendUNRGFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_UNRG_FAIL_STRING, data);
            } else {
            	sendUNRGFailJson(channel, Constants.RESPONSE_UNRG_FAIL_STRING, data);
            }
            return;
        } finally {
            try {
                // A close failure here also replies with an unregister failure and skips the
                // success reply.
                if (dbCon != null) {
                	dbCon.close();
                }
            } catch(SQLException e) {
            	logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close SQLException." + e);        	
                if(data.getIsRuntime()) {
                	sendUNRGFailRuntime(channel, Constants.RESULT_NG_STRING, Constants.RESPONSE_UNRG_FAIL_STRING, data);
                } else {
                	sendUNRGFailJson(channel, Constants.RESPONSE_UNRG_FAIL_STRING, data);
                }
                return;
            }
        }
        
        if(data.getIsRuntime()) {
        	sendUNRGOkRuntime(channel, data);
        } else {
        	sendUNRGOkJson(channel, data);
        }
        
        logger.debug("[Publisher] SessionID=" + sessionId + " Unregister Device Token finish, Action=" + message.getHeader().getActionString() + ", ProjectID=" + projectID + ", BundleID=" + bundleID + ", UserId=" + userId + ", DeviceToken=" + deviceToken);
    }

}
