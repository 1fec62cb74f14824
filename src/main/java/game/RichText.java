/*
 * Draws and measures colored text that wraps one character at a time, and carries small string
 * helpers for hex colors, character splitting and HTML entity decoding. drawWrappedText and
 * measureWrappedLines walk the same parsed segment list. They share it through a one-entry static
 * cache keyed by the text, so measuring and then drawing the same string parses it once. A
 * segment's hex color goes through hexToBytes and then bytesToInt to become a 0xRRGGBB value for
 * Graphics.setColor.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds only static members; the two cache fields are its only state.
 */
public final class RichText {
    /**
     * Text whose parsed segments sit in cachedSegments; both wrapping methods set it, so
     * alternating between two different texts re-parses on every call.
     */
    public static String cachedText;
    /**
     * Static, so every caller of either wrapping method shares this single cache.
     */
    public static Vector cachedSegments;

    //按段绘制富文本,逐字换行,返回行数
    public static final int drawWrappedText(Graphics g,
                                                String text,
                                                int startX,
                                                int startY,
                                                int width) {
        // A null text draws nothing and reports 0 lines; any other text reports at least 1,
        // because lineCount starts at 1 and only grows.
        if (text == null) {
            return 0;
        }
        // Kept so each segment without its own color falls back to the caller's color.
        final int baseColor = g.getColor();
        int lineCount = 1;
        int currentY = startY;
        int currentX = startX;
        int lineHeight = 0;
        new TextSegment();
        // Re-parse only when the text differs from the last one seen by either method; equals
        // compares content, so a new String with the same characters reuses the cache.
        if (cachedSegments == null || !text.equals(cachedText)) {
            cachedSegments = TextSegment.parseEntries(text);
        }
        cachedText = text;
        final int segmentCount = cachedSegments.size();
        final Font font = g.getFont();
        int charHeight = font.getHeight();
        String segmentText;
        String remaining = null;
        for (int i = 0; i < segmentCount; ++i) {
            g.setColor(baseColor);
            final TextSegment segment = (TextSegment) cachedSegments.elementAt(i);
            segmentText = segment.text;
            final String hexColor = segment.color;
            if (hexColor != null) {
                // The last byte is the low one, so "F00909" gives 0xF00909.
                g.setColor(bytesToInt(hexToBytes(hexColor)));
            } else {
                g.setColor(baseColor);
            }
            // A segment whose text starts with "br" begins a new line: the marker is stripped, X
            // returns to startX and Y moves down by the line height seen so far.
            if (segmentText.indexOf("br") == 0) {
                segmentText = segmentText.substring(2, segmentText.length());
                ++lineCount;
                currentX = startX;
                currentY += lineHeight;
            }
            remaining = null;
            // Each pass draws exactly one character, so a wrap can fall inside a word.
            while (segmentText.length() > 0) {
                remaining = segmentText;
                final String ch = segmentText.substring(0, 1);
                // lineHeight takes the font height once the first character is reached and never
                // shrinks afterwards.
                if (charHeight > lineHeight) {
                    lineHeight = charHeight;
                }
                final int charWidth = font.stringWidth(ch);
                // Wrap before drawing when the character would cross the right edge: with startX
                // 10, width 100, currentX 105 and a 12 px character, 117 > 110, so the character
                // goes to X 10 on the next line.
                if (currentX + charWidth > startX + width) {
                    ++lineCount;
                    currentX = startX;
                    currentY += lineHeight;
                }
                // Drops the character just measured; the loop ends once the segment is empty.
                final int length = segmentText.length();
                if (length > 0) {
                    if (length == 1) {
                        segmentText = "";
                    } else {
                        segmentText = segmentText.substring(1);
                    }
                }
                // Anchor 20 is TOP|LEFT, so currentY is the top of the current line.
                g.drawString(ch, currentX, currentY, 20);
                currentX += charWidth;
            }
        }
        // The result counts lines started, not pixels.
        return lineCount;
    }

