/*
 * Works through the main menu and what it opens, in method-name order, each test starting from the
 * screen the previous one left. It covers moving and wrapping the selection, new game and continue
 * into the world map, options, guide, about and practice, then the pause menu's item-slot keys.
 * GameState statics carry over between tests, so the order matters: the last test needs the level
 * that practice left running. Recorder subclasses Graphics to capture drawRegion calls, so the row
 * layout can be checked by coordinates.
 */
package cymeRel;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cymeRel.menu.MenuScreen;

/** The main menu and the screens it opens, and the item-slot keys of MenuScreen(3). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {

    /** Keeps the drawRegion calls a paint makes: {srcX, srcY, w, h, transform, x, y}. */
    static class Recorder extends Graphics {
        /**
         * Each entry holds the source rectangle, transform and destination of one drawRegion call;
         * the anchor is dropped.
         */
        List<int[]> regions = new ArrayList<int[]>();

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            regions.add(new int[] {sx, sy, w, h, t, x, y});
        }

        /**
         * Other drawing calls become no-ops, so a paint needs no real surface.
         */
        public void setClip(int x, int y, int w, int h) {}
        public void setColor(int c) {}
        public void setStrokeStyle(int s) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void drawRect(int x, int y, int w, int h) {}
        public void drawLine(int x1, int y1, int x2, int y2) {}
        public void drawImage(Image img, int x, int y, int a) {}
    }

    /** Fire (or a soft key) on the menu: the loading screen, then what it opens. */
    private static void load(int key, int nextMode) {
        // The key stays down for one frame, so the loading screen can be checked before release;
        // two more frames let it open its target.
        screen.keyPressed(key);
        frame();
        InfoScreen loading = (InfoScreen) current();
        assertEquals(InfoScreen.SCREEN_LOADSCREEN, loading.mode);
        assertEquals(nextMode, loading.nextMode);
        screen.keyReleased(key);
        frames(2);
    }

    private static InfoScreen worldMap() {
        InfoScreen map = (InfoScreen) current();
        assertEquals(InfoScreen.SCREEN_WORLD_MAP, map.mode);
        return map;
    }

    private static MenuScreen backToMenu() {
        // -7 leaves the world map, and two frames let the switch to the menu finish.
        press(-7);
        frames(2);
        return (MenuScreen) current();
    }

    @Test
    public void a_mainMenuMovesWrapsChangesSubOptionsAndPaintsTheRows() {
        MenuScreen menu = toMainMenu();
        assertEquals(0, menu.mode);
        assertEquals(7, menu.itemCount);
        // -1 on row 0 wraps to the last of seven rows, and -2 wraps back to 0.
        press(-1);
        assertEquals(6, menu.selectedRow);
        press(-2);
        assertEquals(0, menu.selectedRow);
        // Key 56 also moves down: two steps reach row 2, which has four sub-options.
        press(56);
        press(56);
        assertEquals(2, menu.selectedRow);
        assertEquals(4, menu.subCount);
        // -4 steps the sub-option from 0 to 1 and -3 brings it back. 52 on 0 wraps to 3, and 54 on
        // 3 wraps to 0.
        press(-4);
        assertEquals(1, menu.selectedSub);
        press(-3);
        press(52);
        assertEquals(3, menu.selectedSub);
        press(54);
        assertEquals(0, menu.selectedSub);
        // -7 on the main menu keeps it current.
        press(-7);
        assertSame(menu, current());

        // Each row starts with an 8x16 cap from the menu sprites, the selected row's at x 24.
        Recorder g = new Recorder();
        menu.paint(g);
        int rows = 0;
        int firstY = -1;
        for (int[] r : g.regions) {
            // Caps are matched as 8x16, untransformed, from source x 0 or 24. Row 2 is selected,
            // so the source-24 cap must sit exactly two 18-pixel rows below the first cap.
            if (r[2] == 8 && r[3] == 16 && r[4] == 0 && (r[0] == 0 || r[0] == 24)) {
                if (firstY < 0) {
                    firstY = r[6];
                }
                assertEquals(r[0] == 24, r[6] == firstY + 2 * 18);
                rows++;
            }
        }
        assertEquals(7, rows);
        // Key 50 moves up to row 1, and subCount drops to 0 for a row with no sub-options.
        press(50);
        assertEquals(1, menu.selectedRow);
        assertEquals(0, menu.subCount);
    }

    @Test
    public void b_newGameResetsTheMapStateAndOpensTheWorldMapWithMapZeroOnly() {
        MenuScreen menu = (MenuScreen) current();
        while (menu.selectedRow != 0) {
            press(-1);
        }
        // Row 4's first cell is pushed off by 9999, so the check below shows that a new game sets
        // it back to its starting value.
        int gate = GameState.secondBandLevels[4][0];
        GameState.secondBandLevels[4][0] += 9999;
        GameState.mapOpen[2] = true;
        GameState.mapDone[0] = true;
        GameState.currentStage[1] = 3;
        GameState.mapIndex = 2;
        GameState.lastMapIndex = 2;
        GameState.skillEnabled[0] = true;
        GameState.paused = true;
        GameState.score = 50;
        GameState.playerLevel = 5;
        GameState.map5Unlocked = true;

        // Fire on row 0 goes through the loading screen with nextMode 1 into the world map.
        load(-5, 1);
        InfoScreen map = worldMap();
        assertEquals(0, map.index);
        assertEquals(0, GameState.mapIndex);
        assertEquals(-1, GameState.lastMapIndex);
        for (int i = 0; i < GameState.mapCount; i++) {
            assertEquals(i == 0, GameState.mapOpen[i]);
            assertFalse(GameState.mapDone[i]);
            assertEquals(0, GameState.currentStage[i]);
        }
        assertEquals(gate, GameState.secondBandLevels[4][0]);
        // A new game turns the first four skill flags off and leaves the last two on.
        assertArrayEquals(new boolean[] {false, false, false, false, true, true}, GameState.skillEnabled);
        assertFalse(GameState.paused);
        assertFalse(GameState.map5Unlocked);
        assertEquals(0, GameState.score);
        assertEquals(1, GameState.playerLevel);
        // -2 leaves the world map selection on map 0 while only map 0 is open.
        press(-2);
        assertEquals(0, map.index);
        assertEquals(0, backToMenu().mode);
    }

    @Test
    public void c_continueLoadsRecordFourAndShowsTheWorldMapAsSaved() {
        GameState.mapOpen[1] = true;
        GameState.mapDone[0] = true;
        GameState.currentStage[0] = 2;
        GameState.mapIndex = 1;
        GameState.score = 77;
        GameState.playerLevel = 4;
        // Record 4 is written from these values and the live state is then reset, so whatever the
        // world map shows below must come from the record.
        GameScreen.saveMapState();
        GameScreen.resetMapState();

        MenuScreen menu = (MenuScreen) current();
        press(-2);
        assertEquals(1, menu.selectedRow);
        load(-5, 1);
        InfoScreen map = worldMap();
        assertEquals(1, map.index);
        assertEquals(1, GameState.mapIndex);
        assertTrue(GameState.mapOpen[1]);
        assertTrue(GameState.mapDone[0]);
        assertEquals(2, GameState.currentStage[0]);
        assertEquals(77, GameState.score);
        assertEquals(4, GameState.playerLevel);
        // Continue leaves practice mode off.
        assertFalse(GameState.practiceMode);
        backToMenu();
    }

    @Test
    public void d_optionsTurnMusicVibrationAndControlsOnAndOff() {
        MenuScreen menu = (MenuScreen) current();
        while (menu.selectedRow != 3) {
            press(-2);
        }
        // On row 3, soft key -6 opens the options menu as mode 2, with the main menu as its
        // parent.
        press(-6);
        MenuScreen options = (MenuScreen) current();
        assertEquals(2, options.mode);
        assertSame(menu, options.parentScreen);
        // Music starts at 421 with no MIDI player. -3 switches to 420 and creates a player in
        // state 400 (the MMAPI started state); -3 again goes back to 421 and drops the player.
        assertEquals(421, GameState.musicOption);
        assertNull(GameState.midiPlayer);
        press(-3);
        assertEquals(420, GameState.musicOption);
        assertNotNull(GameState.midiPlayer);
        assertEquals(400, GameState.midiPlayer.getState());
        press(-3);
        assertEquals(421, GameState.musicOption);
        assertNull(GameState.midiPlayer);

        // Each -2 moves to the next option row, where -3 and -4 pick the row's lower and higher
        // code: 430 or 431 for vibration, 450 or 451 for controls.
        press(-2);
        press(-3);
        assertEquals(430, GameState.vibrationOption);
        press(-4);
        assertEquals(431, GameState.vibrationOption);

        press(-2);
        press(-3);
        assertEquals(450, GameState.controlsOption);
        press(-4);
        assertEquals(451, GameState.controlsOption);
        // Controls end on 450 before leaving, which the later asserts expect.
        press(-3);

        press(-7);
        assertSame(menu, current());
        assertEquals(450, GameState.controlsOption);
        assertEquals(5, GameState.midSlot);
        // The choice holds when a menu opens again.
        press(-6);
        press(-7);
        assertEquals(450, GameState.controlsOption);
    }

    @Test
    public void f_guidePagesWrapAndTheSoftKeyGoesBack() {
        MenuScreen menu = (MenuScreen) current();
        // Controls are set to 450 first. The guide runs with 451 and gives 450 back when -6 closes
        // it, as the asserts after that show.
        GameState.controlsOption = 450;
        chooseRow(menu, 4);
        InfoScreen guide = (InfoScreen) current();
        assertEquals(InfoScreen.SCREEN_GUIDE, guide.mode);
        // nextScreen holds the menu while the guide is up and is cleared on return.
        assertSame(menu, screen.nextScreen);
        assertEquals(451, GameState.controlsOption);
        assertTrue(guide.entryCount > 1);
        assertEquals(guide.entryCount, guide.titles.length);
        // Entry 1's lines begin right after entry 0's lineCounts[0] lines.
        assertEquals(guide.lineCounts[0], guide.lineStarts[1]);
        assertTrue(guide.lines[guide.lineStarts[0]].length() > 0);
        // -3 on the first page wraps to the last; -4 wraps back to 0 and 54 moves on to 1.
        press(-3);
        assertEquals(guide.entryCount - 1, guide.selected);
        press(-4);
        press(54);
        assertEquals(1, guide.selected);
        press(-6);
        assertSame(menu, current());
        assertNull(screen.nextScreen);
        assertEquals(450, GameState.controlsOption);
        assertEquals(5, GameState.midSlot);
    }

    @Test
    public void g_aboutShowsItsImageAndTheSoftKeyGoesBack() {
        MenuScreen menu = (MenuScreen) current();
        chooseRow(menu, 5);
        InfoScreen about = (InfoScreen) current();
        assertEquals(InfoScreen.SCREEN_START, about.mode);
        assertNotNull(about.image);
        // Fire leaves the about screen in place; -7 returns to the menu.
        press(-5);
        assertSame(about, current());
        press(-7);
        assertSame(menu, current());
        assertNull(screen.nextScreen);
    }

    @Test
    public void h_practiceSubOptionLoadsTheLevelItNames() {
        MenuScreen menu = (MenuScreen) current();
        while (menu.selectedRow != 2) {
            press(-1);
        }
        // -3 selects sub-option 3, which loads map file "4" through the loading screen with
        // nextMode 2 and turns practice mode on.
        press(-3);
        assertEquals(3, menu.selectedSub);
        load(-5, 2);
        assertEquals("4", GameState.startMap);
        assertTrue(GameState.practiceMode);
        LevelScene level = (LevelScene) current();
        assertSame(level, GameState.levelScene);
        assertTrue(level.mapWidth > 0);
    }

    @Test
    public void i_itemSlotKeysAssignTheRowAndKeepTheThreeKeysDistinct() {
        // The practice level left current by the previous test is the one paused here.
        frames(3);
        press(-6);
        MenuScreen pause = (MenuScreen) current();
        assertEquals(1, pause.mode);
        press(-5);
        MenuScreen items = (MenuScreen) current();
        assertEquals(3, items.mode);
        // The item menu has six rows; four -2 presses select row 4.
        assertEquals(6, items.itemCount);
        press(-2);
        press(-2);
        press(-2);
        press(-2);
        // Seeded so that row 4's item, 114, starts on key 35.
        GameState.starSkill = 111;
        GameState.zeroSkill = 115;
        GameState.poundSkill = 114;
        // Each key in turn takes row 4's item (114) from the key that held it.
        int[] keys = {42, 48, 35, 42, 35, 48, 42};
        for (int key : keys) {
            press(key);
            int[] slots = {GameState.starSkill, GameState.zeroSkill, GameState.poundSkill};
            for (int k = 0; k < 3; k++) {
                // After each press, only the pressed key holds 114; keys 42, 48 and 35 map to
                // starSkill, zeroSkill and poundSkill in that order.
                assertEquals(key == new int[] {42, 48, 35}[k], slots[k] == 114);
            }
        }
        // A key that takes another row's item leaves the other two keys alone.
        press(-1);
        // Row r's item here is 110 + r: row 3 gives 113 to key 35, row 2 gives 112 to 42, and row
        // 1 gives 111 to 48.
        press(35);
        press(-1);
        press(42);
        press(-1);
        press(48);
        assertEquals(112, GameState.starSkill);
        assertEquals(111, GameState.zeroSkill);
        assertEquals(113, GameState.poundSkill);
        // -7 closes the item menu back to the pause menu.
        press(-7);
        assertSame(pause, current());
    }
}
