/*
 * Keeps the program's shared state in static fields that other classes read and write directly;
 * MessageDialog, for one, uses the screen, level scene, text renderer, fonts, music settings and
 * level-outcome flags stored here. Declaration initializers set the resource paths and tuning
 * constants first, then the static block runs once at class load and sets scratch values, option
 * codes, the skill and level-up tables and the progress flags. Map arrays and the font objects
 * start null and must be assigned before any code dereferences them.
 */
package cymeRel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import cymeRel.effects.ParticleEmitter;
import cymeRel.effects.TransitionEffect;

public final class GameState {
	public static int deviceProfile = 2;

	public static GameMIDlet midlet;

	public static LevelScene levelScene;

	public static GameScreen screen;

	public static ParticleEmitter backEffect;
	public static ParticleEmitter frontEffect;

	public static int playfieldY;

	public static int playfieldBottom;

	public static int hudY;

	public static String titlePath = "";

	public static String splashPath = "/SPLASH";

	public static String fontPath = "/FONT";

	public static String dialogFontPath = "/DLGFONT";

	public static String downwardPath = "/DOWNWARD";

	/**
	 * MessageDialog's constructor loads its frame image from this path through
	 * GameScreen.loadImage.
	 */
	public static String dialogPath = "/DIALOG";

	public static String startImagePath = "";

	public static String worldMapPath = "/WORLDMAP";

	public static String addonPath = "/ADDON";

	public static String overlayPath = "";

	public static String horsePath = "/HORSE";

	public static String elementPath = "/ELEMENT";

	public static String levelPath = "/LEVEL";

	public static String infoPanePath = "/INFOPANE";

	public static String menuPath = "/MENUNEW";

	public static int playfieldHeight = 128;

	public static byte maxRunLength = 5;


	/**
	 * Only the references below are final. Some pairs hold equal arguments but are separate
	 * objects, such as heroWalkSpeed and heroJumpSpeed, or jumpVelocity and dashJumpVelocity, so
	 * changing one leaves the other as it was.
	 */
	public static final FixedPoint heroWalkSpeed = new FixedPoint(0, 640);

	public static final FixedPoint heroJumpSpeed = new FixedPoint(0, 640);

	public static final FixedPoint crouchWalkSpeed = new FixedPoint(0, 720);

	public static final FixedPoint jumpVelocity = new FixedPoint(0, -2600);

	public static final FixedPoint dashJumpVelocity = new FixedPoint(0, -2600);

	public static final FixedPoint springVelocity = new FixedPoint(0, -3500);

	public static final FixedPoint springPush = new FixedPoint(0, 880);

	public static final FixedPoint gravity = new FixedPoint(0, 10);

	public static final FixedPoint dashSpeed = new FixedPoint(0, 1024);

	public static final FixedPoint guardWalkSpeed = new FixedPoint(0, 1280);

	public static final FixedPoint debrisSpeedX = new FixedPoint(0, -640);

	public static final FixedPoint debrisSpeedY = new FixedPoint(0, 300);

	public static final FixedPoint shotSpeed = new FixedPoint(0, 2000);

	public static final FixedPoint shotUpSpeedX = new FixedPoint(0, 1800);

	public static final FixedPoint shotUpSpeedY = new FixedPoint(0, -1200);

	public static final FixedPoint shotDownSpeedX = new FixedPoint(0, 1800);

	public static final FixedPoint shotDownSpeedY = new FixedPoint(0, 1200);

	public static final FixedPoint crouchShotSpeedX = new FixedPoint(0, 2000);

	public static final FixedPoint crouchShotSpeedY = new FixedPoint(0, 0);

	public static final FixedPoint grenadeSpeedX = new FixedPoint(0, 2500);

	public static final FixedPoint grenadeSpeedY = new FixedPoint(0, -1300);

	public static final FixedPoint grenadeUpSpeedX = new FixedPoint(0, 2000);

