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
	/**
	 * Current phase; drawScreen chooses what to draw from it.
	 */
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
	// Per portrait: x, y, source x, source y, width, height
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
	/**
	 * Frame counter shared by the phases. Intro, title and character select advance it inside
	 * their draw methods; the versus screen only reads it.
	 */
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
	// Off-screen buffer that paint() copies to the screen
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
		onStart();
	}

	/**
	 * Returns null if the resource or player cannot be made. playMusic then fails on start and
	 * reports "Play error".
	 */
	Player loadMusic(String pathname) {
		Player player = null;
		InputStream inputStream = null;
		try {
			inputStream = getClass().getResourceAsStream(pathname);
			player = Manager.createPlayer(inputStream, "audio/midi");
			// Prefetch runs before the stream is closed, so the player reads its data first.
			player.prefetch();
			inputStream.close();
			inputStream = null;
			collectGarbage();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (player != null) {
					player.close();
					player = null;
				}
			} catch (Exception e2) {
			}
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
			// A stream may return fewer bytes than asked, so reading goes on until the file ends.
			int n = 0;
			int read;
			while (n < imageData.length && (read = resourceStream.read(imageData, n, imageData.length - n)) > 0) {
				n += read;
			}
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

    /** Draws the current phase into the off-screen buffer.
     */
    void drawScreen() {
        // Several draw methods leave the clip changed (intro, character select, about), so the
        // clip is reset and the buffer cleared to black before each frame. Phases not listed below
        // show only this black screen.
        backGraphics.setClip(0, 0, 176, 208);
        backGraphics.setFont(font);
        backGraphics.setColor(0x000000);
        backGraphics.fillRect(0, 0, 176, 208);

        switch (pendingAction) {
        case 0:
            drawIntro(backGraphics, directGraphics);
            break;

        case 1:
            drawTitle(backGraphics);
            break;

        case 2:
            drawScene(backGraphics, directGraphics);
            break;

        case 5:
            drawCharacterSelect(backGraphics, directGraphics);
            break;

        case 6:
            drawVersus(backGraphics, directGraphics);
            break;

        case 7:
            drawDefeatCount(backGraphics, directGraphics);
            break;

        case 8:
            drawVictoryText(backGraphics, directGraphics);
            break;

        case 9:
            drawGameOver(backGraphics, directGraphics);
            break;

        case 10:
            drawAbout(backGraphics);
            break;

        case 14:
            drawPauseMenu(backGraphics, directGraphics);
            break;

        case 15:
            drawStoryIntro(backGraphics, directGraphics);
            break;

        case 20:
            drawLoading(backGraphics);
            break;

        case 21:
            drawPause(backGraphics, directGraphics);
            break;

        // Phases 20 and 22 both show the loading screen.
        case 22:
            drawLoading(backGraphics);
            break;

        case 30:
            drawHelp(backGraphics, directGraphics);
            break;

        default:
            break;
        }
    }

    protected void paint(Graphics aDestination) {
        aDestination.setClip(0, 0, 176, 208);

        // The phase is drawn on every paint, so counters advanced inside the draw methods move
        // once per repaint, and animation speed follows the repaint rate. Drawing into the buffer
        // and copying once keeps half-drawn frames off the screen.
        drawScreen();
        aDestination.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Update information on the loading.
     */
    void drawLoading(Graphics g) {
        int tmpCount = loadProgress;
        int tmpLoadEntries = 100;
        g.setColor(0xff0000);
        // loadProgress is treated as a value from 0 to 100, so the percentage shown equals it.
        g.drawString("Loading: " + (tmpCount * 100 / tmpLoadEntries) + "%", 88, 189, Graphics.HCENTER | Graphics.BOTTOM);

        g.setColor(0x710505);
        g.drawLine(49, 191, 135, 191);
        g.drawLine(48, 192, 136, 192);
        g.setColor(0xff0000);
        // The bar scales that range to the 86-pixel track, e.g. 50 gives 43 pixels. Values above
        // 100 run past the track.
        g.fillRect(49, 191, tmpCount * 86 / 100, 2);

        g.drawLine(48, 192, 49, 192);

        g.drawImage(cursor, 7, 165, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cursor, 144, 165, Graphics.TOP | Graphics.LEFT);
    }

    /** phase when the whole game is paused. Not the pause menu.
     */
    void drawPause(Graphics g, DirectGraphics dg) {
        drawBanners(g, dg);

        drawOutlinedText(g, 0xbb11ee, 0, "Pause", 88, 97, Graphics.HCENTER | Graphics.BOTTOM);

        drawFooterRight(g);
    }

    /** Draws the string in a single color.
     */
    void drawText(Graphics g, int argColor, String argString, int argX, int argY, int argAnchor) {
        g.setColor(argColor);
        g.drawString(argString, argX, argY, argAnchor);
    }

    /** Draws the string in the first color over a one-pixel outline in the second color.
     */
    void drawOutlinedText(Graphics g, int argColorOutline1, int argColorOutline0, String argString, int argX, int argY, int argAnchor) {
        // Four copies shifted one pixel left, right, up and down form the outline. The main colour
        // must be drawn last so it sits on top. Diagonal neighbours get no outline.
        g.setColor(argColorOutline0);
        g.drawString(argString, argX - 1, argY, argAnchor);
        g.drawString(argString, argX + 1, argY, argAnchor);
        g.drawString(argString, argX, argY - 1, argAnchor);
        g.drawString(argString, argX, argY + 1, argAnchor);
        g.setColor(argColorOutline1);
        g.drawString(argString, argX, argY, argAnchor);
    }

    /** Draws the image mirrored horizontally.
     */
    void drawImageScaled(Graphics g, DirectGraphics dg, Image argImage, int argX, int argY, int argAnchor) {
        dg.drawImage(argImage, argX, argY, argAnchor, DirectGraphics.FLIP_HORIZONTAL);
    }

    void drawFooterLeft(Graphics g) {
        g.drawImage(coinImage, 0, 199, Graphics.TOP | Graphics.LEFT);
    }

    void drawFooterRight(Graphics g) {
        g.drawImage(infoImage, 168, 200, Graphics.TOP | Graphics.LEFT);
    }

    /** Plays the logo animation, then switches to the loading phase.
     */
    void drawIntro(Graphics g, DirectGraphics dg) {
        /* Per logo piece:
         * 0-1: position of the piece inside the logo picture
         * 2-3: width and height of the piece
         * 4-5: offset of the piece on the screen
         */
        int[][] introPictureClips = {{0, 15, 85, 13, 16, 0}, {92, 0, 16, 14, 16, 0}, {0, 0, 89, 15, 14, 0},
                {0, 28, 118, 10, 0, 70}};

        int clipPictureWidth = 29;
        int clipPictureHeight = 80;
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        // The images are loaded on the first intro frame. A failed load is ignored and leaves logo
        // null.
        if (null == logo) {
            try {
                logo = Image.createImage("/cwa.png");
                cursor = Image.createImage("/c.png");
            } catch (Exception e) {
            }
        }

        for (int i = 0; i < introPictureClips.length; i++) {
            if (i == 1) {
                if (chargeTimer > 18 && chargeTimer < 33) {
                    // The table is rebuilt on every call, so += adds to the starting 16 only once.
                    // The x offset is 16 + (chargeTimer - 18) * 5, for example 26 at chargeTimer
                    // 20. Outside 19 to 32, the -500 offset moves the clip off screen and hides
                    // the piece.
                    introPictureClips[i][4] += (chargeTimer - 18) * 5;
                }
                else introPictureClips[i][4] = -500;
            }
            else if (i == 3) {
                if (chargeTimer >= 45) {
                    introPictureClips[i][5] = 25;
                }
                else if (chargeTimer > 40 && chargeTimer < 47) {
                    // The piece drops in along a parabola. At chargeTimer 41 it is at 25 + 36 * 3
                    // = 133, and at 44 it is at 25 + 9 * 3 = 52. From 45 on it rests at 25; before
                    // 41 it is hidden at -500.
                    introPictureClips[i][5] = 25 + (7 - (chargeTimer - 40)) * (7 - (chargeTimer - 40)) * 3;
                }
                else introPictureClips[i][5] = -500;
            }
            // The clip limits drawing to this piece. The logo is shifted so its source corner
            // (entries 0-1) lands at the piece's screen position.
            g.setClip(clipPictureWidth + introPictureClips[i][4], clipPictureHeight + introPictureClips[i][5], introPictureClips[i][2], introPictureClips[i][3]);
            g.drawImage(logo, clipPictureWidth - introPictureClips[i][0] + introPictureClips[i][4], clipPictureHeight - introPictureClips[i][1] + introPictureClips[i][5],
                    Graphics.LEFT | Graphics.TOP);

            // first piece is uncovered from the middle outwards
            if (i == 0) {
                // The piece stays covered in the current colour (black, set above) until
                // chargeTimer 5. From 5 to 12 the cover loses one row at the top and one at the
                // bottom per frame, e.g. 13 - 2 * 3 = 7 rows at chargeTimer 8.
                if (chargeTimer < 5)
                    g.fillRect(clipPictureWidth + introPictureClips[i][4], clipPictureHeight + introPictureClips[i][5], introPictureClips[i][2], introPictureClips[i][3]);
                else if (chargeTimer >= 5 && chargeTimer < 13)
                    g.fillRect(clipPictureWidth + introPictureClips[i][4], clipPictureHeight + introPictureClips[i][5] + (chargeTimer - 5), introPictureClips[i][2], introPictureClips[i][3] - (chargeTimer - 5) * 2);
            }
            else if (i == 12) {
                if (chargeTimer < 15) {
                    g.setColor(0x000000 + 0x110000 * (15 - chargeTimer));
                    g.fillRect(0, 0, 176, 208);
                }
            }
            // closing curtains from both sides, then leave the intro
            else if (i == 3)
            {
                // The curtains span the whole screen, so the last piece's clip is lifted first.
                g.setClip(0, 0, 176, 208);
                if (chargeTimer > 60 && chargeTimer < 69) {
                    // Each curtain is 176 * (chargeTimer - 60) / 16 wide, e.g. 44 pixels at
                    // chargeTimer 64. At 69 each is 99 wide, and together they cover the screen.
                    g.fillRect(0, 0, 176 * (chargeTimer - 60) / 16, 208);
                    g.fillRect(176 - 176 * (chargeTimer - 60) / 16, 0, 176 * (chargeTimer - 60) / 16, 208);
                }
                else if (chargeTimer == 69) {
                    g.fillRect(0, 0, 176 * (chargeTimer - 60) / 16, 208);
                    g.fillRect(176 - 176 * (chargeTimer - 60) / 16, 0, 176 * (chargeTimer - 60) / 16, 208);
                    {
                        // Dropping the logo releases the image; the about screen loads it again
                        // when needed. The increment after the loop still runs, so the loading
                        // phase starts with chargeTimer at 1, not 0.
                        logo = null;
                        chargeTimer = 0;
                        onStop();
                        setPhase((byte) 20);
                    }
                }
            }
        }
        chargeTimer++;
    }

    /** draw the menu header and footer, then draw the menuItems text
     */
    void drawTitle(Graphics g) {

        // The counter cycles 0 to 4. The overlay images show while it is 0 or 1, two frames out of
        // five, which makes them blink.
        if (chargeTimer < 4) {
            chargeTimer++;
        }
        else {
            chargeTimer = 0;
        }

        g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(menuImages[2], 0, 125, Graphics.TOP | Graphics.LEFT);

        if (chargeTimer < 2) {
            g.drawImage(menuImages[1], 2, 8, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[3], 4, 124, Graphics.TOP | Graphics.LEFT);
        }

        int tmpTextLine = 198;

        int tmpMenuItemDistance = 38;

        g.drawImage(dimCursor, tmpMenuItemDistance, tmpTextLine, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(dimCursor, 176 - tmpMenuItemDistance, tmpTextLine, Graphics.HCENTER | Graphics.VCENTER);
        drawFooterLeft(g);
        drawFooterRight(g);

        String[] menuItems = {"Quick Play", "Story Mode", "Practice Mode", "Limit Mode", "Help", "About", "Sound Off", "Sound On", "Coming Soon", "Exit",};

        // menuIndex must be 0 to 9. The caller chooses between the Sound Off and Sound On entries.
        drawText(g, 0x991188, menuItems[menuIndex], 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** displays the menu for the character selection
     */
    void drawCharacterSelect(Graphics g, DirectGraphics dg) {

        g.drawImage(bannerImages[0], 1, 6, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImages[2], 8, 58, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImages[3], 1, 142, Graphics.TOP | Graphics.LEFT);

        drawImageScaled(g, dg, bannerImages[0], 40, 6, Graphics.TOP | Graphics.LEFT);
        drawImageScaled(g, dg, bannerImages[2], 40, 58, Graphics.TOP | Graphics.LEFT);
        drawImageScaled(g, dg, bannerImages[3], 40, 142, Graphics.TOP | Graphics.LEFT);

        // headBounds and characterImages need at least 7 entries. phaseTimer and hoverIndex also
        // index choiceImages, directionTable and enemyNames, so they must stay below 7.
        for (int ind = 0; ind < 7; ind++) {
            // Clipping to the portrait rectangle shows only the part of the character image that
            // starts at source x, y.
            g.setClip(headBounds[ind][0], headBounds[ind][1], headBounds[ind][4], headBounds[ind][5]);
            g.drawImage(characterImages[ind], headBounds[ind][0] - headBounds[ind][2], headBounds[ind][1] - headBounds[ind][3], Graphics.TOP | Graphics.LEFT);

            g.setColor(0x616200);
            // drawRect covers width + 1 pixels, so the -1 keeps the outline inside the portrait.
            g.drawRect(headBounds[ind][0], headBounds[ind][1], headBounds[ind][4] - 1, headBounds[ind][5] - 1);
        }

        g.setClip(0, 0, 176, 208);

        g.drawImage(backgroundImage, 5, 85, Graphics.TOP | Graphics.LEFT);

        drawSelectionBox(g, headBounds[phaseTimer][0], headBounds[phaseTimer][1], headBounds[phaseTimer][4], headBounds[phaseTimer][5], false);

        if (hovering) {
            // The hover frame is drawn after the selected one, so it is on top when both mark the
            // same portrait.
            drawSelectionBox(g, headBounds[hoverIndex][0], headBounds[hoverIndex][1], headBounds[hoverIndex][4], headBounds[hoverIndex][5], true);
        }

        // the hovered character is shown while hovering, else the selected one
        int characterExpression;

        if (!hovering) {
            characterExpression = phaseTimer;
        }
        else {
            characterExpression = hoverIndex;
        }

        int tmpYOffsetCharacterToFrame;

        if (characterExpression == 1) {
            tmpYOffsetCharacterToFrame = 96;
        }
        else if (characterExpression == 6) {
            if (chargeTimer < 2) {
                tmpYOffsetCharacterToFrame = 82;
            }
            else {
                tmpYOffsetCharacterToFrame = 83;
            }

        }
        else if (characterExpression == 5) {
            if (chargeTimer < 2) {
                tmpYOffsetCharacterToFrame = 90;
            }
            else {
                tmpYOffsetCharacterToFrame = 89;
            }
        }
        else {
            tmpYOffsetCharacterToFrame = 90;
        }
        // This is checked before the counter advances below. Frame 0 shows for counter values 0
        // and 1, and frame 1 for 2 to 4. Characters 5 and 6 also shift by one pixel in step with
        // it.
        if (chargeTimer < 2) {
            // The image bottom sits 30 pixels below the offset chosen above: 120 for most
            // characters, 126 for character 1.
            g.drawImage(choiceImages[characterExpression][0], 37 + directionTable[characterExpression][0][0],
                    tmpYOffsetCharacterToFrame + 30,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        else {
            g.drawImage(choiceImages[characterExpression][1], 37 + directionTable[characterExpression][1][0],
                    tmpYOffsetCharacterToFrame + 30,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (chargeTimer < 4) {
            chargeTimer++;
        }
        else {
            chargeTimer = 0;
        }

        // character name, split over two lines for character 3
        if (characterExpression == 3) {
            drawOutlinedText(g, 0xdd2200, 0, "Mad", 40, 42,
                    Graphics.BOTTOM | Graphics.HCENTER);
            drawOutlinedText(g, 0xdd2200, 0, "Scientist", 40, 58,
                    Graphics.BOTTOM | Graphics.HCENTER);

        }
        else {
            drawOutlinedText(g, 0xdd2200, 0, enemyNames[characterExpression], 40, 50,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        drawFooterLeft(g);
        drawFooterRight(g);
    }

    /** Draws the corner frame around a portrait; the second color marks the hovered one.
     */
    void drawSelectionBox(Graphics g, int argX, int argY, int argWidth, int argHeight, boolean phaseAdded) {
        g.drawImage(frameCorners[0], argX, argY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameCorners[1], argX + argWidth, argY, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(frameCorners[2], argX + argWidth, argY + argHeight, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(frameCorners[3], argX, argY + argHeight, Graphics.BOTTOM | Graphics.LEFT);

        if (!phaseAdded)
            g.setColor(0xfb1818);
        else
            g.setColor(0x44ccff);
        // This rectangle covers x - 1 to x + width, one pixel outside the portrait on every side,
        // so it does not overlap the portrait's own outline.
        g.drawRect(argX - 1, argY - 1, argWidth + 1, argHeight + 1);

    }

    /** Draws the filled menu frame used by the help and pause menus.
     */
    void drawHelpBackground(Graphics g, DirectGraphics dg) {
        g.setColor(0x644c11);
        g.fillRect(56, 56, 80, 85);

        drawImageScaled(g, dg, bannerImages[4], 88, 140, Graphics.TOP | Graphics.LEFT);
        drawImageScaled(g, dg, bannerImages[0], 120, 4, Graphics.TOP | Graphics.LEFT);
        drawImageScaled(g, dg, bannerImages[1], 88, 11, Graphics.TOP | Graphics.LEFT);
        drawImageScaled(g, dg, bannerImages[2], 120, 56, Graphics.TOP | Graphics.LEFT);
        drawImageScaled(g, dg, bannerImages[3], 120, 140, Graphics.TOP | Graphics.LEFT);

        g.drawImage(bannerImages[0], 17, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImages[1], 56, 11, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImages[2], 24, 56, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImages[3], 17, 140, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImages[4], 56, 140, Graphics.TOP | Graphics.LEFT);

    }

    /** draws the background  for a menu.
     */
    void drawBanners(Graphics g, DirectGraphics dg) {
        drawImageScaled(g, dg, bannerImages[4], 88, 92, Graphics.TOP | Graphics.LEFT);

        g.drawImage(bannerImages[0], 17, 40, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImages[1], 56, 47, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImages[3], 17, 92, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bannerImages[4], 56, 92, Graphics.TOP | Graphics.LEFT);

        drawImageScaled(g, dg, bannerImages[0], 120, 40, Graphics.TOP | Graphics.LEFT);
        drawImageScaled(g, dg, bannerImages[1], 88, 47, Graphics.TOP | Graphics.LEFT);
        drawImageScaled(g, dg, bannerImages[3], 120, 92, Graphics.TOP | Graphics.LEFT);
    }

    void drawHelp(Graphics g, DirectGraphics dg) {

        // Below 2 the help menu shows, with helpPage -1, 0 or 1 as the highlighted entry. Pages 2
        // to 7 are text pages; 8 is the game description.
        if (helpPage < 2) {
            drawHelpBackground(g, dg);

            // (helpPage + 1) maps -1 to 1 onto rows 0 to 2, spaced 30 pixels apart.
            g.drawImage(panel, 22, 39 + (helpPage + 1) * 30,
                    Graphics.TOP | Graphics.LEFT);

            for (int ind = -1; ind < 2; ind++) {
                int tmpColor;
                if (ind == helpPage) {
                    tmpColor = 0xbb11ee;
                    g.drawImage(cursor, 39, 49 + (ind + 1) * 30,
                            Graphics.TOP | Graphics.LEFT);
                }
                else {
                    tmpColor = 0x8e00b4;
                    g.drawImage(dimCursor, 42, 55 + (ind + 1) * 30,
                            Graphics.TOP | Graphics.LEFT);
                }
                final String tmpLabel;
                if (ind == -1) {
                    tmpLabel = "Introduction";
                }
                else if (ind == 0) {
                    tmpLabel = "Rules";
                }
                else {
                    tmpLabel = "Control";
                }

                drawOutlinedText(g, tmpColor, 0, tmpLabel, 98,
                        62 + (ind + 1) * 30, Graphics.TOP | Graphics.HCENTER);
            }

            {
                final String tmpLabel = null;

            }

            drawFooterLeft(g);
            drawFooterRight(g);

        }
        else if (helpPage == 8) {
            hintText = "Here come lots of powerful monsters like Vampire Queen, Werewolf, Scientific Freak, Medusa, and Mummy, each with 4 combos and a deadly super combo skill. You could find more excellent VS mode and magnificent graphics in this Example Games new fighting game!";
            int tmpTextAreaLeft = 5;
            int tmpTextAreaTop = 10;
            drawWrappedText(g, tmpTextAreaLeft, tmpTextAreaTop, 166, 188, 0xbb11ee);

            drawFooterRight(g);
        }
        else {

            if (helpPage < 4) {
                if (helpPage == 2) {
                    hintText = "Quick Play: Select the character and opponent, fighting starts immediately.|Story mode: Unify the Devil world while playing your favorite character.";
                }
                else if (helpPage == 3) {
                    hintText = "Practice mode: Select the character and opponent for practice. Allows player to practice different fighting operations.|Limit mode: Each enemy will challenge you in turn. In this mode,20% of HP will be restored after defeat your opponent.";
                }
                int tmpTextAreaLeft = 8;
                int tmpTextAreaTop = 10;

                drawWrappedText(g, tmpTextAreaLeft, tmpTextAreaTop, 160, 188, 0xbb11ee);
                // two small arrow marks at the bottom
                for (int ind = -5; ind < 6; ind++) {
                    // No colour is set here, so the marks use the colour drawWrappedText just set.
                    // The first loop line fills a triangle pointing down at x 84; the second fills
                    // one pointing up at x 92.
                    g.drawLine(84 + ind, 190, 84, 196);
                    g.drawLine(92, 190, 92 + ind, 196);
                }

                drawFooterRight(g);

            }
            else {
                String tmpMenuItemDistance;
                if (helpPage == 4) {
                    tmpMenuItemDistance = "Control";
                    hintText = "1,2,3: skip attack (Medusa cannot skip)|4,6: move left/right|5: ordinary attack|0: super killing skill (start when the life is less than 1/3, consumed and at 3-level energy)";
                }
                else if (helpPage == 5) {
                    tmpMenuItemDistance = "Control";
                    hintText = "7: killing skill 1(consume 1-level energy)|8: killing skill 2(consume 2-level energy)|9: killing skill 3(consume 2-level energy)";
                }
                else if (helpPage == 6) {
                    tmpMenuItemDistance = "System Introduction";
                    hintText = "Three Combo Attack: Pressing key continuously after hitting the opponent creates a continuous attack.|Destroy Defense: Continuously attacking the opponent destroys its defending ability.";
                }
                else {
                    // Page 7, the last Control page.
                    tmpMenuItemDistance = "System Introduction";
                    hintText = "Chase in the Air: attacks the opponent after force him to the air with fight.|Termination Skill: finish the opponent by entering the hint numbers within a limited time after win the fight.";
                }
                drawText(g, 0xbb11ee, tmpMenuItemDistance, 88, 10,
                        Graphics.TOP | Graphics.HCENTER);

                drawWrappedText(g, 8, 30, 160, 138,
                        0xbb11ee);

                g.setColor(0xbb11ee);
                for (int ind = -5; ind < 6; ind++) {
                    g.drawLine(84 + ind, 190, 84, 196);
                    g.drawLine(92, 190, 92 + ind, 196);
                }

                drawFooterRight(g);
            }
        }
    }

    void drawAbout(Graphics g) {
        int tmpFontSize = 16;
        String tmpName = "The Evil One";
        String tmpFullVersion = "1.0";
        int[] tmpClipPictureParams = {0, 15, 85, 13};

        if (null == logo) {
            try {
                logo = Image.createImage("/cwa.png");
            } catch (Exception e) {
            }
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        g.setColor(0xffff00);
        // These positions assume a 16-pixel line plus 2 pixels of gap, not the font's measured
        // height. The name sits at 104 - 6 - 8 - 36 = 54, followed by 72 and 90.
        g.drawString(tmpName, 88, 104 - tmpClipPictureParams[3] / 2 - 8 - 2 * (tmpFontSize + 2), Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("Version: " + tmpFullVersion, 88, 104 - tmpClipPictureParams[3] / 2 - 8 - 1 * (tmpFontSize + 2), Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("www.examplegames.example", 88, 104 - tmpClipPictureParams[3] / 2 - 8 - 0 * (tmpFontSize + 2), Graphics.HCENTER | Graphics.BOTTOM);

        // only the logo part of the picture is shown
        g.setClip(88 - tmpClipPictureParams[2] / 2, 104 - tmpClipPictureParams[3] / 2 + 4, tmpClipPictureParams[2], tmpClipPictureParams[3]);
        // The clip at x 46, y 102, 85 by 13 shows only the logo region at source 0, 15. The image
        // is drawn 15 rows higher, at y 87, so that region lands at y 102.
        g.drawImage(logo, 88 - tmpClipPictureParams[2] / 2 - tmpClipPictureParams[0], 104 - tmpClipPictureParams[3] / 2 - tmpClipPictureParams[1] + 4, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);

        // Text resumes below the logo at 104 + 6 + 16 = 126, then 144.
        g.drawString("Copyright Example Games Ltd 2005", 88, 104 + tmpClipPictureParams[3] / 2 + 16 + 0 * (tmpFontSize + 2), Graphics.TOP | Graphics.HCENTER);
        g.drawString("All Rights Reserved", 88, 104 + tmpClipPictureParams[3] / 2 + 16 + 1 * (tmpFontSize + 2), Graphics.TOP | Graphics.HCENTER);

        drawFooterRight(g);
    }

    void drawVersus(Graphics g, DirectGraphics dg) {

        // Below 30 the dialogue shows, 30 to 39 is the slide-in, and from 40 the face-off, with a
        // white flash on exactly 40.
        if (chargeTimer < 30) {
            for (int ind = 0; ind < 7; ind++) {
                // Seven 26-pixel tiles give 182 pixels, enough to span the 176-pixel width.
                g.drawImage(healthBarImage, ind * 26, 25, Graphics.TOP | Graphics.LEFT);
                g.drawImage(healthBarImage, ind * 26, 152, Graphics.TOP | Graphics.LEFT);
            }

            hintText = getDialogue(activeIdx, playerLine);
            drawWrappedText(g, 3, 155,
                    176 - characterImages[activeIdx].getWidth() - 6, 50, 0x000000);

            // hintText is overwritten for each bubble, so afterwards it holds the opponent's line.
            hintText = getDialogue(activeSlot, opponentLine);
            drawWrappedText(g, characterImages[activeSlot].getWidth(), 28,
                    176 - characterImages[activeSlot].getWidth() - 6, 50, 0x000000);

            g.drawImage(characterImages[activeSlot], 0, 81, Graphics.BOTTOM | Graphics.LEFT);

            drawImageScaled(g, dg, characterImages[activeIdx], 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
        }

        else if (chargeTimer < 40) {
            // both fighters slide in towards the centre
            g.drawImage(characterImages[activeSlot], -15 + 59 / (40 - chargeTimer),
                    104, Graphics.HCENTER | Graphics.VCENTER);

            // 59 / (40 - chargeTimer) grows from 5 at 30 to 59 at 39. The fighters move from x -10
            // and 186 to 44 and 132, the resting positions used from 40 on. The divisor is at
            // least 1 here.
            drawImageScaled(g, dg, characterImages[activeIdx], 191 - 59 / (40 - chargeTimer),
                    104, Graphics.HCENTER | Graphics.VCENTER);
        }

        else {
            if (chargeTimer == 40) {
                // The flash lasts one frame, and the fighters are drawn over it.
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);
            }

            g.drawImage(characterImages[activeSlot], 44, 104, Graphics.HCENTER | Graphics.VCENTER);
            drawImageScaled(g, dg, characterImages[activeIdx], 132, 104,
                    Graphics.HCENTER | Graphics.VCENTER);

            int shift = 8;
            g.drawImage(background, 88 - shift, 104 -
                    shift, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(cursorImage, 88 +
                    shift, 104 + shift, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    String getDialogue(byte challerger, int dialogKey) {
        String[][] dialogues =
                {{"I will tear you up!", "I'm so hungry.", "I will cram myself with you!"}, {"Hiss-- !", "Hiss-- !", "Hiss-- !"},
                        {"Oh-- !", "Oh-- !", "Oh-- !"}, {"You will be a mashed man!", "I must reduce you to ashes!", "You will be a mashed man!"},
                        {"Hiss, Hiss, go to hell!", "Hiss, Hiss, go to hell!", "Baby, let me nip you one!"}, {"Welcome to Hell!", "Do you like here?", "Welcome to Hell!"},
                        {"Hey Baby, wanna a kiss with me?", "Your blood is fresh?  It seems delicious!", "Your skull will make a perfect wine glass!"},};
        // dialogues has 7 rows of 3 lines, so challerger must be 0 to 6 and dialogKey 0 to 2.
        return dialogues[challerger][dialogKey];
    }

    void drawDefeatCount(Graphics g, DirectGraphics dg) {
        g.setColor(0xbb11ee);
        g.drawString("You defeated " + enemiesDefeated + " enemies!", 88,
                89, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("Restart with more passion!", 88, 114,
                Graphics.BOTTOM | Graphics.HCENTER);
        drawFooterRight(g);

    }

    /** draw the ending message.
     */
    void drawVictoryText(Graphics g, DirectGraphics dg) {
        // finalBannerTimer is the y of the first line, so changing it scrolls the text.
        drawWrappedText(g, 8, finalBannerTimer, 160, 168, 0xbb11ee);

        drawFooterLeft(g);
    }

    void drawGameOver(Graphics g, DirectGraphics dg) {
        // playerImages needs at least 7 entries.
        g.drawImage(playerImages[6], 88, 74, Graphics.BOTTOM | Graphics.HCENTER);

        g.setColor(0xbb11ee);

        g.drawString("You are defeated,", 88, 89,
                Graphics.BOTTOM | Graphics.HCENTER);

        g.drawString("continue?", 88, 114,
                Graphics.BOTTOM | Graphics.HCENTER);

        drawFooterLeft(g);
        drawFooterRight(g);
    }

    void drawPauseMenu(Graphics g, DirectGraphics dg) {
        drawHelpBackground(g, dg);

        // menuIndex 0 to 3 selects the row; rows are 26 pixels apart.
        g.drawImage(panel, 22, 29 + menuIndex * 26,
                Graphics.TOP | Graphics.LEFT);

        for (int ind = 0; ind < 4; ind++) {
            int tmpColor;
            if (ind == menuIndex) {
                tmpColor = 0xbb11ee;
                g.drawImage(cursor, 39, 39 + ind * 26,
                        Graphics.TOP | Graphics.LEFT);
            }
            else {
                tmpColor = 0x8e00b4;
                g.drawImage(dimCursor, 42, 45 + ind * 26,
                        Graphics.TOP | Graphics.LEFT);
            }

            {
                final String tmpLabel;
                if (ind == 0) {
                    tmpLabel = "Continue";
                }
                else if (ind == 1) {
                    tmpLabel = "Help";
                }
                else if (ind == 2) {
                    // The label offers the opposite of the current state: "Sound off" while
                    // inputEnabled is set.
                    if (inputEnabled) {
                        tmpLabel = "Sound off";
                    }
                    else {
                        tmpLabel = "Sound on";
                    }
                }
                else {
                    tmpLabel = "Back to menu";
                }
                drawOutlinedText(g, tmpColor, 0, tmpLabel, 98, 52 + ind * 26,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }

        drawFooterLeft(g);
    }

    void drawStoryIntro(Graphics g, DirectGraphics dg) {

        hintText = "The Example Games newly released masterpiece, Sword Spirit, gathered the most famous national renowned heroes in history. They will demonstrate their dashing appearance right on your mobile. Don't miss it!";
        int tmpTextAreaLeft = 8;
        int tmpTextAreaTop = 20;

        drawWrappedText(g, tmpTextAreaLeft, tmpTextAreaTop, 160, 148, 0xbb11ee);

        drawFooterRight(g);

    }

    /** Draws hintText word by word, wrapping at argWidth; '|' starts a new line.
     */
    void drawWrappedText(Graphics g, int argX, int argY, int argWidth, int argHeight, int color) {
        g.setColor(color);

        String text = "";
        int textWidth = 0;
        int previousCharIndex = 0;
        int currentLine = 0;
        // Any exception, including a null hintText, ends the drawing silently. Lines already drawn
        // stay on screen.
        try {
            for (int i = 0; i < hintText.length(); i++) {
                char currentChar = hintText.charAt(i);
                // end of a word: draw it and advance along the line
                if (currentChar == ' ' || i == hintText.length() - 1) {
                    // The last character has no space after it, so it is added here and drawn
                    // without a width check.
                    if (i == hintText.length() - 1)
                        text += currentChar;
                    g.drawString(text, argX + textWidth, argY + currentLine * (lineSpacing + 1),
                            Graphics.LEFT | Graphics.TOP);
                    // The next word starts one space width after this one. Two spaces in a row
                    // draw an empty string and still advance by a space.
                    textWidth +=
                            font.stringWidth(text + " ");
                    previousCharIndex = i;
                    text = "";
                }
                else if (currentChar == '|') {
                    // '|' draws the pending word and forces a line break even when the line still
                    // has room.
                    g.drawString(text, argX + textWidth, argY + currentLine * (lineSpacing + 1),
                            Graphics.LEFT | Graphics.TOP);
                    previousCharIndex = i;
                    text = "";
                    currentLine = currentLine + 1;
                    textWidth = 0;
                }
                else {
                    // This measures the word so far plus one space, not plus the current
                    // character, so the space width stands in for that character. The word is
                    // pushed down once this reaches argWidth.
                    int linenLengthWithCurrentChar = textWidth + font.stringWidth(text + " ");
                    // word does not fit: restart it on the next line
                    if (linenLengthWithCurrentChar >= argWidth) {
                        text = "";
                        currentLine = currentLine + 1;
                        textWidth = 0;
                        // Going back to the last space or '|' lets the loop's i++ restart the
                        // whole word on the next line. Words already drawn on this line stay.
                        i = previousCharIndex;
                    }
                    else {
                        text += currentChar;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

	void drawScene(Graphics g,DirectGraphics dg)
	{
		drawBackground(g,dg);
		// When finished is false, this frame skips shadows and fighters and only sets the flag.
		// Characters reappear on the next frame, so resetBattle always causes one frame without
		// them.
		if(finished)
		{
			if(baseY<208)
			 drawShadow(g,baseX-cameraX,168);
			if(energy2<208)
				drawShadow(g,curX-cameraX,168);
			// Whichever side is drawn second overlaps the other.
			if(drawPlayerFirst)
			{
				drawCharacters(g,dg);
				drawOpponent(g,dg);
			}
			else
			{
				drawOpponent(g,dg);
				drawCharacters(g,dg);
			}
			
		}
		else finished=!finished;
		drawHud(g,dg);
		if(battleMode==30)
			drawNextPrompt(g);
	}

	/**
	 * Black text panel with the soft key labels below it.
	 */
	void drawNextPrompt(Graphics g)
	{
		int top = 30;
		int h = 55;
		g.setColor(0);
		g.fillRect(0, top, 176, h);

		g.setColor(0xFFFFFF);
		g.setFont(font);
		drawWrappedText(g, 0, top, 176, h - 10, 0xFFFFFF);

		g.drawString("Next", 0, 210 - 22, Graphics.TOP | Graphics.LEFT);
		// The right-hand soft key reads "Skip" until an enemy has been defeated, and "Exit"
		// afterwards.
		if (enemiesDefeated == 0)
			g.drawString("Skip", 176 - 30, 210 - 22, Graphics.TOP | Graphics.LEFT);
		else
			g.drawString("Exit", 176 - 30, 210 - 22, Graphics.TOP | Graphics.LEFT);
	}
	void drawBackgroundLayers(Graphics g,DirectGraphics dg,int count)
	{
		for(int i=0;i<layerOffsets[layerSet].length;i++)
		{
			for(int j=0,x=0;j<layerOffsets[layerSet][i].length;j++)
			{
				// Layers below count scroll with bgOffset2, and the rest scroll with cameraX.
				x=i<count?bgOffset2:cameraX;
				if(layerOffsets[layerSet][i][j].length==2)
				{
					// Each piece is drawn at -176, 0 and +176 so that horizontal scrolling across
					// the 176 px screen leaves no gap.
					g.drawImage(layerImages[i],-176-x+layerOffsets[layerSet][i][j][0],-cameraY2+layerOffsets[layerSet][i][j][1],20);
					g.drawImage(layerImages[i],-x+layerOffsets[layerSet][i][j][0],-cameraY2+layerOffsets[layerSet][i][j][1],20);
					g.drawImage(layerImages[i],176-x+layerOffsets[layerSet][i][j][0],-cameraY2+layerOffsets[layerSet][i][j][1],20);
				}
				else
				{
					drawImageScaled(g,dg,layerImages[i],-176-x+layerOffsets[layerSet][i][j][0],-cameraY2+layerOffsets[layerSet][i][j][1],20);
					drawImageScaled(g,dg,layerImages[i],-x+layerOffsets[layerSet][i][j][0],-cameraY2+layerOffsets[layerSet][i][j][1],20);
					drawImageScaled(g,dg,layerImages[i],176-x+layerOffsets[layerSet][i][j][0],-cameraY2+layerOffsets[layerSet][i][j][1],20);
				}
			}
		}
	}
	void drawBackground(Graphics g,DirectGraphics dg)
	{
		switch(activeIdx)
		{
			case 0:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
			break;
			case 1:
				g.setColor(0x120520);
				g.fillRect(0, 0, 176, 113);
				g.setColor(0x271C30);
				g.fillRect(0, 113, 176, 95);
				break;
			case 2:
				g.setColor(0x715F3B);
				g.fillRect(0, 0, 176, 83);
				g.fillRect(0, 86, 176, 2);
				g.fillRect(0, 91, 176, 6);
				g.setColor(0x694326);
				g.fillRect(0, 84, 176, 2);
				g.fillRect(0, 88, 176, 2);
				g.setColor(0x3B2917);
				g.drawLine(0, 83, 176, 83);
				g.drawLine(0, 90, 176, 90);
				g.setColor(0x352418);
				g.fillRect(0, 97, 176, 111);
			break;
			case 3:
				g.setColor(0);
				g.fillRect(0, 0, 176, 136);
				g.setColor(0x20231A);
				g.fillRect(0, 136, 176, 72);
			break;
			case 4:
			case 5:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
			break;
			case 6:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
			break;
		}
		// Scene 0 pins the bgOffset2 layers in place every frame.
		if(activeIdx==0)
		bgOffset2=0;
		drawBackgroundLayers(g, dg,enemyCounts[activeIdx]);
		if(bonusActive)
		{
			// startFlash stores a colour here, and that colour covers the whole screen until the
			// HUD star or transition clears bonusActive.
			g.setColor(bgColor);
			g.fillRect(0, 0, 176, 208);
		}
		if (bannerShown) {
			g.setColor(0xFFFFFF);
			// This shows a filled circle on the first frame and an outline on the second, then
			// stops. It advances fadeAmount, which the isTransition effect also uses.
			if (fadeAmount == 0) {
				g.fillArc(caseIndex - 32, fadeStep - 32, 64, 64, 0, 360);
				fadeAmount++;
			} else {
				g.drawArc(caseIndex - 32, fadeStep - 32, 64, 64, 0, 360);
				bannerShown = false;
			}
		}
	}
	void drawHud(Graphics g,DirectGraphics dg)
	{
		// The star is drawn for one frame only, and it also ends any startFlash colour fill.
		if (dirty) {
			g.setColor(0xFFF8DC);
			g.drawLine(bulletCount + 9, flashY - 28, bulletCount - 9, flashY + 28);
			g.drawLine(bulletCount - 5, flashY - 17, bulletCount + 5, flashY + 17);
			g.drawLine(bulletCount - 25, flashY, bulletCount + 25, flashY);
			for (int i = 0; i < 7; i++) {
				g.drawLine(bulletCount + 20 + i, flashY + 20 - i, bulletCount - 21 - i, flashY - 21 + i);
			}
			for (int i = 0; i < 5; i++) {
				g.drawLine(bulletCount - 12 - i, flashY + 12 - i, bulletCount + 13 + i, flashY - 13 + i);
			}
			g.fillArc(bulletCount - 4, flashY - 4, 9, 9, 0, 360);
			dirty = false;
			bonusActive = false;
		}
		// Stage 0 draws a filled ellipse, stage 1 an outline, and stage 2 or higher draws nothing.
		if (flashStage < 2) {
			g.setColor(0xE0EEEEEE);
			if (flashStage == 0) {
				g.fillArc(bulletCount - 15, flashY - 20, 37, 24, 0, 360);
			} else {
				g.drawArc(bulletCount - 15, flashY - 20, 37, 24, 0, 360);
			}
			flashStage++;
		}
		for (int i = 0; i < counter; i++) {
			// cellFlags rows are [stage, x, y, flip]. Each row advances one stage per frame and
			// stops drawing at stage 4.
			if (cellFlags[i][0] < 4) {
				int type = cellFlags[i][0];
				if (cellFlags[i][3] == 0) {
					for (int j = 0; j < tileMap[type].length; j++) {
						// Type 1 draws its first piece with image 0.
						int imgIndex = (type == 1 && j == 0) ? 0 : type;
						g.drawImage(effectImages[imgIndex], cellFlags[i][1] + tileMap[type][j][0], cellFlags[i][2] - tileMap[type][j][1], Graphics.BOTTOM | Graphics.LEFT);
					}
				} else {
					for (int j = 0; j < tileMap[type].length; j++) {
						int imgIndex = (type == 1 && j == 0) ? 0 : type;
						drawImageScaled(g, dg, effectImages[imgIndex], cellFlags[i][1] - tileMap[type][j][0], cellFlags[i][2] - tileMap[type][j][1], Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
				cellFlags[i][0]++;
			}
		}
		if (isTransition) {
			// The circle shrinks 16 px per frame, giving diameters 48, 32, 16 and then 0, and
			// resets on the fifth frame.
			if (fadeAmount < 4) {
				g.setColor(0xFFFFFF);
				if (fadeAmount == 0) {
					g.fillArc(caseIndex - 24 + 8 * fadeAmount, fadeStep - 24 + 8 * fadeAmount, 48 - 16 * fadeAmount, 48 - 16 * fadeAmount, 0, 360);
				} else {
					g.drawArc(caseIndex - 24 + 8 * fadeAmount, fadeStep - 24 + 8 * fadeAmount, 48 - 16 * fadeAmount, 48 - 16 * fadeAmount, 0, 360);
				}
				fadeAmount++;
			} else {
				fadeAmount = 0;
				isTransition = false;
				bonusActive = false;
			}
		}
		g.setColor(0x6D9000);
		g.fillRect(0, 4, 176, 5);
		g.fillRect(16, 14, 54, 6);
		g.fillRect(106, 14, 54, 6);
		g.setColor(0xFFE400);
		if (energy <= 40 && blinkFlag) {
			g.setColor(0xFF0022);
		}
		// Energy 0..100 maps onto a 73 px bar, so 100 gives 73 px and 40 gives 29 px.
		g.fillRect(0, 5, energy * 73 / 100, 4);
		g.setColor(0xFFFFFF);
		g.drawLine(0, 5, energy * 73 / 100, 5);
		g.setColor(0xFFE400);
		if (enemyHealth <= 40 && blinkFlag) {
			g.setColor(0xFF0022);
		}
		g.fillRect(176 - enemyHealth * 73 / 100, 5, enemyHealth * 73 / 100, 4);
		g.setColor(0xFFFFFF);
		g.drawLine(176 - enemyHealth * 73 / 100, 5, 176, 5);
		g.setColor(0xAE00FF);
		if (blinkFlag) {
			g.setColor(0xFFFFFF);
		}
		// Each gauge cell is 11 px wide and holds 10 units. With playerEnergy 37, three full cells
		// fill 33 px and the remainder adds 7 px at x=50. The highlight line then ends at 17+37+3
		// = 57.
		g.fillRect(17, 14, playerEnergy / 10 * 11, 5);
		g.fillRect(160 - combo / 10 * 11, 14, combo / 10 * 11, 5);
		g.setColor(0xAE00FF);
		g.fillRect(17 + playerEnergy / 10 * 11, 14, playerEnergy % 10, 5);
		// This mirrors the player gauge from x=160 leftwards. With combo 37, the full cells span
		// 127..160 and the 7 px remainder starts at 160-3-37 = 120.
		g.fillRect(160 - combo / 10 - combo, 14, combo % 10, 5);
		g.setColor(0xCCAAFF);
		g.drawLine(17, 15, 17 + playerEnergy + playerEnergy / 10, 15);
		g.drawLine(160 - combo - combo / 10, 15, 160, 15);
		// This toggles once per HUD draw, after both health bars and both gauges have read it. Low
		// bars and gauges therefore alternate colour every frame.
		blinkFlag = !blinkFlag;
		g.setColor(0x6D9000);
		for (int i = 1; i < 5; i++) {
			g.drawLine(16 + i * 11, 14, 16 + i * 11, 20);
			g.drawLine(160 - i * 11, 14, 160 - i * 11, 20);
		}
		g.drawImage(background, 0, 0, 20);
		drawImageScaled(g, dg, background, 88, 0, 20);
		// The two-digit timer appears only in modes 0 and 3, so pauseTimer is expected to stay in
		// the range 0..99.
		if (battleMode == 0 || battleMode == 3) {
			drawDigits(g, 88 - 4, 12, pauseTimer / 10);
			drawDigits(g, 88 + 4, 12, pauseTimer % 10);
		} else {
			g.drawImage(digitImages[1], 88, 15, 33);
		}
		if (frame > 0) {
			drawText(g, 0xFF0000, "v", 60, 36, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (frame > 1) {
			drawText(g, 0xFF0000, "v", 50, 36, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (losses > 0) {
			drawText(g, 0xFF0000, "v", 176 - 176 / 2 + 28, 36, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (losses > 1) {
			drawText(g, 0xFF0000, "v", 176 - 176 / 2 + 38, 36, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (attackPower > 1) {
			drawText(g, 0xFFFACD, attackPower + " Hits", 0, 60, Graphics.TOP | Graphics.LEFT);
		}
		if (cooldown > 1) {
			drawText(g, 0xFFFACD, cooldown + " Hits", 176, 60, Graphics.TOP | Graphics.RIGHT);
		}
		// "Disabled!" stays visible for 8 frames after the counter is set below 8.
		if (cursorX < 8) {
			drawText(g, 0xFFFACD, "Disabled!", 2 + 1, 60, Graphics.TOP | Graphics.LEFT);
			cursorX++;
		}
		if (cursorY < 8) {
			drawText(g, 0xFFFACD, "Disabled!", 176 - 2 - 1, 60, Graphics.TOP | Graphics.RIGHT);
			cursorY++;
		}
		if (isTextShown) {
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
			drawOutlinedText(g, 0xDD2200, 0, bannerText, 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
			g.setFont(font);
		}
		if (confirmed) {
			switch (iconType) {
				case 0:
					g.drawImage(iconImages[9], 88, 104, 33);
				break;
				case 3:
				case 2:
				case 1:
					g.drawImage(iconImages[4], 88 - 15, 104, 33);
					g.drawImage(iconImages[iconType], 88 + 60, 104, 33);
				break;
				case 4:
					g.drawImage(iconImages[5], 88, 104, 33);
				break;
				case 5:
					if (battleMode != 30)
						g.drawImage(iconImages[0], 88, 104, 33);
				break;
				case 6:
					g.drawImage(iconImages[6], 88, 104, 33);
				break;
				case 7:
					g.drawImage(iconImages[7], 88, 104, 33);
				break;
				case 8:
					g.drawImage(iconImages[8], 88, 104, 33);
				break;
			}
		}
		if (doorOpen) {
			for (int i = 0; i < 5; i++) {
				if (i < filledSlots) {
					g.setColor(0xFFFFFF);

				} else {
					g.setColor(0x22FF11);
				}
				g.drawString(String.valueOf(roundScores[i]), 88 + (i - 2) * 10, 105, Graphics.BOTTOM | Graphics.HCENTER);
			}
			g.setColor(0x33AA33);
			g.drawRect(88 - 60, 105, 60 * 2, 7);
			g.setColor(0x335522);
			g.fillRect(88 - 60, 105 + 1, 60 * 2, 6);
			g.setColor(0x33EE22);
			// The bar shrinks 4 px per chargeTimer step above 20. At 20 it is the full 120 px, at
			// 30 it is 80 px, and at 50 it is empty.
			g.fillRect(88 - 60 + 1, 105 + 1, 60 * 2 - (chargeTimer - 20) * 4, 6);
			for (int i = 0; i < 5; i++) {
				g.drawLine(88 - 60 + 1 + (60 * 2 - (chargeTimer - 20) * 4), 105 + 1 + i, 88 - 60 + 4 + (60 * 2 - (chargeTimer - 20) * 4), 105 + 3);
			}
		}
		// The portraits are clipped to 15x15 boxes. The clip must be restored to the full screen
		// afterwards, or all later drawing stays clipped.
		g.setClip(0, 12, 15, 15);
		g.drawImage(playerImages[0], enemyAnimIds[activeSlot][0] - 3, enemyAnimIds[activeSlot][1] + 6, 20);
		g.setClip(176 - 15, 12, 15, 15);
		drawImageScaled(g, dg, enemyImages[0], 153 + enemyAnimIds[activeIdx + 7][0] + 3, enemyAnimIds[activeIdx + 7][1] + 6, 20);
		g.setClip(0, 0, 176, 208);
	}
	void drawDigits(Graphics g,int x,int y,int num)
	{
		g.setClip(x-3,y-0xf/3,6,5*2);
		// digitImages[0] is a strip of glyphs 7 px apart, shown through a 6x10 clip. For num 4 the
		// strip is shifted left by 7*4+3 = 31 px.
		g.drawImage(digitImages[0], x - (7*num+7/2),y-0xf/3,20);
		g.setClip(0, 0, 176, 208); 
	}
	void drawShadow(Graphics g,int x,int y)
	{
		g.setColor(0x440000);
		g.fillArc(x-50/2, y-5, 50, 10, 0, 360);
	}
	void drawCharacters(Graphics g,DirectGraphics dg)
	{
		 // Slot 1 sprites sit 6 px lower.
		 int y=activeSlot==1?baseY+6:baseY;
		if (airborne) {
			// In states 14 and 9 on slot 1, the body is drawn after its parts and clipped to the
			// top 174 rows.
			if((phase==14||phase==9) && activeSlot == 1) {
			} else {
				g.drawImage(playerImages[playerHealthLeft], frameCounter - cameraX, y, 33);
			}
			for (int i = 0; i < pendingA; i++) {
				if(activeSlot==1)
					g.drawImage(playerImages[cellGrid[i][0]], cellGrid[i][1] - cameraX, cellGrid[i][2] + 6, 3);
				else g.drawImage(playerImages[cellGrid[i][0]], cellGrid[i][1] - cameraX, cellGrid[i][2], 3);
			}
			if((phase==14||phase==9) && activeSlot == 1) {
			g.setClip(0, 0, 176, 208 - 34);
			g.drawImage(playerImages[playerHealthLeft], frameCounter - cameraX, y, 33);
			g.setClip(0, 0, 176, 208);
			}
		} else {
			drawImageScaled(g, dg, playerImages[playerHealthLeft], frameCounter - cameraX, y, 33);
			for (int i = 0; i < pendingA; i++) {
				if(activeSlot==1)
					drawImageScaled(g, dg, playerImages[cellGrid[i][0]], cellGrid[i][1] - cameraX, cellGrid[i][2] + 6, 3);
				else drawImageScaled(g, dg, playerImages[cellGrid[i][0]], cellGrid[i][1] - cameraX, cellGrid[i][2], 3);
			}
		}
	}
	void drawOpponent(Graphics g,DirectGraphics dg)
	{
		int y=activeIdx==1?energy2+6:energy2;
		if (flagA6) {
			g.drawImage(enemyImages[bossTimer], enemyScreenX - cameraX, y, 33);
			 for (int i = 0; i < enemyHitCount; i++)
		{
				if(activeIdx==1)
			g.drawImage(enemyImages[enemyHitBoxes[i][0]], enemyHitBoxes[i][1] - cameraX, enemyHitBoxes[i][2] + 6,3);
				else g.drawImage(enemyImages[enemyHitBoxes[i][0]], enemyHitBoxes[i][1] - cameraX, enemyHitBoxes[i][2],3);
		}
		
	} 
		else {
			// In states 14 and 9 on scene 1, the body is drawn only after the parts, clipped to
			// the top 174 rows.
			if(!((actionState==14||actionState==9) && activeIdx == 1))
			drawImageScaled(g, dg, enemyImages[bossTimer], enemyScreenX - cameraX, y, 33);
			 for (int i = 0; i < enemyHitCount; i++)
		{
				if(activeIdx==1)
			drawImageScaled(g,dg,enemyImages[enemyHitBoxes[i][0]], enemyHitBoxes[i][1] - cameraX, enemyHitBoxes[i][2] + 6,3);
				else drawImageScaled(g,dg,enemyImages[enemyHitBoxes[i][0]], enemyHitBoxes[i][1] - cameraX, enemyHitBoxes[i][2],3);
		}
			if((actionState==14||actionState==9) && activeIdx == 1) {
				g.setClip(0, 0, 176, 208 - 34);
				drawImageScaled(g, dg, enemyImages[bossTimer], enemyScreenX - cameraX, y, 33);
				g.setClip(0, 0, 176, 208);
				}
	} }
	/**
	 * The argument is used as an RGB fill colour by drawBackground.
	 */
	void startFlash(int imgx)
	{
	bonusActive=true;
	bgColor=imgx;
	}
		void collectGarbage() {
		System.gc();
		Thread.yield();
	}
	void setProgress(int p) {
		loadProgress = p;
		// serviceRepaints blocks until the paint finishes, so each progress step becomes visible
		// before the next blocking load starts.
		repaint();
		serviceRepaints();
	}
	void updateState() {
		switch (pendingAction) {
			case 2:
			updateState2();
			break;
			case 6:
				if(chargeTimer<55)
				{
				// Below 30 the timer is left unchanged here. From 30 to 54 it counts up, and at 55
				// the game moves to phase 22.
				if(chargeTimer<30)
					{
						
					}
					else
					{
						chargeTimer++;
						
					}
				}
				else
				{
					setPhase((byte) 22);
				}
			break;
			case 20:
				setProgress(30);
				createChoiceImages();
				setProgress(50);
				createHeadImages();
				setProgress(70);
				createMenuImages();
				setProgress(80);
				createOtherImages();
				setProgress(100);
				setPhase((byte) 1);
			break;
			case 22:
				setProgress(0);
				// Menu images are dropped and collected before the battle images load, which frees
				// heap first.
				menuImages=null;
				setProgress(10);
				resetImageArrays();
				collectGarbage();
				setProgress(20);
				createMapImages();
				setProgress(40);
				resetPlayerImages();
				setProgress(60);	
				createPlayerImages();
				setProgress(80);
				resetEnemyImages();
				setProgress(100);
				createEnemyImages();
				setPhase((byte) 2);
				// Modes 1, 30 and 2 preset fadeTimer. Any other mode goes through resetBattle,
				// which sets it to 14.
				if(battleMode==1)
				fadeTimer=1;
				else if(battleMode==30)
					fadeTimer=30;
				else if (battleMode==2) fadeTimer = 0;
				else resetBattle();
			break;
		}
		if (inputEnabled) {

			if (pendingAction == 1) {
				playMusic((byte) 0);
			} else if (pendingAction == 5) {
				playMusic((byte) 2);
			} else if (pendingAction != 2) {
				stopAllMusic();
			}

		} else {
			stopAllMusic();
		}
	}
	void onStageEnd()
	{
		// After five defeats all images are released before phase 15.
		if (enemiesDefeated == 5) {
			releaseAllImages();
			setPhase((byte) 15);
		} else setPhase((byte)6);	}
	void resetBattle()
	{
		phase=14;
		actionState=14;
		fadeTimer=14;
		chargeTimer=0;
		animTick=0;
		actionTimer=0;
		finished=false;
	}
	void advanceSequence() {
		// A keyState of 30 ends the sequence, and further calls do nothing.
		if(keyState==30) {
		}
		else {
		keyState++;
		// Slot 4 skips step 3.
		if(activeSlot==4&&keyState==3)
			keyState = 4;
		switch (keyState) {
			case 4:	playerEnergy=10; break;
			case 5:
			case 6:	playerEnergy=20; break;
			case 7:	playerEnergy=30;energy=39; break;
			case 8:
				playerEnergy=0;
				// Step 8 refills energy and empties the gauge before termination starts.
				energy=100;
				startTermination();
				break;
			case 9:
				if(enemiesDefeated==0)
					showStory();
				else
					resetSubMenu();
				if(doorOpen) {
					doorOpen = false;
				}
				break;
			default:
		}
		// Every step resets both fighters to x=40 and x=136 and clears their states.
		baseX=40;
		curX=136;
		phase=0;
		actionState=0;
		}
	}
	void showStory() {
		// Story text is shown only before any enemy has been defeated; otherwise the game is
		// reset.
		if(enemiesDefeated==0) {
			hintText="Devil world: A place parallel to the human world, where the strongest, most wicked and fiercest devils live together. They choose the most powerful devil to rule its world by 'the death fight', the final winner will be the king of the devils and the new ruler of its world. ";
			 finalBannerTimer = 17;
			setPhase((byte) 8);
			battleMode=0;
			fadeTimer=0;
			resetRound();
		}
		else resetGame();
	}
	void requestQuit() {
		pendingTrainingAdvance=true;
	}

void updateState2() {
    switch (fadeTimer) {
        case 0:
            if (chargeTimer == 0) {
               playMusic((byte) 3);
            }
            confirmed = true;
            // Ticks 0 to 11 show the round icon, where frame + losses + 1 is the round number;
            // mode 2 always uses icon 0. Ticks 12 to 24 show icon 4, and tick 25 starts the fight.
            if (chargeTimer < 12) {
               if (battleMode == 2) {
                     iconType = 0;
               } else if (frame + losses + 1 == 1) {
                     iconType = 1;
               } else if (frame + losses + 1 == 2) {
                     iconType = 2;
               } else if (frame + losses + 1 == 3) {
                     iconType = 3;
               }
            } else if (chargeTimer < 25) {
               iconType = 4;
            } else {
               bannerText = "";
               fadeTimer = 1;
               isTextShown = false;
               confirmed = false;
            }
            chargeTimer++;
            break;
        case 1:
            if (inputEnabled) {
               playMusic((byte) 4);
            } else {
               stopAllMusic();
            }
            checkKeyInput();
            if (battleMode == 0 || battleMode == 3) {
               updateTimer();
            }
            if (battleMode != 1 && battleMode != 30) {
               decideNextAction();
            } else if (actionState == 0) {
            }
            // The round-end check runs before the clamp, so any health at or below 0 ends the
            // round. Health is then never shown below 0.
            if (energy <= 0 || enemyHealth <= 0) {
               startRetry();
            }
            if (energy < 0) {
               energy = 0;
            }
            if (enemyHealth < 0) {
               enemyHealth = 0;
            }
            break;
        case 2:
            if (frame == 2 || battleMode == 30) {
               // Code entry lasts 50 ticks and the code is generated again at tick 20. Ticks 50 to
               // 69 show the failure banner with the enemy forced into action 13; after that the
               // round advances.
               if (chargeTimer < 50 && phase != 9) {
                  if (chargeTimer == 0) {
                     confirmed = true;
                     iconType = 5;
                     actionState = 0;
                     attackPower = 0;
                     clearMoveRequests();
                  }
                  if (chargeTimer == 20) {
                     generateSecretCode();
                     confirmed = false;
                     doorOpen = true;
                  }
                  chargeTimer++;
               } else if (chargeTimer < 70) {
                  actionState = 13;
                  bossTimer = 6;
                  doorOpen = false;
                  bannerText = "Input failed!";
                  isTextShown = true;
                  chargeTimer++;
               } else {
                  doorOpen = false;
                  isTextShown = false;
                  confirmed = false;
                  finishSpecial();
               }
            }
            // Losing the match puts both fighters into their end sequences. fadeTimer -127 matches
            // none of the states above.
            if (losses == 2) {
               actionState = 9;
               phase = 0;
               cooldown = 0;
               fadeTimer = -127;
               actionTimer = -10;
            }
            paused = false;
            flagB = false;
            break;
        case 4:
            if (chargeTimer < 18) {
               // This flashes white 3 ticks on and 3 off, three times, over chargeTimer 0 to 17.
               if (chargeTimer % 6 < 3) {
                  startFlash(16777215);
               } else {
                  bonusActive = false;
               }
               chargeTimer++;
               break;
            }
            if (chargeTimer < 31) {
               // The winner is decided once, at tick 18. frame counts round wins and losses counts
               // round losses; equal health counts for neither.
               if (chargeTimer == 18) {
                  bonusActive = false;
                  confirmed = true;
                  if (enemyHealth < energy) {
                     frame++;
                     iconType = 6;
                  } else if (energy < enemyHealth) {
                     losses++;
                     iconType = 7;
                  } else {
                     iconType = 8;
                  }
               }
               chargeTimer++;
               break;
            }
            stopAllMusic();
            confirmed = false;
            isTextShown = false;
            // Two wins or two losses end the match through state 2. Otherwise the next round
            // starts, or, in mode 2, a win continues the run and a loss goes to phase 7.
            if (frame != 2 && losses != 2) {
               if (battleMode == 2) {
                  if (energy > enemyHealth) {
                     onRoundWon();
                  } else {
                     setPhase((byte) 7);
                  }
               } else {
                  finishSpecial();
               }
            } else {
               fadeTimer = 2;
            }
            chargeTimer = 0;
            break;
        case 14:
            if (chargeTimer < 40) {
               chargeTimer++;
               break;
            } else {
               resetState();
               fadeTimer = 0;
               chargeTimer = 0;
            }
            break;
        case 30:
            // tutorial: each lesson waits for its move before moving on
            switch (keyState) {
                case 0:
                    hintText = "Move Left: Hold 4";
                    if (fireHeld && mapKeyCode(currentKey) == 2) {
                        checkKeyInput();
                        loadingDone = true;
                    }
                    if (!fireHeld && loadingDone) {
                        loadingDone = false;
                        requestQuit();
                    }
                    break;
                case 1:
                    hintText = "Move Right: Hold 6";
                    if (fireHeld && mapKeyCode(currentKey) == 5) {
                        checkKeyInput();
                        loadingDone = true;
                    }
                    if (!fireHeld && loadingDone) {
                        loadingDone = false;
                        requestQuit();
                    }
                    break;
                case 2:
                    hintText = "Basic Attack: 5, Continuously press key 5 to make 3-combo attack.";
                    if (actionOfA == 1) {
                        requestQuit();
                    }
                    break;
                case 3:
                    hintText = "Skip Attack: 1, 2, 3 (Medusa cannot skip)";
                    if (fireHeld) {
                        checkKeyInput();
                    }
                    if (actionState == 11) {
                        requestQuit();
                    }
                    break;
                case 4:
                    hintText = "Killing Skill 1: 7, consume 1-level energy";
                    if (actionState == 11) {
                        requestQuit();
                    }
                    if (playerEnergy < 10 && phase == 0) {
                        playerEnergy = 10;
                    }
                    break;
                case 5:
                    hintText = "Killing Skill 2: 8, consume 2-level energy";
                    if (actionState == 11) {
                        requestQuit();
                    }
                    if (playerEnergy < 20 && phase == 0) {
                        playerEnergy = 20;
                    }
                    break;
                case 6:
                    hintText = "Killing Skill 3: 9, consume 2-level energy";
                    if (actionState == 11) {
                        requestQuit();
                    }
                    if (playerEnergy < 20 && phase == 0) {
                        playerEnergy = 20;
                    }
                    break;
                case 7:
                    hintText = "Super Killing Skill: 0 (Condition: can only be used when life is less than 2/5.) Consume 3-level energy.";
                    if (actionState == 11) {
                        requestQuit();
                    }
                    if (playerEnergy < 30 && phase == 0) {
                        playerEnergy = 30;
                    }
                    break;
                case 30:
                    // The "Input correctly!" banner is shown for 20 ticks. Then the saved lesson
                    // is restored from cursorX2 before advanceSequence.
                    if (chargeTimer < 20) {
                        hintText = "Input correctly!";
                        chargeTimer++;
                        break;
                    } else {
                        keyState = cursorX2;
                        advanceSequence();
                    }
                    break;
            }
            // During the attack lessons, the move keys 4 and 6 are still passed through so the
            // player can reposition.
            if (keyState > 1 && keyState < 8 && fireHeld && (mapKeyCode(currentKey) == 2 || mapKeyCode(currentKey) == 5)) {
                checkKeyInput();
            }
            // The lesson only advances once the enemy is idle (0) or in action 13. Enemy health is
            // refilled so the next lesson starts fresh.
            if (pendingTrainingAdvance && (actionState == 0 || actionState == 13)) {
                cursorX2 = (byte) keyState;
                keyState = 30;
                chargeTimer = 0;
                enemyHealth = 100;
                pendingTrainingAdvance = false;
            }
    }
    // battleTick cycles through 0, 1 and 2.
    if (battleTick < 2) {
        battleTick++;
    } else {
        battleTick = 0;
    }
    // The order matters. The right actor is updated before the left, so the left actor's
    // drawPlayerFirst and phase changes are the ones seen by the camera and facing updates below.
    updateRightActor();
    updateLeftActor();
    checkCollisions();
    updateA();
    updateB();
    // The camera is frozen during the 40-tick wait of state 14.
    if (fadeTimer != 14) {
        updateCamera();
    }
    // A value of 127 marks a phase to be restored. It comes back from cursorX2, which the tutorial
    // also uses to hold the current lesson.
    if (phase == 127 && actionState != 8) {
        phase = cursorX2;
    }
    if (actionState == 127 && phase != 8) {
        actionState = cursorY2;
    }
}

/**
 * chargeTimer is reset so that the round-end flash in state 4 starts from tick 0.
 */
void startRetry() {
    fadeTimer = 4;
    clearMoveRequests();
    chargeTimer = 0;
}

void applyFrame(byte slot, int frame) {
    // Here frame is the parameter (a row of directionTable holding an x and y pair), not the
    // round-win field.
    setTarget(slot, directionTable[slot][frame][0], directionTable[slot][frame][1]);
    setSlotUsed(slot);
}

void updateCamera() {
    clampCamera();
    // push overlapping fighters apart, without leaving the stage
    if (playerHealthLeft != 6 && bossTimer != 6 && actionOfB != 3 && actionOfA != 3 && overlaps(cameraY, leftBoundX, outerTopA, outerBottomA, leftBoundOffset, outerRightB, leftBoundHeight, outerBottomB)) {
        if (baseX <= curX) {
            // Fighters overlap by leftBoundX - leftBoundOffset and each is pushed by half of it.
            // For example, an overlap of 20 moves each fighter 10. An odd overlap such as 21 moves
            // each by 10, leaving 1 pixel. If half a push would take a fighter past -166 or 342,
            // the other fighter takes the whole push instead.
            if (baseX - (leftBoundX - leftBoundOffset) / 2 < -166) {
                moveScene(activeIdx, leftBoundX - leftBoundOffset);
            } else if (curX + (leftBoundX - leftBoundOffset) / 2 > 342) {
                moveScene(activeSlot, -leftBoundX + leftBoundOffset);
            } else {
                moveScene(activeSlot, -(leftBoundX - leftBoundOffset) / 2);
                moveScene(activeIdx, (leftBoundX - leftBoundOffset) / 2);
            }
        } else if (curX - (outerRightB - cameraY) / 2 < -166) {
            moveScene(activeSlot, outerRightB - cameraY);
        } else if (baseX + (outerRightB - cameraY) / 2 > 342) {
            moveScene(activeIdx, -(outerRightB - cameraY));
        } else {
            moveScene(activeIdx, -(outerRightB - cameraY) / 2);
            moveScene(activeSlot, (outerRightB - cameraY) / 2);
        }
    }
    if (playerHealthLeft < 3) {
        applyFrame(activeSlot, playerHealthLeft);
    }
    if (bossTimer < 3) {
        applyFrame(activeIdx, bossTimer);
    }
    if (baseX > -176 && baseX < 352 && curX > -176 && curX < 352) {
        // The camera centres on the midpoint of the fighters, minus 88. For example, baseX 100 and
        // curX 200 give 62. It is only recomputed while both fighters are inside (-176, 352);
        // otherwise the last value is kept.
        cameraX = (baseX + curX) / 2 - 88;
    }
    if (cameraX < -176) {
        cameraX = -176;
    } else if (cameraX > 176) {
        cameraX = 176;
    }
    // The background scrolls at half the camera speed. Java division truncates toward zero, so 62
    // gives 31 and -63 gives -31.
    bgOffset2 = cameraX * 1 / 2;
}

void moveScene(byte side, int delta) {
    // Any side other than activeSlot moves the enemy. Column 1 of each hit-box row is shifted with
    // it.
    if (activeSlot == side) {
        baseX += delta;
        frameCounter += delta;
        // hit boxes follow the fighter unless detached
        if (!flagA4) {
            for (int j = 0; j < pendingA; j++) {
                cellGrid[j][1] += delta;
            }
            return;
        }
    } else {
        curX += delta;
        enemyScreenX += delta;
        if (!blockedB) {
            for (int j = 0; j < enemyHitCount; j++) {
                enemyHitBoxes[j][1] += delta;
            }
            return;
        }
    }
}

void clampCamera() {
    // A fighter is only held within [cameraX+10, cameraX+166] when the camera is already at its
    // limit or the fighters are at least 156 apart. For example, with cameraX 0, baseX 20 and curX
    // 180, the gap is 160, so the enemy moves by -14 to 166.
    if (curX > cameraX + 166 && (cameraX >= 176 || curX - baseX >= 156)) {
        moveScene(activeIdx, -(curX - (cameraX + 166)));
        enemyScreenX = curX;
    }
    if (baseX < cameraX + 10 && (cameraX <= -176 || curX - baseX >= 156)) {
        moveScene(activeSlot, cameraX + 10 - baseX);
        frameCounter = baseX;
    }
    if (curX < cameraX + 10 && (cameraX <= -176 || baseX - curX >= 156)) {
        moveScene(activeIdx, cameraX + 10 - curX);
        enemyScreenX = curX;
    }
    if (baseX > cameraX + 166 && (cameraX >= 176 || baseX - curX >= 156)) {
        moveScene(activeSlot, -(baseX - (cameraX + 166)));
        frameCounter = baseX;
    }
}

void finishSpecial() {
     if (battleMode != 30) {
         if (battleMode == 0) {
             isTextShown = false;
             confirmed = false;
             // Two wins move to the next opponent, two losses queue pendingAction 9, and anything
             // else replays the round.
             if (frame == 2) {
                 onRoundWon();
             } else if (losses == 2) {
                 pendingAction = 9;
             } else {
                 resetState();
             }
         } else if (battleMode == 3) {
             isTextShown = false;
             confirmed = false;
             if (frame != 2 && losses != 2) {
                 resetState();
             } else {
                 releaseAllImages();
                 restartLevel();
             }
         }
    } else {
        // In the tutorial, a won termination returns to lesson handling; otherwise the termination
        // challenge is started.
        if (isWinScreen) {
                fadeTimer = 30;
                requestQuit();
             } else {
             startTermination();
        }
    }
}

void startTermination() {
     hintText = "Termination Skill: finish the oppone by entering the hint numbers within a limited time.";
     chargeTimer = 0;
    // A code is made here, and state 2 makes another at its tick 20.
    generateSecretCode();
     fadeTimer = 2;
 }
 
void onRoundWon() {
    switch(battleMode){
        case 0:
        // attackIds is read at indexes 1 to 5 here, so it needs at least six entries. After the
        // fifth win, the ending text runs in phase 8.
        if (enemiesDefeated < 5) {
        enemiesDefeated++;
        activeIdx = attackIds[enemiesDefeated];
        resetRound();
        setPhase((byte) 6);
        break;
        }
        hintText = new StringBuffer().append("The most powerful one in the Devil world comes... It is you, ").append(enemyNames[activeSlot]).append("! You have finished all the opponents and become the new ruler").append(" of the Devil world.  All devils submit under your supreme reign! ").append("But, not for ever...").toString();
        finalBannerTimer = 20;
        setPhase((byte) 8);
        break;
        case 2:
        enemiesDefeated++;
        // The remainder keeps the sign of nextInt, so abs is needed to get an index from 0 to 5.
        activeIdx = attackIds[Math.abs(random.nextInt() % 6)];
        energy += 20;
        // Each win in mode 2 heals 20, capped at 100.
        if (energy > 100) {
        energy = 100;
        }
        resetRound();
        setPhase((byte) 6);
        break;
    }
}

void updateFacing() {
    // Facing is only updated while idle, guarding or in phase 11, and never in pose state 6. Equal
    // positions count as the player being on the left.
    if ((phase == 0 || phase == 11 || phase == 10) && playerHealthLeft != 6) {
        if (baseX > curX) {
            airborne = false;
        } else {
            airborne = true;
        }
    }
    if ((actionState == 0 || actionState == 11 || actionState == 10) && bossTimer != 6) {
        if (curX > baseX) {
            flagA6 = false;
        } else {
            flagA6 = true;
        }
    }
}

void checkKeyInput() {
    updateFacing();
    if (fireHeld) {
        switch (currentKey) {
            // The numeric cases are the Canvas KEY_NUM6, KEY_NUM4, KEY_NUM2, KEY_NUM1 and KEY_NUM3
            // codes. Input is only taken while phase is 0, and activeSlot 4 cannot start a kick.
            case -4:
            case 54:
                if (phase == 0) {
                    paused = true;
                }
                break;
            case -3:
            case 52:
                if (phase == 0) {
                    flagB = true;
                }
                break;
            case -1:
            case 50:
                if (activeSlot != 4 && phase == 0) {
                    beginKick();
                }
                break;
            case 49:
                if (activeSlot != 4 && phase == 0) {
                    beginKick();
                    // Keys 1 and 3 start the same kick as 2 but also set their own flag.
                    blockedA2 = true;
                }
                break;
            case 51:
                if (activeSlot != 4 && phase == 0) {
                    beginKick();
                    blockedB2 = true;
                }
                break;
        }
    }
}

void beginKick() {
    // A kick starts in phase 1 with a jump power of 32.
    phase = 1;
    flagZ = false;
    animTick = 0;
    comboCount = 32;
}

boolean hitFlagOf(byte slot) {
    if (activeSlot == slot) {
        return flagB;
    }
    return enemyAttackReady;
}

boolean moveFlagOf(byte slot) {
    if (activeSlot == slot) {
        return paused;
    }
    return enemyMoveReady;
}

void setCooldown(byte slot, int amount) {
    // Modes 1 and 30 never deal damage. Damage only lands while the target is in state 11.
    if (battleMode == 1 || battleMode == 30) {
        return;
    }
    if (activeSlot == slot && actionState == 11) {
        enemyHealth -= amount;
    }
    if (activeIdx == slot && phase == 11) {
        energy -= amount;
    }
}

void updateLeftActor() {
    isFlying = false;
    // airborne is true when the player is left of or level with the enemy. Holding the key away
    // from an active opponent (flagB left, paused right) switches to phase 10. Phase 10 drops back
    // to 0 once the opponent is no longer active.
    if (((airborne && flagB) || (!airborne && paused)) && isActive(activeIdx) && phase == 0) {
        phase = 10;
    }
    if (phase == 10 && !isActive(activeIdx)) {
        phase = 0;
    }
    switch (phase) {
        case 0:
            updateFighter(activeSlot);
            break;
        case 1:
            // The right actor runs first in updateState2. So when both fighters are in these
            // phases, this assignment is the one that holds for the frame.
            drawPlayerFirst = false;
            updateMovement(activeSlot);
            break;
        case 2:
            drawPlayerFirst = false;
            spawnHitboxes(activeSlot);
            break;
        case 3:
            drawPlayerFirst = false;
            setupState(activeSlot);
            break;
        case 4:
            drawPlayerFirst = false;
            runState(activeSlot);
            break;
        case 5:
            drawPlayerFirst = false;
            layoutState(activeSlot);
            break;
        case 6:
            drawPlayerFirst = false;
            runTurn(activeSlot);
            break;
        case 7:
            drawPlayerFirst = false;
            runAltTurn(activeSlot);
            break;
        case 8:
            drawPlayerFirst = false;
            processState(activeSlot);
            break;
        case 9:
            drawPlayerFirst = false;
            // A negative animTick delays stepScene by one tick per unit. actionTimer is set to -10
            // when the match is lost, for instance, which gives 10 idle ticks.
            if (animTick >= 0) {
                stepScene(activeSlot);
                break;
            } else {
                animTick++;
            }
            break;
        case 10:
            resetPlayer(activeSlot);
            break;
        case 11:
            pendingA = 0;
            break;
        case 14:
            setupPose(activeSlot);
            break;
        case 20:
            updateTaunt(activeSlot);
            break;
    }
    // difficulty is cleared every tick once dirX has counted up to 4.
    if (dirX < 4) {
        dirX++;
    } else {
        difficulty = 0;
    }
    applyPartTable(activeSlot);
    // frameCounter snaps back to baseX unless something set isFlying during this tick.
    if (!isFlying) {
        frameCounter = baseX;
    }
    if (playerEnergy > 50) {
        playerEnergy = 50;
    }
    // This gives a level from 0 to 5. The tutorial tops energy up to 10, 20 or 30 so that a skill
    // costing 1, 2 or 3 levels can be used.
    coins = playerEnergy / 10;
    // Energy only regenerates during the fight state. damage counts 0 to 30, so one point is
    // gained every 31 ticks. Ten points make one level in coins.
    if (fadeTimer == 1) {
        if (damage < 30) {
            damage++;
        } else {
            damage = 0;
            playerEnergy++;
        }
    }
}

void updateRightActor() {
    enemyMoved = false;
    if (((flagA6 && enemyAttackReady) || (!flagA6 && enemyMoveReady)) && isActive(activeSlot) && actionState == 0) {
        actionState = 10;
    }
    if (actionState == 10 && !isActive(activeSlot)) {
        actionState = 0;
    }
    switch (actionState) {
        case 0:
            setPartCount(activeIdx, 0);
            updateFighter(activeIdx);
            break;
        case 1:
            drawPlayerFirst = true;
            updateMovement(activeIdx);
            break;
        case 2:
            drawPlayerFirst = true;
            spawnHitboxes(activeIdx);
            break;
        case 3:
            drawPlayerFirst = true;
            setupState(activeIdx);
            break;
        case 4:
            drawPlayerFirst = true;
            runState(activeIdx);
            break;
        case 5:
            drawPlayerFirst = true;
            layoutState(activeIdx);
            break;
        case 6:
            drawPlayerFirst = true;
            runTurn(activeIdx);
            break;
        case 7:
            drawPlayerFirst = true;
            runAltTurn(activeIdx);
            break;
        case 8:
            drawPlayerFirst = true;
            processState(activeIdx);
            break;
        case 9:
            drawPlayerFirst = true;
            if (actionTimer >= 0) {
                stepScene(activeIdx);
                break;
            } else {
                actionTimer++;
            }
            break;
        case 10:
            resetPlayer(activeIdx);
            break;
        case 11:
            enemyHitCount = 0;
            break;
        case 14:
            setupPose(activeIdx);
            break;
        case 20:
            updateTaunt(activeIdx);
            break;
    }
    if (dirY < 4) {
        dirY++;
    } else {
        comboStep = 0;
    }
    applyPartTable(activeIdx);
    if (!enemyMoved) {
        enemyScreenX = curX;
    }
    if (combo > 50) {
        combo = 50;
    }
    animSpeed2 = combo / 10;
    if (fadeTimer == 1) {
        if (defense < 30) {
            defense++;
        } else {
            defense = 0;
            combo++;
        }
    }
}

void updateTaunt(byte slot) {
    setValueA(slot, 4);
    // The fighter jitters by +1 and -1 on alternating steps. Over steps 0 to 15 the net shift is
    // 0, and then it returns to action 0.
    if (getStep(slot) % 2 == 0) {
        addPos(slot, 1);
    } else {
        addPos(slot, -1);
    }
    if (getStep(slot) < 15) {
        incStep(slot);
    } else {
        setPose(slot, (byte) 0);
    }
}

void setupPose(byte slot) {
    switch (slot) {
        case 0: {
            int[] dx = new int[]{-5, -49, -60};
            if (activeSlot == 0) {
                drawPlayerFirst = true;
            } else {
                drawPlayerFirst = false;
            }
            if (getStep((byte) 0) == 0) {
                shiftX((byte) 0, 300);
                setGridRow((byte) 0, 0, 12, offsetX((byte) 0, -60), 141);
                setGridRow((byte) 0, 1, 18, offsetX((byte) 0, dx[0]), 158);
                setGridRow((byte) 0, 2, 19, offsetX((byte) 0, dx[1]), 156);
                setGridRow((byte) 0, 3, 18, offsetX((byte) 0, dx[2]), 160);
            } else if (getStep((byte) 0) < 11) {
                // Row 0 slides 6 per step, from -60 toward 0, over steps 1 to 10. Step 11 undoes
                // the +300 row shift made at step 0.
                setGridCell((byte) 0, 0, 1, offsetX((byte) 0, -60 + (getStep((byte) 0) * 6)));
            } else if (getStep((byte) 0) == 11) {
                shiftX((byte) 0, -300);
                setValueA((byte) 0, 13);
                setGridCell((byte) 0, 0, 2, 300);
            }
            for (int row = 1; row < 4; row++) {
                // Rows 1 to 3 swap between tiles 18 and 19 each step while advancing 6 per step.
                if (getGridCell((byte) 0, row, 0) == 18) {
                    setGridCell((byte) 0, row, 0, 19);
                } else {
                    setGridCell((byte) 0, row, 0, 18);
                }
                setGridCell((byte) 0, row, 1, offsetX((byte) 0, dx[row - 1] + (getStep((byte) 0) * 6)));
            }
            incStep((byte) 0);
            break;
        }
        case 1:
            if (getStep((byte) 1) == 0) {
                setGridRow((byte) 1, 0, 19, getCurPos((byte) 1), 165);
                setPosY((byte) 1, 219);
            } else if (getStep((byte) 1) < 18) {
                shiftX((byte) 1, -3);
            } else if (getStep((byte) 1) > 30) {
                // After step 30 the tile count blinks between 1 and 0 every 2 steps.
                if (getStep((byte) 1) % 4 < 2) {
                    setPartCount((byte) 1, 1);
                } else {
                    setPartCount((byte) 1, 0);
                }
            }
            if (getStep((byte) 1) % 4 < 2) {
                setValueA((byte) 1, 0);
            } else {
                setValueA((byte) 1, 1);
            }
            incStep((byte) 1);
            break;
        case 2:
            if (getStep((byte) 2) == 0) {
                shiftX((byte) 2, 300);
                addPosition((byte) 2, -30, 30);
                setGridRow((byte) 2, 0, 5, getCurPos((byte) 2), 43);
            } else if (getStep((byte) 2) < 21) {
                // The column moves from 47 at step 1 to 142 at step 20, at 5 per step.
                setGridCell((byte) 2, 0, 2, 42 + ((getStep((byte) 2) * 100) / 20));
            } else if (getStep((byte) 2) >= 24) {
                if (getStep((byte) 2) == 24) {
                    setGridRow((byte) 2, 0, 19, offsetY((byte) 2, -12), 143);
                    setGridRow((byte) 2, 1, 18, offsetY((byte) 2, 14), 143);
                } else {
                    setPartCount((byte) 2, 3);
                    addPosition((byte) 2, 2, -2);
                    setGridCell((byte) 2, 2, 1, getCurPos((byte) 2));
                    setGridCell((byte) 2, 2, 2, 143);
                    if (getStep((byte) 2) % 2 == 0) {
                        setGridCell((byte) 2, 2, 0, 0);
                    } else {
                        setGridCell((byte) 2, 2, 0, 2);
                    }
                    if (getStep((byte) 2) > 30) {
                        if (getStep((byte) 2) % 4 < 2) {
                            setGridCell((byte) 2, 0, 2, 143);
                            setGridCell((byte) 2, 1, 2, 143);
                        } else {
                            setGridCell((byte) 2, 0, 2, 300);
                            setGridCell((byte) 2, 1, 2, 300);
                        }
                    }
                }
            }
            incStep((byte) 2);
            break;
        case 3:
            if (getStep((byte) 3) == 0) {
                setValueA((byte) 3, 3);
                addPosition((byte) 3, -40, 40);
                setTally((byte) 3, -12);
            } else if (getStep((byte) 3) < 10) {
                // The tally added here runs -12, -9, ..., 12 over steps 1 to 9 and sums to 0, so
                // the rows end where they started.
                shiftX((byte) 3, getTally((byte) 3));
                addTally((byte) 3, 3);
                addPosition((byte) 3, 5, -5);
            } else {
                setValueA((byte) 3, 14);
                setGridRow((byte) 3, 0, 19, offsetY((byte) 3, 18), getRowOffset((byte) 3, -29));
            }
            incStep((byte) 3);
            break;
        case 4:
            if (getStep((byte) 4) == 0) {
                setGridRow((byte) 4, 0, 26, offsetY((byte) 4, 38), 128);
                setValueA((byte) 4, 9);
            } else if (getStep((byte) 4) < 31) {
                setGridCell((byte) 4, 0, 1, offsetY((byte) 4, 38 + getStep((byte) 4)));
            } else if (getStep((byte) 4) % 4 < 2) {
                setPartCount((byte) 4, 0);
            } else {
                setPartCount((byte) 4, 1);
            }
            incStep((byte) 4);
            break;
        case 5:
            if (getStep((byte) 5) == 0) {
                // Step 0 lowers the row by 90 and steps 1 to 30 add 3 each, so by step 30 the
                // shift of -90 has been undone.
                shiftX((byte) 5, -90);
            } else if (getStep((byte) 5) < 31) {
                shiftX((byte) 5, 3);
                if (getStep((byte) 5) % 4 < 2) {
                    setValueA((byte) 5, 0);
                } else {
                    setValueA((byte) 5, 1);
                }
            } else if (getStep((byte) 5) % 6 < 3) {
                setValueA((byte) 5, 0);
                setPosY((byte) 5, 168);
            } else {
                setValueA((byte) 5, 1);
                setPosY((byte) 5, 167);
            }
            applyFrame((byte) 5, getValue((byte) 5));
            incStep((byte) 5);
            break;
        case 6: {
            // 15 pieces move from their start offsets towards their targets over 40 steps
            int[] dx = new int[]{-14, -6, 7, 13, -16, -9, 2, 16, -13, 0, 10, -14, -6, 4, 12};
            int[] dy = new int[]{42, 47, 49, 43, 32, 29, 28, 30, 20, 18, 16, 6, 3, 4, 5};
            int[] targetX = new int[]{-90, -70, -105, -60, -20, 0, 15, 40, 60, 80, 110, 160, 185, 220, 205};
            int[] targetY = new int[]{12, 70, 140, 160, 180, 205, 300, 240, 275, 260, 280, 190, 140, 120, 90};
            if (getStep((byte) 6) == 0) {
                setValueA((byte) 6, 3);
                setPartCount((byte) 6, 15);
                for (int row = 0; row < 15; row++) {
                    setGridCell((byte) 6, row, 1, offsetY((byte) 6, dx[row]));
                    setGridCell((byte) 6, row, 2, 168 - dy[row]);
                }
            } else {
                for (int row = 0; row < 15; row++) {
                    // This is linear interpolation that reaches targetX exactly at step 40. For
                    // row 0 at step 20: -14 + (-76*20)/40 = -52. Nothing stops the step at 40, so
                    // later steps carry on past the target.
                    setGridCell((byte) 6, row, 1, offsetY((byte) 6, dx[row] + (((targetX[row] - dx[row]) * getStep((byte) 6)) / 40)));
                    // y starts at 168 - dy and reaches 168 - targetY at step 40. For row 0 that is
                    // 126 going to 156.
                    setGridCell((byte) 6, row, 2, (168 - dy[row]) + (((dy[row] - targetY[row]) * getStep((byte) 6)) / 40));
                }
            }
            for (int row = 0; row < 15; row++) {
                // Adjacent pieces alternate between tiles 11 and 12, and the pattern swaps every
                // step.
                setGridCell((byte) 6, row, 0, ((row + getStep((byte) 6)) % 2) + 11);
            }
            incStep((byte) 6);
            break;
        }
    }
}


	// AI: chọn action tiếp theo (idle được phép random chọn)
	void decideNextAction() {
		// The AI only chooses when no action is running. Move requests and clears leave the state
		// at 0, so it chooses again on the next call.
		if (this.actionState != (byte) 0)
			return;
		this.hitB = false;
		// nextInt() % 100 lies in -99..99, so after abs the roll is 0..99. Every value except 0 is
		// reached from both signs.
		int number = Math.abs(this.random.nextInt() % 100);
		// Modes 0 and 20 use the distance-based table; every other mode uses
		// selectDefensiveAction.
		if (phase != 0 && phase != 20) {
			this.selectDefensiveAction(number);
		} else {
			this.selectActionByRoll(number);
		}
		// Runs after every choice, so the active fighter returns to y 168 even when nothing was
		// started.
		setPosY(activeIdx, 168);
	}

	// Chọn hành động theo khoảng cách tới đối thủ và năng lượng
	void selectActionByRoll(int roll) {
		// Three distance bands on |baseX - curX|: under 35, 35 to 89, and 90 or more. Inside each
		// band, animSpeed2 of 1 or more swaps in a table with special or heavy attacks.
		if (Math.abs(baseX - curX) < 35) {
			if (animSpeed2 < 1) {
				// Thresholds are cumulative. Each branch adds its width to spawnDelay, and the
				// roll (0..99) falls into the first band it is below. With aggression 2 the bands
				// here end at 26, 52, 65 and 73, so 27 rolls clear the move requests. Widths grow
				// with aggression, and once the sum reaches 100 the later bands can never be hit.
				// For example, aggression 8 gives 50 + 50 here.
				this.spawnDelay = this.aggression * 4 + 18;
				if (roll < this.spawnDelay) {
					this.startComboStep();
				} else {
					this.spawnDelay += this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						this.requestMoveLeft();
					} else {
						this.spawnDelay += this.aggression * 2 + 9;
						if (roll < this.spawnDelay) {
							this.startGuard(2);
						} else {
							this.spawnDelay += this.aggression * 2 + 4;
							if (roll < this.spawnDelay) {
								this.startGuard(0);
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			} else {
				this.spawnDelay = this.aggression * 4 + 18;
				if (roll < this.spawnDelay) {
					this.startComboStep();
				} else {
					this.spawnDelay += this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						this.chooseSpecialAttack();
					} else {
						this.clearMoveRequests();
					}
				}
			}
		} else {
			if (Math.abs(baseX - curX) < 90) {
				if (animSpeed2 < 1) {
					this.spawnDelay = this.aggression * 3 + 11;
					if (roll < this.spawnDelay) {
						this.startGuard(1);
					} else {
						this.spawnDelay += this.aggression * 4 + 18;
						if (roll < this.spawnDelay) {
							this.requestMoveLeft();
						} else {
							this.spawnDelay += this.aggression * 3 + 11;
							if (roll < this.spawnDelay) {
								this.startComboStep();
							} else {
								this.clearMoveRequests();
							}
						}
					}
				} else {
					this.spawnDelay = this.aggression * 5 + 25;
					if (roll < this.spawnDelay) {
						this.requestMoveRight();
					} else {
						this.spawnDelay += this.aggression * 5 + 25;
						if (roll < this.spawnDelay) {
							this.chooseSpecialAttack();
						} else {
							this.spawnDelay += this.aggression * 1 + 2;
							if (roll < this.spawnDelay) {
								this.startGuard(2);
							} else {
								this.spawnDelay += this.aggression * 1 + 2;
								if (roll < this.spawnDelay) {
									this.requestMoveLeft();
								} else {
									this.clearMoveRequests();
								}
							}
						}
					}
				}
			} else {
				if (animSpeed2 < 1) {
					this.spawnDelay = this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						this.requestMoveRight();
					} else {
						this.spawnDelay += this.aggression * 4 + 18;
						if (roll < this.spawnDelay) {
							this.startComboStep();
						} else {
							this.spawnDelay += this.aggression * 2 + 9;
							if (roll < this.spawnDelay) {
								this.requestMoveLeft();
							} else {
								this.spawnDelay += this.aggression * 2 + 9;
								if (roll < this.spawnDelay) {
									this.startGuard(1);
								} else {
									this.clearMoveRequests();
								}
							}
						}
					}
				} else {
					this.spawnDelay = this.aggression * 5 + 25;
					if (roll < this.spawnDelay) {
						this.requestMoveRight();
					} else {
						this.spawnDelay += this.aggression * 5 + 25;
						if (roll < this.spawnDelay) {
							this.startHeavyStrike();
						} else {
							this.spawnDelay += this.aggression * 1 + 2;
							if (roll < this.spawnDelay) {
								this.startGuard(1);
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			}
		}
	}

	// Chọn hành động khi phase khác 0 và 20
	void selectDefensiveAction(int roll) {
		// Uses the same cumulative bands as selectActionByRoll. isActive(activeSlot) picks the
		// outer branch, then flagA4, then actionOfA == 3 choose the table.
		if (isActive(activeSlot)) {
			if (flagA4) {
				this.spawnDelay = this.aggression * 4 + 18;
				if (roll < this.spawnDelay) {
					if (activeIdx != 4) {
						this.startGuard(0);
					} else {
						this.requestMoveLeft();
					}
				} else {
					this.spawnDelay += this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						if (activeIdx != 4) {
							this.startGuard(1);
						} else {
							this.requestMoveLeft();
						}
					} else {
						this.spawnDelay += this.aggression * 4 + 18;
						if (roll < this.spawnDelay) {
							this.requestMoveLeft();
						} else {
							this.spawnDelay += this.aggression * 1 + 2;
							if (roll < this.spawnDelay) {
								this.requestMoveRight();
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			} else {
				if (actionOfA == 3) {
					this.spawnDelay = this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						this.startComboStep();
					} else {
						this.spawnDelay += this.aggression * 3 + 11;
						if (roll < this.spawnDelay) {
							this.requestMoveLeft();
						} else {
							this.spawnDelay += this.aggression * 2 + 4;
							if (roll < this.spawnDelay) {
								this.startGuard(1);
							} else {
								this.spawnDelay += this.aggression * 2 + 4;
								if (roll < this.spawnDelay) {
									this.startGuard(2);
								} else {
									this.spawnDelay += this.aggression * 1 + 2;
									if (roll < this.spawnDelay) {
										this.chooseSpecialAttack();
									} else {
										this.clearMoveRequests();
									}
								}
							}
						}
					}
				} else {
					// This table opens with a 5a+30 band, the widest first band here; at
					// aggression 2 it takes 40 of 100 rolls.
					this.spawnDelay = this.aggression * 5 + 30;
					if (roll < this.spawnDelay) {
						this.requestMoveLeft();
					} else {
						this.spawnDelay += this.aggression * 1 + 2;
						if (roll < this.spawnDelay) {
							this.startGuard(1);
						} else {
							this.spawnDelay += this.aggression * 1 + 2;
							if (roll < this.spawnDelay) {
								this.startGuard(0);
							} else {
								this.spawnDelay += this.aggression * 1 + 2;
								if (roll < this.spawnDelay) {
									this.startGuard(2);
								} else {
									this.spawnDelay += this.aggression * 2 + 4;
									if (roll < this.spawnDelay) {
										this.startComboStep();
									} else {
										this.spawnDelay += this.aggression * 2 + 4;
										if (roll < this.spawnDelay) {
											this.chooseSpecialAttack();
										} else {
											this.clearMoveRequests();
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			// && binds tighter than ||, so this reads (airborne && flag) || (!airborne && paused
			// && distance < 35).
			if (airborne && flagB || !airborne && paused
					&& Math.abs(baseX - curX) < 35) {
				this.spawnDelay = this.aggression * 6 + 32;
				if (roll < this.spawnDelay) {
					// A roll in this band only starts something when animSpeed2 is above 2.
					// activeIdx 6 or 4 rushes, 3 does nothing, and any other index leaps. At
					// animSpeed2 2 or below it turns into a move request instead.
					if (animSpeed2 > 2) {
						if (activeIdx == 6 || activeIdx == 4) {
							this.startRush();
						} else if (activeIdx != 3) {
							this.startLeap();
						}
					} else {
						this.requestMoveLeft();
					}
				} else {
					this.spawnDelay += this.aggression * 2 + 4;
					if (roll < this.spawnDelay) {
						this.requestMoveRight();
					} else {
						this.spawnDelay += this.aggression * 2 + 4;
						if (roll < this.spawnDelay) {
							this.requestMoveLeft();
						} else {
							this.spawnDelay += this.aggression * 2 + 4;
							if (roll < this.spawnDelay) {
								this.startComboStep();
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			} else {
				this.spawnDelay = this.aggression * 3 + 11;
				if (roll < this.spawnDelay) {
					this.startComboStep();
				} else {
					this.spawnDelay += this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						this.chooseSpecialAttack();
					} else {
						this.spawnDelay += this.aggression * 2 + 4;
						if (roll < this.spawnDelay) {
							this.requestMoveLeft();
						} else {
							this.spawnDelay += this.aggression * 2 + 4;
							if (roll < this.spawnDelay) {
								this.requestMoveRight();
							} else {
								this.spawnDelay += this.aggression * 1 + 2;
								if (roll < this.spawnDelay) {
									this.startGuard(1);
								} else {
									this.spawnDelay += this.aggression * 1 + 2;
									if (roll < this.spawnDelay) {
										this.startGuard(2);
									} else {
										this.spawnDelay += this.aggression * 1 + 2;
										if (roll < this.spawnDelay) {
											this.startGuard(0);
										} else {
											this.clearMoveRequests();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// startComboStep: normal attack chosen by comboStep, gains energy
	void startComboStep() {
		// Each normal attack adds 1 to combo, which the heavy, rush, leap and ultimate starts
		// spend. A comboStep outside 0..2 leaves actionState at 0, so only the timer and combo
		// change.
		this.actionTimer = 0;
		this.combo++;
		switch (this.comboStep) {
		case 0:
			this.actionState = (byte) 2;
			break;
		case 1:
			this.actionState = (byte) 3;
			break;
		case 2:
			this.actionState = (byte) 4;
			break;
		}
	}

	// chooseSpecialAttack: picks a special attack from the energy level
	void chooseSpecialAttack() {
		int number = Math.abs(this.random.nextInt() % 100);
		// startUltimate also needs animSpeed2 above 2 and enemyHealth at most 40. So with animSpeed2
		// exactly 2 and low health, this call starts nothing.
		if (this.enemyHealth <= 30 && this.animSpeed2 >= 2) {
			this.startUltimate();
		} else if (this.animSpeed2 > 2) {
			if (number < 33) {
				this.startLeap();
			} else if (number < 66) {
				this.startRush();
			} else {
				this.startHeavyStrike();
			}
		} else if (this.animSpeed2 == 2) {
			if (number < 50) {
				this.startRush();
			} else {
				this.startHeavyStrike();
			}
		} else {
			this.startHeavyStrike();
		}
	}

	// startHeavyStrike: costs 10 energy
	void startHeavyStrike() {
		// The gate is on animSpeed2, not combo: heavy needs above 0, rush and leap above 1. combo
		// is not checked and may drop below zero, but it is only lowered when the action starts.
		if (this.animSpeed2 > 0) {
			this.actionState = (byte) 5;
			this.combo -= 10;
			this.actionTimer = 0;
		}
	}

	// startRush: costs 20 energy
	void startRush() {
		if (this.animSpeed2 > 1) {
			this.actionState = (byte) 6;
			this.combo -= 20;
			this.actionTimer = 0;
		}
	}

	// startLeap: costs 20 energy
	void startLeap() {
		if (this.animSpeed2 > 1) {
			this.actionState = (byte) 7;
			this.combo -= 20;
			this.actionTimer = 0;
		}
	}

	// startUltimate: costs 30 energy, only at low health
	void startUltimate() {
		if (this.animSpeed2 > 2 && this.enemyHealth <= 40) {
			this.actionState = (byte) 8;
			this.combo -= 30;
			this.actionTimer = 0;
		}
	}

	void requestMoveRight() {
		// Right and left are relative to facing. The same request sets the opposite flag when
		// flagA6 flips.
		if (this.flagA6) {
			this.enemyMoveReady = true;
		} else {
			this.enemyAttackReady = true;
		}
	}

	void requestMoveLeft() {
		if (this.flagA6) {
			this.enemyAttackReady = true;
		} else {
			this.enemyMoveReady = true;
		}
	}

	/**
	 * This is the fallback band of every table, so any move requested earlier is dropped.
	 */
	void clearMoveRequests() {
		this.enemyAttackReady = false;
		this.enemyMoveReady = false;
	}

	/**
	 * Always enters state 1 with charIndex 32. Types 1 and 2 set flagBA or isMuted, mirrored by
	 * facing; type 0 sets neither. These are the flags isStunned and isBlocked report for a slot
	 * other than activeSlot.
	 */
	void startGuard(int type) {
		this.actionState = (byte) 1;
		this.actionTimer = 0;
		this.hitB = false;
		this.charIndex = 32;
		switch (type) {
		case 1:
			if (this.flagA6) {
				this.flagBA = true;
				break;
			}
			this.isMuted = true;
			break;
		case 2:
			if (this.flagA6) {
				this.isMuted = true;
				break;
			}
			this.flagBA = true;
			break;
		}
	}

	// updateFighter: di chuyển ±5 theo cờ và đổi khung hình
	void updateFighter(byte index) {
		// Clears tile count, bounds and the pending flag before moving. Cooldown is reset for the
		// active slot and attackPower for any other slot.
		this.updateFacing();
		this.setPartCount(index, 0);
		this.clearBounds(index);
		this.resetPending(index);
		if (index == this.activeSlot) {
			this.cooldown = 0;
		} else {
			this.attackPower = 0;
		}
		switch (index) {
		case 0:
			// hitFlag moves 5 left and takes precedence over moveFlag. With neither flag, the idle
			// frame toggles only when battleTick is 0.
			if (this.hitFlagOf((byte) 0)) {
				this.addPos((byte) 0, -5);
				if (this.getValue((byte) 0) == 0) {
					this.setValueA((byte) 0, 2);
				} else {
					this.setValueA((byte) 0, 0);
				}
			} else if (this.moveFlagOf((byte) 0)) {
				this.addPos((byte) 0, 5);
				if (this.getValue((byte) 0) == 0) {
					this.setValueA((byte) 0, 2);
				} else {
					this.setValueA((byte) 0, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 0) == 0) {
					this.setValueA((byte) 0, 1);
				} else {
					this.setValueA((byte) 0, 0);
				}
			}
			break;
		case 1:
			if (this.hitFlagOf((byte) 1)) {
				this.addPos((byte) 1, -5);
				if (this.getValue((byte) 1) == 0) {
					// Index 1 walks through three frames: 0, 8, 2 when moving left and 0, 2, 8
					// when moving right.
					this.setValueA((byte) 1, 8);
				} else if (this.getValue((byte) 1) == 8) {
					this.setValueA((byte) 1, 2);
				} else {
					this.setValueA((byte) 1, 0);
				}
			} else if (this.moveFlagOf((byte) 1)) {
				this.addPos((byte) 1, 5);
				if (this.getValue((byte) 1) == 0) {
					this.setValueA((byte) 1, 2);
				} else if (this.getValue((byte) 1) == 2) {
					this.setValueA((byte) 1, 8);
				} else {
					this.setValueA((byte) 1, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 1) == 0) {
					this.setValueA((byte) 1, 1);
				} else {
					this.setValueA((byte) 1, 0);
				}
			}
			break;
		case 2:
			if (this.hitFlagOf((byte) 2)) {
				this.addPos((byte) 2, -5);
				if (this.getValue((byte) 2) == 0) {
					this.setValueA((byte) 2, 2);
				} else {
					this.setValueA((byte) 2, 0);
				}
			} else if (this.moveFlagOf((byte) 2)) {
				this.addPos((byte) 2, 5);
				if (this.getValue((byte) 2) == 0) {
					this.setValueA((byte) 2, 2);
				} else {
					this.setValueA((byte) 2, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 2) == 0) {
					this.setValueA((byte) 2, 1);
				} else {
					this.setValueA((byte) 2, 0);
				}
			}
			break;
		case 3:
			if (this.hitFlagOf((byte) 3)) {
				this.addPos((byte) 3, -5);
				if (this.getValue((byte) 3) == 0) {
					this.setValueA((byte) 3, 2);
				} else {
					this.setValueA((byte) 3, 0);
				}
			} else if (this.moveFlagOf((byte) 3)) {
				this.addPos((byte) 3, 5);
				if (this.getValue((byte) 3) == 0) {
					this.setValueA((byte) 3, 2);
				} else {
					this.setValueA((byte) 3, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 3) == 0) {
					this.setValueA((byte) 3, 1);
				} else {
					this.setValueA((byte) 3, 0);
				}
			}
			break;
		case 4:
			if (this.hitFlagOf((byte) 4)) {
				this.addPos((byte) 4, -5);
				if (this.getValue((byte) 4) == 0) {
					// Index 4 cycles 0, 2, 3 when moving left and 0, 3, 2 when moving right.
					this.setValueA((byte) 4, 2);
				} else if (this.getValue((byte) 4) == 2) {
					this.setValueA((byte) 4, 3);
				} else {
					this.setValueA((byte) 4, 0);
				}
			} else if (this.moveFlagOf((byte) 4)) {
				this.addPos((byte) 4, 5);
				if (this.getValue((byte) 4) == 0) {
					this.setValueA((byte) 4, 3);
				} else if (this.getValue((byte) 4) == 3) {
					this.setValueA((byte) 4, 2);
				} else {
					this.setValueA((byte) 4, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 4) == 0) {
					this.setValueA((byte) 4, 1);
				} else {
					this.setValueA((byte) 4, 0);
				}
			}
			break;
		case 5:
			if (this.hitFlagOf((byte) 5)) {
				this.addPos((byte) 5, -5);
			} else if (this.moveFlagOf((byte) 5)) {
				this.addPos((byte) 5, 5);
			}
			// Index 5 also bobs between y 168 and 167 together with its frame, on any move or idle
			// tick.
			if (this.battleTick == 0
					|| this.hitFlagOf((byte) 5)
					|| this.moveFlagOf((byte) 5)) {
				if (this.getValue((byte) 5) == 0) {
					this.setValueA((byte) 5, 1);
					this.setPosY((byte) 5, 168);
				} else {
					this.setValueA((byte) 5, 0);
					this.setPosY((byte) 5, 167);
				}
			}
			break;
		case 6:
			if (this.hitFlagOf((byte) 6) || this.moveFlagOf((byte) 6)) {
				if (this.hitFlagOf((byte) 6)) {
					this.addPos((byte) 6, -5);
				} else if (this.moveFlagOf((byte) 6)) {
					this.addPos((byte) 6, 5);
				}
				if (this.getValue((byte) 6) == 0) {
					this.setValueA((byte) 6, 1);
					this.setPosY((byte) 6, 169);
				} else {
					this.setValueA((byte) 6, 0);
					this.setPosY((byte) 6, 168);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 6) == 0) {
					this.setValueA((byte) 6, 1);
					this.setPosY((byte) 6, 169);
				} else {
					this.setValueA((byte) 6, 0);
					this.setPosY((byte) 6, 168);
				}
			}
			break;
		}
		// Indexes 5 and 6 set their own y above; all others are pinned to 168.
		if (index != 5 && index != 6) {
			this.setPosY(index, 168);
		}
		// Only frames 0 to 2 go through applyFrame. Frames 3 and 8 set above are stored but not
		// applied here.
		if (this.getValue(index) < 3) {
			this.applyFrame(index, this.getValue(index));
		}
	}

	/**
	 * These helpers are keyed by slot. The active slot uses blockedA2, blockedB2, flagZ,
	 * playerEnergy and cooldown. Every other slot shares isMuted, flagBA, hitB, combo and
	 * attackPower.
	 */
	boolean isBlocked(byte slotIdx) {
		if (this.activeSlot == slotIdx) {
			return this.blockedA2;
		}
		return this.isMuted;
	}

	boolean isStunned(byte slotIdx) {
		if (this.activeSlot == slotIdx) {
			return this.blockedB2;
		}
		return this.flagBA;
	}

	void clearBlockAndStun(byte slot) {
		if (this.activeSlot == slot) {
			this.blockedA2 = false;
			this.blockedB2 = false;
		} else {
			this.isMuted = false;
			this.flagBA = false;
		}
	}

	boolean isGrounded(byte slot) {
		// updateFacing runs as a side effect before the flag is read.
		this.updateFacing();
		if (this.activeSlot == slot) {
			return this.flagZ;
		}
		return this.hitB;
	}

	void resetPending(byte slot) {
		if (this.activeSlot == slot) {
			this.flagZ = false;
		} else {
			this.hitB = false;
		}
	}

	void addScore(byte slot, int amount) {
		if (this.activeSlot == slot) {
			this.playerEnergy += amount;
		} else {
			this.combo += amount;
		}
	}

	/**
	 * Mirrors by isSlotFlag: the amount is added when the flag is set and subtracted otherwise.
	 * For example, 18 from position 100 gives 118 or 82.
	 */
	int offsetX(byte slot, int amount) {
		if (this.isSlotFlag(slot)) {
			return this.getCurPos(slot) + amount;
		}
		return this.getCurPos(slot) - amount;
	}

	int offsetY(byte slot, int amount) {
		if (this.isSlotFlag(slot)) {
			return this.getTarget(slot) + amount;
		}
		return this.getTarget(slot) - amount;
	}

	// updateMovement: per-character attack step and hitbox
	void updateMovement(byte index) {
		// This is checked before incStep, so the bonus of 3 is paid once, on the tick entered at
		// step 5.
		if (this.getStep(index) == 5) {
			this.addScore(index, 3);
		}
		switch (index) {
		case 0:
			// Blocked pushes 9 left and stunned pushes 9 right every tick. Both apply if both are
			// set.
			if (this.isBlocked((byte) 0)) {
				this.addPos((byte) 0, -9);
			}
			if (this.isStunned((byte) 0)) {
				this.addPos((byte) 0, 9);
			}
			// The move runs nine ticks. After the increment, steps 1 to 4 show frame 3, and steps
			// 5 to 9 show frame 7 with an active hitbox. The tick entered at step 9 resets the
			// slot and clears block and stun.
			if (this.getStep((byte) 0) < 9) {
				this.shiftX((byte) 0, -this
						.getTally((byte) 0));
				this.addTally((byte) 0, -8);
				this.incStep((byte) 0);
				if (this.getStep((byte) 0) < 5) {
					this.setValueA((byte) 0, 3);
				} else {
					this.setValueA((byte) 0, 7);
					if (!this.isGrounded((byte) 0)) {
						this.updateCamera();
					}
					this.setGridRow((byte) 0, 0, 17, this
							.isSlotFlag((byte) 0) ? this
							.getCurPos((byte) 0) + 18 : this
							.getCurPos((byte) 0) - 18,
							this.getRowOffset((byte) 0, -32));
					this.setHitBox((byte) 0, 0, 38, -20, 0);
					this.setDirAndSpeed((byte) 0, (byte) 0, 6);
				}
			} else {
				this.resetAll((byte) 0);
				this.clearBlockAndStun((byte) 0);
			}
			break;
		case 1:
			if (this.isBlocked((byte) 1)) {
				this.addPos((byte) 1, -9);
			}
			if (this.isStunned((byte) 1)) {
				this.addPos((byte) 1, 9);
			}
			if (this.getStep((byte) 1) < 9) {
				this.shiftX((byte) 1, -this
						.getTally((byte) 1));
				this.addTally((byte) 1, -8);
				this.incStep((byte) 1);
				if (this.getStep((byte) 1) < 5) {
					this.setValueA((byte) 1, 3);
				} else {
					if (!this.isGrounded((byte) 1)) {
						this.updateCamera();
					}
					this.setHitBox((byte) 1, 10, 33, -50, 0);
					this.setDirAndSpeed((byte) 1, (byte) 0, 6);
					this.setValueA((byte) 1, 7);
				}
			} else {
				this.resetAll((byte) 1);
				this.clearBlockAndStun((byte) 1);
			}
			break;
		case 2:
			if (this.isBlocked((byte) 2)) {
				this.addPos((byte) 2, -9);
			}
			if (this.isStunned((byte) 2)) {
				this.addPos((byte) 2, 9);
			}
			if (this.getStep((byte) 2) < 9) {
				this.shiftX((byte) 2, -this
						.getTally((byte) 2));
				this.addTally((byte) 2, -8);
				this.incStep((byte) 2);
				if (this.getStep((byte) 2) < 5) {
					this.setValueA((byte) 2, 3);
				} else {
					this.setValueA((byte) 2, 7);
					if (!this.isGrounded((byte) 2)) {
						this.updateCamera();
					}
					this.setDirAndSpeed((byte) 2, (byte) 0, 6);
					this.setPartCount((byte) 2, 1);
					// The hitbox alternates on step parity: even steps use a small box 20 ahead,
					// odd steps a larger one 28 ahead.
					if (this.getStep((byte) 2) % 2 == 0) {
						this.setGridCell((byte) 2, 0, 0, 8);
						this.setGridCell((byte) 2, 0, 2, this.getRowOffset(
								(byte) 2, -7));
						this.setGridCell((byte) 2, 0, 1, this
								.isSlotFlag((byte) 2) ? this
								.getCurPos((byte) 2) + 20 : this
								.getCurPos((byte) 2) - 20);
						this.setBounds((byte) 2, 0, -11, 11, -13, 13);
					} else {
						this.setGridCell((byte) 2, 0, 0, 23);
						this.setGridCell((byte) 2, 0, 2, this.getRowOffset(
								(byte) 2, -15));
						this.setGridCell((byte) 2, 0, 1, this
								.isSlotFlag((byte) 2) ? this
								.getCurPos((byte) 2) + 28 : this
								.getCurPos((byte) 2) - 28);
						this.setBounds((byte) 2, 0, -14, 14, -13, 13);
					}
				}
			} else {
				this.resetAll((byte) 2);
				this.clearBlockAndStun((byte) 2);
			}
			break;
		case 3:
			if (this.isBlocked((byte) 3)) {
				this.addPos((byte) 3, -9);
			}
			if (this.isStunned((byte) 3)) {
				this.addPos((byte) 3, 9);
			}
			if (this.getStep((byte) 3) < 9) {
				this.shiftX((byte) 3, -this
						.getTally((byte) 3));
				this.addTally((byte) 3, -8);
				this.incStep((byte) 3);
				if (this.getStep((byte) 3) < 5) {
					this.setValueA((byte) 3, 3);
				} else {
					this.setValueA((byte) 3, 7);
					if (!this.isGrounded((byte) 3)) {
						this.updateCamera();
					}
					this.setDirAndSpeed((byte) 3, (byte) 0, 8);
					this.setHitBox((byte) 3, 10, 33, -30, -5);
				}
			} else {
				this.resetAll((byte) 3);
				this.clearBlockAndStun((byte) 3);
			}
			break;
		case 4:
			// Index 4 has no timed move here; it only resets its phase.
			this.setPose((byte) 4, (byte) 0);
			break;
		case 5:
			if (this.isBlocked((byte) 5)) {
				this.addPos((byte) 5, -9);
			}
			if (this.isStunned((byte) 5)) {
				this.addPos((byte) 5, 9);
			}
			if (this.getStep((byte) 5) < 9) {
				this.shiftX((byte) 5, -this
						.getTally((byte) 5));
				this.addTally((byte) 5, -8);
				this.incStep((byte) 5);
				if (this.getStep((byte) 5) < 5) {
					this.setValueA((byte) 5, 3);
				} else {
					this.setValueA((byte) 5, 7);
					if (!this.isGrounded((byte) 5)) {
						this.updateCamera();
					}
					this.setHitBox((byte) 5, 0, 51, -50, 0);
					this.setDirAndSpeed((byte) 5, (byte) 0, 8);
				}
			} else {
				this.resetAll((byte) 5);
				this.clearBlockAndStun((byte) 5);
			}
			break;
		case 6:
			if (this.isBlocked((byte) 6)) {
				this.addPos((byte) 6, -9);
			}
			if (this.isStunned((byte) 6)) {
				this.addPos((byte) 6, 9);
			}
			if (this.getStep((byte) 6) < 9) {
				this.shiftX((byte) 6, -this
						.getTally((byte) 6));
				this.addTally((byte) 6, -8);
				this.incStep((byte) 6);
				if (this.getStep((byte) 6) < 5) {
					this.setValueA((byte) 6, 3);
				} else {
					if (!this.isGrounded((byte) 6)) {
						this.updateCamera();
					}
					this.setHitBox((byte) 6, 10, 29, -30, 0);
					this.setDirAndSpeed((byte) 6, (byte) 0, 6);
					this.setValueA((byte) 6, 7);
				}
			} else {
				this.resetAll((byte) 6);
				this.clearBlockAndStun((byte) 6);
			}
			break;
		}
	}

	// spawnHitboxes: per-character attack parameters
	void spawnHitboxes(byte index) {
		// Pays one point per attack on its first tick, since runTimedStep moves the step past 0.
		if (this.getStep(index) == 0) {
			this.addScore(index, 1);
		}
		switch (index) {
		case 0:
			this.setGridRow((byte) 0, 0, 14, this.isSlotFlag((byte) 0) ? this
					.getCurPos((byte) 0) + 33 : this.getCurPos((byte) 0) - 33,
					this.getRowOffset((byte) 0, -42));
			this.runTimedStep((byte) 0, 10, 9, 4, 9, 43, -54, -30, 0, 1);
			break;
		case 1:
			this.runTimedStep((byte) 1, 9, 23, 2, 20, 74, -44, -30, 0, 1);
			break;
		case 2:
			this.runTimedStep((byte) 2, 11, 10, 2, 17, 47, -48, -24, 0, 1);
			break;
		case 3:
			this.setGridRow((byte) 3, 0, 9, this.isSlotFlag((byte) 3) ? this
					.getCurPos((byte) 3) + 34 : this.getCurPos((byte) 3) - 34,
					this.getRowOffset((byte) 3, -40));
			this.runTimedStep((byte) 3, 8, 11, 4, 10, 50, -55, -10, 0, 1);
			break;
		case 4:
			this.setGridRow((byte) 4, 0, 10, this.isSlotFlag((byte) 4) ? this
					.getCurPos((byte) 4) + 37 : this.getCurPos((byte) 4) - 37,
					this.getRowOffset((byte) 4, -31));
			this.runTimedStep((byte) 4, 8, 11, 2, 15, 62, -40, -25, 0, 1);
			break;
		case 5:
			this.setGridRow((byte) 5, 0, 9, this.isSlotFlag((byte) 5) ? this
					.getCurPos((byte) 5) + 20 : this.getCurPos((byte) 5) - 20,
					this.getRowOffset((byte) 5, -31));
			this.runTimedStep((byte) 5, 8, 14, 4, 10, 53, -45, -29, 0, 1);
			break;
		case 6:
			this.runTimedStep((byte) 6, 2, 13, 2, 10, 32, -45, -25, 0, 1);
			break;
		}
	}

	// runTimedStep: two-step attack; sets up on step 0, resets afterwards
	void runTimedStep(byte index, int animLen, int frameDur, int steps,
			int sub2, int mHalfW, int mOffY, int mHeight, int startStep,
			int endStep) {
		// Steps 0 and 1 are live and step 2 ends the attack, so each attack lasts two ticks plus
		// the reset tick. Setup happens only on step 0. The grounded check runs on both live
		// ticks, so setScore and clearFlag can fire twice.
		if (this.getStep(index) < 2) {
			if (this.getStep(index) == 0) {
				this.setValueA(index, animLen);
				this.setTarget(index, frameDur, -frameDur);
				this.setDirAndSpeed(index, (byte) 0, steps);
				this.setHitBox(index, sub2, mHalfW, mOffY, mHeight);
			}
			if (this.isGrounded(index)) {
				this.setScore(index, endStep);
				this.clearFlag(index);
			}
			this.setSlotUsed(index);
			this.incStep(index);
		} else {
			// The calls in spawnHitboxes pass startStep 0 and endStep 1, so here the shift is
			// zero.
			this.addPosition(index, startStep, -startStep);
			this.resetAll(index);
		}
	}

/**
 * Each state method advances one slot's step counter. Once the step reaches that state's limit, it
 * calls resetAll instead of advancing.
 */
    // Advances the setup animation of the given slot by one step.
    void setupState(byte slot) {
        // The score is added only while the step is 0, so it counts once per animation.
        if (getStep(slot) == 0) {
            addScore(slot, 2);
        }
        // Slots 1, 3 and 4 place a tile row before runTimedStep. Slots 0, 2 and 5 rely on
        // runTimedStep alone.
        switch (slot) {
            case 0:
                runTimedStep((byte) 0, 9, 16, 4, 20, 56, -42, -27, 6, 2);
                break;

            case 1:
                // The x offset is mirrored by the slot flag: set puts the tile 62 right of
                // getCurPos, clear puts it 62 left. A position of 100 gives 162 or 38.
                setGridRow((byte) 1, 0, 11, isSlotFlag((byte) 1) ? getCurPos((byte) 1) + 62 : getCurPos((byte) 1) - 62, getRowOffset((byte) 1, -28));
                runTimedStep((byte) 1, 10, 38, 4, 34, 85, -40, -28, 6, 2);
                break;

            case 2:
                runTimedStep((byte) 2, 10, 22, 4, 23, 56, -48, -24, 6, 2);
                break;

            case 3:
                setGridRow((byte) 3, 0, 9, isSlotFlag((byte) 3) ? getCurPos((byte) 3) + 41 : getCurPos((byte) 3) - 41, getRowOffset((byte) 3, -40));
                runTimedStep((byte) 3, 8, 18, 6, 23, 62, -55, -10, 6, 2);
                break;

            case 4:
                setGridRow((byte) 4, 0, 15, isSlotFlag((byte) 4) ? getCurPos((byte) 4) + 59 : getCurPos((byte) 4) - 59, getRowOffset((byte) 4, -37));
                runTimedStep((byte) 4, 14, 33, 4, 21, 70, -50, -30, 6, 2);
                break;

            case 5:
                runTimedStep((byte) 5, 10, 28, 4, 33, 63, -45, -30, 6, 2);
                break;

            case 6:
                // Steps 0 and 1 do the setup. Every later call takes the else branch, which zeroes
                // the tile count and resets.
                if (getStep((byte) 6) < 2) {
                    setTarget((byte) 6, 16, -16);
                    prepareSlots();
                    setDirAndSpeed((byte) 6, (byte) 0, 4);
                    setHitBox((byte) 6, 0, 46, -50, -25);
                    if (isGrounded((byte) 6)) {
                        setScore((byte) 6, 2);
                        clearPending((byte) 6);
                    }
                    setSlotUsed((byte) 6);
                    incStep((byte) 6);
                } else {
                    addPosition((byte) 6, 6, -6);
                    setPartCount((byte) 6, 0);
                    resetAll((byte) 6);
                }
                break;
        }
    }

    /**
     * Fills one tile row for slot 6 only: tile 9, x mirrored 29 from getTarget rather than
     * getCurPos, y from getRowOffset with -43. setupState and runState both call this, so both
     * place the tile the same way.
     */
    void prepareSlots() {
        setPartCount((byte) 6, 1);
        setGridCell((byte) 6, 0, 0, 9);
        setGridCell((byte) 6, 0, 1, isSlotFlag((byte) 6) ? getTarget((byte) 6) + 29 : getTarget((byte) 6) - 29);
        setGridCell((byte) 6, 0, 2, getRowOffset((byte) 6, -43));
        setValueA((byte) 6, 8);
    }

    // Advances the run animation of the given slot by one step.
    void runState(byte slot) {
        if (getStep(slot) == 0) {
            addScore(slot, 5);
        }
        switch (slot) {
            case 0:
                // Step 2 is the only step that sets direction, hitbox and the grounded check.
                // Steps 3 to 5 only count toward the reset.
                if (getStep((byte) 0) < 6) {
                    if (getStep((byte) 0) == 0) {
                        setValueA((byte) 0, 5);
                        setTarget((byte) 0, -3, 3);
                    }
                    if (getStep((byte) 0) < 2) {
                        setSlotUsed((byte) 0);
                    } else if (getStep((byte) 0) == 2) {
                        setDirAndSpeed((byte) 0, (byte) 1, 6);
                        setValueA((byte) 0, 12);
                        addPosition((byte) 0, 25, -25);
                        setHitBox((byte) 0, -15, 33, -54, 0);
                        if (isGrounded((byte) 0)) {
                            setScore((byte) 0, 0);
                            clearPending((byte) 0);
                        }
                    }
                    incStep((byte) 0);
                } else {
                    resetAll((byte) 0);
                }
                break;

            case 1:
                if (getStep((byte) 1) < 6) {
                    if (getStep((byte) 1) == 0) {
                        setValueA((byte) 1, 2);
                    } else if (getStep((byte) 1) == 2) {
                        setValueA((byte) 1, 12);
                        addPosition((byte) 1, 25, -25);
                        addTarget((byte) 1, 50, -50);
                        setDirAndSpeed((byte) 1, (byte) 1, 6);
                        setGridRow((byte) 1, 0, 13, isSlotFlag((byte) 1) ? getCurPos((byte) 1) + 45 : getCurPos((byte) 1) - 45, getRowOffset((byte) 1, -32));
                        setHitBox((byte) 1, 0, 57, -46, -30);
                        if (isGrounded((byte) 1)) {
                            setScore((byte) 1, 0);
                            clearPending((byte) 1);
                        }
                    }
                    setSlotUsed((byte) 1);
                    incStep((byte) 1);
                } else {
                    addPosition((byte) 1, 25, -25);
                    resetAll((byte) 1);
                }
                break;

            case 2:
                if (getStep((byte) 2) < 6) {
                    if (getStep((byte) 2) == 0) {
                        setValueA((byte) 2, 12);
                        setTarget((byte) 2, 8, -8);
                    }
                    if (getStep((byte) 2) < 2) {
                        setSlotUsed((byte) 2);
                    } else if (getStep((byte) 2) == 2) {
                        setDirAndSpeed((byte) 2, (byte) 1, 8);
                        addPosition((byte) 2, 8, -8);
                        setValueA((byte) 2, 13);
                        setPartCount((byte) 2, 1);
                        setGridCell((byte) 2, 0, 0, 14);
                        setGridCell((byte) 2, 0, 1, isSlotFlag((byte) 2) ? getCurPos((byte) 2) + 30 : getCurPos((byte) 2) - 30);
                        setGridCell((byte) 2, 0, 2, getRowOffset((byte) 2, -36));
                        setBounds((byte) 2, 0, -24, 24, -20, 20);
                        if (isGrounded((byte) 2)) {
                            setScore((byte) 2, 0);
                            clearPending((byte) 2);
                        }
                    }
                    incStep((byte) 2);
                } else {
                    resetAll((byte) 2);
                }
                break;

            case 3:
                if (getStep((byte) 3) < 6) {
                    if (getStep((byte) 3) == 0) {
                        setValueA((byte) 3, 13);
                        setTarget((byte) 3, -5, 5);
                    } else if (getStep((byte) 3) == 2) {
                        setDirAndSpeed((byte) 3, (byte) 1, 8);
                        configureSlot3();
                    }
                    setSlotUsed((byte) 3);
                    incStep((byte) 3);
                } else {
                    resetAll((byte) 3);
                    addPosition((byte) 3, 10, -10);
                }
                break;

            case 4:
                if (getStep((byte) 4) < 6) {
                    if (getStep((byte) 4) == 0) {
                        setValueA((byte) 4, 7);
                        setTarget((byte) 4, -3, 4);
                    }
                    if (getStep((byte) 4) < 2) {
                        setSlotUsed((byte) 4);
                    } else if (getStep((byte) 4) == 2) {
                        setDirAndSpeed((byte) 4, (byte) 1, 6);
                        configureSlot4();
                        setBounds((byte) 4, 0, -29, 29, -14, 14);
                        if (isGrounded((byte) 4)) {
                            setScore((byte) 4, 0);
                            clearPending((byte) 4);
                        }
                    }
                    incStep((byte) 4);
                } else {
                    resetAll((byte) 4);
                }
                break;

            case 5:
                if (getStep((byte) 5) < 6) {
                    if (getStep((byte) 5) == 0) {
                        setValueA((byte) 5, 4);
                    } else if (getStep((byte) 5) == 2) {
                        setDirAndSpeed((byte) 5, (byte) 1, 6);
                        setValueA((byte) 5, 11);
                        addPosition((byte) 5, 36, -36);
                        setGridRow((byte) 5, 0, 12, isSlotFlag((byte) 5) ? getCurPos((byte) 5) + 3 : getCurPos((byte) 5) - 3, getRowOffset((byte) 5, -42));
                        setBounds((byte) 5, 0, -30, 38, -16, 16);
                        if (isGrounded((byte) 5)) {
                            setScore((byte) 5, 0);
                            clearPending((byte) 5);
                        }
                    }
                    incStep((byte) 5);
                } else {
                    resetAll((byte) 5);
                    setTarget((byte) 5, 4, -4);
                    setSlotUsed((byte) 5);
                }
                break;

            case 6:
                if (getStep((byte) 6) < 6) {
                    if (getStep((byte) 6) == 0) {
                        setValueA((byte) 6, 5);
                    } else if (getStep((byte) 6) == 2) {
                        setDirAndSpeed((byte) 6, (byte) 1, 6);
                        addPosition((byte) 6, 20, -20);
                        // As in clearPending, comparing the slot with activeSlot decides which
                        // side's field is written.
                        if (activeSlot == 6) {
                            frameCounter = baseX;
                        } else {
                            enemyScreenX = curX;
                        }
                        prepareSlots();
                        setHitBox((byte) 6, 0, 35, -50, -35);
                        if (isGrounded((byte) 6)) {
                            setScore((byte) 6, 0);
                            clearPending((byte) 6);
                        }
                    }
                    incStep((byte) 6);
                } else {
                    resetAll((byte) 6);
                }
                break;
        }
    }

    // Clears the direction of whichever side the slot belongs to.
    void clearPending(byte slot) {
        // Every slot that is not activeSlot clears dirY, not only one particular slot.
        if (activeSlot == slot) {
            dirX = 0;
        } else {
            dirY = 0;
        }
    }

    void configureSlot4() {
        setValueA((byte) 4, 13);
        addPosition((byte) 4, 15, -15);
        setGridRow((byte) 4, 0, 18, offsetX((byte) 4, 44), getRowOffset((byte) 4, -42));
    }

    void configureSlot3() {
        setGridRow((byte) 3, 0, 19, offsetY((byte) 3, 42), getRowOffset((byte) 3, -29));
        setValueA((byte) 3, 14);
        setTarget((byte) 3, 20, -20);
        setBounds((byte) 3, 0, -28, 28, -33, 33);
    }

    // Advances the layout animation of the given slot by one step.
    void layoutState(byte slot) {
        // The banner is shown once, on the first step, at the slot's target and row.
        if (getStep(slot) == 0) {
            showBanner(getTarget(slot), getRow(slot));
        }
        switch (slot) {
            case 0:
                if (getStep((byte) 0) < 10) {
                    if (getStep((byte) 0) == 0) {
                        setDirAndSpeed((byte) 0, (byte) 0, 8);
                        setBlocked((byte) 0, true);
                        setPartCount((byte) 0, 1);
                        setValueA((byte) 0, 13);
                        setTarget((byte) 0, -3, 3);
                        setGridCell((byte) 0, 0, 2, getRowOffset((byte) 0, -8));
                        setGridCell((byte) 0, 0, 1, offsetX((byte) 0, 30));
                    } else if (isSlotFlag((byte) 0)) {
                        // Each later step moves the tile 14 along the flag's direction, so steps 1
                        // to 9 move it 126 in total.
                        addGridCell((byte) 0, 0, 1, 14);
                    } else {
                        addGridCell((byte) 0, 0, 1, -14);
                    }
                    // Even steps use frame 18 with a wide, flat box. Odd steps use frame 19 with a
                    // narrower, taller box. The box is set together with the frame so they stay
                    // matched.
                    if (getStep((byte) 0) % 2 == 0) {
                        setGridCell((byte) 0, 0, 0, 18);
                        setBounds((byte) 0, 0, -38, 38, -13, 13);
                    } else {
                        setGridCell((byte) 0, 0, 0, 19);
                        setBounds((byte) 0, 0, -31, 31, -15, 15);
                    }
                    setSlotUsed((byte) 0);
                    if (isGrounded((byte) 0)) {
                        clearBounds((byte) 0);
                    }
                    incStep((byte) 0);
                } else {
                    setBlocked((byte) 0, false);
                    resetAll((byte) 0);
                }
                break;

            case 1:
                if (getStep((byte) 1) < 10) {
                    if (getStep((byte) 1) == 0) {
                        setValueA((byte) 1, 2);
                    } else if (getStep((byte) 1) == 3) {
                        setValueA((byte) 1, 12);
                        setTally((byte) 1, -8);
                        setBlocked((byte) 1, true);
                        setDirAndSpeed((byte) 1, (byte) 0, 8);
                        setGridRow((byte) 1, 0, 13, offsetX((byte) 1, 20), getRowOffset((byte) 1, -32));
                        setGridRow((byte) 1, 1, 18, offsetX((byte) 1, 26), getRowOffset((byte) 1, -36));
                    }
                    // Row 1 is only laid out at step 3, so it is moved only from step 3 on.
                    if (getStep((byte) 1) > 2) {
                        if (isSlotFlag((byte) 1)) {
                            addGridCell((byte) 1, 1, 1, 10);
                        } else {
                            addGridCell((byte) 1, 1, 1, -10);
                        }
                        // The tally grows by 3 every step and is added to y, so the vertical move
                        // speeds up: each step moves 3 more than the one before.
                        addTally((byte) 1, 3);
                        addGridCell((byte) 1, 1, 2, getTally((byte) 1));
                        // From step 8 the tile switches to frame 21 and a narrow, tall box.
                        if (getStep((byte) 1) < 8) {
                            setBounds((byte) 1, 1, -19, 19, -8, 8);
                        } else {
                            setBounds((byte) 1, 1, -13, 13, -18, 18);
                        }
                        if (getStep((byte) 1) == 8) {
                            setGridCell((byte) 1, 1, 0, 21);
                        }
                        if (isGrounded((byte) 1)) {
                            setPartCount((byte) 1, 1);
                            // Setting the step to the limit of 10 makes the next call take the
                            // reset branch, with one tile kept in the row.
                            setSkillFrame((byte) 1, 10);
                        }
                    }
                    incStep((byte) 1);
                } else {
                    // Blocked was set at step 3 and is cleared here before resetAll.
                    setBlocked((byte) 1, false);
                    resetAll((byte) 1);
                }
                break;

            case 2:
                if (getStep((byte) 2) < 7) {
                    if (getStep((byte) 2) == 0) {
                        setValueA((byte) 2, 13);
                    } else {
                        if (getStep((byte) 2) == 1) {
                            setDirAndSpeed((byte) 2, (byte) 2, 8);
                            setValueA((byte) 2, 15);
                            setPartCount((byte) 2, 1);
                            setGridCell((byte) 2, 0, 1, offsetX((byte) 2, 40));
                            setGridCell((byte) 2, 0, 2, getRowOffset((byte) 2, -36));
                        }
                        // Step 1 is odd, so frame 17 shows first and the frames alternate from
                        // there.
                        if (getStep((byte) 2) % 2 == 0) {
                            setGridCell((byte) 2, 0, 0, 16);
                            setBounds((byte) 2, 0, -38, 38, -8, 8);
                        } else {
                            setGridCell((byte) 2, 0, 0, 17);
                            setBounds((byte) 2, 0, -24, 24, -20, 20);
                        }
                        if (isGrounded((byte) 2)) {
                            clearBounds((byte) 2);
                        }
                    }
                    incStep((byte) 2);
                } else {
                    resetAll((byte) 2);
                }
                break;

            case 3:
                if (getStep((byte) 3) < 10) {
                    if (getStep((byte) 3) == 0) {
                        setDirAndSpeed((byte) 3, (byte) 0, 10);
                        setBlocked((byte) 3, true);
                        playSetupSteps();
                        setGridRow((byte) 3, 1, 10, offsetX((byte) 3, 30), getRowOffset((byte) 3, -40));
                    } else if (isSlotFlag((byte) 3)) {
                        addGridCell((byte) 3, 1, 1, 12);
                    } else {
                        addGridCell((byte) 3, 1, 1, -12);
                    }
                    setBounds((byte) 3, 1, -19, 19, -8, 8);
                    if (isGrounded((byte) 3)) {
                        setPartCount((byte) 3, 1);
                        clearBounds((byte) 3);
                        // 11 is past the limit of 10, so the next call resets.
                        setSkillFrame((byte) 3, 11);
                    }
                    setSlotUsed((byte) 3);
                    incStep((byte) 3);
                } else {
                    setBlocked((byte) 3, false);
                    resetAll((byte) 3);
                }
                break;

            case 4:
                if (getStep((byte) 4) < 7) {
                    // Steps 0 to 2 are the wind-up. Steps 3 to 6 rewrite the same tile row each
                    // step, while addPosition shifts 10 per step, 40 in all.
                    if (getStep((byte) 4) < 3) {
                        if (getStep((byte) 4) == 0) {
                            setDirAndSpeed((byte) 4, (byte) 2, 10);
                            setValueA((byte) 4, 7);
                            setTarget((byte) 4, -3, 4);
                        }
                        setSlotUsed((byte) 4);
                    } else {
                        setValueA((byte) 4, 13);
                        addPosition((byte) 4, 10, -10);
                        setGridRow((byte) 4, 0, 11, offsetX((byte) 4, 43), getRowOffset((byte) 4, -40));
                        setBounds((byte) 4, 0, -28, 14, -16, 16);
                    }
                    incStep((byte) 4);
                } else {
                    resetAll((byte) 4);
                }
                break;

            case 5:
                if (getStep((byte) 5) < 11) {
                    if (getStep((byte) 5) == 0) {
                        setDirAndSpeed((byte) 5, (byte) 0, 9);
                        setBlocked((byte) 5, true);
                        setValueA((byte) 5, 10);
                        setTarget((byte) 5, 7, -7);
                        setGridRow((byte) 5, 0, 14, offsetX((byte) 5, 35), getRowOffset((byte) 5, -36));
                    } else if (isSlotFlag((byte) 5)) {
                        addGridCell((byte) 5, 0, 1, 11);
                    } else {
                        addGridCell((byte) 5, 0, 1, -11);
                    }
                    setBounds((byte) 5, 0, -27, 27, -13, 13);
                    if (isGrounded((byte) 5)) {
                        // Unlike the other grounded exits in this method, the tile count goes to 0
                        // here.
                        setPartCount((byte) 5, 0);
                        clearBounds((byte) 5);
                        // 12 is past the limit of 11, so the next call resets.
                        setSkillFrame((byte) 5, 12);
                    }
                    setSlotUsed((byte) 5);
                    incStep((byte) 5);
                } else {
                    // Blocked was set at step 0 and is cleared before resetAll.
                    setBlocked((byte) 5, false);
                    resetAll((byte) 5);
                }
                break;

            case 6:
                if (getStep((byte) 6) < 10) {
                    if (getStep((byte) 6) == 0) {
                        setDirAndSpeed((byte) 6, (byte) 0, 8);
                        setBlocked((byte) 6, true);
                        setPartCount((byte) 6, 1);
                        setValueA((byte) 6, 10);
                        setGridCell((byte) 6, 0, 2, getRowOffset((byte) 6, -34));
                        setGridCell((byte) 6, 0, 1, offsetX((byte) 6, 20));
                    } else if (isSlotFlag((byte) 6)) {
                        addGridCell((byte) 6, 0, 1, 13);
                    } else {
                        addGridCell((byte) 6, 0, 1, -13);
                    }
                    // Step 0 is even, so y starts 4 below the row offset. Each odd step adds the 4
                    // back, so the tile swings between offset minus 4 and offset.
                    if (getStep((byte) 6) % 2 == 0) {
                        setGridCell((byte) 6, 0, 0, 11);
                        addGridCell((byte) 6, 0, 2, -4);
                    } else {
                        setGridCell((byte) 6, 0, 0, 12);
                        addGridCell((byte) 6, 0, 2, 4);
                    }
                    setBounds((byte) 6, 0, -11, 11, -8, 8);
                    if (isGrounded((byte) 6)) {
                        setPartCount((byte) 6, 0);
                        clearBounds((byte) 6);
                        // 13 is past the limit of 10, so the next call resets.
                        setSkillFrame((byte) 6, 13);
                    }
                    incStep((byte) 6);
                } else {
                    setBlocked((byte) 6, false);
                    resetAll((byte) 6);
                }
                break;
        }
    }


/**
 * A Canvas that is also a Runnable. The skill scripts keep per-fighter state behind calls keyed by
 * fighter index; only indices 0 to 6 have scripts.
 */
    // Runs one frame of the special skill script of the given fighter; each case is one skill.
    void processState(byte fighter) {
        // Each call runs one frame of a script. In-progress branches end with incStep and
        // break; past the last frame window the cleanup runs and resetAll is called. Frames 1
        // and 2 do nothing because action starts at frame 3.
        switch (fighter) {
            case 0:
                if (getStep((byte) 0) < 10) {
                    if (getStep((byte) 0) == 0) {
                        setValueA((byte) 0, 5);
                    } else if (getStep((byte) 0) >= 3) {
                        if (getStep((byte) 0) == 3) {
                            announceAttack(getOppSlot((byte) 0), getAttackValue((byte) 0));
                        } else if (getStep((byte) 0) == 4) {
                            setDirAndSpeed((byte) 0, (byte) 3, 0);
                        } else {
                            setValueA((byte) 0, 12);
                            // The move range is reset every approach frame and narrowed to 25
                            // either side of the opponent only once a hit lands.
                            addPosition((byte) 0, 17, -17);
                            setGridRow((byte) 0, 0, 16, offsetX((byte) 0, -10), getRowOffset((byte) 0, -23));
                            if (getStep((byte) 0) % 2 == 0) {
                                setPartCount((byte) 0, 1);
                            } else {
                                setPartCount((byte) 0, 0);
                            }
                            setHitBox((byte) 0, -15, 33, -54, 0);
                            if (isGrounded((byte) 0)) {
                                if (getState(getOppSlot((byte) 0)) != 5) {
                                    // On a hit the frame is set to 9, the last value of the
                                    // approach window, so the combo block (10 to 45) takes over
                                    // after incStep. If the opponent is in state 5, 46 or
                                    // more skips straight to the finish.
                                    setSkillFrame((byte) 0, 9);
                                    addPosition((byte) 0, getCurPos(getOppSlot((byte) 0)) - getCurPos((byte) 0) - 25,
                                            getCurPos(getOppSlot((byte) 0)) - getCurPos((byte) 0) + 25);
                                    setPartCount((byte) 0, 0);
                                } else {
                                    setSkillFrame((byte) 0, 46);
                                    clearBounds((byte) 0);
                                }
                            } else if (getStep((byte) 0) == 9) {
                                setSkillFrame((byte) 0, 46);
                                clearBounds((byte) 0);
                            }
                        }
                    }
                    incStep((byte) 0);
                    break;
                }
                if (getStep((byte) 0) < 46) {
                    if (getStep((byte) 0) == 10) {
                        setValueA((byte) 0, 10);
                        setGridRow((byte) 0, 0, 14, offsetX((byte) 0, 33), getRowOffset((byte) 0, -42));
                        setHitBox((byte) 0, 9, 43, -54, -30);
                        activateHitBox((byte) 0);
                    } else if (getStep((byte) 0) != 11) {
                        if (getStep((byte) 0) == 12) {
                            setValueA((byte) 0, 1);
                            setPartCount((byte) 0, 0);
                        } else if (getStep((byte) 0) == 13) {
                            setValueA((byte) 0, 9);
                            setHitBox((byte) 0, 20, 56, -42, -27);
                            activateHitBox((byte) 0);
                        } else if (getStep((byte) 0) != 14) {
                            if (getStep((byte) 0) == 15) {
                                setValueA((byte) 0, 1);
                            } else if (getStep((byte) 0) == 16) {
                                setValueA((byte) 0, 10);
                                setGridRow((byte) 0, 0, 14, offsetX((byte) 0, 33), getRowOffset((byte) 0, -42));
                                setHitBox((byte) 0, 9, 43, -54, -30);
                                activateHitBox((byte) 0);
                            } else if (getStep((byte) 0) != 17) {
                                if (getStep((byte) 0) == 18) {
                                    setValueA((byte) 0, 1);
                                    setPartCount((byte) 0, 0);
                                } else if (getStep((byte) 0) == 19) {
                                    setValueA((byte) 0, 9);
                                    setHitBox((byte) 0, 20, 56, -42, -27);
                                    activateHitBox((byte) 0);
                                } else if (getStep((byte) 0) != 20) {
                                    if (getStep((byte) 0) != 21) {
                                        if (getStep((byte) 0) == 22) {
                                            setValueA((byte) 0, 13);
                                            setPartCount((byte) 0, 10);
                                            setHitBox((byte) 0, 0, 35, -20, -10);
                                            int[] xOffsets = {30, 10, 120, 86, 44, 104, -12, -24, -46, 142};
                                            int[] yOffsets = {0, -10, -7, -8, -15, -10, 0, -6, -12, -2};
                                            for (int i = 0; i < 10; i++) {
                                                setGridCell((byte) 0, i, 2, getRowOffset((byte) 0, yOffsets[i]));
                                                // Effects start 100 behind the offset; for i = 0
                                                // that is offsetX(-(100 - 30)) = offsetX(-70). Later
                                                // frames move each one 8 forward per frame.
                                                setGridCell((byte) 0, i, 1, offsetX((byte) 0, -(100 - xOffsets[i])));
                                                if (i % 2 == 0) {
                                                    setGridCell((byte) 0, i, 0, 19);
                                                } else {
                                                    setGridCell((byte) 0, i, 0, 18);
                                                }
                                            }
                                        } else {
                                            // From frame 23 the even and odd effects swap between
                                            // values 18 and 19 each frame. The hit box is re-armed
                                            // on even frames only.
                                            for (int i = 0; i < 10; i++) {
                                                if (getStep((byte) 0) % 2 == 0) {
                                                    if (i % 2 == 0) {
                                                        setGridCell((byte) 0, i, 0, 18);
                                                    } else {
                                                        setGridCell((byte) 0, i, 0, 19);
                                                    }
                                                } else if (i % 2 == 0) {
                                                    setGridCell((byte) 0, i, 0, 19);
                                                } else {
                                                    setGridCell((byte) 0, i, 0, 18);
                                                }
                                                addPartFacing((byte) 0, i, 1, 8);
                                            }
                                            if (getStep((byte) 0) % 2 == 0) {
                                                activateHitBox((byte) 0);
                                            }
                                        }
                                    } else {
                                        setValueA((byte) 0, 1);
                                    }
                                }
                            }
                        }
                    }
                    incStep((byte) 0);
                    break;
                }
                if (isGrounded((byte) 0)) {
                    setLayer((byte) 0, (byte) 2);
                    setCooldown((byte) 0, 30);
                }
                resetAll((byte) 0);
                break;
            case 1:
                if (getStep((byte) 1) < 31) {
                    if (getStep((byte) 1) == 0) {
                        setDirAndSpeed((byte) 1, (byte) 2, 30);
                        setValueA((byte) 1, 2);
                    } else if (getStep((byte) 1) >= 3) {
                        if (getStep((byte) 1) == 3) {
                            announceAttack(getOppSlot((byte) 1), getAttackValue((byte) 1));
                        } else if (getStep((byte) 1) == 4) {
                            // Invincibility is on from frame 4 until the finish clears it, so the
                            // wave frames cannot be interrupted.
                            setBlocked((byte) 1, true);
                            setValueA((byte) 1, 3);
                        } else if (getStep((byte) 1) < 9) {
                            setPartCount((byte) 1, 1);
                            spawnWave(10, 5);
                        } else if (getStep((byte) 1) < 13) {
                            spawnWave(20, 9);
                        } else if (getStep((byte) 1) < 17) {
                            spawnWave(30, 13);
                        } else if (getStep((byte) 1) < 21) {
                            spawnWave(40, 17);
                        } else if (getStep((byte) 1) < 25) {
                            spawnWave(50, 21);
                        } else if (getStep((byte) 1) < 29) {
                            spawnWave(60, 25);
                        }
                    }
                    incStep((byte) 1);
                    break;
                }
                setBlocked((byte) 1, false);
                resetAll((byte) 1);
                break;
            case 2:
                if (getStep((byte) 2) < 31) {
                    if (getStep((byte) 2) == 0) {
                        setDirAndSpeed((byte) 2, (byte) 2, 25);
                        setValueA((byte) 2, 13);
                        setTarget((byte) 2, 1, -1);
                    } else if (getStep((byte) 2) >= 3) {
                        if (getStep((byte) 2) == 3) {
                            announceAttack(getOppSlot((byte) 2), getAttackValue((byte) 2));
                        } else if (getStep((byte) 2) == 4) {
                            setValueA((byte) 2, 12);
                        } else if (getStep((byte) 2) < 8) {
                            spawnBurst(10, 5, 1);
                        } else if (getStep((byte) 2) < 11) {
                            spawnBurst(35, 8, 2);
                        } else if (getStep((byte) 2) < 14) {
                            spawnBurst(60, 11, 2);
                        } else if (getStep((byte) 2) < 17) {
                            spawnBurst(85, 14, 2);
                        } else if (getStep((byte) 2) < 20) {
                            spawnBurst(110, 17, 2);
                        } else if (getStep((byte) 2) < 23) {
                            spawnBurst(135, 20, 2);
                        } else if (getStep((byte) 2) < 26) {
                            spawnBurst(160, 23, 2);
                        } else if (getStep((byte) 2) < 29) {
                            spawnBurst(185, 26, 2);
                        }
                    }
                    // Movement is applied on every frame of this skill, including frames 0 to 2,
                    // so the setTarget at frame 0 takes effect at once.
                    setSlotUsed((byte) 2);
                    incStep((byte) 2);
                    break;
                }
                resetAll((byte) 2);
                break;
            case 3:
                if (getStep((byte) 3) < 8) {
                    if (getStep((byte) 3) == 0) {
                        setDirAndSpeed((byte) 3, (byte) 3, 0);
                        setValueA((byte) 3, 13);
                        setTarget((byte) 3, -5, 5);
                    } else if (getStep((byte) 3) >= 3) {
                        if (getStep((byte) 3) == 3) {
                            announceAttack(getOppSlot((byte) 3), getAttackValue((byte) 3));
                        } else {
                            if (getStep((byte) 3) == 5) {
                                // The quake fires once, at frame 5, even if a hit already arrived
                                // at frame 4.
                                configureSlot3();
                            }
                            if (isGrounded((byte) 3)) {
                                if (getState(getOppSlot((byte) 3)) != 5) {
                                    activateHitBox((byte) 3);
                                    // A hit jumps to 7, the last approach frame, and the combo
                                    // starts at 8. A state-5 opponent or a miss at 7 jumps to 41,
                                    // which is past the combo limit of 34 and goes to the finish.
                                    setSkillFrame((byte) 3, 7);
                                    addPosition((byte) 3, getCurPos(getOppSlot((byte) 3)) - getCurPos((byte) 3) - 35,
                                            getCurPos(getOppSlot((byte) 3)) - getCurPos((byte) 3) + 35);
                                    setPartCount((byte) 3, 0);
                                } else {
                                    setSkillFrame((byte) 3, 41);
                                    clearBounds((byte) 3);
                                }
                            } else if (getStep((byte) 3) == 7) {
                                setSkillFrame((byte) 3, 41);
                                clearBounds((byte) 3);
                            }
                        }
                    }
                    setSlotUsed((byte) 3);
                    incStep((byte) 3);
                    break;
                }
                if (getStep((byte) 3) < 34) {
                    if (getStep((byte) 3) == 8) {
                        setValueA((byte) 3, 1);
                    } else if (getStep((byte) 3) >= 10) {
                        if (getStep((byte) 3) == 10) {
                            setValueA((byte) 3, 8);
                            // Frame 10 computes the ±23 offset from the facing direction directly,
                            // while frame 14 uses offsetX for the same 23.
                            setGridRow((byte) 3, 0, 9, isSlotFlag((byte) 3) ? getCurPos((byte) 3) + 23 : getCurPos((byte) 3) - 23,
                                    getRowOffset((byte) 3, -40));
                            setHitBox((byte) 3, 10, 50, -55, -10);
                            activateHitBox((byte) 3);
                        } else if (getStep((byte) 3) >= 12) {
                            if (getStep((byte) 3) == 12) {
                                setValueA((byte) 3, 1);
                                setPartCount((byte) 3, 0);
                            } else if (getStep((byte) 3) >= 14) {
                                if (getStep((byte) 3) == 14) {
                                    setValueA((byte) 3, 8);
                                    setGridRow((byte) 3, 0, 9, offsetX((byte) 3, 23), getRowOffset((byte) 3, -40));
                                    setHitBox((byte) 3, 10, 50, -55, -10);
                                    activateHitBox((byte) 3);
                                } else if (getStep((byte) 3) >= 16) {
                                    if (getStep((byte) 3) == 16) {
                                        setValueA((byte) 3, 1);
                                        setPartCount((byte) 3, 0);
                                    } else if (getStep((byte) 3) >= 18) {
                                        if (getStep((byte) 3) == 18) {
                                            setValueA((byte) 3, 15);
                                            // Frame 18 starts a 10/-10 move and applies it; frame
                                            // 19 applies it again, then frames 20 to 23 stay
                                            // still.
                                            setTarget((byte) 3, 10, -10);
                                            setSlotUsed((byte) 3);
                                            setHitBox((byte) 3, 10, 50, -65, -40);
                                            activateHitBox((byte) 3);
                                        } else if (getStep((byte) 3) < 20) {
                                            setSlotUsed((byte) 3);
                                        } else if (getStep((byte) 3) == 22) {
                                            setValueA((byte) 3, 1);
                                        } else if (getStep((byte) 3) >= 24) {
                                            if (getStep((byte) 3) != 24) {
                                                if (getStep((byte) 3) == 25) {
                                                    int[] xOffsets = {30, 31, 31, 32, 33, 34, 35, 36, 36};
                                                    int[] yOffsets = {0, -4, 4, -7, 2, 8, -9, -3, 13};
                                                    for (int i = 1; i < 10; i++) {
                                                        // Effect slots 1 to 9 are used, so the arrays are
                                                        // read at i - 1 and slot 0 is left alone. The y is
                                                        // absolute (126 plus offset), not relative to the
                                                        // fighter.
                                                        setGridRow((byte) 3, i, 10, offsetX((byte) 3, 10 + xOffsets[i - 1]),
                                                                126 + yOffsets[i - 1]);
                                                    }
                                                } else if (getStep((byte) 3) == 26) {
                                                    int[] yOffsets = {0, -4, 8, -9, 6, 18, -12, 0, 16};
                                                    for (int i = 1; i < 10; i++) {
                                                        // Each frame from 26 the effects shift 9 in x. Frame
                                                        // 26 also moves the y values to a wider spread than
                                                        // frame 25's.
                                                        setGridCell((byte) 3, i, 2, 126 + yOffsets[i - 1]);
                                                        addPartFacing((byte) 3, i, 1, 9);
                                                    }
                                                    // Unlike the other skills, layer and cooldown are
                                                    // set unconditionally at frame 26, not at the
                                                    // finish.
                                                    addPending((byte) 3, 2);
                                                    setLayer((byte) 3, (byte) 2);
                                                    setCooldown((byte) 3, 35);
                                                } else {
                                                    for (int i = 1; i < 10; i++) {
                                                        addPartFacing((byte) 3, i, 1, 9);
                                                    }
                                                }
                                            } else {
                                                // Frame 24 clears all effects before reusing slot 1
                                                // with its own box; playFinalSteps at the finish
                                                // ends them.
                                                playSetupSteps();
                                                setGridRow((byte) 3, 1, 10, offsetX((byte) 3, 35), getRowOffset((byte) 3, -42));
                                                setBounds((byte) 3, 1, -19, 19, -8, 8);
                                                activateHitBox((byte) 3);
                                            }
                                            // From frame 24 to 33 movement is applied each frame
                                            // along with the effects.
                                            setSlotUsed((byte) 3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    incStep((byte) 3);
                    break;
                }
                playFinalSteps();
                resetAll((byte) 3);
                break;
            case 4:
                if (getStep((byte) 4) < 10) {
                    if (getStep((byte) 4) == 0) {
                        setValueA((byte) 4, 7);
                    } else if (getStep((byte) 4) >= 3) {
                        if (getStep((byte) 4) == 3) {
                            announceAttack(getOppSlot((byte) 4), getAttackValue((byte) 4));
                        } else if (getStep((byte) 4) == 4) {
                            setDirAndSpeed((byte) 4, (byte) 3, 0);
                            setValueA((byte) 4, 9);
                        } else {
                            addPosition((byte) 4, 17, -17);
                            setHitBox((byte) 4, 0, 30, -50, -25);
                            if (isGrounded((byte) 4)) {
                                if (getState(getOppSlot((byte) 4)) != 5) {
                                    // Unlike skills 0 and 6, the sprite frame is left as is here.
                                    // A state-5 opponent or a miss at 9 goes to 45, the limit of
                                    // the combo block.
                                    setSkillFrame((byte) 4, 9);
                                    addPosition((byte) 4, getCurPos(getOppSlot((byte) 4)) - getCurPos((byte) 4) - 25,
                                            getCurPos(getOppSlot((byte) 4)) - getCurPos((byte) 4) + 25);
                                } else {
                                    setSkillFrame((byte) 4, 45);
                                    clearBounds((byte) 4);
                                }
                            } else if (getStep((byte) 4) == 9) {
                                setSkillFrame((byte) 4, 45);
                                clearBounds((byte) 4);
                            }
                        }
                    }
                    incStep((byte) 4);
                    break;
                }
                if (getStep((byte) 4) < 45) {
                    if (getStep((byte) 4) == 10) {
                        setGridRow((byte) 4, 0, 10, offsetX((byte) 4, 26), getRowOffset((byte) 4, -31));
                        setValueA((byte) 4, 8);
                        setHitBox((byte) 4, 15, 62, -40, -25);
                        activateHitBox((byte) 4);
                    } else if (getStep((byte) 4) != 11) {
                        if (getStep((byte) 4) == 12) {
                            setValueA((byte) 4, 1);
                            setPartCount((byte) 4, 0);
                        } else if (getStep((byte) 4) == 13) {
                            setValueA((byte) 4, 14);
                            setHitBox((byte) 4, 21, 70, -50, -30);
                            activateHitBox((byte) 4);
                        } else if (getStep((byte) 4) != 14) {
                            if (getStep((byte) 4) == 15) {
                                setValueA((byte) 4, 1);
                            } else if (getStep((byte) 4) == 16) {
                                setGridRow((byte) 4, 0, 10, offsetX((byte) 4, 26), getRowOffset((byte) 4, -31));
                                setValueA((byte) 4, 8);
                                setHitBox((byte) 4, 15, 62, -40, -25);
                                activateHitBox((byte) 4);
                            } else if (getStep((byte) 4) != 17) {
                                if (getStep((byte) 4) == 18) {
                                    setPartCount((byte) 4, 0);
                                    setValueA((byte) 4, 1);
                                } else if (getStep((byte) 4) == 19) {
                                    setValueA((byte) 4, 14);
                                    setHitBox((byte) 4, 21, 70, -50, -30);
                                    activateHitBox((byte) 4);
                                } else if (getStep((byte) 4) != 20) {
                                    if (getStep((byte) 4) == 21) {
                                        setValueA((byte) 4, 1);
                                    } else if (getStep((byte) 4) == 22) {
                                        setValueA((byte) 4, 7);
                                        setTarget((byte) 4, -3, 4);
                                        setSlotUsed((byte) 4);
                                    } else if (getStep((byte) 4) != 23) {
                                        if (getStep((byte) 4) == 24) {
                                            configureSlot4();
                                        } else if (getStep((byte) 4) == 25) {
                                            setValueA((byte) 4, 1);
                                            setPartCount((byte) 4, 0);
                                            // Frames 25 to 28 lift the opponent by 16, 12, 8 and
                                            // 4, a total of 40, and reset its move range each
                                            // frame.
                                            shiftX(getOppSlot((byte) 4), -16);
                                            addPosition(getOppSlot((byte) 4), -8, 8);
                                            setLayer((byte) 4, (byte) 127);
                                        } else if (getStep((byte) 4) == 26) {
                                            shiftX(getOppSlot((byte) 4), -12);
                                            addPosition(getOppSlot((byte) 4), -8, 8);
                                        } else if (getStep((byte) 4) == 27) {
                                            shiftX(getOppSlot((byte) 4), -8);
                                            addPosition(getOppSlot((byte) 4), -8, 8);
                                        } else if (getStep((byte) 4) == 28) {
                                            shiftX(getOppSlot((byte) 4), -4);
                                            addPosition(getOppSlot((byte) 4), -8, 8);
                                        } else if (getStep((byte) 4) == 29) {
                                            counter = 0;
                                        } else if (getStep((byte) 4) == 30) {
                                            setValueA((byte) 4, 0);
                                            setGridRow((byte) 4, 1, 19, offsetX((byte) 4, -4), getRowOffset((byte) 4, -39));
                                            setGridRow((byte) 4, 0, 21, getCurPos(getOppSlot((byte) 4)), getRow(getOppSlot((byte) 4)) - 15);
                                            // The opponent is pushed 420 down here, and only the
                                            // isGrounded branch at the finish pushes it back by
                                            // -420, so both values must change together.
                                            shiftX(getOppSlot((byte) 4), 420);
                                        } else if (getStep((byte) 4) == 44) {
                                            setPartCount((byte) 4, 1);
                                            // bonusActive stays true only from frame 44 until
                                            // the finish clears it at the next frame past the
                                            // combo.
                                            bonusActive = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    incStep((byte) 4);
                    break;
                }
                // Frames 45 and above are the finish. bonusActive is cleared even on a miss,
                // since it may have been set at frame 44.
                bonusActive = false;
                if (isGrounded((byte) 4)) {
                    shiftX(getOppSlot((byte) 4), -420);
                    setCooldown((byte) 4, 30);
                    setLayer((byte) 4, (byte) 2);
                }
                resetAll((byte) 4);
                break;
            case 5:
                // Frames 12 to 29 are checked first, before the 0 to 11 approach. Both parts call
                // incStep themselves, and setSlotUsed runs after either.
                if (getStep((byte) 5) < 30) {
                    if (getStep((byte) 5) >= 12) {
                        if (getStep((byte) 5) == 12) {
                            int[] xOffsets = {0, 13, -14, -8, 5, 2, -16, -15, 12, 7, -11, -4, 12, 0, -3};
                            int[] yOffsets = {10, 23, 37, 50, 63, 76, 92, 105, 121, 137, 147, 155, 165, 185, 198};
                            for (int i = 0; i < 15; i++) {
                                // The 15 effects are placed under the opponent at y 168 plus a
                                // rising offset, so they enter one after another as they move up.
                                setGridRow((byte) 5, i, 15, offsetX(getOppSlot((byte) 5), xOffsets[i]), 168 + yOffsets[i]);
                            }
                        }
                        for (int i = 0; i < 15; i++) {
                            addGridCell((byte) 5, i, 2, -12);
                        }
                        // From frame 12 this keeps the layer at -127 and lifts the opponent 3 per
                        // frame while the 15 effects rise 12 per frame.
                        setLayer((byte) 5, (byte) -127);
                        shiftX(getOppSlot((byte) 5), -3);
                        if (getStep((byte) 5) % 2 == 0) {
                            // The spark follows effect number (frame - 12), on even frames only;
                            // frame 14 reads effect 2's x and y, 50 above its y.
                            placeAt((byte) 5, getGridCell((byte) 5, getStep((byte) 5) - 12, 1),
                                    getGridCell((byte) 5, getStep((byte) 5) - 12, 2) - 50);
                        }
                        incStep((byte) 5);
                    } else {
                        if (getStep((byte) 5) == 0) {
                            setDirAndSpeed((byte) 5, (byte) 3, 0);
                            setValueA((byte) 5, 1);
                            setTarget((byte) 5, 4, -4);
                        } else if (getStep((byte) 5) >= 3) {
                            if (getStep((byte) 5) == 3) {
                                announceAttack(getOppSlot((byte) 5), getAttackValue((byte) 5));
                            } else if (getStep((byte) 5) == 4) {
                                // Invincibility starts at frame 4 and is cleared only at the
                                // finish.
                                setBlocked((byte) 5, true);
                                setValueA((byte) 5, 10);
                                setTarget((byte) 5, 7, -7);
                                setGridRow((byte) 5, 0, 17, offsetX((byte) 5, 30), getRowOffset((byte) 5, -36));
                                setGridRow((byte) 5, 1, 16, offsetX((byte) 5, 17), getRowOffset((byte) 5, -36));
                            } else {
                                // Both effects travel 14 per frame in the facing direction.
                                if (isSlotFlag((byte) 5)) {
                                    addGridCell((byte) 5, 0, 1, 14);
                                    addGridCell((byte) 5, 1, 1, 14);
                                } else {
                                    addGridCell((byte) 5, 0, 1, -14);
                                    addGridCell((byte) 5, 1, 1, -14);
                                }
                                if (getStep((byte) 5) % 2 == 0) {
                                    setPartCount((byte) 5, 2);
                                } else {
                                    setPartCount((byte) 5, 1);
                                }
                                setBounds((byte) 5, 0, -33, 33, -19, 19);
                            }
                        }
                        if (isGrounded((byte) 5)) {
                            // Both outcomes call clearBounds: 11 starts the rising effects at 12
                            // after incStep, and 35 skips to the finish. A miss reaching
                            // frame 11 goes to 35 without clearBounds.
                            if (getState(getOppSlot((byte) 5)) != 5) {
                                setSkillFrame((byte) 5, 11);
                            } else {
                                setSkillFrame((byte) 5, 35);
                            }
                            clearBounds((byte) 5);
                        } else if (getStep((byte) 5) == 11) {
                            setSkillFrame((byte) 5, 35);
                        }
                        incStep((byte) 5);
                    }
                    setSlotUsed((byte) 5);
                    break;
                }
                // Frames 30 and above are the finish; invincibility is always cleared, and layer
                // and cooldown are set only while hitting.
                setBlocked((byte) 5, false);
                if (isGrounded((byte) 5)) {
                    setLayer((byte) 5, (byte) 2);
                    setCooldown((byte) 5, 25);
                }
                resetAll((byte) 5);
                break;
            case 6:
                if (getStep((byte) 6) < 10) {
                    if (getStep((byte) 6) == 0) {
                        setValueA((byte) 6, 5);
                    } else if (getStep((byte) 6) >= 3) {
                        if (getStep((byte) 6) == 3) {
                            announceAttack(getOppSlot((byte) 6), getAttackValue((byte) 6));
                        } else if (getStep((byte) 6) == 4) {
                            setDirAndSpeed((byte) 6, (byte) 3, 0);
                            setValueA((byte) 6, 13);
                            // A -3 y shift is applied for the approach and undone at frame 10, or
                            // at the finish if the combo is skipped while hitting.
                            shiftX((byte) 6, -3);
                        } else {
                            addPosition((byte) 6, 17, -17);
                            setHitBox((byte) 6, -10, 21, -26, 0);
                            if (isGrounded((byte) 6)) {
                                if (getState(getOppSlot((byte) 6)) != 5) {
                                    setSkillFrame((byte) 6, 10);
                                    addPosition((byte) 6, getCurPos(getOppSlot((byte) 6)) - getCurPos((byte) 6) - 25,
                                            getCurPos(getOppSlot((byte) 6)) - getCurPos((byte) 6) + 25);
                                } else {
                                    setSkillFrame((byte) 6, 46);
                                    clearBounds((byte) 6);
                                }
                            } else if (getStep((byte) 6) == 9) {
                                setSkillFrame((byte) 6, 46);
                                clearBounds((byte) 6);
                            }
                        }
                    }
                    incStep((byte) 6);
                    break;
                }
                if (getStep((byte) 6) < 46) {
                    if (getStep((byte) 6) == 10) {
                        // This +3 undoes the -3 from frame 4. A hit in the approach sets the frame
                        // to 10 rather than 9, as the other skills do.
                        shiftX((byte) 6, 3);
                        setValueA((byte) 6, 2);
                        setHitBox((byte) 6, 10, 32, -45, -25);
                        activateHitBox((byte) 6);
                    } else if (getStep((byte) 6) != 11) {
                        if (getStep((byte) 6) == 12) {
                            setValueA((byte) 6, 1);
                        } else if (getStep((byte) 6) == 13) {
                            prepareSlots();
                            setHitBox((byte) 6, 0, 46, -50, -25);
                            activateHitBox((byte) 6);
                        } else if (getStep((byte) 6) != 14) {
                            if (getStep((byte) 6) == 15) {
                                setPartCount((byte) 6, 0);
                                setValueA((byte) 6, 1);
                            } else if (getStep((byte) 6) == 16) {
                                setValueA((byte) 6, 2);
                                setHitBox((byte) 6, 10, 32, -45, -25);
                                activateHitBox((byte) 6);
                            } else if (getStep((byte) 6) != 17) {
                                if (getStep((byte) 6) == 18) {
                                    setValueA((byte) 6, 1);
                                } else if (getStep((byte) 6) == 19) {
                                    prepareSlots();
                                    setHitBox((byte) 6, 0, 46, -50, -25);
                                    activateHitBox((byte) 6);
                                } else if (getStep((byte) 6) != 20) {
                                    if (getStep((byte) 6) != 21) {
                                        if (getStep((byte) 6) == 22) {
                                            int[] xOffsets = {-15, -2, 3, 6, 16, 23, 26, 33, 37, 40, 45, 52, 97, 61, 67, 74,
                                                    81, 87, 94, 102};
                                            int[] yOffsets = {52, 40, 88, 53, 91, 20, 112, 36, 124, 80, 55, 24, 74, 46, 82,
                                                    102, 26, 120, 46, 94};
                                            setValueA((byte) 6, 10);
                                            setPartCount((byte) 6, 20);
                                            for (int i = 0; i < 20; i++) {
                                                setGridCell((byte) 6, i, 2, getRowOffset((byte) 6, -yOffsets[i]));
                                                // Effects start 80 behind the offset; for i = 0 that
                                                // is offsetX(-(80 - -15)) = offsetX(-95). Later
                                                // frames move each one 6 per frame in the facing
                                                // direction.
                                                setGridCell((byte) 6, i, 1, offsetX((byte) 6, -(80 - xOffsets[i])));
                                                if (i % 2 == 0) {
                                                    setGridCell((byte) 6, i, 0, 11);
                                                } else {
                                                    setGridCell((byte) 6, i, 0, 12);
                                                }
                                            }
                                            // The layer stays at -127 through the effect frames
                                            // until the finish sets it back to 2 while hitting.
                                            setLayer((byte) 6, (byte) -127);
                                        } else {
                                            // From frame 23 the 20 effects swap between 11 and 12
                                            // each frame and move 6 per frame in the facing
                                            // direction.
                                            for (int i = 0; i < 20; i++) {
                                                if (getStep((byte) 6) % 2 == 0) {
                                                    if (i % 2 == 0) {
                                                        setGridCell((byte) 6, i, 0, 12);
                                                    } else {
                                                        setGridCell((byte) 6, i, 0, 11);
                                                    }
                                                } else if (i % 2 == 0) {
                                                    setGridCell((byte) 6, i, 0, 11);
                                                } else {
                                                    setGridCell((byte) 6, i, 0, 12);
                                                }
                                                if (isSlotFlag((byte) 6)) {
                                                    addGridCell((byte) 6, i, 1, 6);
                                                } else {
                                                    addGridCell((byte) 6, i, 1, -6);
                                                }
                                            }
                                            if (getStep((byte) 6) % 2 == 0) {
                                                // The hit box top rises 60 per frame past 18 and is
                                                // only set on even frames; at frame 24 it is -(24 -
                                                // 18) * 60 - 28 = -388.
                                                setHitBox((byte) 6, 0, 60, -(getStep((byte) 6) - 18) * 60 - 28, -20);
                                                activateHitBox((byte) 6);
                                                setRecord(4, 0, bulletCount + cameraX, flashY - 8, !isSlotFlag((byte) 6));
                                            }
                                        }
                                    } else {
                                        setPartCount((byte) 6, 0);
                                        setValueA((byte) 6, 1);
                                    }
                                }
                            }
                        }
                    }
                    // From frame 23 onward the opponent rises 1 every frame, so the total lift
                    // grows with each frame the frame count stays below 46.
                    if (getStep((byte) 6) > 22) {
                        shiftX(getOppSlot((byte) 6), -1);
                    }
                    incStep((byte) 6);
                    // Cleanup past frame 45 undoes the -3 lift from frame 4 only while still
                    // hitting and not already at y 168.
                    break;
                }
                if (isGrounded((byte) 6)) {
                    if (getRow((byte) 6) != 168) {
                        shiftX((byte) 6, 3);
                    }
                    setCooldown((byte) 6, 30);
                    setLayer((byte) 6, (byte) 2);
                }
                resetAll((byte) 6);
                break;
            default:
                break;
        }
        // break only leaves the switch, so this runs after every call, including the finishing
        // frame and fighter values with no case.
        if (dirty) {
            addScore(fighter, 1);
        }
    }

  // Lifts slot 1's sprite by the given height over four steps starting at startStep.
  void spawnWave(int height, int startStep) {
    // rise keeps the given height for the horizontal travel, and the player top uses it too. The
    // part path below uses height + 50. With height 30, part 0 goes to y 88, 108, 128 and 168 and
    // x offset 20, 30, 40 and 50 over the four steps.
    int rise = height;
    int baseX = 20;
    if (activeSlot == 1) {
      baseY = 168 - height;
    } else {
      energy2 = 168 - height;
    }
    height += 50;
    if (getStep((byte) 1) == startStep) {
      setGridRow((byte) 1, 0, 20, offsetX((byte) 1, baseX), 168 - height);
    } else if (getStep((byte) 1) == startStep + 1) {
      setGridRow((byte) 1, 0, 20, offsetX((byte) 1, baseX + rise / 3), 168 - height + height / 4);
    } else if (getStep((byte) 1) == startStep + 2) {
      setGridRow((byte) 1, 0, 21, offsetX((byte) 1, baseX + rise * 2 / 3), 168 - height / 2);
    } else if (getStep((byte) 1) == startStep + 3) {
      setGridRow((byte) 1, 0, 21, offsetX((byte) 1, baseX + rise), 168);
      landSlot((byte) 1);
    }
    // The hit area is set on every call, whatever the step.
    setBounds((byte) 1, 0, -60, 12, -25, 25);
  }

  // Three-step grab animation for slot 2 starting at startStep.
  void spawnBurst(int offsetX, int startStep, int partCount) {
    if (getStep((byte) 2) == startStep) {
      setGridRow((byte) 2, 0, 5, offsetX((byte) 2, offsetX), 5);
      setGridRow((byte) 2, 1, 5, offsetX((byte) 2, offsetX - 22), 144);
      setPartCount((byte) 2, partCount);
    } else if (getStep((byte) 2) == startStep + 1) {
      setGridRow((byte) 2, 1, 19, offsetX((byte) 2, offsetX - 34), 146);
      setGridRow((byte) 2, 2, 18, offsetX((byte) 2, offsetX - 11), 147);
      // Only a count of 2 is raised to 3, so that part 2 placed above is counted; other counts
      // stay as given.
      if (partCount == 2) {
        setPartCount((byte) 2, 3);
      }
      // Part 0 drops 40 at each of the last two steps, 80 in total below its start at y 5.
      addGridCell((byte) 2, 0, 2, 40);
    } else if (getStep((byte) 2) == startStep + 2) {
      setGridCell((byte) 2, 1, 1, offsetX((byte) 2, offsetX - 37));
      setGridCell((byte) 2, 1, 2, 150);
      setGridCell((byte) 2, 2, 1, offsetX((byte) 2, offsetX - 8));
      setGridCell((byte) 2, 2, 2, 151);
      addGridCell((byte) 2, 0, 2, 40);
      landSlot((byte) 2);
    }
    setBounds((byte) 2, 0, -20, 20, -80, 60);
  }

  // Advances the scripted animation of the given special move by one step.
  void stepScene(byte slot) {
    // Each case scripts one special move by its step number. While the step is under the case's
    // limit, the matching branch runs and incStep is called. Once the step reaches the
    // limit, the pose returns to 0 and finishSpecial ends the move. Steps with no branch of their
    // own only do the per-step work, and slots outside 0-6 do nothing.
    switch (slot) {
      case 0:
        if (getStep((byte) 0) < 69) {
          if (getStep((byte) 0) == 0) {
            int[] xOffsets = {23, 7, -12, -30, -40, -52, -60, -72, -84, -90, -104, -122, -133, -152, -175, -195,
                -214, -232, -249, -262};
            int[] yOffsets = {-5, -14, -7, -4, 0, -2, -12, -5, -7, -14, -1, -9, -2, -17, -6, -7, 0, -12, -4, -16};
            setValueA((byte) 0, 13);
            setValueA(getOppSlot((byte) 0), 4);
            setPose(getOppSlot((byte) 0), (byte) 13);
            setPartCount((byte) 0, 20);
            freezeSlot(getOppSlot((byte) 0));
            getTarget(getOppSlot((byte) 0));
            for (int i1 = 0; i1 < 20; i1++) {
              setGridCell((byte) 0, i1, 2, 168 + yOffsets[i1]);
              // With the flag clear, x is mirrored as cameraX + 176 - offset.
              setGridCell((byte) 0, i1, 1, isSlotFlag((byte) 0) ? cameraX + xOffsets[i1] : cameraX + 176 - xOffsets[i1]);
              // At step 0 even parts get frame 18 and odd parts 19. The loop below flips this by
              // step parity, so neighbouring parts always show opposite frames.
              if (i1 % 2 == 0) {
                setGridCell((byte) 0, i1, 0, 18);
              } else {
                setGridCell((byte) 0, i1, 0, 19);
              }
            }
          } else if (getStep((byte) 0) < 34) {
            if (getStep((byte) 0) == 10) {
              setValueA(getOppSlot((byte) 0), 6);
              addPosition(getOppSlot((byte) 0), -6, 6);
              shiftX(getOppSlot((byte) 0), -20);
            } else if (getStep((byte) 0) == 11) {
              addPosition(getOppSlot((byte) 0), -6, 6);
              shiftX(getOppSlot((byte) 0), 6);
            } else if (getStep((byte) 0) == 12) {
              addPosition(getOppSlot((byte) 0), -6, 6);
              shiftX(getOppSlot((byte) 0), 18);
            } else if (getStep((byte) 0) == 13) {
              // Record indices run 0-18 in order across the steps, each used once.
              setRecord(0, 0, getOffsetX((byte) 0, -5), 158, isSlotFlag((byte) 0));
            } else if (getStep((byte) 0) == 15) {
              setRecord(1, 0, getOffsetX((byte) 0, -10), 159, isSlotFlag((byte) 0));
              setRecord(2, 0, getOffsetX((byte) 0, -15), 161, !isSlotFlag((byte) 0));
            } else if (getStep((byte) 0) == 16) {
              setRecord(3, 0, getOffsetX((byte) 0, -14), 159, !isSlotFlag((byte) 0));
              setRecord(4, 0, getOffsetX((byte) 0, -19), 160, isSlotFlag((byte) 0));
            } else if (getStep((byte) 0) == 18) {
              setRecord(5, 0, getOffsetX((byte) 0, -2), 164, isSlotFlag((byte) 0));
              setRecord(6, 0, getOffsetX((byte) 0, -10), 159, !isSlotFlag((byte) 0));
            } else if (getStep((byte) 0) == 20) {
              setRecord(7, 0, getOffsetX((byte) 0, -15), 161, isSlotFlag((byte) 0));
              setRecord(8, 0, getOffsetX((byte) 0, -13), 162, isSlotFlag((byte) 0));
            } else if (getStep((byte) 0) == 21) {
              setRecord(9, 0, getOffsetX((byte) 0, -23), 158, !isSlotFlag((byte) 0));
              setRecord(10, 0, getOffsetX((byte) 0, 6), 159, !isSlotFlag((byte) 0));
            } else if (getStep((byte) 0) == 24) {
              setRecord(11, 0, getOffsetX((byte) 0, -2), 161, isSlotFlag((byte) 0));
              setRecord(12, 0, getOffsetX((byte) 0, -19), 162, !isSlotFlag((byte) 0));
              shiftX(getOppSlot((byte) 0), 300);
            } else if (getStep((byte) 0) == 26) {
              setRecord(13, 0, getOffsetX((byte) 0, -3), 163, isSlotFlag((byte) 0));
              setRecord(14, 0, getOffsetX((byte) 0, -12), 158, !isSlotFlag((byte) 0));
            } else if (getStep((byte) 0) == 28) {
              setRecord(15, 0, getOffsetX((byte) 0, 6), 159, isSlotFlag((byte) 0));
              setRecord(16, 0, getOffsetX((byte) 0, -16), 156, !isSlotFlag((byte) 0));
            } else if (getStep((byte) 0) == 31) {
              setRecord(17, 0, getOffsetX((byte) 0, 0), 160, isSlotFlag((byte) 0));
              setRecord(18, 0, getOffsetX((byte) 0, -14), 161, !isSlotFlag((byte) 0));
            }
            for (int i = 0; i < 20; i++) {
              if (getStep((byte) 0) % 2 == 0) {
                if (i % 2 == 0) {
                  setGridCell((byte) 0, i, 0, 19);
                } else {
                  setGridCell((byte) 0, i, 0, 18);
                }
              } else if (i % 2 == 0) {
                setGridCell((byte) 0, i, 0, 18);
              } else {
                setGridCell((byte) 0, i, 0, 19);
              }
              // Every part drifts 12 in x per step through steps 1-33.
              addPartFacing((byte) 0, i, 1, 12);
            }
          } else if (getStep((byte) 0) == 34) {
            // A count of 0 stops the parts at step 34. Steps 35-68 only expire the frame table
            // until the move ends at 69.
            setPartCount((byte) 0, 0);
            playMusic((byte) 1);
          }
          incStep((byte) 0);
          break;
        }
        setPose((byte) 0, (byte) 0);
        finishSpecial();
        break;
      case 1:
        if (getStep((byte) 1) < 65) {
          if (getStep((byte) 1) == 0) {
            setValueA((byte) 1, 2);
            setValueA(getOppSlot((byte) 1), 4);
            setPose(getOppSlot((byte) 1), (byte) 13);
          } else if (getStep((byte) 1) == 4) {
            setValueA((byte) 1, 12);
            setGridRow((byte) 1, 0, 13, offsetX((byte) 1, 20), getRowOffset((byte) 1, -32));
            setGridRow((byte) 1, 1, 18, offsetX((byte) 1, 14), getRowOffset((byte) 1, -36));
            setGridRow((byte) 1, 2, 18, offsetX((byte) 1, 31), getRowOffset((byte) 1, -31));
            setGridRow((byte) 1, 3, 18, offsetX((byte) 1, 27), getRowOffset((byte) 1, -39));
            setTally((byte) 1, -14);
          } else if (getStep((byte) 1) < 15) {
            // gap / 10 per step over steps 5-14 carries parts 1-3 roughly across the distance
            // between the slots. A gap under 10 adds nothing, and slots closer than 17 make the
            // step negative.
            int gap = Math.abs(getCurPos((byte) 1) - getCurPos(getOppSlot((byte) 1))) - 26;
            addTally((byte) 1, 3);
            for (int i1 = 1; i1 < 4; i1++) {
              addPartFacing((byte) 1, i1, 1, gap / 10);
              addGridCell((byte) 1, i1, 2, getTally((byte) 1));
              // From step 12 on, parts 1-3 switch to frame 21 for the rest of the flight.
              if (getStep((byte) 1) > 11) {
                setGridCell((byte) 1, i1, 0, 21);
              }
            }
          } else if (getStep((byte) 1) == 15) {
            // filledSlots is reused to hold the gap between the two slots minus 26. Steps 16-25
            // read it, so nothing else may write it during that window.
            filledSlots = Math.abs(getCurPos((byte) 1) - getCurPos(getOppSlot((byte) 1))) - 26;
            setValueA(getOppSlot((byte) 1), 6);
            setValueA((byte) 1, 0);
            setGridRow((byte) 1, 0, 19, getCurPos(getOppSlot((byte) 1)), 158);
          } else if (getStep((byte) 1) < 26) {
            // Ten steps of filledSlots / 10 cover about the stored gap in each axis. A gap of 95
            // moves 9 per step, 90 in total.
            addPosition((byte) 1, filledSlots / 10, -filledSlots / 10);
            if (getValue((byte) 1) == 0) {
              setValueA((byte) 1, 2);
            } else if (getValue((byte) 1) == 2) {
              setValueA((byte) 1, 8);
            } else {
              setValueA((byte) 1, 0);
            }
          } else if (getStep((byte) 1) == 30) {
            shiftX(getOppSlot((byte) 1), 300);
            setValueA((byte) 1, 12);
            setGridRow((byte) 1, 1, 14, offsetX((byte) 1, 20), 142);
            playMusic((byte) 1);
          }
          incStep((byte) 1);
          break;
        }
        resetAll((byte) 1);
        setPose((byte) 1, (byte) 0);
        finishSpecial();
        break;
      case 2:
        if (getStep((byte) 2) < 79) {
          // This is decided again every step from activeSlot, so it follows a change during the
          // move.
          if (activeSlot == 2) {
            drawPlayerFirst = true;
          } else {
            drawPlayerFirst = false;
          }
          if (getStep((byte) 2) == 0) {
            setValueA((byte) 2, 13);
            setTarget((byte) 2, -1, 1);
            setValueA(getOppSlot((byte) 2), 4);
            setPose(getOppSlot((byte) 2), (byte) 13);
            setGridRow((byte) 2, 0, 18, offsetX(getOppSlot((byte) 2), 18), 140);
            setGridRow((byte) 2, 1, 19, offsetX(getOppSlot((byte) 2), -10), 140);
          } else if (getStep((byte) 2) >= 6) {
            if (getStep((byte) 2) == 6) {
              setValueA((byte) 2, 12);
              setTarget((byte) 2, 8, -8);
              setPose(getOppSlot((byte) 2), (byte) 13);
              shiftX(getOppSlot((byte) 2), 400);
              setGridRow((byte) 2, 0, 5, getCurPos(getOppSlot((byte) 2)), 140);
            } else if (getStep((byte) 2) < 14) {
              // Steps 7-13 raise part 0 by 4 each, 28 in total, from y 140 to 112.
              addGridCell((byte) 2, 0, 2, -4);
            } else if (getStep((byte) 2) == 14) {
              setRecord(0, 0, getOffsetX((byte) 2, -9), 108, !isSlotFlag((byte) 2));
              setRecord(1, 0, getOffsetX((byte) 2, 13), 110, isSlotFlag((byte) 2));
            } else if (getStep((byte) 2) == 16) {
              setRecord(2, 0, getOffsetX((byte) 2, -10), 115, !isSlotFlag((byte) 2));
              setRecord(3, 0, getOffsetX((byte) 2, 12), 113, isSlotFlag((byte) 2));
            } else if (getStep((byte) 2) == 18) {
              setRecord(4, 0, getOffsetX((byte) 2, -9), 111, !isSlotFlag((byte) 2));
            } else if (getStep((byte) 2) == 19) {
              setRecord(5, 0, getOffsetX((byte) 2, -7), 120, !isSlotFlag((byte) 2));
              setRecord(6, 0, getOffsetX((byte) 2, 11), 121, isSlotFlag((byte) 2));
            } else if (getStep((byte) 2) == 21) {
              setRecord(7, 0, getOffsetX((byte) 2, -9), 128, !isSlotFlag((byte) 2));
              setRecord(8, 0, getOffsetX((byte) 2, 13), 109, isSlotFlag((byte) 2));
            } else if (getStep((byte) 2) == 23) {
              setRecord(9, 0, getOffsetX((byte) 2, 12), 131, isSlotFlag((byte) 2));
            } else if (getStep((byte) 2) == 25) {
              setRecord(10, 0, getOffsetX((byte) 2, -10), 131, !isSlotFlag((byte) 2));
              setRecord(11, 0, getOffsetX((byte) 2, 12), 128, isSlotFlag((byte) 2));
              setRecord(12, 0, getOffsetX((byte) 2, -9), 108, !isSlotFlag((byte) 2));
            } else if (getStep((byte) 2) == 27) {
              setRecord(13, 0, getOffsetX((byte) 2, -9), 118, !isSlotFlag((byte) 2));
              setRecord(14, 0, getOffsetX((byte) 2, 13), 105, isSlotFlag((byte) 2));
            } else if (getStep((byte) 2) == 28) {
              setRecord(15, 0, getOffsetX((byte) 2, -9), 130, !isSlotFlag((byte) 2));
              setRecord(16, 0, getOffsetX((byte) 2, 11), 118, isSlotFlag((byte) 2));
            } else if (getStep((byte) 2) == 30) {
              // Steps 30-39 toggle the part count between 0 and 1, so part 0 blinks before it is
              // cleared.
              setPartCount((byte) 2, 0);
            } else if (getStep((byte) 2) == 31) {
              setPartCount((byte) 2, 1);
            } else if (getStep((byte) 2) == 34) {
              setPartCount((byte) 2, 0);
            } else if (getStep((byte) 2) == 35) {
              setPartCount((byte) 2, 1);
            } else if (getStep((byte) 2) == 37) {
              setPartCount((byte) 2, 0);
            } else if (getStep((byte) 2) == 38) {
              setPartCount((byte) 2, 1);
            } else if (getStep((byte) 2) == 39) {
              setPartCount((byte) 2, 0);
            } else if (getStep((byte) 2) == 44) {
              setValueA((byte) 2, 13);
              setTarget((byte) 2, -1, 1);
              playMusic((byte) 1);
            }
          }
          // Runs on every step of the move, before the frame table expires.
          setSlotUsed((byte) 2);
          incStep((byte) 2);
          break;
        }
        setValueA((byte) 2, 0);
        setPose((byte) 2, (byte) 0);
        finishSpecial();
        break;
      case 3:
        if (getStep((byte) 3) < 70) {
          // The opponent's pose is reapplied on every step, not only at step 0.
          setPose(getOppSlot((byte) 3), (byte) 13);
          if (getStep((byte) 3) == 0) {
            setValueA((byte) 3, 13);
            setValueA(getOppSlot((byte) 3), 4);
            setTarget((byte) 3, -5, 5);
          } else if (getStep((byte) 3) == 3) {
            configureSlot3();
            // Paired with the -5 at step 4, so the camera dips for one step and returns. Changing
            // either amount leaves cameraY2 offset after the move.
            cameraY2 += 5;
            shiftX(getOppSlot((byte) 3), -30);
          } else if (getStep((byte) 3) == 4) {
            cameraY2 -= 5;
            setValueA(getOppSlot((byte) 3), 6);
          } else if (getStep((byte) 3) == 5) {
            playSetupSteps();
            shiftX(getOppSlot((byte) 3), 5);
          } else if (getStep((byte) 3) == 6) {
            shiftX(getOppSlot((byte) 3), 5);
          } else if (getStep((byte) 3) == 7) {
            shiftX(getOppSlot((byte) 3), 300);
            playFinalSteps();
            setRecord(0, 0, getOffsetX((byte) 3, -3), 118, !isSlotFlag((byte) 3));
            setRecord(1, 0, getOffsetX((byte) 3, 2), 123, !isSlotFlag((byte) 3));
            setRecord(2, 0, getOffsetX((byte) 3, -5), 122, !isSlotFlag((byte) 3));
            setRecord(3, 0, getOffsetX((byte) 3, 6), 116, isSlotFlag((byte) 3));
          } else if (getStep((byte) 3) == 12) {
            // The count goes back to 1 at steps 12, 18, 24 and 30; step 35 clears it.
            setPartCount((byte) 3, 1);
          } else if (getStep((byte) 3) == 13) {
            playFinalSteps();
            if (isSlotFlag((byte) 3)) {
              // With the flag set, the records sit around cameraX + 176, otherwise around cameraX,
              // spread by a few pixels.
              setRecord(4, 0, cameraX + 176 - 2, 116, !isSlotFlag((byte) 3));
              setRecord(5, 0, cameraX + 176 + 4, 119, !isSlotFlag((byte) 3));
              setRecord(6, 0, cameraX + 176, 124, !isSlotFlag((byte) 3));
            } else {
              setRecord(4, 0, cameraX + 2, 126, !isSlotFlag((byte) 3));
              setRecord(5, 0, cameraX - 4, 119, !isSlotFlag((byte) 3));
              setRecord(6, 0, cameraX, 124, !isSlotFlag((byte) 3));
            }
          } else if (getStep((byte) 3) == 18) {
            setPartCount((byte) 3, 1);
          } else if (getStep((byte) 3) == 19) {
            playFinalSteps();
            setRecord(7, 0, isSlotFlag((byte) 3) ? cameraX + 176 - 3 : cameraX + 3, 119, !isSlotFlag((byte) 3));
            setRecord(8, 0, isSlotFlag((byte) 3) ? cameraX + 176 + 2 : cameraX - 2, 127, !isSlotFlag((byte) 3));
            setRecord(9, 0, isSlotFlag((byte) 3) ? cameraX + 176 : cameraX, 121, !isSlotFlag((byte) 3));
          } else if (getStep((byte) 3) == 24) {
            setPartCount((byte) 3, 1);
          } else if (getStep((byte) 3) == 25) {
            playFinalSteps();
            setRecord(10, 0, isSlotFlag((byte) 3) ? cameraX + 176 - 1 : cameraX + 1, 125, !isSlotFlag((byte) 3));
            setRecord(11, 0, isSlotFlag((byte) 3) ? cameraX + 176 + 3 : cameraX - 3, 119, !isSlotFlag((byte) 3));
            setRecord(12, 0, isSlotFlag((byte) 3) ? cameraX + 176 : cameraX, 117, !isSlotFlag((byte) 3));
          } else if (getStep((byte) 3) == 30) {
            setPartCount((byte) 3, 1);
          } else if (getStep((byte) 3) == 35) {
            setPartCount((byte) 3, 0);
            setValueA((byte) 3, 15);
            playMusic((byte) 1);
          }
          setSlotUsed((byte) 3);
          incStep((byte) 3);
          break;
        }
        resetAll((byte) 3);
        setPose((byte) 3, (byte) 0);
        finishSpecial();
        break;
      case 4:
        if (getStep((byte) 4) < 58) {
          if (getStep((byte) 4) == 0) {
            setValueA((byte) 4, 0);
            setValueA(getOppSlot((byte) 4), 4);
            setPose(getOppSlot((byte) 4), (byte) 13);
            setGridRow((byte) 4, 0, 20, offsetX((byte) 4, -6), getRowOffset((byte) 4, -40));
          } else if (getStep((byte) 4) == 1) {
            setGridRow((byte) 4, 0, 19, offsetX((byte) 4, -4), getRowOffset((byte) 4, -39));
            startFlash(16777215);
          } else if (getStep((byte) 4) == 2) {
            // Clears the flash started one step earlier, so it lasts a single step.
            bonusActive = false;
            setGridRow((byte) 4, 0, 20, offsetX((byte) 4, -6), getRowOffset((byte) 4, -40));
          } else if (getStep((byte) 4) == 3) {
            setPose(getOppSlot((byte) 4), (byte) 13);
            setGridRow((byte) 4, 0, 21, getTarget(getOppSlot((byte) 4)), 144);
            shiftX(getOppSlot((byte) 4), 300);
          } else if (getStep((byte) 4) >= 15) {
            if (getStep((byte) 4) == 15) {
              setGridRow((byte) 4, 0, 22, getTarget(getOppSlot((byte) 4)), 162);
              setPartCount((byte) 4, 19);
              // Each x array is followed by a y array of the same length. Keep the pairs matched
              // when editing.
              scatterParts(new int[]{0, -3, 4, -8, 2, -6, -1}, new int[]{-46, -38, -24, -36, -32, -37, -12},
                  new int[]{-9, 6, -8, -11, -10, -2}, new int[]{-30, -24, -20, -24, -18, -28},
                  new int[]{-13, -8, 14, 7}, new int[]{-13, -19, -12, -17});
            } else if (getStep((byte) 4) == 16) {
              scatterParts(new int[]{0, -4, 6, -10, 0}, new int[]{-33, -28, -26, -24, -18},
                  new int[]{-10, 7, 9, -10, -12}, new int[]{-20, -14, -16, -12, -10},
                  new int[]{-15, -10, 16, 9, 0}, new int[]{-10, -15, -12, -14, -20});
            } else if (getStep((byte) 4) == 17) {
              setGridCell((byte) 4, 0, 0, 23);
              setGridCell((byte) 4, 0, 2, 165);
              scatterParts(new int[]{0, -4, 6}, new int[]{-20, -17, -15}, new int[]{-11, 8, 10, -12, -14, 0},
                  new int[]{-16, -14, -10, -12, -9, -6}, new int[]{-16, -12, 17, 11, 0, 9, -8},
                  new int[]{-3, -15, -6, -10, -14, -5, -9});
            } else if (getStep((byte) 4) == 18) {
              scatterParts(new int[]{0}, new int[]{-7}, new int[]{-12, 9, 11, -13, -15, 0, 13},
                  new int[]{-6, -5, -4, 0, -4, 0, -4}, new int[]{-19, -15, 20, 14, 0, 11, -12, 10},
                  new int[]{-4, 0, -2, -1, 1, 1, 0, -3});
            } else if (getStep((byte) 4) == 23) {
              setGridRow((byte) 4, 17, 26, offsetX((byte) 4, 20), 133);
              // Placing part 17 and then lowering the count from 19 to 18 leaves index 17 as the
              // last part in use.
              setPartCount((byte) 4, 18);
              playMusic((byte) 1);
            }
          }
          if (getStep((byte) 4) > 3) {
            // From step 4, valueA is 1 for steps where step % 6 is 0-2 and 0 otherwise, three
            // steps each.
            if (getStep((byte) 4) % 6 < 3) {
              setValueA((byte) 4, 1);
            } else {
              setValueA((byte) 4, 0);
            }
            applyFrame((byte) 4, getValue((byte) 4));
          }
          incStep((byte) 4);
          break;
        }
        setPose((byte) 4, (byte) 0);
        finishSpecial();
        break;
      case 5:
        if (getStep((byte) 5) < 84) {
          // All four arrays are indexed per part and must hold 7 entries, matching setPartCount(7)
          // and the loops below.
          int[] startX = {20, 23, 18, 19, 25, 22, 21};
          int[] startY = {80, 63, 50, 36, 20, 5, -9};
          int[] endX = {-15, -7, -11, -4, -10, -18, -7};
          int[] endY = {53, 47, 39, 29, 20, 13, 5};
          if (getStep((byte) 5) == 0) {
            setValueA((byte) 5, 10);
            setValueA(getOppSlot((byte) 5), 4);
            setPose(getOppSlot((byte) 5), (byte) 13);
            setTarget((byte) 5, 7, -7);
            setPartCount((byte) 5, 7);
            for (int i = 0; i < 7; i++) {
              setGridRow((byte) 5, i, 17, isSlotFlag((byte) 5) ? cameraX + startX[i] : cameraX + 176 - startX[i], 168 - startY[i]);
            }
          } else if (getStep((byte) 5) < 17) {
            int targetX = getCurPos(getOppSlot((byte) 5));
            for (int i = 0; i < 7; i++) {
              // Each step recomputes x from the start point and divides the full distance by 17
              // minus the step. The divisor runs from 16 down to 1 over steps 1-16, so it never
              // reaches zero, and the move speeds up toward the end. With 160 pixels to cover, x
              // is 10 in at step 1, 16 at step 7, 80 at step 15 and the full 160 at step 16.
              setGridCell((byte) 5, i, 1,
                  isSlotFlag((byte) 5) ? cameraX + startX[i] + (targetX - cameraX - startX[i]) / (17 - getStep((byte) 5))
                  : cameraX + 176 - startX[i] - (176 - startX[i] - targetX + cameraX) / (17 - getStep((byte) 5)));
              // Integer division drops the remainder, so the y drift falls short. For part 0, (80
              // - 53) / 16 is 1, which gives 16 pixels over 16 steps instead of 27; the
              // assignments at step 16 put every part on its exact end point.
              addGridCell((byte) 5, i, 2, -(endY[i] - startY[i]) / 16);
              if (getStep((byte) 5) == 16) {
                setGridCell((byte) 5, i, 2, 168 - endY[i]);
                // Overrides the x and y set above on the final step.
                setGridCell((byte) 5, i, 1, isSlotFlag((byte) 5) ? targetX + endX[i] : targetX - endX[i]);
              }
            }
          } else if (getStep((byte) 5) < 34) {
            if (getStep((byte) 5) == 19) {
              setRecord(0, 0, getOffsetX((byte) 5, -5), 128, !isSlotFlag((byte) 5));
            } else if (getStep((byte) 5) == 20) {
              setRecord(1, 0, getOffsetX((byte) 5, -7), 144, !isSlotFlag((byte) 5));
              setRecord(2, 0, getOffsetX((byte) 5, 6), 136, isSlotFlag((byte) 5));
            } else if (getStep((byte) 5) == 22) {
              setRecord(3, 0, getOffsetX((byte) 5, -8), 153, !isSlotFlag((byte) 5));
              setRecord(4, 0, getOffsetX((byte) 5, -3), 158, isSlotFlag((byte) 5));
            } else if (getStep((byte) 5) == 25) {
              setRecord(5, 0, getOffsetX((byte) 5, -10), 134, !isSlotFlag((byte) 5));
              setRecord(6, 0, getOffsetX((byte) 5, 6), 148, isSlotFlag((byte) 5));
              setRecord(7, 0, getOffsetX((byte) 5, 3), 127, isSlotFlag((byte) 5));
            } else if (getStep((byte) 5) == 27) {
              setRecord(8, 0, getOffsetX((byte) 5, -8), 133, !isSlotFlag((byte) 5));
              setRecord(9, 0, getOffsetX((byte) 5, 7), 143, isSlotFlag((byte) 5));
            } else if (getStep((byte) 5) == 29) {
              setRecord(10, 0, getOffsetX((byte) 5, -9), 136, !isSlotFlag((byte) 5));
              setRecord(11, 0, getOffsetX((byte) 5, 7), 158, isSlotFlag((byte) 5));
            } else if (getStep((byte) 5) == 31) {
              setRecord(12, 0, getOffsetX((byte) 5, -8), 129, !isSlotFlag((byte) 5));
              setRecord(13, 0, getOffsetX((byte) 5, 2), 143, isSlotFlag((byte) 5));
              setRecord(14, 0, getOffsetX((byte) 5, -6), 158, !isSlotFlag((byte) 5));
            } else if (getStep((byte) 5) == 33) {
              setRecord(15, 0, getOffsetX((byte) 5, -12), 128, !isSlotFlag((byte) 5));
              setRecord(16, 0, getOffsetX((byte) 5, 6), 138, isSlotFlag((byte) 5));
              setRecord(17, 0, getOffsetX((byte) 5, -9), 158, !isSlotFlag((byte) 5));
            }
          } else if (getStep((byte) 5) == 34) {
            // Steps 34-44 toggle the count between 0 and 7, so the parts blink before they are
            // cleared.
            setPartCount((byte) 5, 0);
          } else if (getStep((byte) 5) == 35) {
            setPartCount((byte) 5, 7);
          } else if (getStep((byte) 5) == 38) {
            setPartCount((byte) 5, 0);
            shiftX(getOppSlot((byte) 5), 300);
          } else if (getStep((byte) 5) == 39) {
            setPartCount((byte) 5, 7);
          } else if (getStep((byte) 5) == 41) {
            setPartCount((byte) 5, 0);
          } else if (getStep((byte) 5) == 42) {
            setPartCount((byte) 5, 7);
          } else if (getStep((byte) 5) == 44) {
            setPartCount((byte) 5, 0);
          } else if (getStep((byte) 5) == 49) {
            setValueA((byte) 5, 0);
            playMusic((byte) 1);
          } else if (getStep((byte) 5) > 49) {
            if (getStep((byte) 5) < 60) {
              // Steps 50-59 move slot 5 back 4 per step, 40 in total. The ±1 below alternates
              // every three steps on top of that and runs until step 83.
              shiftX((byte) 5, -4);
            }
            if (getStep((byte) 5) % 6 < 3) {
              setValueA((byte) 5, 0);
              shiftX((byte) 5, 1);
            } else {
              setValueA((byte) 5, 1);
              shiftX((byte) 5, -1);
            }
            applyFrame((byte) 5, getValue((byte) 5));
          }
          setSlotUsed((byte) 5);
          incStep((byte) 5);
          break;
        }
        setValueA((byte) 5, 0);
        setPose((byte) 5, (byte) 0);
        finishSpecial();
        break;
      case 6:
        if (getStep((byte) 6) < 71) {
          // All four arrays hold 20 entries, matching setPartCount(20) and the loops.
          int[] startX = {30, 89, 120, 72, 44, 22, 77, 96, 60, 10, 110, 100, 60, 54, 40, 102, 12, 30, 82, 66};
          int[] startY = {130, 132, 120, 94, 84, 40, 60, 48, 30, 84, 76, 40, 60, 56, 24, 72, 98, 52, 102, 66};
          int[] endX = {-16, 9, -8, 0, 14, -10, 2, -8, 6, 12, -14, 6, -4, -15, 16, 0, 12, -4, -8, 14};
          int[] endY = {43, 57, 19, 56, 55, 52, 50, 46, 40, 38, 34, 32, 28, 26, 22, 16, 12, 8, 4, 7};
          // targetX is read on every step, so the positions set at steps 5 and 12 follow the
          // opponent's current target.
          int targetX = getTarget(getOppSlot((byte) 6));
          if (getStep((byte) 6) == 0) {
            setValueA((byte) 6, 10);
            setValueA(getOppSlot((byte) 6), 4);
            setPose(getOppSlot((byte) 6), (byte) 13);
          } else if (getStep((byte) 6) < 5) {
            // Steps 1-4 move slot 6 back 28 in total before the parts appear at step 5.
            shiftX((byte) 6, -7);
          } else if (getStep((byte) 6) == 5) {
            setPartCount((byte) 6, 20);
            for (int i1 = 0; i1 < 20; i1++) {
              setGridCell((byte) 6, i1, 2, 168 - startY[i1]);
              setGridCell((byte) 6, i1, 1, isSlotFlag((byte) 6) ? targetX - startX[i1] : targetX + startX[i1]);
              if (i1 % 2 == 0) {
                setGridCell((byte) 6, i1, 0, 12);
              } else {
                setGridCell((byte) 6, i1, 0, 11);
              }
            }
          } else if (getStep((byte) 6) < 28) {
            for (int i1 = 0; i1 < 20; i1++) {
              // The frame swaps with step parity, so neighbouring parts always show opposite
              // frames.
              if (getStep((byte) 6) % 2 == 0) {
                if (i1 % 2 == 0) {
                  setGridCell((byte) 6, i1, 0, 11);
                } else {
                  setGridCell((byte) 6, i1, 0, 12);
                }
              } else if (i1 % 2 == 0) {
                setGridCell((byte) 6, i1, 0, 12);
              } else {
                setGridCell((byte) 6, i1, 0, 11);
              }
              if (getStep((byte) 6) < 12) {
                if (isSlotFlag((byte) 6)) {
                  // Steps 6-11 move each part by a sixth of its distance, and truncation leaves
                  // them short. Part 0 moves (30 - (-16)) / 6 = 7 per step, 42 instead of 46; step
                  // 12 then sets each part's final position directly.
                  addGridCell((byte) 6, i1, 1, (startX[i1] - endX[i1]) / 6);
                } else {
                  addGridCell((byte) 6, i1, 1, -(startX[i1] - endX[i1]) / 6);
                }
                addGridCell((byte) 6, i1, 2, (startY[i1] - endY[i1]) / 6);
              }
            }
            // This runs after the frame loop of the same step, which no longer moves parts once
            // the step is 12.
            if (getStep((byte) 6) == 12) {
              setRecord(0, 0, getOffsetX((byte) 6, -8), 138, !isSlotFlag((byte) 6));
              for (int i1 = 0; i1 < 20; i1++) {
                setGridCell((byte) 6, i1, 1, isSlotFlag((byte) 6) ? targetX - endX[i1] : targetX + endX[i1]);
                setGridCell((byte) 6, i1, 2, 168 - endY[i1]);
              }
            } else if (getStep((byte) 6) == 13) {
              setRecord(1, 0, getOffsetX((byte) 6, -10), 128, !isSlotFlag((byte) 6));
              setRecord(2, 0, getOffsetX((byte) 6, 5), 113, isSlotFlag((byte) 6));
            } else if (getStep((byte) 6) == 15) {
              setRecord(3, 0, getOffsetX((byte) 6, -6), 138, !isSlotFlag((byte) 6));
              setRecord(4, 0, getOffsetX((byte) 6, 9), 123, isSlotFlag((byte) 6));
            } else if (getStep((byte) 6) == 16) {
              setRecord(5, 0, getOffsetX((byte) 6, -9), 161, !isSlotFlag((byte) 6));
            } else if (getStep((byte) 6) == 17) {
              setRecord(6, 0, getOffsetX((byte) 6, 9), 128, isSlotFlag((byte) 6));
            } else if (getStep((byte) 6) == 19) {
              setRecord(7, 0, getOffsetX((byte) 6, -6), 148, !isSlotFlag((byte) 6));
              setRecord(8, 0, getOffsetX((byte) 6, 9), 118, isSlotFlag((byte) 6));
              setRecord(9, 0, getOffsetX((byte) 6, 0), 135, !isSlotFlag((byte) 6));
            } else if (getStep((byte) 6) == 21) {
              setRecord(10, 0, getOffsetX((byte) 6, -9), 119, !isSlotFlag((byte) 6));
            } else if (getStep((byte) 6) == 23) {
              setRecord(11, 0, getOffsetX((byte) 6, 7), 154, isSlotFlag((byte) 6));
              setRecord(12, 0, getOffsetX((byte) 6, -18), 136, !isSlotFlag((byte) 6));
            } else if (getStep((byte) 6) == 24) {
              setRecord(13, 0, getOffsetX((byte) 6, 12), 131, isSlotFlag((byte) 6));
              setRecord(14, 0, getOffsetX((byte) 6, -6), 121, !isSlotFlag((byte) 6));
            }
          } else if (getStep((byte) 6) == 28) {
            // Steps 28-36 toggle the count between 0 and 20 before the parts are cleared.
            setPartCount((byte) 6, 0);
            shiftX(getOppSlot((byte) 6), 300);
          } else if (getStep((byte) 6) == 29) {
            setPartCount((byte) 6, 20);
          } else if (getStep((byte) 6) == 31) {
            setPartCount((byte) 6, 0);
          } else if (getStep((byte) 6) == 32) {
            setPartCount((byte) 6, 20);
          } else if (getStep((byte) 6) == 34) {
            setPartCount((byte) 6, 0);
          } else if (getStep((byte) 6) == 35) {
            setPartCount((byte) 6, 20);
          } else if (getStep((byte) 6) == 36) {
            setPartCount((byte) 6, 0);
            playMusic((byte) 1);
          }
          incStep((byte) 6);
          break;
        }
        setPose((byte) 6, (byte) 0);
        finishSpecial();
        break;
      default:
        break;
    }
  }

/**
 * Two fighters share this canvas. Every per-slot helper sends a slot equal to activeSlot to one
 * field set (phase, actionOfB, animTick, baseX/baseY, airborne, hudAlpha/difficulty2). Any other
 * slot goes to the second set (actionState, actionOfA, actionTimer, curX/energy2, enemyFacesRight,
 * hudLevel/killCount).
 */
  /**
   * Rows 1..n follow row 0, whose column 1 gives the base x, with y based at 168. The three groups
   * get 24, 16 and 12. Example: 2, 1 and 0 entries fill rows 1–2 and 3, and the count is 4. Each
   * ys array must be at least as long as its xs array.
   */
  void scatterParts(int[] xs1, int[] ys1, int[] xs2, int[] ys2, int[] xs3, int[] ys3) {
    int n1 = xs1.length;
    int n2 = xs2.length;
    int n3 = xs3.length;
    for (int i = 1; i < n1 + 1; i++) {
      setGridRow((byte) 4, i, 24, getGridCell((byte) 4, 0, 1) + xs1[i - 1], 168 + ys1[i - 1]);
    }
    for (int i = n1 + 1; i < n1 + n2 + 1; i++) {
      setGridRow((byte) 4, i, 16, getGridCell((byte) 4, 0, 1) + xs2[i - n1 - 1], 168 + ys2[i - n1 - 1]);
    }
    for (int i = n1 + n2 + 1; i < n1 + n2 + n3 + 1; i++) {
      setGridRow((byte) 4, i, 12, getGridCell((byte) 4, 0, 1) + xs3[i - n1 - n2 - 1], 168 + ys3[i - n1 - n2 - 1]);
    }
    setPartCount((byte) 4, n1 + n2 + n3 + 1);
  }
  
  void resetPlayer(byte slot) {

    setValueA(slot, 5);
    if (slot == 5) {
      setGridRow((byte) 5, 0, 2, offsetX(slot, 28), 138);
    }
  }
  
  /**
   * Each hit test compares one fighter's body box (setHitBox or setBounds) with the opponent's
   * part box from setOuterBounds. flagZ and hitB latch, so a contact registers once until they
   * are reset.
   */
  void checkCollisions() {
    // A fighter in state 11 with reaction 2 or 4 loses its part box, so it cannot register a hit
    // in that state.
    if ((actionOfB == 2 || actionOfB == 4) && phase == 11) {
      clearOuterBounds(activeSlot);
    }
    if ((actionOfA == 2 || actionOfA == 4) && actionState == 11) {
      clearOuterBounds(activeIdx);
    }
    
    if (overlaps(leftA,rightA,flashTick,bottomA, endY,boxWidth,boxHeight, bottomB)) {
    }
    
    if (overlaps(leftA,rightA,flashTick,bottomA, leftBoundOffset, outerRightB ,leftBoundHeight,outerBottomB) &&!flagZ) {
      flagZ=true;
      isRecording = true;
      // In state 10, updateA increments airCountA for each contact absorbed. Once it exceeds 4,
      // the sixth contact switches to state 20 and clears the latch, so updateA skips it.
      if (actionState==10&&airCountA>4) {
        avoidObstacle(activeSlot);
        flashStage=0;
        cursorY=0;
        airCountA=0;
        actionTimer=0;
        actionState=20;
        isRecording= false;
      } else if (actionState!=10||(hudAlpha==3&&phase!=8&&(activeSlot!=4||phase!=7))) {
        if (battleMode!=1&&actionOfA!=3) {
          // Damage equals the attacker's speed from setDirAndSpeed. Unlike the mirrored test
          // below, battleMode 1 also skips it.
          enemyHealth-=difficulty2;
        }
        if (actionOfA==1&&actionState==11&&hudAlpha!=3) {
          actionOfA=2;
        }else if ((actionState!=1&&(activeIdx!=3||actionState!=6))||hudAlpha==3) {
          actionOfA=hudAlpha;
        }else {
          actionOfA=2;
        }
        if (!blockedB) {
        enemyHitCount = 0; }
        actionState = 11;
        actionTimer = 0;
        airCountA = 0;
        
      }
    }

    if (overlaps(endY,boxWidth,boxHeight, bottomB, cameraY, leftBoundX,outerTopA, outerBottomA) && !hitB) {
        hitB = true;
        flagB4 = true;
      
      if (phase==10&&airCountB>4) {
        avoidObstacle(activeIdx);
        flashStage=0;
        cursorX=0;
        airCountB=0;
        animTick=0;
        phase=20;
        flagB4=false;
      } else if (phase!=10||(hudLevel==3&&actionState!=8&&(activeIdx!=4||actionState!=7))){
      if (actionOfB != 3) {
        energy-=killCount;
      }
      if (phase==11&&actionOfB==1&&hudLevel!=3) {
        actionOfB=2;
      }else if ((phase!=1&&(activeSlot!=3||phase!=6))||hudLevel==3) {
        actionOfB=hudLevel;
      }else {
        actionOfB=2;
      }
      if (!flagA4) {
        pendingA = 0; }
      phase = 11;
      animTick = 0;
      airCountB = 0;
      }
    }
  }
  
  void updateA() {
    // Runs for a contact latched in checkCollisions that did not become a hit. The effect goes 8
    // px ahead of activeIdx in its facing and 18 px above its row, and the fighter is pushed back.
    if ((actionState == 10) && isRecording&&((actionOfA!=3)||(phase==8))) {
      flashStage=0;
      updateFacing();

      if (flagA6) {
        bulletCount = getTarget(activeIdx) +8  - cameraX;
      } else {
        bulletCount = getTarget(activeIdx) -8 - cameraX;
      }
      flashY = getRow(activeIdx) - 18;

        isRecording = false;
        
        avoidObstacle(activeIdx);
        airCountA++;
    }
    if (actionState == 11 && (phase != 9)) {
      if (isRecording&&(actionOfA!=3)) {
        isRecording = false;
        // Order matters: the effect is placed at the overlap midpoint and recorded, then
        // centerCamera may replace it when both fighters were hit together.
        activateHitBox(activeSlot);
        setRecord(0, 0, bulletCount + cameraX, flashY, flagA6);
        centerCamera();
        actionTimer = 0;
      }
      airCountA = 0;
      // Checked after the damage from checkCollisions; health at or below zero forces reaction 4.
      if (enemyHealth <= 0) {
        actionOfA = 4;
      }
      resetPending(activeIdx);
      stepPlayer(activeIdx);
    }
  }

  void updateB() {
    if ((phase == 10 && flagB4)&&((actionOfB!=3)||(actionState==8))) {
      flashStage=0;
      updateFacing();
      if (airborne) {
        bulletCount = getTarget(activeSlot) +8 - cameraX;
      } else {
        bulletCount = getTarget(activeSlot)-8 - cameraX;
      }
      flashY = getRow(activeSlot) - 18;
      
        flagB4 = false;
        avoidObstacle(activeSlot);
        airCountB++;
    }
    if (phase == 11&& (actionState != 9)) {
      if (flagB4&&(actionOfB!=3)) {
        flagB4 = false;
        
        activateHitBox(activeIdx);
        setRecord(0, 0, bulletCount + cameraX, flashY, airborne);
        centerCamera();
        animTick = 0;
      }
      airCountB = 0;
      if (energy <= 0) {
        actionOfB = 4;
      }
      resetPending(activeSlot);
      stepPlayer(activeSlot);
    }
  }

  /**
   * Acts only when both fighters are in state 11. The effect moves to the midpoint between them,
   * and zeroing counter drops the record setRecord just wrote. Example: baseX 100, curX 160 and
   * cameraX 40 give 100 + 30 - 40 = 90; y is the midpoint minus 25.
   */
  void centerCamera() {
    if ((phase == 11) && (actionState == 11)) {
      
      
      counter = 0;
      dirty = true;
       
      bulletCount= (baseX<curX?baseX:curX)+Math.abs(baseX-curX)/2-cameraX;
      flashY=(baseY<energy2?baseY:energy2)+Math.abs(baseY-energy2)/2-25;
      
    }
  }
  
  // At the stage edge the other fighter is pushed back instead of this one.
  void avoidObstacle(byte slot) {
    
    // Either blocked flag skips the edge push and falls through to moving the slot itself.
    if (((getCurPos(slot) <= -166 && isSlotFlag(slot)) || (getCurPos(slot) >= 342 && !isSlotFlag(slot)))
       && !flagA4 && !blockedB) {
      
       if (isSlotFlag(getOppSlot(slot))) {
          moveScene(getOppSlot(slot), -8);
        } else {
          moveScene(getOppSlot(slot), 8);
        }
      } else if (getState(getOppSlot(slot)) != 3) {
          addPosition(slot, -8, 8);
      }

  }
  
  /**
   * While the opponent is still mid-move, the slot takes the opponent's direction byte as its
   * state (hudLevel for activeSlot, hudAlpha otherwise).
   */
  void applyNextTurn(byte slot) {
    if (isActive(getOppSlot(slot))) {
      byte next = (activeSlot == slot) ? hudLevel : hudAlpha;
      if (activeSlot == slot) {
        actionOfB = next;
      } else {
        actionOfA = next;
      }
    }
  }
  void setPosY(byte slot, int y) {
    if (slot == activeSlot) {
      baseY = y;
    } else {
      energy2 = y;
    }
  }
  void clearPending2(byte slot) {
    if (slot == activeSlot) {
      cooldown = 0;
    } else {
      attackPower = 0;
    }
  }
  
  void stepPlayer(byte slot) {
    if (activeSlot == slot) {
      pendingA  = 0;
    } else {
      enemyHitCount  = 0;
    }
    switch (getState(slot)) {
    case 0:
      // Steps 0–3 hold frame 4, with a pushback on step 0. Step 4 returns to idle with frame 0.
      if (getStep(slot) < 4) {
        if (getStep(slot) == 0) {
          setValueA(slot, 4);
          avoidObstacle(slot);
        }
        if (slot == 4) {
          setDirAndSpeed((byte) 4, (byte) -10, 10);
          setSlotUsed((byte) 4);
        }
      } else {
        applyNextTurn(slot);
        setPose(slot, (byte) 0);
        clearPending2(slot);
        setValueA(slot, 0);
        applyFrame(slot, 0);
      }
      clearBounds(slot);
      incStep(slot);

      break;

    case 1:
      // tryJump keeps the step at 1 while in the air, so steps 2 and 3 count from landing: a 6 px
      // bounce to 162, then ground at 168. Step 6 ends the move.
      if (!tryJump(slot, -24, 3)) {
        if (getStep(slot) == 2) {
          setPosY(slot, 162);
        } else if (getStep(slot) == 3) {
          setPosY(slot, 168);
        } else if (getStep(slot) == 6) {
          applyNextTurn(slot);
          setPose(slot, (byte) 0);
          clearPending2(slot);
        }
        incStep(slot);
      }
      clearBounds(slot);
      break;
    case 2:
      if (!tryJump(slot, -18, 6)) {
        if (getStep(slot) == 2) {
          setPosY(slot, 162);
        } else if (getStep(slot) == 3) {
          setPosY(slot, 168);
        } else if (getStep(slot) == 6) {
          applyNextTurn(slot);
          setPose(slot, (byte) 0);
          clearPending2(slot);
        }
        incStep(slot);
      }
      clearBounds(slot);
      break;
    case 3:
      if ((((activeSlot == 0 || activeSlot == 1) && phase == 7)) || (((activeIdx == 0 || activeIdx == 1) && actionState == 7))) {
        setValueA(slot, 6);
      } else {
        setValueA(slot, 4);
      }
      
      // Facing is set opposite the opponent's, so the slot turns toward it.
      if (slot == activeSlot) {
        airborne = !flagA6;
      } else {
        flagA6 = !airborne;

      }
      if (!((activeSlot == 4 && phase == 7) || (activeIdx == 4 && actionState == 7))) {
        setPosY(slot, 168);
      }
      if (activeSlot == slot && !isActive(activeIdx)) {
        phase = 0;
        clearPending2(slot);
      }
      if (activeIdx == slot && !isActive(activeSlot)) {
        actionState = 0;
        clearPending2(slot);

      }
      clearBounds(slot);
      break;
    case 4:
      // Two bounces, to 156 and then 160, before settling at 168.
      if (!tryJump(slot, -24, 6)) {
        if (getStep(slot) == 2) {
          setPosY(slot, 156);
        } else if (getStep(slot) == 3) {
          setPosY(slot, 168);
        } else if (getStep(slot) == 4) {
          setPosY(slot, 160);
        } else if (getStep(slot) == 5) {
          setPosY(slot, 168);
          clearPending2(slot);
        }
        incStep(slot);
      }
      clearBounds(slot);

      clearOuterBounds(slot);
      try {
        // Each call in this state sleeps 160 ms on the calling thread.
        Thread.sleep(160);
      } catch (Exception ex) {
      }
      break;
    }
  }
  
  byte getState(byte slot) {
    return (activeSlot == slot) ? actionOfB : actionOfA;
  }
  void setDirAndSpeed(byte slot, byte dir, int speed) {
    if (activeSlot == slot) {
      difficulty2  = speed;
      hudAlpha = dir;
    } else {
      killCount= speed;
      hudLevel = dir;
    }
  }
   /**
    * Step 0 starts the jump once: it sets speed i, lifts 6 px and moves the step to 1. The tally
    * grows by 6 per call. Frame 4 shows while the tally is negative, frame 6 once falling. Returns
    * false only after landing, with the row snapped to 168.
    */
   boolean tryJump(byte slot, int i, int i1) {
    if (getStep(slot)==0) {
      setTally(slot,i);
      shiftX(slot, -6);
         setSkillFrame(slot, 1); 
    }
    if (getTally(slot) < 0) {
      setValueA(slot, 4);
    } else {
      setValueA(slot, 6);
    }
    shiftX(slot, getTally(slot));
    addTally(slot, 6);
    if (getRow(slot) >= 168) {setPosY(slot,168);
      return false;
    }
    addPosition(slot, -i1, i1);
    return true;
  }
  void addPending(byte slot, int i) {
    if ((activeSlot == slot) && actionState == 11) {
      attackPower += i;
    }
    if (activeIdx == slot && phase
         == 11) {
      cooldown += i;
    }
  }
  
  /**
   * Horizontal midpoint of the overlap between this slot's body box and the opponent's part box.
   * Example: body 10..40 and part 30..60 give 30 + (40 - 30) / 2 = 35.
   */
  int getCenterX(byte slot) {
    int i;
    int i1;
    if (activeSlot == slot) {
      if (airborne) {
        i =((leftA > leftBoundOffset)?leftA:leftBoundOffset);
        i1 =((rightA < outerRightB)?rightA:outerRightB);
      } else {
        i =((leftBoundOffset > leftA)?leftBoundOffset:leftA);
        i1 = ((outerRightB < rightA)?outerRightB:rightA);
      }
    } else if (flagA6) {
      i =((endY > cameraY)?endY:cameraY);
        i1 = ((boxWidth < leftBoundX)?boxWidth:leftBoundX);
    } else {
      i = ((cameraY > endY)?cameraY:endY);

        i1 = ((leftBoundX < boxWidth)?leftBoundX:boxWidth);
    }
        return i+(i1-i)/2;
  }
  /**
   * Vertical counterpart of getCenterX.
   */
  int getCenterY(byte slot) {
    int i;
    int i1;
    if (activeSlot == slot) {
      i=((leftBoundHeight > flashTick)?leftBoundHeight:flashTick);
      i1 = ((bottomA < outerBottomB)?bottomA:outerBottomB);
    } else {
      i = ((outerTopA > boxHeight)?outerTopA:boxHeight);

        i1 =((bottomB < outerBottomA)?bottomB:outerBottomA);

    }
    return i+(i1-i)/2;
  }
  
  /**
   * Measured from the opponent's x, using the opponent's facing flag.
   */
  int getOffsetX(byte slot, int offset) {
    if (activeSlot == slot) {
      if (flagA6) {
        return curX - offset;
      } else {
        return curX + offset;
      }
    } else if (airborne) {
      return baseX - offset;
    } else {
      return baseX + offset;
    }
  }
  int getAttackValue(byte slot) {
    return (activeSlot == slot) ? leftBoundHeight : outerTopA;
  }
  void setScore(byte slot, int score) {
    if (activeSlot == slot) {
      difficulty  = score;
    } else {
      comboStep  = score;
    }
  }
  void clearFlag(byte slot) {
    if (activeSlot == slot) {
      dirX  = 0;
    } else {
      dirY  = 0;
    }
  }
  void resetAll(byte slot) {
    setPartCount(slot, 0);
    resetPending(slot);
    clearBounds(slot);
    setValueA(slot, 1);
    setPose(slot, (byte) 0);
    clearPending2(slot);
  }
  int getStep(byte slot) {
    return (activeSlot == slot) ? animTick : actionTimer;
  }
  void incStep(byte slot) {
    if (activeSlot== slot) {
      animTick++;
    } else {
      actionTimer++;
    }
  }
  void setSkillFrame(byte slot, int anim) {
    if (activeSlot== slot) {
      animTick=anim;
    } else {
      actionTimer =anim;
    }
  }
  /**
   * i..i1 are offsets from the slot's x. When mirrored they are negated and swapped, so left stays
   * below right. Example: x 100, i -15, i1 25 gives 85..125, or 75..115 mirrored.
   */
  void setHitBox(byte slot, int i, int i1, int i2, int i3) {
    if (activeSlot == slot) {
      if (isSlotFlag(slot)) {
        leftA = baseX +i;
        rightA = baseX + i1;
      } else {
        leftA = baseX - i1;
        rightA = baseX - i;
      }
      flashTick = baseY +i2;
      bottomA = baseY +i3;
    } else {
      if (isSlotFlag(slot)) {
        endY = curX + i;
        boxWidth = curX+ i1;
      } else {
        endY = curX - i1;
        boxWidth = curX - i;
      }
      boxHeight = energy2 +i2;
      bottomB = energy2 +i3;
    }
  }
  /**
   * Index -1 takes absolute coordinates and only swaps left and right by facing. Any other index
   * is an offset from grid row index (column 1 x, column 2 y).
   */
  void setBounds(byte slot, int index, int left, int right, int top, int bottom) {
    if (index == -1) {
      if (activeSlot == slot) {
        if (airborne) {
          leftA = left;
          rightA = right;
        } else {
          leftA = right;
          rightA = left;
        }
        flashTick = top;
        bottomA = bottom;
      } else {
        if (flagA6) {
          endY  = left;
          boxWidth = right;
        } else {
          endY = right;
          boxWidth = left;
        }
        boxHeight = top;
        bottomB = bottom;
      }
    } else {
      if (activeSlot == slot) {
        if (airborne) {
          leftA = getGridCell(slot, index, 1) + left;
          rightA = getGridCell(slot, index, 1) + right;
        } else {
          leftA = getGridCell(slot, index, 1) - right;
          rightA = getGridCell(slot, index, 1) - left;
        }
        flashTick = getGridCell(slot, index, 2) + top;
        bottomA = getGridCell(slot, index, 2) + bottom;
      } else {
        if (flagA6) {

          endY = getGridCell(slot, index, 1) + left;
          boxWidth = getGridCell(slot, index, 1) + right;
        } else {
          endY = getGridCell(slot, index, 1) - right;
          boxWidth = getGridCell(slot, index, 1) - left;
        }
        boxHeight = getGridCell(slot, index, 2) + top;
        bottomB = getGridCell(slot, index, 2) + bottom;
      }
    }
  }
  /**
   * Collapses the box to a zero-size point at -600 or 600, so overlaps() succeeds only against a
   * box spanning that point.
   */
  void clearBounds(byte slot) {
    if (activeSlot == slot) {
      leftA= -600;
      rightA = -600;
      flashTick =-600;
      bottomA = -600;
    } else {
      endY=600;
      boxWidth= 600;
      boxHeight= 600;
      bottomB= 600;
    }
  }
  void setOuterBounds(byte slot, int i, int i1, int i2, int i3) {
    if (activeSlot == slot) {
      if (isSlotFlag(slot)) {
          cameraY = baseX +i;
          leftBoundX = baseX +i1;
      } else {
        cameraY = baseX - i1;
        leftBoundX = baseX - i;
      }
      outerTopA = baseY +i2;
      outerBottomA = baseY +i3;
    } else {
      if (isSlotFlag(slot)) {
        leftBoundOffset = curX +i;
        outerRightB = curX +i1;
      } else {
        leftBoundOffset=curX - i1;
        outerRightB = curX - i;
      }
      leftBoundHeight = energy2 +i2;
      outerBottomB = energy2 +i3;
    }
  }
  void clearOuterBounds(byte slot) {
    if (activeSlot == slot) {
      cameraY = -600;
      leftBoundX = -600;
      outerTopA = 600;
      outerBottomA = 600;
    } else {
      leftBoundOffset = 600;
      outerRightB = 600;
      leftBoundHeight = -600;
      outerBottomB = -600;
    }
  }
  
  /**
   * Entries are {left, right, top, bottom} offsets, indexed by slot (0–6) and getValue(slot). Some
   * entries are empty and rows differ in length, so getValue must select a non-empty entry in
   * range, or reading [0] throws ArrayIndexOutOfBoundsException.
   */
  void applyPartTable(byte slot) {
    final byte[][][] parts = {
      // slot 0
      {
        {-15,15,-48,0}, {-15,15,-48,0}, {-15,15,-48,0}, {0,25,-47,0},
        {-15,15,-48,0}, {-15,15,-47,0}, {-33,33,-19,0}, {-15,15,-44,0},
        {0,30,-26,0}, {-45,0,-44,0}, {-15,15,-44,0}, {0,30,-26,0},
        {0,30,-48,0}, {-30,30,-48,0}
      },
      // slot 1
      {
        {-20,27,-38,6}, {-20,27,-38,6}, {-30,30,-38,6}, {-24,24,-54,6},
        {-25,25,-38,6}, {-35,35,-38,6}, {-39,39,-15,6}, {-30,20,-57,-24},
        {-30,30,-38,6}, {-50,10,-38,6}, {-50,0,-38,6}, new byte[0],
        {-30,30,-38,6}, new byte[0], new byte[0], {-39,39,-14,6}
      },
      // slot 2
      {
        {-10,15,-48,0}, {-10,15,-48,0}, {-12,12,-48,0}, {-10,15,-44,0},
        {-18,12,-42,0}, {-12,12,-48,0}, {-39,39,-13,0}, {-10,15,-48,0},
        new byte[0], {-10,15,-48,0}, {-40,0,-48,0}, {-40,0,-48,0},
        {-15,15,-48,0}, {-15,15,-48,0}, new byte[0], {-12,12,-44,0}
      },
      // slot 3
      {
        {-12,12,-48,0}, {-12,12,-48,0}, {-12,8,-48,0}, {-10,12,-26,0},
        {-12,12,-48,0}, {-12,12,-48,0}, {-36,36,-21,0}, {-13,28,-26,0},
        {-24,24,-33,0}, new byte[0], new byte[0], {-15,15,-43,0},
        new byte[0], {-20,20,-48,0}, {-23,23,-32,0}, {-28,17,-48,0}
      },
      // slot 4
      {
        {-20,10,-48,0}, {-20,10,-48,0}, {-20,20,-48,0}, {-20,20,-48,0},
        {-10,10,-48,0}, {-20,10,-48,0}, {-37,37,-19,0}, {-12,12,-48,0},
        {-12,12,-48,0}, {0,30,-48,0}, new byte[0], new byte[0],
        new byte[0], {-12,20,-48,0}, {-40,0,-48,-20}
      },
      // slot 5
      {
        {-30,30,-48,0}, {-30,30,-48,0}, new byte[0], {-31,31,-64,-30},
        {-29,29,-48,0}, {-29,29,-48,0}, {-42,42,-27,0}, {-15,15,-60,-20},
        {-25,25,-48,0}, new byte[0], {-25,25,-48,0}, {-30,38,-45,0}
      },
      // slot 6
      {
        {-15,15,-45,0}, {-15,15,-45,0}, {-20,20,-45,0}, {-15,15,-45,0},
        {-15,10,-45,0}, {-15,10,-41,0}, {-33,33,-14,0}, {-5,20,-63,0},
        {-20,0,-48,0}, new byte[0], {-20,20,-45,0}, new byte[0],
        new byte[0], {-20,20,-40,0}, {0,28,-40,0}
      }
    };
    setOuterBounds(slot, parts[slot][getValue(slot)][0], 
        parts[slot][getValue(slot)][1], parts[slot][getValue(slot)][2], 
        parts[slot][getValue(slot)][3]);
  }
  
  void setBlocked(byte slot,boolean blocked) {
    if (activeSlot == slot) {
      flagA4  = blocked;
    } else {
      blockedB  = blocked;
    }
  }
  /**
   * Comparisons are strict, so boxes that only touch at an edge do not overlap.
   */
  boolean overlaps(int l1, int r1,
                                    int t1, int b1,
                                    int l2, int r2,
                                    int t2, int b2) {
    if (l1 < r2 && r1 > l2 && t1 < b2 && b1 > t2) {
      return true;
    }
    return false;
  }
  /**
   * States 0, 10, 11 and 20, and the first 5 steps of state 1, count as not active.
   */
  boolean isActive(byte index) {
    if (activeSlot == index) {
      return !(phase == 0 || (phase == 11) || (phase == 20) || (phase == 10) || (phase == 1 && (animTick < 5)));
    } else {
      return !(actionState == 0 || (actionState == 11) || (actionState == 20) || (actionState == 10) || (actionState == 1 && (actionTimer < 5)));
    }
  }
  /**
   * With fadeTimer 1, lastTick counts 0..12, so pauseTimer drops by one every 13 calls. At zero it
   * clamps and rechecks each call; the banner waits until neither fighter is active.
   */
  void updateTimer() {
    if (fadeTimer== 1) {
      if (lastTick < 12) {
        lastTick += 1;
      } else {
        pauseTimer -= 1;
        lastTick = 0;
      }
    }
    if (pauseTimer <= 0) {
      clearMoveRequests();
      paused = false;
      flagB = false;
      pauseTimer  = 0;
      if (!isActive(activeSlot) && !isActive(activeIdx)) {
        bannerText = "Time's up";
        isTextShown = true;
        startRetry();
      }
    }
  }
  void placeAt(byte slot, int x, int y) {
    bulletCount = x - cameraX;
    flashY = y;
    addScore(slot);
  }
  void activateHitBox(byte slot) {
    bulletCount = getCenterX(slot) - cameraX;

    flashY = getCenterY(slot);
    addScore(slot);
  }
  /**
   * Credits the attacker with half its speed, rounded down (speed 10 gives 5, speed 5 gives 2), or
   * a flat 2 in state 8 unless the attacker is slot 2.
   */
  void addScore(byte slot) {
    addPending(slot, 1);
    dirty = true;
    startFlash(0xFF0000);
    if (actionState == 11) {
      if ((phase == 8) && (activeSlot != 2)) {
        combo += 2;
      } else {
        combo += difficulty2 / 2;
      }
    }
    if (phase == 11) {
      if ((actionState
           == 8) && (activeIdx != 2)) {
        playerEnergy += 2;
      } else {
        playerEnergy += killCount / 2;
      }
    }
  }
  
  /**
   * Callers pass an absolute x, so column 1 ends up in screen coordinates. A true flag stores 0,
   * false stores 1, and counter becomes index + 1.
   */
  void setRecord(int index, int first, int second, int third, boolean flag) {
    counter = index + 1;
    cellFlags[index][0] = first;
    cellFlags[index][1] = second - cameraX;
    cellFlags[index][2] = third;
    if (flag) {
      cellFlags[index][3] = 0;
    } else {
      cellFlags[index][3] = 1;
    }
  }
  
  void showMessage(int x, int y) {
    
    isTransition = true;
    startFlash(0);
    fadeAmount= 0;

    // Stored in screen coordinates, 26 px above y.
    caseIndex = x - cameraX;
    fadeStep = y - 26;
  }
  
  void showBanner(int x, int y) {
    bannerShown= true;
    fadeAmount= 0;

    caseIndex= x - cameraX;
    fadeStep = y - 26;
  }
  
  /**
   * Number-pad keys and device-specific negative navigation codes map to the same game actions;
   * other codes pass through unchanged.
   */
  int mapKeyCode(int key) {
    if (key == KEY_NUM5 || key == -5) {return FIRE;}
    if (key == KEY_NUM4 || key == -3) {return LEFT;}
    if (key == KEY_NUM6 || key == -4) {return RIGHT;}
    if (key == KEY_NUM2 || key == -1) {return UP;}
    if (key == KEY_NUM8 || key == -2) {return DOWN;}
    return key;
  }
  
  boolean isSoftKey(int key) {
    return key == -7 || key == -11;
  }
  
  /**
   * In screen 2 outside battleMode 30, -6 opens screen 14 with menuIndex 0 and -7 opens screen 21,
   * where a soft key returns to 2.
   */
  public void keyPressed(int key) {
    switch (pendingAction) {
  case 1:
    handleMenuKey(key);
    break;
  case 2:
    if (battleMode==30) {
      handleGameKey(key);
  
    } else {
      if (fadeTimer==1) {
        handleActionKey(key);
      
    }
    if (key == -6) {
     
      menuIndex = 0;
      pendingAction=14;
    }
    if (key == -7)
      pendingAction =21;
    }
    // Code input is read only while fadeTimer is 2 and chargeTimer is 21..49, once the tick at 20 has made the code.
    if (fadeTimer == 2 && chargeTimer<50&&chargeTimer>20) {
      checkSecretCode(key);
    }
    break;
  case 5:
    handleSelectKey(key);
    break;
  case 6:
    
    // Any key raises chargeTimer to at least 30.
    if (chargeTimer < 30) {
      chargeTimer = 30;
   } 
    break;   
  case 7:
    resetGame();
    break;
  case 8:
    onStageEnd();
    break;
  case 9:
    handleSubMenuKey(key);
    break;
  case 10:
   if (isSoftKey(key))
    resetGame();
    break;
  case 14:
    handleOkKey(key);
    break;
  case 15:
    if (isSoftKey(key)) {
      resetGame();
    }
    break;
  case 21:
    if (isSoftKey(key))
    pendingAction = 2;
    break;
  case 30:
    handleConfirmKey(key);
    break;
  }
  }
  
  /**
   * Releasing any key clears all three flags.
   */
  protected void keyReleased(int key) {
    fireHeld = false;
    flagB= false;
    paused = false;
  }

/**
 * 游戏主画布类，负责游戏逻辑、渲染和输入处理。
 */
    void handleGameKey(int key) {
        int matched = 0;
        fireHeld = true;
        currentKey = key;
        // 训练时只有当前步骤要求的按键才会触发动作
        switch (keyState) {
            case 2:
                if (mapKeyCode(key) == 8) {
                    matched = 1;
                }
                break;
            case 4:
                if (key == 55) {
                    matched = 1;
                }
                break;
            case 5:
                if (key == 56) {
                    matched = 1;
                }
                break;
            case 6:
                if (key == 57) {
                    matched = 1;
                }
                break;
            case 7:
                if (key == 48) {
                    matched = 1;
                }
                break;
            default:
                break;
        }
        // Key -6 always advances the sequence, even while a training step waits for another key.
        // The soft key opens the story only while enemiesDefeated is 0.
        if (key == -6) {
            advanceSequence();
        } else if (isSoftKey(key)) {
            if (enemiesDefeated == 0) {
                showStory();
            } else {
                resetSubMenu();
            }
        }
        if (matched != 0) {
            handleActionKey(key);
        }
    }

    void handleMenuKey(int key) {
        if (key == -6) {
            activateMenuItem();
        } else if (isSoftKey(key)) {
            goApp();
        } else {
            switch (mapKeyCode(key)) {
                case 2:
                    // Items 6 and 7 form a pair and only one is reachable: while inputEnabled the
                    // cursor skips 7, otherwise it skips 6. Moving up from 8 lands on 6, and from
                    // 7 with input disabled it lands on 5.
                    if (menuIndex == 8 && inputEnabled) {
                        menuIndex -= 2;
                    } else if (menuIndex == 7 && !inputEnabled) {
                        menuIndex -= 2;
                    } else {
                        menuIndex--;
                    }
                    break;
                case 5:
                    if (menuIndex == 5 && !inputEnabled) {
                        menuIndex += 2;
                    } else if (menuIndex == 6 && inputEnabled) {
                        menuIndex += 2;
                    } else {
                        menuIndex++;
                    }
                    break;
                case 8:
                    activateMenuItem();
                    break;
                default:
                    break;
            }
        }
        // Adding 10 before the modulo wraps -1 to 9 and 10 to 0.
        menuIndex = (menuIndex + 10) % 10;
    }

    void activateMenuItem() {
        // Menu position and battleMode differ: item 0 gives mode 3, 1 gives 0, 2 gives 1, 3 gives
        // 2. Modes 3 and 1 reset hoverIndex to -1 because their selection picks two characters.
        switch (menuIndex) {
            case 0:
                restartLevel();
                hoverIndex = -1;
                battleMode = 3;
                break;
            case 1:
                restartLevel();
                battleMode = 0;
                break;
            case 2:
                restartLevel();
                hoverIndex = -1;
                battleMode = 1;
                break;
            case 3:
                restartLevel();
                battleMode = 2;
                break;
            case 4:
                resetSubMenu();
                // Fixed pairing of player slot 6 against slot 0, the same pair handleConfirmKey
                // sets when menuIndex is 4.
                activeSlot = (byte) ((0) + 6);
                activeIdx = (byte) ((1) * 0);
                break;
            case 5:
                setPhase((byte) 10);
                break;
            // Selecting 6 disables input and moves the cursor onto 7, and 7 does the reverse, so
            // the cursor stays on the toggle after it flips.
            case 6:
                inputEnabled = false;
                menuIndex++;
                break;
            case 7:
                inputEnabled = true;
                menuIndex--;
                break;
            case 8:
                setPhase((byte) 15);
                break;
            case 9:
                goApp();
                break;
            default:
                break;
        }
    }

    void resetSubMenu() {
        setPhase((byte) 30);
        helpPage = -1;
        hintText = "";
    }

    void handleSelectKey(int key) {
        if (mapKeyCode(key) == 1 || mapKeyCode(key) == 2) {
            if (!(hovering)) {
                phaseTimer--;
            } else {
                // 对手的选择跳过玩家已选的角色
                hoverIndex--;
                // Adding 7 before the modulo maps -1 to 6, so the check still works after stepping
                // left from 0. One skip is enough because only one id is taken.
                if ((hoverIndex + 7) % 7 == phaseTimer) {
                    hoverIndex--;
                }
            }
        } else if (mapKeyCode(key) == 6 || mapKeyCode(key) == 5) {
            if (!(hovering)) {
                phaseTimer++;
            } else {
                hoverIndex++;
                if ((hoverIndex + 7) % 7 == phaseTimer) {
                    hoverIndex++;
                }
            }
        } else if (mapKeyCode(key) == 8 || key == -6) {
            switch (battleMode) {
                case 0:
                    dialogBox();
                    enemiesDefeated = 0;
                    activeSlot = (byte) phaseTimer;
                    shuffleSequence();
                    // enemiesDefeated was just set to 0, so the first opponent is attackIds[0].
                    activeIdx = attackIds[enemiesDefeated];
                    resetGame2();
                    break;
                case 1:
                    // The first confirm locks the player's character and puts the opponent cursor
                    // on the next id, which can never equal phaseTimer; the second confirm
                    // starts the fight.
                    if (!(hovering)) {
                        activeSlot = (byte) phaseTimer;
                        hovering = true;
                        hoverIndex = ((phaseTimer + 1) % 7);
                        break;
                    }
                    enemiesDefeated = 0;
                    dialogBox();
                    hovering = false;
                    activeIdx = (byte) hoverIndex;
                    setPhase((byte) 22);
                    resetRound();
                    playerEnergy = 50;
                    combo = 50;
                    bannerText = "";
                    isTextShown = false;
                    fadeTimer = 1;
                    break;
                case 2:
                    enemiesDefeated = 0;
                    dialogBox();
                    activeSlot = (byte) phaseTimer;
                    shuffleSequence();
                    // Math.abs of nextInt() % 4 is 0..3, so the opponent is one of the first four
                    // shuffled ids and never the player.
                    activeIdx = attackIds[Math.abs(random.nextInt() % 4)];
                    setPhase((byte) 6);
                    resetRound();
                    break;
                case 3:
                    if (!(hovering)) {
                        activeSlot = (byte) phaseTimer;
                        hovering = true;
                        hoverIndex = ((phaseTimer + 1) % 7);
                        break;
                    }
                    enemiesDefeated = 0;
                    dialogBox();
                    hovering = false;
                    activeIdx = (byte) hoverIndex;
                    setPhase((byte) 6);
                    resetRound();
                    bannerText = "";
                    break;
                default:
                    break;
            }
            chargeTimer = 0;
        } else if (isSoftKey(key)) {
            dialogBox();
            resetGame();
        }
        // Character ids wrap within 0..6; hoverIndex is only normalised while the opponent is
        // being chosen.
        phaseTimer = (phaseTimer + 7) % 7;
        if (hovering) {
            hoverIndex = (hoverIndex + 7) % 7;
        }
    }

    void resetGame2() {
        setPhase((byte) 22);

        resetRound();

        battleMode = 30;
        // 0x1e is 30.
        fadeTimer = 0x1e; // 1e
        keyState = -1;
        advanceSequence();
        finished = false;
        // (byte) 0x81 narrows to -127.
        actionOfA = (byte) 0x81;
        hintText = "";
    }

    void handleConfirmKey(int key) {
        switch (mapKeyCode(key)) {
            case 1:
                // Up moves back only from pages 0, 1, 3 and 5..7; down moves forward only from
                // pages up to 0, 2 and 4..6.
                if (helpPage > -1 && helpPage < 2 || helpPage > 4 && helpPage < 8 || helpPage == 3) {
                    helpPage--;
                }
                break;
            case 6:
                if (!(helpPage >= 1 && (helpPage <= 3 || helpPage >= 7) && helpPage != 2)) {
                    helpPage++;
                }
                break;
            default:
                break;
        }
        if (key == -6 || mapKeyCode(key) == 8) {

            // Confirm jumps from page 0 to 2 and from -1 to 8. From page 1 it goes to page 4, or
            // into the fixed training pairing with enemiesDefeated 10 when menuIndex is 4.
            if (helpPage == 0) {
                helpPage = 2;
            } else if (helpPage == 1) {
                if (menuIndex == 4) {
                    activeSlot = (byte) ((0) + 6);
                    activeIdx = (byte) ((1) * 0);
                    enemiesDefeated = (int) (7 + 3);
                    resetGame2();
                } else {
                    helpPage = 4;
                }
            } else if (helpPage == -1) {
                helpPage = 8;
            }
        }
        if (isSoftKey(key)) {
            // On pages below 2 the soft key leaves this screen; on later pages it returns to page
            // -1 through resetSubMenu.
            if (helpPage < 2) {
                if (menuIndex == 4) {
                    releaseAllImages();
                    resetGame();
                } else {
                    pendingAction = 14;
                }
            } else {
                helpPage = -1;
                resetSubMenu();
            }
        }
    }

    void handleSubMenuKey(int key) {
        // Key -6 starts a fresh round and queues action 6.
        if (key == -6) {
            resetRound();
            prepareRound();
            pendingAction = 6;
        }
        if (isSoftKey(key)) {
            resetGame();
        }
    }

    void handleOkKey(int key) {
        if (mapKeyCode(key) == 6) {
            menuIndex++;
        }

        if (mapKeyCode(key) == 1) {
            menuIndex--;
        }

        if (key == -6 || mapKeyCode(key) == 8) {
            activateOption();
        }

        // Four pause options that wrap like the main menu.
        menuIndex = (menuIndex + 4) % 4;
    }

    void activateOption() {
        switch (menuIndex) {
            case 0:
                pendingAction = 2;
                break;
            case 1:
                resetSubMenu();
                break;
            case 2:
                inputEnabled = !inputEnabled;
                break;

            case 3:
                resetGame();
                break;
            default:
                break;
        }
    }

    /**
     * Fills attackIds[0..5] with six distinct ids from 0..6, none equal to activeSlot. At least
     * six candidates always remain, so the loop ends; attackIds needs at least six entries.
     */
    void shuffleSequence() {
        int count = 0;
        while (count < 6) {
            int candidate = Math.abs(random.nextInt() % 7);
            if (candidate == activeSlot) {
                continue;
            }
            boolean duplicate = false;
            for (int i = 0; i < count; i++) {
                if (candidate == attackIds[i]) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                attackIds[count] = (byte) candidate;
                count++;
            }
        }
    }

    void handleActionKey(int key) {
        updateFacing();
        fireHeld = true;
        currentKey = key;
        // A normal attack starts only from phase 0. Its phase follows difficulty 0..2; any other
        // difficulty leaves phase at 0 but still resets the row and counts energy.
        if (mapKeyCode(key) == 8) {
            if (phase == 0) {
                // Puts the row back to 168, the value resetState starts with.
                baseY = 168;
                animTick = 0;
                flagZ = false;
                playerEnergy++;
                switch (difficulty) {
                    case 0:
                        phase = 2;
                        break;
                    case 1:
                        phase = 3;
                        break;
                    case 2:
                        phase = 4;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Keys 48, 55, 56 and 57 are the MIDP number key codes for 0, 7, 8 and 9. Each special
            // starts only from phase 0, needs enough coins and costs energy: 7 needs coins > 0 and
            // costs 10, 8 and 9 need coins > 1 and cost 20, and 0 needs coins > 2 with energy at
            // most 40 and costs 30. In battleMode 1 no energy is taken, and 0 ignores coins and
            // energy.
            switch (key) {
                case 48:
                    if (phase == 0 && ((coins > 2 && energy <= 40) ||
                            battleMode == 1)) {
                        flagZ = false;
                        baseY = 168;
                        animTick = 0;
                        phase = 8;
                        if (battleMode != 1) {
                            playerEnergy -= 30;
                        }
                    }
                    break;
                case 55:
                    if (phase == 0 && coins > 0) {
                        baseY = 168;
                        flagZ = false;
                        animTick = 0;
                        phase = 5;
                        if (battleMode != 1) {
                            playerEnergy -= 10;
                        }
                    }
                    break;
                case 56:
                    if (phase == 0 && coins > 1) {
                        baseY = 168;
                        flagZ = false;
                        animTick = 0;
                        phase = 6;
                        if (battleMode != 1) {
                            playerEnergy -= 20;
                        }
                    }
                    break;
                case 57:
                    if (phase == 0 && coins > 1) {
                        baseY = 168;
                        flagZ = false;
                        animTick = 0;
                        phase = 7;
                        if (battleMode != 1) {
                            playerEnergy -= 20;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    void checkSecretCode(int value) {
        System.out.println(value);
        // value is a key code, so subtracting 48 gives the digit. A wrong digit drops all
        // progress, and that key is not retried as the first digit.
        if (!matchSecretDigit(value - 48)) {
            filledSlots = 0;
        }
        // Five correct digits in a row jump straight to phase 9.
        if (filledSlots == 5) {
            isWinScreen = true;
            doorOpen = false;
            phase = 9;
            fadeTimer = -127;
            animTick = 0;
        }
    }

    /**
     * Stores five digits 0..9 in roundScores[0..4] and restarts entry progress at 0.
     */
    void generateSecretCode() {
        filledSlots = 0;
        for (int i = 0; i < 5; i++) {
            roundScores[i] = Math.abs(random.nextInt() % 10);
        }
    }

    boolean matchSecretDigit(int digit) {
        if (digit == roundScores[filledSlots]) {
            filledSlots++;
            return true;
        }
        return false;
    }

    void resetRound() {
        // Mode 0 raises aggression with enemiesDefeated: 0-1 give 0, 2-3 give 1, 4 gives 2, 5 gives 3.
        // Larger ticks keep the previous value.
        if (battleMode == 0) {
            if (enemiesDefeated < 2) {
                aggression = 0;
            } else if (enemiesDefeated < 4) {
                aggression = 1;
            } else if (enemiesDefeated == 4) {
                aggression = 2;
            } else if (enemiesDefeated == 5) {
                aggression = 3;
            }
        } else {
            aggression = 2;
        }
        frame = 0;
        losses = 0;
        playerEnergy = 0;
        combo = 0;
        resetState();
    }

    void resetState() {
        isWinScreen = false; // false
        doorOpen = false; // false
        airborne = true;
        flagA6 = false; // false
        paused = false; // false
        flagB = false; // false
        enemyMoveReady = false; // false
        enemyAttackReady = false; // false
        blockedB2 = false; // false
        blockedA2 = false; // false
        flagBA = false;
        isMuted = false; // false
        // Fighters start 96 apart, the player at 40 and the opponent at 136.
        baseX = 40; // 40
        frameCounter = baseX;
        baseY = 168; // 168
        curX = 136; // 136
        enemyScreenX = curX; // 136
        energy2 = 168; // 168
        cameraX = 0; // 0
        bgOffset2 = 0; // 0
        cameraY2 = 0;
        flashStage = 3; // 3
        cursorX = 10; // 0x0a
        cursorY = 10; // 0x0a
        airCountB = 0;
        airCountA = 0;
        pauseTimer = 60; // 60
        phase = 0; // 0
        actionState = 0; // 0
        playerHealthLeft = 0;
        bossTimer = 0; // 0
        applyFrame(activeSlot, 0);
        applyFrame(activeIdx, 0);
        animTick = 0; // 0
        actionTimer = 0; // 0
        damage = 0; // 0
        defense = 0; // 0

        clearBounds(activeSlot);
        clearBounds(activeIdx);
        clearOuterBounds(activeSlot);
        clearOuterBounds(activeIdx);

        // In battleMode 2 energy carries over between rounds and is refilled only when enemiesDefeated
        // is 0.
        if (battleMode != 2 || (battleMode == 2 && enemiesDefeated == 0)) {
            energy = 100; // 100
        }
        enemyHealth = 100; // 100
        attackPower = 0; // 0
        cooldown = 0; // 0
        lastTick = 0;
        enemyHitCount = 0;
        pendingA = 0;
        counter = 0;
        bonusActive = false; // false
        bannerShown = false; // false
        isTransition = false;
        dirty = false;
        chargeTimer = 0; // 0
        fadeTimer = 0;
    }

    public void run() {
        // Runs until goApp sets isFullscreen, then destroys the MIDlet.
        while (!isFullscreen) {
            long l = System.currentTimeMillis();
            updateState();
            repaint();
            serviceRepaints();
            long l1 = System.currentTimeMillis();
            // Each frame takes at least 80 ms, about 12.5 frames per second. A slow frame skips
            // the sleep instead of catching up later.
            if (l1 - l < 80L) {
                try {
                    Thread.sleep(0x50L + l - l1);
                } catch (Exception exception) {
                }
            }
        }
        midlet.destroyApp(true);
    }

    void goApp() {
        resetState();
        bannerText = null;
        hintText = null;
        // Setting this ends the loop in run.
        isFullscreen = true;
        inputEnabled = false;
        stopAllMusic();
    }

    /**
     * Slot ids are only compared with activeSlot, so every id other than the player's maps to the
     * opponent's fields. The selection code keeps activeSlot and activeIdx different; if they
     * matched, both fighters would read and write the player's fields.
     */
    boolean isSlotFlag(byte slot) {
        if (activeSlot == slot) {
            return airborne;
        } else {
            return flagA6;
        }
    }

    void setValueA(byte slot, int value) {// 设置指定槽位的值A
        if (activeSlot == slot) {
            playerHealthLeft = value;
        } else {
            bossTimer = value;
        }
    }

    int getValue(byte slot) {// 获取指定槽位的值A
        if (activeSlot == slot) {
            return playerHealthLeft;
        } else {
            return bossTimer;
        }
    }

    void addPosition(byte slot, int valA, int valB) {// 添加位置信息
        if (activeSlot == slot) {
            if (airborne) {
                baseX += valA;
            } else {
                baseX += valB;
            }
        } else {
            if (flagA6) {
                curX += valA;
            } else {
                curX += valB;
            }
        }
    }

    void addTarget(byte slot, int valA, int valB) {// 添加目标位置信息
        if (activeSlot == slot) {
            if (airborne) {
                frameCounter += valA;
            } else {
                frameCounter += valB;
            }
        } else {
            if (flagA6) {
                enemyScreenX += valA;
            } else {
                enemyScreenX += valB;
            }
        }
    }

    void addPos(byte slot, int val) {// 添加位置信息
        if (activeSlot == slot) {
            baseX += val;
        } else {
            curX += val;
        }
    }

    /**
     * Sets the screen position relative to the base position; valA applies when the slot's flag
     * from isSlotFlag is true, valB otherwise.
     */
    void setTarget(byte slot, int valA, int valB) {// 设置目标位置信息
        if (activeSlot == slot) {
            if (airborne) {
                frameCounter = baseX + valA;
            } else {
                frameCounter = baseX + valB;
            }
        } else {
            if (flagA6) {
                enemyScreenX = curX + valA;
            } else {
                enemyScreenX = curX + valB;
            }
        }
    }

    int getCurPos(byte slot) {// 获取指定槽位的当前位置
        if (activeSlot == slot) {
            return baseX;
        } else {
            return curX;
        }
    }

    int getTarget(byte slot) {// 获取指定槽位的目标位置
        if (activeSlot == slot) {
            return frameCounter;
        } else {
            return enemyScreenX;
        }
    }

    void setPose(byte slot, byte state) {// 设置指定槽位的状态
        if (activeSlot == slot) {
            phase = state;
        } else {
            actionState = state;
        }
    }

    void shiftX(byte slot, int value) {// 添加指定槽位的行数
        if (activeSlot == slot) {
            baseY += value;
        } else {
            energy2 += value;
        }
    }

    int getRow(byte slot) {// 获取指定槽位的行数
        if (activeSlot == slot) {
            return baseY;
        } else {
            return energy2;
        }
    }

    int getRowOffset(byte slot, int value) {// 获取指定槽位的行数偏移量
        if (activeSlot == slot) {
            return baseY + value;
        } else {
            return energy2 + value;
        }
    }

    /**
     * The tile count becomes row + 1, so rows must be written in rising order; writing a lower row
     * afterwards shrinks the count.
     */
    void setGridRow(byte slot, int row, int col1, int col2, int col3) {// 设置
        // 指定槽位的网格行
        setPartCount(slot, row + 1);
        setGridCell(slot, row, 0, col1);
        setGridCell(slot, row, 1, col2);
        setGridCell(slot, row, 2, col3);
    }

    void setGridCell(byte slot, int row, int col, int val) {// 设置指定槽位的
        // 网格单元
        if (activeSlot == slot) {
            cellGrid[row][col] = val;
        } else {
            enemyHitBoxes[row][col] = val;
        }
    }

    void addGridCell(byte slot, int row, int col, int val) {// 添加指定槽位的
        // 网格单元
        if (activeSlot == slot) {
            cellGrid[row][col] += val;
        } else {
            enemyHitBoxes[row][col] += val;
        }
    }

    void setPartCount(byte slot, int count) {// 设置指定槽位的瓦片数量
        if (activeSlot == slot) {
            pendingA = count;
        } else {
            enemyHitCount = count;
        }
    }

    int getGridCell(byte slot, int row, int col) {// 获取指定槽位的网格单元
        if (activeSlot == slot) {
            return cellGrid[row][col];
        } else {
            return enemyHitBoxes[row][col];
        }
    }

    void setSlotUsed(byte slot) {
        if (activeSlot == slot) {
            isFlying = true;
        } else {
            enemyMoved = true;
        }
    }

    byte getOppSlot(byte slot) {
        if (activeSlot == slot) {
            return activeIdx;
        } else {
            return activeSlot;
        }
    }

    int getTally(byte slot) {
        if (activeSlot == slot) {
            return comboCount;
        } else {
            return charIndex;
        }
    }

    void addTally(byte slot, int delta) {
        if (activeSlot == slot) {
            comboCount += delta;
        } else {
            charIndex += delta;
        }
    }

    void setTally(byte slot, int val) {
        if (activeSlot == slot) {
            comboCount = val;
        } else {
            charIndex = val;
        }
    }

    void setLayer(byte slot, byte val) {
        if (activeSlot == slot) {
            actionOfA = val;
        } else {
            actionOfB = val;
        }
    }

    public void showNotify() {
        onResume();
    }

    public void hideNotify() {
        onPause();
        // pendingAction 2 comes from pause option 0; being hidden turns it into 21.
        if (pendingAction == 2) {
            pendingAction = 21;
        }
    }

    void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Super start: black flash and a closing white circle over slot, 26 above y (showMessage).
    void announceAttack(byte slot, int y) {
        showMessage(getTarget(slot), y);
    }

    // Holds the slot in state 127; updateState2 puts the saved state back once the other fighter is not in state 8.
    void freezeSlot(byte slot) {
        if (activeSlot == slot) {
            cursorX2 = phase;
            phase = 127;
        } else {
            cursorY2 = actionState;
            actionState = 127;
        }
    }

    // Adds val to a cell of a part row in the facing direction (subtracted when facing left).
    void addPartFacing(byte slot, int row, int col, int val) {
        if (isSlotFlag(slot)) {
            addGridCell(slot, row, col, val);
        } else {
            addGridCell(slot, row, col, -val);
        }
    }

    // Puts the slot back on the ground row (168), undoing a lift.
    void landSlot(byte slot) {
        setPosY(slot, 168);
    }

    // Slot 3 takes its shooting pose: sprite 11 and part row 0 (image 9) at its hand.
    void playSetupSteps() {
        setValueA((byte) 3, 11);
        setGridRow((byte) 3, 0, 9, offsetX((byte) 3, 34), getRowOffset((byte) 3, -40));
    }

    // Slot 3 fires: part row 1 (image 10) in front of its hand, so two parts are drawn.
    void playFinalSteps() {
        setGridRow((byte) 3, 1, 10, offsetX((byte) 3, 30), getRowOffset((byte) 3, -40));
    }

    // Run as the select screen is left; like onStop it has nothing to do, each caller sets the next phase itself.
    void dialogBox() {
    }

    // Skill 2 (key 8, state 6): a rush. Step 0 winds up; steps 1 to 8 run 12 toward the facing side
    // with the attack frame and box out. A landed hit knocks the opponent away (reaction 2, 12
    // damage) and the next call ends the rush.
    void runTurn(byte slot) {
        if (getStep(slot) < 9 && !isGrounded(slot)) {
            if (getStep(slot) == 0) {
                setDirAndSpeed(slot, (byte) 2, 12);
                setValueA(slot, 3);
            } else {
                setValueA(slot, 7);
                addPosition(slot, 12, -12);
                setHitBox(slot, 0, 40, -48, 0);
            }
            incStep(slot);
        } else {
            if (isGrounded(slot)) {
                setScore(slot, 0);
                clearPending(slot);
            }
            resetAll(slot);
        }
    }

    // Skill 3 (key 9, state 7): a leap. Steps 1 to 9 are the jump keys' arc (32 up, 8 less each
    // step) carried 6 forward, with the attack box out from step 5 on the way down. A landed hit
    // holds the opponent (reaction 3): the fighter lands 25 in front of it, strikes on steps 10, 12
    // and 14, and on step 16 throws it (reaction 2) for 20 damage. A miss, or a hit that a guard
    // took, ends the move once the fighter has landed.
    void runAltTurn(byte slot) {
        boolean held = isGrounded(slot) && getState(getOppSlot(slot)) == 3;
        if (getStep(slot) == 0) {
            setDirAndSpeed(slot, (byte) 3, 0);
            setTally(slot, 32);
            setValueA(slot, 3);
        } else if (getStep(slot) < 10 && !isGrounded(slot)) {
            shiftX(slot, -getTally(slot));
            addTally(slot, -8);
            addPosition(slot, 6, -6);
            if (getStep(slot) >= 5) {
                setValueA(slot, 7);
                setHitBox(slot, -20, 40, -50, 0);
            }
        } else if (getStep(slot) < 10) {
            landSlot(slot);
            addPosition(slot, getCurPos(getOppSlot(slot)) - getCurPos(slot) - 25,
                    getCurPos(getOppSlot(slot)) - getCurPos(slot) + 25);
            setScore(slot, 0);
            clearPending(slot);
            setSkillFrame(slot, 9);
        } else if (getStep(slot) < 16 && held) {
            if (getStep(slot) % 2 == 0) {
                setValueA(slot, 7);
                setHitBox(slot, 0, 40, -48, 0);
                activateHitBox(slot);
            } else {
                setValueA(slot, 3);
            }
        } else {
            if (held) {
                setLayer(slot, (byte) 2);
                setCooldown(slot, 20);
            }
            resetAll(slot);
            return;
        }
        incStep(slot);
    }

    // Continue after game over: the reset of timers and versus lines that setPhase gives every other way into phase 6.
    void prepareRound() {
        setPhase((byte) 6);
    }
}
