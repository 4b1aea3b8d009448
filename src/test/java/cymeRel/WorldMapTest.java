/*
 * Drives the world-map InfoScreen (mode 6) by key codes: moving the cursor among open maps,
 * panning the camera, leaving and entering. It also reparses /worldmap.txt in file order to check
 * every GameState array filled from it. Finally it walks stage entry across the three bands with
 * gates, done marks and flags. Tests run in name order and share GameState; bands resets a map's
 * layout, and enter presses fire with the cursor on one map.
 */
package cymeRel;

import static org.junit.Assert.*;

import java.util.Scanner;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cymeRel.menu.MenuScreen;

/** The world map; /worldmap.txt parsing; the stage-entry loop in InfoScreen.keyPressed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest extends GameTest {

    @Test
    public void a_worldMapMovesAmongOpenMapsPansEntersAndGoesBack() {
        MenuScreen menu = toMainMenu();
        chooseRow(menu, 0);
        InfoScreen map = (InfoScreen) current();
        assertEquals(6, map.mode);
        assertEquals(0, map.index);
        // With only map 0 open, the cursor has nowhere to go.
        press(-2);
        assertEquals(0, map.index);

        GameState.mapOpen[2] = true;
        GameState.mapOpen[5] = true;
        // Moves skip shut maps: -2 and -4 step forward to 2 then 5, 56 wraps from 5 to 0, -1 wraps
        // back to 5, and -3 steps back through 2 to 0.
        press(-2);
        assertEquals(2, map.index);
        press(-4);
        assertEquals(5, map.index);
        press(56);
        assertEquals(0, map.index);
        press(-1);
        assertEquals(5, map.index);
        press(-3);
        press(-3);
        assertEquals(0, map.index);

        // Key 57 pans 10 down and right per press. Eight presses would reach 80, but the camera
        // clamps at 48 and 68, which are 176 - 128 and 220 - 152.
        for (int i = 0; i < 8; i++) {
            press(57);
        }
        assertEquals(176 - 128, map.cameraX);
        assertEquals(220 - 152, map.cameraY);
        // Key 49 pans back up and left to 0 on both axes; 51 then moves only right because y is
        // already 0, and 55 moves left and down.
        for (int i = 0; i < 8; i++) {
            press(49);
        }
        assertEquals(0, map.cameraX);
        assertEquals(0, map.cameraY);
        press(51);
        assertEquals(10, map.cameraX);
        assertEquals(0, map.cameraY);
        press(55);
        assertEquals(0, map.cameraX);
        assertEquals(10, map.cameraY);

        // Leaving with -7 and choosing the world map again shuts the hand-opened map 2.
        press(-7);
        menu = (MenuScreen) current();
        assertEquals(0, menu.mode);
        frame();
        chooseRow(menu, 0);
        assertFalse(GameState.mapOpen[2]);
        // Fire enters map 0 at stage 1 with savedStage 0, opening a LevelScene that is also
        // GameState.levelScene.
        press(-5);
        assertEquals("map0_01", GameState.startMap);
        assertEquals(0, GameState.mapIndex);
        assertEquals(1, GameState.currentStage[0]);
        assertEquals(0, GameState.savedStage[0]);
        assertTrue(current() instanceof LevelScene);
        assertSame(current(), GameState.levelScene);
    }

    /** Every token of the file, in the order the code reads it, lands in its array. */
    @Test
    public void parsingWorldMapFillsEveryArrayInFileOrder() {
        // The file is read with Scanner in the order the game parses it: a count, then per map the
        // id, data length, position, three band sizes and gates, then the data bytes.
        Scanner in = new Scanner(GameScreen.class.getResourceAsStream("/worldmap.txt"), "US-ASCII");
        int count = in.nextInt();
        assertEquals(count, GameState.mapCount);
        for (int i = 0; i < count; i++) {
            int id = in.nextInt();
            assertEquals("maps are listed by index", i, id);
            byte[] block = new byte[in.nextInt()];
            assertEquals(in.nextInt(), GameState.mapX[id]);
            assertEquals(in.nextInt(), GameState.mapY[id]);
            assertEquals(in.nextInt(), GameState.firstBandStages[i]);
            int[] gates = new int[in.nextInt()];
            assertEquals(gates.length, GameState.secondBandStages[i]);
            assertEquals(in.nextInt(), GameState.thirdBandStages[i]);
            for (int g = 0; g < gates.length; g++) {
                gates[g] = in.nextInt();
            }
            assertArrayEquals(gates, GameState.secondBandLevels[i]);
            for (int b = 0; b < block.length; b++) {
                block[b] = in.nextByte();
            }
            assertArrayEquals(block, GameState.mapData[id]);
            // No band holds more than five stages.
            assertTrue(GameState.firstBandStages[i] <= 5 && gates.length <= 5 && GameState.thirdBandStages[i] <= 5);
        }
        // Nothing is left over after the last map.
        assertFalse(in.hasNext());
        // nextMapIndex reads the first gate of maps 4 and 6
        assertTrue(GameState.mapCount >= 8 && GameState.secondBandStages[4] > 0 && GameState.secondBandStages[6] > 0);
    }

    @Test
    public void stageEntryWalksTheBandsGatesAndClosesMaps() {
        GameState.playerLevel = 1;
        // Map 2 has two band-1 stages, band-2 stages 6 and 7 gated at levels 1 and 3, and one
        // band-3 stage; each fire enters the next playable stage.
        bands(2, 2, 2, 1, 1, 3);
        assertEquals("map2_01", enter(2));
        assertEquals("map2_02", enter(2));
        assertEquals("map2_06", enter(2));
        assertEquals("map2_11", enter(2)); // 07 gated above player level 1
        GameState.secondBandLevels[2][0] += 9999; // 06 done
        assertEquals("map2_11", enter(2)); // band 3 goes round to band 2, 06 and 07 skipped
        GameState.playerLevel = 3;
        // Level 3 meets stage 7's gate, and the map is not done while 07 is unmarked.
        assertEquals("map2_07", enter(2));
        assertFalse(GameState.mapDone[2]);

        // With no band 2, after stage 1 entry alternates within band 3: 11, then 12, then back to
        // 11.
        bands(2, 1, 0, 2);
        assertEquals("map2_01", enter(2));
        assertEquals("map2_11", enter(2));
        assertEquals("map2_12", enter(2));
        assertEquals("map2_11", enter(2));

        GameState.playerLevel = 1;
        // At level 1, band 2's only stage is gated at 5.
        bands(2, 1, 1, 0, 5);
        assertEquals("map2_01", enter(2));
        assertEquals("", enter(2)); // 06 gated and nothing after it: the map closes
        assertTrue(GameState.mapDone[2]);
        // A done map enters nothing, even from stage 0.
        GameState.currentStage[2] = 0;
        assertEquals("", enter(2));

        // A map with no stages closes at once.
        bands(2, 0, 0, 0);
        assertEquals("", enter(2));
        assertTrue(GameState.mapDone[2]);

        // Map 3's stage 6 needs map3Stage6Unlocked as well as its gate. Without the flag, fire
        // enters nothing, the stage stays 1 and the world map stays current.
        bands(3, 1, 1, 0, 1);
        GameState.currentStage[3] = 1;
        GameState.map3Stage6Unlocked = false;
        assertEquals("", enter(3));
        assertEquals(1, GameState.currentStage[3]);
        assertEquals(6, ((InfoScreen) current()).mode);
        GameState.map3Stage6Unlocked = true;
        assertEquals("map3_06", enter(3));
    }

    private static void bands(int map, int band1, int band2, int band3, int... gates) {
        GameState.firstBandStages[map] = band1;
        GameState.secondBandStages[map] = band2;
        GameState.thirdBandStages[map] = band3;
        GameState.secondBandLevels[map] = gates;
        // Stage 0 and a cleared mapDone make the next entry start from the map's first stage.
        GameState.currentStage[map] = 0;
        GameState.mapDone[map] = false;
    }

    /** Fire on the world map with the cursor on the map; "" when nothing is entered. */
    private static String enter(int map) {
        // The map is opened and the cursor put on it; startMap is cleared so an empty result shows
        // that fire entered nothing.
        GameState.mapOpen[map] = true;
        GameState.lastMapIndex = map;
        InfoScreen worldMap = new InfoScreen(6);
        screen.currentScreen = worldMap;
        GameState.startMap = "";
        worldMap.keyPressed(0);
        worldMap.keyPressed(-5);
        return GameState.startMap;
    }
}
