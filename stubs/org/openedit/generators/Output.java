// Stands in for the host: where a page is rendered to.
package org.openedit.generators;

import java.io.OutputStream;
import java.io.Writer;

public class Output
{
	protected Writer fieldWriter;
	protected OutputStream fieldStream;

	public Output(Writer inWriter, OutputStream inStream)
	{
		fieldWriter = inWriter;
		fieldStream = inStream;
	}

	public OutputStream getStream()
	{
		return fieldStream;
	}
}
