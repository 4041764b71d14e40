/*
 * A process-wide key/value cache, obtained through the singleton factory and backed by a
 * concurrent map. It ignores null or empty keys and null values and holds at most 5000 entries.
 * unload empties it, while load does nothing.
 */
package dorvizo.pi3000.framework.audit;

import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;
import dorvizo.pi3000.framework.utility.StringUtil;

public class MemoryCacheManager implements ISingletonObject
{
	private int MAX_SIZE = 5000;
	private ConcurrentHashMap<String, Object> cache = null;
	
	public MemoryCacheManager()
	{
		cache = new ConcurrentHashMap<String, Object>();
	}
	
	public static MemoryCacheManager getInstance()
	{
		return (MemoryCacheManager)SingletonObjectFactory.getInstance(MemoryCacheManager.class);
	}
	
	public void put(String key, Object value)
	{
		if(StringUtil.isNullOrEmpty(key) || value == null)
			return;
		
		// At the cap, one entry is evicted before inserting: the first key of the map's
		// enumeration, which follows hash order, not insertion age. Re-putting an existing key at
		// the cap still evicts one entry.
		if(cache.size() >= MAX_SIZE)
		{
			cache.remove(cache.keys().nextElement());
		}
		
		cache.put(key, value);
	}
	
	public Object get(String key)
	{
		if(StringUtil.isNullOrEmpty(key))
			return null;
		
		return cache.get(key);
	}
	
	public void clear()
	{
		cache.clear();
	}
	
	@Override
	public void load()
	{
		
	}

	@Override
	public void unload()
	{
		this.clear();
	}
}
