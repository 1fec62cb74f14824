/*
 * Checks the data layer against the shipped resources: indexed table queries, the record store,
 * sprite animation files, palette-shifted PNG loading, the reference-counted resource cache,
 * sprite reload and copy, and the clock renderer. Each test calls the game classes directly, with
 * no battle running.
 */
package game;

import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The parsers and stores the jobs rest on, on the resources the project ships. */
@RunWith(MidletRunner.class)
public class DataRulesTest {
    /**
     * A condition row holds the column, the operator and the value at indexes 0, 2 and 3, with the
     * other three slots empty. The result's first element is the header of column names, so a
     * query with no match still has size 1.
     */
    private static Vector query(String table, String column, String op, String value) {
        String[][] cond = {{column, "", op, value, "", ""}};
        return UiUtil.loadIndexedTable(table, cond, 1);
    }

    /**
     * Looks name up in the header row and returns that column of the given row, or null when the
     * table has no such column.
     */
    private static String column(Vector rows, int row, String name) {
        String[] names = (String[]) rows.elementAt(0);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return ((String[]) rows.elementAt(row))[i];
            }
        }
        return null;
    }

    @Test
    public void tableQueriesFindHitsMissesAndSeveralRows() {
        Vector hit = query(ConfigTables.monsterTablePath, "objectId", "=", "2");
        // The header plus one matching row.
        assertEquals(2, hit.size());
        assertEquals("弓手", column(hit, 1, "name"));
        // Only the header for an objectId with no rows.
        assertEquals(1, query(ConfigTables.monsterTablePath, "objectId", "=", "9").size());
        Vector above = query(ConfigTables.equipTablePath, "id", ">", "2");
        // The header, then ids 3 and 4, the ones above 2.
        assertEquals(3, above.size());
        assertEquals("3", column(above, 1, "id"));
        assertEquals("4", column(above, 2, "id"));
        // Drops: potions (type 5) whose takeWay has the drop bit 4.
        String[][] drops = {{"type", "", "=", "5", "", ""}, {"takeWay", "", "&", "4", "", ""}};
        Vector rows = UiUtil.loadIndexedTable(ConfigTables.drugTablePath, drops, -1);
        assertEquals(4, rows.size());
        assertEquals("3", column(rows, 3, "id"));
        Vector record = UiUtil.readRecord(ConfigTables.monsterTablePath, "3");
        assertEquals("山大王", ((String[]) record.elementAt(1))[1]);
        // Unlike a query, readRecord gives an empty Vector with no header for a missing key.
        assertEquals(0, UiUtil.readRecord(ConfigTables.monsterTablePath, "9").size());
    }

    @Test
    public void saveStoreUpdatesAndFindsRecordsByKey() {
        SaveStore.openStore();
        try {
            assertTrue(SaveStore.saveRecord("testrecord", new byte[] {1, 2}));
            // Saving a key that exists overwrites it, and updateRecord on an absent key reports
            // false.
            assertTrue(SaveStore.saveRecord("testrecord", new byte[] {3, 4, 5}));
            assertFalse(SaveStore.updateRecord("norecord", new byte[] {9}));
            assertNull(SaveStore.loadRecord("norecord"));
            SaveStore.closeStore();
            // Closing and reopening shows the later value was stored by the store itself.
            SaveStore.openStore();
            assertArrayEquals(new byte[] {3, 4, 5}, SaveStore.loadRecord("testrecord"));
        } finally {
            SaveStore.closeStore();
        }
    }

    @Test
    public void animationsHoldTheFramesTheCodeCountsOn() {
        SpriteAnimator opening = new SpriteAnimator(SpriteAnimator.load("kaichangdonghua", false), null);
        int frames = opening.getFrameCount();
        assertTrue(frames > 1);
        for (int i = 1; i < frames; i++) {
            opening.nextFrame();
        }
        // Stepping frames-1 times reaches the last frame; one more step wraps to 0 and counts a
        // loop.
        assertEquals(frames - 1, opening.frameIndex);
        opening.nextFrame();
        assertEquals(0, opening.frameIndex);
        assertEquals(1, opening.loopCount);
        SpriteAnimator digits = new SpriteAnimator(SpriteAnimator.load("ahuixue", false), null);
        assertEquals(11, digits.getFrameCount());
        digits.setFrameIndex(10);
        // Frame 10, the last of 11, has to map to a valid track.
        assertTrue(digits.getSpriteIndex() >= 0 && digits.getSpriteIndex() < digits.spriteData.trackCount);
        SpriteAnimator hero = new SpriteAnimator(SpriteAnimator.load("zhujue", false), null);
        assertTrue(hero.selectAction(71));
        assertEquals(3, hero.getFrameCount());
        assertFalse(hero.selectAction(999));
        assertEquals(1, hero.getActionId());
        assertNull(SpriteAnimator.load("nosuchfile", false));
    }

    @Test
    public void loadShiftedRecoloursThePaletteWithValidCrc() throws Exception {
        Image red = Image.createImage("/res/guaiwu100_.png");
        assertEquals(0xC03030, pixel(red));
        // A shift of 120 turns the red palette colour 0xC03030 into green 0x30C030, and 240 turns
        // it into blue, a hue turn by those degrees.
        Image green = PngImage.loadShifted("/res/guaiwu100_.png", 120);
        assertEquals(red.getWidth(), green.getWidth());
        assertEquals(0x30C030, pixel(green));
        assertEquals(0x3030C0, pixel(PngImage.loadShifted("/res/guaiwu100_.png", 240)));
        // Greys keep their colour. A stale PLTE CRC would fail to decode (crc corruption).
        assertEquals(0x808080, pixel(PngImage.loadShifted("/res/ui_npc1.png", 120)));
    }

    @Test
    public void cacheDropsAClipWhenItsLastReferenceIsGivenBack() {
        // As SoundPlayer stores a clip: its resource id is its cache key.
        MidiClip clip = new MidiClip();
        clip.resourceId = "testclip";
        ResourceCache.getInstance().addResource("testclip", clip);
        // Giving back the only reference returns the clip and removes it from the cache.
        assertSame(clip, ResourceCache.getInstance().releaseResource("testclip"));
        assertNull(ResourceCache.getInstance().getResource("testclip"));
    }

    @Test
    public void spritesKeepTheirPlaceOverAReloadAndCopiesTheirActionAndReferences() {
        Sprite boss = new Sprite();
        boss.setAttribute("afile", "guaiwu3");
        boss.setAttribute("aid", "533");
        boss.init();
        boss.setX(30);
        boss.setY(40);
        // unload and then init reloads the sprite; the coordinates set before have to survive.
        boss.unload();
        boss.init();
        assertEquals(30, boss.getX());
        assertEquals(40, boss.getY());
        ReferenceCounted sheet = ResourceCache.getInstance().getResource(boss.resourceName);
        // Counts taken before the copy, to compare once the copy has unloaded.
        int sheetUsers = sheet.refCount;
        int frameUsers = boss.frameSet.refCount;
        Sprite copy = new Sprite();
        boss.copyTo(copy);
        assertEquals(533, copy.animator.getActionId());
        // The copy gives back, when unloaded, only the references it took.
        copy.unload();
        assertEquals(sheetUsers, sheet.refCount);
        assertEquals(frameUsers, boss.frameSet.refCount);
        ResourceCache.getInstance().releaseResource(boss.resourceName);
        boss.unload();
    }

    @Test
    public void aClockOfOneHourAndNoMinutesDrawsBothSeparators() {
        Image clock = Image.createImage(72, 12);
        // 1:00:05 is "01:00:05", eight 8-pixel glyphs from ui_num2 (drawn gold on white).
        UiUtil.drawTime(clock.getGraphics(), Assets.loadImage("ui_num2"), 3605000L, 0, 0, 8, 11, 1);
        assertEquals(0xE0B040, pixel(clock, 60, 6));
        assertEquals(0xFFFFFF, pixel(clock, 68, 6));
    }

    private static int pixel(Image image) {
        return pixel(image, 0, 0);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so that results compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
