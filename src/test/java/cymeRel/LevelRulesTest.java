/*
 * Loads map files straight into LevelScene and checks every header field and every cell against
 * the parsed level, then saves a checkpoint and loads it back. The map test splits the raw file
 * itself, so its expected values do not come from LevelScene's own parser. The checkpoint test
 * fills the level and GameState with distinct values, saves records 2 and 1, and reads record 1
 * field by field. It then overwrites that state and checks that loadGame restores it only once
 * checkpointReached is set.
 */
package cymeRel;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Level rules: map cells into tiles and the spawn queue; the checkpoint record 1. */
public class LevelRulesTest extends GameTest {

    /**
     * Parallel tables: the position of an upper-cased cell character in SPAWNS picks the actor
     * type at the same index of SPAWN_TYPES, so both must stay 13 long. For example, a 'g' or 'G'
     * cell is index 0 and gives type 2.
     */
    static final String SPAWNS = "GSDAZTEL[|JOY";
    static final int[] SPAWN_TYPES = {2, 1, 24, 5, 10, 13, 14, 53, 19, 20, 22, 23, 18};
    /**
     * Same scheme for pickup cells: the index in PICKUPS gives the front-layer tile expected
     * there, so 'K' is index 1 and tile 27.
     */
    static final String PICKUPS = "BKNV@";
    static final int[] PICKUP_TILES = {10, 27, 46, 96, 60};

    /** Builds the level the way InfoScreen.openNextScreen does. */
    static LevelScene load(String map) {
        // The constructor takes no map argument, so the map is chosen through startMap, which must
        // be set first.
        GameState.startMap = map;
        return new LevelScene();
    }

