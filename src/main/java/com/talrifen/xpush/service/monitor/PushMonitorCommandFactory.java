/*
 * Turns raw console input bytes into a validated PushMonitorCommand. The two-argument parseCommand
 * decodes the bytes and picks the first keyword, in a fixed order, that the lowercased text starts
 * with. It returns the command only if isValid accepts it. The three-argument overload wraps it
 * and turns a repeat request into the previous command. Both methods are static synchronized, so
 * all parsing runs under the class lock.
 */
package com.talrifen.xpush.service.monitor;

import java.io.UnsupportedEncodingException;

public class PushMonitorCommandFactory
{
	/**
	 * Returns null for input that does not parse, and returns lastCommand as given, possibly null,
	 * when the input is the repeat sequence.
	 */
	public static synchronized PushMonitorCommand parseCommand(byte[] inputBytes, PushMonitorCommand lastCommand, String charsetName) throws UnsupportedEncodingException
	{
		PushMonitorCommand parsedCommand = parseCommand(inputBytes, charsetName);

		if(parsedCommand == null)
		{
			return null;
		}

		if(PushMonitorCommand.TYPE.REPEAT_LAST_COMMAND.equals(parsedCommand.getCommandType()))
		{
			return lastCommand;
		}

		return parsedCommand;
	}

	public static synchronized PushMonitorCommand parseCommand(byte[] inputBytes, String charsetName) throws UnsupportedEncodingException
	{
		if(inputBytes == null)
		{
			return null;
		}

		// An unknown charsetName raises UnsupportedEncodingException to the caller. An empty array
		// decodes to an empty string, which matches nothing and so returns null.
		String cliInputString = new String(inputBytes, charsetName);

		PushMonitorCommand command = new PushMonitorCommand();

		// Matching is a case-insensitive prefix test with no trimming, so 'Show Status 3' is
		// accepted, and anything beginning with 'push', 'help' or '.' takes that type whatever
		// follows.
		if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.SHOW_STATUS))
		{
			command.setCommandType(PushMonitorCommand.TYPE.SHOW_STATUS);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.RESET_STATUS))
		{
			command.setCommandType(PushMonitorCommand.TYPE.RESET_STATUS);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.SHOW_TRACE))
		{
			command.setCommandType(PushMonitorCommand.TYPE.SHOW_TRACE);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.HELP))
		{
			command.setCommandType(PushMonitorCommand.TYPE.HELP);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.QUIT))
		{
			command.setCommandType(PushMonitorCommand.TYPE.QUIT);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.SHUTDOWN))
		{
			command.setCommandType(PushMonitorCommand.TYPE.SHUTDOWN);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.SHUTDOWN_SAFE))
		{
			command.setCommandType(PushMonitorCommand.TYPE.SHUTDOWN_SAFE);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.SHUTDOWN_PROVIDER))
		{
			command.setCommandType(PushMonitorCommand.TYPE.SHUTDOWN_PROVIDER);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.SHUTDOWN_HAZELCAST))
		{
			command.setCommandType(PushMonitorCommand.TYPE.SHUTDOWN_HAZELCAST);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.STOP_TRACE))
		{
			command.setCommandType(PushMonitorCommand.TYPE.STOP_TRACE);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.STOP_TRACE_SHORT))
		{
			command.setCommandType(PushMonitorCommand.TYPE.STOP_TRACE_SHORT);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.PUSH))
		{
			command.setCommandType(PushMonitorCommand.TYPE.PUSH);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.ADD_TOPICS))
		{
			// This branch must stay ahead of add topic, since 'add topics x' also starts with 'add
			// topic'.
			command.setCommandType(PushMonitorCommand.TYPE.ADD_TOPICS);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.ADD_TOPIC))
		{
			command.setCommandType(PushMonitorCommand.TYPE.ADD_TOPIC);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.DEL_TOPIC))
		{
			command.setCommandType(PushMonitorCommand.TYPE.DEL_TOPIC);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.SEARCH_TOPIC))
		{
			command.setCommandType(PushMonitorCommand.TYPE.SEARCH_TOPIC);
		}
		else if(cliInputString.length() == 3 && inputBytes[0] == (byte)27 && inputBytes[1] == (byte)91 && inputBytes[2] == (byte)65)
		{
			// Requires a three-character decoded string whose first three raw bytes are 27, 91 and
			// 65. It is tested after every text keyword and before user.
			command.setCommandType(PushMonitorCommand.TYPE.REPEAT_LAST_COMMAND);
		}
		else if(cliInputString.toLowerCase().startsWith(PushMonitorCommand.TYPE.USER))
		{
			command.setCommandType(PushMonitorCommand.TYPE.USER);
		}
		// The original-case text is stored, so parameters keep their case: 'ADD TOPIC News' gives
		// type add topic and parameter 'News'.
		command.setCliInputString(cliInputString);

		if(!command.isValid())
		{
			return null;
		}

		return command;
	}
}
