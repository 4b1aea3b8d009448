package cymeRel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import cymeRel.effects.ParticleEmitter;
import cymeRel.effects.TransitionEffect;

public final class GameState {
	public static int CURRENT_PHASE = 2;

	public static GameMIDlet app;

	public static LevelScene canvas;

	public static GameScreen currentScreen;

	public static ParticleEmitter particleEngine;
	public static ParticleEmitter particleEngine_2;

	public static int nextScreen;

	public static int frameCounter;

	public static int loadingStep;

	public static String soundPrefix = "";

	public static String recordPrefix = "/SPLASH";

	public static String highlightPrefix = "/FONT";

	public static String yellowPrefix = "/DLGFONT";

	public static String smallPrefix = "/DOWNWARD";

	public static String dialogPath = "/DIALOG";

	public static String longPrefix = "";

	public static String medalPrefix = "/WORLDMAP";

	public static String previousPrefix = "/ADDON";

	public static String pinkPrefix = "";

	public static String mediumPrefix = "/HORSE";

	public static String beltPrefix = "/ELEMENT";

	public static String nextPrefix = "/LEVEL";

	public static String linePrefix = "/INFOPANE";

	public static String whitePrefix = "/MENUNEW";

	public static int flushCounter = 128;

	public static byte acquireCounter = 5;


	public static final FixedPoint staticOffset = new FixedPoint(0, 640);

	public static final FixedPoint staticOffset_1 = new FixedPoint(0, 640);

	static {
		new FixedPoint(0, 240);
	}

	public static final FixedPoint staticOffset_3 = new FixedPoint(0, 720);

	public static final FixedPoint staticOffset_4 = new FixedPoint(0, -2600);

	public static final FixedPoint staticOffset_5 = new FixedPoint(0, -2600);

	public static final FixedPoint staticOffset_6 = new FixedPoint(0, -3500);

	public static final FixedPoint staticOffset_7 = new FixedPoint(0, 880);

	static {
		new FixedPoint(0, 500);
	}

	public static final FixedPoint staticOffset_9 = new FixedPoint(0, 10);

	public static final FixedPoint staticOffset_10 = new FixedPoint(0, 1024);

	public static final FixedPoint staticOffset_11 = new FixedPoint(0, 1280);

	static {
		new FixedPoint(0, 500);
	}

	public static final FixedPoint staticOffset_13 = new FixedPoint(0, -640);

	public static final FixedPoint staticOffset_14 = new FixedPoint(0, 300);

	public static final FixedPoint staticOffset_15 = new FixedPoint(0, 2000);

	public static final FixedPoint staticOffset_16 = new FixedPoint(0, 1800);

	public static final FixedPoint staticOffset_17 = new FixedPoint(0, -1200);

	public static final FixedPoint staticOffset_18 = new FixedPoint(0, 1800);

	public static final FixedPoint staticOffset_19 = new FixedPoint(0, 1200);

	public static final FixedPoint staticOffset_20 = new FixedPoint(0, 2000);

	public static final FixedPoint staticOffset_21 = new FixedPoint(0, 0);

	public static final FixedPoint staticOffset_22 = new FixedPoint(0, 2500);

	public static final FixedPoint staticOffset_23 = new FixedPoint(0, -1300);

	public static final FixedPoint staticOffset_24 = new FixedPoint(0, 2000);

	public static final FixedPoint staticOffset_25 = new FixedPoint(0, -2700);

	public static final FixedPoint staticOffset_26 = new FixedPoint(0, 2500);

	public static final FixedPoint staticOffset_27 = new FixedPoint(0, -800);

	public static final FixedPoint staticOffset_28 = new FixedPoint(0, 2000);

	public static final FixedPoint staticOffset_29 = new FixedPoint(0, -1200);

	public static final FixedPoint staticOffset_30 = new FixedPoint(0, -500);

	public static final FixedPoint staticOffset_31 = new FixedPoint(0, 500);

	public static final FixedPoint staticOffset_32 = new FixedPoint(0, -2000);

	public static final FixedPoint staticOffset_33 = new FixedPoint(0, 1000);

	public static final FixedPoint staticOffset_34 = new FixedPoint(0, -100);

	public static final FixedPoint staticOffset_35 = new FixedPoint(0, -400);

	public static FixedPoint positionOffset;

	public static FixedPoint positionOffset_1;

	public static int savedPosition;

	public static int savedPosition_2;

	public static int levelCount;

	public static int levelCount_3;