	public static final FixedPoint grenadeUpSpeedY = new FixedPoint(0, -2700);

	public static final FixedPoint grenadeDownSpeedX = new FixedPoint(0, 2500);

	public static final FixedPoint grenadeDownSpeedY = new FixedPoint(0, -800);

	public static final FixedPoint crouchGrenadeSpeedX = new FixedPoint(0, 2000);

	public static final FixedPoint crouchGrenadeSpeedY = new FixedPoint(0, -1200);

	public static final FixedPoint flyerFallSpeedX = new FixedPoint(0, -500);

	public static final FixedPoint flyerFallSpeedY = new FixedPoint(0, 500);

	public static final FixedPoint thrownSpeed = new FixedPoint(0, -2000);

	public static final FixedPoint liftSpeed = new FixedPoint(0, 1000);

	public static final FixedPoint restVelocity = new FixedPoint(0, -100);

	public static final FixedPoint soldierWalkSpeed = new FixedPoint(0, -400);

	/**
	 * Unlike the constants above, these two are non-final and are created in the static block with
	 * the one-argument constructor.
	 */
	public static FixedPoint tmpVelocity;

	public static FixedPoint tmpScale;

	public static int spawnPosX;

	public static int spawnPosY;

	public static int tileX;

	public static int tileY;

	public static int knockbackX;

	public static int knockbackY;

	public static int hitDamage;

	public static Actor pickedActor;

	/**
	 * Allocated once in the static block with exactly nine entries.
	 */
	public static char[] nearbyCells;

	/**
	 * Never assigned here, so it stays null until other code sets it.
	 */
	public static Player midiPlayer;
	public static String trackPath;
	public static String battlePath;
	public static String trackPathAlt;
	/**
	 * A blank final, so Java requires the static block to assign it exactly once. Its six entries
	 * line up with skillIds, skillNames and skillEnabled.
	 */
	public static final byte[] skillCost;

	/**
	 * Option codes, not booleans: MessageDialog stores 420 in musicOption when the first choice of
	 * its music prompt is taken and 421 for the second, which is also the default here.
	 */
	public static int musicOption;
	public static int vibrationOption;
	public static int controlsOption;
	public static int starSkill;
	public static int zeroSkill;
	public static int poundSkill;

	public static TransitionEffect effectManager;
	/**
	 * All start null in the static block. MessageDialog's constructor reads textRenderer and
	 * dialogFontImage, and its paint reads smallFont, so these must be loaded before any dialog is
	 * built.
	 */
	public static Font smallFont;
	public static Font dialogFont;
	public static TextRenderer textRenderer;
	public static Image dialogFontImage;
	public static Image fontImage;

	public static String[] resultMessages;

	public static String loadingText;
	public static String soundQuestion;
	public static String blockedMessage;
	public static String titleLabel;
	public static String messageA;

	public static String messageB;
	public static String messageC;

	public static String messageD;
	public static String messageE;

	public static String musicOnText;
	public static String musicOffText;

	/**
	 * The map tables start null with mapCount 0, and nothing here allocates them.
	 */
	public static byte[][] mapData;

	public static int mapCount;

	public static int[] mapX;
	public static int[] mapY;
	public static boolean[] mapOpen;
	public static int[] firstBandStages;
	public static int[] secondBandStages;
	public static int[] thirdBandStages;
	public static int[] currentStage;
	public static int[] savedStage;
	public static int[][] secondBandLevels;

	public static int killScore;

	public static String startMap;

	/**
	 * Starts at -1, a value that is not a valid array index.
	 */
	public static int lastMapIndex;

	public static boolean[] mapDone;

	public static boolean map5Unlocked;
	public static boolean map3Stage6Unlocked;
	public static boolean doubleJumpUnlocked;

	public static int mapIndex;

