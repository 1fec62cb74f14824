/*
 * Drives the running game through key presses, taps and frame steps to check combat: the hero's
 * combo and skills, monster AI and death, chests and drops, weapon mastery, the revive dialog and
 * the damage formula. onMap1 reuses a battle on map 1 that has a living melee monster, or starts
 * one through the menu, and monsterByHero places that monster 20 px above the hero. Each test then
 * sets the fields it needs and steps frames until a condition holds or a frame limit runs out.
 * Hero and monsters are shared between tests, and the damage test restores the stats it changes.
 */
package game;

import static org.junit.Assert.*;

import java.util.Vector;
import m.Main;
import org.junit.Test;
import org.junit.runner.RunWith;
import uc.payment.PayPlatform;

/** Combat: attack combo, charm, special, kill counter, target bar, monster AI, drops, weapon level, death. */
@RunWith(MidletRunner.class)
public class CombatJobsTest {
    /**
     * Key codes handed to the canvas: -6 and -7 are the left and right soft keys, '5' is fire.
     */
    static final int LEFT = -6, RIGHT = -7, FIRE = '5';

    /** A game in play on map 1 with a living monster: the running one, or a new game. */
    private static BattleScreen onMap1() throws Exception {
        BattleScreen game = null;
        if (Main.canvas.currentScreen instanceof BattleScreen && BattleScreen.hero != null) {
            game = Play.inGame();
        }
        // A new game starts if no battle was found, or if it is off map 1, has no living target or
        // its map scene is disabled.
        if (game == null || game.mapScene.mapId != 1 || living(game) == null || !game.mapScene.enabled) {
            // Through the menu, as a player starts a new game: leaving a game releases its hero.
            Main.canvas.setScreen(new MenuScene(true));
            Play.waitScreen(MenuScene.class);
            BattleScreen.loadSlot = 1; // the menu's new game starts at level 1
            game = new BattleScreen();
            game.startGame(true);
            Main.canvas.setScreen(game);
            game = Play.opened(game);
        }
        return game;
    }

    /** A living 山贼, the melee monster of map 1. */
    private static Actor living(BattleScreen game) {
        // Action 4 counts as dying and dirty as already removed, so neither is living; the first
        // match in list order is returned, or null.
        Vector objects = game.mapScene.getMonsters();
        for (int j = 0; j < objects.size(); j++) {
            Object o = objects.elementAt(j);
            if (o instanceof Actor && ((Actor) o).getActionId() != 4 && !((Actor) o).dirty && "\u5c71\u8d3c".equals(((Actor) o).name)) {
                return (Actor) o;
            }
        }
        return null;
    }

    /** A living monster brought 20 px above the hero, at the bottom of the map, out of the others' reach. */
    private static Actor monsterByHero(BattleScreen game) throws Exception {
        Actor monster = living(game);
        BattleScreen.hero.setX(120);
        BattleScreen.hero.setY(300);
        monster.setX(120);
        monster.setY(280);
        // A charm left over from another test would keep it from moving or attacking.
        monster.charmed = false;
        // Full hp keeps an earlier test's damage from letting the hero die during this one.
        BattleScreen.hero.hp = BattleScreen.hero.maxHp;
        idle();
        return monster;
    }

    /** Waits for the hero to stand idle, where keys start moves and skills. */
    private static void idle() throws Exception {
        // At most 20 frames; if the hero is still busy after that, the caller goes on anyway.
        for (int k = 0; k < 20 && BattleScreen.hero.getActionId() != 0; k++) {
            Play.frames(1);
        }
    }

    private static void attackUntil(Actor monster, int hpBelow) throws Exception {
        // At most 40 presses; each press re-places the hero 20 px below the monster and refills
        // its hp, so the monster's moves and blows cannot end the run early. With hpBelow 1 the
        // loop stops once hp reaches 0 or the monster enters action 4.
        for (int i = 0; i < 40 && monster.hp >= hpBelow && monster.getActionId() != 4; i++) {
            BattleScreen.hero.setX(monster.getX());
            BattleScreen.hero.setY(monster.getY() + 20);
            BattleScreen.hero.hp = BattleScreen.hero.maxHp;
            Play.press(FIRE);
        }
    }

