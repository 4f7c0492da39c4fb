// Stands in for the host: holds the beans of each catalog by name.
package org.openedit;

import java.util.HashMap;
import java.util.Map;

public class ModuleManager
{
	protected Map<String, Object> fieldBeans = new HashMap<String, Object>();

	public Object getBean(String inCatalogId, String inName)
	{
		return fieldBeans.get(inCatalogId + "/" + inName);
	}

	public void addBean(String inCatalogId, String inName, Object inBean)
	{
		fieldBeans.put(inCatalogId + "/" + inName, inBean);
	}
}
