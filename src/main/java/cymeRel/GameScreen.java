/*
 * Runs the game on a full-screen canvas with a loop on its own thread. init loads fonts, images,
 * saved options and the world map table, sets TitleScreen as currentScreen and starts the thread.
 * Each frame, the loop hands the latest key code to currentScreen, updates it with the elapsed
 * time capped at 50 ms, paints it, draws the HUD strip and a marker over it, and flushes. Key
 * callbacks write a remapped code into keyCode, which the loop reads. Game data lives in a record
 * store named after the MIDlet-Name property: records 1 and 2 hold a level snapshot, record 3
 * options and skills, and record 4 world-map progress. Music uses one MIDI Player kept in
 * GameState.
 */
package cymeRel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the instance in GameState.screen, so other code reaches this canvas and
 * its currentScreen from there.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * While false, the loop keeps spinning and flushing but skips input, update and paint; pause
     * and resume switch it.
     */
    public boolean running;
    /**
     * The run loop exits only when this becomes false.
     */
    public boolean active = true;
    
    /**
     * Set to 128 in init rather than taken from the canvas size; the HUD and marker layout use it.
     */
    public int screenWidth;

    /**
     * Set to 160 in init; hudY is derived from it.
     */
    public int screenHeight;
    
    public Graphics graphics;
    
    /**
     * The screen object that gets input, update and paint on each frame. Replacing it, as nextMap
     * does, switches screens from the next loop pass.
     */
    public GameObject currentScreen;
    
    public GameObject nextScreen;
    
    /**
     * Millisecond clock values are cast to int, and only differences between them are used.
     */
    public int startTime = 0;
    
    public int lastTime = 0;
    
    /**
     * Milliseconds since the previous frame started, before the 50 ms cap is applied.
     */
    public int frameDelta = 0;
    
    /**
     * Counts frames; it and frameTimeSum go back to zero every 50 frames.
     */
    private int frameCount = 0;
    
    private int frameTimeSum = 0;
    
    /**
     * The last key code after remapping, or 0 for none. Key callbacks write it and the game thread
     * reads it.
     */
    public int keyCode;
    
    public Thread gameThread;
    
    /**
     * One sheet holds the HUD strip tile, the slot icons and the marker; each is cut out with
     * drawRegion.
     */
    public Image hudImage;
    
    /**
     * Top of the 8-pixel HUD strip: 160 - 8 = 152.
     */
    public int hudY = 0;

    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased, which
        // feed keyCode.
        super(false);
        GameState.screen = this;
    }

    /**
     * Sets up drawing, timing and data, then starts the loop thread last, so the loop finds
     * currentScreen and all loaded data in place.
     */
    public final void init() {
        // Full screen mode is set first: switching it rebuilds the off-screen buffer, and a
        // Graphics taken before that draws into the old one.
        setFullScreenMode(true);
        this.graphics = getGraphics();
        // Shifts every later drawing call up by 11 pixels, so a y of 11 lands on the top row of
        // the buffer.
        this.graphics.translate(0, -11);
        this.startTime = (int) System.currentTimeMillis();
        // lastTime starts equal to startTime, so the first frame's delta is close to zero.
        this.lastTime = this.startTime;
        this.screenWidth = 128;
        this.screenHeight = 160;
        // GameState.hudY gets a copy so other code can place things above the strip.
        this.hudY = this.screenHeight - 8;
        GameState.hudY = this.hudY;
        this.running = true;
        loadResources();
        // Reads record 3 before the title screen exists, so saved options are in effect from the
        // first frame.
        loadProgress();
        // loadResources has already called this, so this call returns at once once mapData has
        // been allocated.
        loadWorldMap();
        this.currentScreen = new TitleScreen();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Restarts the music from a fresh player, as startMusic always stops and rebuilds it.
     */
    public final void resume() {
        this.running = true;
        startMusic();
    }

    /**
     * Also releases the MIDI player through stopMusic.
     */
    public final void pause() {
        this.running = false;
        stopMusic();
    }

    /**
     * The game loop, one pass per frame, with no fixed frame rate; it only sleeps 1 ms on short
     * frames.
     */
    public final void run() {
        while (this.active) {
            this.startTime = (int) System.currentTimeMillis();
            // Delta against the previous frame's start. lastTime is then read from the clock again
            // rather than copied from startTime.
            this.frameDelta = this.startTime - this.lastTime;
            this.lastTime = (int) System.currentTimeMillis();
            try {
                if (this.running) {
                    // The key is passed on every frame, so a held key reaches the screen again and
                    // again until keyReleased clears it.
                    this.currentScreen.keyPressed(this.keyCode);
                    // Codes -6 and -7 are cleared after one delivery, so they act once per press
                    // or repeat event and not on every frame while held.
                    if (this.keyCode == -6 || this.keyCode == -7) {
                        this.keyCode = 0;
                    }
                    // Caps the step: a 200 ms stall updates by 50 only. Frames of 50 ms or less
                    // also sleep 1 ms, giving other threads time.
                    if (this.frameDelta > 50) {
                        this.currentScreen.update(50);
                    } else {
                        this.currentScreen.update(this.frameDelta);
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ie) {
                        }
                    }
                    // Paint order matters: the screen first, then the HUD strip and the marker on
                    // top of it.
                    this.currentScreen.paint(this.graphics);
                    drawHud(this.graphics);
                    drawMarker(this.graphics);
                }
            } catch (Throwable t) {
                this.graphics.setColor(0);
                this.graphics.drawString(String.valueOf(t.toString().length()), 0, 85, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString(t.toString(), 0, 100, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString(String.valueOf(Runtime.getRuntime().freeMemory() / 1024L), 0, 115, Graphics.TOP | Graphics.LEFT);
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException ie2) {
                }
            }
            // Counts every pass, including passes made while not running.
            this.frameCount++;
            this.frameTimeSum += this.frameDelta;
            if (this.frameCount == 50) {
                this.frameCount = 0;
                this.frameTimeSum = 0;
            }
            // Flushes on every pass, so the error text and paused frames stay visible.
            flushGraphics();
        }
    }

    /**
     * Appends ".PNG" to the given path, so "/font" loads "/font.PNG". Returns null on IOException,
     * and callers get null images. The gc call runs first to free memory before the image is
     * decoded.
     */
    public static Image loadImage(String path) {
        System.gc();
        try {
            return Image.createImage(new StringBuffer().append(path).append(".PNG").toString());
        } catch (IOException ex) {
            return null;
        }
    }

    public final void startMusic() {
        // Music plays only while musicOption is 420 (on); otherwise this call leaves the current
        // player alone.
        if (GameState.musicOption != 420) {
            return;
        }
        // Stopping first ensures only one player exists; the new one loops 255 times.
        stopMusic();
        // Music runs only when deviceName is "nokia" or "unknown"; on other devices nothing plays.
        if (GameState.deviceName.equals("nokia") || GameState.deviceName.equals("unknown")) {
            try {
                GameState.midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(GameState.currentTrackPath), "audio/midi");
                GameState.midiPlayer.realize();
                GameState.midiPlayer.prefetch();
                GameState.midiPlayer.setLoopCount(255);
                GameState.midiPlayer.start();
            } catch (Exception ex) {
                // On any failure, the player is dropped and the game goes on silently.
                GameState.midiPlayer = null;
            }
        }
    }

    /**
     * Static so it can be called without the canvas. The player is set to null whether or not the
     * shutdown steps succeed.
     */
    public static void stopMusic() {
        if (GameState.deviceName.equals("nokia") || GameState.deviceName.equals("unknown")) {
            if (GameState.midiPlayer == null) {
                return;
            }
            try {
                // The checks step down the player states in order, so a started player is stopped,
                // deallocated and then closed in one pass.
                if (GameState.midiPlayer.getState() == Player.STARTED) {
                    GameState.midiPlayer.stop();
                }
                if (GameState.midiPlayer.getState() == Player.PREFETCHED) {
                    GameState.midiPlayer.deallocate();
                }
                if (GameState.midiPlayer.getState() == Player.REALIZED || GameState.midiPlayer.getState() == Player.UNREALIZED) {
                    GameState.midiPlayer.close();
                }
                GameState.midiPlayer = null;
            } catch (Exception ex) {
                GameState.midiPlayer = null;
            }
        }
        // Runs on every call, even when there is no player to release.
        System.gc();
    }

    /**
     * When stop is true the current music is stopped; when false it is started.
     */
    public final void toggleMusic(boolean stop) {
        if (GameState.deviceName.equals("nokia") || GameState.deviceName.equals("unknown")) {
            if (GameState.midiPlayer == null) {
                if (stop) {
                    return;
                }
                startMusic();
            }
            // Exceptions from either call are ignored.
            try {
                if (stop) {
                    stopMusic();
                } else {
                    startMusic();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fills the shared font, image and text-rendering fields in GameState. The world map is loaded
     * here as well as in init.
     */
    private void loadResources() {
        GameState.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameState.fontImage = loadImage(GameState.fontPath);
        GameState.dialogFontImage = loadImage(GameState.dialogFontPath);
        GameState.textRenderer = new TextRenderer();
        GameState.dialogFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadWorldMap();
        // The HUD sheet comes from downwardPath via loadImage, so it is null if that image fails
        // to load.
        this.hudImage = loadImage(GameState.downwardPath);
    }

    /**
     * The switch applies one mapping only, so -21 becomes -6 and is not then turned into -2. Codes
     * not listed pass through unchanged.
     */
    protected final void keyPressed(int keyCode) {
        // Remap key codes on devices whose select key reports as -20
        if (getKeyName(-20) != null && getKeyName(-20).startsWith("SELE")) {
            switch (keyCode) {
                case -23:
                    keyCode = -8;
                    break;
                case -22:
                    keyCode = -7;
                    break;
                case -21:
                    keyCode = -6;
                    break;
                case -20:
                    keyCode = -5;
                    break;
                case -6:
                    keyCode = -2;
                    break;
                case -5:
                    keyCode = -4;
                    break;
                case -2:
                    keyCode = -3;
                    break;
            }
        }
        this.keyCode = keyCode;
    }

    /**
     * Any release clears keyCode, even when another key is still held down.
     */
    protected final void keyReleased(int key) {
        this.keyCode = 0;
    }

    /**
     * Uses the same remap table as keyPressed; the two must change together or held and pressed
     * keys would differ.
     */
    protected final void keyRepeated(int keyCode) {
        if (getKeyName(-20) != null && getKeyName(-20).startsWith("SELE")) {
            switch (keyCode) {
                case -23:
                    keyCode = -8;
                    break;
                case -22:
                    keyCode = -7;
                    break;
                case -21:
                    keyCode = -6;
                    break;
                case -20:
                    keyCode = -5;
                    break;
                case -6:
                    keyCode = -2;
                    break;
                case -5:
                    keyCode = -4;
                    break;
                case -2:
                    keyCode = -3;
                    break;
            }
        }
        this.keyCode = keyCode;
    }

    public final void clearScreen() {
        // Resets the clip to the whole screen, so the fill covers everything even after an earlier
        // smaller clip.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Fills white and marks the level for a full repaint, since everything on screen was just
        // erased.
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (GameState.levelScene != null) {
            GameState.levelScene.needRepaint = true;
        }
    }

    /**
     * Passes fromBackup false, which reads record 1 when a level is running.
     */
    public final boolean loadGame() {
        return readSaveRecord(false);
    }

    /**
     * Returns false without reading when a level runs and has reached no checkpoint. With a level,
     * slot 1 reads record 1 and the backup slot reads record 2; without one, record 2 is chosen.
     */
    private boolean readSaveRecord(boolean fromBackup) {
        int slot;
        if (GameState.levelScene != null) {
            if (!GameState.levelScene.checkpointReached) {
                return false;
            }
            slot = 1;
            if (fromBackup) {
                slot = 0;
            }
        } else {
            slot = 0;
        }
        try {
            // The store is created if it is missing, so a missing save shows up as a failed
            // getRecord and a false result.
            RecordStore store = RecordStore.openRecordStore(GameState.midlet.getAppProperty("MIDlet-Name"), true);
            byte[] record = store.getRecord(slot != 0 ? 1 : 2);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // Fields are read in a fixed order; any change to the record layout must change this
            // sequence to match.
            GameState.levelScene.hero.posX = new FixedPoint(dataIn.readLong());
            GameState.levelScene.hero.posY = new FixedPoint(dataIn.readLong());
            GameState.levelScene.hero.hp = dataIn.readInt();
            GameState.levelScene.energy = dataIn.readInt();
            GameState.score = dataIn.readInt();
            GameState.playerLevel = dataIn.readInt();
            GameState.levelScene.shotAmmo = dataIn.readByte();
            GameState.levelScene.grenadeAmmo = dataIn.readByte();
            GameState.levelScene.energy = dataIn.readInt();
            // The old active columns are kept so the layers shown before loading can be swapped
            // out below.
            int oldLeft = GameState.levelScene.activeColumns[0];
            int oldRight = GameState.levelScene.activeColumns[1];
            GameState.levelScene.activeColumns[0] = dataIn.readInt();
            GameState.levelScene.activeColumns[1] = dataIn.readInt();
            GameState.levelScene.viewX = dataIn.readInt();
            GameState.levelScene.targetViewX = GameState.levelScene.viewX;
            // The script position is held until the store is closed, then passed to
            // ScriptPlayer.seek.
            int scriptPosition = dataIn.readInt();
            GameState.levelScene.timeUsed = dataIn.readInt();
            for (int s = 0; s < GameState.skillEnabled.length; s++) {
                GameState.skillEnabled[s] = dataIn.readBoolean();
            }
            GameState.paused = dataIn.readBoolean();
            dataIn.close();
            byteIn.close();
            store.closeRecordStore();
            ScriptPlayer.seek(scriptPosition);
            Actor actor;
            // Takes spriteHead.next again and again until it is null, so each destroy or
            // removeFromLayers call must unlink the actor from that list, or this loop never ends.
            while ((actor = GameState.levelScene.spriteHead.next) != null) {
                // Actors of types 23, 22 and 20 are destroyed; all others are only taken off the
                // layers.
                if (actor.type == 23 || actor.type == 22 || actor.type == 20) {
                    actor.destroy();
                } else {
                    actor.removeFromLayers();
                }
            }
            // Skips spawn points at or left of the hero's x minus 256. With the hero at 1000 and
            // spawnX {500, 744, 800}, both 500 and 744 are skipped and spawnIndex is 2.
            int spawn = 0;
            while (spawn < GameState.levelScene.spawnX.length && GameState.levelScene.spawnX[spawn] <= GameState.levelScene.hero.posX.intPart - 2 * this.screenWidth) {
                spawn++;
            }
            GameState.levelScene.spawnIndex = spawn;
            // Queued tiles are applied only for the non-backup slot.
            if (slot != 0 && GameState.levelScene != null) {
                GameState.levelScene.applyQueuedTiles();
            }
            // Only a change in the left column triggers the swap. Both old columns are then
            // removed, and each new column is appended front then back unless already marked
            // loaded.
            if (oldLeft != GameState.levelScene.activeColumns[0]) {
                GameState.levelScene.layerManager.remove(GameState.levelScene.backLayers[oldLeft]);
                GameState.levelScene.layerManager.remove(GameState.levelScene.frontLayers[oldLeft]);
                GameState.levelScene.layerLoaded[oldLeft] = false;
                GameState.levelScene.layerManager.remove(GameState.levelScene.backLayers[oldRight]);
                GameState.levelScene.layerManager.remove(GameState.levelScene.frontLayers[oldRight]);
                GameState.levelScene.layerLoaded[oldRight] = false;
                if (!GameState.levelScene.layerLoaded[GameState.levelScene.activeColumns[0]]) {
                    GameState.levelScene.layerManager.append(GameState.levelScene.frontLayers[GameState.levelScene.activeColumns[0]]);
                    GameState.levelScene.layerManager.append(GameState.levelScene.backLayers[GameState.levelScene.activeColumns[0]]);
                    GameState.levelScene.layerLoaded[GameState.levelScene.activeColumns[0]] = true;
                }
                if (!GameState.levelScene.layerLoaded[GameState.levelScene.activeColumns[1]]) {
                    GameState.levelScene.layerManager.append(GameState.levelScene.frontLayers[GameState.levelScene.activeColumns[1]]);
                    GameState.levelScene.layerManager.append(GameState.levelScene.backLayers[GameState.levelScene.activeColumns[1]]);
                    GameState.levelScene.layerLoaded[GameState.levelScene.activeColumns[1]] = true;
                }
            }
            // The hero restarts idle and unflipped at the loaded position.
            GameState.levelScene.hero.phase = 0;
            GameState.levelScene.hero.state = 0;
            GameState.levelScene.hero.setFlipped(false);
            GameState.levelScene.hero.setIdleFrames();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Builds the world-map tables once; it returns at once when mapData is already set.
     */
    private void loadWorldMap() {
        if (GameState.mapData != null) {
            return;
        }
        try {
            // Tokens are read one by one with GameMIDlet.readToken and parsed as numbers.
            InputStream input = getClass().getResourceAsStream("/worldmap.txt");
            // The file is a stream of tokens: the map count, then for each map its id, byte block
            // size, x, y, the stage counts of the three bands, one player level for each band-two
            // stage, and the byte block.
            GameState.mapCount = Integer.parseInt(GameMIDlet.readToken(input));
            // Every per-map array is sized by the map count read first.
            GameState.mapData = new byte[GameState.mapCount][];
            GameState.mapX = new int[GameState.mapCount];
            GameState.mapY = new int[GameState.mapCount];
            GameState.mapOpen = new boolean[GameState.mapCount];
            GameState.firstBandStages = new int[GameState.mapCount];
            GameState.secondBandStages = new int[GameState.mapCount];
            GameState.thirdBandStages = new int[GameState.mapCount];
            GameState.currentStage = new int[GameState.mapCount];
            GameState.savedStage = new int[GameState.mapCount];
            GameState.secondBandLevels = new int[GameState.mapCount][];
            GameState.mapDone = new boolean[GameState.mapCount];
            // At this point every secondBandStages entry is still 0, so the level loop in
            // resetMapState touches no secondBandLevels row before it exists.
            resetMapState();
            for (int index = 0; index < GameState.mapCount; index++) {
                int id = Integer.parseInt(GameMIDlet.readToken(input));
                int blockSize = Integer.parseInt(GameMIDlet.readToken(input));
                // mapX, mapY and mapData are indexed by the id from the file, the other
                // arrays by read order, so each id must lie in 0 to mapCount - 1.
                GameState.mapX[id] = Integer.parseInt(GameMIDlet.readToken(input));
                GameState.mapY[id] = Integer.parseInt(GameMIDlet.readToken(input));
                GameState.firstBandStages[index] = Integer.parseInt(GameMIDlet.readToken(input));
                GameState.secondBandStages[index] = Integer.parseInt(GameMIDlet.readToken(input));
                GameState.thirdBandStages[index] = Integer.parseInt(GameMIDlet.readToken(input));
                // The row length equals the band-two stage count, which saveMapState and
                // loadMapState later rely on.
                GameState.secondBandLevels[index] = new int[GameState.secondBandStages[index]];
                for (int stage = 0; stage < GameState.secondBandStages[index]; stage++) {
                    GameState.secondBandLevels[index][stage] = Integer.parseInt(GameMIDlet.readToken(input));
                }
                GameState.mapData[id] = new byte[blockSize];
                for (int byteIndex = 0; byteIndex < blockSize; byteIndex++) {
                    // Each byte token must parse as a value from -128 to 127, or the load stops.
                    byte value = Byte.parseByte(GameMIDlet.readToken(input));
                    GameState.mapData[id][byteIndex] = value;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Moves to the next stage of the current map, or to another map once the stages run out, and
     * shows the load screen.
     */
    public final void nextMap() {
        // Progress is saved before the stage counter changes, so the record keeps the stage just
        // finished.
        saveMapState();
        // The current stage number is kept in savedStage so it can be restored if the next stage
        // is past the last one.
        GameState.savedStage[GameState.mapIndex] = GameState.currentStage[GameState.mapIndex];
        GameState.currentStage[GameState.mapIndex]++;
        InfoScreen newScreen;
        int mode;
        // A stage in range 1 to firstBandStages builds a map name with a two-digit stage: map index
        // 2 and stage 3 give "map2_03", stage 12 gives "map2_12".
        if (1 <= GameState.currentStage[GameState.mapIndex] && GameState.currentStage[GameState.mapIndex] <= GameState.firstBandStages[GameState.mapIndex]) {
            StringBuffer name = new StringBuffer().append("map").append(GameState.mapIndex).append("_");
            String pad = GameState.currentStage[GameState.mapIndex] > 9 ? "" : "0";
            GameState.startMap = name.append(pad).append(GameState.currentStage[GameState.mapIndex]).toString();
            newScreen = new InfoScreen(InfoScreen.SCREEN_LOADSCREEN);
            mode = 2;
        } else {
            GameState.currentStage[GameState.mapIndex] = GameState.savedStage[GameState.mapIndex];
            GameState.lastMapIndex = nextMapIndex();
            // Saved again so the map unlocks made by nextMapIndex are written to record 4.
            saveMapState();
            newScreen = new InfoScreen(InfoScreen.SCREEN_LOADSCREEN);
            mode = 1;
        }
        // The load screen gets mode 2 for a stage in range and 1 for a map change; it takes over
        // from the next loop pass.
        newScreen.nextMode = mode;
        GameState.screen.currentScreen = newScreen;
    }

    /**
     * Writes five option and skill ints to record 3 and drops any error.
     */
    public static void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(GameState.midlet.getAppProperty("MIDlet-Name"), true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(GameState.vibrationOption);
            dataOut.writeInt(GameState.controlsOption);
            dataOut.writeInt(GameState.starSkill);
            dataOut.writeInt(GameState.zeroSkill);
            dataOut.writeInt(GameState.poundSkill);
            byte[] bytes = byteOut.toByteArray();
            boolean found = true;
            // getRecord throws when record 3 does not exist yet, which picks between replacing and
            // adding.
            try {
                store.getRecord(3);
            } catch (Exception ex) {
                found = false;
            }
            if (found) {
                store.setRecord(3, bytes, 0, bytes.length);
            } else {
                // Record IDs are given out in sequence, so one-byte filler records are added until
                // the next ID is 3. In an empty store, IDs 1 and 2 become filler and the data
                // lands in record 3.
                while (store.getNextRecordID() != 3) {
                    store.addRecord(new byte[]{0}, 0, 1);
                }
                store.addRecord(bytes, 0, bytes.length);
            }
            dataOut.close();
            byteOut.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * If record 3 is missing or short, the fields read so far keep their new values and the rest
     * keep their defaults.
     */
    private static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(GameState.midlet.getAppProperty("MIDlet-Name"), true);
            byte[] record = store.getRecord(3);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            GameState.vibrationOption = dataIn.readInt();
            GameState.controlsOption = dataIn.readInt();
            GameState.starSkill = dataIn.readInt();
            GameState.zeroSkill = dataIn.readInt();
            GameState.poundSkill = dataIn.readInt();
            dataIn.close();
            byteIn.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes world-map progress to record 4, replacing it or padding the store up to ID 4 as
     * saveProgress does for 3. Errors are dropped.
     */
    public static void saveMapState() {
        try {
            RecordStore store = RecordStore.openRecordStore(GameState.midlet.getAppProperty("MIDlet-Name"), true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // Record 4 layout: for each map two flags, the stage counter and secondBandStages[map]
            // level ints, then the unlock flags, map index, skill flags, paused, score and player
            // level. loadMapState must read in exactly this order, and its size depends on the
            // stage counts parsed from the world map.
            for (int map = 0; map < GameState.mapCount; map++) {
                dataOut.writeBoolean(GameState.mapOpen[map]);
                dataOut.writeBoolean(GameState.mapDone[map]);
                dataOut.writeInt(GameState.currentStage[map]);
                for (int stage = 0; stage < GameState.secondBandStages[map]; stage++) {
                    dataOut.writeInt(GameState.secondBandLevels[map][stage]);
                }
            }
            dataOut.writeBoolean(GameState.map5Unlocked);
            dataOut.writeBoolean(GameState.map3Stage6Unlocked);
            dataOut.writeBoolean(GameState.doubleJumpUnlocked);
            dataOut.writeInt(GameState.mapIndex);
            for (int skill = 0; skill < GameState.skillEnabled.length; skill++) {
                dataOut.writeBoolean(GameState.skillEnabled[skill]);
            }
            dataOut.writeBoolean(GameState.paused);
            dataOut.writeInt(GameState.score);
            dataOut.writeInt(GameState.playerLevel);
            byte[] bytes = byteOut.toByteArray();
            boolean found = true;
            try {
                store.getRecord(4);
            } catch (Exception ex) {
                found = false;
            }
            if (found) {
                store.setRecord(4, bytes, 0, bytes.length);
            } else {
                // Filler fills any of IDs 1 to 3 that are missing, so a later readSaveRecord may
                // find a one-byte record and fail to read it.
                while (store.getNextRecordID() != 4) {
                    store.addRecord(new byte[]{0}, 0, 1);
                }
                store.addRecord(bytes, 0, bytes.length);
            }
            dataOut.close();
            byteOut.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads record 4 in the order saveMapState writes it; secondBandStages must already hold the
     * same counts as when it was saved.
     */
    public static void loadMapState() {
        // A missing or short record leaves the values read so far in place and the rest unchanged.
        try {
            RecordStore store = RecordStore.openRecordStore(GameState.midlet.getAppProperty("MIDlet-Name"), true);
            byte[] record = store.getRecord(4);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            for (int map = 0; map < GameState.mapCount; map++) {
                GameState.mapOpen[map] = dataIn.readBoolean();
                GameState.mapDone[map] = dataIn.readBoolean();
                GameState.currentStage[map] = dataIn.readInt();
                for (int stage = 0; stage < GameState.secondBandStages[map]; stage++) {
                    GameState.secondBandLevels[map][stage] = dataIn.readInt();
                }
            }
            GameState.map5Unlocked = dataIn.readBoolean();
            GameState.map3Stage6Unlocked = dataIn.readBoolean();
            GameState.doubleJumpUnlocked = dataIn.readBoolean();
            GameState.mapIndex = dataIn.readInt();
            for (int skill = 0; skill < GameState.skillEnabled.length; skill++) {
                GameState.skillEnabled[skill] = dataIn.readBoolean();
            }
            GameState.paused = dataIn.readBoolean();
            GameState.score = dataIn.readInt();
            GameState.playerLevel = dataIn.readInt();
            dataIn.close();
            byteIn.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Puts progress back to a new game: all maps closed but map 0, stages at 0, score 0 and level
     * 1.
     */
    public static void resetMapState() {
        for (int map = 0; map < GameState.mapCount; map++) {
            GameState.mapOpen[map] = false;
            GameState.mapDone[map] = false;
            GameState.currentStage[map] = 0;
        }
        GameState.mapIndex = 0;
        GameState.mapOpen[0] = true;
        // -1 marks that no map change has happened yet.
        GameState.lastMapIndex = -1;
        // All skills are cleared except the last two, which start enabled.
        for (int skill = 0; skill < GameState.skillEnabled.length - 2; skill++) {
            GameState.skillEnabled[skill] = false;
        }
        // The last two skills start enabled, so skillEnabled needs at least two entries.
        for (int skill = GameState.skillEnabled.length - 2; skill < GameState.skillEnabled.length; skill++) {
            GameState.skillEnabled[skill] = true;
        }
        GameState.paused = false;
        GameState.score = 0;
        GameState.playerLevel = 1;
        for (int map = 0; map < GameState.mapCount; map++) {
            for (int stage = 0; stage < GameState.secondBandStages[map]; stage++) {
                // Levels of 9999 or more (stages marked done) are brought back below that mark:
                // 10004 becomes 5.
                if (GameState.secondBandLevels[map][stage] >= 9999) {
                    GameState.secondBandLevels[map][stage] -= 9999;
                }
            }
        }
        GameState.map5Unlocked = false;
        GameState.map3Stage6Unlocked = false;
        GameState.doubleJumpUnlocked = false;
    }

    /**
     * Opens and returns the next map. Later rules override earlier ones, so doubleJumpUnlocked
     * gives 7 whatever came before. From map 1 with map 3 still closed, a player level below map
     * 6's need and no double jump, the result is 2. From map 3 or higher, with no rule firing, it
     * is -1.
     */
    private static int nextMapIndex() {
        int next = -1;
        switch (GameState.mapIndex) {
            case 0:
                next = 1;
                GameState.mapOpen[1] = true;
                break;
            case 1:
                next = 2;
                GameState.mapOpen[2] = true;
                break;
            case 2:
                next = 3;
                GameState.mapOpen[3] = true;
                break;
        }
        // Map 5 is opened but never returned as next.
        if (GameState.map5Unlocked) {
            GameState.mapOpen[5] = true;
        }
        // The first band-two level of maps 4 and 6 serves as the player level needed to open them.
        if (GameState.mapOpen[3] && GameState.playerLevel >= GameState.secondBandLevels[4][0]) {
            next = 4;
            GameState.mapOpen[4] = true;
        }
        // This test, unlike the map 4 test, does not need any earlier map to be open. Indices up
        // to 7 require mapCount of at least 8, and maps 4 and 6 need at least one band-two stage
        // each.
        if (GameState.playerLevel >= GameState.secondBandLevels[6][0]) {
            next = 6;
            GameState.mapOpen[6] = true;
        }
        if (GameState.doubleJumpUnlocked) {
            next = 7;
            GameState.mapOpen[7] = true;
        }
        return next;
    }

    /**
     * Draws the HUD strip at hudY, then up to three icons picked by the slot values in GameState.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Tiles 16-pixel pieces while col * 16 is at most the width. A width of 128 gives nine
        // tiles, the last starting at 128, just past the edge.
        for (int col = 0; col * 16 <= this.screenWidth; col++) {
            graphics.drawRegion(this.hudImage, 96, 0, 16, 8, Sprite.TRANS_NONE, col * 16, this.hudY, Graphics.TOP | Graphics.LEFT);
        }
        // Slot values not listed here draw no icon in that place.
        switch (GameState.topSlot) {
            case 0:
                // This icon sits at the left end of the HUD strip.
                graphics.drawRegion(this.hudImage, 0, 8, 32, 8, Sprite.TRANS_NONE, 0, this.hudY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                graphics.drawRegion(this.hudImage, 0, 0, 48, 8, Sprite.TRANS_NONE, 0, this.hudY, Graphics.TOP | Graphics.LEFT);
                break;
            case 8:
                graphics.drawRegion(this.hudImage, 208, 0, 32, 8, Sprite.TRANS_NONE, 0, this.hudY, Graphics.TOP | Graphics.LEFT);
                break;
        }
        switch (GameState.midSlot) {
            case 2:
                // This icon ends at the right screen edge.
                graphics.drawRegion(this.hudImage, 64, 8, 32, 8, Sprite.TRANS_NONE, this.screenWidth, this.hudY, Graphics.TOP | Graphics.RIGHT);
                break;
            case 3:
                graphics.drawRegion(this.hudImage, 32, 8, 32, 8, Sprite.TRANS_NONE, this.screenWidth, this.hudY, Graphics.TOP | Graphics.RIGHT);
                break;
            case 4:
                graphics.drawRegion(this.hudImage, 48, 0, 48, 8, Sprite.TRANS_NONE, this.screenWidth, this.hudY, Graphics.TOP | Graphics.RIGHT);
                break;
        }
        int botSrcX;
        int botSrcY;
        int botSrcW;
        // Any bottom slot other than 6 or 7 returns here, so no centre icon is drawn.
        switch (GameState.bottomSlot) {
            case 6:
                botSrcX = 96;
                botSrcY = 8;
                botSrcW = 16;
                break;
            case 7:
                botSrcX = 112;
                botSrcY = 0;
                botSrcW = 48;
                break;
            default:
                return;
        }
        // This icon is centred on the screen.
        graphics.drawRegion(this.hudImage, botSrcX, botSrcY, botSrcW, 8, Sprite.TRANS_NONE, this.screenWidth / 2, this.hudY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The slot setters only store values; drawHud reads them on the next frame.
     */
    public static void setTopSlot(int topSlot) {
        GameState.topSlot = topSlot;
    }

    public static void setMidSlot(int midSlot) {
        GameState.midSlot = midSlot;
    }

    public static void setBottomSlot(int bottomSlot) {
        GameState.bottomSlot = bottomSlot;
    }

    /**
     * Draws a 16 by 16 region of the HUD sheet at the right edge.
     */
    private void drawMarker(Graphics graphics) {
        // The marker is drawn only in play and only when controlsOption is 450.
        if (GameState.levelScene != null && GameState.controlsOption == 450) {
            // Screens of 128 pixels or less use a fixed offset from playfieldY; wider ones use the
            // computed position.
            if (this.screenWidth <= 128) {
                // On narrow screens the marker's top right corner sits 8 pixels below
                // playfieldY, 8 pixels from the right edge.
                graphics.drawRegion(this.hudImage, 160, 0, 16, 16, Sprite.TRANS_NONE, this.screenWidth - 8, GameState.playfieldY + 8, Graphics.TOP | Graphics.RIGHT);
            } else {
                // On wider screens the marker is raised halfway toward y = 16: playfieldY 100
                // gives 100 - 42 = 58. markerY is the bottom edge, kept at 16 or more so the 16-pixel
                // marker stays on screen.
                int markerY = GameState.playfieldY - (GameState.playfieldY - 16) / 2;
                // For playfieldY of 16 or less, markerY would be 16 or less; for example, 10 gives
                // 13, which is clamped to 16.
                if (markerY - 16 < 0) {
                    markerY = 16;
                }
                graphics.drawRegion(this.hudImage, 160, 0, 16, 16, Sprite.TRANS_NONE, this.screenWidth - 8, markerY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
}
