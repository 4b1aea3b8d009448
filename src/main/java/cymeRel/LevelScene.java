/*
 * Runs one playable level. The constructor reads a text map into a grid of characters and builds
 * ground and decoration TiledLayers from it, cut into screen-wide columns. It also queues the
 * spawn cells from left to right and places the hero. Each update advances the timer or the
 * script, places queued spawns as the hero nears them, and swaps the visible layer columns in and
 * out of the LayerManager. It then eases the camera, advances the linked list of actors and cycles
 * the animated tiles. paint draws the sky, layers, effects, HUD and time bar, and keyPressed turns
 * keys into hero actions. The level ends through completeLevel or failLevel, which both release
 * the shared GameState references and show a result dialog.
 */
package cymeRel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

import cymeRel.effects.ParticleEmitter;
import cymeRel.menu.MenuScreen;

/**
 * Gameplay scene: builds the level's tile layers from a map file, keeps the
 * sprite list, and updates and paints the running level.
 */
public final class LevelScene implements GameObject {

    /* ---------- lifecycle ---------- */
    public int vehicleCount = 0;
    /**
     * Cleared to null at the start of every update, so it holds a value only from the moment
     * something sets it until the next frame begins.
     */
    public Actor hitTarget;
    /**
     * Block the hero may push; tryPushBlock does nothing while it is null, and update clears it at
     * the start of each frame.
     */
    public Actor focusSprite;
    /**
     * Sprite whose target gets operateLift when the fire key is used beside it; cleared at the
     * start of every update.
     */
    public Actor pendingSprite;
    public Image horseImage;
    public Image overlayImage;
    public Image tileset;
    public Image backTileset;
    /**
     * While true, update drives scriptPlayer instead of the level timer, keyPressed routes keys
     * through the script's key prompt, and paint draws black bars over the playfield.
     */
    public boolean scriptRunning = false;
    /**
     * Created by startScript; update reads its fastForwardFrames to fix the frame step, and paint
     * reads it to skip frames.
     */
    public ScriptPlayer scriptPlayer;

    /* ---------- sprites and camera ---------- */
    public int spriteCount   = 0;
    /**
     * First node of the doubly linked actor list; the hero becomes the head in the constructor,
     * and addSprite inserts after it, so the head changes only through removeSprite.
     */
    public Actor  spriteHead;
    public LayerManager layerManager;
    /**
     * Left edge of the LayerManager view window, kept between 0 and worldWidth minus the screen
     * width by the camera code in update.
     */
    public int viewX    = 0;           // camera world X
    public int targetViewX     = 0;   // camera target world X
    /**
     * Default 2, replaced by the map file; shown in the layout 0 HUD and saved as one byte.
     */
    public byte shotAmmo     = 2;
    public byte grenadeAmmo     = 0;
    /**
     * Read from the map file and used as the divisor of the layout 1 health bar, so a map value of
     * 0 must not reach that HUD.
     */
    public int maxHp = 15;
    /**
     * Drawn in both HUD layouts; the layout 1 bar scales it against 99 rather than against a
     * maximum field.
     */
    public int energy = 15;

    /* ---------- map & spawns ---------- */
    public char[][] mapCells;
    public int mapWidth;
    public int mapHeight;
    public int spawnCount = 0;                 // total spawns queued
    public int spawnIndex = 0;                 // next spawn to place
    public byte[] spawnTypes = new byte[0];    // queued spawn sprite types, consumed from head
    public int[] spawnX  = new int[0]; public int[] spawnY   = new int[0]; // queued spawn offsets, consumed from head
    /**
     * Actor of type 0, created in the constructor; the camera follows it at first and the spawn
     * queue is measured against its x.
     */
    public Actor hero;

    /* ---------- two runtime tile layers ----------
     * backLayers hold the ground, frontLayers the decorations and animated tiles.
     * The map is split into screen-wide layer columns that are added to
     * layerManager only while they are in view.
     */
    public TiledLayer[]     backLayers;
    public TiledLayer[] frontLayers;
    /**
     * Set by initLayers as the map width divided by tilesPerColumn, rounded up.
     */
    private int     layerColumns       = 0;  // number of layer columns
    private int     tilesPerColumn     = 0; // tiles per column (screenWidth/16)
    /**
     * Recomputed each update from viewX; the second entry can equal layerColumns at the right end
     * of the map, which is why each use checks it against layerColumns.
     */
    public int[]    activeColumns      = { 0, 1 }; // the two layer columns currently in view
    public int          worldWidth       = 0; // total map width in pixels
    public int          columnWidth      = 0; // pixels per column
    /**
     * Tracks which columns were appended to layerManager so that removal and appending happen only
     * once per column.
     */
    public boolean[]    layerLoaded;          // whether a column's layers are in layerManager

    /**
     * Paired index by index with explosionDurations; both arrays have seven entries.
     */
    public int[] explosionFrames = { 0x16, 0x1c, 0x22, 0x28, 0x2e, 0x34, 0x34 };
    public int[] explosionDurations   = { 80, 80, 0x5a, 0x64, 0x78, 0x96, 0x3e8 };
    public int[] walkFrames;
    public int[] walkDurations;
    /**
     * Set in the constructor to the very same arrays as walkFrames and walkDurations, so writing
     * into one pair changes the other.
     */
    public int[] tileFramesAlt;
    public int[] tileDelaysAlt;
    public int[] fallFrames;
    public int[] fallDelays;
    public int[] crouchFrames;
    public int[] crouchDurations;
    public int[] idleFrames;
    public int[] idleDurations;
    public int[] dashFrames;
    public int[] dashDurations;
    public int[] deathFrames;
    public int[] deathDurations;
    public int[] rideFrames;
    public int[] rideDurations;
    public int[] grenadeFrames;
    public int[] grenadeDurations;
    public int[] shotFrames;
    public int[] shotDurations;
    public int[] crawlerWalkFrames;
    public int[] crawlerWalkDurations;
    public int[] crawlerJumpFrames;
    public int[] crawlerJumpDurations;
    public int[] crawlerDeathFrames;
    public int[] crawlerDeathDurations;
    public int[] crawlerCorpseFrames;
    public int[] crawlerCorpseDurations;
    public int[] sparkFrames;
    public int[] sparkDurations;
    public int[] dustFrames;
    public int[] dustDurations;
    public int[] debrisFrames;
    public int[] debrisDurations;
    public int[] shellFrames;
    public int[] shellDurations;
    public int[] fragmentDeathFrames;
    public int[] fragmentDeathDurations;
    public int[] flyerFrames;
    public int[] flyerHitFrames;
    public int[] flyerDurations;
    public int[] mineFrames;
    public int[] mineDurations;
    public int[] soldierWalkFrames;
    public int[] soldierWalkDurations;
    public int[] soldierBodyFrames;
    public int[] soldierIdleFrames;
    public int[] soldierIdleDurations;
    public int[] soldierCrouchFrames;
    public int[] soldierCrouchDurations;
    public int[] soldierDeathFrames;
    public int[] soldierDeathDurations;
    public int[] soldierCorpseFrames;
    public int[] soldierCorpseDurations;
    public int[] soldierJumpFrames;
    public int[] soldierJumpDurations;
    public int[] thrownFrames;
    public int[] thrownDurations;

    /**
     * Two-frame cycle shown on coinTile; update steps coinIndex through it whenever coinTimer
     * reaches the delay at the current index.
     */
    private int[] coinFrames;
    private int[] coinDelays;
    private int coinIndex;
    /**
     * Animated tile index returned by createAnimatedTile; each layer column creates its animated
     * tiles in the same order, so the same index is valid in every column.
     */
    private int coinTile;
    private int coinTimer;
    /**
     * Six rows, each a rotation of the same three frames; row i drives tileAnim1[i], so
     * neighbouring tiles that use different rows show different phases of one cycle.
     */
    private int[][] torchFrames;
    private int[] torchDelays;
    private int torchIndex;
    /** Animated tile indices created on every layer column. */
    public int[] tileAnim1;
    private int torchTimer;
    /**
     * Same scheme as torchFrames but for tileAnim2: six rotations of two three-frame cycles.
     */
    private int[][] waterFrames;
    private int[] waterDelays;
    private int waterIndex;
    public int[] tileAnim2;
    private int waterTimer;
    /**
     * Two-frame cycle for gemTile, stepped in update like the coin cycle.
     */
    private int[] gemFrames;
    private int[] gemDelays;
    private int gemIndex;
    private int gemTile;
    private int gemTimer;
    /**
     * Set once the camera target passes worldWidth; from then on update skips all actor and tile
     * work and calls completeLevel.
     */
    private boolean transitionDone;

    /* ---------- transient gameplay state ---------- */
    public Random random;
    /**
     * Reset to 0 each time the fire key fires.
     */
    public int weaponType;
    public boolean doubleJumpUsed;
    /**
     * Milliseconds accumulated from update deltas; each wave spawn and the speedScale reset set it
     * back to 0, so both timings share this one clock.
     */
    public long elapsedTime;
    /**
     * Refreshed during the actor loop from the hero's findNearestEnemy; paintSprites draws a
     * marker over it when it is not null.
     */
    public Actor nearestEnemy;
    /**
     * When true, paintSprites refills the band above the playfield once and clears the flag;
     * switching to held-key controls sets it again.
     */
    public boolean needRepaint;
    /* ---------- view / level-exit camera ---------- */
    public boolean scrollFrozen;      // camera and layer columns stay where they are
    public boolean cameraSnap;        // camera glides to cameraTarget instead of following it
    /**
     * Starts as the hero; the camera eases toward it, and the level ends when its x reaches
     * worldWidth.
     */
    public Actor cameraTarget;
    /**
     * Divisor for camera easing: each eased step moves viewX by the remaining gap divided by
     * snapSpeed, then decrements it. It is reset to 12.
     */
    public byte snapSpeed;

    public byte mapType;              // background theme read from the map file
    /**
     * 0 means no map effect, 1 night and 2 rain; paintWorld uses it to decide whether the effect
     * is drawn under or over the sprites.
     */
    public byte effectState;
    /**
     * Non-hero actors advance by delta divided by this value; update resets it to 1 once
     * elapsedTime passes 6000 ms.
     */
    public int speedScale;
    /**
     * Armed by triggerSpawnWave; while spawnCountdown is positive, update spawns one actor every
     * 200 ms or more.
     */
    public boolean spawnActive;
    /**
     * Size of the last wave, set by triggerSpawnWave.
     */
    public int spawnWave;
    public int spawnCountdown;
    /**
     * True when the map gives a nonzero time limit; paint draws the time bar only then.
     */
    public boolean timeBarVisible;

    /**
     * Milliseconds allowed for the level; update counts time only while it is above 0, and sets it
     * to 0 when time runs out so that onTimeUp fires once.
     */
    public int timeBudget;
    /**
     * Milliseconds spent so far, counted only while no script runs; saved by saveGame and compared
     * with timeBudget by the time bar.
     */
    public int timeUsed;
    /**
     * Width of the time bar in 16-pixel units: 9 for HUD layout 0, or the screen width divided by
     * 16 for layout 1.
     */
    public int timeMax;

    /**
     * Banner text; the empty string means no banner. paint draws it at the hero's screen x and
     * messageY.
     */
    public String message;
    /**
     * Counts updates since the banner was set; after 20 the banner is cleared.
     */
    public int messageAge;
    /**
     * Decreases by one each update, so a banner rises one pixel per frame from 16 pixels below the
     * hero's y.
     */
    public int messageY;
    /**
     * Loaded only for HUD layout 0 and null otherwise; paintHud draws it only in layout 0.
     */
    public Image infoPaneImage;

    /**
     * Holds up to 20 pending cell changes, in step with queuedX, queuedY and queuedCount;
     * queueTile drops any beyond 20.
     */
    public char[] queuedChars;
    public int[]   queuedX;
    public int[]   queuedY;
    public int     queuedCount;
    public boolean checkpointReached;
    /**
     * Set from mapType on every paintBackground call and reused by paintSprites to fill the top
     * band in layout 0.
     */
    public int skyColor;
    /**
     * Checked by paint before drawing: depending on the map name, one paint is skipped or a story
     * screen is shown first.
     */
    public boolean storyPending;
    /**
     * Screen y of the time bar, computed at the end of the constructor from the HUD layout and the
     * map height.
     */
    public int timeBarY;
    /**
     * Set by onTimeUp so that failLevel shows the time-out message instead of the general failure
     * message.
     */
    public boolean timedOut;
    /**
     * Value of activeColumns[0] on the previous update; when it differs, update swaps the layer
     * columns in layerManager.
     */
    private int lastColumn;
    /**
     * Milliseconds the camera target's speed has been zero or negative; it resets to 0 as soon as
     * the speed is positive, and 800 ms of standing triggers the camera lead.
     */
    private int scrollTimer;
    private int targetSpeed;
    /**
     * Scratch flag set by the 7 and fire keys when the hero rides a type 0x17 target.
     */
    private boolean onMount;
    /**
     * Previous key code. A value of 0 means the key was released, and one-shot actions need it. It
     * starts at -1, so no one-shot action fires until a release of code 0 has been seen.
     */
    public int lastKey;
    /**
     * Presses of key 1 counted by checkCheat; reset when it reaches GameState.cheatPresses.
     */
    public byte cheatCount;
    /**
     * Drives the blink of the layout 0 hp digits: 0 shows them steadily, and while hp is 1 it
     * counts up, showing the digits on odd values.
     */
    int blinkPhase;
    boolean blinkOn;
    /**
     * Scratch x position reused by paintTimeBar for the time marker and then for the hero marker.
     */
    int timeBarX;
    boolean hintVisible;
    /**
     * Milliseconds since the hint arrow last toggled; reset only while the hero stands still.
     */
    int hintTimer;
    /**
     * While positive, update skips advancing every actor; it counts down by the frame delta.
     */
    public int freezeTimer;
    /** Copy of skillEnabled plus paused. */
    public boolean[] savedFlags;

