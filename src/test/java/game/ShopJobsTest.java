/*
 * Drives the in-game menu opened with the left soft key, and the screens behind its entries,
 * through real key presses and taps on the running game. menuEntry brings each test to a fresh
 * in-play state with no dialogs, opens the menu and picks an entry by digit. The tests then check
 * hero fields (money, items, equipment, achievements) against the prices and rules of the weapon,
 * blessing, achievement, silver shop and mall screens, including the cases where money or payment
 * is missing.
 */
package game;

import static org.junit.Assert.*;

import java.util.Random;

import m.Main;
import org.junit.Test;
import org.junit.runner.RunWith;
import uc.payment.PayPlatform;

/** The in-game menu and the screens it opens: character, blessing, achievements, shops. */
@RunWith(MidletRunner.class)
public class ShopJobsTest {
    static final int LEFT = -6, RIGHT = -7;

    /** A game in play with no dialog open, the in-game menu open on it and its entry picked. */
    private static Dialog menuEntry(int digit) throws Exception {
        // Play.inGame closes any open dialog, so the menu opened next is the oldest and only
        // dialog.
        BattleScreen game = Play.inGame();
        Play.press(LEFT);
        assertTrue(game.getOldestDialog() instanceof OptionMenu);
        // Digit 0 leaves the menu open with nothing picked. Any other digit is sent as its key
        // code, '0' + digit.
        if (digit != 0) {
            Play.press('0' + digit);
        }
        return Play.topDialog();
    }

    @Test
    public void inGameMenuShowsNineEntriesAndATapOutsideClosesIt() throws Exception {
        OptionMenu menu = (OptionMenu) menuEntry(0);
        assertEquals(9, menu.itemCount);
        assertEquals("5\u5546\u57ce", ((Label) menu.items.elementAt(4)).text);
        // The key '4' opens a ShopScreen over the menu, and the right soft key comes back to the
        // same menu.
        Play.press('4');
        assertTrue(Play.topDialog() instanceof ShopScreen);
        Play.press(RIGHT);
        assertSame(menu, Play.topDialog());
        Play.tap(2, 2); // mistake: outside the box
        assertEquals(0, Main.canvas.currentScreen.getDialogCount());
    }

    @Test
    public void characterScreenSwitchesAndEquipsAWeaponWithinTheList() throws Exception {
        Play.inGame();
        Hero hero = BattleScreen.hero;
        // Gives the hero a second weapon, id "2", so the list has more than one entry to switch
        // between.
        hero.addItem(UiUtil.loadEntity(3, "2"));
        WeaponBlessScreen screen = (WeaponBlessScreen) menuEntry(1);
        assertEquals(3, screen.mode);
        assertEquals("1", screen.currentWeapon.id);
        Play.press('4'); // mistake: no weapon before the first
        assertEquals(0, screen.weaponIndex);
        // The second press checks that moving right stops within the list and still leaves weapon
        // "2" current.
        Play.press('6');
        Play.press('6');
        assertEquals("2", screen.currentWeapon.id);
        // The left soft key equips the weapon shown, which then appears as equippedArmor.
        Play.press(LEFT);
        assertEquals("2", hero.equippedArmor.id);
        assertEquals("\u88c5\u5907\u6210\u529f", screen.notice);
    }

