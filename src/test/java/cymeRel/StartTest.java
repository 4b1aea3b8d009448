/*
 * Runs in name order on the state the game's start leaves: resources loaded and the title showing,
 * then the title's sound question leading to the menu, then pause and resume of the loop and
 * music. Each test relies on the screen the one before it leaves.
 */
package cymeRel;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cymeRel.menu.MenuScreen;

/** Start, the title and its sound question, pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {

    @Test
    public void a_startLoadsResourcesAndOpensTheTitle() {
        assertTrue(GameState.trackPath.endsWith(".mid"));
        assertEquals("/sound/battle.mid", GameState.battlePath);
        assertNotNull(GameState.smallFont);
        assertNotNull(GameState.fontImage);
        assertNotNull(GameState.dialogFontImage);
        assertNotNull(screen.hudImage);
        assertTrue(GameState.mapCount >= 8);
        assertTrue(GameState.mapOpen[0]);
        assertTrue(loopStarted);
        assertTrue(current() instanceof TitleScreen);
        assertTrue(GameState.effectManager.active);
    }

    @Test
    public void b_titleAsksForSoundThenOpensTheMenu() {
        TitleScreen title = (TitleScreen) current();
        // 160 frames let the title effect end and the flash image show before fire is pressed.
        frames(160);
        assertFalse(GameState.effectManager.active);
        assertSame(title.flashImage, title.currentImage);
        press(-5);
        MessageDialog dialog = (MessageDialog) current();
        assertEquals(42, dialog.callbackCode);
        // Key 49 answers the dialog with callback 42, after which music option 420, a MIDI player
        // and main menu mode 0 follow.
        press(49);
        frames(10);
        assertEquals(420, GameState.musicOption);
        assertNotNull(GameState.midiPlayer);
        assertEquals(0, ((MenuScreen) current()).mode);
    }

    @Test
    public void c_pauseStopsTheLoopAndMusicAndStartResumesThem() {
        // pauseApp stops the loop and drops the player, and startApp brings both back.
        GameState.midlet.pauseApp();
        assertFalse(screen.running);
        assertNull(GameState.midiPlayer);
        GameState.midlet.startApp();
        assertTrue(screen.running);
        assertNotNull(GameState.midiPlayer);
    }
}
