package game;

import java.util.Hashtable;

/**
 * Keyed store of reference-counted resources; each add or get takes one reference.
 */
public final class ResourceCache {
	private Hashtable cache;

	private static ResourceCache thisClass;

	private ResourceCache() {
		cache = new Hashtable();
	}

	public static final ResourceCache getInstance() {
		if(thisClass == null) {
			thisClass = new ResourceCache();
		}
		return thisClass;
	}

	public final void addResource(String pKey, ReferenceCounted res) {
		if(pKey == null || "".equals(pKey) == true) {
			return;
		} 
		res.acquire();
		cache.put(pKey, res);		
	}

	public final ReferenceCounted getResource(String pKey) {
		if(pKey == null || "".equals(pKey) == true) {
			return null;
		} 		
		try {
			ReferenceCounted res = (ReferenceCounted) cache.get(pKey);
			if(res != null) { 
					res.acquire();
			}
			return res;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}		
	}

	/**
	 * Gives up one reference and drops the entry once the count reaches zero, yet still returns
	 * the object.
	 */
	public final Object acquireResource(String pKey) {
		if(pKey == null || "".equals(pKey) == true) {
			return null;
		} 
		try {
			ReferenceCounted res = (ReferenceCounted) cache.get(pKey);
			if(res == null) {
				return null;
			}
			res.release();
			if(res.refCount <= 0) {
				cache.remove(pKey);
			}
			return res;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public final Object removeResource(String pKey) {
		if(pKey == null || "".equals(pKey) == true) {
			return null;
		} 

		return cache.remove(pKey);
	}
}
