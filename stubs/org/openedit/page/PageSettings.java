// Stands in for the host: a page's or a folder's settings, kept as <property name="..."> in an .xconf file.
package org.openedit.page;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.openedit.OpenEditException;
import org.openedit.repository.ContentItem;
import org.openedit.util.XmlUtil;

public class PageSettings
{
	protected ContentItem fieldXConf;
	protected Map<String, String> fieldProperties = new LinkedHashMap<String, String>();

	public PageSettings(ContentItem inXConf)
	{
		fieldXConf = inXConf;
		if (exists())
		{
			try
			{
				Element root = new XmlUtil().getXml(inXConf.getInputStream(), "UTF-8");
				for (Iterator iterator = root.elementIterator("property"); iterator.hasNext();)
				{
					Element property = (Element) iterator.next();
					fieldProperties.put(property.attributeValue("name"), property.getText());
				}
			}
			catch (Exception ex)
			{
				throw new OpenEditException("Could not read " + inXConf.getPath(), ex);
			}
		}
	}

	public boolean exists()
	{
		return fieldXConf.exists();
	}

	public String getPropertyValue(String inName)
	{
		return fieldProperties.get(inName);
	}

	public void putProperty(PageProperty inProperty)
	{
		fieldProperties.put(inProperty.getName(), inProperty.getValue());
	}

	public void save()
	{
		Element root = DocumentHelper.createElement("page");
		for (Map.Entry<String, String> property : fieldProperties.entrySet())
		{
			root.addElement("property").addAttribute("name", property.getKey()).setText(property.getValue());
		}
		try
		{
			new XmlUtil().saveXml(root, fieldXConf.getOutputStream(), "UTF-8");
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not save " + fieldXConf.getPath(), ex);
		}
	}
}
