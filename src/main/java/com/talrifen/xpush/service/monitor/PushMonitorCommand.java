/*
 * Holds one monitor-console command. The factory sets the keyword type and the raw input line,
 * then calls isValid, which checks the line's shape for that type and fills parameters from its
 * space-separated tokens. Parameters therefore stay null until isValid stores them, and types that
 * take none leave them null.
 */
package com.talrifen.xpush.service.monitor;

public class PushMonitorCommand
{
	private String commandType;
	private String cliInput;
	private String[] parameters;

	public void setCommandType(String commandType)
	{
		this.commandType =  commandType;
	}

	public String getCommandType()
	{
		return commandType;
	}

	/**
	 * Returns null instead of throwing when parameters were never filled or the index falls
	 * outside them.
	 */
	public String getParameter(int index)
	{
		if(parameters == null)
		{
			return null;
		}

		if(index < 0 || index >= parameters.length)
		{
			return null;
		}

		return parameters[index];
	}

	public String[] getParameters()
	{
		return parameters;
	}

	public boolean isValid()
	{
		// A null type means the factory matched no keyword. Past this check cliInput must already
		// be set, because split on null throws NullPointerException. Splitting on single spaces
		// turns two adjacent spaces into an empty token, which changes the token count.
		if(commandType == null)
		{
			return false;
		}

		// 공백을 기준으로 스트링을 토큰화 한다.
		String[] cliInputTokens = cliInput.split(" ");

		if(commandType.equals(TYPE.SHOW_STATUS))
		{
			// With three tokens, the third must be a number such as 12 or -3.5, and it becomes the
			// sole parameter. 'show status abc' fails, while 'show status' alone or with more
			// tokens passes and leaves parameters untouched.
			if(cliInputTokens.length == 3)
			{
				// 세 번째 토큰은 숫자여야 한다.
				if(!cliInputTokens[2].matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+"))
				{
					return false;
				}

				// show status 문자열로 Provider Type이 입력된 경우.
				parameters = new String[] {cliInputTokens[2]};
			}
			return true; // show status 앞부분 문자열이 show status 이면 이후 부분 문자열은 상관하지 않음.
		}
		else if(commandType.equals(TYPE.RESET_STATUS))
		{
			return true;
		}
		else if(commandType.equals(TYPE.SHOW_TRACE))
		{
			return true;
		}
		else if(commandType.equals(TYPE.HELP))
		{
			// parameters cliInputTokens[0]에는 help명령이 들어와 있으니 한칸씩 뺀다.
			int offSet = 1;
			// 'help push' yields ['push'], and a bare 'help' yields an empty array rather than
			// null.
			parameters = new String[cliInputTokens.length - offSet];
			System.arraycopy(cliInputTokens, offSet, parameters, 0, parameters.length);
			return true;
		}
		else if(commandType.equals(TYPE.QUIT))
		{
			return true;
		}
		else if(commandType.equals(TYPE.SHUTDOWN))
		{
			return true;
		}
		else if(commandType.equals(TYPE.SHUTDOWN_SAFE))
		{
			return true;
		}
		else if(commandType.equals(TYPE.SHUTDOWN_PROVIDER))
		{
			return true;
		}
		else if(commandType.equals(TYPE.SHUTDOWN_HAZELCAST))
		{
			return true;
		}
		else if(commandType.equals(TYPE.STOP_TRACE))
		{
			return true;
		}
		else if(commandType.equals(TYPE.STOP_TRACE_SHORT))
		{
			return true;
		}
		else if(commandType.equals(TYPE.PUSH))
		{
			// At least four tokens are required, so 'push a b c' is the shortest accepted line and
			// gives the parameters ['a', 'b', 'c'].
			if(cliInputTokens.length < 4)
			{
				return false;
			}
			//parameters cliInputTokens[0]에는 push명령이 들어와 있으니 한칸씩 뺀다.
			int offSet = 1;
			parameters = new String[cliInputTokens.length - offSet];
			System.arraycopy(cliInputTokens, offSet, parameters, 0, parameters.length);
			return true;
		}
		else if(commandType.equals(TYPE.ADD_TOPICS))
		{
			// Exactly three tokens are required: 'add topics news' keeps 'news', while a missing
			// name or an extra word makes the command invalid. The three branches below follow the
			// same rule.
			if(cliInputTokens.length == 3)
			{
				parameters = new String[] {cliInputTokens[2]};
				return true;
			}
			return false;
		}
		else if(commandType.equals(TYPE.ADD_TOPIC))
		{
			if(cliInputTokens.length == 3)
			{
				parameters = new String[] {cliInputTokens[2]};
				return true;
			}
			return false;
		}
		else if(commandType.equals(TYPE.DEL_TOPIC))
		{
			if(cliInputTokens.length == 3)
			{
				parameters = new String[] {cliInputTokens[2]};
				return true;
			}
			return false;
		}
		else if(commandType.equals(TYPE.SEARCH_TOPIC))
		{
			if(cliInputTokens.length == 3)
			{
				parameters = new String[] {cliInputTokens[2]};
				return true;
			}
			return false;
		}
		else if(commandType.startsWith(TYPE.REPEAT_LAST_COMMAND))
		{
			return true;
		}
		else if(commandType.startsWith(TYPE.USER))
		{
			// 'user admin' stores 'admin'; any other token count is still valid but sets no
			// parameter.
			if(cliInputTokens.length == 2)
			{
				parameters = new String[] {cliInputTokens[1]};
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	public void setCliInputString(String cliInputString)
	{
		cliInput = cliInputString;
	}

	/**
	 * Each constant is built with new String, so it is a separate object from an equal literal and
	 * must be compared with equals, as this code does.
	 */
	public static class TYPE
	{
		public static final String SHOW_STATUS = new String("show status");
		public static final String RESET_STATUS = new String("reset status");
		public static final String SHOW_TRACE = new String("show trace");
		public static final String HELP = new String("help");
		public static final String QUIT = new String("quit");
		public static final String SHUTDOWN = new String("shutdown");
		public static final String SHUTDOWN_SAFE = new String("safe shutdown");
		public static final String SHUTDOWN_PROVIDER = new String("provider shutdown");
		public static final String SHUTDOWN_HAZELCAST = new String("hazelcast shutdown");
		public static final String STOP_TRACE = new String("stop trace");
		public static final String STOP_TRACE_SHORT = new String(".");
		public static final String PUSH = new String("push");
		public static final String ADD_TOPICS = new String("add topics");
		public static final String ADD_TOPIC = new String("add topic");
		public static final String DEL_TOPIC = new String("del topic");
		public static final String SEARCH_TOPIC = new String("search topic");
		public static final String REPEAT_LAST_COMMAND = new String("REPEAT_LAST_COMMAND");	// SSH 키에서 위화살표
		public static final String USER = new String("user");	
	}
}
