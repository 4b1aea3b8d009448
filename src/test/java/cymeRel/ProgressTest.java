/*
 * Drives the progress rules by setting GameState statics directly, calling checkLevelUp,
 * completeLevel or nextMap, and then asserting on the statics and the current screen. Methods run
 * in name order and share GameState, so each test sets up the fields it reads. Most of that setup
 * goes through the helpers: bands lays out a map's stage counts and gate array, complete names a
 * stage and finishes it, and finish makes a map's only band-1 stage its last.
 */
package cymeRel;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cymeRel.menu.MenuScreen;

/** The progress rules: nextMap and nextMapIndex, completeLevel's marking, checkLevelUp. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest extends GameTest {

    @Test
    public void checkLevelUpRaisesTheLevelThroughEveryLimitTheScorePasses() {
        // levelUpScores is indexed by level, and the checks below rely on it rising strictly from
        // 1 to 50 and ending at 999 or less.
        int[] limits = GameState.levelUpScores;
        for (int i = 2; i <= 50; i++) {
            assertTrue(limits[i] > limits[i - 1]);
        }
        assertTrue(limits[50] <= 999);
        LevelScene level = level("map0_01");
        GameState.playerLevel = 1;
        // One point short of level 2's limit, the level does not rise and the message stays empty.
        GameState.score = limits[2] - 1;
        level.checkLevelUp();
        assertEquals(1, GameState.playerLevel);
        assertEquals("", level.message);
        GameState.score = limits[2];
        level.checkLevelUp();
        assertEquals(2, GameState.playerLevel);
        assertEquals("LEVEL UP", level.message);
        // From level 2, a score at level 4's limit passes two limits in one call, so the level
        // rises to 4 but not to 5, and the score itself is left as it was.
        GameState.score = limits[4];
        level.checkLevelUp();
        assertEquals(4, GameState.playerLevel);
        assertEquals(limits[4], GameState.score);
        GameState.playerLevel = 49;
        // Reaching level 50 sets the score to 999 even when that limit is lower, which the
        // assertion above allows.
        GameState.score = GameState.levelUpScores[50];
        level.checkLevelUp();
        assertEquals(50, GameState.playerLevel);
        assertEquals(999, GameState.score);
    }

    @Test
    public void completeLevelMarksBandTwoStagesSetsFlagsAndClosesMaps() {
        LevelScene level = level("map0_01");
        GameScreen.resetMapState();
        // Map 0 has one band-1 stage, band-2 stages 6 and 7 with gates 1 and 1, and no band 3.
        bands(0, 1, 2, 0, 1, 1);
        // Stage 1 is in band 1, so no gate entry changes.
        complete(level, 0, 1);
        assertArrayEquals(new int[] {1, 1}, GameState.secondBandLevels[0]);
        // Stage 6 marks gate entry 0 by adding 9999, so 1 becomes 10000; the map stays open while
        // stage 7 is unmarked.
        complete(level, 0, 6);
        assertArrayEquals(new int[] {10000, 1}, GameState.secondBandLevels[0]);
        assertFalse(GameState.mapDone[0]);
        // Marking the last gate closes map 0, which has no band 3: a MessageDialog opens and
        // levelScene is cleared.
        complete(level, 0, 7);
        assertArrayEquals(new int[] {10000, 10000}, GameState.secondBandLevels[0]);
        assertTrue(GameState.mapDone[0]);
        assertTrue(current() instanceof MessageDialog);
        assertNull(GameState.levelScene);

        bands(1, 2, 0, 0);
        // With no band-2 or band-3 stages, the map closes only when its last band-1 stage is done.
        complete(level, 1, 1);
        assertFalse(GameState.mapDone[1]);
        complete(level, 1, 2);
        assertTrue(GameState.mapDone[1]);

        // Band 2 numbers from 6 whatever the band-1 count: stage 6 marks entry 0 and stage 10
        // marks entry 4 (2 becomes 10001), while stage 11 is in band 3 and marks nothing. Three
        // entries stay unmarked, so map 2 stays open and sets none of the flags.
        bands(2, 1, 5, 1, 2, 2, 2, 2, 2);
        complete(level, 2, 1);
        complete(level, 2, 6);
        complete(level, 2, 10);
        complete(level, 2, 11);
        assertArrayEquals(new int[] {10001, 2, 2, 2, 10001}, GameState.secondBandLevels[2]);
        assertFalse(GameState.mapDone[2]);
        assertFalse(GameState.map5Unlocked || GameState.doubleJumpUnlocked || GameState.map3Stage6Unlocked);

        bands(3, 1, 1, 0, 1);
        // Map 3 stage 1 sets map5Unlocked and stage 6 sets doubleJumpUnlocked; map5Unlocked is
        // cleared in between to show that stage 6 does not set it again.
        complete(level, 3, 1);
        assertTrue(GameState.map5Unlocked);
        assertFalse(GameState.doubleJumpUnlocked);
        GameState.map5Unlocked = false;
        complete(level, 3, 6);
        assertTrue(GameState.doubleJumpUnlocked);
        assertFalse(GameState.map5Unlocked);
        assertFalse(GameState.map3Stage6Unlocked);
        bands(5, 1, 0, 0);
        // map3Stage6Unlocked comes from map 5 stage 1.
        complete(level, 5, 1);
        assertTrue(GameState.map3Stage6Unlocked);
    }

    /** A practice stage (main-menu row 2, startMap "1") played to its right end. */
    @Test
    public void completeLevelOfAPracticeStageOpensTheDialog() {
        MenuScreen menu = new MenuScreen(0);
        screen.currentScreen = menu;
        frame();
        // Row 2 of main menu mode 0 starts the practice stage.
        chooseRow(menu, 2);
        LevelScene level = (LevelScene) current();
        assertEquals("1", GameState.startMap);
        // Placing the hero at worldWidth, the right end, lets the next two frames run the
        // completion.
        level.hero.posX.setFromParts(level.worldWidth, 0);
        frames(2);
        assertTrue(current() instanceof MessageDialog);
    }

    @Test
    public void nextMapGoesOnToTheNextBandOneStageElseToTheWorldMap() {
        // Map 1 has two band-1 stages, so from stage 1 nextMap moves to stage 2, names it map1_02
        // and leaves an InfoScreen with nextMode 2.
        GameState.mapIndex = 1;
        bands(1, 2, 0, 0);
        GameState.currentStage[1] = 1;
        screen.nextMap();
        assertEquals("map1_02", GameState.startMap);
        assertEquals(2, GameState.currentStage[1]);
        assertEquals(2, ((InfoScreen) current()).nextMode);

        GameState.firstBandStages[1] = 12;
        GameState.currentStage[1] = 9;
        // Stage 9 of 12 goes to map1_10; stages above 9 are named without a leading zero.
        screen.nextMap();
        assertEquals("map1_10", GameState.startMap);

        // At the last band-1 stage, nextMap changes neither startMap (still map1_10 from the call
        // before) nor the stage. Its InfoScreen has nextMode 1 and becomes mode 6, the world map,
        // two frames later.
        GameState.firstBandStages[1] = 2;
        GameState.currentStage[1] = 2;
        screen.nextMap();
        assertEquals("map1_10", GameState.startMap);
        assertEquals(2, GameState.currentStage[1]);
        assertEquals(1, ((InfoScreen) current()).nextMode);
        frames(2);
        assertEquals(6, ((InfoScreen) current()).mode);
    }

    @Test
    public void nextMapIndexOpensMapsInTurnThenByFlagsAndLevel() {
        GameScreen.resetMapState();
        // The first gates of maps 4 and 6 act as player-level thresholds for opening those maps.
        GameState.secondBandLevels[4][0] = 2;
        GameState.secondBandLevels[6][0] = 3;
        GameState.playerLevel = 2;
        // Each finished map opens the next one in turn and returns it as the cursor's map.
        assertEquals(1, finish(0));
        assertFalse(GameState.mapOpen[4]); // map 3 not open yet
        assertEquals(2, finish(1));
        // Finishing map 2 at level 2 opens map 3 and also map 4, whose gate of 2 the level meets;
        // the cursor goes to 4.
        assertEquals(4, finish(2));
        assertTrue(GameState.mapOpen[3]);
        GameState.playerLevel = 1;
        // At level 1 nothing new opens, finish returns -1 and map 5 stays shut.
        assertEquals(-1, finish(4));
        assertFalse(GameState.mapOpen[5]);
        GameState.map5Unlocked = true;
        // map5Unlocked opens map 5 on the next finish, yet the cursor result stays -1.
        assertEquals(-1, finish(3));
        assertTrue(GameState.mapOpen[5]);
        assertFalse(GameState.mapOpen[6]);
        GameState.playerLevel = 3;
        // Level 3 meets map 6's gate of 3.
        assertEquals(6, finish(5));
        assertFalse(GameState.mapOpen[7]);
        GameState.doubleJumpUnlocked = true;
        // With doubleJumpUnlocked set, finishing map 1 opens map 7 and leaves all eight maps open.
        assertEquals(7, finish(1));
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, true, true}, GameState.mapOpen);
    }

    private static LevelScene level(String name) {
        GameState.startMap = name;
        LevelScene level = new LevelScene();
        screen.currentScreen = level;
        return level;
    }

    private static void bands(int map, int band1, int band2, int band3, int... gates) {
        // The varargs array itself becomes the gate array, so completeLevel's marks land in it;
        // mapDone is cleared so each map starts open.
        GameState.firstBandStages[map] = band1;
        GameState.secondBandStages[map] = band2;
        GameState.thirdBandStages[map] = band3;
        GameState.secondBandLevels[map] = gates;
        GameState.mapDone[map] = false;
    }

    private static void complete(LevelScene level, int map, int stage) {
        GameState.mapIndex = map;
        GameState.currentStage[map] = stage;
        // Stage numbers below 10 get a leading zero: map 2 stage 6 is map2_06, and stage 11 is
        // map2_11.
        GameState.startMap = "map" + map + "_" + (stage > 9 ? "" : "0") + stage;
        level.completeLevel();
    }

    /** The last band-1 stage of the map done: returns the map the world-map cursor opens on. */
    private static int finish(int map) {
        // A single band-1 stage with the cursor on it makes nextMap treat the map as finished.
        // lastMapIndex then holds the map to open, or -1 when nothing new opened.
        GameState.mapIndex = map;
        GameState.firstBandStages[map] = 1;
        GameState.currentStage[map] = 1;
        screen.nextMap();
        return GameState.lastMapIndex;
    }
}
