/*
 * Loads a binary tile map from a byte array, builds its tile images and layers, spawns monsters
 * from an indexed distribution table, and then drives camera, drawing, spawning and script timers
 * for that map. load reads the bytes in order through the shared dataIndex cursor. It fills layers
 * and objectLayers, then runs buildTileImages, initBackgroundLayers and spawnObjects in that
 * order, because each step needs what the one before produced. Each frame, updateView moves the
 * camera, updates the layer viewports and rebuilds visibleObjects, and paint draws from them.
 * handle refills spawn rows and fires onTime script tasks for timers. Tile size, map size,
 * walkable and tileImages are static, so checkCollision works against the most recently loaded
 * map.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends Entity
{
    /**
     * Read from the map header; spawnObjects uses it to pick this map's rows from the distribution
     * table.
     */
    public int mapId = 0;
    public boolean enabled = true;
    public static int mapPixelWidth = 0;
    public static int mapPixelHeight = 0;
    /**
     * Set by readBackgroundLayer to scrollY * tileHeight; with several tile layers, the last one
     * read wins.
     */
    public static int bgPixelOffset = 0;
    public static int totalPixelHeight = 0;
    public static int tileWidth = 0;                 // 瓦片宽度（像素）
    public static int tileHeight = 0;                // 瓦片高度（像素）
    private static int mapCols = 0;            // 地图列数
    private static int mapRows = 0;               // 地图行数

    public String scriptName;                   // 地图关联的脚本名
    public GameScript script;            // 当前加载的脚本运行器
    /**
     * Indexed [row][column]; a cell is true when its bit in the map's walkability mask is 1.
     */
    public static boolean[][] walkable;
    /**
     * Holds only SpriteManager layers; the first layer of a given mode is the one the lookups by
     * mode return.
     */
    public Vector objectLayers = new Vector(); // 对象层列表
    /**
     * Mixes tile and object layers in file order. Entries whose toString() is "bg" are cast to
     * TileMapRenderer and all others to SpriteManager, and paint draws them in this order.
     */
    public Vector layers = new Vector();              // 所有层列表（包含tile层和object层）
    public String[] mapProperties;                  // 地图自定义属性列表
    /**
     * Each StepInfo holds an image path in text and, in repeatCount, the first tile code that
     * image covers; buildTileImages empties it.
     */
    public Vector tileImageEntries= new Vector(); // 图块图片条目集合

    /* 图块配置 */
    public static Image[] tileImages;                    // 图块图片数组

    /* 地图属性 */

    public int dropFlyType;

    /* 运行时状态 */
    private int cameraX;                             // 镜头目标X坐标
    /**
     * Camera position in map pixels, set by updateView after sway offsets are added.
     */
    private int cameraY;                             // 镜头目标Y坐标
    /**
     * Length of the array passed to load; isDataEnd compares dataIndex against it.
     */
    private int dataLength;                      // 地图数据总长度
    private int dataIndex;                       // 当前数据读取索引
    /**
     * Reset by load so that the first paint after a load queues the script's onShow once.
     */
    private boolean needOnShow = true;       // 是否需要调用onShow回调
    /**
     * Set only by initBackgroundLayers; paint draws nothing until it is true.
     */
    private boolean ready = false;   // 地图是否初始化完成
    /* 定时器与时间戳 */
    public Vector timers= new Vector();           // 地图定时器列表
    /**
     * Rebuilt by every updateView: visible mode-2 objects that overlap the camera come first, then
     * monsters placed by insertSorted by y.
     */
    public Vector visibleObjects = new Vector();
    public Vector effects = new Vector(); // 视觉特效列表
    /**
     * Header row of the distribution table; entries 5 to 7 name the attributes copied from columns
     * 5 to 7 of each row.
     */
    public String[] fieldNames;            // 地图对象表字段名
    /**
     * One int row per distribution entry. Columns used here: 1 object id, 2 spawn limit, 3 initial
     * count, 4 refill threshold, 5 to 7 attribute values, 8 refill batch size, 9 to 12 spawn
     * rectangle x, y, width, height, 13 count of type-4096 events for that id, 14 spawned so far.
     */
    public int[][]objectTable;                // 地图对象表（怪物定义）
    /**
     * Drop table loaded lazily by spawnObjects and set back to null when it finishes, so each load
     * reads it again.
     */
    public Vector dropConfigs;

    /**
     * The monster table header row, then one monster row for each distribution row that found one.
     */
    public Vector spawnInfo = new Vector();
    private boolean flashing;                    // 闪屏标志
    private boolean flashWithSpecialAttack;                  // 是否同时绘制覆盖层
    /**
     * Frames to flash; drawFlash stops once flashCounter passes it.
     */
    private int flashDuration;                           // 闪屏总时长
    private int flashCounter = 0;              // 闪屏计数器
    private int flashColor1;                    // 闪屏颜色1
    private int flashColor2;                                 // 闪屏颜色2
    private boolean timedRunning;             // 定时器是否运行中
    /**
     * Number of show phases startTimedRepeat runs before updateView ends the blink.
     */
    private int timedRepeat = 3;                         // 定时重复总数
    private int timedTicks = 0;              // 定时计数
    /**
     * Ticks per blink cycle; updateView divides by it, so it must be positive while timedRunning
     * is set.
     */
    private int timedInterval = 0;              // 定时触发间隔
    public boolean swaying;                              // 摇摆动画是否运行中
    public int swayOffsetX;               // 摇摆X偏移
    public int swayOffsetY;              // 摇摆Y偏移
    /**
     * Count of sway steps done; its parity picks the sign of swayOffsetY.
     */
    public int swayStep;                  // 摇摆步数计数
    public int swaySteps;               // 摇摆总步数
    public int swayAmplitude = 5;           // 摇摆幅度（像素）
    /**
     * Scratch copies of the timer handle is checking; they are parsed again from the timer's
     * Params on every check.
     */
    public long timerStart;
    public int timerDelay;
    public int timerLoops;
    public int timerRunCount;
    public int timerEventType;

    /**
     * Returns the next byte as 0 to 255, for example byte 0xF0 gives 240. At the end of data it
     * logs and returns 0 without moving the cursor.
     */
    public final short readUnsignedByte(byte[] data)
    {
        if (isDataEnd())
        {
            System.err.println("字节超过长度限制,readUnsignByteFromMapData！dataIndex=" + this.dataIndex);

            return 0;
        }

        short value = (short)UiUtil.toUnsigned(data[dataIndex]);

        dataIndex += 1;

        return value;
    }

    /**
     * The length prefix is one byte when isByte is set and two bytes otherwise. The bytes are
     * decoded as UTF-8. If the data ends before the last byte of the string, this returns an
     * empty string.
     */
    public final String readString(byte[] data, boolean isByte)
    {
        // A one-byte length allows up to 255; a two-byte length comes from readShort.
        int strsize = isByte ? readUnsignedByte(data) : readShort(data);

        // A length above 127 is only logged; the string is still read with that length.
        if (strsize > 127) {
            System.out.println("map 格式可能错误，字符串长度大于127=" + strsize + ",isByte=" + isByte+ ",dataIndex=" +dataIndex+ ",byte=" +data[dataIndex-1]);
        }
        byte[] buf = new byte[strsize];

        for (int i = 0; i < strsize; i++)
        {
            buf[i] = data[dataIndex];

            this.dataIndex += 1;

            // The end check runs after the cursor moves, so a string whose last byte is the final
            // byte of the data still decodes.
            if (isDataEnd() && i < strsize - 1)
            {
                System.err.println("字节超过长度限制！dataIndex=" + this.dataIndex + ",strsize=" + strsize);

                return "";
            }
        }
        // Any decoding failure yields an empty string rather than an exception.
        try {
            return new String(buf, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Reads a big-endian 16-bit value and moves the cursor by two. Only one remaining byte is
     * checked, so the end test covers the high byte.
     */
    public final int readShort(byte[] data)
    {
        if (isDataEnd())
        {
            System.err.println("字节超过长度限制,readShortFromMapData！dataIndex=" + this.dataIndex);

            return 0;
        }

        byte highByte = data[dataIndex];

        dataIndex += 1;

        byte lowByte = data[dataIndex];

        dataIndex += 1;

        // For example bytes 0x01, 0x2C give 300, and 0xFF, 0xFF give -1, which readBackgroundLayer
        // uses as an empty tile.
        return makeShort(highByte, lowByte);
    }
    public final void load(byte[] data)
    {
        // Sets the same flag value that startTimer sets and that handle treats as the timer event
        // type.
        setFlag(8192);

        setFlag(4096);

        needOnShow = true;

        dataLength = data.length;

        // Parsing starts at offset 5; the first five bytes are never read.
        dataIndex = 5;

        // One header byte is read and discarded to keep the cursor aligned.
        readUnsignedByte(data);


        mapId = readUnsignedByte(data);

        enabled = (readUnsignedByte(data) == 1);

        // A one-byte-length string is read only to skip it.
        readString(data, true);


        mapCols = readShort(data);


        mapRows = readShort(data);


        tileWidth = readUnsignedByte(data);


        tileHeight = readUnsignedByte(data);


        // For example 16-pixel tiles and 40 rows give a map 640 pixels high.
        mapPixelHeight = (tileHeight * mapRows);


        mapPixelWidth = (tileWidth * mapCols);


        scriptName = readString(data, true);

        short layerCnt = readUnsignedByte(data);

        // The mask follows the tile sizes and script name directly, one bit per tile, row by row.
        walkable = new boolean[mapRows][mapCols];
        byte b;
        int i = 0;
        int j = 0;
        int k = 1;
        // Bits are taken from the most significant bit down and fill rows left to right. For
        // example, with 5 columns a first byte 0b10000000 marks [0][0] walkable and [0][1] to
        // [0][4] and [1][0] to [1][2] blocked. Once every row is filled, the rest of the last byte
        // is ignored and reading goes on at the next byte.
        do
        {
            if (k == 0) {
                break;
            }
            b = data[dataIndex];
            dataIndex += 1;
            for (int m = 7; m >= 0; m--)
            {
                int n = b >> m & 0x1;


                walkable[j][i] = (n == 1);

                i++;
                if (i >= mapCols)
                {
                    i = 0;

                    j++;
                }
                if (j >= mapRows) {
                    k = 0; break;
                }
            }
        }
        while (k != 0);

        // Another byte is skipped before the tile image list.
        readUnsignedByte(data);

        // A two-byte-length string of comma-separated "path|firstCode" entries. Entries with fewer
        // than two parts are logged and skipped, and a first code that does not parse becomes 0.
        String strTileImgs = readString(data, false);

        if (strTileImgs.length() > 0)
        {
            Vector imgs = UiUtil.splitString(strTileImgs, ',');

            for (int m = 0; m < imgs.size(); m++)
            {
                String strImg = (String)imgs.elementAt(m);

                Vector texinfo = UiUtil.splitString(strImg, '|');
                if(texinfo.size()<2)
                {
                    DebugLog.log("map tile image size error,size=" +texinfo.size());
                }else{

                    StepInfo info = new StepInfo();
                    info.text = (String)texinfo.elementAt(0);
                    info.repeatCount = UiUtil.parseIntOr(((String)texinfo.elementAt(1)), 0);
                    tileImageEntries.addElement(info);
                }
                texinfo.removeAllElements();
            }
            imgs.removeAllElements();
        }

		// 地图全局属性
        mapProperties = RichText.splitString(readString(data, false), '|');

        // Resets the drop type first, so a map without a dropFlyType property gets 0 rather than
        // the previous map's value.
        this.resetDropType();
		for (int l = 0; l < this.mapProperties.length; l++) {
			String [] strs = RichText.splitString(this.mapProperties[l], '=');
			// Pairs that do not split into exactly two parts are ignored.
			if ((strs != null) && (strs.length == 2)) {
				this.setAttribute(strs[0], strs[1]);
			}
		}

        // Each layer starts with a type byte. A value using only the low nibble, 0 included, is
        // read as an object layer. A value using only the high nibble is read as a tile layer. A
        // value with bits in both nibbles matches neither, so no reader runs for it.
        for (int m = 0; m < layerCnt; m++)
        {
            byte type = data[dataIndex];
            dataIndex += 1;
            if ((type & 0xF) == type)
            {
                readObjectLayer(data,type);
            }
            else if ((type & 0xF0) == type) {
                readBackgroundLayer(data,type);
            }
        }
        // An empty mode-5 object layer is appended after all layers from the file, so it is the
        // last entry in both vectors.
        SpriteManager layer = new SpriteManager();

        layer.mode = 5;
        objectLayers.addElement(layer);
        layers.addElement(layer);

        // Must run after all tile layers are read, because replaceTile rewrites their tile codes
        // to image indexes. initBackgroundLayers then runs on the remapped layers.
        buildTileImages();

        initBackgroundLayers();
        // Needs the object layers in place; addObjectToLayer silently drops monsters when no
        // mode-3 layer exists.
        spawnObjects();

        // The script is loaded, executed once and then given onInit with no arguments. Failures
        // are only printed, so the map still loads without a script.
        if ((this.scriptName != null) && (!this.scriptName.equals("")))
        {
            try
            {
                script = GameScript.loadScript(this.scriptName);
                if (script != null) {
                    script.execute();
                    script.callFunction("onInit", new Vector());
                }
            }
            catch (Exception e)
            {
                System.out.println("地图初始化脚本："+e.toString());
            }
        }
    }

    /**
     * Reads an object-layer block: object count, layer properties, then per object a fixed field
     * order controlled by two flag bytes. mapmode becomes the layer's mode, which the lookups by
     * mode use.
     */
    public final void readObjectLayer(byte[] data,int mapmode)
    {
        int cnt = readShort(data);
        /* 读取层属性 */
        SpriteManager objLayer = new SpriteManager();
        objLayer.mode = mapmode;

        // Layer properties use the same '|' and '=' format as the map properties; only exact pairs
        // are applied.
        String str = readString(data, false);
        String[] props = RichText.splitString(str, '|');
        for (int j = 0; j < props.length; j++)
        {
            String[] keyval = RichText.splitString(props[j], '=');
            if (keyval.length == 2)
            {
                objLayer.setAttribute(keyval[0], keyval[1]);
            }
        }
        // If the data ends mid-layer, the method returns before the layer is added, so the partly
        // read layer is dropped.
        for (int j = 0; j < cnt; j++)
        {
            if (isDataEnd()) {
                return;
            }

            int id = readUnsignedByte(data);
            // First flag byte: 0x80 means a name follows, 0x40 means a script follows, and the low
            // nibble is the object type.
            byte tag = data[this.dataIndex];
            boolean hasName = (tag & 0x80) != 0;
            boolean hasScript = (tag & 0x40) != 0;
            int entityType = tag & 0xF;
            dataIndex += 1;
            String name = "";
            if (hasName)
            {
                name = readString(data, true);
            }
            String resId = "";
            // Types 0 to 5 carry a resource id; type 0 carries no animation id.
            if ((entityType >= 0) && (entityType < 6))
            {
                resId = readString(data, true);
            }
            int posX = readShort(data);
            int posY = readShort(data);
            int width = readShort(data);
            int height = readShort(data);
            String scriptText = "";
            if (hasScript)
            {
                scriptText = readString(data, true);
            }
            // Second flag byte: 0x80 properties, 0x40 foot height, 0x20 trigger rectangle, 0x10
            // visible, and the low nibble is the mirror value.
            tag = data[this.dataIndex];
            boolean hasProperties = (tag & 0x80) != 0;
            boolean hasFootHeight = (tag & 0x40) != 0;
            boolean hasTriggerRect = (tag & 0x20) != 0;
            boolean isVisible = (tag & 0x10) != 0;
            int mirror = tag & 0xF;
            dataIndex += 1;
            int animationId = 0;
            String animationFile = "";
            // The optional fields follow in this order: animation id, trigger rectangle, foot
            // height, properties. The order must match the file.
            if ((entityType > 0) && (entityType < 6))
            {
                animationId = readShort(data);

                animationFile = resId;
            }
            int trigger_x = 0;
            int trigger_y = 0;
            int trigger_width = 0;
            int trigger_height = 0;
            if (hasTriggerRect)
            {
                trigger_x = readShort(data);
                trigger_y = readShort(data);
                trigger_width = readShort(data);
                trigger_height = readShort(data);
            }
            int footHeight = 0;
            if (hasFootHeight) {
                footHeight = readShort(data);
            }
            String properties = "";
            if (hasProperties)
            {
                properties = readString(data, false);
            }
            // Every object gets mirror, visible and the four trigger attributes, with zeros when
            // no trigger rectangle was stored.
            Widget entity = Widget.createByType(entityType);
            entity.objectId= (short)id;
            entity.name = name;
            entity.type = (byte)entityType;
            if ((resId != null) && (!resId.equals(""))) {
                entity.setAttribute("ResID", resId);
            }
            entity.setX(posX);
            entity.setY(posY);
            entity.setWidth(width);
            entity.setHeight(height);
            entity.script = scriptText;
            entity.setAttribute("mirror", String.valueOf(mirror));
            entity.setAttribute("visible", isVisible ? "1" : "0");
            if ((animationFile != null) && (!animationFile.equals("")))
            {
                entity.setAttribute("aid", String.valueOf(animationId));
                entity.setAttribute("afile", animationFile);
            }
            entity.setAttribute("pleft", String.valueOf(trigger_x));
            entity.setAttribute("ptop", String.valueOf(trigger_y));
            entity.setAttribute("pwidth", String.valueOf(trigger_width));
            entity.setAttribute("pheight", String.valueOf(trigger_height));
            // The one-short extra field is stored as the foot height.
            entity.setAttribute("footheight", String.valueOf(footHeight));
            if ((properties != null) && (!properties.equals("")))
            {
                String[] entityProps = RichText.splitString(properties, '|');
                if (entityProps != null) {
                    for (int k = 0; k < entityProps.length; k++)
                    {
                        String[] kv = RichText.splitString(entityProps[k], '=');
                        // Pairs with more than two parts keep only the first two.
                        if ((kv != null) && (kv.length >= 2)) {
                            entity.setAttribute(kv[0], kv[1]);
                        }
                    }
                }
            }
            objLayer.objects.addElement(entity);
        }
        objectLayers.addElement(objLayer);
        layers.addElement(objLayer);
    }
    /**
     * Reads a tile layer: scroll offset and view size in tiles, then viewRows by viewColumns tile
     * codes, then a property string. Each layer's grid is sized by its own view, not by the full
     * map.
     */
    public final void readBackgroundLayer(byte[] data,int mapmode)
    {
        TileMapRenderer mapLayer = new TileMapRenderer();
        mapLayer.tileColumns = mapCols;
        mapLayer.tileRows = mapRows;
        mapLayer.scrollX = readShort(data);
        mapLayer.scrollY = readShort(data);
        mapLayer.viewColumns = readShort(data);
        mapLayer.viewRows = readShort(data);
        // Example: 16-pixel tiles, scrollY 10 and viewRows 20 give an offset of 160 and a total
        // height of 480.
        bgPixelOffset = (mapLayer.scrollY * tileHeight);
        totalPixelHeight = bgPixelOffset + mapLayer.viewRows * tileHeight;
        mapLayer.tileIndices = new short[mapLayer.viewRows][mapLayer.viewColumns];
        mapLayer.tileTransforms = new byte[mapLayer.viewRows][mapLayer.viewColumns];
        for (int j = 0; j < mapLayer.viewRows; j++)
        {
            for (int k = 0; k < mapLayer.viewColumns; k++)
            {
                // The top 3 bits are a transform and the low 13 bits a tile code. For example
                // 0x6005 gives transform 3 and code 5. Masking after the shift keeps negative
                // values correct, so 0xA003 gives transform 5 and code 3.
                int tile = readShort(data);
                if (tile == -1)
                {
                    mapLayer.tileIndices[j][k] = -1;
                    mapLayer.tileTransforms[j][k] = -1;
                }
                else
                {
                    mapLayer.tileTransforms[j][k] = (byte)(0x7 & tile >> 13);
                    mapLayer.tileIndices[j][k] = (short)(tile & 0x1FFF);
                }
            }
        }
        // The property string must still be read so the next layer starts at the right byte.
        String layerProps = readString(data, false);
        String[] props = RichText.splitString(layerProps, '|');
        for (int k = 0; k < props.length; k++)
        {
            RichText.splitString(props[k], '|');
        }
        layers.addElement(mapLayer);
    }
    private final boolean isDataEnd()
    {
        return this.dataIndex >=this.dataLength;
    }
    /**
     * Adds 256 to negative bytes so both act as unsigned before they are joined; the short cast
     * turns 65535 back into -1.
     */
    private final short makeShort(int high, int low) {
        if (high < 0) high += 256;
        if (low < 0) low += 256;
        return (short)((high << 8) + low);
    }
    /**
     * Slices each tile image into tile-sized cells and gives an image only to the tile codes that
     * some tile layer uses. Those codes are renumbered 0, 1, 2 and so on in tileImages, and the
     * layers are rewritten to match.
     */
    private final void buildTileImages()
    {
        // Holds at most 255 distinct used tiles.
        tileImages = new Image[255];
        int tileIdx = 0;
        for (int groupIdx = 0; groupIdx < tileImageEntries.size(); groupIdx++)
        {
            StepInfo info = (StepInfo)tileImageEntries.elementAt(groupIdx);
            Image image = Assets.loadImage(info.text);
            int imgWidth = image.getWidth() / tileWidth;
            int imgHeight = image.getHeight() / tileHeight;
            int maxTiles = imgWidth * imgHeight;
            // An entry covers codes from its first code up to the next entry's first code minus
            // one. The last entry covers every cell of its image.
            int repeatCount = maxTiles;
            if (groupIdx < tileImageEntries.size() - 1)
            {
                repeatCount = ((StepInfo)tileImageEntries.elementAt(groupIdx + 1)).repeatCount - info.repeatCount;
            }
            for (int t = 0; t < repeatCount; t++)
            {
                // Example: 8 cells per image row and 16-pixel tiles; cell t=10 is column 2, row 1,
                // so the image is drawn at (-32, -16) into a new 16x16 image. Anchor 20 is
                // TOP|LEFT.
                if (replaceTile((short)(info.repeatCount + t), (short)tileIdx))
                {
                    tileImages[tileIdx] = Image.createImage(tileWidth, tileHeight);


                    tileImages[tileIdx].getGraphics().drawImage(image, -(t % imgWidth) * tileWidth, -(t / imgWidth) * tileHeight, 20);

                    tileIdx++;
                }
            }
        }
        // After the images exist, every object in every object layer gets init().
        tileImageEntries.removeAllElements();
        for (int i = 0; i < objectLayers.size(); i++)
        {
            SpriteManager layer = (SpriteManager)objectLayers.elementAt(i);
            for (int m = 0; m < layer.objects.size(); m++)
            {
                Widget entity = (Widget)layer.objects.elementAt(m);
                entity.init();
            }
        }
    }
    /**
     * Returns true if any tile layer reported a replacement; every tile layer is asked, even after
     * one has said yes.
     */
    public final boolean replaceTile(int code, short index)
    {
        boolean replaced = false;
        for (int i = 0; i < layers.size(); i++)
        {
            if (layers.elementAt(i).toString().equals("bg"))
            {
                TileMapRenderer mapLayer = (TileMapRenderer)layers.elementAt(i);
                if (mapLayer.replaceTile(code, index)) {
                    replaced = true;
                }
            }
        }
        return replaced;
    }
    public final void initBackgroundLayers()
    {

        for (int i = 0; i < layers.size(); i++)
        {
            if (layers.elementAt(i).toString().equals("bg"))
            {
                TileMapRenderer mapLayer = (TileMapRenderer)layers.elementAt(i);
                mapLayer.rebuildBuffer();
            }
        }
        // Marks the map drawable; paint returns early until this runs.
        this.ready = true;
    }
    /**
     * Copies columns 5 to 7 of each distribution row matching the actor's object id into the
     * attributes named by fieldNames. A later matching row overwrites an earlier one. objectTable
     * must already be set by spawnObjects.
     */
    public final void applyRowData(Actor entity)
    {
        if (entity == null) {
            return;
        }
        for (int r = 0; r < this.objectTable.length; r++) {
            if (this.objectTable[r][1] == entity.objectId)
            {
                entity.setAttribute(this.fieldNames[5], this.objectTable[r][5]+"");
                entity.setAttribute(this.fieldNames[6], this.objectTable[r][6]+"");
                entity.setAttribute(this.fieldNames[7], this.objectTable[r][7]+"");
            }
        }
    }
    private final void spawnObjects()
    {
        // A single condition, id equal to this map's id, over the distribution table; row 0 of the
        // result is its header.
        String[][] conditions = { { "id", "", "=", this.mapId+"", "", "" } };

        Vector mapObjectTable = UiUtil.loadIndexedTable(ConfigTables.distributeTablePath, conditions, -1);
        if (mapObjectTable.size() <= 1) {
            // An empty table, not null or the previous map's rows, for the kill and drop handlers.
            this.objectTable = new int[0][];
            return;
        }
        this.fieldNames = (String[])mapObjectTable.elementAt(0);
        // Every cell becomes an int; a cell that does not parse becomes 0.
        this.objectTable = new int[mapObjectTable.size() - 1][];
        for (int i = 1; i < mapObjectTable.size(); i++)
        {
            String[] row = (String[])mapObjectTable.elementAt(i);
            this.objectTable[(i - 1)] = new int[row.length];
            for (int j = 0; j < row.length; j++) {
                this.objectTable[(i - 1)][j] = UiUtil.parseIntOr(row[j], 0);
            }
        }
        if (this.dropConfigs == null)
        {
            // The drop table is filtered to type 5 with takeWay masked by 4.
            String[][] dropConditions = { { "type", "", "=", "5", "", "" }, { "takeWay", "", "&", "4", "", "" } };
            this.dropConfigs = UiUtil.loadIndexedTable(ConfigTables.drugTablePath, dropConditions, -1);
        }
        Vector objects = new Vector();

        // Starts at 2 only once. A monster row without a dropType column keeps the value left by
        // the previous row.
        int dropType = 2;
        this.spawnInfo.removeAllElements();
        for (int i = 0; i < this.objectTable.length; i++)
        {
            // Monsters already visible in the spawn rectangle; each monster placed below is also
            // appended to this local list.
            Vector monsters = getMonstersInRect(this.objectTable[i][9],this.objectTable[i][10], this.objectTable[i][11], this.objectTable[i][12]);

            String[][] objectConditions = { { "objectId", "", "=", this.objectTable[i][1]+"", "", "" } };

            // Looks up the monster definition for this row's object id; only the first data row is
            // used.
            Vector monsterTable = UiUtil.loadIndexedTable(ConfigTables.monsterTablePath, objectConditions, 1);
            if (monsterTable.size() > 1)
            {
                String[] monsterFields = (String[])monsterTable.elementAt(0);
                String[] monsterRow = (String[])monsterTable.elementAt(1);
                if (this.spawnInfo.size() == 0) {
                    this.spawnInfo.addElement(monsterFields);
                }
                this.spawnInfo.addElement(monsterRow);
                // Column 3 gives the number of monsters to try to create for this row.
                for (int q = 0; q < this.objectTable[i][3]; q++)
                {
                    Actor entity = (Actor)Widget.createByType(5);
                    for (int k = 0; k < monsterRow.length; k++)
                    {
                        // dropType is taken out for the drop rolls and is not stored as an
                        // attribute.
                        if (monsterFields[k].equals("dropType"))
                        {
                            dropType = UiUtil.parseIntOr(monsterRow[k], 2);
                        }
                        else
                        {
                            entity.setAttribute(monsterFields[k], monsterRow[k]);
                        }
                    }
                    entity.setAttribute(this.fieldNames[5], this.objectTable[i][5]+"");
                    entity.setAttribute(this.fieldNames[6], this.objectTable[i][6]+"");
                    entity.setAttribute(this.fieldNames[7], this.objectTable[i][7]+"");

                    Bounds bounds = entity.getBounds();
                    int tries = 0;
                    // Up to 1000 random positions are tried inside the spawn rectangle. An object
                    // that never finds a free spot is neither counted nor added below.
                    for (tries = 0; tries < 1000; tries++)
                    {
                        // Bounds x and y are the box's top-left corner, matching checkCollision.
                        // Only walkable tiles are checked, so monsters may overlap each other.
                        bounds.x = (short)UiUtil.randomRange(this.objectTable[i][9], this.objectTable[i][9] + this.objectTable[i][11]);

                        bounds.y = (short)UiUtil.randomRange(this.objectTable[i][10], this.objectTable[i][10] + this.objectTable[i][12]);


                        if (checkCollision(bounds) == 0)
                        {
                            // The actor is placed at the box centre, for example a 20x30 box at
                            // (100, 40) puts it at (110, 55).
                            entity.setX(bounds.x + bounds.width / 2);
                            entity.setY(bounds.y + bounds.height / 2);
                            monsters.addElement(entity);

                            break; }
                    }
                    // tries stops below 1000 only when a free spot was found.
                    if (tries < 1000)
                    {
                        // With drop type 2, two separate UiUtil.chance(20) rolls decide a money
                        // drop of 50 to 100 and a potion drawn from the drop table.
                        if (dropType == 2)
                        {
                            if (UiUtil.chance(20)) {
                                entity.dropMoney = UiUtil.randomRange(50, 100);
                            }
                            if (UiUtil.chance(20))
                            {
                                String[] headers = (String[])this.dropConfigs.elementAt(0);

                                // Starts at 1 to skip the header row.
                                int randomIndex = UiUtil.randomRange(1, this.dropConfigs.size() - 1);

                                String[] row = (String[])this.dropConfigs.elementAt(randomIndex);
                                entity.dropPotion = new Consumable();
                                for (int rr = 0; rr < row.length; rr++)
                                {
                                    // For a column whose header starts with fieldNameEx, the cell
                                    // holds an attribute name and the next cell its value, and rr
                                    // jumps past both. For example cells "atk", "5" set atk to 5.
                                    if (headers[rr].startsWith("fieldNameEx"))
                                    {
                                        entity.dropPotion.setAttribute(row[rr], row[(++rr)]);
                                    }
                                    else
                                    {
                                        entity.dropPotion.setAttribute(headers[rr], row[rr]);
                                    }
                                }
                            }
                        }
                        // Column 14 counts only monsters that found a free spot.
                        this.objectTable[i][14] += 1;
                        objects.addElement(entity);
                    }
                }
            }
        }
        // Monsters join the mode-3 layer only after every row is done, so getMonstersInRect above
        // never sees ones made in this call.
        for (int i = 0; i < objects.size(); i++)
        {
            Widget object = (Widget)objects.elementAt(i);
            object.init();
            addObjectToLayer(3, object);
        }
        if (this.dropConfigs != null)
        {
            this.dropConfigs.removeAllElements();
            this.dropConfigs = null;
        }
        objects.removeAllElements();
    }
    /**
     * Picks a random spawn row whose column 2 is above 1, giving up after five retries. It then
     * raises both its spawned count and its limit by the given amount and asks the battle screen
     * to place that many at the right edge of the view, with the x position clamped 30 pixels
     * inside the map.
     */
    public final void spawnExtraMonsters(int count) {
        // With no distribution rows there is nothing to pick from.
        if (this.objectTable.length == 0) {
            return;
        }
        int idx = UiUtil.randomRange(0, this.objectTable.length - 1);
        int q = 0;
        // Up to five more random picks are made; if every pick still has a limit of 1 or less,
        // nothing spawns.
        while (this.objectTable[idx][2] <= 1)
        {
            idx = UiUtil.randomRange(0, this.objectTable.length - 1);
            q++;
            if (q >= 5) {
                return;
            }
        }
        this.objectTable[idx][14] += count;
        this.objectTable[idx][2] += count;

        TileMapRenderer mapLayer = null;
        for (int i = 0; i < layers.size(); i++)
        {
            if (layers.elementAt(i).toString().equals("bg"))
            {
                mapLayer = (TileMapRenderer)layers.elementAt(i);

                break;
            }
        }
        if (mapLayer == null) {
            return;
        }
        Vector details = new Vector();
        // scrollY and viewRows are read through the class, so they are static and hold the values
        // of the last tile layer read.
        int areaY = TileMapRenderer.scrollY * tileHeight;


        int areaHeight = TileMapRenderer.viewRows * tileHeight;

        // Spawns just past the right edge of the screen. Example: cameraX 600, screen width 240
        // and map width 800 give 840; 840 + 30 exceeds 800, so x becomes 770.
        int areaX = this.cameraX + GameConfig.screenWidth;
        if (areaX + 30 > mapPixelWidth) {
            areaX = mapPixelWidth - 30;
        }
        // Argument order for scatterMonsters: object id, count, x, y, area width 30, area height.
        // handle builds the same list.
        details.addElement(this.objectTable[idx][1]+"");
        details.addElement(count+"");
        details.addElement(areaX+"");
        details.addElement(areaY+"");
        details.addElement(30+"");
        details.addElement(areaHeight+"");

        BattleScreen.instance.scatterMonsters(details);
    }

	public final void paint(Graphics g, int sw, int sh) {

		// Nothing is drawn before initBackgroundLayers has run.
		if (!this.ready) return;

		g.setColor(0);
		g.fillRect(0, 0, sw, sh);

		// Tile layers use the camera directly; object layers use parallax offsets from
		// getLayerOffsetX and getLayerOffsetY.
		for (int i = 0; i < layers.size(); i++) {

			if (layers.elementAt(i).toString().equals("bg")) {
				TileMapRenderer mapLayer = (TileMapRenderer) layers.elementAt(i);
				mapLayer.paint(g, cameraX, cameraY, sw, sh);
			} else {
				// 获取当前处理的层对象
				SpriteManager layer = (SpriteManager) layers.elementAt(i);
				// 计算镜头视角在不同层中获得的坐标
				int posX, posY;
				posX = getLayerOffsetX(layer);
				posY = getLayerOffsetY(layer);
				// A mode-2 layer draws nothing of its own, because updateView copies its visible
				// objects into visibleObjects, which the mode-3 slot draws.
				if (2 != layer.mode) {
					if (3 == layer.mode) {
						// The flash and drops are drawn under the sorted objects, using the mode-3
						// layer's offsets for the objects.
						if (flashing) {
							drawFlash(g);
						}
						BattleScreen.drawDrops(g);
						Widget entity;
						int q = 0;
						while (q < this.visibleObjects.size()) {
							entity = (Widget) this.visibleObjects.elementAt(q);

							entity.paint(g, posX,
									posY);
							q++;
						}
					} else {
						// 其它所有显示对象, 置在地图对象层
						layer.paintObjects(g, posX, posY, sw, sh);
					}
				}
			}
		}
		// A tint of -1 or less is off; otherwise it covers the whole screen after all layers.
		if (BattleScreen.instance.mapTintColor > -1) {
			g.setColor(BattleScreen.instance.mapTintColor);
			g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		}

		// onShow is queued as a script task on the first paint after a load, not called directly.
		if ((this.needOnShow) && (this.script != null)) {
			this.script.addTask("onShow", new Vector());
			this.needOnShow = false;
		}
	}
    /**
     * Per-frame update. It advances the blink and sway, sets the camera, drops finished effects,
     * moves every layer's viewport and rebuilds the draw list. paint relies on the visibleObjects
     * it leaves.
     */
    public final void updateView(int cx, int cy, int w, int h)
    {
        if (timedRunning)
        {
            // Objects show for one tick of every timedInterval ticks. Example: interval 4 and
            // repeat 3 show at ticks 0, 4 and 8; when the count reaches 12 the blink ends with
            // everything shown.
            if (timedTicks++ % timedInterval == 0) {
                showAllObjects();
            } else {
                hideAllObjects();
            }
            if (timedTicks / timedInterval >= timedRepeat)
            {
                timedRunning = false;
                showAllObjects();
            }
        }
        if (swaying)
        {
            updateSway();
            // updateSway changes only the Y offset, so the X offset stays at the 0 set by
            // startSway.
            cx += swayOffsetX;
            cy += swayOffsetY;
        }
        cameraX = cx;
        cameraY = cy;
        // Walks backwards so removing an effect does not skip the next one.
        for (int i = effects.size() - 1; i >= 0; i--)
        {
            Transition effect = (Transition)effects.elementAt(i);
            if (effect.finished) {
                effects.removeElementAt(i);
            }
        }
        for (int i = 0; i < layers.size(); i++)
        {
            if (layers.elementAt(i).toString().equals("bg"))
            {
                TileMapRenderer mapLayer = (TileMapRenderer)layers.elementAt(i);
                mapLayer.updateViewport(cameraX, cameraY, w, h);
            }
            else
            {
                SpriteManager layer = (SpriteManager)layers.elementAt(i);
                layer.updateViewRect(getLayerOffsetX(layer), getLayerOffsetY(layer), w, h);
            }
        }
        visibleObjects.removeAllElements();
        Vector objects = getVisibleObjects(2);
        int j = 0;
        while (objects != null && j < objects.size())
        {
            Widget obj = (Widget) objects.elementAt(j);
            // The box is centred on x with its bottom at y minus the foot height. For example
            // x=100, w=20, y=200, h=40, foot 10 give the box (90, 150, 20, 40).
            if (UiUtil.rectsOverlap(obj.getX() - obj.getWidth()/2,obj.getY() - obj.getHeight() - obj.getFootHeight(),obj.getWidth() ,obj.getHeight() , cameraX, cameraY, w, h))
            {
                visibleObjects.addElement(obj);
            }
            j++;
        }
        // Monsters are added by y so that lower monsters are drawn later.
        Vector monsters = getMonsters();
        int k = 0;
        while (monsters != null && k < monsters.size())
        {
            insertSorted((Widget)monsters.elementAt(k));
            k++;
        }
    }
    /**
     * Binary search on y, inserting before an equal y and after a smaller one. Example: y values
     * [10, 30, 50] with key 40 end the search on the 50, so the new object goes at index 2. An
     * empty list takes it at index 0.
     */
    public final void insertSorted(Widget obj)
    {
        int start = 0;

        int end = visibleObjects.size() - 1;

        int middle = 0;
        Widget mid = null;

        int key = obj.getY();

        int midY = 0;
        while (start <= end)
        {
            middle = (start + end) / 2;
            mid = (Widget)visibleObjects.elementAt(middle);
            midY = mid.getY();
            if (key == midY) {
                break;
            }
            if (key > midY) {
                start = middle + 1;
            } else {
                end = middle - 1;
            }
        }
        if (mid == null)
        {
            visibleObjects.insertElementAt(obj, middle);
        }
        else
        {
            if (key <= midY)
            {
                visibleObjects.insertElementAt(obj, middle);
            }
            else
            {
                if (middle == visibleObjects.size() - 1) {
                    visibleObjects.addElement(obj);
                } else {
                    visibleObjects.insertElementAt(obj, middle + 1);
                }
            }
        }
    }
    public final Widget findObject(int objectId)
    {
        // Id 1 always means the hero; the layers are not searched for it.
        if (objectId == 1) {
            return BattleScreen.hero;
        }
        // Layers are searched last to first, so a later layer wins when two hold the same id.
        for (int i = objectLayers.size() - 1; i >= 0; i--)
        {
            SpriteManager layer = (SpriteManager)objectLayers.elementAt(i);
            for (int q = 0; q < layer.objects.size(); q++)
            {
                Widget obj = (Widget)layer.objects.elementAt(q);
                if (obj.objectId == objectId) {
                    return obj;
                }
            }
        }
        return null;
    }
    public final Widget findAndShowObject(int objectId, boolean addToVisible)
    {
        if (objectId == 1) {
            return BattleScreen.hero;
        }
        for (int i = objectLayers.size() - 1; i >= 0; i--)
        {
            SpriteManager layer = (SpriteManager)objectLayers.elementAt(i);
            for (int q = 0; q < layer.objects.size(); q++)
            {
                Widget obj = (Widget)layer.objects.elementAt(q);
                if (obj.objectId == objectId)
                {
                    // The object is added to its layer's visible list only if it is not already
                    // there, whatever the view rectangle says.
                    if ((addToVisible) && (layer.visible.indexOf(obj) < 0)) {
                        layer.visible.addElement(obj);
                    }
                    return obj;
                }
            }
        }
        return null;
    }
    public final Widget findObjectByName(String targetName) {
        // The hero's name is matched first; in the layers, each object's name must be non-null for
        // the comparison.
        if (targetName.equals(BattleScreen.hero.name)) {
            return BattleScreen.hero;
        }
        for (int i = objectLayers.size() - 1; i >= 0; i--)
        {
            SpriteManager layer = (SpriteManager)objectLayers.elementAt(i);
            for (int q = 0; q < layer.objects.size(); q++)
            {
                Widget obj = (Widget)layer.objects.elementAt(q);
                if (obj.name.equals(targetName))
                {
                    return obj;
                }
            }
        }
        return null;
    }
    public final void markObjectRemoved(int objectId)
    {
        for (int i = objectLayers.size() - 1; i >= 0; i--)
        {
            SpriteManager layer = (SpriteManager)objectLayers.elementAt(i);
            for (int q = 0; q < layer.objects.size(); q++)
            {
                Widget obj = (Widget)layer.objects.elementAt(q);
                // Only the first match in the search order is marked dirty.
                if (obj.objectId == objectId)
                {
                    obj.dirty = true;

                    return;
                }
            }
        }
    }
    public final int getLayerType()
    {
        return 1;
    }
    /**
     * Timer values are kept as strings under the keys "start", "daley", "whileNum", "runNum" and
     * "eventType", which handle reads back. triggerTime is used there as a divisor and must not be
     * 0.
     */
    public final void startTimer(int eventType, int triggerTime, int repeatTimes)
    {
        setFlag(8192);
        EventBus.addListener(this);
        Params params = new Params();
        params.type = 8192;

        params.setParam("start", System.currentTimeMillis() + "");

        params.setParam("daley", triggerTime+"");

        params.setParam("whileNum", repeatTimes+"");

        params.setParam("runNum", "0");

        params.setParam("eventType", eventType+"");
        timers.addElement(params);
    }
    public final void removeTimer(Params params)
    {
        timers.removeElement(params);
    }
    public final void handle(Params event) {
        // With no script, no events are handled, including spawn refills.
        if (this.script == null) {
            return;
        }
        if (event.type == 4096)
        {
            int objId = UiUtil.parseIntOr(event.getParam("objectId"), -1);
            // For each row, the kill count in column 13 goes up when its id matches. Then every
            // row, matched or not, is checked for a refill.
            for (int k = 0; k < this.objectTable.length; k++) {
                if (this.objectTable[k][1] == objId) {
                    this.objectTable[k][13] += 1;
                }
                // A refill needs spawned below the limit and spawned minus killed at most the
                // threshold in column 4. Example: limit 10, spawned 6, killed 3, threshold 3 and
                // batch 5 give 3 <= 3; the batch is capped to the 4 left, so spawned becomes 10.
                if ((this.objectTable[k][14] < this.objectTable[k][2]) && (this.objectTable[k][14] - this.objectTable[k][13] <= this.objectTable[k][4]))
                {
                    int num = this.objectTable[k][8];
                    if (this.objectTable[k][2] - this.objectTable[k][14] < num) {
                        num = this.objectTable[k][2] - this.objectTable[k][14];
                    }
                    this.objectTable[k][14] += num;

                    Vector details = new Vector();
                    details.addElement(this.objectTable[k][1]+"");
                    details.addElement(num+"");

                    TileMapRenderer mapLayer = null;
                    for (int i = 0; i < layers.size(); i++)
                    {
                        if (layers.elementAt(i).toString().equals("bg"))
                        {
                            mapLayer = (TileMapRenderer)layers.elementAt(i);

                            break;
                        }
                    }
                    // With no tile layer, the method returns and the remaining rows are not
                    // checked.
                    if (mapLayer == null) {
                        return;
                    }
                    int areaY = TileMapRenderer.scrollY * tileHeight;

                    int areaHeight = TileMapRenderer.viewRows * tileHeight;

                    int areaX = this.cameraX + GameConfig.screenWidth;
                    if (areaX + 30 > mapPixelWidth) {
                        areaX = mapPixelWidth - 30;
                    }

                    details.addElement(areaX+"");
                    details.addElement(areaY+"");
                    details.addElement(30+"");
                    details.addElement(areaHeight+"");

                    BattleScreen.instance.scatterMonsters(details);
                }
            }
        }
        else if (event.type == 8192)
        {
            // Walks backwards because removeTimer may delete the current entry.
            for (int k = timers.size() - 1; k >= 0; k--)
            {
                Params t = (Params)this.timers.elementAt(k);
                this.timerStart = UiUtil.parseLongOr(t.getParam("start"), 0L);

                this.timerDelay = UiUtil.parseIntOr(t.getParam("daley"), 1000);

                this.timerLoops = UiUtil.parseIntOr(t.getParam("whileNum"), 1);

                this.timerRunCount = UiUtil.parseIntOr(t.getParam("runNum"), 0);
                // Fires once per check, however many periods were missed. Example: delay 1000,
                // started 3500 ms ago, runNum 0: 3 > 0 fires one onTime and sets runNum to 3; with
                // whileNum 3 the timer is then removed.
                if ((int)((System.currentTimeMillis() - this.timerStart) / this.timerDelay) > this.timerRunCount)
                {
                    this.timerEventType = UiUtil.parseIntOr(t.getParam("eventType"), 0);

                    Vector args = new Vector();args.addElement(""+this.timerEventType);

                    this.script.addTask("onTime", args);

                    this.timerRunCount = ((int)((System.currentTimeMillis() - this.timerStart) / this.timerDelay));
                    if (this.timerRunCount >= this.timerLoops) {
                        removeTimer(t); } else {
                        t.setParam("runNum", this.timerRunCount+"");
                    }
                }
            }
        }

    }
    /**
     * Returns the visible list of the first object layer with this mode, or null if no layer has
     * it.
     */
    public final Vector getVisibleObjects(int mode)
    {
        Vector result = null;
        int i = 0;
        while (i < objectLayers.size())
        {
            if ((((SpriteManager)objectLayers.elementAt(i)).mode == mode))
            {
                SpriteManager layer = (SpriteManager)objectLayers.elementAt(i);
                result = layer.visible;
                break;
            }
            i++;
        }
        return result;
    }
    /**
     * Like getVisibleObjects but returns every object of the layer, shown or not.
     */
    public final Vector getAllObjects(int mode)
    {
        Vector result = null;
        int i = 0;
        while (i < objectLayers.size())
        {
            if (((SpriteManager)objectLayers.elementAt(i)).mode == mode)
            {
                SpriteManager layer = (SpriteManager)objectLayers.elementAt(i);
                result = layer.objects;
                break;
            }
            i++;
        }
        return result;
    }
    public final Vector getMonsters()
    {
        return getVisibleObjects(3);
    }
    /**
     * Only monsters currently in the mode-3 visible list are checked against the rectangle.
     */
    public final Vector getMonstersInRect(int x, int y, int width, int height)
    {
        Vector result = new Vector();
        Vector monsters = getMonsters();
        int i = 0;
        while ((monsters != null) && (i < monsters.size()))
        {
            Sprite monster = (Sprite)monsters.elementAt(i);
            if (UiUtil.boxOverlapsRect(monster.getBounds(), x, y, width, height)) {
                result.addElement(monster);
            }
            i++;
        }
        return result;
    }
    public final void addObjectToLayer(int targetType, Widget entity)
    {
        SpriteManager targetLayer = null;
        for (int i = 0; i < objectLayers.size(); i++)
        {
            SpriteManager layer = (SpriteManager)objectLayers.elementAt(i);
            if (layer.mode == targetType)
            {
                targetLayer = layer;
                break;
            }
        }
        // An entity whose mode has no layer is not stored anywhere.
        if (targetLayer == null) {
            return;
        }
        targetLayer.objects.addElement(entity);
        // The entity is shown at once only if its position falls inside the layer's current view
        // rectangle.
        if (UiUtil.pointInRect(entity.getX(), entity.getY(), targetLayer.viewRect.x, targetLayer.viewRect.y,  targetLayer.viewRect.width, targetLayer.viewRect.height)) {
            targetLayer.visible.addElement(entity);
        }
    }
    /**
     * Matches column 0 as a string; createObject reads columns 1 to 5 of the row it returns.
     */
    private final String[] findSkillRow(int rowId) {
        int i = 0;
        String str= rowId+"";
        while (i < ConfigTables.skillTable.length)
        {
            if (ConfigTables.skillTable[i][0].equals(str)) {
                return ConfigTables.skillTable[i];
            }
            i++;
        }
        return null;
    }
    public final TimedTask createObject(int objectId, int configId, int posX, int posY, int floorY, int param)
    {
        String[] rowData = findSkillRow(configId);
        if (rowData == null) {
            return null;
        }
        TimedTask task= null;
        // An existing object with this id is reused if it is a TimedTask; if the cast fails, a new
        // one is made.
        try {
              task= (TimedTask)findObject(objectId);
        }catch (Exception e){
            task= null;
        }
        if (task == null)
        {
            task = new TimedTask();
            task.setAttribute("ResID", rowData[1]);
            task.setAttribute("afile", rowData[2]);
            task.setAttribute("aid", rowData[3]);
            task.init();
            task.objectId = ((short)objectId);
        }
        task.setX(posX);
        task.setY(posY);
        task.setFootHeight(floorY);
        // Column 4 decides how param is used: mode 1 stores it as duration, mode 0 as threshold,
        // any other mode ignores it.
        task.mode = UiUtil.parseIntOr(rowData[4], -1);
        if (task.mode == 1) {
            task.duration = param; } else if (task.mode == 0) {
            task.threshold = param;
        }
        // Column 5 names the target layer mode; if it does not parse, the task is returned but
        // added to no layer.
        addObjectToLayer(UiUtil.parseIntOr(rowData[5], -1), task);
        return task;
    }
    public final void addEffect(Entity entity, int effectType)
    {
        // The effect is kept until updateView finds it finished and removes it.
        effects.addElement(new Transition(effectType));
    }
    /**
     * Saves objects of types 2, 3 and 4 from the mode-3 layer, then the mode-2 layer. Format: an
     * int count, then per object an int type and int id, then type-specific fields. loadObjects
     * must read these in the same order.
     */
    public final void saveObjects() throws IOException {
        /* 创建输出流 */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        Vector monsters = getAllObjects(3);
        Vector savedObjects = new Vector();
        for (int i = 0; (monsters != null) && (i < monsters.size()); i++)
        {
            Widget entity = (Widget)monsters.elementAt(i);
            byte type = entity.type;
            if ((type == 3) || (type == 4) || (type == 2)) {
                savedObjects.addElement(entity);
            }
        }
        Vector objects = getAllObjects(2);
        for (int i = 0; (objects != null) && (i < objects.size()); i++)
        {
            Widget entity = (Widget)objects.elementAt(i);
            byte type = entity.type;
            if ((type == 3) || (type == 4) || (type == 2)) {
                savedObjects.addElement(entity);
            }
        }
        /* 写入已保存对象数量 */
        dos.writeInt(savedObjects.size());
        for (int i = 0; i < savedObjects.size(); i++)
        {
            Widget entity = (Widget)savedObjects.elementAt(i);
            byte type = entity.type;
            dos.writeInt(type);

            dos.writeInt(entity.objectId);
            if (type == 3)
            {
                // Type 3 saves the aid and isOpen properties as UTF strings.
                dos.writeUTF(entity.getProperty("aid"));

                dos.writeUTF(entity.getProperty("isOpen"));
            }
            else if (type == 2)
            {
                dos.writeInt(entity.visible ? 1 : 0);
            }
            else if (type == 4)
            {
                // Type 4 saves resource and file names, x, y, foot height, visibility, then
                // direction, hp and sp.
                dos.writeUTF(((Sprite)entity).resourceName);

                dos.writeUTF(((Sprite)entity).fileName);

                dos.writeInt(entity.getX());

                dos.writeInt(entity.getY());

                dos.writeInt(entity.getFootHeight());

                dos.writeInt(entity.visible ? 1 : 0);
                String directionProp = entity.getProperty("direction");

                String hpProp = entity.getProperty("hp");

                String spProp = entity.getProperty("sp");

                dos.writeUTF(directionProp);

                dos.writeUTF(hpProp);

                dos.writeUTF(spProp);
            }
        }
        dos.flush();
        // An existing record is updated; only if that fails is a new record saved.
        boolean updated = SaveStore.updateRecord(ConfigTables.mapTabKey, baos.toByteArray());
        if (!updated) {
            SaveStore.saveRecord(ConfigTables.mapTabKey, baos.toByteArray());
        }
        dos.close();
        baos.close();
    }
    /**
     * Reads the record written by saveObjects and applies each entry to the object with its id.
     * When no object matches, the entry's fields are still read so the stream stays aligned.
     */
    public final void loadObjects() throws IOException {
        /* 从存储中读取对象数据 */
        byte[] data = SaveStore.loadRecord(ConfigTables.mapTabKey);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);

        DataInputStream dis = new DataInputStream(bais);
        int count = dis.readInt();
        for (int q = 0; q < count; q++)
        {
            int type = dis.readInt();
            // Id 1 resolves to the hero through findObject.
            Widget entity = findObject(dis.readInt());
            if (type == 3)
            {
                if (entity != null) {
                    entity.setAttribute("aid", dis.readUTF());
                    entity.setAttribute("isOpen", dis.readUTF());
                } else {
                    dis.readUTF();
                    dis.readUTF();
                }
            }
            else if (type == 2)
            {
                int visible = dis.readInt();
                if (entity != null) {
                    if (visible == 1) {
                        entity.visible = true;
                    } else {
                        entity.visible = false;
                    }
                }
            }
            else if (type == 4)
            {
                String resourceName = dis.readUTF();
                String fileName = dis.readUTF();
                // A type-4 entry with no matching object gets a new Actor built from the saved
                // names before its fields are applied.
                if (entity == null)
                {
                    entity = new Actor();
                    ((Sprite)entity).resourceName = resourceName;
                    ((Sprite)entity).fileName = fileName;
                    entity.init();
                }
                int x = dis.readInt();
                if (entity != null) {
                    entity.setX(x);
                }
                int y = dis.readInt();
                if (entity != null) {
                    entity.setY(y);
                }
                int height = dis.readInt();
                if (entity != null) {
                    entity.setFootHeight(height);
                }
                int visible = dis.readInt();
                if (entity != null) {
                    entity.visible = (visible == 1);
                }
                if (entity != null)
                {
                    entity.setAttribute("direction", dis.readUTF());

                    entity.setAttribute("hp", dis.readUTF());

                    entity.setAttribute("sp", dis.readUTF());
                }
                else
                {
                    dis.readUTF();
                    dis.readUTF();
                    dis.readUTF();
                }
            }
        }
        dis.close();
        bais.close();
    }
    /**
     * Drops the static tile data and walkability grid and clears every layer and list, so a new
     * load starts empty. objectTable and fieldNames are left as they are.
     */
    public final void clear() {
        scriptName = null;
        script = null;
        walkable = null;
        for (int i = 0; (tileImages != null) && (i < tileImages.length); i++) {
            tileImages[i] = null;
        }
        tileImages = null;

        if (this.timers != null) {
            this.timers.removeAllElements();
        }

        if (this.visibleObjects != null) {
            this.visibleObjects.removeAllElements();
        }
        for (int i = 0; (layers != null) && (i < layers.size()); i++)
        {
            if (layers.elementAt(i).toString().equals("bg"))
            {
                TileMapRenderer mapLayer = (TileMapRenderer)layers.elementAt(i);
                mapLayer.clearTiles();
            }
            else
            {
                SpriteManager layer = (SpriteManager)layers.elementAt(i);
                layer.clear();
            }
        }
        if (layers != null) {
            layers.removeAllElements();
        }
        if (objectLayers != null) {
            objectLayers.removeAllElements();
        }
    }
    /**
     * Turns off enabled on every object in every object layer and on the hero; updateView uses
     * this for the off ticks of a blink.
     */
    public final void hideAllObjects(){
        for (int i = 0; (this.objectLayers != null) && (i < this.objectLayers.size()); i++)
        {
            SpriteManager layer = (SpriteManager)this.objectLayers.elementAt(i);
            for (int j = 0; j < layer.objects.size(); j++)
            {
                Widget entity = (Widget)layer.objects.elementAt(j);
                entity.enabled = false;
            }
        }
        BattleScreen.hero.enabled = false;
    }
    public final void showAllObjects(){
        for (int i = 0; (this.objectLayers != null) && (i < this.objectLayers.size()); i++)
        {
            SpriteManager layer = (SpriteManager)this.objectLayers.elementAt(i);
            for (int j = 0; j < layer.objects.size(); j++)
            {
                Widget entity = (Widget)layer.objects.elementAt(j);
                entity.enabled = true;
            }
        }
        BattleScreen.hero.enabled = true;
    }
    /**
     * Classifies a pixel box against the walkability grid: 0 means every covered tile is walkable,
     * 1 means a blocked tile, and 2 to 5 mean the box leaves the map on the left, top, right or
     * bottom. Here x and y hold the box origin. For example, with 16-pixel tiles, a box at x=20
     * that is 30 wide covers tile columns 1 to 3.
     */
    public static final int checkCollision(Bounds box)
    {
                // 计算目标矩形覆盖的tile索引

        int leftTile = box.x / tileWidth;

        int topTile = box.y / tileHeight;

        // The right and bottom edges are inclusive, so a box ending exactly on a tile edge also
        // counts the next tile: x=0 and width 16 with 16-pixel tiles give rightTile 1.
        int rightTile = (box.x + box.width) / tileWidth;

        int bottomTile = (box.y + box.height) / tileHeight;
        // Integer division rounds toward zero, so x=-5 still gives tile 0; only x at or below
        // -tileWidth returns 2.
        if (leftTile < 0) {
            return 2;
        }
        if (topTile < 0) {
            return 3;
        }
        if (rightTile >= mapCols) {
            return 4;
        }
        if (bottomTile >= mapRows) {
            return 5;
        }
        // The bounds checks come first so walkable is never indexed outside the grid.
        for (int x = leftTile; x <= rightTile; x++) {
            for (int y = topTile; y <= bottomTile; y++)
            {
                if (!walkable[y][x]) {
                    return 1;
                }
            }
        }
        return 0;
    }
    /**
     * Divides before multiplying. Example: cameraX 100, hero speed 4 and oppositeSpeed 1 give 100
     * - 25 = 75. The hero's speed must not be 0.
     */
    private final int getLayerOffsetX(SpriteManager layer){
        return this.cameraX - this.cameraX / BattleScreen.hero.speed * layer.oppositeSpeed;
    }
    private final int getLayerOffsetY(SpriteManager layer) {
        return this.cameraY - this.cameraY / BattleScreen.hero.speed * layer.oppositeSpeed;
    }
    /**
     * paint then calls drawFlash once per frame in the mode-3 slot until flashCounter passes
     * duration.
     */
    public final void startFlash(int duration, int color1, int color2, boolean withSpecialAttack) {
        flashWithSpecialAttack = withSpecialAttack;
        flashing = true;
        flashDuration = duration;
        flashCounter = 0;
        flashColor1 = color1;
        flashColor2 = color2;
    }
    private final void drawFlash(Graphics g)
    {
        // Colours alternate each frame. Drawing happens at counts 0 to duration, so duration 3
        // gives four frames: colour 1, 2, 1, 2.
        if (flashCounter % 2 == 0) {
            g.setColor(flashColor1);

        } else {
            g.setColor(flashColor2);

        }
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (flashWithSpecialAttack)
        {
            BattleScreen.instance.specialAttackSprite.paint(g, 0, 0);
        }
        flashCounter++;
        if (flashCounter > flashDuration)
        {
            flashing = false;
        }
    }
    /**
     * Pauses the current action of every visible monster except target for the given duration.
     * Only the first mode-3 layer is used, and its entries must be MapObjects.
     */
    public final void stopMonstersExcept(int duration, Entity target){
        SpriteManager monsterLayer = null;

        int layerIdx = 0;
        while (layerIdx < objectLayers.size())
        {
            if (((SpriteManager)objectLayers.elementAt(layerIdx)).mode == 3)
            {
                monsterLayer = (SpriteManager)objectLayers.elementAt(layerIdx);
                break;
            }
            layerIdx++;
        }
        if (monsterLayer == null) {
            return;
        }
        for (int i = 0; i < monsterLayer.visible.size(); i++)
        {
            MapObject entity = (MapObject)monsterLayer.visible.elementAt(i);
            if (entity != target)
            {
                entity.getAction(entity.getActionId()).pauseFor(duration);
            }
        }
    }
    /**
     * Example: 4 steps and amplitude 5 give Y offsets -5, +5, -5, +5, then swaying ends and
     * updateView stops adding the offset.
     */
    private final void updateSway() {
        switch (this.swayStep % 2)
        {
            case 0:
                this.swayOffsetY = (-this.swayAmplitude);
                break;
            case 1:
                this.swayOffsetY = this.swayAmplitude;
                break;
        }
        this.swayStep += 1;
        if (this.swayStep >= this.swaySteps) {
            this.swaying = false;
        }
    }
    public final void startSway(int steps, int amplitude) {
        this.swaying = true;
        this.swayOffsetX = 0;
        this.swayOffsetY = 0;
        this.swayStep = 0;
        this.swaySteps = steps;
        this.swayAmplitude = amplitude;
    }
    /**
     * interval must be positive, since updateView divides by it on every tick.
     */
    public final void startTimedRepeat(int repeatTimes, int interval) {
        timedRunning = true;
        timedRepeat = repeatTimes;
        timedTicks = 0;
        timedInterval = interval;
    }
	/*自定义变量*/
	public final void setAttribute(String varName,String varValue){
		// Only dropFlyType is recognised; other names are ignored, and a value that does not parse
		// becomes 0.
		if("dropFlyType".equals(varName))
    	{
    		this.dropFlyType=UiUtil.parseIntOr(varValue,0);
    	}
	}
	public final void resetDropType(){
        this.dropFlyType =0;
    }

}