    /**
     * Order matters here: the scene registers itself in GameState, then loads the tilesets, then
     * calls loadMap, whose initLayers needs both tilesets. It then sizes the playfield from
     * mapHeight and only then creates the hero and appends the first two layer columns.
     */
    public LevelScene() {
        walkFrames = new int[] { 52, 53, 54, 55, 56, 57 };
        walkDurations   = new int[] { 150, 150, 150, 150, 150, 150 };

        fallFrames = new int[] { 3, 4, 5 };
        fallDelays  = new int[] { 200, 200, 5000 };

        crouchFrames = new int[] { 0xF, 0x10, 0x11, 0x11, 0x1D };
        crouchDurations  = new int[] { 0xC8, 0x1F4, 0x12C, 0x1F4, 0x12C };

        idleFrames = new int[] { 6 };   idleDurations = new int[] { 200 };
        dashFrames = new int[] { 0x12 }; dashDurations = new int[] { 200 };

        deathFrames = new int[] { 0x13, 0x13 }; deathDurations = new int[] { 2000, 5000 };
        rideFrames = new int[] { 0x44 };        rideDurations = new int[] { 5000 };

        grenadeFrames = new int[] { 0x9A, 0x9B, 0xA6, 0xA7 }; grenadeDurations = new int[] { 0x64, 0x64, 0x64, 0x64 };
        shotFrames = new int[] { 0xB2, 0xB3, 0xBE, 0xBF }; shotDurations = new int[] { 0x32, 0x32, 0x32, 0x32 };
        crawlerWalkFrames = new int[] { 0x31, 0x32, 0x33, 0x38, 0x39, 0x30 };
        crawlerWalkDurations = new int[] { 0x96, 0x96, 0x96, 0x96, 0x96, 0x96 };
        crawlerJumpFrames = new int[] { 0x38, 0x39, 0x30 };
        crawlerJumpDurations = new int[] { 0x96, 0x96, 5000 };
        crawlerDeathFrames = new int[] { 0x3A, 0x3A };
        crawlerDeathDurations = new int[] { 500, 5000 };
        crawlerCorpseFrames = new int[] { 0x3B, 0x3B, 0x3B };
        crawlerCorpseDurations = new int[] { 5000, 50, 5000 };
        sparkFrames = new int[] { 0xD2, 0xD3, 0xD3 }; sparkDurations = new int[] { 0xC8, 0x190, 5000 };
        dustFrames = new int[] { 0xC6, 0xC7, 0xC7 }; dustDurations = new int[] { 0xC8, 0x190, 5000 };

        debrisFrames = new int[] { 0x19 }; debrisDurations = new int[] { 0x3E8 };
        shellFrames = new int[] { 3, 0 }; shellDurations = new int[] { 0, 0x3E8 };
        fragmentDeathFrames = new int[] { 0x18 }; fragmentDeathDurations = new int[] { 0x3E8 };
        flyerFrames = new int[] { 0x26, 0x26 }; flyerHitFrames = new int[] { 0x2C, 0x2C };
        flyerDurations = new int[] { 500, 500 };   mineFrames = new int[] { 0x27, 0x27 };
        mineDurations     = new int[] { 0x96, 0x96 };

        soldierWalkFrames = new int[] { 0x43, 0x5B, 0x51, 0x5B };
        soldierWalkDurations = new int[] { 0x96, 0x96, 0x96, 0x96 };
        soldierBodyFrames = new int[] { 0x2A, 0x2B, 0x2C, 0x2D, 0x2E };
        soldierIdleFrames    = new int[] { 0x4D };   soldierIdleDurations   = new int[] { 0x96 };
        soldierCrouchFrames    = new int[] { 80 };     soldierCrouchDurations = new int[] { 0x96 };

        soldierDeathFrames    = new int[] { 0x2F, 0x30, 0x30 };
        soldierDeathDurations  = new int[] { 250, 400, 5000 };
        soldierCorpseFrames    = new int[] { 0x31, 0x31 };
        soldierCorpseDurations      = new int[] { 5000, 5000 };
        soldierJumpFrames   = new int[] { 90 };
        soldierJumpDurations   = new int[] { 5000 };
        thrownFrames    = new int[] { 0x42 };
        thrownDurations  = new int[] { 5000 };

        coinFrames = new int[] { 16, 17 };
        coinDelays = new int[] { 100, 100 };
        coinIndex  = 0;
        coinTile   = 0;
        coinTimer = 0;

        torchFrames = new int[][] {
            { 24, 30, 36 }, { 30, 36, 24 }, { 36, 24, 30 },
            { 49, 50, 51 }, { 50, 51, 49 }, { 51, 49, 50 }
        };
        torchDelays = new int[] { 120, 120, 120 };
        torchIndex  = 0;
        tileAnim1    = new int[] { 0, 0, 0, 0, 0, 0 };
        torchTimer  = 0;

        waterFrames = new int[][] {
            { 43, 44, 45 }, { 44, 45, 43 }, { 45, 43, 44 },
            { 37, 38, 39 }, { 38, 39, 37 }, { 39, 37, 38 }
        };
        waterDelays = new int[] { 120, 120, 120 };
        waterIndex  = 0;
        tileAnim2    = new int[] { 0, 0, 0, 0, 0, 0 };
        waterTimer  = 0;

        gemFrames = new int[] { 19, 20 };
        gemDelays = new int[] { 150, 150 };
        gemIndex  = 0;
        gemTile   = 0;
        gemTimer  = 0;
        transitionDone = false;
        random    = new Random();
        weaponType   = 0;
        doubleJumpUsed = false;
        elapsedTime = 0L;
        nearestEnemy = null;
        needRepaint = true;
        scrollFrozen = false;
        cameraSnap  = false;
        cameraTarget   = null;
        snapSpeed   = 12;
        mapType     = 0;
        effectState = 0;
        speedScale  = 1;
        spawnActive = false;
        spawnWave   = 0;
        spawnCountdown = 0;
        timeBarVisible  = true;
        timeBudget  = 50000;
        timeUsed    = 0;
        timeMax     = 0;
        message     = "";
        messageAge  = 0;
        messageY    = 0;
        queuedChars = new char[0x14];
        queuedX     = new int[0x14];
        queuedY     = new int[0x14];
        queuedCount = 0;
        checkpointReached   = false;
        skyColor    = 0;
        storyPending   = false;
        timeBarY    = 0;
        timedOut  = false;
        lastColumn  = 0;
        scrollTimer = 0;
        lastKey = 0xFFFFFFFF;
        cheatCount   = 0;
        blinkPhase  = -1;
        blinkOn     = false;
        timeBarX = 0;
        hintVisible = true;
        hintTimer   = 0;
        freezeTimer = 0;
        savedFlags  = new boolean[GameState.skillEnabled.length + 1];

        System.gc();
        // Registered before the map and the hero are built, so code that reaches the scene through
        // GameState.levelScene during construction finds this instance.
        GameState.levelScene = this;
        overlayImage = GameScreen.loadImage(GameState.overlayPath);
        // Aliases rather than copies: tileFramesAlt and tileDelaysAlt share the walk arrays.
        tileDelaysAlt = walkDurations;
        tileFramesAlt  = walkFrames;
        horseImage = GameScreen.loadImage(GameState.horsePath);
        ScriptPlayer.openScript(GameState.startMap);
        // Seeding from the clock makes the random decorations and spawn waves differ between runs
        // of the same map.
        random.setSeed(System.currentTimeMillis());
        GameState.screen.clearScreen();
        // Both tilesets must be loaded before loadMap, because initLayers builds every TiledLayer
        // from them.
        tileset = GameScreen.loadImage(GameState.elementPath);
        backTileset = GameScreen.loadImage(GameState.levelPath);
        layerManager = new LayerManager();

        loadMap(GameState.startMap);

        // Layout 1 puts the playfield at y 24, 5 pixels higher for maps over 8 rows. Layout 0
        // starts at y 20, 16 higher for tall maps, and moves the playfield down by any spare
        // height below it. The spare height is the screen height minus the playfield bottom and a
        // 72-pixel panel. For example, a 240-pixel screen and an 8-row map give a bottom of 148
        // and spare height 20, so the playfield moves to y 40 and its bottom to 168.
        if (GameState.hudLayout == 1) {
            GameState.playfieldY = 0x18;
            if (mapHeight > 8) GameState.playfieldY -= 5;
            GameState.playfieldBottom = GameState.playfieldY + GameState.playfieldHeight;
        } else {
            GameState.playfieldY = 0x14;
            if (mapHeight > 8) GameState.playfieldY -= 16;
            GameState.playfieldBottom = GameState.playfieldY + mapHeight * 16;
            // Despite its name, freeRows is measured in pixels, not tile rows.
            int freeRows = GameState.screen.screenHeight -
                           (GameState.playfieldBottom + 64 + 8);
            if (freeRows > 0) {
                GameState.playfieldY += freeRows;
                GameState.playfieldBottom = GameState.playfieldY + mapHeight * 16;
            }
        }
        // The hero starts at x 0 and 48 pixels above the bottom of the map, so an 8-row map puts
        // it at y 80.
        hero = new Actor((byte)0);
        hero.posX.setFromParts(0, 0);
        hero.posY.setFromParts(mapHeight * 16 - 32 - 16, 0);
        hero.startWalk();
        hero.setIdleFrames();
        hero.setPosition(hero.posX.intPart, hero.posY.intPart);
        // The actor and its body are positioned separately, and both need the same starting point.
        hero.body.setPosition(hero.posX.intPart, hero.posY.intPart);

        // The hero becomes the list head, so every later addSprite inserts directly after it.
        spriteHead = hero;
        hero.addToLayers(layerManager);

        // LayerManager.append places each new layer beneath the earlier ones, so the hero's layers
        // stay on top, the front layers come next and the back layers lie lowest.
        layerManager.append(frontLayers[activeColumns[0]]);
        layerManager.append(frontLayers[activeColumns[1]]);
        layerManager.append(backLayers[activeColumns[0]]);
        layerManager.append(backLayers[activeColumns[1]]);
        layerLoaded[activeColumns[0]] = true;
        layerLoaded[activeColumns[1]] = true;

        // The view window starts 16 pixels above world y 0 and is 16 pixels taller than the
        // playfield, so one tile row above the map is visible; paintSprites offsets the paint to
        // match.
        layerManager.setViewWindow(0, -16, GameState.screen.screenWidth,
                GameState.playfieldHeight + 16);
        GameState.screen.graphics.setClip(0, GameState.playfieldY, GameState.screen.screenWidth,
                mapHeight * 16);

        // The first shell frame lasts 1840000 divided by the hero's walk speed value; a speed
        // value of 92000 gives 20.
        shellDurations[0] = (int)(1840000L / GameState.heroWalkSpeed.value);
        GameState.backEffect = new ParticleEmitter(0);
        cameraTarget = hero;

        GameScreen.stopMusic();
        GameState.currentTrackPath = GameState.battlePath;
        GameState.screen.startMusic();

        // After loadMap, effectState is 1 for a map with night theme 2 and 0 otherwise, so night
        // maps start their emitter here and all other maps clear frontEffect.
        switch (effectState) {
            case 1: startNightEffect(); break;
            case 2: startRainEffect(); break;
            default: stopEffect(); break;
        }

        // When the map file could not be read, timeBudget keeps its default of 50000 and the bar
        // stays visible.
        if (timeBarVisible) resetTimeBar();
        GameState.levelCleared = false;
        infoPaneImage = (GameState.hudLayout == 0) ? GameScreen.loadImage(GameState.infoPanePath) : null;
        blinkOn = false;
        // failLevel restores score and playerLevel from these snapshots.
        GameState.scoreAtStart  = GameState.score;
        GameState.playerLevelAtStart = GameState.playerLevel;

        // Stores the skill flags and paused so that restoreFlagsSnapshot can undo changes made
        // during the level.
        saveFlagsSnapshot();

        GameScreen.setTopSlot(0);
        GameScreen.setBottomSlot(5);
        GameScreen.setMidSlot(4);

        // Layout 0 puts the time bar 49 pixels below the playfield. Layout 1 puts it 5 pixels
        // above the playfield on short maps, or 5 pixels above the HUD on maps over 8 rows.
        timeBarY = (GameState.hudLayout == 0)
                ? 0x31 + GameState.playfieldBottom
                : (mapHeight <= 8 ? GameState.playfieldY : GameState.screen.hudY) - 5;
    }

    // ---------------------------------------------------------------------
    // Map overlay effects
    // ---------------------------------------------------------------------

    public final void startRainEffect() {
        // Leaves mapType unchanged, so the sky keeps its theme color behind the rain.
        effectState = 2;
        GameState.frontEffect = new ParticleEmitter(2);
        GameState.frontEffect.setOrigin(0, 0);
        GameState.frontEffect.start();
    }

    public final void startNightEffect() {
        // Setting mapType to 2 makes paintBackground fill the sky with black.
        mapType = 2;
        effectState = 1;
        GameState.frontEffect = new ParticleEmitter(3);
        GameState.frontEffect.setOrigin(0, 0);
        GameState.frontEffect.start();
    }

    public final void stopEffect() {
        // update and paintEffects both check frontEffect for null before using it.
        effectState = 0;
        GameState.frontEffect = null;
    }

    // ---------------------------------------------------------------------
    // Sprite / asset lifecycle
    // ---------------------------------------------------------------------

