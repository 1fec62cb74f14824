/*
 * Keeps keyed byte records in the "hml" record store, which openStore must open before any read or
 * write. Each record holds a 15-byte key field, zero padded or truncated, followed by the payload;
 * updateRecord and saveRecord scan for a matching key to overwrite, saveRecord appending when none
 * matches, and loadRecord returns the payload. Enumerations are ordered by compare through the
 * static comparator, which constructing a SaveStore sets. Failures are logged and give false or
 * null.
 */
package game;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore implements RecordComparator {
	public static SaveStore comparator;
	private static RecordStore recordStore;

	public SaveStore() {
		comparator = this;
	}

	public final static void openStore() {
		try {
			if(recordStore == null) {
				recordStore = RecordStore.openRecordStore("hml", true);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final static void closeStore() {
		try {
			if(recordStore != null) {
				recordStore.closeRecordStore();
				
			}
		} catch (Exception e) {}
		// Cleared even when closing throws, so the next openStore opens afresh.
		recordStore = null;		
	}

	/**
	 * Overwrites the first record whose key field matches; returns false when none does.
	 */
	public final static boolean updateRecord(String key, byte[] record) {
		try {
			RecordEnumeration records = recordStore.enumerateRecords(null, comparator, false);
			byte[] keyBytes = key.getBytes();
			{
				while(records.hasNextElement()) {
					int recordId = records.nextRecordId();
					byte[] stored = recordStore.getRecord(recordId);

					if(stored.length < 15) {
						continue;
					}
					boolean matches = true;
					for(int j = 0; j < 15; j++) {
						// Past the key's bytes the stored field must be zero: key "lv" needs 'l',
						// 'v' then 13 zero bytes. Longer keys compare only their first 15 bytes.
						if(keyBytes.length <= j) {
							if(stored[j] != 0) {
								matches = false;
								break;
							} 
						} else {
							if(keyBytes[j] != stored[j]) {
								matches = false;
								break;
							} 
						}						
					}

					if(matches) {
						// Example: key "save1" and a 10-byte record give 25 bytes, with bytes 5 to
						// 14 left zero.
						byte[] buffer = new byte[record.length + 15];
						int keyLength = keyBytes.length;
						if(keyLength > 15) {
							keyLength = 15;
						}
						System.arraycopy(keyBytes, 0, buffer, 0, keyLength);
						System.arraycopy(record, 0, buffer, 15, record.length);
						recordStore.setRecord(recordId, buffer, 0, buffer.length);
						return true;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("setRecord error");
		}

		return false;		
	}

	/**
	 * As updateRecord, but appends a new record when no key matches, so it fails only on an
	 * exception.
	 */
	public final static boolean saveRecord(String key, byte[] record) {
		try {
			RecordEnumeration records = recordStore.enumerateRecords(null, comparator, false);
			byte[] keyBytes = key.getBytes();
			{
				while(records.hasNextElement()) { 
					int recordId = records.nextRecordId();
					byte[] stored = recordStore.getRecord(recordId);

					if(stored.length < 15) {
						continue;
					}
					boolean matches = true;
					for(int j = 0; j < 15; j++) {
						if(keyBytes.length <= j) {
							if(stored[j] != 0) {
								matches = false;
								break;
							} 
						} else {
							if(keyBytes[j] != stored[j]) {
								matches = false;
								break;
							} 
						}						
					}

					if(matches) {
						byte[] buffer = new byte[record.length + 15];
						int keyLength = keyBytes.length;
						if(keyLength > 15) {
							keyLength = 15;
						}
						System.arraycopy(keyBytes, 0, buffer, 0, keyLength);
						System.arraycopy(record, 0, buffer, 15, record.length);
						recordStore.setRecord(recordId, buffer, 0, buffer.length);
						return true;
					}					

				}

				byte[] buffer = new byte[record.length + 15];
				int keyLength = keyBytes.length;
				if(keyLength > 15) {
					keyLength = 15;
				}
				System.arraycopy(keyBytes, 0, buffer, 0, keyLength);
				System.arraycopy(record, 0, buffer, 15, record.length);
				recordStore.addRecord(buffer, 0, buffer.length);
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;		
	}

	/**
	 * Returns the bytes after the 15-byte key field of the first matching record, or null.
	 */
	public final static byte[] loadRecord(String key) {
		try{
			RecordEnumeration records = recordStore.enumerateRecords(null, comparator, false);
			byte[] keyBytes = key.getBytes();
			while(records.hasNextElement()) {
				int recordId = records.nextRecordId();
				byte[] stored = recordStore.getRecord(recordId);

				if(stored.length < 15) {
					continue;
				}
				boolean matches = true;
				for(int j = 0; j < 15; j++) {
					if(keyBytes.length <= j) {
						if(stored[j] != 0) {
							System.out.println("abyte1[i]=" + stored[j]);
							matches = false;
							break;
						} 
					} else {
						if(keyBytes[j] != stored[j]) {
							matches = false;
							break;
						} 
					}						
				}

				if(matches) {
					byte[] buffer = new byte[stored.length - 15];
					System.arraycopy(stored, 15, buffer, 0, stored.length - 15);
					return buffer;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;			
	}

	/**
	 * Orders records by the integer before the first '#' in each record's decoded text.
	 */
	public final int compare(byte[] rec1, byte[] rec2) {
		String key1 = RichText.decodeHtmlBytes(rec1);
		String key2 = RichText.decodeHtmlBytes(rec2);

		int index1 = key1.indexOf("#");
		int index2 = key2.indexOf("#");

		if(Integer.parseInt(key1.substring(0, index1)) > Integer.parseInt(key2.substring(0, index2))) {
			return 1;
		} else if(Integer.parseInt(key1.substring(0, index1)) == Integer.parseInt(key2.substring(0, index2))) {
			return 0;
		} else {
			return -1;
		}
	}
}
