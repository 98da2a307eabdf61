package com.talrifen.xpush.service.monitor;

/**
 * Checked exception for the monitor console. It is package-private, so it is visible only inside
 * com.talrifen.xpush.service.monitor.
 */
@SuppressWarnings("serial")
class MonitorConsolException extends Exception
{

	/**
	 * Creates a new instance of <code>MonitorConsolException</code> without detail message.
	 */
	public MonitorConsolException()
	{ }


	/**
	 * Constructs an instance of <code>MonitorConsolException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public MonitorConsolException(String msg)
	{
		super(msg);
	}


	/**
	 * Constructs an instance of <code>MonitorConsolException</code> with the specified detail message and cause.
	 * @param message the detail message.
	 * @param cause the cause.
	 */
	public MonitorConsolException(String message, Throwable cause)
	{
		super(message, cause);
	}


	/**
	 * Constructs an instance of <code>MonitorConsolException</code> with the specified cause.
	 * @param cause the cause.
	 */
	public MonitorConsolException(Throwable cause)
	{
		super(cause);
	}
}
