// Stands in for the host: reads and writes XML with dom4j.
package org.openedit.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.openedit.OpenEditException;

public class XmlUtil
{
	public Element getXml(Reader inReader, String inEncoding) throws Exception
	{
		return new SAXReader().read(inReader).getRootElement();
	}

	public Element getXml(InputStream inStream, String inEncoding) throws Exception
	{
		SAXReader reader = new SAXReader();
		reader.setEncoding(inEncoding);
		return reader.read(inStream).getRootElement();
	}

	public void saveXml(Element inRoot, OutputStream inOut, String inEncoding)
	{
		try (OutputStream out = inOut)
		{
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding(inEncoding);
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(inRoot);
			writer.flush();
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not save XML", ex);
		}
	}
}
