package cymeRel;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scripted scene and the rules it rests on: the events a script runs, script parsing
 * into events, and MessageDialog wrapping, paging and closing. The tests share one level, map3_06.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends GameTest {

    /** map3_06, opened the way the world map opens a stage; its C is in column 4 of 8 rows. */
    private static LevelScene level() {
        // The level is built once and shared, so the tests run in name order and each picks up
        // where the last left off.
        if (GameState.levelScene == null) {
            toMainMenu();
            GameState.startMap = "map3_06";
            // Mode 5 loading into next mode 2 is how the world map opens a stage; three frames
            // complete the load.
            InfoScreen load = new InfoScreen(5);
            load.nextMode = 2;
            screen.currentScreen = load;
            frames(3);
        }
        return GameState.levelScene;
    }

    /** A ScriptPlayer at column 2, row 7 reading the given text; the level's script stays open. */
    private static ScriptPlayer script(String text) {
        // The constructor reads from the shared static stream, so the text is swapped in and the
        // level's stream put back afterwards.
        InputStream levelScript = ScriptPlayer.scriptStream;
        ScriptPlayer.scriptStream = new ByteArrayInputStream(text.getBytes());
        ScriptPlayer sp = new ScriptPlayer(2, 7);
        ScriptPlayer.scriptStream = levelScript;
        return sp;
    }

    @Test
    public void a_keyPromptWaitJumpAttackAndFastForwardFromTheLevel() {
        // At the start of the level, before any enemy is near.
        LevelScene level = level();
        assertSame(level, current());
        // Header: no actors and six events, all for the hero (-1).
        ScriptPlayer sp = script("0\n6\n-1 NhanPhim 5005\n-1 ChoDoi 400\n-1 NhayLen\n-1 TanCong\n"
                + "-1 ChoDoi 300\n-1 NoiChuyen Never shown.\n");
        level.scriptPlayer = sp;
        frame();
        assertTrue(ScriptPlayer.keyPrompt);
        assertEquals('5', ScriptPlayer.promptKey);
        // The prompt keeps the hero idle until a key arrives.
        assertEquals(0, level.hero.state);
        // Any key stands for the prompted 5: the hero attacks.
        press(49);
        assertFalse(ScriptPlayer.keyPrompt);
        assertTrue(level.hero.state == 2 || level.hero.state == 3);
        // Bounded loops make an event that never ends fail instead of hanging.
        for (int i = 0; i < 20 && sp.currentEvent.command == 17; i++) {
            frame();
        }
        // ChoDoi 400 ends on the ninth 50 ms frame.
        ScriptEvent wait = sp.currentEvent;
        assertEquals(0, wait.command);
        frames(8);
        assertSame(wait, sp.currentEvent);
        frame();
        assertEquals(4, sp.currentEvent.command);
        // NhayLen lifts the hero off the ground on the frame it starts.
        assertFalse(level.hero.grounded);
        for (int i = 0; i < 60 && sp.currentEvent.command == 4; i++) {
            frame();
        }
        assertTrue(level.hero.grounded);
        assertEquals(10, sp.currentEvent.command);
        assertEquals(2, level.hero.state);
        // TanCong keeps the hero in state 2 until it ends, then ChoDoi 300 runs.
        for (int i = 0; i < 60 && sp.currentEvent.command == 10; i++) {
            frame();
        }
        assertEquals(0, sp.currentEvent.command);
        // The right soft key fast-forwards: the dialog is skipped.
        press(-7);
        // While fast-forwarding, the level stays current, so the NoiChuyen dialog never opens.
        for (int i = 0; i < 30 && level.scriptPlayer != null; i++) {
            frame();
            assertSame(level, current());
        }
        assertNull(level.scriptPlayer);
        assertTrue(sp.fastForwardFrames > 1);
    }

    @Test
    public void b_scriptedSceneRunsItsBlockInOrderAndFastForwardsFromADialog() {
        LevelScene level = level();
        // Twenty frames of key -4 start the scripted scene, and the hero is taken out of play
        // while it runs.
        hold(-4, 20);
        ScriptPlayer sp = level.scriptPlayer;
        assertNotNull(sp);
        assertTrue(level.scriptRunning);
        assertFalse(level.hero.active);
        // Actors: x from the C's column, y in rows up from the bottom row.
        assertEquals(64 + 40, find(56).posX.intPart);
        // Row r puts y at 112 - 16 - 16r; this actor is one row up.
        assertEquals(112 - 16 - 16, find(56).posY.intPart);
        assertEquals(64 + 64, find(54).posX.intPart);
        Actor captain = find(55);
        assertEquals(64 + 144, captain.posX.intPart);
        // BuoiChieu, then the first dialog over the level.
        assertEquals(1, level.mapType);
        assertTrue(current() instanceof MessageDialog);
        assertSame(level, screen.nextScreen);
        // Each dialog here takes two presses of -5 to close.
        press(-5);
        press(-5);
        // Back to the level: the camera on the captain, and his dialog.
        assertSame(captain, level.cameraTarget);
        assertTrue(current() instanceof MessageDialog);
        press(-5);
        press(-5);
        assertSame(level, current());
        assertSame(level.hero, level.cameraTarget);
        // Front effect mode 2 is running once both dialogs have closed.
        assertEquals(2, GameState.frontEffect.mode);
        // DiChuyen 32, Truot 80, then the hero's dialog.
        for (int i = 0; i < 100 && current() == level; i++) {
            frame();
        }
        assertTrue(current() instanceof MessageDialog);
        // DiChuyen 32 then Truot 80 leave the hero more than 80 to the right of the C.
        assertTrue(level.hero.posX.intPart - 64 > 80);
        frame();
        press(-7);
        assertSame(level, current());
        assertTrue(sp.fastForwardFrames > 0);
        // Chet, TroiNang, BuoiToi; the last dialog is skipped while fast-forwarding.
        boolean sun = false;
        for (int i = 0; i < 60 && level.scriptPlayer != null; i++) {
            frame();
            assertSame(level, current());
            // TroiNang clears the front effect for at least one frame before BuoiToi sets mode 3.
            sun |= GameState.frontEffect == null;
        }
        assertNull(level.scriptPlayer);
        assertFalse(level.scriptRunning);
        // After Chet, the captain's stunTimer is 10000.
        assertEquals(10000, captain.stunTimer);
        assertTrue(sun);
        assertEquals(2, level.mapType);
        assertEquals(3, GameState.frontEffect.mode);

        // An ambusher the hero has passed, its 2.5 s up, fires at the hero, who never rode and
        // stands still; the soldier coming in is held back.
        find(1).active = false;
        // The ambusher has type 55, the same type as the captain.
        Actor ambusher = new Actor((byte) 55);
        level.addSprite(ambusher);
        ambusher.active = true;
        // A stateTimer of 2500 is the 2.5 s already used up; the ambusher sits 80 behind the hero
        // at his height.
        ambusher.stateTimer = 2500;
        ambusher.posX.setFromParts(level.hero.posX.intPart - 80, 0);
        ambusher.posY.assign(level.hero.posY);
        assertNull(level.hero.target);
        for (int i = 0; i < 200 && ambusher.state == 0; i++) {
            frame();
        }
        // State 8 is the firing state, reached within 200 frames.
        assertEquals(8, ambusher.state);
    }

    @Test
    public void c_dialogWrapsAtSpacesPagesWithFireAndClosesBackToItsOpener() {
        LevelScene level = level();
        LevelScene.showMessageScreen("one two three four five six seven eight nine ten");
        MessageDialog dialog = (MessageDialog) current();
        assertSame(level, screen.nextScreen);
        // A page holds two lines of at most 15 characters, each cut at its last space.
        assertEquals("four five six", GameState.textRenderer.text);
        // "one two three four" is 18 characters, so the first line is cut to "one two three". The
        // renderer shows the second line, and the dialog keeps the rest.
        assertEquals("seven eight nine ten", dialog.text);
        // Held fire turns one page: a key counts again only after a release.
        frame();
        hold(-5, 3);
        assertSame(dialog, current());
        // "seven eight nine" is 16 characters, so the next page is "seven eight" and "nine ten".
        assertEquals("nine ten", GameState.textRenderer.text);
        press(-5);
        assertSame(level, current());
        // Closing goes back to the opener and clears nextScreen.
        assertNull(screen.nextScreen);

        // Empty text still opens a dialog, and one press closes it.
        LevelScene.showMessageScreen("");
        assertTrue(current() instanceof MessageDialog);
        frame();
        press(-5);
        assertSame(level, current());
    }

    @Test
    public void d_scriptParsingMapsNamesPositionsCommandsAndActorIds() {
        String[] names = {"LinhCuop", "LinhCuopGiao", "SuPhu", "TieuPhu", "PhongLai", "KNN", "OngLao",
                "BaLao", "TrinhHam", "Vua", "Nobody"};
        int[] types = {1, 1, 50, -1, 53, 54, 51, 52, 55, 56, 0};
        // Header of 11 actors, each given as a name, an x offset and a row. TieuPhu gets -8, the
        // others 16 times their index, and the row is the index mod 3.
        StringBuilder text = new StringBuilder("11\n");
        for (int i = 0; i < names.length; i++) {
            text.append(names[i]).append(i == 3 ? " -8 " : " " + 16 * i + " ").append(i % 3).append('\n');
        }
        // 23 events are announced, but the list stops at the event for actor 11.
        text.append("23\n-1 DiChuyen 40\n0 NoiChuyen   Hello there, hero.\n-2 NhanPhim 5005\n-3 ChoDoi 100\n"
                + "1 NhayLen\n2 NhayXuong\n3 Chet\n4 TanCong\n5 T_NhayLen 600\n6 RuonToi 56\n7 Truot 80\n"
                + "8 ChienDau\n9 Camera\n10 NgungTanCong\n-1 TroiMua\n-1 TroiNang\n-1 BuoiSang\n"
                + "-1 BuoiChieu\n-1 BuoiToi\n-1 Nhay 7\n11 Camera\n-1 Camera\n");
        level();
        ScriptPlayer sp = script(text.toString());

        // Nhay parses to command 0 with its number as the argument, like ChoDoi, and NoiChuyen's
        // text loses its leading spaces.
        int[] commands = {3, 7, 17, 0, 4, 8, 9, 10, 11, 12, 13, 14, 15, 16, 50, 51, 52, 53, 54, 0};
        Object[] args = {40, "Hello there, hero.", 5005, 100, null, null, null, null, 600, 56, 80, null,
                null, null, null, null, null, null, null, 7};
        int[] ids = {-1, 0, -2, -3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1, -1, -1, -1, -1, -1};
        Actor[] actors = new Actor[11];
        ScriptEvent e = sp.firstEvent;
        for (int i = 0; i < commands.length; i++, e = e.next) {
            assertEquals("event " + i, commands[i], e.command);
            assertEquals("event " + i, args[i], e.arg);
            if (ids[i] >= 0) {
                actors[ids[i]] = e.actor;
            }
        }
        // Actor id 11 does not exist: the list ends there.
        assertNull(e);
        // -1 is the hero, -2 the script's PhongLai, -3 its TrinhHam.
        assertSame(GameState.levelScene.hero, sp.firstEvent.actor);
        assertSame(actors[4], sp.firstEvent.next.next.actor);
        assertSame(actors[8], sp.firstEvent.next.next.next.actor);
        // x is the script's column 2, which is 32, plus the offset: LinhCuop sits at 32 and
        // TieuPhu at 24.
        for (int i = 0; i < names.length; i++) {
            if (types[i] >= 0) {
                assertEquals(names[i], types[i], actors[i].type);
            }
            assertEquals(names[i], 32 + (i == 3 ? -8 : 16 * i), actors[i].posX.intPart);
        }
        // TieuPhu becomes type 51 or 52, so its type is not fixed.
        assertTrue(actors[3].type == 51 || actors[3].type == 52);
        // Rows 0, 1 and 2 put y at 96, 80 and 64.
        assertEquals(112 - 16, actors[0].posY.intPart);
        assertEquals(112 - 16 - 16, actors[1].posY.intPart);
        assertEquals(112 - 16 - 32, actors[2].posY.intPart);
        assertEquals(112 - 16, actors[10].posY.intPart);
        // LinhCuop is hidden until the script ends.
        assertFalse(actors[0].active);
    }
}