    /** Inserts a sprite right after the head of the sprite list. */
    public final void addSprite(Actor sprite) {
        // O(1) insertion after the head; spriteHead must not be null. A sprite added while
        // update's loop is past the head is first advanced on the next frame.
        spriteCount++;
        sprite.next = spriteHead.next;
        sprite.prev = spriteHead;
        if (spriteHead.next != null) {
            spriteHead.next.prev = sprite;
        }
        spriteHead.next = sprite;
        // Also adds the sprite's layers to layerManager, so it is drawn from the next paint.
        sprite.addToLayers(layerManager);
    }

    /** Unlinks a sprite from the sprite list. */
    public final void removeSprite(Actor sprite) {
        // The removed sprite keeps its own next and prev, so update's loop, which may be standing
        // on it, can still step to cur.next. The sprite must be in the list, and a non-head sprite
        // needs a non-null prev.
        spriteCount--;
        if (sprite == spriteHead) {
            if (sprite.next != null) {
                sprite.next.prev = null;
            }
            spriteHead = sprite.next;
            return;
        }
        sprite.prev.next = sprite.next;
        if (sprite.next != null) {
            sprite.next.prev = sprite.prev;
        }
    }

    /** Release every shared image / engine reference before exiting gameplay. */
    public static void releaseResources() {
        // Afterwards GameState.levelScene and all three effect references are null, so nothing may
        // call back into the scene through GameState.
        GameScreen.stopMusic();
        ScriptPlayer.closeScript();
        GameState.levelScene = null;
        GameState.backEffect = null; GameState.effectManager = null; GameState.frontEffect = null;
        System.gc();
    }

    // ---------------------------------------------------------------------
    // Collision queries
    // ---------------------------------------------------------------------

    /**
     * True for cells the hero can pass: - $ % + ^ > < and lowercase letters.
     */
    public final boolean isWalkable(int mapX, int mapY) {
        // Cells outside the map count as not walkable, so map edges act as barriers for callers.
        if (mapX < 0 || mapX >= mapWidth) return false;
        if (mapY < 0 || mapY >= mapHeight) return false;

        if (mapCells[mapX][mapY] == '-'
         || mapCells[mapX][mapY] == '$'
         || mapCells[mapX][mapY] == '%'
         || mapCells[mapX][mapY] == '+'
         || mapCells[mapX][mapY] == '^'
         || mapCells[mapX][mapY] == '>'
         || mapCells[mapX][mapY] == '<'
         || Character.isLowerCase(mapCells[mapX][mapY])) {
            return true;
        }
        return false;
    }

    /** Like isWalkable, but also counts ~ and * cells. */
    private boolean isSolid(int mapX, int mapY) {
        // Returns true for the same cells as isWalkable plus '~' and '*'. loadMap uses it to test
        // the neighbours of a cell when choosing edge tiles, and out-of-range cells count as false
        // there.
        if (mapX < 0 || mapX >= mapWidth) return false;
        if (mapY < 0 || mapY >= mapHeight) return false;

        if (mapCells[mapX][mapY] == '-'
         || mapCells[mapX][mapY] == '$'
         || mapCells[mapX][mapY] == '~'
         || mapCells[mapX][mapY] == '*'
         || mapCells[mapX][mapY] == '%'
         || mapCells[mapX][mapY] == '+'
         || mapCells[mapX][mapY] == '^'
         || mapCells[mapX][mapY] == '>'
         || mapCells[mapX][mapY] == '<'
         || Character.isLowerCase(mapCells[mapX][mapY])) {
            return true;
        }
        return false;
    }

    /** True for cells that spawn an actor. */
    private boolean isSpawnCell(int mapX, int mapY) {
        // Has no bounds check, so callers must pass coordinates inside the map. Letters match in
        // either case because the cell is uppercased first.
        char ch = Character.toUpperCase(mapCells[mapX][mapY]);
        if (ch == 'G' || ch == 'S' || ch == 'D' || ch == 'A'
         || ch == 'Z' || ch == 'T' || ch == 'E' || ch == 'L'
         || ch == '[' || ch == '|' || ch == 'J' || ch == 'O'
         || ch == 'Y') {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Map loading and tile placement
    // ---------------------------------------------------------------------

    /**
     * Reads /map/<name>.txt: background theme, time limit in seconds, width,
     * height, maxHp, shotAmmo and grenadeAmmo, one token each, followed by the map
     * cells row by row. Then builds the back and front tile layers and the
     * spawn queue from the cells.
     */
    private void loadMap(String mapName) {
        // The map name is used as given, so GameState.startMap must name an existing resource
        // under /map/.
        String path = new StringBuffer().append("/map/").append(mapName).append(".txt").toString();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            // Each readToken call consumes one whitespace-separated header value in the order
            // given in the comment above.
            mapType     = Byte.parseByte(GameMIDlet.readToken(in));    // background theme
            // A night theme starts its emitter at once, which also sets effectState to 1 for the
            // constructor's later switch.
            if (mapType == 2) startNightEffect();
            // The file gives the limit in seconds and it is kept in milliseconds, so a value of 80
            // gives a budget of 80000. A limit of 0 turns the time bar off through timeBarVisible.
            timeBudget    = Integer.parseInt(GameMIDlet.readToken(in)) * 1000;
            timeBarVisible = (timeBudget != 0);
            mapWidth  = Integer.parseInt(GameMIDlet.readToken(in));    // columns
            mapHeight = Integer.parseInt(GameMIDlet.readToken(in));    // rows
            maxHp     = Integer.parseInt(GameMIDlet.readToken(in));
            shotAmmo     = Byte.parseByte(GameMIDlet.readToken(in));
            grenadeAmmo     = Byte.parseByte(GameMIDlet.readToken(in));
            // The playfield height in pixels is published to GameState here, because the
            // constructor's layout code and the view window depend on it.
            GameState.playfieldHeight  = mapHeight * 16;                     // playfield height in pixels
            mapCells    = new char[mapWidth][mapHeight];
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    char ch;
                    // Skips every byte whose signed value is 20 or less, such as newlines,
                    // carriage returns and tabs, so rows may be separated by any line ending.
                    while ((byte) (ch = (char) in.read()) <= 20) {}     // skip control characters
                    mapCells[x][y] = ch;
                }
            }
            // On any exception the remaining reads are skipped, and the fields keep whatever
            // values were read before the failure.
            in.close();
        } catch (Exception e) {
            // load errors are ignored
        }

        worldWidth = 16 * mapWidth;
        initLayers(mapHeight, mapWidth);

        // Every column creates its animated tiles in the same order, so each column's TiledLayer
        // numbers them identically. The fields overwritten on each pass therefore hold indices
        // valid for all columns.
        for (int lc = 0; lc < layerColumns; lc++) {
            coinTile = frontLayers[lc].createAnimatedTile(0x10);
            for (int i = 0; i < 3; i++) tileAnim1[i] = frontLayers[lc].createAnimatedTile(0x18);
            for (int i = 3; i < 6; i++) tileAnim1[i] = frontLayers[lc].createAnimatedTile(0x31);
            for (int i = 0; i < 3; i++) tileAnim2[i] = frontLayers[lc].createAnimatedTile(0x2b);
            for (int i = 3; i < 6; i++) tileAnim2[i] = frontLayers[lc].createAnimatedTile(0x25);
            gemTile = frontLayers[lc].createAnimatedTile(0x13);
        }

        // First pass: counts spawn cells and chooses ground edge tiles on the back layer for every
        // cell in the listed set. Lowercase letters are treated as '-' when choosing tiles, but
        // they still count as spawns through isSpawnCell.
        spawnCount = 0;
        for (int sx = 0; sx < mapWidth; sx++) {
            for (int sy = 0; sy < mapHeight; sy++) {
                char cell = mapCells[sx][sy];
                if ('a' <= cell && cell <= 'z') cell = '-';

                if (isSpawnCell(sx, sy)) spawnCount++;

                // Each case is chosen by whether the left and right neighbours are in the isSolid
                // set. slopeTiles merges the left neighbour's existing tile with the wanted edge,
                // and the column below is filled with matching tiles.
                switch (cell) {
                    case '*': case '-': case '<': case '>':
                    case '^': case '~':
                        // edges of open cells: ground edge tiles below them
                        if (sx - 1 >= 0 && sx + 1 < mapWidth && sy - 1 >= 0) {
                            // Example: a left neighbour that already holds tile 6 and the edge
                            // tile 1 give the pair {1, 2}. The fill below then uses edge 7 until
                            // it meets a cell in the isSolid set.
                            if (!isSolid(sx - 1, sy) && isSolid(sx + 1, sy)) {
                                int[] pair = slopeTiles(getTile(backLayers, sx - 1, sy), 1);
                                setTile(backLayers, sx - 1, sy, pair[0]);
                                setTile(backLayers, sx,     sy, pair[1]);
                                for (int ry = sy + 1; ry < mapHeight && !isSolid(sx, ry); ry++) {
                                    pair = slopeTiles(getTile(backLayers, sx - 1, ry), 7);
                                    setTile(backLayers, sx - 1, ry, pair[0]);
                                    setTile(backLayers, sx,     ry, pair[1]);
                                }
                            }
                            // Here the fill below runs to the bottom of the map, unlike the loops
                            // in the other branches, which stop at the first cell in the set.
                            if (isSolid(sx - 1, sy) && !isSolid(sx + 1, sy)) {
                                setTile(backLayers, sx, sy, 3);
                                for (int ry = sy + 1; ry < mapHeight; ry++) {
                                    setTile(backLayers, sx, ry, 9);
                                }
                            }
                            // Between two cells in the set, the cell takes tile 2 and everything
                            // under it gets the fill tile from defaultTileIndex.
                            if (isSolid(sx - 1, sy) && isSolid(sx + 1, sy)) {
                                setTile(backLayers, sx, sy, 2);
                                for (int ry = sy + 1; ry < mapHeight; ry++) {
                                    setTile(backLayers, sx, ry, defaultTileIndex());
                                }
                            }
                            if (!isSolid(sx - 1, sy) && !isSolid(sx + 1, sy)) {
                                int[] pair = slopeTiles(getTile(backLayers, sx - 1, sy), 6);
                                setTile(backLayers, sx - 1, sy, pair[0]);
                                setTile(backLayers, sx,     sy, pair[1]);
                                for (int ry = sy + 1; ry < mapHeight && !isSolid(sx, ry); ry++) {
                                    pair = slopeTiles(getTile(backLayers, sx - 1, ry), 12);
                                    setTile(backLayers, sx - 1, ry, pair[0]);
                                    setTile(backLayers, sx,     ry, pair[1]);
                                }
                            }
                        } else {
                            // near map edges
                            if (sx - 1 < 0) {
                                if (isSolid(sx + 1, sy)) {
                                    setTile(backLayers, sx, sy, 1);
                                    for (int ry = sy + 1; ry < mapHeight; ry++) {
                                        setTile(backLayers, sx, ry, 7);
                                    }
                                }
                                if (!isSolid(sx + 1, sy)) {
                                    setTile(backLayers, sx, sy, 6);
                                    for (int ry = sy + 1; ry < mapHeight; ry++) {
                                        setTile(backLayers, sx, ry, 12);
                                    }
                                }
                            }
                            // In the last column only the left neighbour is tested; an open left
                            // neighbour is merged through slopeTiles, as in the inner case.
                            if (sx + 1 >= mapWidth) {
                                if (isSolid(sx - 1, sy)) {
                                    setTile(backLayers, sx, sy, 3);
                                    for (int ry = sy + 1; ry < mapHeight; ry++) {
                                        setTile(backLayers, sx, ry, 9);
                                    }
                                }
                                if (!isSolid(sx - 1, sy)) {
                                    int[] pair = slopeTiles(getTile(backLayers, sx - 1, sy), 6);
                                    setTile(backLayers, sx - 1, sy, pair[0]);
                                    setTile(backLayers, sx,     sy, pair[1]);
                                    for (int ry = sy + 1; ry < mapHeight && !isSolid(sx, ry); ry++) {
                                        pair = slopeTiles(getTile(backLayers, sx - 1, ry), 12);
                                        setTile(backLayers, sx - 1, ry, pair[0]);
                                        setTile(backLayers, sx,     ry, pair[1]);
                                    }
                                }
                            }
                        }
                        // optionally plant a decoration on top of the ground below
                        if (sy - 1 >= 0
                         && !isSolid(sx, sy - 1)
                         && Character.toUpperCase(mapCells[sx][sy - 1]) != 'F') {
                            if (mapCells[sx][sy] == '*') {
                                setTile(frontLayers,  sx, sy - 1, 0x12);
                            } else {
                                switch (Math.abs(random.nextInt()) % 15) {
                                    case 0: setTile(frontLayers,  sx, sy - 1, 0x1f); break;
                                    case 1: setTile(frontLayers,  sx, sy - 1, 0x20); break;
                                    case 2: setTile(frontLayers,  sx, sy - 1, 0x21); break;
                                }
                            }
                        }
                        break;

                    default:
                        if (getTile(backLayers, sx, sy) == 0) {
                            setTile(backLayers, sx, sy, 0);
                        }
                        break;
                }
            }
        }