	/**
	 * Has 51 entries. The static block sets entry i to 20 * (i - 1) for i from 1 upward, and entry
	 * 0 keeps Java's default of 0, so entries 0 and 1 are both 0, entry 2 is 20 and entry 50 is
	 * 980.
	 */
	public static int[] levelUpScores;
	public static int[] skillIds;
	public static String[] skillNames;
	public static int skillCount;
	/**
	 * Parallel to skillIds. Only the last two start enabled, and those are the two with cost 0 in
	 * skillCost.
	 */
	public static boolean[] skillEnabled;

	public static boolean paused;
	/**
	 * MessageDialog reads this when its last page is dismissed, moving to the next map, or to the
	 * load screen when practiceMode is set.
	 */
	public static boolean levelCleared;

	public static GameObject savedScreen;

	public static int playerLevel;

	public static int score;

	public static int scoreAtStart;

	public static int playerLevelAtStart;

	public static String currentTrackPath;

	public static boolean practiceMode;

	public static String deviceName;

	public static int topSlot;
	public static int midSlot;
	public static int bottomSlot;
	public static int hudLayout;

	public static byte cheatPresses;

	public static boolean cheatEnabled;

	static {
		// Runs after every declaration initializer above, because static initializers execute in
		// textual order.
		tmpVelocity = new FixedPoint(0);
		tmpScale = new FixedPoint(0);
		spawnPosX = 0;
		spawnPosY = 0;
		tileX = 0;
		tileY = 0;
		knockbackX = 0;
		knockbackY = 0;
		hitDamage = 0;

		pickedActor = null;
		nearbyCells = new char[9];

		// trackPath and trackPathAlt hold the same string but are separate fields, so either can
		// be reassigned on its own.
		trackPath = "/sound/track";
		battlePath = "/sound/battle";
		trackPathAlt = "/sound/track";
		skillCost = new byte[]{30, 30, 30, 30, 0, 0};

		musicOption = 421;
		vibrationOption = 431;
		controlsOption = 451;
		starSkill = 111;
		zeroSkill = 115;
		poundSkill = 114;

		smallFont = null;
		dialogFont = null;
		textRenderer = null;
		dialogFontImage = null;
		fontImage = null;

		resultMessages = new String[]{"",
			"", ""};

		loadingText = "";
		soundQuestion = "";
		blockedMessage = "";
		titleLabel = "";
		messageA = "";

		messageB = "";
		messageC = "";

		messageD = "";
		messageE = "";
		musicOnText = "";
		musicOffText = "";

		mapData = null;

		mapCount = 0;
		mapX = null;
		mapY = null;
		mapOpen = null;
		firstBandStages = null;
		secondBandStages = null;
		thirdBandStages = null;
		currentStage = null;
		savedStage = null;
		secondBandLevels = null;

		killScore = 0;
		// The starting map is named by string, while lastMapIndex and mapIndex track progress by
		// integer.
		startMap = "map0_01";
		lastMapIndex = -1;
		mapDone = null;

		map5Unlocked = false;
		map3Stage6Unlocked = false;
		doubleJumpUnlocked = false;

		levelUpScores = new int[51];
		for (int i = 1; i < levelUpScores.length; i++) {
			levelUpScores[i] = 20 * (i - 1);
		}
		skillIds = new int[]{110, 111, 112, 113, 114, 115};
		skillNames = new String[]{"", "", "", "", "", ""};
		skillCount = 6;
		skillEnabled = new boolean[]{false, false, false, false, true, true};

		paused = false;
		levelCleared = false;

		playerLevel = 1;
		score = 0;
		scoreAtStart = 0;
		playerLevelAtStart = 0;

		// The current track starts as the main track, and MessageDialog resets it to trackPath
		// before restarting music.
		currentTrackPath = trackPath;
		practiceMode = false;
		deviceName = "nokia";

		topSlot = 5;
		midSlot = 5;
		bottomSlot = 5;
		hudLayout = 0;

		cheatPresses = 3;
		cheatEnabled = false;
	}
}
