/*
 * Static helpers shared by the game screens. They draw tiled and nine-patch framed panels, message
 * boxes, soft-key buttons and sprite-strip numbers and clock times, and they also cover rectangle
 * hit tests, string splitting and parsing, random rolls, and readers for binary resource tables.
 * The drawing methods share the static image, font and size fields below, load images lazily on
 * first use, and set the clip back to the full GameConfig screen when they finish. Both table
 * readers parse the same layout in order: UTF-8 column names, a record count, index descriptors
 * and index blocks, per-record lengths, then '@'-separated record bodies. loadEntity chains
 * createByType, tablePathForKind and readRecord to fill an Item. mulMod and powMod decode the
 * resource that canMakeAmount reads.
 */
package game;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import m.Main;

/**
 * Only static members are declared, so all state lives in the static fields and is shared by every
 * caller.
 */
public final class UiUtil {
    /**
     * Shared source for chance and randomRange; it is created once in the static block.
     */
    public static Random random;
    
    // 边框图片相关
    public static Image panelImage; // 边框图片
    /**
     * Loaded on the first drawButtons call; its width and height size both soft-key buttons.
     */
    public static Image buttonImage; // 按钮图片
    /**
     * Set by every drawNinePatch call to one eighth of the panel image width, because that image
     * holds 8 frames in one row. drawMessageBox reads edgeHeight, so it sees the value from the
     * most recent nine-patch draw.
     */
    public static int edgeWidth; // 边框图素宽度
    /**
     * The full height of the last nine-patch image. It stays 0 until drawNinePatch has run at
     * least once.
     */
    public static int edgeHeight; // 边框图素高度
    /**
     * Set together with font, by whichever of drawMessageBox or drawButtons captures the font
     * first.
     */
    public static int fontHeight;
    /**
     * Tile used behind panels. drawPanel and drawDialogBackground each load it lazily, and
     * tileImage skips it while it is null.
     */
    public static Image backgroundImage; // 背景平铺图片
    /**
     * Overwritten by every tileImage call with the size of the image being tiled, so it reflects
     * the last tiled image rather than any one image.
     */
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Captured from the Graphics object once and reused afterwards. Later changes to that Graphics
     * font are not seen by the message-box or button layout.
     */
    public static Font font;

    static {
        // The static block creates the shared Random before any method runs. The
        // background starts unloaded and is loaded lazily by the drawing methods.
        random = new Random();
        backgroundImage = null;
    }

    /**
     * 计算Vector中字符串的最大宽度（像素）
     * @param g 图形对象
     * @param strings 字符串向量
     * @return 最大宽度
     */
    public static final int maxStringWidth(Graphics g, Vector strings) {
        // Measures with whatever font g currently has. Every element must be a String, otherwise
        // the cast throws.
        int maxWidth = 0;
        // A null or empty vector gives 0 without touching g.
        if (strings == null || strings.size() == 0) {
            return 0;
        }
        Font f = g.getFont();
        String s = null;
        int width = 0;
        for (int i = 0; i < strings.size(); i++) {
            s = (String) strings.elementAt(i);
            width = f.stringWidth(s);
            if (width > maxWidth) {
                maxWidth = width;
            }

            s = null;
            width = 0;
        }
        return maxWidth;
    }

