/*
 * Turns a list of message byte arrays into another list, given a UserProfile and two encoding
 * names.
 */
package com.talrifen.xpush.fw.service.publish;

import com.talrifen.xpush.fw.service.auth.UserProfile;

import java.util.List;

public  interface MessageFormatter {

	public List<byte[]> format(UserProfile user, String encode,
			String parameterEncode, List<byte[]> messages);
}
