package cymeRel;

import org.junit.BeforeClass;

import cymeRel.menu.MenuScreen;

/**
 * Starts the MIDlet once per test class (each class runs in its own JVM) under MicroEmulator
 * headless, stops the game loop thread and then drives frames the way GameScreen.run does, so
 * every step is deterministic.
 */
public abstract class GameTest {
    protected static GameScreen screen;
    protected static Thread loop;
    protected static boolean loopStarted;

    @BeforeClass
    public static void boot() throws Exception {
        // The system class loader makes the MIDlet use the same GameState statics as the tests.
        // The "memory" option keeps record stores in memory.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "cymeRel.GameMIDlet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        // Waits at most 100 × 50 ms = 5 s for the screen and its loop thread to exist.
        for (int i = 0; i < 100 && (GameState.screen == null || GameState.screen.gameThread == null); i++) {
            Thread.sleep(50);
        }
        screen = GameState.screen;
        loop = screen.gameThread;
        // Read before the join, because the thread is never alive after it.
        loopStarted = loop.isAlive();
        // Clearing active ends the game loop. The join waits for that, so no frame runs alongside
        // the test's own frames.
        screen.active = false;
        loop.join();
    }

    /** One pass of GameScreen.run with the key that is down now. */
    protected static void frame() {
        screen.currentScreen.keyPressed(screen.keyCode);
        // Soft keys act on one frame only and are cleared, so holding one does not repeat it.
        if (screen.keyCode == -6 || screen.keyCode == -7) {
            screen.keyCode = 0;
        }
        // Every frame is 50 ms of game time. Tests count on timeUsed growing by exactly that.
        screen.currentScreen.update(50);
        screen.currentScreen.paint(screen.graphics);
    }

    protected static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** The first actor of a type in the level's sprite list. */
    protected static Actor find(int type) {
        Actor a = GameState.levelScene.spriteHead;
        while (a != null && a.type != type) {
            a = a.next;
        }
        return a;
    }

    /** Presses and releases a key, with a frame for each. */
    protected static void press(int key) {
        screen.keyPressed(key);
        frame();
        screen.keyReleased(key);
        frame();
    }

    /** Holds a key down for n frames, then releases it. */
    protected static void hold(int key, int n) {
        screen.keyPressed(key);
        frames(n);
        screen.keyReleased(key);
        frame();
    }

    protected static GameObject current() {
        return screen.currentScreen;
    }

    /** From the title: splash, the sound question answered with music off, then the main menu. */
    protected static MenuScreen toMainMenu() {
        // 160 frames at 50 ms are 8 s of game time, enough to get through the splash.
        frames(160);
        press(-5);
        press(-5);
        press(50);
        frames(10);
        return (MenuScreen) current();
    }

    /** Main menu row, then fire: opens what that row opens once the loading screen has run. */
    protected static void chooseRow(MenuScreen menu, int row) {
        // This loop never ends for a row the menu does not have.
        while (menu.selectedRow != row) {
            press(-2);
        }
        press(-5);
        // Three frames let the loading screen run and open its target.
        frames(3);
    }
}
