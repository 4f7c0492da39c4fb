// Stands in for the host: named caches kept in memory.
package org.openedit.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheManager
{
	protected Map<String, Map<String, Object>> fieldCaches = new HashMap<String, Map<String, Object>>();

	public Object get(String inType, String inKey)
	{
		return fieldCaches.computeIfAbsent(inType, type -> new HashMap<String, Object>()).get(inKey);
	}

	public void put(String inType, String inKey, Object inValue)
	{
		fieldCaches.computeIfAbsent(inType, type -> new HashMap<String, Object>()).put(inKey, inValue);
	}

	public void clear(String inType)
	{
		fieldCaches.remove(inType);
	}
}
