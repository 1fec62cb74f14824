/*
 * Singleton table of ReferenceCounted resources by string key. addResource and getResource each
 * acquire a reference; releaseResource releases one and drops the entry once refCount falls to
 * zero or below, while removeResource drops it whatever the count. Null or empty keys are ignored.
 */
package game;

import java.util.Hashtable;

public final class ResourceCache {
	private Hashtable cache;

	private static ResourceCache instance;

	private ResourceCache() {
		cache = new Hashtable();
	}

	public static final ResourceCache getInstance() {
		if(instance == null) {
			instance = new ResourceCache();
		}
		return instance;
	}

	public final void addResource(String key, ReferenceCounted res) {
		if(key == null || "".equals(key)) {
			return;
		} 
		res.acquire();
		cache.put(key, res);		
	}

	public final ReferenceCounted getResource(String key) {
		if(key == null || "".equals(key)) {
			return null;
		} 		
		try {
			ReferenceCounted res = (ReferenceCounted) cache.get(key);
			if(res != null) { 
					res.acquire();
			}
			return res;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}		
	}

	public final Object releaseResource(String key) {
		if(key == null || "".equals(key)) {
			return null;
		} 
		try {
			ReferenceCounted res = (ReferenceCounted) cache.get(key);
			if(res == null) {
				return null;
			}
			res.release();
			// The released object is returned even when evicted, so the caller still holds it.
			if(res.refCount <= 0) {
				cache.remove(key);
			}
			return res;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public final Object removeResource(String key) {
		if(key == null || "".equals(key)) {
			return null;
		} 

		return cache.remove(key);
	}
}