    @Test
    public void attackComboHitsTheTargetShowsItsBarAndCountsTheKill() throws Exception {
        BattleScreen game = onMap1();
        Actor monster = monsterByHero(game);
        // A pool this large keeps eight combo hits from killing it.
        monster.hp = monster.maxHp = 100000;
        HeroAttackState combo = (HeroAttackState) BattleScreen.hero.getAction(7);
        int step = 0;
        for (int i = 0; i < 8; i++) {
            Play.press(FIRE);
            // The step index is read after every press and its maximum kept, since its final value
            // alone need not show that a later step was reached.
            step = Math.max(step, combo.stepIndex);
        }
        assertTrue(monster.hp < 100000);
        assertTrue("the combo goes past its first step", step > 0);
        assertSame(monster, game.targetMonster);
        assertTrue(BattleScreen.hero.streak >= 2);
        // One hp left makes the next landed hit the kill.
        monster.hp = 1;
        int wins = BattleScreen.hero.wins;
        attackUntil(monster, 1);
        // Its death frames may already have played out and removed it within the last press.
        assertTrue("it dies", monster.dirty || monster.getActionId() == 4);
        assertEquals("the kill counts (HUD and 初露锋芒)", wins + 1, BattleScreen.hero.wins);
    }

    @Test
    public void charmHoldsTheMonstersAndThenCoolsDown() throws Exception {
        BattleScreen game = onMap1();
        Actor monster = monsterByHero(game);
        Hero hero = BattleScreen.hero;
        // A zero timestamp puts the last use far in the past, so the 30000 cooldown has run out.
        hero.charmSkill.timeStamp = 0;
        assertEquals(30000, hero.charmSkill.coolTime);
        idle();
        Play.press('1');
        for (int i = 0; i < 20 && !monster.charmed; i++) {
            Play.frames(1);
        }
        assertTrue(monster.charmed);
        int x = monster.getX(), y = monster.getY();
        Play.frames(10);
        // Both coordinates unchanged over 10 frames shows the charm holds the monster in place.
        assertTrue(monster.getX() == x && monster.getY() == y);
        // Harmless mistake: charm again during its cooldown.
        long used = hero.charmSkill.timeStamp;
        game.tipQueue.removeAllElements();
        idle();
        Play.press('1');
        // An unchanged timestamp shows that the refused cast did not restart the cooldown.
        assertEquals(used, hero.charmSkill.timeStamp);
        assertTrue(game.tipQueue.contains("\u9b45\u60d1\u8fd8\u5728\u51c6\u5907"));
    }

    @Test
    public void specialNeedsFullRageHitsAroundAndEmptiesIt() throws Exception {
        BattleScreen game = onMap1();
        Actor monster = monsterByHero(game);
        monster.hp = monster.maxHp = 100000;
        Hero hero = BattleScreen.hero;
        // Harmless mistake: the special with too little rage.
        hero.anger = 50;
        game.tipQueue.removeAllElements();
        Play.press('3');
        // The refused special spends no rage.
        assertTrue(hero.anger >= 50);
        assertTrue(game.tipQueue.contains("\u6012\u6c14\u4e0d\u8db3"));
        monster.setX(hero.getX() + 70); // in the special's reach, out of its own: no hit refills the rage
        monster.setY(hero.getY());
        hero.anger = 100;
        idle();
        Play.press('3');
        // The cast empties the rage at once, before its hits land.
        assertEquals(0, hero.anger);
        for (int i = 0; i < 20 && monster.hp == 100000; i++) {
            Play.frames(1);
        }
        // The loss must exceed hero.damage, more than one plain hit of that size.
        assertTrue(100000 - monster.hp > hero.damage);
        // The right skill key, touched where it is drawn, casts the special too.
        hero.anger = 100;
        idle();
        // The tap point comes from the layout fields: the screen's right edge minus a quarter of
        // the key half width and the right margin, and half a key height above the button row.
        Play.tap(GameConfig.screenWidth - game.keyHalfWidth / 4 - game.rightMargin, GameConfig.screenHeight - game.buttonHeight - game.keyHeight / 2);
        assertEquals(0, hero.anger);
    }