    //计算富文本换行后的行数
    public static final int measureWrappedLines(Graphics g,
                                                String text,
                                                int width) {
        // Same walk as drawWrappedText, but X is measured from 0 and nothing is drawn; both
        // methods use the same cache and the same per-character wrap test.
        if (text == null) {
            return 0;
        }
        int lineCount = 1;
        int lineHeight = 0;
        int currentX = 0;
        int currentY = 0;
        int charHeight = 0;
        new TextSegment();
        if (cachedSegments == null || !text.equals(cachedText)) {
            cachedSegments = TextSegment.parseEntries(text);
        }
        cachedText = text;
        final int segmentCount = cachedSegments.size();
        final Font font = g.getFont();
        String segmentText = null;
        String remaining = null;
        for (int i = 0; i < segmentCount; ++i) {
            final TextSegment segment = (TextSegment) cachedSegments.elementAt(i);
            segmentText = segment.text;
            charHeight = font.getHeight();
            // A break is counted only when the current line already has width, so a "br" right
            // after a wrap or at the very start adds no line.
            if (segmentText.indexOf("br") == 0 && currentX != 0) {
                segmentText = segmentText.substring(2, segmentText.length());
                ++lineCount;
                currentX = 0;
            }
            remaining = null;
            while (segmentText.length() > 0) {
                remaining = segmentText;
                final int charWidth = font.stringWidth(segmentText.substring(0, 1));
                // Same wrap test as drawing with startX 0: with width 100, currentX 95 and a 10 px
                // character, 105 > 100 adds a line.
                if (currentX + charWidth > 0 + width) {
                    ++lineCount;
                    currentX = 0;
                }
                final int length = segmentText.length();
                if (length > 0) {
                    if (length == 1) {
                        segmentText = "";
                    } else {
                        segmentText = segmentText.substring(1);
                    }
                }
                currentX += charWidth;
            }
        }
        return lineCount;
    }

    /**
     * Big-endian: the last byte lands in bits 0-7, so three bytes give 0xRRGGBB. Past 4 bytes the
     * leading ones shift by 32 or more, which Java takes mod 32.
     */
    public static final int bytesToInt(final byte[] nums) {
        int retVal = 0;
        for (int i = 0; i < nums.length; ++i) {
            // Masking with 0xFF stops sign extension, so byte 0xF0 (-16) adds 240 at its position.
            // For {0x12, 0x34}: 0x12 << 8 plus 0x34 gives 0x1234.
            retVal += (nums[i] & 0xFF) << 8 * (nums.length - 1 - i);
        }
        return retVal;
    }

    //十六进制字符串转byte数组
    public static final byte[] hexToBytes(String hexStr) {
        // Two characters make one byte; an odd trailing character is ignored, so "1A2" yields a
        // single byte.
        byte[] result = new byte[hexStr.length() / 2];
        final char[] chars = hexStr.toCharArray();
        for (int i = 0; i < result.length; ++i) {
            // High digit goes to the top nibble: "1A" gives 1 << 4 | 10 = 26.
            result[i] = (byte) (hexDigit(chars[i * 2]) << 4 |
                    hexDigit(chars[i * 2 + 1]));
        }
        return result;
    }

    //十六进制字符转数值,只认大写,无效字符得-1
    private static final byte hexDigit(final char character) {
        return (byte) "0123456789ABCDEF".indexOf(character);
    }

