package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import m.Main;

/**
 * Level progress: the row of the level being played, read from the level table, and the highest
 * unlocked level and the saved game's level, kept in the save store under
 * ConfigTables.levelTabKey. Clearing a level unlocks the next one.
 */
public final class SaveData {
	public int level;
	public int prevLevel;         // previous level, for the left arrow of the level page
	public int nextLevel;         // next level, for the right arrow of the level page
	public int mapId;             // map the level starts on
	public int firstMapId;        // first map of the level, cell 0 of the map panel
	public int mapCount;          // maps in the level, the last one being the boss room
	public String title;          // title image
	public String levelName;      // level name
	public String goalText;       // goal text
	public String description;

	/**
	 * New game and continue both start the level in the slot on its first map.
	 */
	public final void load(int slot) {
		loadLevelConfig(slot);
	}

	/**
	 * Reads the row whose "level" column is lv; a missing row leaves the fields as they are.
	 */
	public final void loadLevelConfig(int lv) {
		// A single condition, column "level" equal to lv. Row 0 of the result holds the column
		// names and row 1 the matching row.
		String[][] cons = { { "level", "", "=", "" + lv, "", "" } };
		Vector rows = UiUtil.loadIndexedTable(ConfigTables.levelTablePath, cons, 1);
		// Fewer than two rows means no row matched, so the previous level stays loaded.
		if (rows == null || rows.size() <= 1) {
			return;
		}
		String[] names = (String[]) rows.elementAt(0);
		String[] values = (String[]) rows.elementAt(1);
		// Columns are matched by name, so their order in the table does not matter. Unknown
		// columns are skipped.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals("title")) {
				title = values[i];
			} else if (names[i].equals("background")) {
				levelName = values[i];
			} else if (names[i].equals("music")) {
				goalText = values[i];
			} else if (names[i].equals("description")) {
				description = values[i];
			} else if (names[i].equals("mapId")) {
				// The current value is passed as the fallback for a cell that does not parse.
				mapId = UiUtil.parseIntOr(values[i], mapId);
			} else if (names[i].equals("firstMapId")) {
				firstMapId = UiUtil.parseIntOr(values[i], firstMapId);
			} else if (names[i].equals("mapCount")) {
				mapCount = UiUtil.parseIntOr(values[i], mapCount);
			}
		}
		level = lv;
		// There is no range check here. On level 1 prevLevel is 0.
		prevLevel = lv - 1;
		nextLevel = lv + 1;
	}

	/**
	 * The highest unlocked level; level 1 is always open.
	 */
	public static final int readSavedLevel() {
		return readLevels()[0];
	}

	/**
	 * The level the saved game is on, kept beside the unlocked level; continue plays it.
	 */
	public static final int readPlayedLevel() {
		return readLevels()[1];
	}

	private static int[] readLevels() {
		// Both default to 1. A missing record ends up in the catch with {1, 1}. A record of only 4
		// bytes keeps its first int and leaves the played level at 1.
		int[] levels = { 1, 1 };
		SaveStore.openStore();
		byte[] data = SaveStore.loadRecord(ConfigTables.levelTabKey);
		// The store is closed before parsing, so a bad record cannot leave it open.
		SaveStore.closeStore();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			levels[0] = in.readInt();
			levels[1] = in.readInt();
		} catch (Exception e) {
		}
		return levels;
	}

	private static void writeLevels(int unlocked, int played) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			// Record layout is two big-endian ints, 8 bytes: unlocked then played. Unlocked 3 with
			// played 2 is 00 00 00 03 00 00 00 02.
			out.writeInt(unlocked);
			out.writeInt(played);
			SaveStore.openStore();
			// Update first. When the record is not there, the save creates it.
			if (!SaveStore.updateRecord(ConfigTables.levelTabKey, baos.toByteArray())) {
				SaveStore.saveRecord(ConfigTables.levelTabKey, baos.toByteArray());
			}
			SaveStore.closeStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Script "passLevel": the next level is unlocked, unless it already is.
	 */
	public final void onLevelPassed() {
		int[] levels = readLevels();
		// This only ever raises the unlocked level, so replaying an earlier level never lowers it.
		// The played level is written back unchanged.
		if (nextLevel > levels[0]) {
			writeLevels(nextLevel, levels[1]);
		}
	}

	/**
	 * BattleScreen.saveGame: the level being played is saved with the game.
	 */
	public final void onGameSaved() {
		// The unlocked level is read back so that only the played level changes.
		writeLevels(readSavedLevel(), level);
	}

	/**
	 * Script "lostLevel": the level is played again from its first map.
	 */
	public final void onLevelLost() {
		loadLevelConfig(level);
	}

	/**
	 * The result screen of a won level: the next level is unlocked, the game saved, and the level
	 * page opens on the next level.
	 */
	public final void onStageCleared() {
		// Unlock first, because the save reads the unlocked level back from the store.
		onLevelPassed();
		// Past level 10 nothing more is loaded, and the page stays on the cleared level.
		if (level < 10) {
			loadLevelConfig(nextLevel);
		}
		// The next level is loaded before this save, so the saved played level is the next one.
		BattleScreen.instance.saveGame();
		showPage();
	}

	/**
	 * The result screen of a lost level: the game is saved and the level page opens on the same
	 * level.
	 */
	public final void onStageFailed() {
		onLevelLost();
		BattleScreen.instance.saveGame();
		showPage();
	}

	/**
	 * The level page opens on the menu, which takes the finished battle's place: a level starts
	 * from there in a new battle, after the old one has dropped its hero.
	 */
	private void showPage() {
		MenuScene menu = new MenuScene(true);
		menu.pushDialog(new PageView(this));
		Main.canvas.setScreen(menu);
	}

	/**
	 * Starts the chosen level in a new battle, from the save when fromSave is set and a save
	 * exists, otherwise as a new game.
	 */
	public final void startLevel(boolean fromSave) {
		BattleScreen battle = new BattleScreen();
		// A new game whenever fromSave is false or no save exists.
		battle.startGame(!fromSave || !UiUtil.hasSavedGame());
		Main.canvas.setScreen(battle);
	}
}
