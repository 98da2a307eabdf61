package com.talrifen.xpush.service.monitor;

import com.talrifen.xpush.fw.io.IOUtil;
import com.talrifen.xpush.fw.io.Servant;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MonitorableStream
{
	// concurrent: log records arrive on any thread while trace clients come and go
	Map<String, Servant> pushMonitorServantMap = new ConcurrentHashMap<String, Servant>();

	/**
	 * Monitor Servant 에 접속한 모든 유저에게 log를 Push한다.
	 * @param log
	 */
	public void println(StringBuffer log)
	{
		// Null or empty input sends nothing.
		if(log == null || log.length() == 0)
		{
			return;
		}

		// 줄바꿈은 한 번만 붙인다.
		String line = new StringBuffer(log).append(IOUtil.LFCR).toString();

		// Iterator.remove below drops the entry from the map itself. A servant that fails once is
		// never written to again.
		Iterator iterator =	pushMonitorServantMap.keySet().iterator();

		while(iterator.hasNext())
		{
			String servantId = (String)iterator.next();
			// Every servant added must be a PushMonitorServant, because the cast runs before the
			// try.
			PushMonitorServant servant = (PushMonitorServant)pushMonitorServantMap.get(servantId);
			try
			{
				servant.write(line);
			}
			catch(Throwable e)
			{
				// Servant를 기 종료한 경우가 있음! 이 경우엔 그냥 Iterator에서 remove한다.
				iterator.remove();
			}
		}
	}

	/**
	 * monitorable servant를 등록한다.
	 * @param servant
	 */
	public void addServant(Servant servant)
	{
		// Keyed by servant id. Adding another servant with the same id replaces the earlier one.
		pushMonitorServantMap.put(servant.getId(), servant);
	}

	/**
	 * monitorable servant를 삭제한다.
	 * @param servant
	 */
	public void removeServant(Servant servant)
	{
		pushMonitorServantMap.remove(servant.getId());
	}
}
