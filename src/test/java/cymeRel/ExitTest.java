/*
 * Drives the main menu down to its last row and fires it, then checks that the MIDlet has left the
 * emulator's context and that values set beforehand were written to the record store. Record 3 is
 * read as three ints from its start, and record 4 by its final eight bytes.
 */
package cymeRel;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import cymeRel.menu.MenuScreen;

/** Main menu row 6 ends the MIDlet and saves records 3 and 4 (it clears the shared state). */
public class ExitTest extends GameTest {

    @Test
    public void exitDestroysTheAppAndSavesProgressAndMapState() throws Exception {
        MenuScreen menu = toMainMenu();
        GameMIDlet midlet = GameState.midlet;
        // The name is taken now because GameState.midlet is null after exit, and the record store
        // is opened by this name afterwards.
        String name = midlet.getAppProperty("MIDlet-Name");
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        // Distinct values, so each one can be recognised again in the saved records below.
        GameState.vibrationOption = 430;
        GameState.controlsOption = 450;
        GameState.starSkill = 112;
        GameState.score = 42;
        GameState.playerLevel = 3;
        while (menu.selectedRow != 6) {
            press(-2);
        }
        // One key step only: after destroyApp the menu can no longer paint (GameState.screen is null).
        screen.keyPressed(-5);
        // The menu gets the key code the screen just stored, as frame() would pass it, but with no
        // update or paint after it.
        menu.keyPressed(screen.keyCode);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertNull(GameState.midlet);
        assertNull(GameState.screen);
        assertFalse(screen.active);

        // createIfNecessary is false, so this throws unless exit created the store.
        RecordStore store = RecordStore.openRecordStore(name, false);
        DataInputStream progress = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
        assertEquals(430, progress.readInt());
        assertEquals(450, progress.readInt());
        assertEquals(112, progress.readInt());
        byte[] map = store.getRecord(4);
        // Only the last eight bytes are read: score, then player level, whatever length the map
        // data before them has.
        DataInputStream tail = new DataInputStream(new ByteArrayInputStream(map, map.length - 8, 8));
        assertEquals(42, tail.readInt());
        assertEquals(3, tail.readInt());
    }
}