    @Test
    public void aBreakableObjectLooksMoreDamagedAsHitsAccumulate() throws Exception {
        BattleScreen game = onMap1();
        Actor monster = living(game);
        // Widget type 9 is created and cast to BreakableObject, then given the npc1 animation,
        // action 501 and 10 hp.
        BreakableObject object = (BreakableObject) Widget.createByType(9);
        object.setAttribute("afile", "npc1");
        object.setAttribute("aid", "501");
        object.init();
        object.hp = 10;
        object.release();
        int[] states = {0, 0, 1, 1, 1, 2, 2, 6, 6}; // after hits 1 to 9: 30, 60 and 80 per cent bring 1, 2, 6
        for (int hit = 0; hit < states.length; hit++) {
            object.onAttack(monster);
            object.release();
            assertEquals("after hit " + (hit + 1), states[hit], object.getActionId());
        }
    }

    @Test
    public void aMonsterTurnsToTheHeroWalksUpHitsItAndDiesLeavingItsDrops() throws Exception {
        BattleScreen game = onMap1();
        Actor monster = monsterByHero(game);
        Hero hero = BattleScreen.hero;
        // 80 px up puts the monster out of reach, so it has to walk toward the hero before it can
        // hit.
        monster.setY(hero.getY() - 80);
        int hp = hero.hp;
        int far = hero.getY() - monster.getY();
        boolean closer = false;
        for (int i = 0; i < 120 && hero.hp >= hp; i++) {
            // closer latches true on any frame where the vertical gap falls below the starting 80
            // px.
            closer |= hero.getY() - monster.getY() < far;
            Play.frames(1);
        }
        assertTrue(closer);
        assertTrue(hero.hp < hp);
        // Killed on its way back to its spawn point (its AI asks for that walk on every tick,
        // the hero being out of reach), it dies once: one kill and one drop.
        monster.setX(40);
        hero.setX(200);
        // With the pair 160 px apart, action 13 is the walk back to the spawn point named in the
        // comment above.
        for (int i = 0; i < 30 && monster.getActionId() != 13; i++) {
            Play.frames(1);
        }
        assertEquals(13, monster.getActionId());
        monster.hp = 1;
        // With no dodge or parry, the single onAttack below lands and kills.
        monster.dodge = monster.parry = 0;
        monster.dropMoney = 60; // its silver drop
        int money = hero.money, wins = hero.wins;
        monster.onAttack(hero);
        // The hero stands on the body so that the silver it drops is picked up within the five
        // frames below.
        hero.setX(monster.getX());
        hero.setY(monster.getY());
        for (int i = 0; i < 10 && !monster.dirty; i++) {
            Play.frames(1);
        }
        assertTrue("its death state plays out", monster.dirty);
        assertEquals(wins + 1, hero.wins);
        Play.frames(5);
        // The expected gain is the 60 dropped plus the armor's addCoin bonus; for an addCoin of 5
        // that is 65 more.
        assertEquals(money + 60 + hero.equippedArmor.addCoin, hero.money);
    }

    @Test
    public void aMonsterKilledAsItsAttackEndsStillDies() throws Exception {
        BattleScreen game = onMap1();
        Actor monster = monsterByHero(game);
        Hero hero = BattleScreen.hero;
        ActorState attack = monster.getAction(7);
        // It attacks the hero until an attack reaches its last frame, whose end asks for idle.
        for (int i = 0; i < 3000 && !(monster.getActionId() == 7 && attack.requestedState == 0); i++) {
            hero.hp = hero.maxHp;
            Thread.sleep(2);
        }
        monster.enabled = false; // held between two frames
        monster.hp = 1;
        monster.dodge = monster.parry = 0;
        int wins = hero.wins;
        monster.onAttack(hero);
        monster.onTick(); // that frame's paint ends the attack after the kill
        monster.enabled = true;
        for (int i = 0; i < 20 && !monster.dirty; i++) {
            Play.frames(1);
        }
        assertTrue("its death state plays out", monster.dirty);
        assertEquals(wins + 1, hero.wins);
    }

