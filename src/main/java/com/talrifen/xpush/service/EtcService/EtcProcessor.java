/*
 * Callback contract for handling one failed device of a push message, given the message id,
 * message texts, topic and device details.
 */
package com.talrifen.xpush.service.EtcService;

import com.talrifen.xpush.message.Topic;
import com.talrifen.xpush.service.EtcService.Exception.ProcessFailException;
import com.talrifen.xpush.service.EtcService.type.DeviceInfo;

import java.util.List;

public interface EtcProcessor {
	public void notiFailProcess(String messageID, List<String> message, Topic topic, DeviceInfo deviceInfo) throws ProcessFailException;
}
