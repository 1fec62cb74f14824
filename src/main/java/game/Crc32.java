/*
 * Computes a table-driven CRC-32 over a byte range; the 256-entry table is built on the first call
 * and reused afterwards.
 */
package game;

public final class Crc32 {
	// 查表
	private static int[] crcTable;
	// crc32算法
	private static final void initCrcTable(){
		crcTable = new int[256];
		int crc;
		for(int i = 0; i < 256; i++){
			crc = i;
			for(int j = 0; j < 8; j++){
				if((crc & 1) == 1){
					crc = 0xEDB88320 ^ (crc >>> 1);
				}else{
					crc >>>= 1;
				}
			}
			crcTable[i] = crc;
		}
	}
	private static final int updateCrc(byte[] bytes, int off, int len){
		int crc = 0xFFFFFFFF;
		if(crcTable == null){
			initCrcTable();
		}
		for(int i = off; i < off + len; i++){
			// The & 0xff mask keeps a negative byte from indexing outside the 256-entry table.
			crc = crcTable[(crc ^ bytes[i]) & 0xff] ^ (crc >>> 8);
		}
		return crc;
	}
	// 外部调用静态方法
	public static final int crc32(byte[] bytes, int off, int len){
		// Inverting undoes the all-ones start, so an empty range (len 0) returns 0.
		return updateCrc(bytes, off, len) ^ 0xFFFFFFFF;
	}
}
