// Stands in for the host: where a page is rendered to; pages here are written to the stream.
package org.openedit.generators;

import java.io.OutputStream;
import java.io.Writer;

public class Output
{
	protected OutputStream fieldStream;

	public Output(Writer inWriter, OutputStream inStream)
	{
		fieldStream = inStream;
	}

	public OutputStream getStream()
	{
		return fieldStream;
	}
}