	public static int newlineCount;

	public static int newlineCount_4;

	public static int counter;

	public static Actor actor;

	public static char[] temporaryChars;

	public static Player player1;
	public static String trackPath;
	public static String battleTrackPath;
	public static String soundPath;
	public static final byte[] defaultImage;

	public static int COREOPTION;
	public static int COREALLOPTION;
	public static int COREQUESTOPTION;
	public static int COREBACKOPTION;
	public static int COREMENUOPTION;
	public static int COREPAUSEOPTION;

	public static TransitionEffect transitionEffect;
	public static Font font;
	public static Font secondFont;
	public static TextRenderer textRenderer;
	public static Image defaultBackground;
	public static Image dlgFrame;

	public static String[] textLines;

	public static String menuStart;
	public static String npass_1;
	public static String otplog;
	public static String passError;
	public static String exit;

	public static String userold;
	public static String otplengt;

	public static String exchange;
	public static String realAccount;

	public static String runSM3;
	public static String message;

	public static byte[][] scrollerText;

	public static int levelIndex;

	public static int[] levelData;
	public static int[] mapData;
	public static boolean[] mapFlags;
	public static int[] itemData;
	public static int[] unitData;
	public static int[] statData;
	public static int[] scoreData;
	public static int[] rewardData;
	public static int[][] gridData;

	public static int startLevel;

	public static String mapName;

	public static int startMap;

	public static boolean[] mapVisited;

	public static boolean flag;
	public static boolean playerParts;
	public static boolean collisionType;

	public static int savedMapId;

	public static int[] emptyIds;
	public static int[] itemIds;
	public static String[] itemNames;
	public static int itemCount;
	public static boolean[] itemFlags;

	public static boolean music_song01;
	public static boolean inBattle;

	public static GameObject savedScreen;

	public static int levelPoint;

	public static int guildPoint;

	public static int goldPoint;

	public static int ninjaPursuitPoint;

	public static String currentTrackPath;

	public static boolean hasSave;

	public static String platformName;

	public static int optionValue;
	public static int optionValue_2;
	public static int optionValue_3;
	public static int audioFlags;

	public static byte numVM;

	public static boolean bCymeRel;

	static {
		positionOffset = (new FixedPoint(0));
		positionOffset_1 = new FixedPoint(0);
		savedPosition = 0;
		savedPosition_2 = 0;
		levelCount = 0;
		levelCount_3 = 0;
		newlineCount = 0;
		newlineCount_4 = 0;
		counter = 0;

		actor = null;
		temporaryChars = new char[9];

		trackPath = "/sound/track";
		battleTrackPath = "/sound/battle";
		soundPath = "/sound/track";
		defaultImage = new byte[]{};

		COREOPTION = 421;
		COREALLOPTION = 431;
		COREQUESTOPTION = 451;
		COREBACKOPTION = 111;
		COREMENUOPTION = 115;
		COREPAUSEOPTION = 114;

		font = null;
		secondFont = null;
		textRenderer = null;
		defaultBackground = null;
		dlgFrame = null;

		textLines = new String[]{"",
			"", ""};

		menuStart = "";
		npass_1 = "";
		otplog = "";
		passError = "";
		exit = "";

		userold = "";
		otplengt = "";

		exchange = "";
		realAccount = "";
		runSM3 = "";
		message = "";

		scrollerText = (byte[][]) null;

		levelIndex = 0;
		levelData = null;
		mapData = null;
		mapFlags = null;
		itemData = null;
		unitData = null;
		statData = null;
		scoreData = null;
		rewardData = null;
		gridData = (int[][]) null;

		startLevel = 0;
		mapName = "map0_01";
		startMap = -1;
		mapVisited = null;

		flag = false;
		playerParts = false;
		collisionType = false;

		emptyIds = new int[]{};
		itemIds = new int[]{110, 111, 112, 113, 114, 115};
		itemNames = new String[]{"", "", "", "", "", ""};
		itemCount = 6;
		itemFlags = new boolean[]{false, false, false, false, true, true};

		music_song01 = false;
		inBattle = false;

		levelPoint = 1;
		guildPoint = 0;
		goldPoint = 0;
		ninjaPursuitPoint = 0;

		currentTrackPath = trackPath;
		hasSave = false;
		platformName = "nokia";

		optionValue = 5;
		optionValue_2 = 5;
		optionValue_3 = 5;
		audioFlags = 0;

		numVM = 3;
		bCymeRel = false;
	}
}