    /** The map file's tokens: seven header fields, then the rows. */
    static String[] tokens(String map) throws Exception {
        InputStream in = LevelRulesTest.class.getResourceAsStream("/map/" + map + ".txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        in.close();
        // Whitespace-split tokens: indices 0 to 6 are the header and the rest are row strings.
        // trim stops a leading or trailing newline from producing an empty token.
        return out.toString("US-ASCII").trim().split("\\s+");
    }

    @Test
    public void mapCellsBecomeTilesAndTheSpawnQueue() throws Exception {
        for (String map : new String[] {"map1_01", "map3_01", "map1_02", "map0_07", "1", "2"}) {
            String[] t = tokens(map);
            int w = Integer.parseInt(t[2]);
            int h = Integer.parseInt(t[3]);
            LevelScene lv = load(map);
            // Header order, as asserted: map type, the time token times 1000 (300 becomes 300000),
            // width and height in cells times 16 pixels, max hp, shot ammo, and grenade ammo.
            assertEquals(map, Byte.parseByte(t[0]), lv.mapType);
            assertEquals(map, Integer.parseInt(t[1]) * 1000, lv.timeBudget);
            // The time bar shows only when the budget is non-zero.
            assertEquals(map, lv.timeBudget != 0, lv.timeBarVisible);
            assertEquals(map, 16 * w, lv.worldWidth);
            assertEquals(map, 16 * h, GameState.playfieldHeight);
            assertEquals(map, Integer.parseInt(t[4]), lv.maxHp);
            assertEquals(map, Byte.parseByte(t[5]), lv.shotAmmo);
            assertEquals(map, Byte.parseByte(t[6]), lv.grenadeAmmo);

            // Rows are joined into one string, so cell (x, y) sits at index y*w + x; with w 40,
            // cell (3, 2) is character 83.
            StringBuilder cells = new StringBuilder();
            for (int i = 7; i < t.length; i++) {
                cells.append(t[i]);
            }
            int n = 0;
            // Columns go left to right, and within each column rows go bottom up. n counts spawns
            // in exactly this order to index the spawn arrays, so another walk order would pair
            // the wrong entries.
            for (int x = 0; x < w; x++) {
                for (int y = h - 1; y >= 0; y--) {
                    String at = map + " (" + x + "," + y + ")";
                    char c = cells.charAt(y * w + x);
                    char up = Character.toUpperCase(c);
                    int spawn = SPAWNS.indexOf(up);
                    if (spawn >= 0) {
                        assertEquals(at, SPAWN_TYPES[spawn], lv.spawnTypes[n]);
                        assertEquals(at, 16 * x, lv.spawnX[n]);
                        assertEquals(at, 16 * y, lv.spawnY[n]);
                        n++;
                    }
                    // Walkable cells are the listed punctuation plus any lower-case letter. A
                    // lower-case spawn letter is therefore both a spawn and walkable, while its
                    // upper-case form only spawns.
                    boolean walkable = "-*~$%+^><".indexOf(c) >= 0 || Character.isLowerCase(c);
                    assertEquals(at, walkable, lv.isWalkable(x, y));
                    char kept = c;
                    // '*' and '~' are kept in mapCells as '-'. An '&' right after another '&'
                    // becomes '.', so only the first '&' of a run stays; x > 0 stops the check
                    // from reading the previous row's last cell.
                    if (c == '*' || c == '~') {
                        kept = '-';
                    } else if (c == '&' && x > 0 && cells.charAt(y * w + x - 1) == '&') {
                        kept = '.';
                    }
                    assertEquals(at, kept, lv.mapCells[x][y]);
                    int pickup = PICKUPS.indexOf(up);
                    if (pickup >= 0) {
                        assertEquals(at, PICKUP_TILES[pickup], lv.getTile(lv.frontLayers, x, y));
                    }
                    // An 'H' cell leaves a negative front-layer tile.
                    if (up == 'H') {
                        assertTrue(at, lv.getTile(lv.frontLayers, x, y) < 0);
                    }
                }
            }
            // Nothing has spawned yet after construction, and the count matches every spawn
            // character found.
            assertEquals(map, n, lv.spawnCount);
            assertEquals(map, 0, lv.spawnIndex);
        }
    }

    @Test
    public void checkpointRecordHoldsWhatLoadGameRestores() throws Exception {
        LevelScene lv = load("map1_02");
        Actor hero = lv.hero;
        boolean[] skills = {true, false, true, false, false, true};
        // Two screen widths right of the first spawn, which puts that spawn within the reload
        // reach and makes spawnIndex 1 expected below.
        int x = lv.spawnX[0] + 2 * screen.screenWidth;
        // The fraction 1234 checks that the whole fixed-point value survives, not just the integer
        // part. setFromParts(64, 0) reads back as 640000 below, so one unit is 10000.
        hero.posX.setFromParts(x, 1234);
        long savedX = hero.posX.value;
        hero.posY.setFromParts(64, 0);
        hero.hp = 7;
        lv.energy = 42;
        GameState.score = 33;
        GameState.playerLevel = 3;
        lv.shotAmmo = 4;
        lv.grenadeAmmo = 6;
        lv.activeColumns[0] = 1;
        lv.activeColumns[1] = 2;
        lv.viewX = 150;
        ScriptPlayer.charsRead = 17;
        lv.timeUsed = 1500;
        // Only the first six skill flags are saved and compared.
        System.arraycopy(skills, 0, GameState.skillEnabled, 0, 6);
        GameState.paused = true;
        // Into an empty store, record 2 first, then record 1.
        lv.saveGame(false);
        // Both calls must store identical bytes, as the comparison of records 1 and 2 requires.
        lv.saveGame(true);

        RecordStore rs = RecordStore.openRecordStore(GameState.midlet.getAppProperty("MIDlet-Name"), true);
        assertArrayEquals(rs.getRecord(1), rs.getRecord(2));
        // Read order: x and y as longs; hp, energy, score and level as ints; two ammo bytes; an
        // int equal to 42; the two active columns, viewX, script chars read and time used; six
        // skill booleans; then paused. available() of 0 proves nothing follows.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // The bytes are already copied out, so the store can close before they are parsed.
        rs.closeRecordStore();
        assertEquals(savedX, in.readLong());
        assertEquals(640000L, in.readLong());
        assertEquals(7, in.readInt());
        assertEquals(42, in.readInt());
        assertEquals(33, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(4, in.readByte());
        assertEquals(6, in.readByte());
        assertEquals(42, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(150, in.readInt());
        assertEquals(17, in.readInt());
        assertEquals(1500, in.readInt());
        for (int i = 0; i < 6; i++) {
            assertEquals(skills[i], in.readBoolean());
        }
        assertTrue(in.readBoolean());
        assertEquals(0, in.available());

        // Every saved field is changed so that each assert below proves loadGame wrote it. Flip
        // and state 13 are set to see them reset.
        hero.posX.setFromParts(10, 0);
        hero.setFlipped(true);
        hero.state = 13;
        hero.hp = 0;
        lv.energy = 0;
        GameState.score = 0;
        GameState.playerLevel = 1;
        lv.shotAmmo = 0;
        lv.grenadeAmmo = 0;
        lv.activeColumns[0] = 0;
        lv.activeColumns[1] = 1;
        lv.viewX = 0;
        lv.timeUsed = 0;
        ScriptPlayer.charsRead = 0;
        GameState.skillEnabled[0] = false;
        GameState.paused = false;

        // without a checkpoint reached, nothing is read
        assertFalse(screen.loadGame());
        // An unchanged position shows the early false return read nothing.
        assertEquals(10, hero.posX.intPart);

        lv.checkpointReached = true;
        assertTrue(screen.loadGame());
        assertEquals(savedX, hero.posX.value);
        assertEquals(x, hero.posX.intPart);
        assertEquals(64, hero.posY.intPart);
        assertEquals(7, hero.hp);
        assertEquals(42, lv.energy);
        assertEquals(33, GameState.score);
        assertEquals(3, GameState.playerLevel);
        assertEquals(4, lv.shotAmmo);
        assertEquals(6, lv.grenadeAmmo);
        assertEquals(150, lv.viewX);
        // The camera target moves with viewX, so the view starts where it was saved rather than
        // panning there.
        assertEquals(150, lv.targetViewX);
        assertEquals(1500, lv.timeUsed);
        assertEquals(17, ScriptPlayer.charsRead);
        assertArrayEquals(skills, java.util.Arrays.copyOf(GameState.skillEnabled, 6));
        assertTrue(GameState.paused);
        assertFalse(lv.layerLoaded[0]);
        assertTrue(lv.layerLoaded[1] && lv.layerLoaded[2]);
        // The hero comes back standing and unflipped, although both were changed before the load.
        assertEquals(0, hero.state);
        assertFalse(hero.flipped);
        // spawning resumes after the spawns at most two screens behind the hero
        assertEquals(1, lv.spawnIndex);
        // Cleared so the shared static state is not left paused for whatever runs next.
        GameState.paused = false;
    }
}
