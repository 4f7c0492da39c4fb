// Stands in for the host: how a command ran and what it printed.
package org.openedit.util;

public class ExecResult
{
	protected boolean fieldRunOk;
	protected String fieldStandardOut;
	protected String fieldStandardError;

	public boolean isRunOk()
	{
		return fieldRunOk;
	}

	public void setRunOk(boolean inRunOk)
	{
		fieldRunOk = inRunOk;
	}

	public String getStandardOut()
	{
		return fieldStandardOut;
	}

	public void setStandardOut(String inStandardOut)
	{
		fieldStandardOut = inStandardOut;
	}

	public String getStandardError()
	{
		return fieldStandardError;
	}

	public void setStandardError(String inStandardError)
	{
		fieldStandardError = inStandardError;
	}
}
