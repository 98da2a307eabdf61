/*
 * Forwards each log record this category writes to every registered LogProcessor as text.
 * startService makes the service its own message writer, so records reach write, which passes
 * rec.toString() to the processors in registration order. The list is static, so register and
 * unregister affect every dispatcher instance at once.
 */
package com.talrifen.xpush.service.logDispatch;

import java.util.ArrayList;
import java.util.List;

import jp.ossc.nimbus.service.log.SimpleCategoryService;
import jp.ossc.nimbus.service.writer.MessageWriter;
import jp.ossc.nimbus.service.writer.WritableRecord;

public class LogDispatcherService extends SimpleCategoryService implements MessageWriter
{
	@Override
	public void startService() throws Exception
	{
		super.startService();
		super.setMessageWriterService(this);
	}


	@Override
	public void write(WritableRecord rec)
	{
		for(int i=0; i<eventProcessorList.size(); i++)
		{
			LogProcessor processorCur = eventProcessorList.get(i);
			processorCur.processLog(rec.toString());
		}
	}
	
	// processors shared by all dispatcher instances
	static List<LogProcessor> eventProcessorList = new ArrayList<LogProcessor>();
	
	public static void register(LogProcessor eventProcessor)
	{
		eventProcessorList.add(eventProcessor);
	}
	
	public static void unregister(LogProcessor eventProcessor)
	{
		// ArrayList.remove drops only the first equal entry, so a processor registered twice keeps
		// receiving each record once.
		eventProcessorList.remove(eventProcessor);
	}
	
}
