// Stands in for the host: its unchecked exception.
package org.openedit;

public class OpenEditException extends RuntimeException
{
	public OpenEditException(String inMessage, Throwable inCause)
	{
		super(inMessage, inCause);
	}
}