    //按字符切分字符串
    public static final String[] splitString(final String str,
                                              final char separator) {
        // First pass counts separators to size the result: n separators give n + 1 parts.
        int charCount = 0;
        String[] strArr = null;
        for (int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == separator) {
                ++charCount;
            }
        }
        // With no separator, the input itself is the only element.
        if (charCount == 0) {
            strArr = new String[1];
            strArr[0] = str;
            return strArr;
        }
        strArr = new String[charCount + 1];
        int currentIndex = 0;
        int charIndex = 0;
        int partIndex = 0;
        int charPos;
        // Each separator closes the part before it. Consecutive separators give empty parts, so
        // "a,,b" split on ',' gives {"a", "", "b"}, and a trailing separator leaves a trailing
        // empty string.
        for (charPos = 0; charPos < str.length(); ++charPos) {
            if (str.charAt(charPos) == separator) {
                charIndex = charPos;
                strArr[partIndex++] = str.substring(currentIndex, charIndex);
                currentIndex = charIndex + 1;
            }
        }
        // The text after the last separator fills the final slot.
        strArr[partIndex] = str.substring(currentIndex);
        return strArr;
    }

    //按字符切分字符串为Vector
    public static final Vector splitToVector(final String str,
                                                final char separator) {
        final Vector parts = new Vector();
        // Null, the empty string, or a string that is just one separator give an empty Vector.
        if (str == null || str.equals("") ||
                str.equals("" + separator)) {
            return parts;
        }
        int endIdx = str.indexOf(separator);
        if (endIdx == -1) {
            parts.addElement(str);
        } else {
            final int len = str.length();
            int begIdx = 0;
            // Unlike splitString, a trailing separator adds no empty element: "a," gives ["a"],
            // because begIdx then equals len. A leading one still gives an empty first element:
            // ",a" gives ["", "a"].
            while (begIdx < len) {
                parts.addElement(str.substring(begIdx, endIdx));
                begIdx = endIdx + 1;
                endIdx = str.indexOf(separator, begIdx);
                if (endIdx == -1) {
                    endIdx = len;
                }
            }
        }
        return parts;
    }

    //解码HTML实体,只处理 &amp; &lt; &gt; 和 &#数字;
    public static final String decodeHtmlEntities(final String raw) {
        if (raw == null) {
            return "";
        }
        final StringBuffer result = new StringBuffer(50);
        final int startPos = raw.indexOf("<p>");
        final int endPos = raw.indexOf("</p>");
        String str = raw;
        //有<p>标签时只取标签内的内容
        if (startPos > -1 && endPos > startPos) {
            str = raw.substring(startPos + 3, endPos);
        }

        int currentPos = 0;
        int len = str.length();
        int charCode = 0;
        // Scans left to right, copying plain characters and replacing each entity; entity branches
        // jump currentPos past the ';'.
        while (currentPos < str.length()) {
            String temp;
            if (str.startsWith("&#", currentPos)) {
                len = str.indexOf(";", currentPos);
                // With no ';' after "&#", the rest of the string is taken as the number; if it does
                // not parse it is appended as text without the "&#", and the loop ends.
                if (len < currentPos + 2) {
                    len = str.length();
                }
                temp = "";
                try {
                    temp = str.substring(currentPos + 2, len);
                    // Numbers are decimal only; a hex form such as "&#x41;" fails parsing and is
                    // kept as text.
                    charCode = Integer.parseInt(temp);
                    // For "&#65;" temp is "65", so the char with code 65 ('A') is appended, and
                    // scanning resumes after the ';'.
                    result.append((char) charCode);
                } catch (Exception e) {
                    result.append(temp);
                }
                if (len < 1) {
                    currentPos = str.length();
                } else {
                    currentPos = len + 1;
                }
            } else if (str.startsWith("&", currentPos)) {
                len = str.indexOf(";", currentPos);
                // The ';' is at least two places on only when a name exists; with none found, or
                // with ";" right after the '&', the name runs to the end of the string.
                if (len < currentPos + 2) {
                    len = str.length();
                }
                try {
                    temp = str.substring(currentPos + 1, len);
                    if (temp.equals("amp")) {
                        result.append('&');
                    } else if (temp.equals("lt")) {
                        result.append('<');
                    } else if (temp.equals("gt")) {
                        result.append('>');
                    } else {
                        result.append('&');
                        result.append(temp);
                    }
                } catch (Exception e) {
                    return str;
                }
                if (len < 1) {
                    currentPos = str.length();
                } else {
                    currentPos = len + 1;
                }
            } else {
                result.append(str.charAt(currentPos));
                ++currentPos;
            }
        }
        return result.toString();
    }

    //字节数组按默认编码转成字符串后解码HTML实体
    public static final String decodeHtmlBytes(final byte[] data) {
        // new String(byte[], int, int) decodes with the platform default charset, so non-ASCII
        // text depends on the device encoding.
        return decodeHtmlEntities(new String(data, 0, data.length));
    }

}
