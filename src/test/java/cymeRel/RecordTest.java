/*
 * Round-trips saved state through the MIDlet's RecordStore: saveMapState and loadMapState use
 * record 4, and saveProgress and the private loadProgress use record 3. Methods run in name order.
 * a_ expects an empty store and leaves four records and a score of 321, which b_ reads back at its
 * end. Fields get distinct values before the save and are scrambled before the load, so a field
 * read into the wrong place fails.
 */
package cymeRel;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Records 3 (options and item keys) and 4 (map state): written, laid out and read back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordTest extends GameTest {

    private static RecordStore store() throws Exception {
        // Opens the store named after the MIDlet-Name property, creating it if needed.
        return RecordStore.openRecordStore(GameState.midlet.getAppProperty("MIDlet-Name"), true);
    }

    private static void loadProgress() throws Exception {
        // loadProgress is private, so it is reached by reflection; invoke takes null because the
        // method is static.
        Method load = GameScreen.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(null);
    }

    @Test
    public void a_mapStateRecordFourRoundTripsEveryField() throws Exception {
        int maps = GameState.mapCount;
        GameState.score = 5;
        // Loading from an empty store leaves the score untouched and adds no record.
        GameScreen.loadMapState();
        assertEquals(5, GameState.score);
        assertEquals(0, store().getNumRecords());

        boolean[] open = new boolean[maps];
        boolean[] done = new boolean[maps];
        int[] stages = new int[maps];
        int[][] levels = new int[maps][];
        // The expected length is 22 fixed bytes, the last 8 being score and player level, plus 6
        // bytes per map and 4 per band-2 gate; a map with two gates adds 14.
        int size = 3 + 4 + 6 + 1 + 8;
        for (int m = 0; m < maps; m++) {
            // Each field follows a different pattern (even maps open, every third map done, stage
            // m + 3), so swapped fields show up.
            open[m] = GameState.mapOpen[m] = m % 2 == 0;
            done[m] = GameState.mapDone[m] = m % 3 == 0;
            stages[m] = GameState.currentStage[m] = m + 3;
            for (int s = 0; s < GameState.secondBandStages[m]; s++) {
                // Gate values of 10000 + 100m + s are unique per map and slot.
                GameState.secondBandLevels[m][s] = 100 * m + s + 10000;
            }
            // The arrays are copied because the scramble below overwrites the live ones.
            levels[m] = GameState.secondBandLevels[m].clone();
            size += 2 + 4 + 4 * GameState.secondBandStages[m];
        }
        boolean[] items = {true, false, true, true, false, true};
        System.arraycopy(items, 0, GameState.skillEnabled, 0, 6);
        GameState.map5Unlocked = true;
        GameState.map3Stage6Unlocked = false;
        GameState.doubleJumpUnlocked = true;
        GameState.mapIndex = 5;
        GameState.paused = true;
        GameState.score = 321;
        GameState.playerLevel = 7;
        GameScreen.saveMapState();

        RecordStore store = store();
        assertEquals(4, store.getNumRecords());
        byte[] record = store.getRecord(4);
        assertEquals(size, record.length);
        // DataInputStream reads the last 8 bytes as two big-endian ints.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, size - 8, 8));
        assertEquals(321, in.readInt());
        assertEquals(7, in.readInt());

        GameScreen.resetMapState();
        // Every field is set away from its saved value, so the load must write each one, including
        // map3Stage6Unlocked back to false.
        GameState.map3Stage6Unlocked = true;
        for (int m = 0; m < maps; m++) {
            GameState.mapOpen[m] = !open[m];
            java.util.Arrays.fill(GameState.secondBandLevels[m], 0);
        }
        GameScreen.loadMapState();
        assertArrayEquals(open, GameState.mapOpen);
        assertArrayEquals(done, GameState.mapDone);
        assertArrayEquals(stages, GameState.currentStage);
        for (int m = 0; m < maps; m++) {
            assertArrayEquals(levels[m], GameState.secondBandLevels[m]);
        }
        assertTrue(GameState.map5Unlocked);
        assertFalse(GameState.map3Stage6Unlocked);
        assertTrue(GameState.doubleJumpUnlocked);
        assertEquals(5, GameState.mapIndex);
        assertArrayEquals(items, GameState.skillEnabled);
        assertTrue(GameState.paused);
        assertEquals(321, GameState.score);
        assertEquals(7, GameState.playerLevel);
    }

    @Test
    public void b_progressRecordThreeRoundTripsOptionsAndItemKeys() throws Exception {
        GameState.vibrationOption = 430;
        GameState.controlsOption = 450;
        GameState.starSkill = 113;
        GameState.zeroSkill = -1;
        GameState.poundSkill = 110;
        GameScreen.saveProgress();
        // Record 3 is exactly five ints in this order, with nothing after them.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store().getRecord(3)));
        int[] expected = {430, 450, 113, -1, 110};
        for (int value : expected) {
            assertEquals(value, in.readInt());
        }
        assertEquals(0, in.available());

        // These are changed before loading so the asserts prove that the load overwrote them.
        GameState.vibrationOption = 431;
        GameState.controlsOption = 451;
        GameState.starSkill = GameState.zeroSkill = GameState.poundSkill = 0;
        loadProgress();
        assertEquals(430, GameState.vibrationOption);
        assertEquals(450, GameState.controlsOption);
        assertEquals(113, GameState.starSkill);
        assertEquals(-1, GameState.zeroSkill);
        assertEquals(110, GameState.poundSkill);

        GameState.starSkill = 112;
        // A second save rewrites record 3 in place: the count stays 4, and a_'s record 4 still
        // loads a score of 321.
        GameScreen.saveProgress();
        GameState.starSkill = 0;
        GameState.score = 0;
        loadProgress();
        GameScreen.loadMapState();
        assertEquals(112, GameState.starSkill);
        assertEquals(321, GameState.score);
        assertEquals(4, store().getNumRecords());
    }
}