    @Test
    public void aChestOpensOnceAndItsDropIsPickedUp() throws Exception {
        BattleScreen game = onMap1();
        // The last BoxTrigger among layer 2's visible objects is used.
        Vector objects = game.mapScene.getVisibleObjects(2);
        BoxTrigger chest = null;
        for (int i = 0; i < objects.size(); i++) {
            chest = objects.elementAt(i) instanceof BoxTrigger ? (BoxTrigger) objects.elementAt(i) : chest;
        }
        assertNotNull(chest);
        // Set back to closed, since the chest is shared with earlier tests.
        chest.isOpen = false;
        Hero hero = BattleScreen.hero;
        hero.setX(chest.getX());
        hero.setY(chest.getY() + 10);
        // Half hp and no rage leave room for an hp or rage potion to show as a change.
        hero.hp = hero.maxHp / 2;
        hero.anger = 0;
        int money = hero.money, items = hero.items.size();
        Play.press(FIRE);
        assertTrue(chest.isOpen);
        Play.frames(3);
        // Silver (88%), a potion (hp or rage) or a weapon, picked up where the hero stands.
        assertTrue(hero.money > money || hero.items.size() != items || hero.hp > hero.maxHp / 2 || hero.anger == 100);
        // Harmless mistake: an open chest gives nothing more.
        money = hero.money;
        assertFalse(chest.canOpen());
        chest.openBox();
        Play.frames(3);
        assertEquals(money, hero.money);
    }

    @Test
    public void dropsArePickedUpWithinThirtyPixels() throws Exception {
        BattleScreen game = onMap1();
        Hero hero = BattleScreen.hero;
        hero.setX(120);
        hero.setY(290);
        int money = hero.money;
        // Type 8 drops silver: 40 at 28 px right and 28 px up, 50 at 60 px right. Only the first
        // is picked up, and 28 px on each axis is about 39.6 px in a straight line, so the reach
        // is measured per axis.
        GameScript.dropItem(8, 40, null, hero.getX() + 28, hero.getY() - 28);
        GameScript.dropItem(8, 50, null, hero.getX() + 60, hero.getY());
        Play.frames(4);
        assertEquals(money + 40 + hero.equippedArmor.addCoin, hero.money);
        // 60 px to the right puts the hero on the second drop; each pickup adds addCoin again,
        // hence 90 plus two bonuses.
        hero.setX(hero.getX() + 60);
        Play.frames(4);
        assertEquals(money + 90 + 2 * hero.equippedArmor.addCoin, hero.money);
        hero.hp = hero.maxHp - 150;
        Consumable potion = new Consumable();
        potion.setAttribute("hp+", "100");
        potion.setAttribute("carttonName", "yaoping");
        // The hp potion (type 5) and entity "2" of kind 3 are both dropped under the hero.
        GameScript.dropItem(5, 1, potion, hero.getX(), hero.getY());
        GameScript.dropItem(3, 1, UiUtil.loadEntity(3, "2"), hero.getX(), hero.getY());
        Play.frames(4);
        assertTrue(hero.hp > hero.maxHp - 150);
        assertTrue(hero.hasItem("2"));
    }

    @Test
    public void weaponProficiencyRaisesTheWeaponLevel() throws Exception {
        BattleScreen game = onMap1();
        Actor monster = monsterByHero(game);
        monster.hp = monster.maxHp = 100000;
        Hero hero = BattleScreen.hero;
        Equipment weapon = hero.equippedArmor;
        // Level 0 and attr 0, recalculated, give a known base damage to compare against.
        weapon.armLv = 0;
        weapon.attr = 0;
        hero.recalcStats();
        // One point short of the need, so the first hit that lands raises the level.
        weapon.masteryLevel = weapon.masteryNeed - 1;
        int damage = hero.damage;
        attackUntil(monster, 100000);
        assertEquals(1, weapon.armLv);
        assertTrue(hero.damage > damage);
        // After the rise the mastery count lies below the new need.
        assertTrue(weapon.masteryNeed > weapon.masteryLevel);
        // Harmless mistake: a weapon at its top level stays there.
        weapon.armLv = weapon.maxLv;
        weapon.masteryLevel = weapon.masteryNeed + 5;
        // onHitEnemy is called directly to add mastery without a fight.
        hero.onHitEnemy();
        assertEquals(weapon.maxLv, weapon.armLv);
    }

