import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Several of these constants share values (for example -6 and -7 appear under more than one name),
 * so code comparing them matches by value, not by name.
 */
public class GameCanvas extends Canvas implements Runnable {
	final byte stateIdle = 0;
	final byte stateMenu = 1;
	final byte idleState = 2;
	final byte jumpAction = 30;
	final byte animSpeed = 10;
	final byte guardAction = 5;
	final byte stateLose = 6;
	final byte hitAction = 7;
	final byte attackState = 8;
	final byte stateSelect = 9;
	final byte stateBattle = 14;
	final byte stateMessage = 15;
	final byte stateResult = 20;
	final byte stateShop = 22;
	final byte stateFinal = 21;
	final byte dirUp = 0;
	final byte dirDown = 1;
	final byte bandCount = 2;
	final byte dirRight = 3;
	final byte keyUp = 0;
	final byte keyDown = 1;
	final byte keyLeft = 2;
	final byte keyRight = 3;
	final byte keyFire = 4;
	final byte keySoft = 5;
	final byte keyBack = 6;
	final byte deathAction = 0;
	final byte frameIdleB = 1;
	final byte frameWalkA = 2;
	final byte frameWalkB = 3;
	final byte frameWalkC = 4;
	final byte frameAttackA = 5;
	final byte frameAttackB = 6;
	final byte frameHurt = 7;
	final byte frameDeathA = 8;
	final byte frameDeathB = 9;
	final byte frameCastA = 10;
	final byte frameCastB = 11;
	final byte frameSpecial = 13;
	final byte frameJump = 14;
	final byte frameGuard = 15;
	final byte frameBonus = 20;
	final byte selectFirst = 2;
	final byte selectSecond = 1;
	final byte selectNone = 0;
	final byte selectThird = 3;
	final byte selectFourth = 4;
	final byte fallAction = 0;
	final byte indexOne = 1;
	final byte indexFour = 4;
	final byte indexTwo = 2;
	final byte indexThree = 3;
	final int maxLevel = 10;
	final int screenWidth = 176;
	final int screenHeight = 208;
	final int centerX = 80;
	final int centerY = 40;
	final int rightEdge = 168;
	final byte moveLeftLimit = -6;
	final byte landAction = -7;
	final byte moveLeftSlow = -5;
	final byte finishCode = -1;
	final byte moveDownSlow = -2;
	final byte moveDownMid = -3;
	final byte moveDownFast = -4;
	final byte moveUpFast = -11;
	final byte hitLeft = -6;
	final byte hitRight = -7;
	final byte hitUp = -6;
	final byte hitDown = -7;
	final byte kindNone = 0;
	final byte kindOne = 1;
	final byte kindTwo = 2;
	final byte kindThree = 3;
	final byte kindFour = 4;
	Player[] musicPlayers = new Player[5];
	/**
	 * playMusic indexes musicPlayers by type, so music types must stay within 0..4 to fit its five
	 * slots.
	 */
	int[] offsetsX = { 2554, 3050, 3054, 2612, 16130 };
	byte pendingAction;
	byte phase;
	byte actionState;
	byte fadeTimer;
	byte battleMode;
	byte cursorX2;
	byte cursorY2;
	byte actionOfB;
	byte actionOfA;
	int cameraX;
	int bgOffset2;
	int cameraY2;
	int frameCounter;
	int baseX;
	int baseY;
	int enemyScreenX;
	int curX;
	int energy2;
	boolean drawPlayerFirst;
	int[][] cellGrid = new int[20][3];
	int[][] enemyHitBoxes = new int[20][3];
	int[][] cellFlags = new int[20][4];
	byte[][][] tileMap = { { { 0, 0 } }, { { 6, 4 }, { 8, 5 }, { 10, 11 }, { 13, 1 }, { 22, 13 } },
			{ { 20, 21 }, { 29, 20 }, { 39, 21 }, { 31, 9 } }, { { 25, 17 }, { 25, 1 }, { 39, 15 }, { 36, 8 } } };
	int pendingA;
	int enemyHitCount;
	int counter;
	boolean finished = true;
	byte activeSlot;
	byte activeIdx;
	byte[] attackIds = new byte[6];
	int[] roundScores = new int[5];
	int filledSlots;
	int playerHealthLeft;
	int bossTimer;
	int comboCount;
	int charIndex;
	int energy;
	int enemyHealth;
	int coins;
	int playerEnergy;
	int animSpeed2;
	int combo;
	boolean airborne;
	boolean flagA6;
	int difficulty;
	int comboStep;
	boolean isFlying;
	boolean enemyMoved;
	boolean paused;
	boolean flagB;
	boolean enemyMoveReady;
	boolean enemyAttackReady;
	boolean blockedB2;
	boolean blockedA2;
	boolean flagBA;
	boolean isMuted;
	int animTick;
	int actionTimer;
	int battleTick;
	int leftA;
	int rightA;
	int flashTick;
	int bottomA;
	int endY;
	int boxWidth;
	int boxHeight;
	int bottomB;
	int cameraY;
	int leftBoundX;
	int outerTopA;
	int outerBottomA;
	int leftBoundOffset;
	int outerRightB;
	int leftBoundHeight;
	int outerBottomB;
	byte dirX;
	byte dirY;
	boolean blinkFlag;
	byte hudAlpha;
	byte hudLevel;
	int damage;
	int defense;
	int attackPower;
	int cooldown;
	boolean flagZ;
	boolean hitB;
	boolean flagA4;
	boolean blockedB;
	int difficulty2;
	int killCount;
	int bulletCount;
	int flashY;
	boolean dirty;
	int flashStage;
	boolean doorOpen;
	int airCountB;
	int airCountA;
	int cursorX;
	int cursorY;
	boolean bannerShown;
	boolean isTransition;
	boolean bonusActive;
	int fadeAmount;
	int caseIndex;
	int fadeStep;
	int enemiesDefeated;
	int messageTimer;
	int frame;
	int losses;
	int pauseTimer;
	int lastTick;
	int roundNumber;
	boolean isTextShown;
	boolean confirmed;
	byte iconType;
	int finalBannerTimer;
	boolean flagB4 = false;
	boolean isRecording = false;
	boolean fireHeld;
	int currentKey;
	String[] enemyNames = { "Werewolf", "Alien", "Mummy", "Mad Scientist", "Medusa", "Satan", "Vampire" };
	int[][][][] layerOffsets = {
			{ { { 46, 25 } }, { { 46, 117 }, { 86, 118 } }, { { -30, 14 }, { 86, 14 } }, { { 0, 153 }, { 88, 153 } },
					{ { 52, 128 }, { 99, 132 }, { 53, 144 } }, { { 122, 136 }, { 2, 139 }, { 93, 140 } } },
			{ { { 8, 33 } }, { { -6, 99 }, { -44, 90 }, { 79, 93 } }, { { 0, 144 }, { 86, 140 } },
					{ { 0, 172 }, { 66, 170 }, { 57, 181 }, { 110, 165 } } },
			{ { { 44, -15 }, { 123, -21, 0 } }, { { 23, 0 }, { 136, 0 } }, { { 29, 37 }, { 130, 8 } }, { { 74, 0 } },
					{ { 165, -9 }, { 41, -9 }, { 89, -12 } }, { { 136, 28 } }, { { 23, 52 }, { 86, 60, 0 } },
					{ { 0, 112 }, { 105, 107 }, { 135, -115 }, { 56, 135 }, { 15, 183 } },
					{ { 81, 109 }, { 34, 125 }, { 6, 155 }, { 93, 140 }, { 116, 160 }, { 54, 186 } } },
			{ { { 45, 62 }, { 131, 0 } }, { { 45, 15 }, { 80, 0 } }, { { 80, 50 } }, { { 0, 75 }, { 5, -64, 0 }, { 106, 80 } },
					{ { 23, 30 } }, { { 0, 116 }, { 73, 118 } }, { { 32, 122 } }, { { 2, 172 }, { 99, 172 } },
					{ { 6, 143 }, { 62, 140 }, { 103, 143 } } },
			{ { { 37, 28 }, { 72, 42 } }, { { 138, 10 }, { 1, 26 }, { 96, 32 }, { 163, 66 }, { 66, 63 } },
					{ { 131, 84 }, { 160, 84, 0 } }, { { 16, 90 }, { 110, 88, 0 } }, { { 0, 110 }, { 33, 111 }, { 101, 110 } },
					{ { 0, 131 }, { 44, 131 }, { 88, 131 }, { 132, 131 } } },
			{ { { 0, 0 }, { 88, 0 } }, { { 97, 93 } },
					{ { -4, 26 }, { -1, 95 }, { 29, 85 }, { 59, 85 }, { 151, 27 }, { 126, 79 }, { 162, 78 } },
					{ { 66, 63, 0 }, { 115, 44 } }, { { 19, 43 }, { 124, 122, 0 }, { 133, 122 } },
					{ { 17, 26 }, { 28, 67 }, { 40, 68 }, { 116, 106, 0 }, { 130, 27, 0 } }, { { 7, 96 }, { 44, 114 } },
					{ { 156, 43 }, { 10, 78 }, { 26, 93 } }, { { 5, 33 }, { 124, 70 }, { 76, 88, 0 } },
					{ { 0, 141 }, { 44, 141 }, { 88, 141 }, { 132, 141 } }, { { 86, 103 } } } };
	int[] enemyCounts = { 1, 0, 0, 3, 2, 2, 2 };
	int[][] enemyFrames = { { 4378, 7011, 6725, 6447, 2636, 4839, 1144, 0, 5649, 3514 },
			{ 457, 218, 282, 274, 874, 806, 995, 1140, 794, 860 } };
	/**
	 * spriteSizes[0] holds offsets and spriteSizes[1] holds lengths, one row per character file
	 * p0..p6. Each row's length must equal frameCounts for that character (20, 22, 24, 21, 27, 18,
	 * 16).
	 */
	int[][][] spriteSizes = {
			{ { 11387, 9960, 10668, 8580, 6817, 9337, 6346, 8029, 0, 5591, 4941, 625, 4235, 2245, 3796, 3407, 3047, 7486,
					1673, 1121 },
					{ 10632, 9797, 12336, 3483, 8217, 9014, 7665, 2567, 11462, 6798, 5993, 5759, 4971, 4619, 4343, 1830,
							1562, 1115, 875, 507, 286, 0 },
					{ 10950, 9839, 10436, 8655, 7317, 9227, 6984, 8137, 7843, 6374, 5169, 4323, 3748, 3142, 2637, 5888, 2293,
							1794, 1396, 1159, 957, 561, 274, 0 },
					{ 11317, 10426, 9591, 8163, 6698, 8869, 6152, 7451, 5465, 4469, 1262, 4848, 4126, 2626, 2044, 211, 963,
							3818, 3493, 1492, 0 },
					{ 10228, 11793, 11041, 12606, 8679, 9373, 8094, 7329, 6655, 2973, 6332, 5542, 921, 4964, 4004, 3679,
							1082, 293, 2462, 738, 570, 1925, 1640, 1430, 1247, 6069, 0 },
					{ 11397, 10503, 9427, 8309, 6056, 9603, 5417, 6986, 4586, 4168, 3132, 2237, 1836, 1139, 1410, 589, 359,
							0 },
					{ 7633, 6689, 3207, 4689, 5547, 6129, 5202, 3838, 1413, 1126, 451, 223, 0, 2621, 2075, 7340 } },
			{ { 721, 704, 715, 753, 665, 619, 467, 547, 621, 751, 646, 492, 702, 798, 435, 385, 356, 539, 568, 548 },
					{ 826, 831, 943, 856, 793, 779, 548, 912, 870, 863, 801, 230, 784, 348, 272, 733, 264, 443, 236, 364, 217,
							282, },
					{ 593, 593, 510, 568, 522, 608, 329, 514, 290, 606, 715, 842, 571, 602, 501, 482, 340, 495, 394, 233, 198,
							392, 283, 270, },
					{ 884, 887, 831, 702, 749, 718, 542, 708, 683, 375, 226, 613, 339, 863, 578, 748, 295, 304, 321, 548,
							207 },
					{ 809, 809, 748, 806, 690, 851, 581, 761, 670, 702, 319, 523, 157, 574, 956, 321, 161, 273, 507, 179, 164,
							533, 281, 206, 179, 259, 289 },
					{ 1045, 890, 172, 1114, 926, 896, 635, 1319, 827, 414, 1032, 891, 397, 267, 422, 546, 226, 355 },
					{ 670, 647, 627, 509, 578, 556, 341, 847, 658, 283, 671, 224, 219, 582, 542, 289 } } };
	int[] frameCounts = { 20, 22, 24, 21, 27, 18, 16 };
	byte[][] enemyAnimIds = { { -18, 3 }, { -33, -13 }, { -17, 7 }, { -13, 6 }, { -12, 1 }, { -52, -5 }, { -16, 6 },
			{ -2, 3 }, { 3, -13 }, { 7, 7 }, { -8, 6 }, { -17, 1 }, { 0, -5 }, { -12, 6 } };
	byte[] imageData;
	int playerLine;
	int opponentLine;
	int[][] headBounds;
	int layerSet;
	Image[] layerImages;
	Image[] playerImages;
	Image[] enemyImages;
	Image[][] choiceImages = new Image[7][2];
	Image[] effectImages;
	Image logo;
	Image[] menuImages;
	Image[] characterImages;
	Image[] frameCorners;
	Image[] bannerImages;
	Image[] iconImages;
	Image[] digitImages;
	Image backgroundImage;
	Image cursor;
	Image dimCursor;
	Image panel;
	Image background;
	Image buttonImage;
	Image cursorImage;
	Image healthBarImage;
	Image coinImage;
	Image infoImage;
	InputStream resourceStream;
	int menuIndex;
	int phaseTimer;
	int hoverIndex;
	int helpPage;
	int keyState;
	boolean pendingTrainingAdvance = false;
	boolean loadingDone = false;
	boolean isWinScreen = false;
	boolean hovering;
	String hintText = "";
	String bannerText = "";
	/**
	 * MIDP constants: proportional face (64), plain style (0), small size (8).
	 */
	Font font = Font.getFont(64, 0, 8);
	int lineSpacing = 16;
	int bgColor = 8917452;
	Thread gameThread;
	EvilMIDlet midlet;
	int chargeTimer;
	Random random = new Random(System.currentTimeMillis());
	boolean inputEnabled = true;
	int[][][] directionTable = { { { 0, -1 }, { -1, 0 }, { 0, 0 } }, { { 0, 0 }, { 0, 0 }, { 0, 0 } },
			{ { 0, -1 }, { 0, 0 }, { 0, 0 } }, { { 0, 0 }, { -1, 0 }, { -2, 2 } }, { { -1, 2 }, { 2, -2 }, { 0, 0 } },
			{ { -7, 6 }, { 6, -6 }, { 0, 0 } }, { { 0, 0 }, { 0, -1 }, { 0, 0 } } };
	int aggression;
	int spawnDelay;
	int loadProgress;
	byte currentMusic = -1;
	Image backBuffer;
	Graphics backGraphics;
	DirectGraphics directGraphics;
	boolean isFullscreen = false;

