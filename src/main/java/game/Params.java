/*
 * Event argument holder: an integer type plus string key/value pairs in a Hashtable, read by
 * getParam, which prints the error and returns null if a stored value is not a String.
 */
package game;

import java.util.Hashtable;

//发布事件的参数

public final class Params {

	public int type;

	private Hashtable values;

	public Params() {
		this.values = new Hashtable(7);
	}

	public Params(int size) {
		this.values = new Hashtable(size);
	}
//根据key查找
	public final String getParam(String key) {
		try {
			return (String) this.values.get(key);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("getParam=").append(e.toString()).toString());
		}
		return null;
	}

	public final void setParam(String key, String value) {
		this.values.put(key, value);
	}

	public final void clear() {
		this.values.clear();
	}
}