    @Test
    public void blessingPaysOnceAndARerollFailureKeepsTheOldAttribute() throws Exception {
        Play.inGame();
        Hero hero = BattleScreen.hero;
        hero.money = 50; // mistake: too little silver
        WeaponBlessScreen screen = (WeaponBlessScreen) menuEntry(2);
        assertEquals(4, screen.mode);
        assertEquals(100, screen.cost.price);
        Play.press(LEFT);
        // With 50 silver against a price of 100, the left soft key leaves the screen waiting on
        // pendingAction 3. The right soft key then dismisses it and no money is taken.
        assertEquals(3, screen.pendingAction);
        Play.press(RIGHT);
        Play.frames(3);
        assertEquals(50, hero.money);
        hero.money = 1000;
        Equipment weapon = screen.currentWeapon;
        // Puts a known attribute in slot 0, so a failed reroll can be seen to leave it unchanged.
        weapon.setExtraAttr(0, "addAp", 3);
        UiUtil.random = new Random(18); // first roll 96: fails the 75% chance
        Play.press(LEFT);
        Play.press(LEFT);
        Play.frames(3);
        // Goes back to an unseeded generator, so later rolls are not tied to seed 18.
        UiUtil.random = new Random();
        // A failed blessing still costs its price: 1000 - 100 = 900.
        assertEquals(900, hero.money);
        assertEquals("\u7948\u798f\u5931\u8d25", screen.notice);
        assertEquals("addAp", screen.currentWeapon.extraAttrs[0][0]);
    }

    @Test
    public void blessingChargesTheSlotPickedAfterAWeaponChangeOrATap() throws Exception {
        Play.inGame();
        Hero hero = BattleScreen.hero;
        // Cuts the inventory down to its first item and equips it, so the weapon list is that item
        // and weapon "2".
        hero.items.setSize(1);
        hero.equip((Equipment) hero.items.elementAt(0));
        hero.addItem(UiUtil.loadEntity(3, "2"));
        hero.money = 1000;
        WeaponBlessScreen screen = (WeaponBlessScreen) menuEntry(2);
        // '8' moves the selection to the second slot before the weapon changes.
        Play.press('8');
        Play.press('6'); // the next weapon starts again on the first slot
        assertEquals(0, screen.selectedIndex);
        Play.press(LEFT);
        Play.press(LEFT);
        Play.frames(3);
        assertEquals(900, hero.money);
        Play.press(LEFT); // closes the result
        // listTop + 1.5 rows of textHeight lands in the middle of the second row.
        Play.tap(GameConfig.panelX + 30, screen.listTop + screen.textHeight * 3 / 2); // the second slot
        assertEquals(1, screen.selectedIndex);
        Play.press(LEFT);
        Play.press(LEFT);
        Play.frames(3);
        // The second slot costs 200 here: 900 - 200 = 700, while the first slot cost 100.
        assertEquals(700, hero.money);
    }

    @Test
    public void blessedAttributesStayWithinTheirTableBounds() throws Exception {
        Play.inGame();
        // attributeex row i: randMin 1, randMax 5 + i
        java.util.List names = java.util.Arrays.asList(new String[] {"stolenHp", "addAp", "addDp",
            "hpSpeed", "hpMaxAdd", "ignoreDp", "igonreAp", "addCoin"});
        Equipment weapon = (Equipment) UiUtil.loadEntity(3, "1");
        for (int i = 0; i < 40; i++) {
            weapon.removeExtraAttr(2);
            // Slot 2 is cleared before each roll, so every roll fills it anew. The name has to be
            // one of the eight rows, and the value has to lie between 1 and 5 + row, for example 1
            // to 6 for addAp.
            assertTrue(RandomEvent.rollRandomEvent(weapon, 2));
            int row = names.indexOf(weapon.extraAttrs[2][0]);
            int value = Integer.parseInt(weapon.extraAttrs[2][1]);
            assertTrue(row >= 0 && value >= 1 && value <= 5 + row);
        }
    }

    @Test
    public void achievementsListTheTableAndMoneyUnlocksItsOwn() throws Exception {
        Play.inGame();
        Hero hero = BattleScreen.hero;
        TaskPanel panel = (TaskPanel) menuEntry(3);
        assertEquals(9, panel.taskCount);
        for (int i = 0; i < 6; i++) {
            // Six presses of '8' move from the first task to the one at index 6.
            Play.press('8');
        }
        assertEquals("\u5bcc\u7532\u4e00\u65b9", panel.selectedTask.name);
        hero.achievements[6] = 0;
        hero.money = 2950;
        // 2950 + 100 = 3050 unlocks achievement 6. Its award of 100 brings the total to 3150.
        hero.addMoney(100);
        assertTrue(hero.hasAchievement(6));
        assertEquals(3150, hero.money); // 3050 and the award of 100
        hero.unlockAchievement(9); // mistake: no such achievement
        assertFalse(hero.hasAchievement(9));
        Play.press(RIGHT);
        assertTrue(Play.topDialog() instanceof OptionMenu);
    }