	/**
	 * Everything is drawn into a 176x208 back buffer, and the DirectGraphics wraps that buffer's
	 * Graphics rather than the screen's.
	 */
	GameCanvas(EvilMIDlet midlet) {
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();
		directGraphics = DirectUtils.getDirectGraphics(backGraphics);
		this.midlet = midlet;
		setPhase((byte) 0);
	}

	/**
	 * Returns null if the resource or player cannot be made. playMusic then fails on start and
	 * reports "Play error".
	 */
	Player loadMusic(String pathname) {
		Player player = null;
		try {
			InputStream inputStream = getClass().getResourceAsStream(pathname);
			player = Manager.createPlayer(inputStream, "audio/midi");
			// Prefetch runs before the stream is closed, so the player reads its data first.
			player.prefetch();
			inputStream.close();
			inputStream = null;
			collectGarbage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return player;
	}

	/**
	 * The previous track is stopped only when a different one is requested. currentMusic is
	 * updated even when inputEnabled is false, so nothing plays but the choice is remembered.
	 */
	void playMusic(byte musicType) {
		if (currentMusic != musicType && currentMusic != -1) {
			stopMusic(currentMusic);
		}
		currentMusic = musicType;
		if (inputEnabled) {
			// Players are cached per type; for example, type 2 loads "/2.rbx" once and reuses it
			// until stopMusic clears the slot.
			if (musicPlayers[musicType] == null) {
				musicPlayers[musicType] = loadMusic(new StringBuffer().append("/").append(musicType).append(".").append("rbx").toString());
			}
			try {
				musicPlayers[musicType].start();
			} catch (Exception e) {
				System.out.println("Play error");
			}
		}
	}

	void stopMusic(byte musicType) {
		if (musicPlayers[musicType] != null) {
			try {
				// A closed player cannot be restarted, so the slot is nulled and the next
				// playMusic reloads it.
				musicPlayers[musicType].stop();

				musicPlayers[musicType].close();
				musicPlayers[musicType] = null;
			} catch (Exception e) {
				System.out.println("Stop error");
			}
		}
	}

	void stopAllMusic() {
		for (byte t = 0; t < 5; t++) {
			stopMusic(t);

		}
	}

	// Decodes an image from a slice of the currently loaded data file.
	Image createSprite(int offset, int length) {
		return Image.createImage(imageData, offset, length);
	}

	/**
	 * Only one data file is held at a time. Each call replaces imageData, and every offset plus
	 * length read from it must fall inside the fixed 33482-byte buffer. Failures are printed, not
	 * thrown, so the following createSprite calls fail instead.
	 */
	void loadDataFile(String fileName) {
		try {
			resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
			imageData = new byte[33482];
			resourceStream.read(imageData);
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void releaseDataFile() {
		try {
			imageData = null;
			collectGarbage();
		} catch (Exception e) {

		}
	}

	void onStart() {

	}

	void onStop() {

	}

	void createMenuImages() {
		try {
			if (menuImages == null) {
				loadDataFile(new StringBuffer().append("a").append("a").append(".").append("rbx").toString());
				menuImages = new Image[4];
				menuImages[0] = createSprite(8807, 6286);
				menuImages[1] = createSprite(3567, 5236);
				menuImages[2] = createSprite(2444, 1119);
				menuImages[3] = createSprite(741, 1699);

				releaseDataFile();
			}
		} catch (Exception e) {
			System.out.println("Creat menu failed!");
		}
	}

	/**
	 * Needs resetPlayerImages and createChoiceImages to have run. Frames 0 and 1 are shared with
	 * the selection images, so only frames 2 and up are read from the character file.
	 */
	void createPlayerImages() {
		try {
			playerImages[0] = choiceImages[activeSlot][0];
			playerImages[1] = choiceImages[activeSlot][1];
			loadDataFile(new StringBuffer().append("p").append(activeSlot).append(".").append("rbx").toString());
			for (int i = 2; i < frameCounts[activeSlot]; i++) {
				// Every stored offset is used with 4 added. The same +4 applies to all the offset
				// tables in this class.
				playerImages[i] = createSprite(spriteSizes[0][activeSlot][i] + 4,
						spriteSizes[1][activeSlot][i]);

			}
			releaseDataFile();
		} catch (Exception e) {
			System.out.println("Creat player failed");
		}
	}

	/**
	 * The old array is dropped before the new one is allocated. Its 30 slots cover the largest
	 * frame count, 27.
	 */
	void resetPlayerImages() {
		playerImages = null;
		collectGarbage();
		playerImages = new Image[30];

	}

	/**
	 * Mirrors createPlayerImages for activeIdx and has the same preconditions.
	 */
	void createEnemyImages() {
		try {
			enemyImages[0] = choiceImages[activeIdx][0];
			enemyImages[1] = choiceImages[activeIdx][1];
			loadDataFile(new StringBuffer().append("p").append(activeIdx).append(".").append("rbx").toString());
			for (int i = 2; i < frameCounts[activeIdx]; i++) {
				enemyImages[i] = createSprite(
						spriteSizes[0][activeIdx][i] + 4, spriteSizes[1][activeIdx][i]);
			}
			releaseDataFile();
		} catch (Exception e) {
			System.out.println("Creat enemy failed");
		}
	}

	void resetEnemyImages() {
		enemyImages = null;
		collectGarbage();
		enemyImages = new Image[30];

	}

	/**
	 * Loads all seven character files but keeps only their first two frames. The guard tests only
	 * [0][0], so if a later file fails, its slots stay null and are not retried while slot 0 is
	 * set.
	 */
	void createChoiceImages() {
		if (choiceImages[0][0] == null) {
			try {
				for (int t = 0; t < 7; t++) {
					loadDataFile(new StringBuffer().append("p").append(t).append(".").append("rbx").toString());
					for (int j = 0; j < 2; j++) {
						choiceImages[t][j] = createSprite(
								spriteSizes[0][t][j] + 4, spriteSizes[1][t][j]);
					}
					releaseDataFile();
				}
			} catch (Exception e) {
				System.out.println("Creat choice failed");
			}
		}
	}

	/**
	 * Must run before createMapImages, which fills these arrays without allocating them. The 15
	 * layer slots cover the largest layer set, 11.
	 */
	void resetImageArrays() {
		layerImages = null;
		iconImages = null;
		digitImages = null;
		collectGarbage();
		layerImages = new Image[15];
		iconImages = new Image[10];
		digitImages = new Image[2];

	}

	void createMapImages() {
		int[][][] mapSizes = { { { 2897, 1169, 1410, 601, 373, 0 }, { 1568, 708, 277, 0 },
				{ 292, 0, 3515, 586, 2606, 2039, 1593, 1296, 1058 }, { 3817, 3482, 3241, 0, 899, 2836, 2432, 1884, 1619 },
				{ 2451, 2822, 1928, 1424, 1002, 0 }, { 2426, 2236, 4323, 3483, 4042, 4446, 4728, 1450, 0, 382, 1685 } },
				{ { 1039, 237, 1483, 564, 224, 369 }, { 1975, 856, 427, 273 },
						{ 290, 288, 213, 468, 905, 563, 442, 293, 234 }, { 250, 331, 237, 895, 716, 401, 400, 544, 261 },
						{ 367, 959, 519, 500, 418, 998 },
						{ 1053, 186, 119, 555, 277, 278, 240, 231, 378, 1064, 547 } } };
		// Opponents 5 and 6 use layer sets 4 and 5, and 0..4 use their own index. Opponents 4 and
		// 5 therefore share layer set 4.
		if (activeIdx == 5)
			layerSet = 4;
		else if (activeIdx == 6)
			layerSet = 5;
		else
			layerSet = activeIdx;

		try {
			loadDataFile(new StringBuffer().append("m").append(layerSet).append(".").append("rbx").toString());
			// The number of layers comes from layerOffsets, so each mapSizes row must have the
			// same length as the matching layerOffsets entry.
			for (int i = 0; i < layerOffsets[layerSet].length; i++) {
				layerImages[i] = createSprite(mapSizes[0][layerSet][i] + 4,
						mapSizes[1][layerSet][i]);
			}
			releaseDataFile();
			loadDataFile(new StringBuffer().append("w").append("w").append(".").append("rbx").toString());
			// The ten icons come from enemyFrames: row 0 holds offsets and row 1 holds lengths.
			for (int i = 0; i < 10; i++) {
				iconImages[i] = createSprite(enemyFrames[0][i] + 4, enemyFrames[1][i]);
			}
			digitImages[0] = createSprite(2315, 321);
			digitImages[1] = createSprite(2147, 164);
			releaseDataFile();
		} catch (Exception e) {
			System.out.println("Creat map failed!");
		}
	}

	void createHeadImages() {
		if (characterImages == null) {
			int[][] headRects = { { 119, 12, 31, 10, 54, 38 }, { 86, 57, 20, 4, 36, 51 },
					{ 125, 53, 19, 0, 40, 41 }, { 83, 112, 20, 15, 44, 36 },
					{ 130, 100, 43, 24, 34, 44 }, { 88, 152, 0, 57, 70, 41 }, { 81, 9, 10, 5, 36, 46 }, };
			int[][] headSizes = { { 10355, 3837, 6908, 5279, 8502, 0, 2447 },
					{ 2055, 1438, 1590, 1625, 1849, 2443, 1386 } };
			// headBounds is set before loading, so it is filled even if decoding the heads fails.
			headBounds = headRects;
			int size = 0;
			try {
				characterImages = new Image[7];
				loadDataFile(new StringBuffer().append("h").append(".").append("rbx").toString());
				for (int i = 0; i < 7; i++) {
					// Row 0 gives offsets and row 1 gives lengths, with +4 added to offsets as
					// elsewhere.
					characterImages[i] = createSprite(headSizes[size][i] + 4,
							headSizes[size + 1][i]);
				}
				releaseDataFile();
			} catch (Exception e) {
				System.out.println("Creat head failed");
			}
		}
	}

	void createOtherImages() {
		// Guarded by frameCorners alone, so all of these images are created together once. This
		// uses the same "aa" file as createMenuImages.
		if (frameCorners == null) {
			try {
				loadDataFile(new StringBuffer().append("a").append("a").append(".").append("rbx").toString());
				frameCorners = new Image[4];
				effectImages = new Image[4];
				bannerImages = new Image[5];
				int[][] sizesA = { { 18114, 17938, 17765, 17591 }, { 171, 172, 169, 170 } };
				int[][] sizesB = { { 18635, 18856, 18289, 18459 }, { 217, 237, 166, 172 } };
				int[][] sizesC = { { 16651, 16293, 15874, 15381, 15093 }, { 611, 354, 415, 489, 284 } };
				int i;
				for (i = 0; i < 4; i++) {
					frameCorners[i] = createSprite(sizesA[0][i] + 4, sizesA[1][i]);
					effectImages[i] = createSprite(sizesB[0][i] + 4, sizesB[1][i]);
				}
				for (i = 0; i < 5; i++) {
					bannerImages[i] = createSprite(sizesC[0][i] + 4, sizesC[1][i]);
				}
				// The temporary tables are dropped before more images are decoded from the buffer.
				sizesA = null;
				sizesB = null;
				sizesC = null;
				logo = createSprite(21252, 818);
				background = createSprite(4, 342);
				cursorImage = createSprite(350, 387);
				dimCursor = createSprite(20540, 251);
				panel = createSprite(19101, 686);
				healthBarImage = createSprite(20288, 248);
				coinImage = createSprite(17270, 160);
				infoImage = createSprite(17434, 157);
				backgroundImage = createSprite(19791, 493);
				releaseDataFile();
			} catch (Exception e) {
				System.out.println("Create other images failed");
			}
		}
	}

	/**
	 * Images are released before the phase changes, and the menu cursor returns to its first
	 * entry.
	 */
	void resetGame() {
		releaseAllImages();
		menuIndex = 0;
		setPhase((byte) 20);
	}

	void restartLevel() {
		setPhase((byte) 5);
		phaseTimer = 6;
		hovering = false;
	}

	void onPause() {
	}

	void onResume() {
	}

	void releaseAllImages() {
		playerImages = null;
		enemyImages = null;
		layerImages = null;
		collectGarbage();
	}

	/**
	 * The new phase goes into pendingAction, not phase. The per-phase flags and timers are reset
	 * on every call.
	 */
	void setPhase(byte newPhase) {
		this.pendingAction = newPhase;
		confirmed = false;
		isTextShown = false;
		chargeTimer = 0;
		loadProgress = 0;
		if (newPhase == 6) {
			// The remainder lies in -2..2, so abs gives 0..2. For example, nextInt() of -7 gives
			// -7 % 3 = -1, which becomes 1.
			playerLine = Math.abs(random.nextInt() % 3);
			opponentLine = Math.abs(random.nextInt() % 3);
		}
	}
}