        // Second pass, row by row: each '%' cell gets front tile 99, and when a run of '%' ends,
        // the area under the run is filled on the back layer.
        for (int sy = 0; sy < mapHeight; sy++) {
            int run = 0;
            for (int sx = 0; sx < mapWidth; sx++) {
                if (mapCells[sx][sy] == '%') {
                    setTile(frontLayers,  sx, sy, 99);
                    run++;
                    if (sx < mapWidth - 1 && mapCells[sx + 1][sy] != '%') {
                        // The run covers columns hs to he. An odd-length run first hands one end,
                        // chosen at random, a column of tile 0x16, so the rest has an even width.
                        int hs = sx - run + 1;
                        int he = sx;
                        if (run % 2 == 1) {
                            int keep;
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                keep = hs;
                                hs++;
                            } else {
                                keep = he;
                                he--;
                            }
                            int ky = sy;
                            // The do-while always writes the starting row, then continues down
                            // until it meets a cell in the isSolid set or the map's bottom edge.
                            do {
                                setTile(backLayers,  keep, ky, 0x16);
                                ky++;
                            } while (!isSolid(keep, ky) && ky < mapHeight);
                        }
                        for (int hx = hs; hx <= he; hx++) {
                            int hy = sy;
                            do {
                                int tile = 20;
                                // Picks one of four tiles from the column parity and the row
                                // parity within the run. For example, column offset 1 and row
                                // offset 0 give 1*2+0 = 2, which is tile 24.
                                switch ((hx - hs) % 2 * 2 + (hy - sy) % 2) {
                                    case 0: tile = 23; break;
                                    case 1: tile = 20; break;
                                    case 2: tile = 24; break;
                                    case 3: tile = 21; break;
                                }
                                setTile(backLayers,  hx, hy, tile);
                                hy++;
                            } while (!isSolid(hx, hy) && hy < mapHeight);
                        }
                        run = 0;
                    }
                }
            }
        }

        // Third pass: fills the spawn queue column by column from left to right, and within a
        // column from bottom to top. spawnX therefore never decreases, which update relies on when
        // it stops at the first spawn out of reach.
        spawnTypes = new byte[spawnCount];
        spawnX  = new int[spawnCount];
        spawnY = new int[spawnCount];
        spawnIndex = 0;
        for (int sx = 0; sx < mapWidth; sx++) {
            for (int sy = mapHeight - 1; sy >= 0; sy--) {
                if (isSpawnCell(sx, sy)) {
                    spawnX[spawnIndex]  = sx * 16;
                    spawnY[spawnIndex] = sy * 16;
                    // Turns each spawn letter into the actor type passed to new Actor; lowercase
                    // letters match through toUpperCase.
                    switch (Character.toUpperCase(mapCells[sx][sy])) {
                        case 'G':  spawnTypes[spawnIndex] = 2;  break;
                        case 'S':  spawnTypes[spawnIndex] = 1;  break;
                        case 'D':  spawnTypes[spawnIndex] = 24; break;
                        case 'A':  spawnTypes[spawnIndex] = 5;  break;
                        case 'Z':  spawnTypes[spawnIndex] = 10; break;
                        case 'T':  spawnTypes[spawnIndex] = 13; break;
                        case 'E':  spawnTypes[spawnIndex] = 14; break;
                        case 'L':  spawnTypes[spawnIndex] = 53; break;
                        case '[':  spawnTypes[spawnIndex] = 19; break;
                        case '|':  spawnTypes[spawnIndex] = 20; break;
                        case 'J':  spawnTypes[spawnIndex] = 22; break;
                        case 'O':  spawnTypes[spawnIndex] = 23; break;
                        case 'Y':  spawnTypes[spawnIndex] = 18; break;
                    }
                    spawnIndex++;
                }

                // In the same pass, a cell's letter or symbol may also place front-layer
                // decoration; the cell is uppercased, so lowercase letters match too.
                char cell = Character.toUpperCase(mapCells[sx][sy]);
                switch (cell) {
                    // Counts the run to the right and marks its later cells '.' so that they are
                    // not taken as new runs when the outer loop reaches their columns; "&&&" gives
                    // length 3.
                    case '&': {
                        int length = 1;
                        while (sx + length < mapWidth && mapCells[sx + length][sy] == '&') {
                            mapCells[sx + length][sy] = '.';
                            length++;
                        }
                        placeDecorRun(sx, sy, length);
                        break;
                    }
                    case '@':
                        setTile(frontLayers,  sx, sy, 0x3c); break;
                    case 'B':
                        setTile(frontLayers,  sx, sy, 10); break;
                    case 'E':
                    // Works only when the front tile is empty and the cell below is not in the
                    // isSolid set. bottom becomes the last open row under the cell. For example, a
                    // cell at row 3 with a set cell at row 6 gives bottom 5 and a run of 3 or 4
                    // tiles.
                    case 'Z': {
                        if (getTile(frontLayers,  sx, sy) != 0 || sy + 1 >= mapHeight || isSolid(sx, sy + 1)) break;
                        int bottom = sy;
                        do {
                            bottom++;
                        } while (bottom < mapHeight && !isSolid(sx, bottom));
                        bottom--;
                        placeTileRun(sx, bottom, bottom - sy + 1 + Math.abs(random.nextInt()) % 2);
                        break;
                    }
                    case 'F': {
                        if (getTile(frontLayers,  sx, sy) != 0) break;
                        int bottom;
                        for (bottom = sy + 1; bottom < mapHeight && !isSolid(sx, bottom); bottom++) {}
                        bottom--;
                        int top;
                        for (top = sy - 1; top >= 0 && !isSolid(sx, top); top--) {}
                        // span is the height of the whole open gap that holds the cell; below is
                        // the part from this cell down to the ground. A gap of 5 with 3 rows below
                        // gives a run of 3 or 4, capped by GameState.maxRunLength.
                        int span = bottom - top + 1;
                        int below = bottom - sy + 1;
                        if (span > 2 && below > 1) {
                            placeTileRun(sx, bottom,
                                    Math.min(below + Math.abs(random.nextInt()) % (span - below), GameState.maxRunLength));
                            break;
                        }
                        // A gap of 2 rows or fewer, or a cell on the lowest open row, gets a
                        // single animated tile chosen at random from tileAnim1[0..2].
                        setTile(frontLayers,  sx, sy, tileAnim1[Math.abs(random.nextInt()) % 3]);
                        break;
                    }
                    case 'H':
                        setTile(frontLayers,  sx, sy, gemTile); break;
                    case 'K':
                        setTile(frontLayers,  sx, sy, 27); break;
                    case 'N':
                        setTile(frontLayers,  sx, sy, 46); break;
                    // Writes a 2x2 group covering the cell, its right neighbour and the two cells
                    // above them.
                    case 'Q':
                        setTile(frontLayers,  sx, sy, 63);
                        setTile(frontLayers,  sx + 1, sy, 64);
                        setTile(frontLayers,  sx, sy - 1, 57);
                        setTile(frontLayers,  sx + 1, sy - 1, 58);
                        break;
                    case 'V':
                        setTile(frontLayers,  sx, sy, 96); break;
                    case 'W':
                        // Picks one of two 2x2 groups at random, laid out like the 'Q' group.
                        if (Math.abs(random.nextInt()) % 2 > 0) {
                            setTile(frontLayers,  sx, sy, 11);
                            setTile(frontLayers,  sx + 1, sy, 12);
                            setTile(frontLayers,  sx, sy - 1, 5);
                            setTile(frontLayers,  sx + 1, sy - 1, 6);
                        } else {
                            setTile(frontLayers,  sx, sy, 61);
                            setTile(frontLayers,  sx + 1, sy, 62);
                            setTile(frontLayers,  sx, sy - 1, 55);
                            setTile(frontLayers,  sx + 1, sy - 1, 56);
                        }
                        break;
                    case '~': {
                        // Goes on only when the cell above is '.' with an empty front tile, or the
                        // cell is in row 0, and a random draw of 0 to 5 out of 0 to 9 passes. That
                        // gives a 60 percent chance.
                        if (sy > 0 && (mapCells[sx][sy - 1] != '.' || getTile(frontLayers,  sx, sy - 1) != 0)
                                || Math.abs(random.nextInt()) % 10 > 5) {
                            break;
                        }
                        int top;
                        // Climbs through open cells marked '.', 'F', 'f', 'Z' or 'z'; top ends on
                        // the first row that stops the climb, or on -1.
                        for (top = sy - 1; top >= 0
                                && !isSolid(sx, top)
                                && (mapCells[sx][top] == '.'
                                    || mapCells[sx][top] == 'F'
                                    || mapCells[sx][top] == 'f'
                                    || mapCells[sx][top] == 'Z'
                                    || mapCells[sx][top] == 'z');
                             top--) {}
                        int span = sy - 1 - top + 1;
                        // The run is capped at 4 tiles and needs room for at least 2; the random
                        // length falls between 2 and that cap, so a cap of 4 gives 2, 3 or 4.
                        int length = Math.min(span, 4);
                        if (length <= 1) break;
                        placeTileRun(sx, sy - 1, Math.abs(random.nextInt()) % (length - 1) + 2);
                        break;
                    }
                }
            }
        }

        // Bottom-row pass: every cell outside the set gets the animated coin tile. A neighbour in
        // the set gets back tile 1 on the right side or 3 on the left side, unless it already
        // holds that tile.
        for (int sx = 0; sx < mapWidth; sx++) {
            if (!isSolid(sx, mapHeight - 1)) {
                setTile(frontLayers,  sx, mapHeight - 1, coinTile);
                if (sx + 1 < mapWidth
                        && isSolid(sx + 1, mapHeight - 1)
                        && getTile(backLayers, sx + 1, mapHeight - 1) != 1) {
                    setTile(backLayers, sx + 1, mapHeight - 1, 1);
                }
                if (sx - 1 >= 0
                        && isSolid(sx - 1, mapHeight - 1)
                        && getTile(backLayers, sx - 1, mapHeight - 1) != 3) {
                    setTile(backLayers, sx - 1, mapHeight - 1, 3);
                }
            }
        }

        // The queue was filled using spawnIndex as a cursor; resetting it lets update place spawns
        // from the first entry.
        spawnIndex = 0;
        for (int sx = 0; sx < mapWidth; sx++) {
            for (int sy = 0; sy < mapHeight; sy++) {
                // The '~' and '*' marks were only needed for the tile choices above; as '-' they
                // count as walkable for isWalkable from now on.
                if (mapCells[sx][sy] == '~' || mapCells[sx][sy] == '*') {
                    mapCells[sx][sy] = '-';
                }
            }
        }
    }

    /** Ground fill tile. */
    private static int defaultTileIndex() { return 8; }

    /**
     * Returns the tile pair for the left neighbour and this cell, given the
     * neighbour's current tile and the edge tile wanted for this cell.
     */
    private int[] slopeTiles(int base, int edge) {
        // The result is {left tile, this tile}. If the base or edge has no entry, the pair is left
        // as {base, edge}, which means the neighbour is unchanged and this cell takes the edge
        // tile.
        int[] pair = new int[] { base, edge };
        // Only neighbour tiles 6, 3, 18, 12 and 9 are merged; any other base, including an empty
        // 0, keeps the default pair. Example: base 12 with edge 7 gives {7, 8}.
        switch (base) {
            case 6:
                switch (edge) {
                    case 1:  pair[0] = 1; pair[1] = 2;  break;
                    case 6:  pair[0] = 1; pair[1] = 3;  break;
                    case 7:  pair[0] = 1; pair[1] = 13; break;
                    case 11: pair[0] = 1; pair[1] = 15; break;
                    case 12: pair[0] = 1; pair[1] = 18; break;
                }
                break;
            case 3:
                switch (edge) {
                    case 1:  pair[0] = 2; pair[1] = 2;  break;
                    case 6:  pair[0] = 2; pair[1] = 3;  break;
                    case 7:  pair[0] = 2; pair[1] = 13; break;
                    case 11: pair[0] = 2; pair[1] = 5;  break;
                    case 12: pair[0] = 2; pair[1] = 18; break;
                }
                break;
            case 18:
                switch (edge) {
                    case 1:  pair[0] = 5;  pair[1] = 2;  break;
                    case 6:  pair[0] = 5;  pair[1] = 3;  break;
                    case 7:  pair[0] = 13; pair[1] = 8;  break;
                    case 11: pair[0] = 13; pair[1] = 15; break;
                    case 12: pair[0] = 13; pair[1] = 9;  break;
                }
                break;
            case 12:
                switch (edge) {
                    case 1:  pair[0] = 11; pair[1] = 2;  break;
                    case 6:  pair[0] = 11; pair[1] = 3;  break;
                    case 7:  pair[0] = 7;  pair[1] = 8;  break;
                    case 11: pair[0] = 7;  pair[1] = 15; break;
                    case 12: pair[0] = 7;  pair[1] = 9;  break;
                }
                break;
            case 9:
                switch (edge) {
                    case 1:  pair[0] = 15; pair[1] = 2;  break;
                    case 6:  pair[0] = 15; pair[1] = 3;  break;
                    case 7:  pair[0] = 8;  pair[1] = 8;  break;
                    case 11: pair[0] = 8;  pair[1] = 15; break;
                    case 12: pair[0] = 8;  pair[1] = 9;  break;
                }
                break;
        }
        return pair;
    }

    /** Write one tile into the correct per-column layer. */
    public final void setTile(TiledLayer[] layers, int mapX, int mapY, int tile) {
        // Maps a map column to its layer column and the column inside it; rows are shared by all
        // columns. With 11 tiles per column, mapX 25 goes to layer 2, cell 3.
        int col = mapX / tilesPerColumn;
        int cx = mapX % tilesPerColumn;
        layers[col].setCell(cx, mapY, tile);
    }

    /** Read one tile from the correct per-column layer. */
    public final int getTile(TiledLayer[] layers, int mapX, int mapY) {
        // Same split as setTile, so reads and writes always address the same cell.
        int col = mapX / tilesPerColumn;
        int cx = mapX % tilesPerColumn;
        return layers[col].getCell(cx, mapY);
    }

    /** Allocate the per-column back and front layers. */
    private void initLayers(int rows, int cols) {
        // With a 176-pixel screen, tilesPerColumn is 11 and columnWidth is 176; a 40-column map
        // needs 4 layers, and the last one is 11 - 4 = 7 tiles wide.
        tilesPerColumn = GameState.screen.screenWidth / 16;
        layerColumns   = cols / tilesPerColumn;
        if (layerColumns * tilesPerColumn < cols) layerColumns++;
        columnWidth = 16 * tilesPerColumn;
        int overflow = tilesPerColumn * layerColumns - cols;
        backLayers = new TiledLayer[layerColumns];
        frontLayers = new TiledLayer[layerColumns];
        int i;
        if (overflow == 0) {
            for (i = 0; i < layerColumns; i++) {
                backLayers[i] = new TiledLayer(tilesPerColumn, rows, backTileset, 16, 16);
                frontLayers[i] = new TiledLayer(tilesPerColumn, rows, tileset,     16, 16);
            }
        } else {
            // All layers but the last are full width; the last is narrowed by the overflow so the
            // layers together cover exactly the map width.
            for (i = 0; i < layerColumns - 1; i++) {
                backLayers[i] = new TiledLayer(tilesPerColumn, rows, backTileset, 16, 16);
                frontLayers[i] = new TiledLayer(tilesPerColumn, rows, tileset,     16, 16);
            }
            backLayers[i] = new TiledLayer(tilesPerColumn - overflow, rows, backTileset, 16, 16);
            frontLayers[i] = new TiledLayer(tilesPerColumn - overflow, rows, tileset,     16, 16);
        }
        layerLoaded = new boolean[layerColumns]; // all off initially
        for (i = 0; i < layerColumns; i++) {
            // Each layer sits at its column's world x, so the columns join into one continuous
            // world without gaps.
            backLayers[i].setPosition(columnWidth * i, 0);
            frontLayers[i].setPosition(columnWidth * i, 0);
            layerLoaded[i] = false;
        }
    }

    // ---------------------------------------------------------------------
    // Message dialog + frame update
    // ---------------------------------------------------------------------

    /** Shows a message dialog over the current screen. */
    public static void showMessageScreen(String text) {
        // The current screen is stored in nextScreen before the dialog replaces it as
        // currentScreen.
        GameState.screen.nextScreen = GameState.screen.currentScreen;
        MessageDialog dialog = new MessageDialog();
        dialog.setText(text);
        GameState.screen.currentScreen = dialog;
    }

    /** Advances the level by delta ms: timer, spawns, camera, sprites and tile animations. */
    public final void update(int delta) {
        // These three references are per frame: actors may set them during this update, and
        // useNearbyObject reads them on the next key press.
        focusSprite = null;
        pendingSprite = null;
        hitTarget = null;

        if (scriptRunning) {
            // During fast-forward every frame uses a fixed step of 33 ms, whatever the real delta.
            if (scriptPlayer.fastForwardFrames > 0) delta = 33;
            scriptPlayer.update(delta);
        } else if (timeBudget > 0) {
            // The check comes before the add, so the level fails on the first update after
            // timeUsed exceeds the budget. Setting timeBudget to 0 stops the timer from being
            // checked again.
            if (timeUsed > timeBudget) {
                timeBudget = 0; onTimeUp(); return;
            }
            timeUsed += delta;
        }

        elapsedTime += delta;
        coinTimer  += delta;
        torchTimer  += delta;
        waterTimer  += delta;
        gemTimer    += delta;
        hintTimer   += delta;

        // enqueue any newly-visible spawns ahead of the hero
        if (spawnIndex < spawnCount) {
            // Places every queued spawn whose x is at most 256 pixels ahead of the hero. The spawn
            // position is published through GameState before the actor is built, and then added to
            // the actor's own starting offset.
            while (spawnX[spawnIndex] <= hero.posX.intPart + 256) {
                GameState.spawnPosX  = spawnX[spawnIndex];
                GameState.spawnPosY = spawnY[spawnIndex];
                Actor spawn = new Actor(spawnTypes[spawnIndex]);
                addSprite(spawn);
                spawn.posX.setFromParts(spawn.posX.intPart + spawnX[spawnIndex], 0);
                spawn.posY.setFromParts(spawn.posY.intPart + spawnY[spawnIndex], 0);
                // Type 0x35, from an 'L' cell, starts flipped and already walking.
                if (spawn.type == 0x35) {
                    spawn.setFlipped(true);
                    spawn.startWalk();
                }
                spawnIndex++;
                if (spawnIndex >= spawnCount) break;
            }
        }

        // spawn wave from the screen edges while armed
        if (spawnActive && spawnCountdown > 0 && elapsedTime > 200L) {
            spawnCountdown--;
            Actor spawn = new Actor((byte)1);
            if (Math.abs(random.nextInt()) % 2 > 0) {
                spawn.setFlipped(true);
                spawn.posX.setFromParts(spawn.posX.intPart + viewX - 20, 0);
            } else {
                spawn.posX.setFromParts(spawn.posX.intPart + viewX + GameState.screen.screenWidth + 20, 0);
            }
            spawn.posY.setFromParts(spawn.posY.intPart + hero.posY.intPart, 0);
            spawn.startWalk();
            addSprite(spawn);
            elapsedTime = 0L;
        }

        // The view's left edge decides the first visible column; the next column covers the rest
        // of the screen.
        activeColumns[0] = viewX / columnWidth;
        activeColumns[1] = activeColumns[0] + 1;

        // swap layer columns when the camera crosses a column boundary
        if (!scrollFrozen && lastColumn != activeColumns[0]) {
            if (layerLoaded[lastColumn]) {
                layerManager.remove(backLayers[lastColumn]);
                layerManager.remove(frontLayers[lastColumn]);
                layerLoaded[lastColumn] = false;
            }
            if (lastColumn + 1 < layerColumns && layerLoaded[lastColumn + 1]) {
                layerManager.remove(backLayers[lastColumn + 1]);
                layerManager.remove(frontLayers[lastColumn + 1]);
                layerLoaded[lastColumn + 1] = false;
            }

            // Appended layers go beneath everything already in layerManager, so actor layers stay
            // above the map.
            if (!layerLoaded[activeColumns[0]]) {
                layerManager.append(frontLayers[activeColumns[0]]);
                layerManager.append(backLayers[activeColumns[0]]);
                layerLoaded[activeColumns[0]] = true;
            }
            if (activeColumns[1] < layerColumns && !layerLoaded[activeColumns[1]]) {
                layerManager.append(frontLayers[activeColumns[1]]);
                layerManager.append(backLayers[activeColumns[1]]);
                layerLoaded[activeColumns[1]] = true;
            }
        }
        lastColumn = activeColumns[0];

        // slide the viewport toward the target
        if (!scrollFrozen) {
            // The view window is set before viewX moves, so this frame shows last frame's
            // position. Each step closes the gap by 1/snapSpeed with a shrinking divisor. For
            // example, a gap of 120 with snapSpeed 12 moves 10 pixels, then the next step divides
            // by 11.
            if (cameraSnap) {
                layerManager.setViewWindow(viewX, -16, GameState.screen.screenWidth,
                                           GameState.playfieldHeight + 16);
                viewX  += (cameraTarget.posX.intPart - viewX) / snapSpeed;
                snapSpeed--;
                if (viewX > cameraTarget.posX.intPart || snapSpeed == 0) cameraSnap = false;
            } else {
                // A riding target (phase 3) uses its mount's velocity. When the speed stays at or
                // below zero for 800 ms outside states 1, 7, 11 and 12 and no script runs, the
                // view is aimed 40 pixels (standing) or 80 pixels (moving back) left of the target
                // instead of at its x.
                targetSpeed = (int)((cameraTarget.phase == 3 ? cameraTarget.target : cameraTarget).velocity.value);
                scrollTimer   = (targetSpeed <= 0) ? scrollTimer + delta : 0;
                if (targetSpeed <= 0
                        && cameraTarget.state != 1
                        && cameraTarget.state != 11 && cameraTarget.state != 12
                        && cameraTarget.state != 7 && scrollTimer >= 0x320
                        && !scriptRunning) {
                    targetViewX = cameraTarget.posX.intPart - ((targetSpeed == 0) ? 40 : 80);
                    GameState.levelScene.snapSpeed = 12;
                    snapSpeed = 12;
                } else {
                    targetViewX = cameraTarget.posX.intPart;
                }
                // The target is clamped so the view never shows past the right end of the map or
                // left of x 0.
                if (targetViewX > worldWidth - GameState.screen.screenWidth) {
                    targetViewX = worldWidth - GameState.screen.screenWidth;
                }
                if (targetViewX < 0) targetViewX = 0;
                // viewX settles anywhere from 3 pixels left to 2 pixels right of the target.
                // Outside that band it eases by 1/snapSpeed of the gap, and once snapSpeed reaches
                // 0 it jumps to the band's edge.
                if (viewX < targetViewX - 3) {
                    if (snapSpeed > 0) {
                        viewX += ((targetViewX - 3) - viewX) / snapSpeed;
                        snapSpeed--;
                    } else viewX = targetViewX - 3;
                } else if (viewX > targetViewX + 2) {
                    if (snapSpeed > 0) {
                        viewX -= (viewX - (targetViewX + 2)) / snapSpeed;
                        snapSpeed--;
                    } else viewX = targetViewX + 2;
                } else viewX = targetViewX;
                layerManager.setViewWindow(viewX, -16, GameState.screen.screenWidth,
                                           GameState.playfieldHeight + 16);
            }
        } else {
            layerManager.setViewWindow(viewX, -16, GameState.screen.screenWidth,
                                       GameState.playfieldHeight + 16);
        }

        // level-exit trigger
        if (cameraTarget.posX.intPart >= worldWidth && !transitionDone) {
            transitionDone = true;
            dumpSprites();
        }

        if (!transitionDone) {
            // Counting down before the check means a freeze ends on the frame its time runs out.
            if (freezeTimer > 0) freezeTimer -= delta;
            if (freezeTimer <= 0) {
                Actor cur = spriteHead;
                while (cur != null) {
                    try {
                        // The hero gets the full delta; other actors get delta divided by
                        // speedScale in integer arithmetic, so 33 ms at scale 2 becomes 16. An
                        // exception from one actor is caught so the rest still advance.
                        cur.advance((cur.type == 0)
                                    ? delta
                                    : delta / speedScale);
                        if (cur.type == 0) nearestEnemy = cur.findNearestEnemy();
                    } catch (Exception e) { /* ignore per-actor update errors */ }
                    cur = cur.next;
                }
            }

            // A hero who dies without a checkpoint fails the level inside the loop above, which
            // releases the effects.
            if (GameState.backEffect != null && GameState.backEffect.running) GameState.backEffect.update(delta);
            if (GameState.frontEffect != null && GameState.frontEffect.running) {
                GameState.frontEffect.update(delta);
            }

            try {
                // Each tile cycle steps one frame when its timer reaches the delay at the current
                // index. Only the two visible columns are updated, so a column that scrolls into
                // view shows its old frame until the next step.
                if (coinTimer >= coinDelays[coinIndex]) {
                    coinIndex = (coinIndex + 1) % coinFrames.length;
                    frontLayers[activeColumns[0]].setAnimatedTile(coinTile, coinFrames[coinIndex]);
                    if (activeColumns[1] < layerColumns) frontLayers[activeColumns[1]].setAnimatedTile(coinTile, coinFrames[coinIndex]);
                    coinTimer -= coinDelays[coinIndex];
                }
                if (torchTimer >= torchDelays[torchIndex]) {
                    torchIndex = (torchIndex + 1) % torchFrames[0].length;
                    for (int i = 0; i < 6; i++) {
                        frontLayers[activeColumns[0]].setAnimatedTile(tileAnim1[i], torchFrames[i][torchIndex]);
                        if (activeColumns[1] < layerColumns) frontLayers[activeColumns[1]].setAnimatedTile(tileAnim1[i], torchFrames[i][torchIndex]);
                    }
                    torchTimer -= torchDelays[torchIndex];
                }
                if (waterTimer >= waterDelays[waterIndex]) {
                    waterIndex = (waterIndex + 1) % waterFrames[0].length;
                    for (int i = 0; i < 6; i++) {
                        frontLayers[activeColumns[0]].setAnimatedTile(tileAnim2[i], waterFrames[i][waterIndex]);
                        if (activeColumns[1] < layerColumns) frontLayers[activeColumns[1]].setAnimatedTile(tileAnim2[i], waterFrames[i][waterIndex]);
                    }
                    waterTimer -= waterDelays[waterIndex];
                }
                if (gemTimer >= gemDelays[gemIndex]) {
                    gemIndex = (gemIndex + 1) % gemFrames.length;
                    frontLayers[activeColumns[0]].setAnimatedTile(gemTile, gemFrames[gemIndex]);
                    if (activeColumns[1] < layerColumns) frontLayers[activeColumns[1]].setAnimatedTile(gemTile, gemFrames[gemIndex]);
                    gemTimer -= gemDelays[gemIndex];
                }
            } catch (Exception e) { }

            // speedScale is reset only when it was raised above 1, and the reset also restarts
            // elapsedTime.
            if (elapsedTime > 0x1770L && speedScale > 1) {
                elapsedTime = 0L; speedScale = 1;
            }
            if (message != "") {
                messageAge++; messageY--;
                if (messageAge > 0x14) { messageAge = 0; message = ""; }
            }
            // While an effect manager runs, it keeps the hero idle every frame. Once it finishes,
            // the manager is dropped and the hero walks again.
            if (elapsedTime > 0L && GameState.effectManager != null) {
                if (!GameState.effectManager.finished) {
                    GameState.effectManager.update(delta);
                    hero.setIdleFrames();
                } else {
                    GameState.effectManager = null; hero.startWalk(); System.gc();
                }
            }
        } else {
            // Marks the level cleared before completeLevel releases the scene's shared resources.
            GameState.levelCleared = true;
            completeLevel();
        }
    }

    /** Dump the sprite list to stdout. */
    private void dumpSprites() {
        // Writes the sprite count and each sprite's type to standard output, in list order from
        // the head.
        System.out.print("Num sprites: ");
        System.out.println(spriteCount);
        Actor a = spriteHead;
        while (a != null) {
            System.out.print("- sprite ID: ");
            System.out.println(a.type);
            a = a.next;
        }
    }

    // ---------------------------------------------------------------------
    // Input
    // ---------------------------------------------------------------------

    /**
     * Primary input dispatcher.
     * Maps key codes to various player actions and UI changes.
     * GameState.controlsOption selects held-key (451) or tap (450) movement.
     */
    public final void keyPressed(int keyCode) {
        // While a script runs, keys only fast-forward it, unless the script is waiting for a key;
        // then the prompted key code continues through the normal handling below.
        if (scriptRunning) {
            // lastKey being 0 means no key was held before, so holding the key down fires only
            // once.
            if (lastKey == 0 && keyCode == -7) {
                // right soft key fast-forwards the script
                scriptPlayer.fastForwardFrames = 1;
                GameScreen.setTopSlot(0);
                GameScreen.setBottomSlot(5);
                GameScreen.setMidSlot(4);
            }
            lastKey = keyCode;
            // While the script prompts for a key, the pressed key is replaced by the prompted one
            // and then goes through normal handling.
            if (!ScriptPlayer.keyPrompt) {
                return;
            }
            lastKey = 0;
            keyCode = ScriptPlayer.promptKey;
            ScriptPlayer.keyPrompt = false;
        }
        // In hero states 13 and 14 every key is ignored.
        if (hero.state == 13) return;
        if (hero.state == 14) return;
        // -6 opens the menu and -7 switches between held and tap controls, each only on a fresh
        // press.
        if (lastKey == 0 && keyCode == -6) {
            openMenu();
            lastKey = keyCode;
            return;
        }
        if (lastKey == 0 && keyCode == -7) {
            if (GameState.controlsOption == 0x1c3) {
                GameState.controlsOption = 0x1c2;
            } else {
                GameState.controlsOption = 0x1c3;
                needRepaint = true;
            }
            lastKey = keyCode;
            return;
        }

        // Held mode runs on every call, repeats included. Right or 6 walks an idle, grounded hero
        // in state 0; on a type 0x12 mount a fresh press unflips the hero, or calls jumpFromRide
        // if already unflipped; on any other mount it sets the mount's speed.
        if (GameState.controlsOption == 0x1c3) {
            if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
                if (hero.phase != 3) {
                    if (hero.velocity.value == 0L && hero.grounded && hero.state == 0) {
                        if (hero.flipped) hero.toggleFlipped();
                        hero.startWalk();
                    }
                } else if (hero.target.type == 0x12) {
                    if (lastKey == 0 && keyCode != 0) {
                        if (hero.flipped) hero.toggleFlipped();
                        else hero.jumpFromRide();
                    }
                } else {
                    hero.target.velocity.assign(GameState.heroWalkSpeed);
                }
            } else if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
                if (hero.phase != 3) {
                    if (hero.velocity.value == 0L && hero.grounded && hero.state == 0) {
                        if (!hero.flipped) hero.toggleFlipped();
                        hero.startWalk();
                    }
                } else if (hero.target.type == 0x12) {
                    if (lastKey == 0 && keyCode != 0) {
                        if (!hero.flipped) hero.toggleFlipped();
                        else hero.jumpFromRide();
                    }
                } else {
                    hero.target.velocity.setFromParts(0, (int)(-GameState.heroWalkSpeed.value));
                }
            } else if (hero.phase != 3) {
                if (hero.state != 12 && hero.state != 11 && hero.state != 5 && hero.velocity.value != 0L) {
                    hero.setIdleFrames();
                }
            } else if (hero.target.type == 0x17) {
                hero.target.velocity.setFromParts(0, 0);
            }
        }

        // Actions below run only on a new press. lastKey must be 0 (released) first, because
        // keyCode 0 signals a release.
        if (lastKey == 0 && keyCode != 0) {
            // Key 7 turns both the hero and a type 0x17 mount around; without such a mount it
            // makes the hero crouch.
            if (keyCode == Canvas.KEY_NUM7) {
                onMount = false;
                if (hero.phase == 3 && hero.target.type == 0x17) onMount = true;
                if (onMount) {
                    hero.target.toggleFlipped();
                    hero.toggleFlipped();
                } else {
                    hero.crouch();
                }
            }
            // Up or 2 first releases a type 0x17 mount, stopping it and clearing hero.target, then
            // jumps.
            if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
                if (hero.phase == 3 && hero.target.type == 0x17) {
                    hero.target.state = 0;
                    hero.target.velocity.setFromParts(0, 0);
                    hero.target = null;
                }
                hero.jump();
            }
            // Down or 8 launches a type 0x12 mount when the hero is inactive and in state 0. A
            // type 0x17 mount is stopped and reset before the hero drops down.
            if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
                if (hero.phase == 3) {
                    if (hero.target.type != 0x17) {
                        if (hero.target.type == 0x12 &&
                                !hero.active && hero.state == 0) {
                            hero.target.launchFromHero();
                        }
                    } else {
                        hero.target.state = 0;
                        hero.target.velocity.setFromParts(0, 0);
                        hero.target.stateTimer = 0;
                        hero.dropDown();
                    }
                } else {
                    hero.dropDown();
                }
            }
            // Tap-mode left: a hero moving the other way stops, one already moving this way
            // dashes, an unmoving flipped hero walks, and an unmoving unflipped hero turns. On a
            // type 0x17 mount it toggles between stopped and moving left.
            if (GameState.controlsOption == 0x1c2 && (keyCode == Canvas.KEY_NUM4 || keyCode == -3)) {
                // 4 - left
                if (hero.phase == 3) {
                    if (hero.target.type == 0x17) {
                        if (hero.target.velocity.value > 0L) {
                            hero.target.velocity.setFromParts(0, 0);
                        } else {
                            hero.target.velocity.setFromParts(0, (int)(-GameState.heroWalkSpeed.value));
                        }
                    } else if (hero.flipped) {
                        hero.jumpFromRide();
                    } else {
                        hero.toggleFlipped();
                    }
                } else if (hero.velocity.value > 0L) {
                    hero.setIdleFrames();
                } else if (hero.velocity.value < 0L) {
                    hero.startDash();
                } else if (hero.flipped) {
                    hero.startWalk();
                } else {
                    hero.toggleFlipped();
                }
            }
            // Mirror of the left key, with the velocity signs and the flipped test swapped.
            if (GameState.controlsOption == 0x1c2 && (keyCode == Canvas.KEY_NUM6 || keyCode == -4)) {
                // 6 - right
                if (hero.phase == 3) {
                    if (hero.target.type == 0x17) {
                        if (hero.target.velocity.value < 0L) {
                            hero.target.velocity.setFromParts(0, 0);
                        } else {
                            hero.target.velocity.assign(GameState.heroWalkSpeed);
                        }
                    } else if (hero.flipped) {
                        hero.toggleFlipped();
                    } else {
                        hero.jumpFromRide();
                    }
                } else if (hero.velocity.value < 0L) {
                    hero.setIdleFrames();
                } else if (hero.velocity.value > 0L) {
                    hero.startDash();
                } else if (hero.flipped) {
                    hero.toggleFlipped();
                } else {
                    hero.startWalk();
                }
            }

            // The key code is checked first, so useNearbyObject runs only for the fire key, and
            // firing happens only when no block or lift took the press.
            if ((keyCode == Canvas.KEY_NUM5 || keyCode == -5) && !useNearbyObject()) {
                // 5 - fire
                weaponType = 0;
                onMount = false;
                if (hero.phase == 3 && hero.target.type == 0x17) {
                    onMount = true;
                }
                if (onMount) {
                    if (hero.state != 4) {
                        // On a type 0x17 mount the hero does action 2 and a type 0x11 actor starts
                        // 5 pixels beyond the side the hero faces, flipped opposite to the hero.
                        // Nothing happens while the hero is in state 4.
                        hero.performAction(2);
                        Actor spark = new Actor((byte)0x11);
                        addSprite(spark);
                        spark.kind = 4;
                        if (hero.flipped) {
                            spark.posX.setFromParts(hero.posX.intPart - 5, 0);
                        } else {
                            spark.posX.setFromParts(hero.posX.intPart + hero.width + 5, 0);
                        }
                        spark.posY.setFromParts(hero.posY.intPart, 0);
                        spark.setFlipped(!hero.flipped);
                        spark.startWalk();
                    }
                } else {
                    // State 5 first restarts walking, then falls into the normal facing action;
                    // state 1 uses action 3 instead.
                    switch (hero.state) {
                        case 5: hero.startWalk();
                            // fall through
                        case 0: hero.performAction(hero.facing); break;
                        case 1: hero.performAction(3); break;
                    }
                }
            }

            if (keyCode == Canvas.KEY_NUM0) hero.useItem(GameState.zeroSkill);
            if (keyCode == Canvas.KEY_NUM3) hero.startDash();
            if (keyCode == Canvas.KEY_STAR) hero.useItem(GameState.starSkill);
            if (keyCode == Canvas.KEY_NUM1) checkCheat();
            if (keyCode == Canvas.KEY_POUND) hero.useItem(GameState.poundSkill);
        }

        // Stored last, so the next call can tell a fresh press from a repeat or a release.
        lastKey = keyCode;
    }

    /**
     * Counts presses of key 1; after the configured number the hero gets 999
     * points and drops in from the top of the screen.
     */
    private void checkCheat() {
        // Does nothing unless GameState.cheatEnabled. At the set count the hero gets 999 hp, tap
        // controls and phase 1, and starts 16 pixels above the map moving at three times the walk
        // speed.
        if (GameState.cheatEnabled) {
            cheatCount++;
            // The hero gets the bonus only when the press count reaches exactly
            // GameState.cheatPresses; the counter then starts over.
            if (cheatCount == GameState.cheatPresses) {
                GameState.levelScene.hero.hp = 999;
                GameState.controlsOption = 0x1c2;
                hero.phase = 1;
                hero.posY.setFromParts(-16, 0);
                hero.velocity.setFromParts(0, (int) GameState.heroWalkSpeed.value * 3);
                hero.impulse.setFromParts(0, 0);
                cheatCount = 0;
            }
        }
    }

    /** If standing at the edge of the block in focusSprite, the hero pushes it. */
    private boolean tryPushBlock() {
        // Needs a grounded hero in state 0 within 16 pixels of the block's near edge. The hero is
        // snapped one pixel outside the block before pushing. For example, a flipped hero at x 120
        // and a block at x 100 that is 32 wide give 120 > 116, so the hero moves to 133.
        if (focusSprite == null) return false;
        if (!hero.grounded) return false;
        if (hero.state != 0) return false;

        if (hero.flipped) {
            if (hero.posX.intPart > focusSprite.posX.intPart + focusSprite.width - 16) {
                hero.posX.setFromParts(focusSprite.posX.intPart + focusSprite.width + 1, 0);
                hero.pushBlock();
                return true;
            }
        } else {
            if (hero.posX.intPart + hero.width < focusSprite.posX.intPart + 16) {
                hero.posX.setFromParts(focusSprite.posX.intPart - hero.width - 1, 0);
                hero.pushBlock();
                return true;
            }
        }
        return false;
    }

    /** Handles the fire key next to focusSprite or pendingSprite; returns true when used. */
    private boolean useNearbyObject() {
        // A block push takes priority; otherwise the lift is operated through pendingSprite's
        // target, and pendingSprite turns around.
        if (tryPushBlock()) return true;
        if (pendingSprite == null) return false;
        if (!hero.grounded) return false;
        if (hero.state != 0) return false;

        pendingSprite.target.operateLift();
        pendingSprite.toggleFlipped();
        return true;
    }

    // ---------------------------------------------------------------------
    // Painting
    // ---------------------------------------------------------------------

    /** Draws the status panel for the current HUD layout. */
    private void paintHud(Graphics g) {
        switch (GameState.hudLayout) {
            case 0:
                // Clipped to the panel below the playfield so nothing overwrites the map; two
                // white boxes clear the value areas before the numbers are drawn.
                g.setClip(0, GameState.playfieldBottom, GameState.screen.screenWidth,
                          GameState.screen.screenHeight - GameState.playfieldBottom);
                g.drawImage(infoPaneImage, 0, GameState.playfieldBottom, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.fillRect(60, GameState.playfieldBottom + 10, 28, 36);
                g.fillRect(91, GameState.playfieldBottom + 10, 28, 36);
                g.setColor(0);
                g.setFont(GameState.dialogFont);
                g.drawString(String.valueOf(GameState.score), 60, GameState.playfieldBottom + 0x14, Graphics.TOP | Graphics.LEFT);
                g.drawString(String.valueOf(shotAmmo), 60, GameState.playfieldBottom + 0x20, Graphics.TOP | Graphics.LEFT);
                g.drawString(String.valueOf(energy), 120, GameState.playfieldBottom + 0x08, Graphics.TOP | Graphics.RIGHT);
                g.drawString(String.valueOf(GameState.playerLevel), 120, GameState.playfieldBottom + 0x14, Graphics.TOP | Graphics.RIGHT);
                g.drawString(String.valueOf(grenadeAmmo), 120, GameState.playfieldBottom + 0x20, Graphics.TOP | Graphics.RIGHT);
                // At 1 hp the number turns red and blinks, showing on odd phases and wrapping from
                // 100 to 1. Any other hp resets blinkPhase to 0 so the number shows steadily.
                if (hero.hp == 1) {
                    g.setColor(0xff0000);
                    if (blinkPhase == 0) blinkPhase = 1;
                } else {
                    g.setColor(0);
                    blinkPhase = 0;
                }
                if (blinkPhase == 0) {
                    g.drawString(String.valueOf(hero.hp), 60, GameState.playfieldBottom + 0x08, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (blinkPhase % 2 != 0) {
                        g.drawString(String.valueOf(hero.hp), 60, GameState.playfieldBottom + 0x08, Graphics.TOP | Graphics.LEFT);
                    }
                    blinkPhase++;
                    if (blinkPhase > 100) {
                        blinkPhase = 1;
                    }
                }
                g.setFont(GameState.smallFont);
                return;
            case 1: {
                g.setClip(0, 0, GameState.screen.screenWidth, GameState.playfieldY);
                g.setColor(0x94bfdd);
                g.fillRect(0, 0, GameState.screen.screenWidth, GameState.playfieldY);
                // The bars fill half the screen minus 37 pixels; a 176-pixel screen gives 51.
                int barWidth = GameState.screen.screenWidth / 2 - 32 - 5;
                g.setFont(GameState.dialogFont);
                g.drawRegion(GameState.screen.hudImage, 112, 8, 16, 8, Sprite.TRANS_NONE, 5, 1, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(GameState.screen.hudImage, 128, 8, 16, 8, Sprite.TRANS_NONE, 5, 9, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.fillRect(21, 1, barWidth, 7);
                g.setColor(0xb91100);
                g.drawRect(21, 1, barWidth, 7);
                // The fill scales with hp over maxHp and is 3 pixels narrower than the
                // outline. For example, a 51-pixel bar with 15 of 15 gives a 48-pixel fill.
                g.fillRect(23, 3, barWidth * hero.hp / maxHp - 3, 4);
                g.drawString(String.valueOf(hero.hp), 5 + GameState.screen.screenWidth / 2 - 2, 9, Graphics.BASELINE | Graphics.RIGHT);
                g.setColor(0xffffff);
                g.fillRect(21, 9, barWidth, 7);
                g.setColor(0x0b0faa);
                g.drawRect(21, 9, barWidth, 7);
                // Energy is scaled against 99: 15 energy on a 51-pixel bar gives 51*15/99 - 3 = 4
                // pixels.
                g.fillRect(23, 11, barWidth * energy / 99 - 3, 4);
                g.drawString(String.valueOf(energy), 5 + GameState.screen.screenWidth / 2 - 2, 17, Graphics.BASELINE | Graphics.RIGHT);
                g.drawRegion(GameState.screen.hudImage, 176, 8, 32, 8, Sprite.TRANS_NONE, 5 + GameState.screen.screenWidth / 2, 1, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(GameState.screen.hudImage, 176, 0, 32, 8, Sprite.TRANS_NONE, 5 + GameState.screen.screenWidth / 2, 9, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.drawString(String.valueOf(GameState.score), 5 + GameState.screen.screenWidth / 2 + 32, 9, Graphics.BASELINE | Graphics.LEFT);
                g.drawString(String.valueOf(GameState.playerLevel), 5 + GameState.screen.screenWidth / 2 + 32, 17, Graphics.BASELINE | Graphics.LEFT);
                break;
            }
        }
    }

    /** Paints the map's foreground effect, if running. */
    private static void paintEffects(Graphics g) {
        // Draws frontEffect only when it exists and reports running.
        if (GameState.frontEffect != null && GameState.frontEffect.running) {
            GameState.frontEffect.render(g);
        }
    }

    /**
     * Draws the time bar: the elapsed-time marker and the hero's position
     * across the level.
     */
    private void paintTimeBar(Graphics g) {
        // Resets the clip to the whole screen, because earlier paint steps leave it clipped to the
        // playfield or the panel.
        g.setClip(0, 0, GameState.screen.screenWidth, GameState.screen.screenHeight);
        if (GameState.hudLayout == 1) {
            g.setColor(0x83aac5);
            g.fillRect(0, timeBarY, GameState.screen.screenWidth, 5);
        }
        // Maps elapsed time onto a bar timeMax*16 pixels wide and holds the marker at the end after
        // time runs out. timeBudget must not be 0 here; resetTimeBar sets timeBarVisible only when
        // a bar is drawn.
        timeBarX = (timeUsed <= timeBudget)
                ? timeUsed * timeMax * 16 / timeBudget
                : timeMax * 16;

        // Layout 0 draws a 3-pixel red square 16 pixels in from the left; layout 1 draws a HUD
        // icon whose bottom edge sits 5 pixels below timeBarY. For example, 40000 of 80000 ms used
        // with timeMax 9 puts the marker at 72.
        if (GameState.hudLayout == 0) {
            g.setColor(0xff0000);
            g.fillRect(16 + timeBarX, timeBarY, 3, 3);
        } else {
            g.drawRegion(GameState.screen.hudImage, 144, 8, 8, 8, Sprite.TRANS_NONE, timeBarX, timeBarY + 5, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Reuses timeBarX for the hero's spot on the same scale. Hero x 800 in a 1600-pixel
        // world with timeMax 9 gives 72.
        timeBarX = hero.posX.intPart * timeMax * 16 / worldWidth;
        // The hero marker is offset one pixel right and down in layout 0, so it stays visible when
        // it overlaps the time marker.
        if (GameState.hudLayout == 0) {
            g.setColor(0x0000ff);
            g.fillRect(16 + timeBarX + 1, timeBarY + 1, 3, 3);
            return;
        }
        g.drawRegion(GameState.screen.hudImage, 152, 8, 8, 8, Sprite.TRANS_NONE, timeBarX, timeBarY + 5, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** Blinks a hint arrow while the hero stands still. */
    private void paintHint(Graphics g) {
        // Scripts hide the hint. While the hero stands still the arrow toggles each time hintTimer
        // passes 200 ms, and a moving hero draws nothing and leaves the timer running.
        if (scriptRunning) return;
        if (hero.velocity.value == 0L) {
            if (hintVisible) {
                int hx = GameState.screen.screenWidth - 20;
                int hy = GameState.playfieldY + GameState.playfieldHeight / 2 - 8;
                g.drawRegion(tileset, 0, 32, 16, 16, Sprite.TRANS_NONE, hx, hy, Graphics.TOP | Graphics.LEFT);
                if (hintTimer <= 200) return;
                hintVisible = false;
            } else {
                if (hintTimer <= 200) return;
                hintVisible = true;
            }
            hintTimer = 0;
        }
    }

    /** Draws sky, layers and the map's overlay effect in order. */
    private void paintWorld(Graphics g) {
        // Night (1) draws its effect before the sprites, so they cover it; rain (2) draws it over
        // them; with no effect only the sprites are painted.
        paintBackground(g);
        switch (effectState) {
            case 1:  paintEffects(g); break;
            case 2:  paintSprites(g); paintEffects(g); return;
        }
        paintSprites(g);
    }

    /**
     * Main paint callback.
     * Renders the scene and any overlays/transitions.
     */
    public final void paint(Graphics g) {
        if (storyPending) {
            // startMap carries the world digit at index 3 and the two-digit stage at 5 to 6.
            // Worlds other than 1, 4, 5 and 6 skip this paint once and show the story screen first
            // on stage 01, with this scene queued next. For those four worlds the flag stays set
            // and painting goes on.
            int map = Integer.parseInt(GameState.startMap.substring(3, 4));
            if (map != 1 && map != 4 && map != 5 && map != 6) {
                if (Integer.parseInt(GameState.startMap.substring(5, 7)) == 1) {
                    GameState.screen.nextScreen = this;
                    InfoScreen screen = new InfoScreen(InfoScreen.SCREEN_TUTORIAL);
                    screen.loadStory(map);
                    GameState.screen.currentScreen = screen;
                }
                storyPending = false;
                return;
            }
            storyPending = true;
        }

        // During fast-forward only every 14th frame is drawn.
        if (scriptRunning && scriptPlayer.fastForwardFrames > 0 && scriptPlayer.fastForwardFrames % 14 != 0) return;

        paintWorld(g);
        paintHint(g);

        if (message != "") {
            g.setColor(0xFFFFFF);
            g.setFont(GameState.smallFont);
            g.drawString(message,
                    hero.posX.intPart - GameState.levelScene.viewX, messageY, Graphics.TOP | Graphics.LEFT);
        }

        // backEffect is created in the constructor and is not checked for null here, so paint must
        // not run after releaseResources.
        if (GameState.backEffect.running) GameState.backEffect.render(g);

        // While an effect manager runs it replaces the HUD and the time bar for that frame.
        if (elapsedTime > 0L && GameState.effectManager != null) {
            GameState.effectManager.paint(g);
        } else {
            paintHud(g);
            if (timeBarVisible) paintTimeBar(g);
            // During a script, 4-pixel black bars are drawn at the top and bottom of the
            // playfield; device profile 2 starts the top bar at the playfield and others at the
            // screen's top.
            if (scriptRunning) {
                if (GameState.deviceProfile == 2) {
                    g.setColor(0x000000);
                    g.setClip(0, GameState.playfieldY, GameState.screen.screenWidth,
                            GameState.playfieldBottom - GameState.playfieldY);
                    g.fillRect(0, GameState.playfieldY, GameState.screen.screenWidth, 4);
                    g.fillRect(0, GameState.playfieldBottom - 4, GameState.screen.screenWidth, 4);
                } else {
                    g.setColor(0x000000);
                    g.setClip(0, 0, GameState.screen.screenWidth, GameState.playfieldBottom);
                    g.fillRect(0, 0, GameState.screen.screenWidth, 4);
                    g.fillRect(0, GameState.playfieldBottom - 4, GameState.screen.screenWidth, 4);
                }
            }
        }
    }

    /** Fills the playfield with the theme's sky color. */
    private void paintBackground(Graphics g) {
        // A mapType other than 0 to 2 keeps the previous skyColor. The fill includes the extra
        // 16-pixel row above the playfield.
        switch (mapType) {
            case 0: skyColor = 0x5eaeff; break;
            case 1: skyColor = 0xd6d195; break;
            case 2: skyColor = 0; break;
        }
        g.setColor(skyColor);
        g.setClip(0, GameState.playfieldY - 16, GameState.screen.screenWidth, GameState.playfieldHeight + 16);
        g.fillRect(0, GameState.playfieldY - 16, GameState.screen.screenWidth, GameState.playfieldHeight + 16);
    }

    /** Paints the layers and sprites, and the marker over nearestEnemy. */
    private void paintSprites(Graphics g) {
        // The band above the playfield is painted once per request: sky color in layout 0, the HUD
        // blue in layout 1.
        if (needRepaint) {
            // 16 * playfieldY / 16 truncates like playfieldY itself does, so the band is exactly
            // playfieldY pixels high.
            g.setClip(0, 0, GameState.screen.screenWidth, 16 * GameState.playfieldY / 16);
            g.setColor(GameState.hudLayout == 0 ? skyColor : 0x94bfdd);
            g.fillRect(0, 0, GameState.screen.screenWidth, 16 * GameState.playfieldY / 16);
            needRepaint = false;
        }
        g.setClip(0, GameState.playfieldY - 16, GameState.screen.screenWidth, GameState.playfieldHeight + 16);
        // Painting at playfieldY - 16 matches the view window's y of -16, so world y 0 lands
        // exactly on playfieldY.
        layerManager.paint(g, 0, GameState.playfieldY - 16);
        // The marker is centred on the enemy: its world x minus viewX, plus half its width, minus
        // half the 16-pixel marker.
        if (nearestEnemy != null) {
            g.drawRegion(tileset, 80, 128, 16, 16, Sprite.TRANS_NONE,
                    nearestEnemy.posX.intPart - viewX + nearestEnemy.width / 2 - 8,
                    nearestEnemy.posY.intPart + nearestEnemy.height / 2 - 8 + GameState.playfieldY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------

    /** Saves the hero and level state to record 1 (slot true) or record 2. */
    public final void saveGame(boolean slot) {
        RecordStore rs = null;
        DataOutputStream dos = null;
        try {
            // The store is named after the MIDlet-Name application property and is created if
            // missing.
            rs = RecordStore.openRecordStore(GameState.midlet.getAppProperty("MIDlet-Name"), true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // Record layout, in order: hero x and y as raw longs; hp, energy, score and
            // playerLevel as ints; both ammo counts as bytes; energy again; both active columns,
            // viewX, script characters read and timeUsed as ints; then one boolean per skill and
            // paused. A loader must read the same order.
            dos.writeLong(hero.posX.value);
            dos.writeLong(hero.posY.value);
            dos.writeInt(hero.hp);
            dos.writeInt(energy);
            dos.writeInt(GameState.score);
            dos.writeInt(GameState.playerLevel);
            dos.writeByte(shotAmmo);
            dos.writeByte(grenadeAmmo);
            dos.writeInt(energy);
            dos.writeInt(activeColumns[0]);
            dos.writeInt(activeColumns[1]);
            dos.writeInt(viewX);
            dos.writeInt(ScriptPlayer.charsRead);
            dos.writeInt(timeUsed);
            for (int i = 0; i < GameState.skillEnabled.length; i++) {
                dos.writeBoolean(GameState.skillEnabled[i]);
            }
            dos.writeBoolean(GameState.paused);

            byte[] payload = bos.toByteArray();
            // RMS gives record IDs in order. One-byte filler records bring the next ID up to the
            // wanted one; if that is the next one to be given out, the record does not exist yet
            // and must be added; otherwise it is overwritten.
            while (rs.getNextRecordID() < ((slot) ? 1 : 2)) {
                rs.addRecord(new byte[]{0}, 0, 1);
            }
            if (rs.getNextRecordID() == ((slot) ? 1 : 2)) {
                rs.addRecord(payload, 0, payload.length);
            } else {
                rs.setRecord(((slot) ? 1 : 2), payload, 0, payload.length);
            }

            // Exceptions skip the rest, so a failed save leaves the target record unchanged.
            dos.close();
            bos.close();
            rs.closeRecordStore();
        } catch (Exception e) { /* save errors are ignored */ }
    }

    /** Open the in-game pause / options menu. */
    private void openMenu() {
        // Mode 1 with this scene as parent so the menu can return to the level.
        MenuScreen menu = new MenuScreen(1);
        menu.parentScreen = this;
        GameState.screen.currentScreen = menu;
    }

    // ---------------------------------------------------------------------
    // Background decorations
    // ---------------------------------------------------------------------

    /** Stacks a vertical run of up to length tiles upward from (x, y) on the front layer. */
    private void placeTileRun(int x, int y, int length) {
        while (y - length + 1 < 0) length--;
        // The length is first shrunk so the run's top stays at row 0 or lower; a run of 1 or less
        // draws nothing. Example: y 7 with length 3 puts the base at 7, one middle tile at 6 and
        // the top at 5.
        if (length <= 1) return;

        // Cells marked 'F' get animated tiles instead of fixed ones: tileAnim1[3..5] at the base,
        // tileAnim2[0..2] in the middle and tileAnim2[3..5] at the top.
        if (Character.toUpperCase(mapCells[x][y]) != 'F') {
            setTile(frontLayers,  x, y, 0x22);
        } else {
            int anim = Math.abs(random.nextInt()) % 3 + 3;
            setTile(frontLayers,  x, y, tileAnim1[anim]);
        }
        for (int i = 0; i < length - 2 && y - i - 1 >= 0 && y - i - 1 < mapHeight; i++) {
            if (Character.toUpperCase(mapCells[x][y - i - 1]) != 'F') {
                setTile(frontLayers,  x, y - i - 1, 0x1c);
            } else {
                int anim = Math.abs(random.nextInt()) % 3;
                setTile(frontLayers,  x, y - i - 1, tileAnim2[anim]);
            }
        }
        if (y - length + 1 >= 0 && y - length + 1 < mapHeight) {
            if (Character.toUpperCase(mapCells[x][y - length + 1]) != 'F') {
                setTile(frontLayers,  x, y - length + 1, 0x16);
            } else {
                int anim = Math.abs(random.nextInt()) % 3 + 3;
                setTile(frontLayers,  x, y - length + 1, tileAnim2[anim]);
            }
        }
    }

    /** Paint a horizontal structure of 'length' tiles at (x, y). */
    private void placeDecorRun(int x, int y, int length) {
        // Draws two rows, at y and y - 1, with end caps at both ends and fill tiles between.
        // length must be at least 2, and the run needs a row above it.
        setTile(frontLayers,  x, y, 0x4f);
        setTile(frontLayers,  x + length - 1, y, 0x54);
        setTile(frontLayers,  x, y - 1, 0x49);
        setTile(frontLayers,  x + length - 1, y - 1, 0x4e);
        for (int i = 0; i < length - 2; i++) {
            setTile(frontLayers,  x + i + 1, y, 0x50);
            setTile(frontLayers,  x + i + 1, y - 1, 0x4a);
        }
        // In odd-length runs every other inner cell gets a variant tile. For length 5, inner
        // offsets 1 to 3 get the plain fill, then offset 2 is replaced.
        if (length % 2 == 1) {
            for (int i = 1; i < length - 2; i += 2) {
                setTile(frontLayers,  x + i + 1, y, 0x51);
                setTile(frontLayers,  x + i + 1, y - 1, 0x4b);
            }
        }
        // Only lengths 3, 4, 5 and 7 get a third row at y - 2; other lengths stay two rows high.
        if (length == 3) setTile(frontLayers,  x + 1, y - 2, 0x4c);
        if (length == 4) {
            if (Math.abs(random.nextInt()) % 2 > 0) {
                setTile(frontLayers,  x + 1, y - 2, 0x52);
                setTile(frontLayers,  x + 2, y - 2, 0x53);
            } else {
                setTile(frontLayers,  x + 1, y - 2, 0x44);
                setTile(frontLayers,  x + 2, y - 2, 0x48);
            }
        }
        if (length == 5) {
            setTile(frontLayers,  x + 1, y - 2, 0x44);
            setTile(frontLayers,  x + length - 2, y - 2, 0x48);
            setTile(frontLayers,  x + 2, y - 2, 0x43);
        }
        if (length == 7) {
            setTile(frontLayers,  x + 1, y - 2, 0x44);
            setTile(frontLayers,  x + length - 2, y - 2, 0x48);
            setTile(frontLayers,  x + 2, y - 2, 0x45);
            setTile(frontLayers,  x + length - 3, y - 2, 0x47);
            setTile(frontLayers,  x + 3, y - 2, 0x46);
        }
    }

    // ---------------------------------------------------------------------
    // Stage outcome and frame controls
    // ---------------------------------------------------------------------

    /** Starts a scripted scene in the running level. */
    public static void startScript(int column, int row) {
        // Sets the soft key slots and creates the script player; scriptRunning is not set here.
        GameScreen.setTopSlot(8);
        GameScreen.setBottomSlot(5);
        GameScreen.setMidSlot(2);
        GameState.levelScene.scriptPlayer = new ScriptPlayer(column, row);
    }

    /** Called when the hero reaches the end of the level. */
    public final void completeLevel() {
        // Practice stages (practiceMode) are named "1" to "4": they mark no world map stage.
        if (!GameState.practiceMode) {
            // The stage number is read from characters 5 to 6 of startMap.
            int stage = Integer.parseInt(GameState.startMap.substring(5, 7));
            if (6 <= stage && stage <= 10) {
                // Adding 9999 marks stages 6 to 10 in the world's row of secondBandLevels.
                GameState.secondBandLevels[GameState.mapIndex][stage - 6] += 9999;
            }
            if (GameState.mapIndex == 3 && stage == 1) GameState.map5Unlocked = true;
            if (GameState.mapIndex == 3 && stage == 6) GameState.doubleJumpUnlocked = true;
            if (GameState.mapIndex == 5) GameState.map3Stage6Unlocked = true;

            // Only worlds with no third band are checked. The map is marked done when its current
            // stage is the last one of its last band.
            if (GameState.thirdBandStages[GameState.mapIndex] == 0) {
                // With no second band, the map is done when the current stage equals the first
                // band's count. Otherwise the current stage minus 5 must equal the second band's
                // count: 3 second-band stages and a current stage of 8 give 3 = 3.
                boolean unlocks = (GameState.secondBandStages[GameState.mapIndex] == 0)
                        ? GameState.firstBandStages[GameState.mapIndex] == GameState.currentStage[GameState.mapIndex]
                        : GameState.secondBandStages[GameState.mapIndex] == GameState.currentStage[GameState.mapIndex] - 5;
                if (unlocks) GameState.mapDone[GameState.mapIndex] = true;
            }
        }

        // Shared references are released before the result dialog replaces the level on screen.
        releaseResources();
        GameScreen.setTopSlot(1);
        GameScreen.setMidSlot(5);
        GameScreen.setBottomSlot(5);
        MessageDialog dialog = new MessageDialog();
        dialog.setExpanded(true);
        dialog.setText(GameState.resultMessages[0]);
        GameState.screen.currentScreen = dialog;
    }

    /** Ends the level as failed and restores the values saved at its start. */
    public final void failLevel() {
        try {
            // Undoes the level's progress: the stage, player level and score go back to their
            // saved values before the failure dialog is shown.
            GameState.currentStage[GameState.mapIndex] =
                    GameState.savedStage[GameState.mapIndex];
            GameState.playerLevel  = GameState.playerLevelAtStart;
            GameState.score = GameState.scoreAtStart;
            releaseResources();
            GameScreen.setTopSlot(1);
            GameScreen.setMidSlot(5);
            GameScreen.setBottomSlot(5);
            MessageDialog dialog = new MessageDialog();
            dialog.setExpanded(true);
            dialog.setText(timedOut ? GameState.resultMessages[2] : GameState.resultMessages[1]);
            GameState.screen.currentScreen = dialog;
            // With nextScreen cleared, there is no return to this level from the dialog.
            GameState.screen.nextScreen = null;
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /** Arms a wave of 3 to 5 spawns from the screen edges. */
    public final void triggerSpawnWave() {
        spawnActive   = true;
        // The random count is 3, 4 or 5; update then places one spawn per interval until
        // spawnCountdown reaches 0.
        spawnCountdown = Math.abs(random.nextInt()) % 3 + 3;
        spawnWave = spawnCountdown;
        hero.setIdleFrames();
    }

    /** Reset the time bar and pick its width for the HUD layout. */
    private void resetTimeBar() {
        timeBarVisible = true;
        timeUsed  = 0;
        // Layout 0 uses 9 units (144 pixels); layout 1 spans the screen, so a 176-pixel screen
        // gives 11.
        timeMax = (GameState.hudLayout == 0) ? 9 : GameState.screen.screenWidth / 16;
    }

    /** Ends the level when the time runs out. */
    private void onTimeUp() {
        // Set before failLevel so the dialog shows the time-out message.
        timedOut = true;
        failLevel();
    }

    /** Bump the player level (with a hard cap) and announce level-up. */
    public final void checkLevelUp() {
        // Raises playerLevel through every threshold the score now passes. Level 50 stops the loop
        // and sets the score, so levelUpScores must have at least playerLevel + 2 entries.
        if (GameState.score < GameState.levelUpScores[GameState.playerLevel + 1]) return;
        // A score that passes two thresholds at once raises the level twice but shows a single
        // LEVEL UP banner.
        do {
            GameState.playerLevel++;
            if (GameState.playerLevel == 50) {
                GameState.score = 999; // cap-hit override
                break;
            }
        } while (GameState.score >= GameState.levelUpScores[GameState.playerLevel + 1]);
        showNotice(0);
    }

    // ---------------------------------------------------------------------
    // In-stage HUD banners and the queued tile changes
    // ---------------------------------------------------------------------

    /** Show a transient in-world banner by spec code. */
    public final void showNotice(int code) {
        // Passes an empty extra, which only code 2 uses.
        buildMessage(code, "");
    }

    /** Set an arbitrary one-shot banner string at the player's world Y. */
    public final void setMessage(String text) {
        // Places the banner 16 pixels below the hero's y; update then moves it up one pixel per
        // frame.
        message = text;
        messageY  = hero.posY.intPart + 16;
    }

    /** Build a canned banner line (code-specific) and position it. */
    private void buildMessage(int code, String extra) {
        // An unknown code leaves the message text unchanged but still moves messageY.
        switch (code) {
            case 0: message = "LEVEL UP"; break;
            case 1: message = "+ 1 HP"; break;
            case 2: message = new StringBuffer().append("- ").append(extra).append(" HP").toString(); break;
        }
        messageY = hero.posY.intPart + 16;
    }

    /** Append a pending tile edit to the end of the queue. */
    public final void queueTile(char c, int x, int y) {
        // Changes beyond 20 are silently dropped.
        if (queuedCount >= 0x14) return;
        queuedChars[queuedCount] = c;
        queuedX[queuedCount] = x;
        queuedY[queuedCount] = y;
        queuedCount++;
    }

    /** Sets the front tile for a changed map cell. */
    private void placeSymbolTile(char c, int x, int y) {
        // Only '@', 'H', 'K' and 'N' change the front layer; other characters return without
        // drawing.
        switch (c) {
            case '@': setTile(frontLayers,  x, y, 0x3c);         break;
            case 'H': setTile(frontLayers,  x, y, gemTile);      break;
            case 'K': setTile(frontLayers,  x, y, 27);           break;
            case 'N': setTile(frontLayers,  x, y, 46);           break;
            default: return;
        }
    }

    /** Writes the queued cell changes into the map and the front layer. */
    public final void applyQueuedTiles() {
        // Each change writes mapCells first, so collision queries see it even when placeSymbolTile
        // draws nothing.
        for (int i = 0; i < queuedCount; i++) {
            mapCells[queuedX[i]][queuedY[i]] = queuedChars[i];
            placeSymbolTile(queuedChars[i], queuedX[i], queuedY[i]);
        }
    }

    /** Snapshot every boolean flag onto savedFlags[] slot 0..n. */
    private void saveFlagsSnapshot() {
        int i;
        // Copies each entry, so later changes to GameState.skillEnabled do not alter the snapshot.
        for (i = 0; i < GameState.skillEnabled.length; i++) {
            savedFlags[i] = GameState.skillEnabled[i];
        }
        // The last slot holds GameState.paused, which is why savedFlags is one longer than
        // skillEnabled.
        savedFlags[i] = GameState.paused;
    }

    /** Restore the boolean flags from the snapshot. */
    public final void restoreFlagsSnapshot() {
        int i;
        // Writes the snapshot back in the same order, with the final slot restoring
        // GameState.paused.
        for (i = 0; i < GameState.skillEnabled.length; i++) {
            GameState.skillEnabled[i] = savedFlags[i];
        }
        GameState.paused = savedFlags[i];
    }
}