    /**
     * 安全的整数解析
     * @param value 字符串值
     * @param defaultValue 默认值
     * @return 解析结果或默认值
     */
    public static final int parseIntOr(String value, int defaultValue) {
        try {
            // Any failure, including null or text such as "12a", falls through to the default. For
            // example, parseIntOr("x", 5) returns 5.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 安全的长整数解析
     * @param value 字符串值
     * @param defaultValue 默认值
     * @return 解析结果或默认值
     */
    public static final long parseLongOr(String value, long defaultValue) {
        try {
            // Same contract as parseIntOr, for long values.
            return Long.parseLong(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 按指定字符分割字符串
     * @param source 源字符串
     * @param delimiter 分隔符
     * @return 分割结果Vector
     */
    public static final Vector splitString(String source, char delimiter) {
        Vector result = new Vector();
        
        // A null or empty source, or a source made only of the delimiter, yields an empty Vector
        // rather than one empty element.
        if (source == null || source.equals("") || source.equals(delimiter+"")) {
            return result;
        }
        
        // With no delimiter present, the whole source is returned as its single element.
        int pos = source.indexOf(delimiter);
        if (pos == -1) {
            result.addElement(source);
            return result;
        }
        
        int length = source.length();
        int start = 0;
        
        // Empty fields in the middle and at the start are kept, but a trailing delimiter adds
        // nothing. Traced with ',': "a,,b" gives "a", "", "b"; ",a" gives "", "a"; "a," gives only
        // "a", because start reaches the length before another field is added.
        while (start < length) {
            result.addElement(source.substring(start, pos));
            start = pos + 1;
            pos = source.indexOf(delimiter, start);
            
            if (pos == -1) {
                // Setting pos to the length makes the last field run to the end of the string.
                pos = length;
            }
        }
        
        return result;
    }

    /**
     * 线程休眠
     * @param millis 休眠毫秒数
     */
    public static final void sleep(long millis) {
        try {
            // An interruption is swallowed, so the call can return before the full delay.
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * 读取整数（小端序）
     * @param stream 输入流
     * @return 读取的整数
     */
    public static final int readIntLe(InputStream stream) {
        try {
            // Bytes are assembled least significant first. For example, 01 02 00 00 reads as
            // 0x0201 = 513. At end of stream read() returns -1, which the mask turns into 0xFF;
            // only an exception returns 0.
            int byte0 = stream.read() & 0xFF;
            int byte1 = (stream.read() & 0xFF) << 8;
            int byte2 = (stream.read() & 0xFF) << 16;
            int byte3 = (stream.read() & 0xFF) << 24;
            
            return byte3 | byte2 | byte1 | byte0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 获取最高有效位位置
     * @param value 数值
     * @return 最高有效位位置
     */
    private static final int highestBit(long value) {
        // Finds the first power of two greater than value and returns the bit below it. Traced: 5
        // stops at 1<<3 = 8 and returns 2. A value of 0 stops at i = 0 and returns -1.
        for (int i = 0; i < 32; i++) {
            if ((1 << i) > value) {
                return i - 1;
            }
        }
        return -1;
    }

    /**
     * 模乘运算
     * @param a 被乘数
     * @param b 乘数
     * @param mod 模数
     * @return 模乘结果
     */
    public static final long mulMod(long a, long b, long mod) {
        // Shift-and-add multiplication. It walks the bits of a from the most significant down,
        // doubling the running result and adding b for each set bit, and reduces after each step.
        // This keeps every intermediate below twice mod rather than forming the full product.
        long result = 0L;
        // The loop length is the bit length of a, so a = 0 gives no iterations and a result of 0.
        int bitCount = highestBit(a) + 1;
        
        for (int i = 0; i < bitCount; i++) {
            result <<= 1L;
            
            if (result >= mod) {
                result -= mod;
            }
            
            // Tests one bit of a with a mask. Traced for a=5 (binary 101), b=3, mod=7: 0+3 = 3,
            // then 6, then 12-7 = 5, then 5+3 = 8-7 = 1, which equals 15 mod 7.
            if ((a & (1 << (bitCount - 1 - i))) == (1 << (bitCount - 1 - i))) {
                result += b;
                if (result >= mod) {
                    result -= mod;
                }
            }
        }
        
        return result;
    }

    /**
     * 模幂运算
     * @param base 底数
     * @param exponent 指数
     * @param mod 模数
     * @return 模幂结果
     */
    public static final long powMod(long base, long exponent, long mod) {
        // Square-and-multiply. Factors of two are stripped from the exponent by squaring the base,
        // and each odd step multiplies the base into the result. An exponent of 0 returns 1.
        long result = 1L;
        long currentBase = base;
        long currentExp = exponent;
        
        while (currentExp != 0L) {
            // Traced for 3^5 mod 7: exponent 5 is odd, so it becomes 4 and result = 3. Then base
            // 9→2 with exponent 2, base 4 with exponent 1, and finally result = 3*4 mod 7 = 5,
            // which matches 243 mod 7.
            while ((currentExp & 1L) == 0L) {
                currentBase = mulMod(currentBase, currentBase, mod);
                currentExp >>= 1L;
            }
            
            currentExp--;
            result = mulMod(currentBase, result, mod);
        }
        
        return result;
    }

    /**
     * 从资源包中读取目标数据
     * @return 解码后的目标数据字符串
     */
    private static final String readDestData() {
        // The stream holds three little-endian ints (modulus, exponent, count) followed by count
        // little-endian ints. Each of those is mapped through powMod and stored as one char of the
        // returned string.
        try {
            InputStream stream = ResourceLoader.get().openStream(0, "destdata");
            
            // 读取解码参数
            int modulus = readIntLe(stream);
            int exponent = readIntLe(stream);
            int dataLength = readIntLe(stream);
            
            // 解码数据
            char[] decodedChars = new char[dataLength];
            for (int i = 0; i < dataLength; i++) {
                int encodedValue = readIntLe(stream);
                
                // 处理负数
                int absValue = encodedValue;
                if (encodedValue < 0) {
                    absValue = -encodedValue;
                }
                
                // 模幂运算解码
                long decodedValue = powMod(absValue, exponent, modulus);
                
                // 处理负数恢复
                if (encodedValue < 0) {
                    decodedValue = -decodedValue;
                }
                
                decodedChars[i] = (char) decodedValue;
            }
            
            return new String(decodedChars);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 检查是否可以使用指定的花费量达到目标
     * @param amount 花费量
     * @return 是否可以达到目标
     */
    public static final boolean canMakeAmount(int amount) {
        // 解码目标数据
        String decodedData = readDestData();
        // The decoded text is split into ';'-separated records, and each record into '|'-separated
        // fields.
        String[] records = RichText.splitString(decodedData, ';');
        String[][] targetData = new String[records.length][];
        
        // 解析目标数据
        for (int i = 0; i < targetData.length; i++) {
            targetData[i] = RichText.splitString(records[i], '|');
        }

        // 创建组合数组
        int[][] combinations = new int[4][3];
        // Holds up to four (record index, cost) pairs. Unused slots keep cost 0, which ends the
        // search at that depth.
        int combinationCount = 0;
        
        // 筛选可用的组合
        for (int i = 0; i < targetData.length; i++) {
            // Collection stops at the first record with fewer than two fields, or once four costs
            // have been kept.
            if (combinationCount >= 4 || targetData[i].length < 2) {
                break;
            }
            
            // The cost comes from the third field. Only positive costs no larger than amount are
            // kept, so an amount of 0 or less keeps none.
            int cost = parseIntOr(targetData[i][2], 0);
            if (cost > 0 && cost <= amount) {
                combinations[combinationCount][0] = i;
                combinations[combinationCount][1] = cost;
                combinationCount++;
            }
        }

        // 尝试不同的组合
        if (combinations[0][1] == 0) {
            return false;
        }
        
        // 遍历所有可能的组合
        for (int i0 = amount / combinations[0][1]; i0 >= 0; i0--) {
            int remaining0 = amount - i0 * combinations[0][1];
            if (remaining0 == 0) {
                return true;
            }
            
            if (combinations[1][1] == 0) {
                // With no further cost slot the remainder cannot be reduced, so the next smaller
                // count of the previous cost is tried.
                continue;
            }
            
            for (int i1 = remaining0 / combinations[1][1]; i1 >= 0; i1--) {
                int remaining1 = remaining0 - i1 * combinations[1][1];
                if (remaining1 == 0) {
                    return true;
                }
                
                if (combinations[2][1] == 0) {
                    continue;
                }
                
                for (int i2 = remaining1 / combinations[2][1]; i2 >= 0; i2--) {
                    int remaining2 = remaining1 - i2 * combinations[2][1];
                    if (remaining2 == 0) {
                        return true;
                    }
                    
                    if (combinations[3][1] == 0) {
                        continue;
                    }
                    
                    for (int i3 = remaining2 / combinations[3][1]; i3 >= 0; i3--) {
                        int remaining3 = remaining2 - i3 * combinations[3][1];
                        if (remaining3 == 0) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * 绘制面板
     * @param g 图形对象
     * @param x x坐标
     * @param y y坐标
     * @param width 宽度
     * @param height 高度
     */
    public static final void drawPanel(Graphics g, int x, int y, int width, int height) {
        // Both images load only while panelImage is still null. If drawMessageBox loaded the panel
        // first, backgroundImage is left for drawDialogBackground to load, and tileImage draws
        // nothing while it is null.
        if (panelImage == null) {
            panelImage = Assets.loadImage("ui1010", true);
            backgroundImage = Assets.loadImage("ui_bg", true);
        }
        
        // The background is tiled first so the frame is drawn on top of it. The -1 passes no fill
        // colour.
        tileImage(g, backgroundImage, x, y, width, height);
        drawNinePatch(g, panelImage, x, y, width, height, -1);
    }

    /**
     * 平铺图片填充指定区域
     * @param g 图形对象
     * @param image 要平铺的图片
     * @param x 起始x坐标
     * @param y 起始y坐标
     * @param width 区域宽度
     * @param height 区域高度
     */
    public static final void tileImage(Graphics g, Image image, int x, int y, int width, int height) {
        // A null image is a no-op and leaves the clip untouched.
        if (image == null) {
            return;
        }
        
        // 获取图片尺寸
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        
        // 设置裁剪区域
        g.setClip(x, y, width, height);
        
        // 计算需要平铺的次数
        int tilesX = width / imageWidth + 1;
        int tilesY = height / imageHeight + 1;
        
        // 执行平铺
        for (int ty = 0; ty < tilesY; ty++) {
            for (int tx = 0; tx < tilesX; tx++) {
                int drawX = x + tx * imageWidth;
                int drawY = y + ty * imageHeight;
                g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        // 恢复裁剪区域
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * 绘制九宫格面板
     * @param g 图形对象
     * @param image 面板图片
     * @param x x坐标
     * @param y y坐标
     * @param width 宽度
     * @param height 高度
     * @param backgroundColor 背景颜色（-1表示不绘制背景）
     */
    public static final void drawNinePatch(Graphics g, Image image, int x, int y, int width, int height, int backgroundColor) {
        // A null image draws nothing, not even the fill colour.
        if (image == null) {
            return;
        }
        
        // 绘制背景
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }
        
        // 计算边框尺寸
        edgeWidth = image.getWidth() / 8;
        edgeHeight = image.getHeight();
        
        // 设置绘制颜色
        g.setColor(0xffffff);
        
        // 绘制上下边框
        if (width > 2 * edgeWidth) {
            // Traced for width 100 and edge 16: (100-32)/16+1 = 5 tiles at x+16 through x+80. The
            // clip set next stops them at x+84, short of the right corner column.
            int horizontalRepeats = (width - 2 * edgeWidth) / edgeWidth + 1;
            // The clip ends one edge width before the right side, so the last tile does not cover
            // the top-right and bottom-right corner frames.
            g.setClip(x, y, width - edgeWidth, height);
            for (int i = horizontalRepeats - 1; i >= 0; i--) {
                // 上边框
                Assets.drawClippedFrame(g, image, x + (i + 1) * edgeWidth, y, 8, 1, 6, 0);
                // 下边框
                Assets.drawClippedFrame(g, image, x + (i + 1) * edgeWidth, y + height - edgeHeight, 8, 1, 1, 0);
            }
        }
        
        // 绘制左右边框
        int verticalRepeats = (height - 2 * edgeHeight) / edgeHeight + 1;
        // The clip ends one edge height above the bottom, so side tiles do not run into the bottom
        // corner row.
        g.setClip(x, y, width, height - edgeHeight);
        for (int i = verticalRepeats - 1; i >= 0; i--) {
            // 左边框
            Assets.drawClippedFrame(g, image, x, y + (i + 1) * edgeHeight, 8, 1, 5, 0);
            // 右边框
            Assets.drawClippedFrame(g, image, x + width - edgeWidth, y + (i + 1) * edgeHeight, 8, 1, 7, 0);
        }
        
        // 恢复裁剪区域
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        
        // 绘制四个角
        Assets.drawClippedFrame(g, image, x, y, 8, 1, 2, 0);                                    // 左上角
        Assets.drawClippedFrame(g, image, x + width - edgeWidth, y, 8, 1, 0, 0);                // 右上角
        Assets.drawClippedFrame(g, image, x, y + height - edgeHeight, 8, 1, 4, 0);              // 左下角
        Assets.drawClippedFrame(g, image, x + width - edgeWidth, y + height - edgeHeight, 8, 1, 3, 0); // 右下角
    }

    /**
     * 检查点是否在矩形内
     * @param px 点x坐标
     * @param py 点y坐标
     * @param rx 矩形x坐标
     * @param ry 矩形y坐标
     * @param rw 矩形宽度
     * @param rh 矩形高度
     * @return 是否在矩形内
     */
    public static final boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        // Left and top edges are inclusive, right and bottom exclusive. With a rectangle at 0,0
        // sized 10x10, the point (9,9) is inside and (10,5) is not.
        if (px >= rx && py >= ry && px < rx + rw && py < ry + rh) {
            return true;
        }
        return false;
    }

    /**
     * 检查两个矩形是否重叠
     * @param x1 矩形1的x坐标
     * @param y1 矩形1的y坐标
     * @param w1 矩形1的宽度
     * @param h1 矩形1的高度
     * @param x2 矩形2的x坐标
     * @param y2 矩形2的y坐标
     * @param w2 矩形2的宽度
     * @param h2 矩形2的高度
     * @return 是否重叠
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // All four comparisons are inclusive, so rectangles that only touch count as overlapping.
        // A box at x 0 of width 10 overlaps one starting at x 10. This differs from pointInRect's
        // half-open test.
        if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
            return true;
        }
        return false;
    }

    /**
     * 检查矩形与边界盒是否重叠
     * @param x 矩形x坐标
     * @param y 矩形y坐标
     * @param w 矩形宽度
     * @param h 矩形高度
     * @param box 边界盒
     * @return 是否重叠
     */
    public static final boolean rectOverlapsBox(int x, int y, int w, int h, Bounds box) {
        // Reads the box's x, y, width and height fields directly, so box must not be null.
        return rectsOverlap(x, y, w, h, box.x, box.y, box.width, box.height);
    }

    /**
     * 检查边界盒与矩形是否重叠
     * @param box 边界盒
     * @param x 矩形x坐标
     * @param y 矩形y坐标
     * @param w 矩形宽度
     * @param h 矩形高度
     * @return 是否重叠
     */
    public static final boolean boxOverlapsRect(Bounds box, int x, int y, int w, int h) {
        return rectsOverlap(box.x, box.y, box.width, box.height, x, y, w, h);
    }

    /**
     * 检查两个边界盒是否重叠
     * @param box1 边界盒1
     * @param box2 边界盒2
     * @return 是否重叠
     */
    public static final boolean boxesOverlap(Bounds box1, Bounds box2) {
        return rectsOverlap(box1.x, box1.y, box1.width, box1.height, box2.x, box2.y, box2.width, box2.height);
    }

    /**
     * 绘制半透明背景盒子
     * @param g 图形对象
     * @param x x坐标
     * @param y y坐标
     * @param width 宽度
     * @param height 高度
     */
    public static final void drawDimmedBox(Graphics g, int x, int y, int width, int height) {
        // 绘制半透明背景
        Image dimmedImage = Assets.createSolidImage(width, height, 0x99000000);
        g.drawImage(dimmedImage, x, y, Graphics.TOP | Graphics.LEFT);
        
        // 绘制边框
        g.setColor(0xFFFFFF);
        // In MIDP, drawRect outlines width+1 by height+1 pixels, so the border extends one pixel
        // past the filled image on the right and bottom.
        g.drawRect(x, y, width, height);
    }

    /**
     * 绘制对话框背景
     * @param g 图形对象
     * @param panelImg 面板图片
     * @param x x坐标
     * @param y y坐标
     * @param width 宽度
     * @param height 高度
     * @param useDimmedBackground 是否使用半透明背景
     */
    public static final void drawDialogBackground(Graphics g, Image panelImg, int x, int y, int width, int height, boolean useDimmedBackground) {
        // 设置裁剪区域
        g.setClip(x, y, width, height);
        
        try {
            // true draws the same semi-transparent fill as drawDimmedBox. false tiles the shared
            // background image instead.
            if (useDimmedBackground) {
                // 使用半透明背景
                Image dimmedImage = Assets.createSolidImage(width, height, 0x99000000);
                g.drawImage(dimmedImage, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // 使用平铺背景
                if (backgroundImage == null) {
                    // Uses the one-argument loader, unlike the two-argument calls elsewhere. The
                    // cached sizes are overwritten again by tileImage straight afterwards.
                    backgroundImage = Assets.loadImage("ui_bg");
                    imageWidth = backgroundImage.getWidth();
                    imageHeight = backgroundImage.getHeight();
                }
                tileImage(g, backgroundImage, x, y, width, height);
            }
            
            // 绘制边框
            g.setColor(0, 0, 0);
            // A null panelImg leaves just the background with no frame.
            drawNinePatch(g, panelImg, x, y, width, height, -1);
            
            // 恢复裁剪区域
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        } catch (Exception e) {
            // An exception skips the clip reset above, so the clip can remain limited to this box.
            e.printStackTrace();
        }
    }

    /**
     * 从资源文件中读取记录
     * @param resourcePath 资源文件路径
     * @param recordId 记录ID
     * @return 包含记录数据的Vector
     */
    public static final Vector readRecord(String resourcePath, String recordId) {
        // 1.根据资源名读出数据库表的列头定义和记录
        InputStream is = null;
        int[] recNos = null;
        String[] columnNames = null;
        int recordCount = 0;
        Vector result = new Vector();
        
        try {
            is = "".getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            
            // 读取列名
            columnNames = new String[dis.readUnsignedByte()];
            for (int i = 0; i < columnNames.length; i++) {
                byte[] nameBytes = new byte[dis.readUnsignedByte()];
                dis.readFully(nameBytes);
                columnNames[i] = new String(nameBytes, "utf-8");
            }
            
            // 记录数量及索引个数
            recordCount = dis.readShort();
            int indexCount = dis.readByte();
            
            // A table without an index returns null, which callers must tell apart from the empty
            // Vector returned when no record matches.
            if (indexCount == 0) {
                System.out.println("数据表" + resourcePath + "没有建索引");
                return null;
            }
            
            // 建立索引描述
            int[][] indexInfo = new int[indexCount][2];
            for (int i = 0; i < indexCount; i++) {
                indexInfo[i][0] = dis.readByte();
                indexInfo[i][1] = dis.readShort();
            }
            
            // 2.根据索引找出记录号
            boolean searching = true;
            // Only an index on column 0 is searched. Its entries are 6 bytes each, an int key
            // followed by a short record number, and every other index block is skipped by its
            // stored length.
            for (int i = 0; i < indexCount; i++) {
                if (searching) {
                    if (recNos == null) {
                        recNos = new int[recordCount];
                    }
                    
                    if (indexInfo[i][0] == 0) {
                        // 使用第0列索引
                        for (int j = 0; j < recordCount; j++) {
                            if (searching) {
                                int value = dis.readInt();
                                int recNo = dis.readShort();
                                // recordId is parsed again for each entry. The first match flags
                                // its record, stops the search, and makes every later entry and
                                // block be skipped instead of read.
                                if (value == Integer.parseInt(recordId)) {
                                    recNos[recNo] = 1;
                                    searching = false;
                                }
                            } else {
                                dis.skip(6);
                            }
                        }
                    } else {
                        dis.skip(indexInfo[i][1]);
                    }
                } else {
                    dis.skip(indexInfo[i][1]);
                }
            }
            
            // 3.获取所需的记录
            int[] recLen = new int[recordCount];
            for (int i = 0; i < recordCount; i++) {
                recLen[i] = dis.readShort();
            }
            
            for (int i = 0; i < recordCount; i++) {
                // Returns at the first flagged record with two elements: the column-name array,
                // then that record's '@'-separated values. If nothing matched, or an IOException
                // occurred, the result is the empty Vector.
                if (recNos[i] == 1) {
                    result.addElement(columnNames);
                    
                    byte[] recData = new byte[recLen[i]];
                    dis.readFully(recData);
                    String recordStr = new String(recData, "utf-8");
                    result.addElement(RichText.splitString(recordStr, '@'));
                    return result;
                } else {
                    dis.skip(recLen[i]);
                }
            }
        } catch (IOException e) {
            System.out.println("获取单个数据异常:getRecord_new:" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
        
        return result;
    }

    /**
     * 将Vector中指定位置的元素转换为字符串
     * @param values 源向量
     * @param index 元素位置
     * @return 字符串表示，失败时返回 null
     */
    public static final String getStringAt(Vector values, int index) {
        try {
            // Out-of-range indexes and null elements both end up in the catch and give null.
            Object element = values.elementAt(index);
            // The class name check accepts "java.lang.String". Any other class whose name contains
            // "String", such as StringBuffer, fails the Integer cast, so it also gives null, as do
            // non-Integer values.
            boolean isString = element.getClass().getName().indexOf("String") > 0;
            
            if (isString) {
                return (String) element;
            } else {
                return ((Integer) element).toString();
            }
        } catch (Exception e) {
        }
        
        return null;
    }

    /**
     * 显示消息提示框
     * @param g 图形对象
     * @param message 消息内容
     */
    public static final void drawMessageBox(Graphics g, String message) {
        // A null or empty message draws nothing.
        if (message == null || "".equals(message)) {
            return;
        }
        
        // 初始化图片资源
        if (panelImage == null) {
            panelImage = Assets.loadImage("ui1010", true);
        }
        
        // 初始化字体
        if (font == null) {
            font = g.getFont();
            fontHeight = font.getHeight();
        }
        
        // 计算文本位置
        int textX = GameConfig.contentX + 14;
        int textWidth = font.stringWidth(message);
        if (textWidth < GameConfig.contentWidth) {
            textX = GameConfig.contentX + (GameConfig.contentWidth / 2 - textWidth / 2);
        }
        
        // 构建富文本
        StringBuffer messageBuffer = new StringBuffer("c:0xed290f|ds:");
        messageBuffer.append(message);
        messageBuffer.append("|");
        
        // 计算文本行数和位置
        int lineCount = RichText.measureWrappedLines(g, messageBuffer.toString(), GameConfig.contentWidth);
        // Adds 8 pixels of padding to the text height. Traced: 2 lines at fontHeight 16 give 40.
        int boxHeight = 8 + lineCount * fontHeight;
        
        // The minimum height relies on edgeHeight from the last nine-patch draw. Before any such
        // draw it is 0, so the minimum is 4.
        if (boxHeight < edgeHeight + 4) {
            boxHeight = edgeHeight + 4;
        }
        
        // The box is centred vertically on the screen, and horizontally it spans the content area.
        int boxY = GameConfig.screenHeight / 2 - boxHeight / 2;
        
        // 绘制背景
        drawDialogBackground(g, panelImage, GameConfig.contentX, boxY, GameConfig.contentWidth, boxHeight, false);
        
        // 绘制文本
        int textY = boxY + boxHeight / 2 - lineCount * fontHeight / 2;
        RichText.drawWrappedText(g, messageBuffer.toString(), textX, textY, GameConfig.contentWidth);
        
        // 重置颜色
        g.setColor(0, 0, 0);
    }

    /**
     * 绘制按钮
     * @param g 图形对象
     * @param x x坐标
     * @param y y坐标
     * @param width 宽度
     * @param leftButtonId 左键按钮ID
     * @param rightButtonId 右键按钮ID
     */
    public static final void drawButtons(Graphics g, int x, int y, int width, int leftButtonId, int rightButtonId) {
        // 初始化按钮图片
        if (buttonImage == null) {
            buttonImage = Assets.loadImage("ui_button", true);
            font = g.getFont();
            fontHeight = font.getHeight();
        }
        
        g.setColor(0);
        int buttonWidth = buttonImage.getWidth();
        int buttonHeight = buttonImage.getHeight();
        // The right button is aligned so its right edge meets x + width.
        int rightX = x + width - buttonImage.getWidth();
        
        // 绘制左键按钮
        if (leftButtonId != -1) {
            g.drawImage(buttonImage, x, y, Graphics.TOP | Graphics.LEFT);
            // The label is centred horizontally on the button and vertically by fontHeight.
            g.drawString(ConfigTables.menuLabels[leftButtonId], x + buttonWidth / 2 - font.stringWidth(ConfigTables.menuLabels[leftButtonId]) / 2, 
                         y + buttonHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
        }
        
        // 绘制右键按钮
        if (rightButtonId != -1) {
            g.drawImage(buttonImage, rightX, y, Graphics.TOP | Graphics.LEFT);
            // The label centre x + width - buttonWidth/2 is the same point as rightX +
            // buttonWidth/2.
            g.drawString(ConfigTables.menuLabels[rightButtonId], x + width - buttonWidth / 2 - font.stringWidth(ConfigTables.menuLabels[rightButtonId]) / 2, 
                         y + buttonHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 根据实体类型获取资源名称
     * @param type 实体类型
     * @return 资源名称，如果类型未知则返回null
     */
    public static final String tablePathForKind(int type) {
        String resourceName = null;
        
        // Kinds 5 and 7 share the drug table. Any kind other than 3, 5, 7 or 9 gives null.
        switch (type) {
            case 3:
                resourceName = ConfigTables.equipTablePath;
                break;
            case 5:
                resourceName = ConfigTables.drugTablePath;
                break;
            case 7:
                resourceName = ConfigTables.drugTablePath;
                break;
            case 9:
                resourceName = ConfigTables.skillTablePath;
                break;
            default:
                break;
        }
        
        return resourceName;
    }

    /**
     * 根据实体类型创建实体对象
     * @param type 实体类型
     * @return 创建的实体对象，如果类型未知则返回null
     */
    public static final Item createByType(int type) {
        Item item = null;
        
        // Kinds 5 and 7 both create a Consumable. Unknown kinds give null, matching
        // tablePathForKind.
        switch (type) {
            case 3:
                item = new Equipment();
                break;
            case 5:
                item = new Consumable();
                break;
            case 7:
                item = new Consumable();
                break;
            case 9:
                item = new ActionRecord();
                break;
            default:
                break;
        }
        
        return item;
    }

    /**
     * 根据实体类型和键值加载实体数据
     * @param entityType 实体类型
     * @param key 键值
     * @return 加载的实体对象
     */
    public static final Item loadEntity(int entityType, String key) {
        // 1. 创建实体对象
        Item item = createByType(entityType);
        
        // 2. 获取资源名称
        String resourceName = tablePathForKind(entityType);
        // tablePathForKind and createByType must cover the same type codes (3, 5, 7, 9). Otherwise
        // null is returned.
        if (resourceName == null || item == null) {
            return null;
        }
        
        // 3. 读取实体数据
        Vector entityData = readRecord(resourceName, key);
        if (entityData != null && entityData.size() > 0) {
            String[] columnNames = (String[]) entityData.elementAt(0);
            String[] columnValues = (String[]) entityData.elementAt(1);
            
            // 4. 填充实体属性
            for (int i = 0; i < columnNames.length; i++) {
                item.setAttribute(columnNames[i], columnValues[i]);
            }
        }
        
        return item;
    }

    /**
     * 计算两点之间的距离平方
     * @param x1 起点x坐标
     * @param y1 起点y坐标
     * @param x2 终点x坐标
     * @param y2 终点y坐标
     * @return 距离平方
     */
    public static final int distanceSquared(int x1, int y1, int x2, int y2) {
        // Skips the square root, so callers compare against a squared radius. Deltas within plus
        // or minus 32767 keep the sum inside int range.
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        return deltaX * deltaX + deltaY * deltaY;
    }

    /**
     * 根据指定概率返回随机判断结果
     * @param probability 概率值（0-100）
     * @return 是否命中
     */
    public static final boolean chance(int probability) {
        // The remainder is in -99..99, and abs maps it to 0..99. A probability of 100 or more is
        // therefore always true, and 0 or less is never true.
        int randomValue = Math.abs(random.nextInt() % 100);
        if (randomValue < probability) {
            return true;
        }
        return false;
    }

    /**
     * 生成指定范围内的随机整数
     * @param min 最小值
     * @param max 最大值
     * @return 随机整数
     */
    public static final int randomRange(int min, int max) {
        // Both bounds are inclusive and max must be at least min. Traced: min 3, max 5 takes a
        // remainder modulo 3, which is abs 0..2, giving 3..5.
        return min + Math.abs(random.nextInt() % (max + 1 - min));
    }

    /**
     * 将字节转换为无符号整数
     * @param b 字节值
     * @return 无符号整数
     */
    public static final int toUnsigned(byte b) {
        // Maps a signed byte to 0..255; for example, -1 becomes 255.
        if (b < 0) {
            return 256 + b;
        }
        return b;
    }

    /**
     * 按条件加载索引表
     * @param tablePath 表名
     * @param conditions 条件
     * @param colIndex 未使用
     * @return 加载的数据向量
     */
    public static final Vector loadIndexedTable(String tablePath, String[][] conditions, int colIndex) {
        // A null or empty table path returns null before any stream is opened.
        if (tablePath == null || tablePath.equals("")) {
            return null;
        }
        
        Vector rows = null;
        DataInputStream is = null;
        
        try {
            // 读取列名
            is = new DataInputStream("".getClass().getResourceAsStream(tablePath));
            // Unlike readRecord, these header reads are unsigned bytes and unsigned shorts.
            int count = is.read();
            String[] colNames = new String[count];
            
            for (int i = 0; i < count; i++) {
                byte[] b = new byte[is.read()];
                is.readFully(b);
                colNames[i] = new String(b, "utf-8");
            }
            
            // 转换参数的列名称到索引
            for (int i = 0; conditions != null && i < conditions.length; i++) {
                for (int j = 0; j < colNames.length; j++) {
                    if (conditions[i][0].equals(colNames[j])) {
                        conditions[i][4] = j + "";
                        break;
                    }
                }
            }
            
            // 读入所有记录，摘要格式记录数(2)+索引个数(1)+[索引描述列号(1)+索引块长度(2)]
            int recordNum = readUShort(is);
            count = is.read();
            
            if (count == 0) {
                System.out.println("数据表" + tablePath + "没有建索引");
                return null;
            }
            
            // 建立索引描述
            int[][] indexInfo = new int[count][2];
            for (int i = 0; i < count; i++) {
                indexInfo[i][0] = is.read();
                indexInfo[i][1] = readUShort(is);
            }
            
            // Per record, [0] is the selection flag and [1] receives the body length read later.
            int[][] recFlag = new int[recordNum][2];
            // The first condition that produces matches seeds the selection; each later condition
            // then narrows it with AND or widens it with OR.
            boolean first = true;
            
            for (int i = 0; i < count; i++) {
                int recNo = 0;
                // Each index block is read fully into memory. Its 6-byte entries are a big-endian
                // int key followed by an unsigned short record number.
                byte[] indexBlock = new byte[indexInfo[i][1]];
                is.readFully(indexBlock);
                
                for (int j = 0; j < conditions.length; j++) {
                    // A condition applies only to the block whose column number equals the index
                    // stored in its [4].
                    if (conditions[j][4].equals(indexInfo[i][0] + "")) {
                        if (conditions[j][2].equals("&")) {
                            // 与
                            int wanted = parseIntOr(conditions[j][3], 0);
                            // Scans one entry per record, so the block is expected to hold exactly
                            // recordNum entries.
                            for (int k = 0; k < recordNum; k++) {
                                int value = bytesToInt(indexBlock[k * 6], indexBlock[k * 6 + 1], indexBlock[k * 6 + 2], indexBlock[k * 6 + 3]);
                                // The "&" operator matches when every bit of wanted is set in the
                                // key. For example, wanted=6 matches key 7 but not key 5.
                                if ((value & wanted) == wanted) {
                                    recNo = bytesToShort(indexBlock[k * 6 + 4], indexBlock[k * 6 + 5]);
                                    if (first) {
                                        recFlag[recNo][0] = 1;
                                    } else {
                                        if (conditions[j][5].equals("1")) {
                                            // 或者，对应位置的标志位设置为1
                                            recFlag[recNo][0] = 1;
                                        } else if (recFlag[recNo][0] == 1) {
                                            // 且，对应位置的标志位设置为2
                                            recFlag[recNo][0] = 2;
                                        }
                                    }
                                }
                            }
                            
                            // In AND mode, records that were already 1 and matched again were
                            // raised to 2. The shift drops unmatched records to 0 and moves 2 back
                            // to 1. Traced: A and B selected, new match on B and C: B becomes 2, C
                            // stays 0, then the shift leaves only B. OR mode skips the shift,
                            // which gives the union.
                            if (first) {
                                first = false;
                            } else if (!conditions[j][5].equals("1")) {
                                // 对所有记录的标志进行移位，以便测试下一个参数选取的记录是否满足
                                for (int k = 0; k < recFlag.length; k++) {
                                    if (recFlag[k][0] == 1) {
                                        recFlag[k][0] = 0;
                                    } else if (recFlag[k][0] == 2) {
                                        recFlag[k][0] = 1;
                                    }
                                }
                            }
                        } else {
                            // 比较运算
                            int wanted = parseIntOr(conditions[j][3], -1);
                            int[] range = binarySearchRange(indexBlock, wanted, conditions[j][2]);
                            
                            // A null range skips the condition entirely, so it does not narrow the
                            // selection and does not use up the first-condition seeding.
                            if (range == null) {
                                continue;
                            }
                            
                            int rangeRecNo = 0;
                            if (first) {
                                for (int k = range[0]; k <= range[1]; k++) {
                                    rangeRecNo = bytesToShort(indexBlock[k * 6 + 4], indexBlock[k * 6 + 5]);
                                    recFlag[rangeRecNo][0] = 1;
                                }
                                first = false;
                            } else {
                                for (int k = range[0]; k <= range[1]; k++) {
                                    rangeRecNo = bytesToShort(indexBlock[k * 6 + 4], indexBlock[k * 6 + 5]);
                                    if (conditions[j][5].equals("1")) {
                                        // 或者，对应位置的标志位设置为1
                                        recFlag[rangeRecNo][0] = 1;
                                    } else if (recFlag[rangeRecNo][0] == 1) {
                                        // 且，对应位置的标志位设置为2
                                        recFlag[rangeRecNo][0] = 2;
                                    }
                                }
                                
                                if (!conditions[j][5].equals("1")) {
                                    // 对所有记录的标志进行移位，以便测试下一个参数选取的记录是否满足
                                    for (int k = 0; k < recFlag.length; k++) {
                                        if (recFlag[k][0] == 1) {
                                            recFlag[k][0] = 0;
                                        } else if (recFlag[k][0] == 2) {
                                            recFlag[k][0] = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // The record lengths follow all the index blocks, in record order.
            for (int i = 0; i < recFlag.length; i++) {
                recFlag[i][1] = readUShort(is);
            }
            
            // 读入所有选中的记录
            rows = new Vector();
            // Element 0 is always the column-name array, and each selected record follows as its
            // '@'-split values. If no condition selected anything, only the names are returned.
            rows.addElement(colNames);
            
            for (int i = 0; i < recFlag.length; i++) {
                if (recFlag[i][0] == 1) {
                    byte[] b = new byte[recFlag[i][1]];
                    is.readFully(b);
                    String line = new String(b, "utf-8");
                    rows.addElement(RichText.splitString(line, '@'));
                } else {
                    is.skip(recFlag[i][1]);
                }
            }
        } catch (Exception e) {
            System.out.println("..........." + e.getMessage());
            e.printStackTrace();
            // Any exception, including a missing resource, returns null rather than partial rows.
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // A missing table leaves the wrapper with no stream to close.
            }
        }
        
        return rows;
    }

    /**
     * 读取无符号短整型（大端序）
     * @param is 输入流
     * @return 读取的无符号短整型
     * @throws IOException 当读取遇到文件结尾时抛出
     */
    public static final int readUShort(InputStream is) throws IOException {
        // Big-endian. For example, bytes 01 02 give 258.
        int ch1 = is.read();
        int ch2 = is.read();
        
        // read() returns -1 at end of stream, so a negative OR of the two values means either byte
        // was missing.
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        
        return ((ch1 & 0xFF) << 8) | ((ch2 & 0xFF) << 0);
    }

    /**
     * 将两个字节转换为短整型
     * @param byte1 第一个字节
     * @param byte2 第二个字节
     * @return 转换后的短整型
     */
    public static final int bytesToShort(byte byte1, byte byte2) {
        // Unsigned despite the name: the result lies in 0..65535 and is used as a record number.
        return ((byte1 & 0xFF) << 8) | ((byte2 & 0xFF) << 0);
    }

    /**
     * 将四个字节转换为整型
     * @param byte1 第一个字节
     * @param byte2 第二个字节
     * @param byte3 第三个字节
     * @param byte4 第四个字节
     * @return 转换后的整型
     */
    public static final int bytesToInt(byte byte1, byte byte2, byte byte3, byte byte4) {
        // Big-endian, whereas readIntLe assembles little-endian. The two serve different resource
        // formats.
        return ((byte1 & 0xFF) << 24) | ((byte2 & 0xFF) << 16) | ((byte3 & 0xFF) << 8) | ((byte4 & 0xFF) << 0);
    }

    /**
     * 二分法在字节数组中查询
     * @param indexBlock 索引数据
     * @param key 查询键值
     * @param compareOp 比较操作符（">=", ">", "<=", "<", "="）
     * @return 返回查询结果范围 [start, end]
     */
    private static final int[] binarySearchRange(byte[] indexBlock, int key, String compareOp) {
        int startIdx = 0;
        // The block holds 6-byte entries, so the last entry index is length/6 - 1.
        int endIdx = indexBlock.length / 6 - 1;
        int middle = 0;
        int middleValue = 0;
        
        // 二分查找
        while (startIdx <= endIdx) {
            middle = (startIdx + endIdx) / 2;
            middleValue = bytesToInt(
                indexBlock[6 * middle], 
                indexBlock[6 * middle + 1], 
                indexBlock[6 * middle + 2], 
                indexBlock[6 * middle + 3]
            );
            
            if (key == middleValue) {
                break;
            } else if (key > middleValue) {
                startIdx = middle + 1;
            } else {
                endIdx = middle - 1;
            }
        }
        
        int[] range = new int[]{0, indexBlock.length / 6 - 1};
        int count = indexBlock.length / 6;
        
        // On a miss, operators containing '>' take startIdx through the end, and those containing
        // '<' take 0 through endIdx. Traced with keys 10,20,30 and key 25: ">" gives [2,2], "<"
        // gives [0,1]. An empty side, or "=", gives null.
        if (key != middleValue) {
            // 未找到精确匹配，根据比较操作符确定范围
            if (compareOp.indexOf(">") >= 0) {
                // 大于
                if (startIdx > count - 1) {
                    return null;
                }
                range[0] = startIdx;
            } else if (compareOp.indexOf("<") >= 0) {
                // 小于
                if (endIdx < 0) {
                    return null;
                }
                range[1] = endIdx;
            } else {
                return null;
            }
        } else {
            // 找到精确匹配，向左和向右扩展
            range[0] = middle;
            range[1] = middle;
            
            // 向左扩展
            for (int i = middle - 1; i >= 0; i--) {
                int valueI = bytesToInt(
                    indexBlock[i * 6], 
                    indexBlock[i * 6 + 1], 
                    indexBlock[i * 6 + 2], 
                    indexBlock[i * 6 + 3]
                );
                if (valueI != key) {
                    break;
                }
                range[0] = i;
            }
            
            // 向右扩展
            for (int i = middle + 1; i < count; i++) {
                int valueI = bytesToInt(
                    indexBlock[i * 6], 
                    indexBlock[i * 6 + 1], 
                    indexBlock[i * 6 + 2], 
                    indexBlock[i * 6 + 3]
                );
                if (valueI != key) {
                    break;
                }
                range[1] = i;
            }
            
            // 根据比较操作符调整范围
            if (compareOp.equals("=")) {
                return range;
            } else if (compareOp.equals(">=")) {
                range[1] = count - 1;
            } else if (compareOp.equals(">")) {
                if (range[1] == count - 1) {
                    return null;
                } else {
                    range[0] = range[1] + 1;
                    range[1] = count - 1;
                }
            } else if (compareOp.equals("<=")) {
                range[0] = 0;
            } else if (compareOp.equals("<")) {
                if (range[0] == 0) {
                    return null;
                } else {
                    range[1] = range[0] - 1;
                    range[0] = 0;
                }
            }
        }
        
        return range;
    }

    /**
     * 打开浏览器链接
     * @param url 链接地址
     * @return platformRequest 的结果，异常时为 false
     */
    public static final boolean openUrl(String url) {
        try {
            // MIDlet.platformRequest returns true when the MIDlet must exit before the request is
            // handled. Any exception, such as an unsupported URL, gives false.
            return ((MIDlet) Main.instance).platformRequest(url);
        } catch (Exception e) {
        }
        
        return false;
    }

    /**
     * 水平重复绘制边框图片
     * @param g 图形对象
     * @param x x坐标
     * @param y y坐标
     * @param repeatWidth 重复区域宽度
     * @param image 边框图片
     * @param backgroundColor 背景颜色，-1 表示不绘制背景
     */
    public static final void drawHorizontalRepeat(Graphics g, int x, int y, int repeatWidth, Image image, int backgroundColor) {
        // A null image draws nothing.
        if (image == null) {
            return;
        }
        
        // 计算边框尺寸
        int edgeWidth = image.getWidth() / 2;
        int edgeHeight = image.getHeight();
        
        // 绘制背景
        if (backgroundColor != -1) {
            // The fill covers only the strip's height, and only when a colour other than -1 is
            // given.
            g.setColor(backgroundColor);
            g.fillRect(x, y, repeatWidth, edgeHeight);
        }
        
        // 计算重复次数
        // repeatWidth is a width rather than an end coordinate. The count rounds up, so 25 with
        // edge 10 gives 3.
        int repeatCount = (repeatWidth % edgeWidth > 0) ? (repeatWidth / edgeWidth + 1) : (repeatWidth / edgeWidth);
        
        // 绘制左边框
        Assets.drawClippedFrame(g, image, x, y, 2, 1, 0, 0);
        
        // 绘制中间重复部分
        g.setClip(x + edgeWidth, y, repeatWidth - 2 * edgeWidth, edgeHeight);
        // Middle tiles start after the left cap. The clip set above keeps them between the two
        // caps, so the rounded-up count never spills past them.
        for (int i = 0; i < repeatCount; i++) {
            Assets.drawClippedFrame(g, image, x + (i + 1) * edgeWidth, y, 2, 1, 1, 0);
        }
        
        // 恢复裁剪区域
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        
        // 绘制右边框
        g.drawRegion(image, 0, 0, edgeWidth, edgeHeight, 2, x + repeatWidth - edgeWidth, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 检查是否有数据存在
     * @return 是否有数据
     */
    public static final boolean hasSavedGame() {
        // The store is closed before the check, so it is not left open whichever way the answer
        // goes. A save exists when the record under mapTabKey has bytes.
        SaveStore.openStore();
        byte[] b = SaveStore.loadRecord(ConfigTables.mapTabKey);
        SaveStore.closeStore();
        
        if (b == null) {
            return false;
        }
        return true;
    }

    /**
     * 绘制普通盒子
     * @param g 图形对象
     * @param x x坐标
     * @param y y坐标
     * @param width 宽度
     * @param height 高度
     */
    public static final void drawPlainBox(Graphics g, int x, int y, int width, int height) {
        // 绘制盒子区域
        g.setColor(12577509);
        // Fills the box first, then draws the outline over its border.
        g.fillRect(x, y, width, height);

        // 绘制线框
        g.setColor(695204);
        g.drawRect(x, y, width, height);
        // Ends with colour 0 so later drawing starts from black.
        g.setColor(0);
    }

    /**
     * 获取时间数字的位数
     * @param time 时间（毫秒）
     * @return 时间数字占用的字符数
     */
    public static final int timeDigitCount(long time) {
        int count = 0;
        
        // Traced: 3,600,000 ms gives 8, 90,000 gives 5, 5,000 gives 2, and 9 or less gives 1.
        if ((time / (60 * 60 * 1000)) > 0) {
            // 超过一个小时
            count = 8;
        } else if ((time / (60 * 1000)) > 0) {
            // 超过一分钟
            count = 5;
        } else if (time > 9) {
            // 大于9
            count = 2;
        } else {
            count = 1;
        }
        
        return count;
    }

    /**
     * 绘制时间
     * @param g 图形对象
     * @param timeImg 时间图片
     * @param time 时间（毫秒）
     * @param x x坐标
     * @param y y坐标
     * @param spacing 字符帧之间的间隔
     * @param columns 帧列数
     * @param rows 帧行数
     */
    public static final void drawTime(Graphics g, Image timeImg, long time, int x, int y, int spacing, int columns, int rows) {
        if (timeImg == null) {
            return;
        }
        
        // The image is a strip of 11 equal frames: frames 0-9 are drawn by digit value and frame
        // 10 is drawn between fields.
        int digitWidth = timeImg.getWidth() / 11;
        // Each field is taken from the remaining milliseconds and removed before the next, so
        // sub-second milliseconds are dropped.
        long hour = time / (60 * 60 * 1000);
        
        if (hour > 0) {
            time -= hour * 60 * 60 * 1000;
        }
        
        long min = time / (60 * 1000);
        if (min > 0) {
            time -= min * 60 * 1000;
        }
        
        long second = time / 1000;
        
        // 绘制小时
        if (hour > 0) {
            // Values under 10 get a leading frame 0. Traced: 3,725,000 ms draws 01, frame 10, 02,
            // frame 10, 05.
            if (hour < 10) {
                Assets.drawClippedFrame(g, timeImg, x, y, columns, rows, 0, 0);
                x += spacing;
            }
            // Digits are drawn through drawNumber at digitWidth spacing on an 11-column strip,
            // while padding and separators use the caller's spacing, columns and rows.
            drawNumber(g, timeImg, hour, x, y, digitWidth, 11, 1);
            x += (new StringBuffer("" + hour).toString().length() * spacing);
            Assets.drawClippedFrame(g, timeImg, x, y, columns, rows, 10, 0);
            x += spacing;
        }
        
        // 绘制分钟
        if (min > 0) {
            if (min < 10) {
                Assets.drawClippedFrame(g, timeImg, x, y, columns, rows, 0, 0);
                x += spacing;
            }
            drawNumber(g, timeImg, min, x, y, digitWidth, 11, 1);
            x += (new StringBuffer("" + min).toString().length() * spacing);
            Assets.drawClippedFrame(g, timeImg, x, y, columns, rows, 10, 0);
            x += spacing;
        } else if (hour > 0) {
            Assets.drawClippedFrame(g, timeImg, x, y, columns, rows, 0, 0);
            x += spacing;
            Assets.drawClippedFrame(g, timeImg, x, y, columns, rows, 0, 0);
            x += spacing;
            Assets.drawClippedFrame(g, timeImg, x, y, columns, rows, 10, 0);
            x += spacing;
        }
        
        // 绘制秒
        if (second > 0) {
            if (second < 10) {
                Assets.drawClippedFrame(g, timeImg, x, y, columns, rows, 0, 0);
                x += spacing;
            }
            drawNumber(g, timeImg, second, x, y, digitWidth, 11, 1);
        } else {
            Assets.drawClippedFrame(g, timeImg, x, y, columns, rows, 0, 0);
            Assets.drawClippedFrame(g, timeImg, x + spacing, y, columns, rows, 0, 0);
        }
    }

    /**
     * 绘制数字
     * @param g 图形对象
     * @param numImg 数字图片
     * @param num 要绘制的数字
     * @param x x坐标
     * @param y y坐标
     * @param spacing 字符帧之间的间隔
     * @param columns 帧列数
     * @param rows 帧行数
     */
    public static final void drawNumber(Graphics g, Image numImg, long num, int x, int y, int spacing, int columns, int rows) {
        if (numImg == null) {
            return;
        }
        
        // Draws one frame per decimal digit, using the digit value as the frame index. A leading
        // '-' does not parse, so it falls back to frame 0.
        String numStr = new StringBuffer("" + num).toString();
        for (int i = 0; i < numStr.length(); i++) {
            Assets.drawClippedFrame(g, numImg, x + i * spacing, y, columns, rows, parseIntOr(numStr.substring(i, i + 1), 0), 0);
        }
    }

    /**
     * 文本自动换行
     * @param text 文本内容
     * @param width 文本显示宽度
     * @return Vector 文本数组
     */
    public static final Vector wrapText(String text, int width) {
        Vector result = new Vector();
        
        // A null text returns null, while an empty text gives an empty Vector.
        if (text == null) {
            return null;
        }
        
        // Hard breaks come first, and each '\n'-separated line is wrapped on its own. An empty
        // line between breaks adds an empty string.
        Vector lines = splitString(text, '\n');
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int start = 0;
            
            for (int j = 0; j < line.length(); j++) {
                // A line is never broken before it has 5 characters.
                if (j - start < 5) {
                    continue;
                }
                
                String sub = line.substring(start, j);
                // Breaks once the candidate, which excludes character j, measures at least width -
                // 10 in the small font. For example, width 110 breaks at 100 pixels.
                if (GameConfig.smallFont.stringWidth(sub) < width - 10) {
                    continue;
                }
                
                String fontTag = "/f12/";
                int tagLength = fontTag.length();
                // Looks for a "/f" tag beginning within the last tag length (5 characters) before
                // j. If j would split such a tag, the break moves to just before it.
                int checkStart = j - tagLength + 1;
                if (checkStart < 0) {
                    checkStart = 0;
                }
                
                int endIndex = line.indexOf("/f", checkStart);
                if (j > endIndex && j < endIndex + tagLength) {
                    sub = line.substring(start, endIndex);
                    j = endIndex;
                }
                
                result.addElement(sub);
                start = j;
            }
            
            // The rest of the line after the last break is always added, even when it is empty.
            result.addElement(line.substring(start, line.length()));
        }
        
        // Clears only the temporary line list; the returned Vector is separate.
        lines.removeAllElements();
        
        return result;
    }
}
