package cymeRel;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cymeRel.menu.MenuScreen;

/** Playing a level, its pause menu and items, checkpoint, complete, failed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameTest {

    /**
     * Runs once. The tests then share one MIDlet and its static GameState in name order, each
     * starting where the last one stopped.
     */
    @BeforeClass
    public static void pastTheTitle() {
        toMainMenu();
    }

    /** Opens a stage the way the world map does (startMap, loading screen, nextMode 2), in hold mode. */
    static LevelScene enter(String map) {
        GameState.startMap = map;
        InfoScreen loading = new InfoScreen(5);
        // nextMode 2 makes the loading screen open a LevelScene for startMap.
        loading.nextMode = 2;
        screen.currentScreen = loading;
        frames(3);
        // In a level, -7 switches between hold (451) and tap (450) controls, so every test starts
        // in hold mode.
        if (GameState.controlsOption != 451) {
            press(-7);
        }
        return (LevelScene) current();
    }

    /** Main menu row 0 (new game): the world map with only map 0 open. */
    static InfoScreen newGame() {
        // A new main menu replaces whatever screen the previous test left open.
        MenuScreen menu = new MenuScreen(0);
        screen.currentScreen = menu;
        frame();
        chooseRow(menu, 0);
        return (InfoScreen) current();
    }

    /** Holds right (and strikes now and then) until the level is left; scripts are fast-forwarded. */
    static void crossLevel(LevelScene lv) {
        // The walk is capped at 600 steps. Leaving the level clears GameState.levelScene, which
        // ends the loop.
        for (int i = 0; i < 600 && GameState.levelScene == lv; i++) {
            // Any screen over the level, and any running script, is dismissed with -7.
            if (current() != lv || lv.scriptRunning) {
                press(-7);
            } else if (i % 7 == 0) {
                press(-5);
            } else {
                hold(-4, 1);
            }
        }
        // One more frame lets the next screen take over.
        frame();
    }

    static int count(LevelScene lv, int type) {
        int n = 0;
        for (Actor a = lv.spriteHead; a != null; a = a.next) {
            if (a.type == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void a_heroMovesFightsAndShootsAsTheLevelRuns() {
        LevelScene lv = enter("map3_01");
        Actor hero = lv.hero;
        assertEquals(300000, lv.timeBudget);
        int t = lv.timeUsed;
        frame();
        // Each frame adds its 50 ms to timeUsed.
        assertEquals(t + 50, lv.timeUsed);

        // hold mode (451): the hero walks while the key is down, stops on release, turns
        assertEquals(451, GameState.controlsOption);
        // -4 is right and -3 is left. In hold mode the velocity is back to 0 once the key is
        // released.
        hold(-4, 10);
        assertTrue(hero.posX.intPart > 20);
        assertEquals(0, hero.velocity.value);
        int x = hero.posX.intPart;
        hold(-3, 3);
        assertTrue(hero.flipped);
        assertTrue(hero.posX.intPart < x);

        // tap mode (450): a tap turns, the next walks, the other way stops, then walks and dashes
        press(-7);
        assertEquals(450, GameState.controlsOption);
        press(-4);
        assertFalse(hero.flipped);
        assertEquals(0, hero.velocity.value);
        press(-4);
        assertEquals(GameState.heroWalkSpeed.value, hero.velocity.value);
        press(-3);
        assertEquals(0, hero.velocity.value);
        press(-3);
        assertTrue(hero.flipped);
        press(-3);
        assertEquals(-GameState.heroWalkSpeed.value, hero.velocity.value);
        press(-3);
        assertEquals(5, hero.state);
        frames(20);

        // facing left, away from the enemies: jump, crouch, dash, strike, shoot
        press(50);
        assertFalse(hero.grounded);
        frames(30);
        assertTrue(hero.grounded);
        press(55);
        assertEquals(1, hero.state);
        frames(30);
        press(51);
        assertEquals(5, hero.state);
        frames(30);
        press(-5);
        assertTrue(hero.state >= 2 && hero.state <= 4);
        frames(30);
        int shots = lv.shotAmmo;
        int grenades = lv.grenadeAmmo;
        press(35);
        assertEquals(shots - 1, lv.shotAmmo);
        frames(30);
        press(48);
        assertEquals(grenades - 1, lv.grenadeAmmo);
        frames(30);

        // walking on: the camera follows, the next spawn comes in reach, the HUD time bar marks the hero
        press(-7);
        int spawned = lv.spawnIndex;
        int soldiers = count(lv, 1);
        hold(-4, 40);
        assertFalse(hero.flipped);
        assertTrue(hero.posX.intPart > 80);
        // The camera follows the hero but never goes past it.
        assertTrue(lv.viewX > 40 && lv.viewX <= hero.posX.intPart);
        assertTrue(lv.spawnIndex > spawned);
        assertEquals(soldiers + 1, count(lv, 1));
        assertTrue(lv.timeBarX > 0);

        // An armed spawn wave brings a soldier in from a screen edge at the hero's height.
        lv.triggerSpawnWave();
        lv.elapsedTime = 200;
        frame();
        Actor edge = find(1);
        assertEquals(soldiers + 2, count(lv, 1));
        // find returns the first soldier in the list, so this check counts on the new one being
        // first.
        assertEquals(hero.posY.intPart - 16, edge.posY.intPart);
    }

    @Test
    public void b_heroJumpsOntoAPlatformAndDropsThrough() {
        LevelScene lv = enter("map0_06");
        // Walks right until the hero is at 100 px or more, dismissing any script along the way.
        for (int i = 0; i < 200 && lv.hero.posX.intPart < 100; i++) {
            if (current() != lv || lv.scriptRunning) {
                press(-7);
            } else {
                hold(-4, 1);
            }
        }
        frames(10);
        press(50);
        frames(40);
        // Standing on the row-5 platform puts y at 5 × 16 − 32 = 48.
        assertEquals(5 * 16 - 32, lv.hero.posY.intPart);
        assertTrue(lv.hero.grounded);
        // Key 56 drops through the platform.
        press(56);
        assertFalse(lv.hero.grounded);
        frames(40);
        // The hero lands on row 7: 7 × 16 − 32 = 80.
        assertEquals(7 * 16 - 32, lv.hero.posY.intPart);
    }

    @Test
    public void c_pauseMenuOpensItsScreensAndQuits() {
        LevelScene lv = enter("map3_01");
        int score = GameState.score;
        int stage = GameState.savedStage[GameState.mapIndex];
        // as if the world map had counted this stage and the level had earned points
        GameState.currentStage[GameState.mapIndex] = stage + 1;
        GameState.score = score + 20;
        // -6 opens the pause menu (mode 1) over the level.
        press(-6);
        MenuScreen pause = (MenuScreen) current();
        assertEquals(1, pause.mode);
        assertSame(lv, pause.parentScreen);
        int t = lv.timeUsed;
        frames(5);
        // While the pause menu is open, level time does not advance.
        assertEquals(t, lv.timeUsed);

        // Pause rows: 0 items (mode 3), 1 options (mode 2), 2 guide. -7 always returns to the
        // pause menu.
        press(-5);
        assertEquals(3, ((MenuScreen) current()).mode);
        press(-7);
        assertSame(pause, current());
        press(-2);
        press(-5);
        assertEquals(2, ((MenuScreen) current()).mode);
        press(-7);
        assertSame(pause, current());
        press(-2);
        press(-5);
        assertEquals(1, ((InfoScreen) current()).mode);
        frame();
        press(-7);
        assertSame(pause, current());
        press(-7);
        assertSame(lv, current());

        // quit to the world map: the level's start values come back
        press(-6);
        press(-1);
        press(-1);
        press(-5);
        assertNull(GameState.levelScene);
        assertEquals(score, GameState.score);
        assertEquals(stage, GameState.currentStage[GameState.mapIndex]);
        frames(3);
        // Mode 6 is the world map.
        assertEquals(6, ((InfoScreen) current()).mode);

        // quit to the main menu
        enter("map3_01");
        press(-6);
        press(-1);
        press(-5);
        assertNull(GameState.levelScene);
        frames(3);
        assertEquals(0, ((MenuScreen) current()).mode);
    }

    @Test
    public void d_itemSlotsAssignKeysAndAnItemSpendsEnergy() {
        LevelScene lv = enter("map0_07");
        // Walks until skill 3 becomes enabled, with energy at 99 at that point.
        for (int i = 0; i < 200 && !GameState.skillEnabled[3]; i++) {
            hold(-4, 1);
        }
        assertEquals(99, lv.energy);

        press(-6);
        press(-5);
        MenuScreen items = (MenuScreen) current();
        assertEquals(3, items.mode);
        // Row 3's item (113) goes to #, the key with Canvas code 35.
        press(-2);
        press(-2);
        press(-2);
        press(35);
        assertEquals(113, GameState.poundSkill);
        // * (42) takes item 113 from #, which is left at -1. 0 (48) keeps 115.
        press(42);
        assertEquals(113, GameState.starSkill);
        assertEquals(-1, GameState.poundSkill);
        assertEquals(115, GameState.zeroSkill);
        press(-7);
        press(-7);
        assertSame(lv, current());

        int sprites = count(lv, 4);
        press(42);
        assertEquals(99 - GameState.skillCost[3], lv.energy);
        assertEquals(8, lv.hero.state);
        // Using item 3 costs skillCost[3] energy, sets hero state 8 and adds ten type-4 actors.
        assertEquals(sprites + 10, count(lv, 4));
        frames(30);
        press(35);
        // # now holds no item, so pressing it spends nothing.
        assertEquals(99 - GameState.skillCost[3], lv.energy);
    }

    @Test
    public void e_checkpointBringsTheHeroBackAfterDeath() throws Exception {
        LevelScene lv = enter("map4_06");
        for (int i = 0; i < 100 && !lv.checkpointReached; i++) {
            hold(-4, 1);
        }
        assertTrue(lv.checkpointReached);
        RecordStore rs = RecordStore.openRecordStore(GameState.midlet.getAppProperty("MIDlet-Name"), true);
        long savedX = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readLong();
        rs.closeRecordStore();
        // x is kept at 10000 per pixel. For example 70 px: (70 + 12) / 16 = 5, the checkpoint's
        // column.
        assertEquals(5, (savedX / 10000 + 12) / 16);

        // the hero walks back and dies (onDefeated, as a hit or a V cell ends it)
        hold(-3, 10);
        // The hero is more than 2 px (20000) back from the checkpoint, so the restore below can be
        // seen.
        assertTrue(lv.hero.posX.value < savedX - 20000);
        lv.hero.onDefeated();
        assertEquals(13, lv.hero.state);
        // 45 frames let the death run out. The checkpoint is then loaded into the same LevelScene.
        frames(45);
        assertSame(lv, current());
        assertSame(lv, GameState.levelScene);
        assertEquals(savedX, lv.hero.posX.value);
        assertEquals(0, lv.hero.state);
    }

    @Test
    public void f_levelCompleteLeadsToTheWorldMapOrTheNextStage() {
        // Mode 6 is the world map.
        assertEquals(6, newGame().mode);
        press(-5);
        frames(3);
        assertEquals("map0_01", GameState.startMap);
        crossLevel((LevelScene) current());
        assertTrue(current() instanceof MessageDialog);
        assertTrue(GameState.levelCleared);
        press(-5);
        frames(3);
        InfoScreen map = (InfoScreen) current();
        assertEquals(6, map.mode);
        // Clearing map 0 opens map 1 and moves the cursor to it.
        assertTrue(GameState.mapOpen[1]);
        assertEquals(1, map.index);

        // map 1 has two stages in its first band: its first leads straight to the second
        press(-5);
        frames(3);
        assertEquals("map1_01", GameState.startMap);
        crossLevel((LevelScene) current());
        assertTrue(current() instanceof MessageDialog);
        press(-5);
        frames(3);
        assertTrue(current() instanceof LevelScene);
        assertEquals("map1_02", GameState.startMap);
    }

    @Test
    public void g_timeOutOrDeathWithoutCheckpointFailsTheLevel() {
        // time out: the level fails one frame after the budget is passed
        LevelScene lv = enter("map1_01");
        lv.timeUsed = lv.timeBudget;
        // This frame pushes timeUsed past the budget, but the level stays until the next one.
        frame();
        assertSame(lv, current());
        frame();
        assertTrue(current() instanceof MessageDialog);
        assertTrue(lv.timedOut);
        assertNull(GameState.levelScene);

        // death with no checkpoint reached, in a stage entered from the world map after earning points
        newGame();
        press(-5);
        frames(3);
        lv = (LevelScene) current();
        // Entering from the world map counts the stage.
        assertEquals(1, GameState.currentStage[0]);
        GameState.score = 40;
        GameState.playerLevel = 3;
        lv.hero.onDefeated();
        frames(45);
        assertTrue(current() instanceof MessageDialog);
        assertNull(GameState.levelScene);
        assertFalse(lv.timedOut);
        // Failing without a checkpoint undoes the stage count and resets score and level.
        assertEquals(0, GameState.currentStage[0]);
        assertEquals(0, GameState.score);
        assertEquals(1, GameState.playerLevel);
        press(-5);
        assertEquals(6, ((InfoScreen) current()).mode);
    }

    @Test
    public void h_liftRunsWhenTheHeroUsesItsCounterweight() {
        LevelScene lv = enter("map3_01");
        Actor lift = null;
        // Walks until the level offers a pending sprite. The extra frame gives it time to appear.
        for (int i = 0; i < 80 && lv.pendingSprite == null; i++) {
            hold(-4, 1);
            frame();
        }
        // No break, so lift ends as the last lift in the list.
        for (Actor a = lv.spriteHead; a != null; a = a.next) {
            if (a.type == 20) {
                lift = a;
            }
        }
        assertNotNull(lv.pendingSprite);
        assertSame(lift, lv.pendingSprite.target);
        int top = lift.posY.intPart;
        press(-5);
        assertEquals(14, lv.hero.state);
        frames(20);
        assertTrue(lift.posY.intPart != top);
    }
}
