package game;

import javax.microedition.lcdui.Image;

/**
 * Loads an indexed PNG with every palette (PLTE) colour turned round the colour wheel by a hue in
 * degrees. The PLTE chunk's CRC is computed again after the change, so the decoder accepts it.
 */
public final class PngImage {

	/**
	 * path is the full resource path ("/res/<name>.png") that ResourceLoader builds from a name.
	 * Returns null when the file is missing or does not decode. A PNG without a palette is
	 * decoded unchanged.
	 */
	public static final Image loadShifted(String path, int hue) {
		// Strips the prefix and suffix so the loader gets the bare name.
		String name = path;
		if (name.startsWith("/res/")) {
			name = name.substring(5);
		}
		if (name.endsWith(".png")) {
			name = name.substring(0, name.length() - 4);
		}
		byte[] data = ResourceLoader.get().readBytes(1, name);
		if (data == null) {
			return null;
		}
		try {
			// After the 8-byte signature each chunk is: length, type, data, CRC over type and data.
			int pos = 8;
			// A chunk needs 12 bytes for its length, type and CRC.
			while (pos + 12 <= data.length) {
				int len = readInt(data, pos);
				if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
					// Each entry is 3 RGB bytes; a trailing partial entry is left unchanged.
					for (int i = pos + 8; i + 2 < pos + 8 + len; i += 3) {
						int rgb = shiftHue(data[i] & 0xff, data[i + 1] & 0xff, data[i + 2] & 0xff, hue);
						data[i] = (byte) (rgb >> 16);
						data[i + 1] = (byte) (rgb >> 8);
						data[i + 2] = (byte) rgb;
					}
					// The CRC covers the type and the data: len + 4 bytes starting at the type.
					int crc = Crc32.crc32(data, pos + 4, len + 4);
					int at = pos + 8 + len;
					data[at] = (byte) (crc >>> 24);
					data[at + 1] = (byte) (crc >>> 16);
					data[at + 2] = (byte) (crc >>> 8);
					data[at + 3] = (byte) crc;
					// Only the first PLTE chunk is changed.
					break;
				}
				pos += 12 + len;
			}
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("loadShifted error:").append(path).toString());
			return null;
		}
	}

	private static final int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	/**
	 * Turns one colour by hue degrees, keeping its brightest and darkest channel; greys stay as
	 * they are.
	 */
	private static final int shiftHue(int r, int g, int b, int hue) {
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		int delta = max - min;
		if (delta == 0) {
			return (r << 16) | (g << 8) | b;
		}
		int h;
		if (max == r) {
			// h can be negative in the red sector; the wrap below brings it into 0 to 359.
			h = 60 * (g - b) / delta;
		} else if (max == g) {
			h = 120 + 60 * (b - r) / delta;
		} else {
			h = 240 + 60 * (r - g) / delta;
		}
		// For example, h 350 with hue 30 gives 20, and h 10 with hue -30 gives 340.
		h = ((h + hue) % 360 + 360) % 360;
		int f = h % 60;
		// With max 200, min 50 and f 30, delta is 150, so rise is 125 and fall is 125.
		int rise = min + delta * f / 60;
		int fall = max - delta * f / 60;
		switch (h / 60) {
		case 0:
			r = max; g = rise; b = min;
			break;
		case 1:
			r = fall; g = max; b = min;
			break;
		case 2:
			r = min; g = max; b = rise;
			break;
		case 3:
			r = min; g = fall; b = max;
			break;
		case 4:
			r = rise; g = min; b = max;
			break;
		default:
			r = max; g = min; b = fall;
			break;
		}
		return (r << 16) | (g << 8) | b;
	}
}
