/*
 * Receiver that LogDispatcherService calls with the text of each log record.
 */
package com.talrifen.xpush.service.logDispatch;

public interface LogProcessor
{
	public void processLog(String log);
}
