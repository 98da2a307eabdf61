package com.talrifen.xpush.service.schedule;

import com.talrifen.xpush.service.dbConPool.DBCPService;
import com.talrifen.xpush.service.repository.job.sql.QuerySet;
import com.talrifen.xpush.service.repository.job.sql.reliableSql;
import com.talrifen.xpush.service.repository.util.DateUtil;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class	:	DeleteMessageTask
 * @desc		:	메세지 삭제를 위한 schduling Task
 */
public class DeleteMessageTask extends Task {

	private DBCPService dbcpService = null;
	
    //Logger
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public DeleteMessageTask() {
        super();
        logger.debug("Create Delete Task");
    }

	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}
    
	/**
	 * 삭제 대상 메세지 리스트 가져와서 삭제 처리
	 * @param con
	 * @throws SQLException
	 */
    public void deleteBatch(Connection con) throws SQLException{
		// Each message is deleted only after deleteTopicMessage with "2" changes at least one row
		// and countUserMessage with "0" then returns zero.
		QuerySet rSql = new reliableSql();
		boolean isDelete = false;
		// 삭제 대상 메세지 리스트 가져오기
		List<List>   msgIDList = rSql.selectMessageIDList(con, DateUtil.getDateTime());
		
		for(List row : msgIDList)
		{
			// Reset for every row so one row's decision never carries into the next; a null ID
			// leaves it false and the row is skipped.
			isDelete = false;
			
			String   msgID = (String )row.get(0);
			
			if(msgID != null)
			{
				// 토픽 메세지 삭제 처리
				int deleteMsgCount = rSql.deleteTopicMessage(con, msgID, "2");

				if(deleteMsgCount > 0) //삭제 처리한 토픽 메세지가 존재할때
				{
					// 삭제 처리하지 않은 사용자 메세지의 수가 '0'이면 삭제함
					long selectCount = rSql.countUserMessage(con, msgID, "0");
					if(selectCount == 0){
						isDelete = true;
					}
					else{
						isDelete = false;
					}
				}
				else{
					isDelete = false;
				}
			}
			
			if(isDelete) //위 조건을 모두 통과하여 삭제 대상 메세지일 경우
			{
				// 메세지 삭제
				int count = rSql.deleteMessage(con, msgID);
				// Only a result of exactly one deleted row is logged; any other count passes
				// silently.
				if(count == 1){
					logger.debug("Delete Message ! MESSAEG_ID = " + msgID);
				}
			}			
		}
    }
    

    /*
     * Action Thread
     *
     * @param	context
     * @throws	RuntimeException
     */
    public void execute(TaskExecutionContext context)	
    					throws RuntimeException {
    	logger.debug("Start deleteBatch() Time:" + DateUtil.getDateTime());
    	
    	Connection   con = null;
                
        try {
        	// Exceptions are logged and not rethrown, so nothing reaches the cron4j executor; the
        	// finally block still closes the connection when deleteBatch throws.
        	con = dbcpService.getConnection();
        	deleteBatch(con);
            
    		if (con != null) {
                con.close(); 
            }
        }catch (SQLException e1) {
        	logger.error("DeleteMessageTask.excute() SQLExeption", e1);
        }catch (Exception e2) {
        	logger.error("DeleteMessageTask.excute() Exception", e2);
        }
        finally
        {
        	try {
				if (con != null) {
				    con.close();
				}
			} catch (SQLException e) {
			}
        }
    }
}