    @Test
    public void heroDeathOffersTheReviveUnpaidGoesToTheMenuPaidRevives() throws Exception {
        BattleScreen game = onMap1();
        BattleScreen.hero.die();
        for (int i = 0; i < 40 && game.deathBox == null; i++) {
            Play.frames(1);
        }
        assertSame(game.deathBox, Play.topDialog());
        // Unpaid, the left soft key on the death box leads to the menu.
        Play.press(LEFT);
        assertTrue(Play.waitScreen(MenuScene.class) instanceof MenuScene);

        game = onMap1();
        Hero hero = BattleScreen.hero;
        hero.die();
        for (int i = 0; i < 40 && game.deathBox == null; i++) {
            Play.frames(1);
        }
        // setPaid(true) makes the payment succeed; the finally block turns it back so that later
        // tests see an unpaid platform.
        PayPlatform.setPaid(true);
        try {
            Play.press(LEFT);
            for (int i = 0; i < 60 && Play.topDialog() != RewardDispatch.resultBox; i++) {
                Play.frames(1);
            }
            // The right soft key closes the result box after the paid revive.
            Play.press(RIGHT);
            Play.frames(5);
            assertSame(game, Main.canvas.currentScreen);
            assertEquals(0, hero.getActionId());
            assertEquals(hero.maxHp, hero.hp);
        } finally {
            PayPlatform.setPaid(false);
        }
    }

    @Test
    public void damageFormulaDefenceCritDodgeAndLifesteal() throws Exception {
        BattleScreen game = onMap1();
        Actor monster = monsterByHero(game);
        Hero hero = BattleScreen.hero;
        monster.setY(40); // out of its reach
        // The monster's stats are saved here and put back in the finally block; the hero's are
        // rebuilt by recalcStats and restoreFull.
        int[] kept = {monster.dodge, monster.parry, monster.defence, monster.damage, monster.hit, monster.ignoreDefenceRate};
        monster.hp = monster.maxHp = 100000;
        monster.dodge = monster.parry = 0;
        monster.defence = 10;
        hero.hit = hero.ignoreDefenceRate = hero.lifestealRate = 0;
        try {
            int hurt = hit(monster, hero);
            // Defence 10 comes off first, then 0 to 9 is added: a damage of 50 gives 40 to 49.
            assertTrue(hurt >= hero.damage - 10 && hurt <= hero.damage - 1);
            hero.hit = 100; // a sure critical hit doubles it
            hurt = hit(monster, hero);
            // The critical doubling comes before the random add: a damage of 50 gives 80 to 89.
            assertTrue(hurt >= 2 * (hero.damage - 10) && hurt <= 2 * (hero.damage - 10) + 9);
            hero.hit = 0;
            monster.defence = 100000; // at least 1 gets through
            hurt = hit(monster, hero);
            // Any defence still lets at least 1 through, plus the 0 to 9: 1 to 10.
            assertTrue(hurt >= 1 && hurt <= 10);
            monster.dodge = 100;
            assertEquals(0, hit(monster, hero));
            monster.dodge = 0;
            hero.lifestealRate = 100; // lifesteal
            hero.lifestealHp = 50;
            hero.hp = hero.maxHp - 100;
            hit(monster, hero);
            // A 100 per cent lifesteal rate gives back the full 50 per hit: with a maxHp of 500
            // the hero goes from 400 to 450.
            assertEquals(hero.maxHp - 50, hero.hp);
            // The hero hit: damage - defence, then 0..5 more, and rage +2.
            monster.damage = hero.defence + 20;
            monster.hit = monster.ignoreDefenceRate = 0;
            hero.dodge = hero.parry = 0;
            hero.hp = hero.maxHp;
            int anger = hero.anger;
            hero.onAttack(monster);
            int taken = hero.maxHp - hero.hp;
            // Monster damage 20 above the hero's defence gives 20 plus 0 to 5.
            assertTrue(taken >= 20 && taken <= 25);
            assertEquals(Math.min(100, anger + 2), hero.anger);
        } finally {
            monster.dodge = kept[0];
            monster.parry = kept[1];
            monster.defence = kept[2];
            monster.damage = kept[3];
            monster.hit = kept[4];
            monster.ignoreDefenceRate = kept[5];
            hero.recalcStats();
            hero.restoreFull();
        }
    }

    /**
     * Returns the hp the target lost to one onAttack, 0 when the blow is dodged.
     */
    private static int hit(MapObject target, MapObject attacker) {
        int hp = target.hp;
        target.onAttack(attacker);
        return hp - target.hp;
    }
}