    @Test
    public void silverShopChargesPriceTimesQuantityAndOffersSilverWhenShort() throws Exception {
        Play.inGame();
        Hero hero = BattleScreen.hero;
        hero.money = 2000;
        int damage = hero.baseDamage;
        ShopScreen shop = (ShopScreen) menuEntry(4);
        assertEquals(2, shop.kind);
        assertEquals(6, shop.itemCount);
        Play.press(LEFT);
        OptionMenu popup = (OptionMenu) Play.topDialog();
        Play.press('6');
        Play.press('6');
        // Each '6' raises the quantity by one, from 1 to 3. At 500 each the total is 1500.
        assertEquals(3, popup.quantity);
        assertEquals(1500, shop.totalPrice);
        Play.press(LEFT);
        assertEquals(500, hero.money);
        // Three units add 30 to baseDamage.
        assertEquals(damage + 30, hero.baseDamage);
        Play.press(LEFT); // closes the message
        hero.money = 100; // mistake: too little silver offers the 20000-silver payment
        Play.press(LEFT);
        Play.press(LEFT);
        Play.frames(5);
        // The payment offer sets payType 3 and leaves money at 100. The shop stays on top once the
        // offer closes.
        assertEquals(3, RewardDispatch.payType);
        assertEquals(100, hero.money);
        assertSame(shop, Play.topDialog());
    }

    @Test
    public void mallOpensFromMenuSoftKeyAndZeroAndPaysOnlyWhenPaid() throws Exception {
        Play.inGame();
        Hero hero = BattleScreen.hero;
        ShopScreen mall = (ShopScreen) menuEntry(5);
        assertEquals(1, mall.kind);
        assertEquals(4, mall.itemCount);
        // The same mall opens three ways: menu entry 5, the right soft key during play, and the
        // key '0'.
        Play.inGame();
        Play.press(RIGHT);
        assertEquals(1, ((ShopScreen) Play.topDialog()).kind);
        Play.inGame();
        Play.press('0');
        mall = (ShopScreen) Play.topDialog();
        assertEquals(1, mall.kind);
        hero.money = 0;
        hero.angry = false;
        hero.instantReady = false;
        hero.items.setSize(1);
        // Marks achievement 6 as held, so the paid silver adds no award of 100 and stays at
        // exactly 20000.
        hero.achievements[6] = 1;
        for (int slot = 0; slot < 4; slot++) {
            buy(mall, slot);
        }
        // Without payment none of the four slots gives money, the item "4", angry or instantReady.
        assertEquals(0, hero.money);
        assertFalse(hero.hasItem("4") || hero.angry || hero.instantReady);
        PayPlatform.setPaid(true);
        try {
            for (int slot = 0; slot < 4; slot++) {
                buy(mall, slot);
            }
        } finally {
            // Clears the paid flag even if a purchase fails, so other tests see unpaid purchases.
            PayPlatform.setPaid(false);
        }
        assertEquals(20000, hero.money);
        assertTrue(hero.hasItem("4"));
        assertTrue(hero.angry);
        assertTrue(hero.instantReady);
    }

    private static void buy(ShopScreen mall, int slot) throws Exception {
        // Sets the static selection directly instead of moving to the slot with keys.
        ShopScreen.selectedItem = slot;
        Play.press(LEFT);
        Play.frames(5);
        // A paid purchase may leave a result MessageBox on top. It is closed so the mall check
        // holds in both cases.
        if (Play.topDialog() instanceof MessageBox) {
            Play.press(RIGHT); // the payment result box
        }
        assertSame(mall, Play.topDialog());
    }
}
