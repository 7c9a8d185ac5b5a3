/*
 * Runs a two-fighter game on one MIDP Canvas. run() calls updateScreen and then repaints about
 * every 80 ms; paint() has drawScreen render the screen chosen by currentScreen into backBuffer;
 * keyPressed routes each key by the same screen number. Assets come from resource files that
 * loadDataFile reads whole into imageData and createSprite cuts into images, so every slice must
 * be taken before releaseDataFile drops the bytes. During a fight updateBattle runs updateEnemy,
 * updatePlayer, checkCollisions and the two hurt updates in that order. The move scripts reach
 * fighter fields only through slot helpers that compare a slot id with playerChar. Screens 20 and
 * 22 are loading screens whose work runs inside updateScreen, and the battle screen is entered
 * only after screen 22 has rebuilt playerImages, enemyImages and layerImages.
 */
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
 * A Canvas that is also a Runnable. The skill scripts keep per-fighter state behind calls keyed by
 * fighter index; only indices 0 to 6 have scripts.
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
	/**
	 * screenWidth and screenHeight size backBuffer in the constructor, but the drawing code clips
	 * and fills with the literals 176 and 208, so a different screen size needs both places
	 * changed.
	 */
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
	/**
	 * One Player per music type 0 to 4. playMusic fills an entry lazily, stopMusic closes and
	 * empties it, and stopAllMusic walks exactly these five entries.
	 */
	Player[] musicPlayers = new Player[5];
	int[] offsetsX = { 2554, 3050, 3054, 2612, 16130 };
	/**
	 * Current screen; drawScreen chooses what to draw from it.
	 */
	byte currentScreen;
	/**
	 * playerState selects the per-tick script in updatePlayer: 0 walk, 1 jump, 2 to 4 the three
	 * combo strikes, 5 to 8 the three skills and the super skill, 9 the finishing move, 10 guard,
	 * 11 being hit, 14 entrance, 20 guard broken, and 127 frozen by freezeSlot until updateBattle
	 * restores it. State 13 is set on the loser during a finisher and has no case in that switch,
	 * so the fighter just stands in whatever frame the finisher gave it.
	 */
	byte playerState;
	/**
	 * enemyState uses the same numbers, driven by updateEnemy; decideNextAction only picks a new
	 * action while it is 0.
	 */
	byte enemyState;
	/**
	 * battleStage picks the branch of updateBattle: 0 round intro icons, 1 live fight, 2 finishing
	 * input, 4 round end, 14 entrance, 30 tutorial. -127 matches no case, so only the fighter,
	 * collision and camera updates after the switch keep running.
	 */
	byte battleStage;
	/**
	 * battleMode comes from the title menu through activateMenuItem: 3 for Quick Play, 0 for Story
	 * Mode, 1 for Practice Mode, 2 for Limit Mode, and 30 once startTraining runs the tutorial.
	 */
	byte battleMode;
	/**
	 * cursorX2 does two jobs: freezeSlot saves playerState here before setting it to 127, and the
	 * tutorial keeps the interrupted lessonStep here while lesson 30 shows its banner. The two
	 * uses must not overlap in time.
	 */
	byte cursorX2;
	/**
	 * savedEnemyState is the enemy side of freezeSlot; updateBattle writes it back into enemyState
	 * once enemyState is 127 and playerState is not 8.
	 */
	byte savedEnemyState;
	/**
	 * playerReaction is the kind of hit being taken and picks the branch of stepReaction: 0
	 * flinch, 1 and 2 knockback, 3 held, 4 knockout. Other values such as 127 and -127 match no
	 * branch, so the hurt state then only clears its parts and the box each tick.
	 */
	byte playerReaction;
	byte enemyReaction;
	/**
	 * cameraX is the world x shown at the left screen edge, clamped to -176..176 in updateCamera;
	 * every world x is drawn at x - cameraX.
	 */
	int cameraX;
	/**
	 * parallaxX is half of cameraX and scrolls the far background layers that farLayerCounts
	 * counts for the current stage.
	 */
	int parallaxX;
	/**
	 * bgScrollY lifts every background layer by its value; the slot 3 finisher is the only code
	 * that changes it, by +5 and then -5 one step later.
	 */
	int bgScrollY;
	/**
	 * playerSpriteX is the x the body image is drawn at. updatePlayer snaps it back to playerX
	 * every tick unless holdDrawX marked it, which is how a setDrawX shift can last across ticks.
	 */
	int playerSpriteX;
	int playerX;
	/**
	 * playerY is the bottom row of the fighter. 168 is the ground line the code snaps to, and +300
	 * or +420 shifts push a fighter below the 208-row screen to hide it during finishers.
	 */
	int playerY;
	int enemySpriteX;
	int enemyX;
	int enemyY;
	/**
	 * drawPlayerFirst orders the fighters in drawScene so the one whose move sets it last is drawn
	 * on top; each fighter's attack states set it for their own move.
	 */
	boolean drawPlayerFirst;
	/**
	 * Rows of {image index, world x, centre y} for extra pieces drawn over the player's body. Only
	 * the first playerPartCount rows are drawn, and setGridRow raises or lowers that count as it
	 * writes.
	 */
	int[][] playerParts = new int[20][3];
	int[][] enemyParts = new int[20][3];
	/**
	 * Up to 20 hit effects. setEffect writes one row and sets effectCount to that index plus one,
	 * so writing index 0 hides every later row.
	 */
	int[][] effectList = new int[20][4];
	/**
	 * effectPieces[stage] lists the {dx, dy} offsets of the pieces drawn for one effect row at
	 * that stage: stage 0 draws one piece at the row's point, and stages 1 to 3 spread four or
	 * five pieces around it.
	 */
	byte[][][] effectPieces = { { { 0, 0 } }, { { 6, 4 }, { 8, 5 }, { 10, 11 }, { 13, 1 }, { 22, 13 } },
			{ { 20, 21 }, { 29, 20 }, { 39, 21 }, { 31, 9 } }, { { 25, 17 }, { 25, 1 }, { 39, 15 }, { 36, 8 } } };
	int playerPartCount;
	int enemyPartCount;
	int effectCount;
	/**
	 * When false, drawScene skips the fighters for exactly one frame and turns it back to true.
	 */
	boolean drawFighters = true;
	byte playerChar;
	byte enemyChar;
	/**
	 * Opponent order for Story and Limit modes, filled with six distinct ids by shuffleOpponents;
	 * nextOpponent reads it by enemiesDefeated or at random.
	 */
	byte[] enemyOrder = new byte[6];
	/**
	 * Five digits 0..9 the player must key in during the finishing window; filledSlots counts how
	 * many have been matched in order so far.
	 */
	int[] secretCode = new int[5];
	int filledSlots;
	int playerImageIndex;
	int enemyImageIndex;
	/**
	 * Vertical speed for jumps, knockbacks and scripted lifts. The scripts subtract it from or add
	 * it to playerY every tick and then change it by a fixed step, which gives a symmetric arc.
	 */
	int playerJumpSpeed;
	int enemyJumpSpeed;
	/**
	 * Health runs 0..100. updateBattle starts the round end at 0 or below and then clamps it, and
	 * the HUD maps it onto 73 pixels.
	 */
	int playerHealth;
	int enemyHealth;
	/**
	 * playerEnergyLevel is playerEnergy / 10, recomputed each tick after energy is capped at 50,
	 * so it runs 0..5. Skills are gated on the level but paid from playerEnergy.
	 */
	int playerEnergyLevel;
	int playerEnergy;
	int enemyEnergyLevel;
	int enemyEnergy;
	/**
	 * Facing flags. updateFacing keeps each fighter turned toward the other while idle, guarding
	 * or hurt, and every slot helper mirrors x offsets through them.
	 */
	boolean playerFacingRight;
	boolean enemyFacingRight;
	/**
	 * Which of the three normal strikes the next fire key starts, 0..2. A landing strike sets it
	 * to the next one, and updatePlayer resets it to 0 once playerComboTimer reaches 4, so the
	 * follow-up key must come within about four ticks of a hit.
	 */
	int playerComboStep;
	int enemyComboStep;
	boolean playerDrawXSet;
	boolean enemyDrawXSet;
	/**
	 * Walk requests, set by keys 4 and 6 (or by the AI for the enemy fields) and cleared on key
	 * release or by clearMoveRequests; updateWalk moves the fighter 5 per tick while one is set.
	 */
	boolean playerMoveRight;
	boolean playerMoveLeft;
	boolean enemyMoveRight;
	boolean enemyMoveLeft;
	/**
	 * Sideways drift during a jump, 9 per tick; clearJumpSide resets both when the jump ends.
	 */
	boolean playerJumpRight;
	boolean playerJumpLeft;
	boolean enemyJumpRight;
	boolean enemyJumpLeft;
	/**
	 * Tick count inside the current state's script. Move starts set it to 0 together with the new
	 * state, and gotoStep jumps it to skip or end parts of a script.
	 */
	int playerStep;
	int enemyStep;
	/**
	 * Cycles 0, 1, 2 once per battle tick; idle frames toggle only when it is 0, so idle animation
	 * runs at a third of the tick rate.
	 */
	int battleTick;
	/**
	 * Attack box in world coordinates, written by setHitBox or setPartHitBox and parked by
	 * clearHitBox; checkCollisions tests it against the enemy's body box.
	 */
	int playerAttackLeft;
	int playerAttackRight;
	int playerAttackTop;
	int playerAttackBottom;
	int enemyAttackLeft;
	int enemyAttackRight;
	int enemyAttackTop;
	int enemyAttackBottom;
	/**
	 * Body box, rebuilt every tick by updateHurtBox from the current sprite frame, in world
	 * coordinates.
	 */
	int playerBodyLeft;
	int playerBodyRight;
	int playerBodyTop;
	int playerBodyBottom;
	int enemyBodyLeft;
	int enemyBodyRight;
	int enemyBodyTop;
	int enemyBodyBottom;
	/**
	 * Counts up to 4 after each tick; clearComboTimer or resetComboTimer set it back to 0 when a
	 * strike lands, which keeps playerComboStep alive.
	 */
	byte playerComboTimer;
	byte enemyComboTimer;
	/**
	 * Toggled once per HUD draw, so the low-health and energy colours alternate every frame.
	 */
	boolean blinkFlag;
	/**
	 * Reaction that the player's current attack gives the enemy when it lands, set together with
	 * the damage by setAttackEffect; checkCollisions copies it into enemyReaction.
	 */
	byte playerAttackReaction;
	byte enemyAttackReaction;
	/**
	 * Counts 0..30 during battleStage 1; each wrap adds one energy point.
	 */
	int playerRegenTick;
	int enemyRegenTick;
	/**
	 * The player's running combo count, shown as "N Hits". It is cleared when the enemy walks,
	 * ends a move or recovers from a reaction, since those paths call updateWalk or endComboOn for
	 * the enemy slot.
	 */
	int playerComboHits;
	int enemyComboHits;
	/**
	 * Latch set by checkCollisions on the first contact of an attack. While it is true the same
	 * attack cannot hit again; move starts, walking, endMove and the hurt updates clear it.
	 */
	boolean playerHitLanded;
	boolean enemyHitLanded;
	/**
	 * When true, moveFighter leaves the part rows where they are, so a projectile keeps its own x
	 * when its owner is pushed.
	 */
	boolean playerPartsDetached;
	boolean enemyPartsDetached;
	/**
	 * Damage of the player's current attack, subtracted from enemyHealth in checkCollisions.
	 */
	int playerHitDamage;
	int enemyHitDamage;
	/**
	 * Screen position of the hit star and guard spark, taken from the overlap of attack and body
	 * boxes, from a part, or from a guarding fighter's draw x.
	 */
	int flashX;
	int flashY;
	/**
	 * Set by registerHit and centerHitSpark; drawHud draws the star once and clears it together
	 * with screenFlashOn.
	 */
	boolean hitStarPending;
	/**
	 * 0 draws a filled guard spark, 1 its outline, and 2 or more nothing. drawHud increments it,
	 * contacts set it to 0, and resetState sets 3.
	 */
	int flashStage;
	boolean secretCodeShown;
	/**
	 * Guard contacts absorbed in a row; once it is above 4 the next contact breaks the guard into
	 * state 20.
	 */
	int playerGuardHits;
	int enemyGuardHits;
	/**
	 * Setting 0 restarts the "Disabled!" text, which drawHud shows until this counts to 8;
	 * resetState starts it at 10 so nothing shows.
	 */
	int playerDisabledTick;
	int enemyDisabledTick;
	/**
	 * The burst circle for skill starts is drawn by drawBackground over two frames, and the
	 * closing circle for super starts by drawHud over four; both share circleFrame, circleX and
	 * circleY.
	 */
	boolean burstCircleShown;
	boolean closingCircleShown;
	boolean screenFlashOn;
	int circleFrame;
	int circleX;
	int circleY;
	/**
	 * Opponents beaten in the current run. It picks the next entry of enemyOrder, sets aggression
	 * in Story mode, and in the tutorial separates the first-time path (0) from a start out of the
	 * help screen (10).
	 */
	int enemiesDefeated;
	int messageTimer;
	/**
	 * Rounds won by the player in the current match; two wins end the match, and drawHud shows one
	 * marker per win.
	 */
	int frame;
	/**
	 * Rounds lost by the player in the current match; two losses end it.
	 */
	int losses;
	/**
	 * Timer shown in Quick Play and Story rounds, starting at 60 and lowered by updateTimer.
	 */
	int roundTime;
	int roundTimeTick;
	int roundNumber;
	/**
	 * Shows bannerText in large letters in the middle of the battle screen.
	 */
	boolean isTextShown;
	/**
	 * Shows the round icon selected by iconType; drawHud maps each type to an icon image.
	 */
	boolean iconShown;
	byte iconType;
	int storyTextY;
	/**
	 * Set together with the attacker's latch in checkCollisions and consumed by updateEnemyHurt or
	 * updatePlayerHurt, which place the spark and push back once per contact.
	 */
	boolean playerHitPending = false;
	boolean enemyHitPending = false;
	/**
	 * Set by key presses in battle and the tutorial and cleared by keyReleased; currentKey keeps
	 * the raw key code that checkKeyInput and the lessons read while it stays held.
	 */
	boolean keyHeld;
	int currentKey;
	/**
	 * Character ids 0..6 index this array and every per-character table, such as frameCounts,
	 * spriteSizes, headBounds and the slot cases of the move scripts.
	 */
	String[] characterNames = { "Werewolf", "Alien", "Mummy", "Mad Scientist", "Medusa", "Satan", "Vampire" };
	/**
	 * layerOffsets[layerSet][layer] lists the placements of one layer image. A two-element entry
	 * is drawn as it is, and a three-element entry is drawn mirrored by drawBackgroundLayers.
	 */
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
	/**
	 * Per enemyChar, how many of the first layers scroll with parallaxX instead of cameraX.
	 */
	int[] farLayerCounts = { 1, 0, 0, 3, 2, 2, 2 };
	/**
	 * Offsets (row 0) and lengths (row 1) of the ten HUD icons inside ww.rbx, before the +4 shift
	 * that createMapImages applies.
	 */
	int[][] iconSizes = { { 4378, 7011, 6725, 6447, 2636, 4839, 1144, 0, 5649, 3514 },
			{ 457, 218, 282, 274, 874, 806, 995, 1140, 794, 860 } };
	/**
	 * spriteSizes[0][character][frame] is the offset and spriteSizes[1][character][frame] the
	 * length of each frame inside p<character>.rbx; frameCounts bounds the frame index for each
	 * character.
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
	/**
	 * Number of frames loaded per character. playerImages and enemyImages have 30 slots, so every
	 * count must stay at or below 30.
	 */
	int[] frameCounts = { 20, 22, 24, 21, 27, 18, 16 };
	/**
	 * Rows 0..6 position the player's HUD face for each character and rows 7..13 the mirrored
	 * enemy face, read as [character] and [character + 7].
	 */
	byte[][] hudFaceOffsets = { { -18, 3 }, { -33, -13 }, { -17, 7 }, { -13, 6 }, { -12, 1 }, { -52, -5 }, { -16, 6 },
			{ -2, 3 }, { 3, -13 }, { 7, 7 }, { -8, 6 }, { -17, 1 }, { 0, -5 }, { -12, 6 } };
	/**
	 * Bytes of the data file currently open; only filled between loadDataFile and releaseDataFile.
	 */
	byte[] imageData;
	/**
	 * Which of the three taunts the versus screen shows for each fighter, chosen at random by
	 * setScreen(6).
	 */
	int enemyTauntIndex;
	int playerTauntIndex;
	// Per portrait: x, y, source x, source y, width, height
	int[][] headBounds;
	/**
	 * Background set for the current stage, derived from enemyChar by createMapImages and read by
	 * drawBackgroundLayers.
	 */
	int layerSet;
	Image[] layerImages;
	Image[] playerImages;
	Image[] enemyImages;
	/**
	 * The first two frames of every character, loaded once for the select screen and shared into
	 * slots 0 and 1 of playerImages and enemyImages.
	 */
	Image[][] choiceImages = new Image[7][2];
	Image[] effectImages;
	Image logo;
	Image[] menuImages;
	Image[] characterImages;
	/**
	 * Corner pieces for drawSelectionBox, used in the order top-left, top-right, bottom-right,
	 * bottom-left as it anchors them.
	 */
	Image[] frameCorners;
	/**
	 * Border pieces shared by the select, help and pause frames; the right half of each frame is
	 * the same pieces drawn mirrored.
	 */
	Image[] borderPieces;
	Image[] iconImages;
	Image[] digitImages;
	Image previewBackdrop;
	Image cursor;
	Image dimCursor;
	Image rowHighlight;
	Image background;
	Image buttonImage;
	Image faceOffImage;
	Image dialogueTile;
	Image leftKeyIcon;
	Image rightKeyIcon;
	InputStream resourceStream;
	/**
	 * Cursor row of the title menu (0..9) or of the pause menu (0..3); each key handler wraps it
	 * into its own range.
	 */
	int menuIndex;
	/**
	 * Character cursor on the select screen, 0..6; openCharSelect starts it at 6.
	 */
	int playerChoice;
	/**
	 * Opponent cursor in Quick Play and Practice selection; handleSelectKey makes it hop over
	 * playerChoice.
	 */
	int hoverIndex;
	int helpPage;
	/**
	 * Current tutorial lesson: 0..7 are the moves, 8 starts the finishing input, 9 leaves the
	 * tutorial, and 30 is the "Input correctly!" pause between lessons.
	 */
	int lessonStep;
	/**
	 * Set by passLesson; updateBattle moves to lesson 30 only once the enemy is back in state 0 or
	 * 13, so the next lesson does not begin mid-reaction.
	 */
	boolean pendingTrainingAdvance = false;
	boolean lessonKeyHeld = false;
	boolean codeEntered = false;
	boolean hovering;
	/**
	 * Text that drawWrappedText draws. Many screens assign it just before drawing, so its value
	 * depends on which screen drew last.
	 */
	String hintText = "";
	String bannerText = "";
	/**
	 * Font.getFont(64, 0, 8) is the proportional face, plain style, small size. drawWrappedText
	 * measures words with this same field, so the drawing font and the measuring font must stay
	 * the same.
	 */
	Font font = Font.getFont(64, 0, 8);
	/**
	 * drawWrappedText places lines lineSpacing + 1 apart, 17 pixels with the value 16.
	 */
	int lineSpacing = 16;
	/**
	 * Colour that drawBackground fills over the stage while screenFlashOn is set; startFlash
	 * writes it.
	 */
	int flashColor = 8917452;
	Thread gameThread;
	EvilMIDlet midlet;
	/**
	 * Frame tick shared by the screens. Intro, title and character select advance it inside
	 * their draw methods; the versus screen only reads it.
	 */
	int screenTick;
	Random random = new Random(System.currentTimeMillis());
	boolean soundOn = true;
	/**
	 * frameShiftX[character][frame 0..2] holds {x shift facing right, x shift facing left} for the
	 * idle and walk frames, applied by applyFrameOffset and by the select-screen preview.
	 */
	int[][][] frameShiftX = { { { 0, -1 }, { -1, 0 }, { 0, 0 } }, { { 0, 0 }, { 0, 0 }, { 0, 0 } },
			{ { 0, -1 }, { 0, 0 }, { 0, 0 } }, { { 0, 0 }, { -1, 0 }, { -2, 2 } }, { { -1, 2 }, { 2, -2 }, { 0, 0 } },
			{ { -7, 6 }, { 6, -6 }, { 0, 0 } }, { { 0, 0 }, { 0, -1 }, { 0, 0 } } };
	/**
	 * Widens the AI's action bands. resetMatch sets it from enemiesDefeated in Story mode and to 2
	 * in every other mode.
	 */
	int aggression;
	/**
	 * Running upper bound while chooseByDistance and chooseByPlayerState walk their cumulative
	 * bands.
	 */
	int rollThreshold;
	/**
	 * Percentage shown by drawLoading, set by setProgress during the loading screens.
	 */
	int loadProgress;
	/**
	 * Music type currently wanted, -1 before the first request; playMusic compares against it to
	 * stop the previous track.
	 */
	byte currentMusic = -1;
	// Off-screen buffer that paint() copies to the screen
	Image backBuffer;
	/**
	 * Graphics of backBuffer; every draw method paints into it and paint() copies the finished
	 * frame.
	 */
	Graphics backGraphics;
	/**
	 * DirectGraphics over backGraphics, used only for horizontally flipped drawing.
	 */
	DirectGraphics directGraphics;
	/**
	 * Set by exitGame; run() leaves its loop on the next check and destroys the MIDlet.
	 */
	boolean quitRequested = false;

	/**
	 * Creates the back buffer and starts on the intro screen; the game thread is started
	 * separately by startThread, so nothing updates until that call.
	 */
	GameCanvas(EvilMIDlet midlet) {
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();
		directGraphics = DirectUtils.getDirectGraphics(backGraphics);
		this.midlet = midlet;
		setScreen((byte) 0);
		onStart();
	}

	/**
	 * Opens a resource as a MIDI Player and prefetches it. On any failure the stack trace is
	 * printed, the stream and player are closed, and null is returned.
	 */
	Player loadMusic(String pathname) {
		Player player = null;
		InputStream inputStream = null;
		try {
			inputStream = getClass().getResourceAsStream(pathname);
			player = Manager.createPlayer(inputStream, "audio/midi");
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
	 * updated even when soundOn is false, so nothing plays but the choice is remembered.
	 */
	void playMusic(byte musicType) {
		if (currentMusic != musicType && currentMusic != -1) {
			stopMusic(currentMusic);
		}
		currentMusic = musicType;
		if (soundOn) {
			if (musicPlayers[musicType] == null) {
				// The resource name is "/" + type + ".rbx", for example "/3.rbx" for the type
				// updateBattle plays at round start.
				musicPlayers[musicType] = loadMusic(new StringBuffer().append("/").append(musicType).append(".").append("rbx").toString());
			}
			// If loadMusic returned null, start throws and the catch prints "Play error", so a
			// missing track just stays silent.
			try {
				musicPlayers[musicType].start();
			} catch (Exception e) {
				System.out.println("Play error");
			}
		}
	}

	/**
	 * Stops, closes and drops the player, so the next playMusic of this type loads the file again
	 * from the start.
	 */
	void stopMusic(byte musicType) {
		if (musicPlayers[musicType] != null) {
			try {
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
		// imageData must hold the file the offset belongs to; after releaseDataFile has run, this
		// call throws.
		return Image.createImage(imageData, offset, length);
	}

	/**
	 * Reads a resource into a fresh 33482-byte buffer. A longer file is cut at 33482 bytes, and a
	 * failed read prints the error and leaves the buffer partly filled.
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

	/**
	 * Drops the data bytes and asks for a collection; images already cut from them keep being used
	 * afterwards by the draw code.
	 */
	void releaseDataFile() {
		try {
			imageData = null;
			collectGarbage();
		} catch (Exception e) {

		}
	}

	/**
	 * onStart runs from the constructor and onStop when the intro ends; both bodies are empty.
	 */
	void onStart() {

	}

	void onStop() {

	}

	/**
	 * Loads the four title images once. Later calls do nothing until menuImages is set to null,
	 * which screen 22 does before every battle.
	 */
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
	 * Expects resetPlayerImages to have allocated playerImages and createChoiceImages to have
	 * filled choiceImages. Frames 0 and 1 are shared, and frames 2 up to frameCounts[playerChar] -
	 * 1 are cut from p<playerChar>.rbx.
	 */
	void createPlayerImages() {
		try {
			playerImages[0] = choiceImages[playerChar][0];
			playerImages[1] = choiceImages[playerChar][1];
			loadDataFile(new StringBuffer().append("p").append(playerChar).append(".").append("rbx").toString());
			for (int i = 2; i < frameCounts[playerChar]; i++) {
				// Each stored offset is shifted by 4 before slicing, as with the other offset
				// tables in this class.
				playerImages[i] = createSprite(spriteSizes[0][playerChar][i] + 4,
						spriteSizes[1][playerChar][i]);

			}
			releaseDataFile();
		} catch (Exception e) {
			System.out.println("Creat player failed");
		}
	}

	/**
	 * Drops the old frames before allocating, so the collector can reclaim them first; 30 slots
	 * cover the largest frameCounts entry, 27.
	 */
	void resetPlayerImages() {
		playerImages = null;
		collectGarbage();
		playerImages = new Image[30];

	}

	/**
	 * Mirrors createPlayerImages for enemyChar and has the same preconditions.
	 */
	void createEnemyImages() {
		try {
			enemyImages[0] = choiceImages[enemyChar][0];
			enemyImages[1] = choiceImages[enemyChar][1];
			loadDataFile(new StringBuffer().append("p").append(enemyChar).append(".").append("rbx").toString());
			for (int i = 2; i < frameCounts[enemyChar]; i++) {
				enemyImages[i] = createSprite(
						spriteSizes[0][enemyChar][i] + 4, spriteSizes[1][enemyChar][i]);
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
	 * Runs once: the check on choiceImages[0][0] skips it after the first load. Each character's
	 * file is opened in turn and only frames 0 and 1 are cut from it.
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
	 * Fresh arrays for the stage images; the 15 layer slots must cover the longest layerOffsets
	 * set, which has 11 layers.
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

	/**
	 * Loads the stage layers for enemyChar from m<layerSet>.rbx, then the ten HUD icons and the
	 * two digit strips from ww.rbx. The number of layers comes from layerOffsets, so each mapSizes
	 * row must be at least that long.
	 */
	void createMapImages() {
		int[][][] mapSizes = { { { 2897, 1169, 1410, 601, 373, 0 }, { 1568, 708, 277, 0 },
				{ 292, 0, 3515, 586, 2606, 2039, 1593, 1296, 1058 }, { 3817, 3482, 3241, 0, 899, 2836, 2432, 1884, 1619 },
				{ 2451, 2822, 1928, 1424, 1002, 0 }, { 2426, 2236, 4323, 3483, 4042, 4446, 4728, 1450, 0, 382, 1685 } },
				{ { 1039, 237, 1483, 564, 224, 369 }, { 1975, 856, 427, 273 },
						{ 290, 288, 213, 468, 905, 563, 442, 293, 234 }, { 250, 331, 237, 895, 716, 401, 400, 544, 261 },
						{ 367, 959, 519, 500, 418, 998 },
						{ 1053, 186, 119, 555, 277, 278, 240, 231, 378, 1064, 547 } } };
		// Characters 4 and 5 share layer set 4 and character 6 uses set 5, because only six sets
		// exist.
		if (enemyChar == 5)
			layerSet = 4;
		else if (enemyChar == 6)
			layerSet = 5;
		else
			layerSet = enemyChar;

		try {
			loadDataFile(new StringBuffer().append("m").append(layerSet).append(".").append("rbx").toString());
			for (int i = 0; i < layerOffsets[layerSet].length; i++) {
				layerImages[i] = createSprite(mapSizes[0][layerSet][i] + 4,
						mapSizes[1][layerSet][i]);
			}
			releaseDataFile();
			loadDataFile(new StringBuffer().append("w").append("w").append(".").append("rbx").toString());
			// The ten icons come from iconSizes: row 0 holds offsets and row 1 holds lengths.
			for (int i = 0; i < 10; i++) {
				iconImages[i] = createSprite(iconSizes[0][i] + 4, iconSizes[1][i]);
			}
			digitImages[0] = createSprite(2315, 321);
			digitImages[1] = createSprite(2147, 164);
			releaseDataFile();
		} catch (Exception e) {
			System.out.println("Creat map failed!");
		}
	}

	/**
	 * Loads the seven select-screen portraits from h.rbx once and keeps headRects as headBounds
	 * for clipping and framing them.
	 */
	void createHeadImages() {
		if (characterImages == null) {
			int[][] headRects = { { 119, 12, 31, 10, 54, 38 }, { 86, 57, 20, 4, 36, 51 },
					{ 125, 53, 19, 0, 40, 41 }, { 83, 112, 20, 15, 44, 36 },
					{ 130, 100, 43, 24, 34, 44 }, { 88, 152, 0, 57, 70, 41 }, { 81, 9, 10, 5, 36, 46 }, };
			int[][] headSizes = { { 10355, 3837, 6908, 5279, 8502, 0, 2447 },
					{ 2055, 1438, 1590, 1625, 1849, 2443, 1386 } };
			headBounds = headRects;
			// size selects the row pair of headSizes: row 0 holds offsets and row 1 holds lengths.
			int size = 0;
			try {
				characterImages = new Image[7];
				loadDataFile(new StringBuffer().append("h").append(".").append("rbx").toString());
				for (int i = 0; i < 7; i++) {
					characterImages[i] = createSprite(headSizes[size][i] + 4,
							headSizes[size + 1][i]);
				}
				releaseDataFile();
			} catch (Exception e) {
				System.out.println("Creat head failed");
			}
		}
	}

	/**
	 * Loads the frame, border, effect, logo, key and cursor images from aa.rbx once; the three
	 * small tables pair offsets in row 0 with lengths in row 1, like the other size tables.
	 */
	void createOtherImages() {
		if (frameCorners == null) {
			try {
				loadDataFile(new StringBuffer().append("a").append("a").append(".").append("rbx").toString());
				frameCorners = new Image[4];
				effectImages = new Image[4];
				borderPieces = new Image[5];
				int[][] sizesA = { { 18114, 17938, 17765, 17591 }, { 171, 172, 169, 170 } };
				int[][] sizesB = { { 18635, 18856, 18289, 18459 }, { 217, 237, 166, 172 } };
				int[][] sizesC = { { 16651, 16293, 15874, 15381, 15093 }, { 611, 354, 415, 489, 284 } };
				int i;
				for (i = 0; i < 4; i++) {
					frameCorners[i] = createSprite(sizesA[0][i] + 4, sizesA[1][i]);
					effectImages[i] = createSprite(sizesB[0][i] + 4, sizesB[1][i]);
				}
				for (i = 0; i < 5; i++) {
					borderPieces[i] = createSprite(sizesC[0][i] + 4, sizesC[1][i]);
				}
				sizesA = null;
				sizesB = null;
				sizesC = null;
				// After the intro sets logo to null, this slice becomes the logo that drawAbout
				// shows, since drawAbout only reloads /cwa.png while logo is null.
				logo = createSprite(21252, 818);
				background = createSprite(4, 342);
				faceOffImage = createSprite(350, 387);
				dimCursor = createSprite(20540, 251);
				rowHighlight = createSprite(19101, 686);
				dialogueTile = createSprite(20288, 248);
				leftKeyIcon = createSprite(17270, 160);
				rightKeyIcon = createSprite(17434, 157);
				previewBackdrop = createSprite(19791, 493);
				releaseDataFile();
			} catch (Exception e) {
				System.out.println("Create other images failed");
			}
		}
	}

	/**
	 * Images are released before the screen changes, and the menu cursor returns to its first
	 * entry.
	 */
	void resetGame() {
		releaseAllImages();
		menuIndex = 0;
		setScreen((byte) 20);
	}

	/**
	 * Enters the select screen with the cursor on character 6 and no opponent cursor; the caller
	 * then sets battleMode.
	 */
	void openCharSelect() {
		setScreen((byte) 5);
		playerChoice = 6;
		hovering = false;
	}

	void onPause() {
	}

	void onResume() {
	}

	/**
	 * Drops the battle images. Only screen 22 rebuilds them, so a screen that draws fighters must
	 * be reached through screen 22 again.
	 */
	void releaseAllImages() {
		playerImages = null;
		enemyImages = null;
		layerImages = null;
		collectGarbage();
	}

	/**
	 * The new screen goes into currentScreen, not playerState. The per-screen flags and timers are reset
	 * on every call.
	 */
	void setScreen(byte newScreen) {
		this.currentScreen = newScreen;
		iconShown = false;
		isTextShown = false;
		screenTick = 0;
		loadProgress = 0;
		// Each taunt index is 0, 1 or 2, since the absolute remainder of a division by 3 stays in
		// that range.
		if (newScreen == 6) {
			enemyTauntIndex = Math.abs(random.nextInt() % 3);
			playerTauntIndex = Math.abs(random.nextInt() % 3);
		}
	}

    /** Draws the current screen into the off-screen buffer.
     */
    void drawScreen() {
        // Several draw methods leave the clip changed (intro, character select, about), so the
        // clip is reset and the buffer cleared to black before each frame. Screens not listed below
        // show only this black screen.
        backGraphics.setClip(0, 0, 176, 208);
        backGraphics.setFont(font);
        backGraphics.setColor(0x000000);
        backGraphics.fillRect(0, 0, 176, 208);

        switch (currentScreen) {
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
            drawStoryText(backGraphics, directGraphics);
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
            drawComingSoon(backGraphics, directGraphics);
            break;

        case 20:
            drawLoading(backGraphics);
            break;

        case 21:
            drawPause(backGraphics, directGraphics);
            break;

        // Screens 20 and 22 both show the loading screen.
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

        // The screen is drawn on every paint, so counters advanced inside the draw methods move
        // once per repaint, and animation speed follows the repaint rate. Drawing into the buffer
        // and copying once keeps half-drawn frames off the screen.
        drawScreen();
        aDestination.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Update information on the loading.
     */
    void drawLoading(Graphics g) {
        int loadTotal = 100;
        g.setColor(0xff0000);
        // The shown percentage is loadProgress * 100 / loadTotal, which equals loadProgress while
        // loadTotal is 100.
        g.drawString("Loading: " + (loadProgress * 100 / loadTotal) + "%", 88, 189, Graphics.HCENTER | Graphics.BOTTOM);

        g.setColor(0x710505);
        g.drawLine(49, 191, 135, 191);
        g.drawLine(48, 192, 136, 192);
        g.setColor(0xff0000);
        // The red fill is loadProgress * 86 / 100 pixels of the 86-pixel track, for example 43
        // pixels at 50 percent.
        g.fillRect(49, 191, loadProgress * 86 / 100, 2);

        g.drawLine(48, 192, 49, 192);

        // cursor comes from /c.png, loaded during the intro, and marks both sides of the loading
        // bar.
        g.drawImage(cursor, 7, 165, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cursor, 144, 165, Graphics.TOP | Graphics.LEFT);
    }

    /** Screen shown while the whole game is on hold. Not the pause menu.
     */
    void drawPause(Graphics g, DirectGraphics dg) {
        drawPauseFrame(g, dg);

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
    void drawMirrored(Graphics g, DirectGraphics dg, Image argImage, int argX, int argY, int argAnchor) {
        dg.drawImage(argImage, argX, argY, argAnchor, DirectGraphics.FLIP_HORIZONTAL);
    }

    void drawFooterLeft(Graphics g) {
        // drawFooterLeft and drawFooterRight put the two key icons in the bottom corners; each
        // screen calls the ones it needs.
        g.drawImage(leftKeyIcon, 0, 199, Graphics.TOP | Graphics.LEFT);
    }

    void drawFooterRight(Graphics g) {
        g.drawImage(rightKeyIcon, 168, 200, Graphics.TOP | Graphics.LEFT);
    }

    /** Plays the logo animation, then switches to the loading screen.
     */
    void drawIntro(Graphics g, DirectGraphics dg) {
        /* Per logo piece:
         * 0-1: position of the piece inside the logo picture
         * 2-3: width and height of the piece
         * 4-5: offset of the piece on the screen
         */
        int[][] introPictureClips = {{0, 15, 85, 13, 16, 0}, {92, 0, 16, 14, 16, 0}, {0, 0, 89, 15, 14, 0},
                {0, 28, 118, 10, 0, 70}};

        // The logo pieces are placed relative to the point (29, 80).
        int clipPictureWidth = 29;
        int clipPictureHeight = 80;
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        // The PNG logo and the cursor are loaded only while logo is null; a failed load leaves
        // both null.
        if (null == logo) {
            try {
                logo = Image.createImage("/cwa.png");
                cursor = Image.createImage("/c.png");
            } catch (Exception e) {
            }
        }

        for (int i = 0; i < introPictureClips.length; i++) {
            if (i == 1) {
                if (screenTick > 18 && screenTick < 33) {
                    // The table is rebuilt on every call, so += adds to the starting 16 only once.
                    // The x offset is 16 + (screenTick - 18) * 5, for example 26 at screenTick
                    // 20. Outside 19 to 32, the -500 offset moves the clip off screen and hides
                    // the piece.
                    introPictureClips[i][4] += (screenTick - 18) * 5;
                }
                else introPictureClips[i][4] = -500;
            }
            else if (i == 3) {
                if (screenTick >= 45) {
                    introPictureClips[i][5] = 25;
                }
                else if (screenTick > 40 && screenTick < 47) {
                    // The piece drops in along a parabola. At screenTick 41 it is at 25 + 36 * 3
                    // = 133, and at 44 it is at 25 + 9 * 3 = 52. From 45 on it rests at 25; before
                    // 41 it is hidden at -500.
                    introPictureClips[i][5] = 25 + (7 - (screenTick - 40)) * (7 - (screenTick - 40)) * 3;
                }
                else introPictureClips[i][5] = -500;
            }
            // The clip is the piece's screen rectangle and the whole logo is drawn offset by the
            // piece's source position, so only that part shows. For piece 0 the clip is 85 x 13 at
            // (45, 80) and the logo is drawn at (45, 65), which puts source row 15 on screen row
            // 80.
            g.setClip(clipPictureWidth + introPictureClips[i][4], clipPictureHeight + introPictureClips[i][5], introPictureClips[i][2], introPictureClips[i][3]);
            g.drawImage(logo, clipPictureWidth - introPictureClips[i][0] + introPictureClips[i][4], clipPictureHeight - introPictureClips[i][1] + introPictureClips[i][5],
                    Graphics.LEFT | Graphics.TOP);

            // first piece is uncovered from the middle outwards
            if (i == 0) {
                // The piece stays covered in the current colour (black, set above) until
                // screenTick 5. From 5 to 12 the cover loses one row at the top and one at the
                // bottom per frame, e.g. 13 - 2 * 3 = 7 rows at screenTick 8.
                if (screenTick < 5)
                    g.fillRect(clipPictureWidth + introPictureClips[i][4], clipPictureHeight + introPictureClips[i][5], introPictureClips[i][2], introPictureClips[i][3]);
                else if (screenTick >= 5 && screenTick < 13)
                    g.fillRect(clipPictureWidth + introPictureClips[i][4], clipPictureHeight + introPictureClips[i][5] + (screenTick - 5), introPictureClips[i][2], introPictureClips[i][3] - (screenTick - 5) * 2);
            }
            else if (i == 12) {
                if (screenTick < 15) {
                    g.setColor(0x000000 + 0x110000 * (15 - screenTick));
                    g.fillRect(0, 0, 176, 208);
                }
            }
            // closing curtains from both sides, then leave the intro
            else if (i == 3)
            {
                g.setClip(0, 0, 176, 208);
                if (screenTick > 60 && screenTick < 69) {
                    // Each curtain is 176 * (screenTick - 60) / 16 wide, e.g. 44 pixels at
                    // screenTick 64. At 69 each is 99 wide, and together they cover the screen.
                    g.fillRect(0, 0, 176 * (screenTick - 60) / 16, 208);
                    g.fillRect(176 - 176 * (screenTick - 60) / 16, 0, 176 * (screenTick - 60) / 16, 208);
                }
                else if (screenTick == 69) {
                    g.fillRect(0, 0, 176 * (screenTick - 60) / 16, 208);
                    g.fillRect(176 - 176 * (screenTick - 60) / 16, 0, 176 * (screenTick - 60) / 16, 208);
                    {
                        // Dropping the logo releases the image; the about screen loads it again
                        // when needed. The increment after the loop still runs, so the loading
                        // screen starts with screenTick at 1, not 0.
                        logo = null;
                        screenTick = 0;
                        onStop();
                        setScreen((byte) 20);
                    }
                }
            }
        }
        // One intro frame per paint, so the intro runs for about 70 repaints.
        screenTick++;
    }

    /** draw the menu header and footer, then draw the menuItems text
     */
    void drawTitle(Graphics g) {

        // The tick cycles 0 to 4. The overlay images show while it is 0 or 1, two frames out of
        // five, which makes them blink.
        if (screenTick < 4) {
            screenTick++;
        }
        else {
            screenTick = 0;
        }

        g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(menuImages[2], 0, 125, Graphics.TOP | Graphics.LEFT);

        if (screenTick < 2) {
            g.drawImage(menuImages[1], 2, 8, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[3], 4, 124, Graphics.TOP | Graphics.LEFT);
        }

        // The bottom line shows the current entry with a dim cursor on each side, at x 38 and 138.
        int textLineY = 198;

        int menuCursorX = 38;

        g.drawImage(dimCursor, menuCursorX, textLineY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(dimCursor, 176 - menuCursorX, textLineY, Graphics.HCENTER | Graphics.VCENTER);
        drawFooterLeft(g);
        drawFooterRight(g);

        // Only menuItems[menuIndex] is drawn, one entry at a time; handleMenuKey skips whichever
        // sound entry does not match soundOn.
        String[] menuItems = {"Quick Play", "Story Mode", "Practice Mode", "Limit Mode", "Help", "About", "Sound Off", "Sound On", "Coming Soon", "Exit",};

        drawText(g, 0x991188, menuItems[menuIndex], 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** displays the menu for the character selection
     */
    void drawCharacterSelect(Graphics g, DirectGraphics dg) {

        // The left half of the frame; the same three pieces drawn flipped at x 40 form the right
        // half.
        g.drawImage(borderPieces[0], 1, 6, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderPieces[2], 8, 58, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderPieces[3], 1, 142, Graphics.TOP | Graphics.LEFT);

        drawMirrored(g, dg, borderPieces[0], 40, 6, Graphics.TOP | Graphics.LEFT);
        drawMirrored(g, dg, borderPieces[2], 40, 58, Graphics.TOP | Graphics.LEFT);
        drawMirrored(g, dg, borderPieces[3], 40, 142, Graphics.TOP | Graphics.LEFT);

        // headBounds and characterImages need at least 7 entries. playerChoice and hoverIndex also
        // index choiceImages, frameShiftX and characterNames, so they must stay below 7.
        for (int ind = 0; ind < 7; ind++) {
            // Each portrait is cut from its sheet by clipping to the on-screen rectangle and
            // drawing the sheet shifted back by the source position. Portrait 0 clips 54 x 38 at
            // (119, 12) and draws its sheet at (88, 2).
            g.setClip(headBounds[ind][0], headBounds[ind][1], headBounds[ind][4], headBounds[ind][5]);
            g.drawImage(characterImages[ind], headBounds[ind][0] - headBounds[ind][2], headBounds[ind][1] - headBounds[ind][3], Graphics.TOP | Graphics.LEFT);

            g.setColor(0x616200);
            // width - 1 and height - 1 keep the outline inside the clip rectangle, since drawRect
            // covers one pixel more than its size.
            g.drawRect(headBounds[ind][0], headBounds[ind][1], headBounds[ind][4] - 1, headBounds[ind][5] - 1);
        }

        g.setClip(0, 0, 176, 208);

        g.drawImage(previewBackdrop, 5, 85, Graphics.TOP | Graphics.LEFT);

        // The red box marks the chosen character; while hovering, the blue box also marks the
        // opponent cursor.
        drawSelectionBox(g, headBounds[playerChoice][0], headBounds[playerChoice][1], headBounds[playerChoice][4], headBounds[playerChoice][5], false);

        if (hovering) {
            drawSelectionBox(g, headBounds[hoverIndex][0], headBounds[hoverIndex][1], headBounds[hoverIndex][4], headBounds[hoverIndex][5], true);
        }

        // the hovered character is shown while hovering, else the selected one
        int characterExpression;

        if (!hovering) {
            characterExpression = playerChoice;
        }
        else {
            characterExpression = hoverIndex;
        }

        int characterFrameY;

        // The preview's bottom edge is characterFrameY + 30: 126 for character 1, 112 or 113 for
        // character 6, 119 or 120 for character 5, and 120 for the rest.
        if (characterExpression == 1) {
            characterFrameY = 96;
        }
        else if (characterExpression == 6) {
            if (screenTick < 2) {
                characterFrameY = 82;
            }
            else {
                characterFrameY = 83;
            }

        }
        else if (characterExpression == 5) {
            if (screenTick < 2) {
                characterFrameY = 90;
            }
            else {
                characterFrameY = 89;
            }
        }
        else {
            characterFrameY = 90;
        }
        // This is checked before the tick advances below. Frame 0 shows for tick values 0
        // and 1, and frame 1 for 2 to 4. Characters 5 and 6 also shift by one pixel in step with
        // it.
        if (screenTick < 2) {
            g.drawImage(choiceImages[characterExpression][0], 37 + frameShiftX[characterExpression][0][0],
                    characterFrameY + 30,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        else {
            g.drawImage(choiceImages[characterExpression][1], 37 + frameShiftX[characterExpression][1][0],
                    characterFrameY + 30,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (screenTick < 4) {
            screenTick++;
        }
        else {
            screenTick = 0;
        }

        // character name, split over two lines for character 3
        if (characterExpression == 3) {
            drawOutlinedText(g, 0xdd2200, 0, "Mad", 40, 42,
                    Graphics.BOTTOM | Graphics.HCENTER);
            drawOutlinedText(g, 0xdd2200, 0, "Scientist", 40, 58,
                    Graphics.BOTTOM | Graphics.HCENTER);

        }
        else {
            drawOutlinedText(g, 0xdd2200, 0, characterNames[characterExpression], 40, 50,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        drawFooterLeft(g);
        drawFooterRight(g);
    }

    /** Draws the corner frame around a portrait; the second color marks the hovered one.
     */
    void drawSelectionBox(Graphics g, int argX, int argY, int argWidth, int argHeight, boolean phaseAdded) {
        // Each corner image is anchored at its own corner of the rectangle, so the frame fits
        // portraits of any size.
        g.drawImage(frameCorners[0], argX, argY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameCorners[1], argX + argWidth, argY, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(frameCorners[2], argX + argWidth, argY + argHeight, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(frameCorners[3], argX, argY + argHeight, Graphics.BOTTOM | Graphics.LEFT);

        if (!phaseAdded)
            g.setColor(0xfb1818);
        else
            g.setColor(0x44ccff);
        // The outline lies one pixel outside the rectangle, red for the chosen character and blue
        // for the hovered one.
        g.drawRect(argX - 1, argY - 1, argWidth + 1, argHeight + 1);

    }

    /** Draws the filled menu frame used by the help and pause menus.
     */
    void drawMenuFrame(Graphics g, DirectGraphics dg) {
        // Fills the centre panel, then draws the right half as mirrored pieces and the left half
        // straight, with borderPieces[4] closing the bottom edge on both sides.
        g.setColor(0x644c11);
        g.fillRect(56, 56, 80, 85);

        drawMirrored(g, dg, borderPieces[4], 88, 140, Graphics.TOP | Graphics.LEFT);
        drawMirrored(g, dg, borderPieces[0], 120, 4, Graphics.TOP | Graphics.LEFT);
        drawMirrored(g, dg, borderPieces[1], 88, 11, Graphics.TOP | Graphics.LEFT);
        drawMirrored(g, dg, borderPieces[2], 120, 56, Graphics.TOP | Graphics.LEFT);
        drawMirrored(g, dg, borderPieces[3], 120, 140, Graphics.TOP | Graphics.LEFT);

        g.drawImage(borderPieces[0], 17, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderPieces[1], 56, 11, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderPieces[2], 24, 56, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderPieces[3], 17, 140, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderPieces[4], 56, 140, Graphics.TOP | Graphics.LEFT);

    }

    /** draws the background  for a menu.
     */
    void drawPauseFrame(Graphics g, DirectGraphics dg) {
        // A shorter frame built from the same border pieces, without the filled centre.
        drawMirrored(g, dg, borderPieces[4], 88, 92, Graphics.TOP | Graphics.LEFT);

        g.drawImage(borderPieces[0], 17, 40, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderPieces[1], 56, 47, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderPieces[3], 17, 92, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderPieces[4], 56, 92, Graphics.TOP | Graphics.LEFT);

        drawMirrored(g, dg, borderPieces[0], 120, 40, Graphics.TOP | Graphics.LEFT);
        drawMirrored(g, dg, borderPieces[1], 88, 47, Graphics.TOP | Graphics.LEFT);
        drawMirrored(g, dg, borderPieces[3], 120, 92, Graphics.TOP | Graphics.LEFT);
    }

    void drawHelp(Graphics g, DirectGraphics dg) {

        // Below 2 the help menu shows, with helpPage -1, 0 or 1 as the highlighted entry. Pages 2
        // to 7 are text pages; 8 is the game description.
        if (helpPage < 2) {
            drawMenuFrame(g, dg);

            // The highlight bar moves down 30 pixels per entry, for example to y 69 for helpPage
            // 0.
            g.drawImage(rowHighlight, 22, 39 + (helpPage + 1) * 30,
                    Graphics.TOP | Graphics.LEFT);

            // Entries -1, 0 and 1 are Introduction, Rules and Control, the helpPage values that
            // handleHelpKey moves between on this menu.
            for (int ind = -1; ind < 2; ind++) {
                int rowColor;
                if (ind == helpPage) {
                    rowColor = 0xbb11ee;
                    g.drawImage(cursor, 39, 49 + (ind + 1) * 30,
                            Graphics.TOP | Graphics.LEFT);
                }
                else {
                    rowColor = 0x8e00b4;
                    g.drawImage(dimCursor, 42, 55 + (ind + 1) * 30,
                            Graphics.TOP | Graphics.LEFT);
                }
                final String rowLabel;
                if (ind == -1) {
                    rowLabel = "Introduction";
                }
                else if (ind == 0) {
                    rowLabel = "Rules";
                }
                else {
                    rowLabel = "Control";
                }

                drawOutlinedText(g, rowColor, 0, rowLabel, 98,
                        62 + (ind + 1) * 30, Graphics.TOP | Graphics.HCENTER);
            }

            drawFooterLeft(g);
            drawFooterRight(g);

        }
        else if (helpPage == 8) {
            hintText = "Here come lots of powerful monsters like Vampire Queen, Werewolf, Scientific Freak, Medusa, and Mummy, each with 4 combos and a deadly super combo skill. You could find more excellent VS mode and magnificent graphics in this Example Games new fighting game!";
            int textLeft = 5;
            int textTop = 10;
            drawWrappedText(g, textLeft, textTop, 166, 188, 0xbb11ee);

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
                int textLeft = 8;
                int textTop = 10;

                drawWrappedText(g, textLeft, textTop, 160, 188, 0xbb11ee);
                // two small arrow marks at the bottom
                for (int ind = -5; ind < 6; ind++) {
                    // Lines fanned from (79..89, 190) to (84, 196) fill a triangle pointing down,
                    // and lines from (92, 190) to (87..97, 196) fill one pointing up.
                    g.drawLine(84 + ind, 190, 84, 196);
                    g.drawLine(92, 190, 92 + ind, 196);
                }

                drawFooterRight(g);

            }
            else {
                String pageTitle;
                if (helpPage == 4) {
                    pageTitle = "Control";
                    hintText = "1,2,3: skip attack (Medusa cannot skip)|4,6: move left/right|5: ordinary attack|0: super killing skill (start when the life is less than 1/3, consumed and at 3-level energy)";
                }
                else if (helpPage == 5) {
                    pageTitle = "Control";
                    hintText = "7: killing skill 1(consume 1-level energy)|8: killing skill 2(consume 2-level energy)|9: killing skill 3(consume 2-level energy)";
                }
                else if (helpPage == 6) {
                    pageTitle = "System Introduction";
                    hintText = "Three Combo Attack: Pressing key continuously after hitting the opponent creates a continuous attack.|Destroy Defense: Continuously attacking the opponent destroys its defending ability.";
                }
                else {
                    // Page 7, the second System Introduction page.
                    pageTitle = "System Introduction";
                    hintText = "Chase in the Air: attacks the opponent after force him to the air with fight.|Termination Skill: finish the opponent by entering the hint numbers within a limited time after win the fight.";
                }
                drawText(g, 0xbb11ee, pageTitle, 88, 10,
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
        int lineHeight = 16;
        String gameName = "The Evil One";
        String versionText = "1.0";
        int[] logoClip = {0, 15, 85, 13};

        if (null == logo) {
            try {
                logo = Image.createImage("/cwa.png");
            } catch (Exception e) {
            }
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        g.setColor(0xffff00);
        // Text lines sit above the logo strip at 104 - 6 - 8 - n * 18, which puts the title at y
        // 54, the version at 72 and the link at 90.
        g.drawString(gameName, 88, 104 - logoClip[3] / 2 - 8 - 2 * (lineHeight + 2), Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("Version: " + versionText, 88, 104 - logoClip[3] / 2 - 8 - 1 * (lineHeight + 2), Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("www.examplegames.example", 88, 104 - logoClip[3] / 2 - 8 - 0 * (lineHeight + 2), Graphics.HCENTER | Graphics.BOTTOM);

        // only the logo part of the picture is shown
        g.setClip(88 - logoClip[2] / 2, 104 - logoClip[3] / 2 + 4, logoClip[2], logoClip[3]);
        // The clip keeps only the 85 x 13 strip of the logo picture, at x 46 to 131 from y 102.
        g.drawImage(logo, 88 - logoClip[2] / 2 - logoClip[0], 104 - logoClip[3] / 2 - logoClip[1] + 4, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);

        // The lines below the strip start at 104 + 6 + 16 = 126 and then 144.
        g.drawString("Copyright Example Games Ltd 2005", 88, 104 + logoClip[3] / 2 + 16 + 0 * (lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
        g.drawString("All Rights Reserved", 88, 104 + logoClip[3] / 2 + 16 + 1 * (lineHeight + 2), Graphics.TOP | Graphics.HCENTER);

        drawFooterRight(g);
    }

    void drawVersus(Graphics g, DirectGraphics dg) {

        // Below 30 the taunt bubbles show. updateScreen does not advance screenTick in that range,
        // so they stay until keyPressed raises it to 30.
        if (screenTick < 30) {
            for (int ind = 0; ind < 7; ind++) {
                g.drawImage(dialogueTile, ind * 26, 25, Graphics.TOP | Graphics.LEFT);
                g.drawImage(dialogueTile, ind * 26, 152, Graphics.TOP | Graphics.LEFT);
            }

            hintText = getDialogue(enemyChar, enemyTauntIndex);
            // The enemy's line fills the lower bubble left of its portrait, which sits at the
            // bottom right; the text width is 176 minus the portrait width minus 6.
            drawWrappedText(g, 3, 155,
                    176 - characterImages[enemyChar].getWidth() - 6, 50, 0x000000);

            // hintText is overwritten for each bubble, so afterwards it holds the player's line.
            hintText = getDialogue(playerChar, playerTauntIndex);
            // The player's line starts right of its portrait, which hangs from y 81 on the left,
            // in the upper bubble.
            drawWrappedText(g, characterImages[playerChar].getWidth(), 28,
                    176 - characterImages[playerChar].getWidth() - 6, 50, 0x000000);

            g.drawImage(characterImages[playerChar], 0, 81, Graphics.BOTTOM | Graphics.LEFT);

            drawMirrored(g, dg, characterImages[enemyChar], 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
        }

        else if (screenTick < 40) {
            // both fighters slide in towards the centre
            g.drawImage(characterImages[playerChar], -15 + 59 / (40 - screenTick),
                    104, Graphics.HCENTER | Graphics.VCENTER);

            // 59 / (40 - screenTick) grows from 5 at 30 to 59 at 39. The fighters move from x -10
            // and 186 to 44 and 132, the resting positions used from 40 on. The divisor is at
            // least 1 here.
            drawMirrored(g, dg, characterImages[enemyChar], 191 - 59 / (40 - screenTick),
                    104, Graphics.HCENTER | Graphics.VCENTER);
        }

        else {
            // On the frame at 40 the whole buffer turns white before the portraits are drawn, so
            // they appear over a one-frame white flash.
            if (screenTick == 40) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);
            }

            g.drawImage(characterImages[playerChar], 44, 104, Graphics.HCENTER | Graphics.VCENTER);
            drawMirrored(g, dg, characterImages[enemyChar], 132, 104,
                    Graphics.HCENTER | Graphics.VCENTER);

            // The two versus images sit 8 pixels up-left and 8 pixels down-right of the screen
            // centre.
            int shift = 8;
            g.drawImage(background, 88 - shift, 104 -
                    shift, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(faceOffImage, 88 +
                    shift, 104 + shift, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * dialogues[character][0..2]; setScreen(6) picks both indices, so the lines can change each
     * time the versus screen opens.
     */
    String getDialogue(byte challerger, int dialogKey) {
        String[][] dialogues =
                {{"I will tear you up!", "I'm so hungry.", "I will cram myself with you!"}, {"Hiss-- !", "Hiss-- !", "Hiss-- !"},
                        {"Oh-- !", "Oh-- !", "Oh-- !"}, {"You will be a mashed man!", "I must reduce you to ashes!", "You will be a mashed man!"},
                        {"Hiss, Hiss, go to hell!", "Hiss, Hiss, go to hell!", "Baby, let me nip you one!"}, {"Welcome to Hell!", "Do you like here?", "Welcome to Hell!"},
                        {"Hey Baby, wanna a kiss with me?", "Your blood is fresh?  It seems delicious!", "Your skull will make a perfect wine glass!"},};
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

    /** Draws the story text: the story opening or the ending message.
     */
    void drawStoryText(Graphics g, DirectGraphics dg) {
        // storyTextY is the y of the first line, so changing it scrolls the text.
        drawWrappedText(g, 8, storyTextY, 160, 168, 0xbb11ee);

        drawFooterLeft(g);
    }

    void drawGameOver(Graphics g, DirectGraphics dg) {
        // Frame 6 of the player's set must still be loaded; screen 9 is set by advanceAfterRound
        // in Story mode while the battle images remain.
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
        drawMenuFrame(g, dg);

        // The highlight bar moves 26 pixels per entry: y 29 for Continue down to 107 for Back to
        // menu.
        g.drawImage(rowHighlight, 22, 29 + menuIndex * 26,
                Graphics.TOP | Graphics.LEFT);

        for (int ind = 0; ind < 4; ind++) {
            int rowColor;
            if (ind == menuIndex) {
                rowColor = 0xbb11ee;
                g.drawImage(cursor, 39, 39 + ind * 26,
                        Graphics.TOP | Graphics.LEFT);
            }
            else {
                rowColor = 0x8e00b4;
                g.drawImage(dimCursor, 42, 45 + ind * 26,
                        Graphics.TOP | Graphics.LEFT);
            }

            {
                final String rowLabel;
                if (ind == 0) {
                    rowLabel = "Continue";
                }
                else if (ind == 1) {
                    rowLabel = "Help";
                }
                else if (ind == 2) {
                    // The label offers the opposite of the current state: "Sound off" while
                    // soundOn is set.
                    if (soundOn) {
                        rowLabel = "Sound off";
                    }
                    else {
                        rowLabel = "Sound on";
                    }
                }
                else {
                    rowLabel = "Back to menu";
                }
                drawOutlinedText(g, rowColor, 0, rowLabel, 98, 52 + ind * 26,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }

        drawFooterLeft(g);
    }

    void drawComingSoon(Graphics g, DirectGraphics dg) {

        hintText = "The Example Games newly released masterpiece, Sword Spirit, gathered the most famous national renowned heroes in history. They will demonstrate their dashing appearance right on your mobile. Don't miss it!";
        int textLeft = 8;
        int textTop = 20;

        drawWrappedText(g, textLeft, textTop, 160, 148, 0xbb11ee);

        drawFooterRight(g);

    }

    /** Draws hintText word by word, wrapping at argWidth; '|' starts a new line.
     */
    void drawWrappedText(Graphics g, int argX, int argY, int argWidth, int argHeight, int color) {
        g.setColor(color);

        // text collects the current word, textWidth is the width already used on the line, and
        // previousCharIndex remembers the last break so that an overflowing word can be read
        // again.
        String text = "";
        int textWidth = 0;
        int previousCharIndex = 0;
        int currentLine = 0;
        try {
            for (int i = 0; i < hintText.length(); i++) {
                char currentChar = hintText.charAt(i);
                // end of a word: draw it and advance along the line
                if (currentChar == ' ' || i == hintText.length() - 1) {
                    if (i == hintText.length() - 1)
                        text += currentChar;
                    // A line's y is argY + line * 17, since lineSpacing + 1 is 17.
                    g.drawString(text, argX + textWidth, argY + currentLine * (lineSpacing + 1),
                            Graphics.LEFT | Graphics.TOP);
                    // The word's width plus one space moves the pen, so words are separated by
                    // exactly one space width.
                    textWidth +=
                            font.stringWidth(text + " ");
                    previousCharIndex = i;
                    text = "";
                }
                else if (currentChar == '|') {
                    g.drawString(text, argX + textWidth, argY + currentLine * (lineSpacing + 1),
                            Graphics.LEFT | Graphics.TOP);
                    previousCharIndex = i;
                    text = "";
                    currentLine = currentLine + 1;
                    textWidth = 0;
                }
                else {
                    // The test measures the word so far without the current character but with a
                    // trailing space, so a word moves down once it and its space reach argWidth.
                    int linenLengthWithCurrentChar = textWidth + font.stringWidth(text + " ");
                    // word does not fit: restart it on the next line
                    if (linenLengthWithCurrentChar >= argWidth) {
                        text = "";
                        currentLine = currentLine + 1;
                        textWidth = 0;
                        // Going back to previousCharIndex makes the loop's i++ resume just after
                        // the last space or bar, so the whole word is read again at the start of
                        // the new line.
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
		// When drawFighters is false, this frame skips shadows and fighters and only sets the flag.
		// Characters reappear on the next frame, so resetBattle always causes one frame without
		// them.
		if(drawFighters)
		{
			// A fighter moved below row 208 by a script gets no shadow, so hidden fighters leave
			// nothing on the ground.
			if(playerY<208)
			 drawShadow(g,playerX-cameraX,168);
			if(enemyY<208)
				drawShadow(g,enemyX-cameraX,168);
			if(drawPlayerFirst)
			{
				drawPlayer(g,dg);
				drawOpponent(g,dg);
			}
			else
			{
				drawOpponent(g,dg);
				drawPlayer(g,dg);
			}
			
		}
		else drawFighters=!drawFighters;
		drawHud(g,dg);
		if(battleMode==30)
			drawLessonText(g);
	}

	/**
	 * Black text box with the soft key labels below it.
	 */
	void drawLessonText(Graphics g)
	{
		// The box covers y 30 to 85, and the wrapped text starts at its top edge.
		int top = 30;
		int h = 55;
		g.setColor(0);
		g.fillRect(0, top, 176, h);

		g.setColor(0xFFFFFF);
		g.setFont(font);
		drawWrappedText(g, 0, top, 176, h - 10, 0xFFFFFF);

		g.drawString("Next", 0, 210 - 22, Graphics.TOP | Graphics.LEFT);
		// With enemiesDefeated 0 the right label reads Skip, since the soft key then leads into
		// the story; otherwise it reads Exit and the soft key goes to help.
		if (enemiesDefeated == 0)
			g.drawString("Skip", 176 - 30, 210 - 22, Graphics.TOP | Graphics.LEFT);
		else
			g.drawString("Exit", 176 - 30, 210 - 22, Graphics.TOP | Graphics.LEFT);
	}
	void drawBackgroundLayers(Graphics g,DirectGraphics dg,int count)
	{
		// Each placement is drawn at x - 176, x and x + 176, so a camera anywhere in -176..176
		// always finds a copy covering the screen.
		for(int i=0;i<layerOffsets[layerSet].length;i++)
		{
			for(int j=0,x=0;j<layerOffsets[layerSet][i].length;j++)
			{
				// Layers below count scroll with parallaxX, and the rest scroll with cameraX.
				x=i<count?parallaxX:cameraX;
				if(layerOffsets[layerSet][i][j].length==2)
				{
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					g.drawImage(layerImages[i],-176-x+layerOffsets[layerSet][i][j][0],-bgScrollY+layerOffsets[layerSet][i][j][1],20);
					g.drawImage(layerImages[i],-x+layerOffsets[layerSet][i][j][0],-bgScrollY+layerOffsets[layerSet][i][j][1],20);
					g.drawImage(layerImages[i],176-x+layerOffsets[layerSet][i][j][0],-bgScrollY+layerOffsets[layerSet][i][j][1],20);
				}
				else
				{
					drawMirrored(g,dg,layerImages[i],-176-x+layerOffsets[layerSet][i][j][0],-bgScrollY+layerOffsets[layerSet][i][j][1],20);
					drawMirrored(g,dg,layerImages[i],-x+layerOffsets[layerSet][i][j][0],-bgScrollY+layerOffsets[layerSet][i][j][1],20);
					drawMirrored(g,dg,layerImages[i],176-x+layerOffsets[layerSet][i][j][0],-bgScrollY+layerOffsets[layerSet][i][j][1],20);
				}
			}
		}
	}
	void drawBackground(Graphics g,DirectGraphics dg)
	{
		// A plain backdrop per stage is painted first, and the layers then draw over it.
		switch(enemyChar)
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
		// Scene 0 pins the parallaxX layers in place every frame.
		if(enemyChar==0)
		parallaxX=0;
		// farLayerCounts is indexed by enemyChar, while the layers come from layerSet, which
		// createMapImages also derived from enemyChar.
		drawBackgroundLayers(g, dg,farLayerCounts[enemyChar]);
		if(screenFlashOn)
		{
			// startFlash stores a colour here, and that colour covers the whole screen until the
			// HUD star or transition clears screenFlashOn.
			g.setColor(flashColor);
			g.fillRect(0, 0, 176, 208);
		}
		if (burstCircleShown) {
			g.setColor(0xFFFFFF);
			// This shows a filled circle on the first frame and an outline on the second, then
			// stops. It advances circleFrame, which the closingCircleShown effect also uses.
			if (circleFrame == 0) {
				g.fillArc(circleX - 32, circleY - 32, 64, 64, 0, 360);
				circleFrame++;
			} else {
				g.drawArc(circleX - 32, circleY - 32, 64, 64, 0, 360);
				burstCircleShown = false;
			}
		}
	}
	void drawHud(Graphics g,DirectGraphics dg)
	{
		// The hit star is drawn once at flashX, flashY and then clears itself together with the
		// red flash registerHit started, so that flash shows for a single frame.
		if (hitStarPending) {
			g.setColor(0xFFF8DC);
			g.drawLine(flashX + 9, flashY - 28, flashX - 9, flashY + 28);
			g.drawLine(flashX - 5, flashY - 17, flashX + 5, flashY + 17);
			g.drawLine(flashX - 25, flashY, flashX + 25, flashY);
			for (int i = 0; i < 7; i++) {
				g.drawLine(flashX + 20 + i, flashY + 20 - i, flashX - 21 - i, flashY - 21 + i);
			}
			for (int i = 0; i < 5; i++) {
				g.drawLine(flashX - 12 - i, flashY + 12 - i, flashX + 13 + i, flashY - 13 + i);
			}
			g.fillArc(flashX - 4, flashY - 4, 9, 9, 0, 360);
			hitStarPending = false;
			screenFlashOn = false;
		}
		// The guard spark is an ellipse 37 x 24 drawn around and above the contact point, filled
		// on stage 0 and outlined on stage 1.
		if (flashStage < 2) {
			// Graphics.setColor ignores the top byte of the value, so this draws in 0xEEEEEE.
			g.setColor(0xE0EEEEEE);
			if (flashStage == 0) {
				g.fillArc(flashX - 15, flashY - 20, 37, 24, 0, 360);
			} else {
				g.drawArc(flashX - 15, flashY - 20, 37, 24, 0, 360);
			}
			flashStage++;
		}
		for (int i = 0; i < effectCount; i++) {
			// effectList rows are [stage, x, y, flip]. Each row advances one stage per frame and
			// stops drawing at stage 4.
			if (effectList[i][0] < 4) {
				int type = effectList[i][0];
				if (effectList[i][3] == 0) {
					for (int j = 0; j < effectPieces[type].length; j++) {
						// For stage 1 the first piece uses image 0 and the others image 1; every
						// other stage draws all its pieces with its own image.
						int imgIndex = (type == 1 && j == 0) ? 0 : type;
						g.drawImage(effectImages[imgIndex], effectList[i][1] + effectPieces[type][j][0], effectList[i][2] - effectPieces[type][j][1], Graphics.BOTTOM | Graphics.LEFT);
					}
				} else {
					for (int j = 0; j < effectPieces[type].length; j++) {
						int imgIndex = (type == 1 && j == 0) ? 0 : type;
						drawMirrored(g, dg, effectImages[imgIndex], effectList[i][1] - effectPieces[type][j][0], effectList[i][2] - effectPieces[type][j][1], Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
				effectList[i][0]++;
			}
		}
		if (closingCircleShown) {
			// The closing circle shrinks from 48 to 32 to 16 pixels across and is filled only on
			// its first frame; on the fifth call it resets circleFrame and ends the black flash
			// that showSuperFlash started.
			if (circleFrame < 4) {
				g.setColor(0xFFFFFF);
				if (circleFrame == 0) {
					g.fillArc(circleX - 24 + 8 * circleFrame, circleY - 24 + 8 * circleFrame, 48 - 16 * circleFrame, 48 - 16 * circleFrame, 0, 360);
				} else {
					g.drawArc(circleX - 24 + 8 * circleFrame, circleY - 24 + 8 * circleFrame, 48 - 16 * circleFrame, 48 - 16 * circleFrame, 0, 360);
				}
				circleFrame++;
			} else {
				circleFrame = 0;
				closingCircleShown = false;
				screenFlashOn = false;
			}
		}
		// Green frames behind the two health bars (top strip) and the two energy gauges.
		g.setColor(0x6D9000);
		g.fillRect(0, 4, 176, 5);
		g.fillRect(16, 14, 54, 6);
		g.fillRect(106, 14, 54, 6);
		g.setColor(0xFFE400);
		// At 40 or less the health bar turns red every other frame, following blinkFlag.
		if (playerHealth <= 40 && blinkFlag) {
			g.setColor(0xFF0022);
		}
		// Health 0..100 maps onto a 73 px bar, so 100 gives 73 px and 40 gives 29 px.
		g.fillRect(0, 5, playerHealth * 73 / 100, 4);
		g.setColor(0xFFFFFF);
		g.drawLine(0, 5, playerHealth * 73 / 100, 5);
		g.setColor(0xFFE400);
		if (enemyHealth <= 40 && blinkFlag) {
			g.setColor(0xFF0022);
		}
		// The enemy bar is anchored at the right edge and grows leftwards from x 176.
		g.fillRect(176 - enemyHealth * 73 / 100, 5, enemyHealth * 73 / 100, 4);
		g.setColor(0xFFFFFF);
		g.drawLine(176 - enemyHealth * 73 / 100, 5, 176, 5);
		g.setColor(0xAE00FF);
		if (blinkFlag) {
			g.setColor(0xFFFFFF);
		}
		// Full energy levels are drawn as 11-pixel blocks, energy / 10 * 11 wide; with energy 37
		// that is 33 pixels, followed by the 7-pixel purple remainder starting at x 50.
		g.fillRect(17, 14, playerEnergy / 10 * 11, 5);
		g.fillRect(160 - enemyEnergy / 10 * 11, 14, enemyEnergy / 10 * 11, 5);
		g.setColor(0xAE00FF);
		g.fillRect(17 + playerEnergy / 10 * 11, 14, playerEnergy % 10, 5);
		// This mirrors the player gauge from x=160 leftwards. With enemyEnergy 37, the full cells span
		// 127..160 and the 7 px remainder starts at 160-3-37 = 120.
		g.fillRect(160 - enemyEnergy / 10 - enemyEnergy, 14, enemyEnergy % 10, 5);
		g.setColor(0xCCAAFF);
		// The light line spans energy + energy / 10 pixels, the blocks plus the remainder: 37
		// gives 40 pixels, ending at x 57.
		g.drawLine(17, 15, 17 + playerEnergy + playerEnergy / 10, 15);
		g.drawLine(160 - enemyEnergy - enemyEnergy / 10, 15, 160, 15);
		blinkFlag = !blinkFlag;
		g.setColor(0x6D9000);
		// Dividers every 11 pixels, at x 27 to 60 on the left and 149 to 116 on the right, split
		// each gauge into five levels.
		for (int i = 1; i < 5; i++) {
			g.drawLine(16 + i * 11, 14, 16 + i * 11, 20);
			g.drawLine(160 - i * 11, 14, 160 - i * 11, 20);
		}
		g.drawImage(background, 0, 0, 20);
		// The HUD plate is one image drawn at x 0 and drawn mirrored at x 88 for the right half.
		drawMirrored(g, dg, background, 88, 0, 20);
		// The two-digit timer appears only in modes 0 and 3, so roundTime is expected to stay in
		// the range 0..99.
		if (battleMode == 0 || battleMode == 3) {
			// Two digits side by side; 60 shows as 6 at x 84 and 0 at x 92.
			drawDigit(g, 88 - 4, 12, roundTime / 10);
			drawDigit(g, 88 + 4, 12, roundTime % 10);
		} else {
			// Other modes show a fixed image in place of the timer; anchor 33 is HCENTER | BOTTOM.
			g.drawImage(digitImages[1], 88, 15, 33);
		}
		// Markers for the player's round wins sit at x 60 and 50, and markers for rounds the
		// player lost at x 116 and 126.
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
		// Combo counters appear from the second hit onwards.
		if (playerComboHits > 1) {
			drawText(g, 0xFFFACD, playerComboHits + " Hits", 0, 60, Graphics.TOP | Graphics.LEFT);
		}
		if (enemyComboHits > 1) {
			drawText(g, 0xFFFACD, enemyComboHits + " Hits", 176, 60, Graphics.TOP | Graphics.RIGHT);
		}
		// "Disabled!" stays visible for 8 frames after the tick is set below 8.
		if (playerDisabledTick < 8) {
			drawText(g, 0xFFFACD, "Disabled!", 2 + 1, 60, Graphics.TOP | Graphics.LEFT);
			playerDisabledTick++;
		}
		if (enemyDisabledTick < 8) {
			drawText(g, 0xFFFACD, "Disabled!", 176 - 2 - 1, 60, Graphics.TOP | Graphics.RIGHT);
			enemyDisabledTick++;
		}
		if (isTextShown) {
			// The banner uses a large monospace font, and the shared font is restored right after
			// so later text is drawn and measured the same way.
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
			drawOutlinedText(g, 0xDD2200, 0, bannerText, 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
			g.setFont(font);
		}
		if (iconShown) {
			// iconType 0 shows the Limit mode round icon, 1 to 3 pair image 4 with image 1, 2 or 3
			// for the round number, 4 shows image 5 before the fight, 5 the prompt when the
			// finishing window opens (hidden in the tutorial), and 6, 7 and 8 the icons for a
			// round won, lost or drawn.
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
		if (secretCodeShown) {
			for (int i = 0; i < 5; i++) {
				// Digits already matched turn white and the rest stay green; they sit at x 68 to
				// 108, 10 pixels apart.
				if (i < filledSlots) {
					g.setColor(0xFFFFFF);

				} else {
					g.setColor(0x22FF11);
				}
				g.drawString(String.valueOf(secretCode[i]), 88 + (i - 2) * 10, 105, Graphics.BOTTOM | Graphics.HCENTER);
			}
			g.setColor(0x33AA33);
			g.drawRect(88 - 60, 105, 60 * 2, 7);
			g.setColor(0x335522);
			g.fillRect(88 - 60, 105 + 1, 60 * 2, 6);
			g.setColor(0x33EE22);
			// The bar shrinks 4 px per screenTick step above 20. At 20 it is the full 120 px, at
			// 30 it is 80 px, and at 50 it is empty.
			g.fillRect(88 - 60 + 1, 105 + 1, 60 * 2 - (screenTick - 20) * 4, 6);
			for (int i = 0; i < 5; i++) {
				g.drawLine(88 - 60 + 1 + (60 * 2 - (screenTick - 20) * 4), 105 + 1 + i, 88 - 60 + 4 + (60 * 2 - (screenTick - 20) * 4), 105 + 3);
			}
		}
		// Each face is the character's frame 0 seen through a 15 x 15 window in a top corner;
		// hudFaceOffsets shifts the frame so the head falls inside that window.
		g.setClip(0, 12, 15, 15);
		g.drawImage(playerImages[0], hudFaceOffsets[playerChar][0] - 3, hudFaceOffsets[playerChar][1] + 6, 20);
		g.setClip(176 - 15, 12, 15, 15);
		// The enemy face is drawn mirrored from x 153 with the offset rows 7..13.
		drawMirrored(g, dg, enemyImages[0], 153 + hudFaceOffsets[enemyChar + 7][0] + 3, hudFaceOffsets[enemyChar + 7][1] + 6, 20);
		g.setClip(0, 0, 176, 208);
	}
	void drawDigit(Graphics g,int x,int y,int num)
	{
		// digitImages[0] is a strip of digits 7 pixels apart. A 6 x 10 clip at x - 3 shows one
		// digit, and the strip is shifted left by 7 * num + 3, so digit 2 draws the strip at x -
		// 17.
		g.setClip(x-3,y-0xf/3,6,5*2);
		g.drawImage(digitImages[0], x - (7*num+7/2),y-0xf/3,20);
		g.setClip(0, 0, 176, 208); 
	}
	void drawShadow(Graphics g,int x,int y)
	{
		g.setColor(0x440000);
		// An ellipse 50 wide and 10 tall centred on (x, y).
		g.fillArc(x-50/2, y-5, 50, 10, 0, 360);
	}
	void drawPlayer(Graphics g,DirectGraphics dg)
	{
		 // Character 1 is drawn 6 rows lower than its position, body and parts alike.
		 int y=playerChar==1?playerY+6:playerY;
		if (playerFacingRight) {
			// When facing right, character 1 in states 14 and 9 skips the body here and draws it
			// after the parts with the bottom 34 rows clipped, so the parts appear behind it and
			// its lower part is cut off.
			if((playerState==14||playerState==9) && playerChar == 1) {
			} else {
				// The body is anchored bottom-centre (33) at its draw x and row; parts are centred
				// (anchor 3) on their own world points.
				g.drawImage(playerImages[playerImageIndex], playerSpriteX - cameraX, y, 33);
			}
			for (int i = 0; i < playerPartCount; i++) {
				if(playerChar==1)
					g.drawImage(playerImages[playerParts[i][0]], playerParts[i][1] - cameraX, playerParts[i][2] + 6, 3);
				else g.drawImage(playerImages[playerParts[i][0]], playerParts[i][1] - cameraX, playerParts[i][2], 3);
			}
			if((playerState==14||playerState==9) && playerChar == 1) {
			g.setClip(0, 0, 176, 208 - 34);
			g.drawImage(playerImages[playerImageIndex], playerSpriteX - cameraX, y, 33);
			g.setClip(0, 0, 176, 208);
			}
		} else {
			drawMirrored(g, dg, playerImages[playerImageIndex], playerSpriteX - cameraX, y, 33);
			for (int i = 0; i < playerPartCount; i++) {
				if(playerChar==1)
					drawMirrored(g, dg, playerImages[playerParts[i][0]], playerParts[i][1] - cameraX, playerParts[i][2] + 6, 3);
				else drawMirrored(g, dg, playerImages[playerParts[i][0]], playerParts[i][1] - cameraX, playerParts[i][2], 3);
			}
		}
	}
	void drawOpponent(Graphics g,DirectGraphics dg)
	{
		int y=enemyChar==1?enemyY+6:enemyY;
		if (enemyFacingRight) {
			g.drawImage(enemyImages[enemyImageIndex], enemySpriteX - cameraX, y, 33);
			 for (int i = 0; i < enemyPartCount; i++)
		{
				if(enemyChar==1)
			g.drawImage(enemyImages[enemyParts[i][0]], enemyParts[i][1] - cameraX, enemyParts[i][2] + 6,3);
				else g.drawImage(enemyImages[enemyParts[i][0]], enemyParts[i][1] - cameraX, enemyParts[i][2],3);
		}
		
	} 
		else {
			// In states 14 and 9 for enemyChar 1, the body is drawn only after the parts, clipped to
			// the top 174 rows.
			if(!((enemyState==14||enemyState==9) && enemyChar == 1))
			drawMirrored(g, dg, enemyImages[enemyImageIndex], enemySpriteX - cameraX, y, 33);
			 for (int i = 0; i < enemyPartCount; i++)
		{
				if(enemyChar==1)
			drawMirrored(g,dg,enemyImages[enemyParts[i][0]], enemyParts[i][1] - cameraX, enemyParts[i][2] + 6,3);
				else drawMirrored(g,dg,enemyImages[enemyParts[i][0]], enemyParts[i][1] - cameraX, enemyParts[i][2],3);
		}
			if((enemyState==14||enemyState==9) && enemyChar == 1) {
				g.setClip(0, 0, 176, 208 - 34);
				drawMirrored(g, dg, enemyImages[enemyImageIndex], enemySpriteX - cameraX, y, 33);
				g.setClip(0, 0, 176, 208);
				}
	} }
	void startFlash(int imgx)
	{
	// Sets the colour that drawBackground fills over the stage while screenFlashOn stays true;
	// registerHit uses red, showSuperFlash black, and the round end and one finisher white.
	screenFlashOn=true;
	flashColor=imgx;
	}
		void collectGarbage() {
		// Asks for a collection and yields so the collector can run before the next large load.
		System.gc();
		Thread.yield();
	}
	/**
	 * Repaints at once, because the loading screens do their work inside updateScreen and run()
	 * would not repaint until that work returns.
	 */
	void setProgress(int p) {
		loadProgress = p;
		repaint();
		serviceRepaints();
	}
	void updateScreen() {
		switch (currentScreen) {
			case 2:
			updateBattle();
			break;
			case 6:
				if(screenTick<55)
				{
				// Below 30 the timer is left unchanged here. From 30 to 54 it counts up, and at 55
				// the game moves to screen 22.
				if(screenTick<30)
					{
						
					}
					else
					{
						screenTick++;
						
					}
				}
				else
				{
					setScreen((byte) 22);
				}
			break;
			case 20:
				// Loads every menu-time asset with progress steps; the title screen follows only
				// after all of them have run.
				setProgress(30);
				createChoiceImages();
				setProgress(50);
				createHeadImages();
				setProgress(70);
				createMenuImages();
				setProgress(80);
				createOtherImages();
				setProgress(100);
				setScreen((byte) 1);
			break;
			case 22:
				setProgress(0);
				// Drops the title images before loading the stage; createMenuImages loads them
				// again the next time screen 20 runs.
				menuImages=null;
				setProgress(10);
				resetImageArrays();
				collectGarbage();
				setProgress(20);
				createMapImages();
				setProgress(40);
				// resetPlayerImages and resetEnemyImages must run before the matching create call,
				// which writes into the fresh arrays.
				resetPlayerImages();
				setProgress(60);	
				createPlayerImages();
				setProgress(80);
				resetEnemyImages();
				setProgress(100);
				createEnemyImages();
				setScreen((byte) 2);
				// Modes 1, 30 and 2 preset battleStage. Any other mode goes through resetBattle,
				// which sets it to 14.
				if(battleMode==1)
				battleStage=1;
				else if(battleMode==30)
					battleStage=30;
				else if (battleMode==2) battleStage = 0;
				else resetBattle();
			break;
		}
		// Music follows the screen: type 0 on the title, type 2 on character select, the battle
		// keeps what updateBattle plays, and other screens stop all music.
		if (soundOn) {

			if (currentScreen == 1) {
				playMusic((byte) 0);
			} else if (currentScreen == 5) {
				playMusic((byte) 2);
			} else if (currentScreen != 2) {
				stopAllMusic();
			}

		} else {
			stopAllMusic();
		}
	}
	void closeStoryText()
	{
		// After five defeats all images are released before screen 15.
		if (enemiesDefeated == 5) {
			releaseAllImages();
			setScreen((byte) 15);
		} else setScreen((byte)6);	}
	void resetBattle()
	{
		// Both fighters go into their entrance scripts for the 40 ticks of battleStage 14.
		playerState=14;
		enemyState=14;
		battleStage=14;
		screenTick=0;
		playerStep=0;
		enemyStep=0;
		drawFighters=false;
	}
	void nextLesson() {
		// A lessonStep of 30 ends the sequence, and further calls do nothing.
		if(lessonStep==30) {
		}
		else {
		lessonStep++;
		// Character 4 has no skip attack, so lesson 3 is passed over for it.
		if(playerChar==4&&lessonStep==3)
			lessonStep = 4;
		switch (lessonStep) {
			// Each skill lesson starts with exactly enough energy for its skill; lesson 7 also
			// drops health to 39, under the 40 limit the super skill needs.
			case 4:	playerEnergy=10; break;
			case 5:
			case 6:	playerEnergy=20; break;
			case 7:	playerEnergy=30;playerHealth=39; break;
			case 8:
				playerEnergy=0;
				// Step 8 refills playerHealth and empties the gauge before termination starts.
				playerHealth=100;
				startTermination();
				break;
			case 9:
				// Step 9 leaves the tutorial: into the story when it began from Story Mode, or
				// back to help when it was started from there.
				if(enemiesDefeated==0)
					showStory();
				else
					openHelp();
				if(secretCodeShown) {
					secretCodeShown = false;
				}
				break;
			default:
		}
		// Every lesson restarts from the opening positions with both fighters idle.
		playerX=40;
		enemyX=136;
		playerState=0;
		enemyState=0;
		}
	}
	void showStory() {
		// Only the first-time path sets the opening story and a fresh Story match; closeStoryText
		// then leads on to the versus screen.
		if(enemiesDefeated==0) {
			hintText="Devil world: A place parallel to the human world, where the strongest, most wicked and fiercest devils live together. They choose the most powerful devil to rule its world by 'the death fight', the final winner will be the king of the devils and the new ruler of its world. ";
			 storyTextY = 17;
			setScreen((byte) 8);
			battleMode=0;
			battleStage=0;
			resetMatch();
		}
		else resetGame();
	}
	void passLesson() {
		// Only flags the pass; updateBattle applies it once the enemy has settled.
		pendingTrainingAdvance=true;
	}

void updateBattle() {
    switch (battleStage) {
        // Round intro: ticks 0 to 11 show the round icon, ticks 12 to 24 icon 4, and tick 25
        // starts the fight.
        case 0:
            if (screenTick == 0) {
               playMusic((byte) 3);
            }
            iconShown = true;
            if (screenTick < 12) {
               // frame + losses + 1 is the round number, so iconType 1, 2 or 3 names rounds one to
               // three; Limit mode shows its own icon instead.
               if (battleMode == 2) {
                     iconType = 0;
               } else if (frame + losses + 1 == 1) {
                     iconType = 1;
               } else if (frame + losses + 1 == 2) {
                     iconType = 2;
               } else if (frame + losses + 1 == 3) {
                     iconType = 3;
               }
            } else if (screenTick < 25) {
               iconType = 4;
            } else {
               bannerText = "";
               battleStage = 1;
               isTextShown = false;
               iconShown = false;
            }
            screenTick++;
            break;
        case 1:
            // playMusic(4) runs on every fight tick; since the type does not change, no stop
            // happens between calls.
            if (soundOn) {
               playMusic((byte) 4);
            } else {
               stopAllMusic();
            }
            // Walks and jumps start here from the held key; strikes and skills start directly in
            // keyPressed through handleAttackKey.
            checkKeyInput();
            if (battleMode == 0 || battleMode == 3) {
               updateTimer();
            }
            // The AI only acts outside Practice and the tutorial, where the enemy only reacts to
            // hits.
            if (battleMode != 1 && battleMode != 30) {
               decideNextAction();
            } else if (enemyState == 0) {
            }
            // Health is clamped to 0 after the round end starts, so a double knockout later
            // compares 0 with 0 and counts as a draw.
            if (playerHealth <= 0 || enemyHealth <= 0) {
               startRoundEnd();
            }
            if (playerHealth < 0) {
               playerHealth = 0;
            }
            if (enemyHealth < 0) {
               enemyHealth = 0;
            }
            break;
        case 2:
            // The finishing window opens when the player has won two rounds, or in the tutorial:
            // setup at tick 0, the code at tick 20, and keys read from 21 to 49 by keyPressed.
            if (frame == 2 || battleMode == 30) {
               if (screenTick < 50 && playerState != 9) {
                  if (screenTick == 0) {
                     iconShown = true;
                     iconType = 5;
                     enemyState = 0;
                     playerComboHits = 0;
                     clearMoveRequests();
                  }
                  if (screenTick == 20) {
                     generateSecretCode();
                     iconShown = false;
                     secretCodeShown = true;
                  }
                  screenTick++;
               } else if (screenTick < 70) {
                  // From 50 to 69 the failure banner shows with the enemy in state 13 on frame 6;
                  // at 70 the round ends through advanceAfterRound.
                  enemyState = 13;
                  enemyImageIndex = 6;
                  secretCodeShown = false;
                  bannerText = "Input failed!";
                  isTextShown = true;
                  screenTick++;
               } else {
                  secretCodeShown = false;
                  isTextShown = false;
                  iconShown = false;
                  advanceAfterRound();
               }
            }
            // Losing the match puts both fighters into their end sequences. battleStage -127 matches
            // none of the states above.
            if (losses == 2) {
               enemyState = 9;
               playerState = 0;
               enemyComboHits = 0;
               battleStage = -127;
               enemyStep = -10;
            }
            // The walk flags are cleared every tick of this stage, so the player stands still
            // while typing the code.
            playerMoveRight = false;
            playerMoveLeft = false;
            break;
        case 4:
            if (screenTick < 18) {
               // This flashes white 3 ticks on and 3 off, three times, over screenTick 0 to 17.
               if (screenTick % 6 < 3) {
                  startFlash(16777215);
               } else {
                  screenFlashOn = false;
               }
               screenTick++;
               break;
            }
            if (screenTick < 31) {
               if (screenTick == 18) {
                  screenFlashOn = false;
                  iconShown = true;
                  // The winner is decided by remaining health: a win adds to frame with icon 6, a
                  // loss adds to losses with icon 7, and equal health gives icon 8 and changes
                  // neither.
                  if (enemyHealth < playerHealth) {
                     frame++;
                     iconType = 6;
                  } else if (playerHealth < enemyHealth) {
                     losses++;
                     iconType = 7;
                  } else {
                     iconType = 8;
                  }
               }
               screenTick++;
               break;
            }
            stopAllMusic();
            iconShown = false;
            isTextShown = false;
            // Two wins or two losses end the match through state 2. Otherwise the next round
            // starts, or, in mode 2, a win continues the run and a loss goes to screen 7.
            if (frame != 2 && losses != 2) {
               if (battleMode == 2) {
                  if (playerHealth > enemyHealth) {
                     nextOpponent();
                  } else {
                     setScreen((byte) 7);
                  }
               } else {
                  advanceAfterRound();
               }
            } else {
               battleStage = 2;
            }
            screenTick = 0;
            break;
        case 14:
            // The entrance plays for 40 ticks; resetState then puts both fighters at their start
            // positions before the round intro.
            if (screenTick < 40) {
               screenTick++;
               break;
            } else {
               resetState();
               battleStage = 0;
               screenTick = 0;
            }
            break;
        case 30:
            // tutorial: each lesson waits for its move before moving on
            switch (lessonStep) {
                case 0:
                    // mapKeyCode returns the Canvas game actions LEFT (2) and RIGHT (5); the
                    // lesson passes once the held key is released.
                    hintText = "Move Left: Hold 4";
                    if (keyHeld && mapKeyCode(currentKey) == 2) {
                        checkKeyInput();
                        lessonKeyHeld = true;
                    }
                    if (!keyHeld && lessonKeyHeld) {
                        lessonKeyHeld = false;
                        passLesson();
                    }
                    break;
                case 1:
                    hintText = "Move Right: Hold 6";
                    if (keyHeld && mapKeyCode(currentKey) == 5) {
                        checkKeyInput();
                        lessonKeyHeld = true;
                    }
                    if (!keyHeld && lessonKeyHeld) {
                        lessonKeyHeld = false;
                        passLesson();
                    }
                    break;
                case 2:
                    hintText = "Basic Attack: 5, Continuously press key 5 to make 3-combo attack.";
                    // Only the third strike passes reaction 1 to setAttackEffect, so this lesson
                    // passes when a full three-hit combo lands; startTraining set the reaction to
                    // -127 so it cannot already be 1.
                    if (enemyReaction == 1) {
                        passLesson();
                    }
                    break;
                case 3:
                    hintText = "Skip Attack: 1, 2, 3 (Medusa cannot skip)";
                    // checkKeyInput starts the jumps of keys 1, 2 and 3, and any hit that puts the
                    // enemy into state 11 passes the lesson.
                    if (keyHeld) {
                        checkKeyInput();
                    }
                    if (enemyState == 11) {
                        passLesson();
                    }
                    break;
                case 4:
                    hintText = "Killing Skill 1: 7, consume 1-level energy";
                    if (enemyState == 11) {
                        passLesson();
                    }
                    // The energy is topped up only while the player is idle, so a skill already
                    // running is not refilled mid-move.
                    if (playerEnergy < 10 && playerState == 0) {
                        playerEnergy = 10;
                    }
                    break;
                case 5:
                    hintText = "Killing Skill 2: 8, consume 2-level energy";
                    if (enemyState == 11) {
                        passLesson();
                    }
                    if (playerEnergy < 20 && playerState == 0) {
                        playerEnergy = 20;
                    }
                    break;
                case 6:
                    hintText = "Killing Skill 3: 9, consume 2-level energy";
                    if (enemyState == 11) {
                        passLesson();
                    }
                    if (playerEnergy < 20 && playerState == 0) {
                        playerEnergy = 20;
                    }
                    break;
                case 7:
                    hintText = "Super Killing Skill: 0 (Condition: can only be used when life is less than 2/5.) Consume 3-level energy.";
                    if (enemyState == 11) {
                        passLesson();
                    }
                    if (playerEnergy < 30 && playerState == 0) {
                        playerEnergy = 30;
                    }
                    break;
                case 30:
                    // The "Input correctly!" banner is shown for 20 ticks. Then the saved lesson
                    // is restored from cursorX2 before nextLesson.
                    if (screenTick < 20) {
                        hintText = "Input correctly!";
                        screenTick++;
                        break;
                    } else {
                        lessonStep = cursorX2;
                        nextLesson();
                    }
                    break;
            }
            // During lessons 2 to 7 the player can still walk with 4 and 6 while the lesson waits
            // for its own key.
            if (lessonStep > 1 && lessonStep < 8 && keyHeld && (mapKeyCode(currentKey) == 2 || mapKeyCode(currentKey) == 5)) {
                checkKeyInput();
            }
            if (pendingTrainingAdvance && (enemyState == 0 || enemyState == 13)) {
                cursorX2 = (byte) lessonStep;
                lessonStep = 30;
                screenTick = 0;
                enemyHealth = 100;
                pendingTrainingAdvance = false;
            }
    }
    // battleTick cycles 0..2 on every tick of the battle screen, whatever the stage.
    if (battleTick < 2) {
        battleTick++;
    } else {
        battleTick = 0;
    }
    // The order matters. The enemy is updated before the player, so the player's
    // drawPlayerFirst and playerState changes are the ones seen by the camera and facing updates below.
    updateEnemy();
    updatePlayer();
    checkCollisions();
    updateEnemyHurt();
    updatePlayerHurt();
    // During the entrance the camera stays put and the fighters are not pushed apart.
    if (battleStage != 14) {
        updateCamera();
    }
    // A value of 127 marks a playerState to be restored. It comes back from cursorX2, which the tutorial
    // also uses to hold the current lesson.
    if (playerState == 127 && enemyState != 8) {
        playerState = cursorX2;
    }
    if (enemyState == 127 && playerState != 8) {
        enemyState = savedEnemyState;
    }
}

/**
 * screenTick is reset so that the round-end flash in state 4 starts from tick 0.
 */
void startRoundEnd() {
    battleStage = 4;
    clearMoveRequests();
    screenTick = 0;
}

void applyFrameOffset(byte slot, int frame) {
    // Here frame is the parameter (a row of frameShiftX holding the x shifts for facing right and left), not the
    // round-win field.
    setDrawX(slot, frameShiftX[slot][frame][0], frameShiftX[slot][frame][1]);
    // holdDrawX keeps the shifted draw x for this tick instead of the snap back to the base x.
    holdDrawX(slot);
}

void updateCamera() {
    clampFighters();
    // push overlapping fighters apart, without leaving the stage
    if (playerImageIndex != 6 && enemyImageIndex != 6 && playerReaction != 3 && enemyReaction != 3 && overlaps(playerBodyLeft, playerBodyRight, playerBodyTop, playerBodyBottom, enemyBodyLeft, enemyBodyRight, enemyBodyTop, enemyBodyBottom)) {
        if (playerX <= enemyX) {
            // Fighters overlap by playerBodyRight - enemyBodyLeft and each is pushed by half of it.
            // For example, an overlap of 20 moves each fighter 10. An odd overlap such as 21 moves
            // each by 10, leaving 1 pixel. If half a push would take a fighter past -166 or 342,
            // the other fighter takes the whole push instead.
            if (playerX - (playerBodyRight - enemyBodyLeft) / 2 < -166) {
                moveFighter(enemyChar, playerBodyRight - enemyBodyLeft);
            } else if (enemyX + (playerBodyRight - enemyBodyLeft) / 2 > 342) {
                moveFighter(playerChar, -playerBodyRight + enemyBodyLeft);
            } else {
                moveFighter(playerChar, -(playerBodyRight - enemyBodyLeft) / 2);
                moveFighter(enemyChar, (playerBodyRight - enemyBodyLeft) / 2);
            }
        } else if (enemyX - (enemyBodyRight - playerBodyLeft) / 2 < -166) {
            moveFighter(playerChar, enemyBodyRight - playerBodyLeft);
        } else if (playerX + (enemyBodyRight - playerBodyLeft) / 2 > 342) {
            moveFighter(enemyChar, -(enemyBodyRight - playerBodyLeft));
        } else {
            moveFighter(enemyChar, -(enemyBodyRight - playerBodyLeft) / 2);
            moveFighter(playerChar, (enemyBodyRight - playerBodyLeft) / 2);
        }
    }
    // Idle and walk frames 0..2 get their per-character x shift after the push, because the push
    // moved the base x.
    if (playerImageIndex < 3) {
        applyFrameOffset(playerChar, playerImageIndex);
    }
    if (enemyImageIndex < 3) {
        applyFrameOffset(enemyChar, enemyImageIndex);
    }
    if (playerX > -176 && playerX < 352 && enemyX > -176 && enemyX < 352) {
        // The camera centres on the midpoint of the fighters, minus 88. For example, playerX 100 and
        // enemyX 200 give 62. It is only recomputed while both fighters are inside (-176, 352);
        // otherwise the last value is kept.
        cameraX = (playerX + enemyX) / 2 - 88;
    }
    if (cameraX < -176) {
        cameraX = -176;
    } else if (cameraX > 176) {
        cameraX = 176;
    }
    // Far layers move half as far as the camera: cameraX 62 gives parallaxX 31.
    parallaxX = cameraX * 1 / 2;
}

void moveFighter(byte side, int delta) {
    // Any side other than playerChar moves the enemy. Column 1 of each part row is shifted with
    // it.
    if (playerChar == side) {
        playerX += delta;
        playerSpriteX += delta;
        // parts follow the fighter unless detached
        if (!playerPartsDetached) {
            for (int j = 0; j < playerPartCount; j++) {
                playerParts[j][1] += delta;
            }
            return;
        }
    } else {
        enemyX += delta;
        enemySpriteX += delta;
        if (!enemyPartsDetached) {
            for (int j = 0; j < enemyPartCount; j++) {
                enemyParts[j][1] += delta;
            }
            return;
        }
    }
}

void clampFighters() {
    // A fighter is only held within [cameraX+10, cameraX+166] when the camera is already at its
    // limit or the fighters are at least 156 apart. For example, with cameraX 0, playerX 20 and enemyX
    // 180, the gap is 160, so the enemy moves by -14 to 166.
    if (enemyX > cameraX + 166 && (cameraX >= 176 || enemyX - playerX >= 156)) {
        moveFighter(enemyChar, -(enemyX - (cameraX + 166)));
        enemySpriteX = enemyX;
    }
    if (playerX < cameraX + 10 && (cameraX <= -176 || enemyX - playerX >= 156)) {
        moveFighter(playerChar, cameraX + 10 - playerX);
        playerSpriteX = playerX;
    }
    if (enemyX < cameraX + 10 && (cameraX <= -176 || playerX - enemyX >= 156)) {
        moveFighter(enemyChar, cameraX + 10 - enemyX);
        enemySpriteX = enemyX;
    }
    if (playerX > cameraX + 166 && (cameraX >= 176 || playerX - enemyX >= 156)) {
        moveFighter(playerChar, -(playerX - (cameraX + 166)));
        playerSpriteX = playerX;
    }
}

void advanceAfterRound() {
     // The tutorial branch replays the finishing input until the code is entered; Quick Play
     // returns to the select screen after two wins or two losses, and Story mode decides through
     // frame and losses.
     if (battleMode != 30) {
         if (battleMode == 0) {
             isTextShown = false;
             iconShown = false;
             // Two wins move to the next opponent, two losses queue currentScreen 9, and anything
             // else replays the round.
             if (frame == 2) {
                 nextOpponent();
             } else if (losses == 2) {
                 // currentScreen is written directly here, so setScreen's resets of icons, banner
                 // and screenTick do not happen for the game over screen.
                 currentScreen = 9;
             } else {
                 resetState();
             }
         } else if (battleMode == 3) {
             isTextShown = false;
             iconShown = false;
             if (frame != 2 && losses != 2) {
                 resetState();
             } else {
                 releaseAllImages();
                 openCharSelect();
             }
         }
    } else {
        if (codeEntered) {
                battleStage = 30;
                passLesson();
             } else {
             startTermination();
        }
    }
}

void startTermination() {
     // Starts the finishing window at tick 0 with a fresh code; stage 2 of updateBattle then runs
     // it. The hint text is only shown by the tutorial box.
     hintText = "Termination Skill: finish the oppone by entering the hint numbers within a limited time.";
     screenTick = 0;
    generateSecretCode();
     battleStage = 2;
 }
 
void nextOpponent() {
    switch(battleMode){
        case 0:
        // enemyOrder is read at indexes 1 to 5 here, so it needs at least six entries. After the
        // fifth win, the ending text runs on screen 8.
        if (enemiesDefeated < 5) {
        enemiesDefeated++;
        enemyChar = enemyOrder[enemiesDefeated];
        resetMatch();
        setScreen((byte) 6);
        break;
        }
        hintText = new StringBuffer().append("The most powerful one in the Devil world comes... It is you, ").append(characterNames[playerChar]).append("! You have finished all the opponents and become the new ruler").append(" of the Devil world.  All devils submit under your supreme reign! ").append("But, not for ever...").toString();
        storyTextY = 20;
        setScreen((byte) 8);
        break;
        case 2:
        enemiesDefeated++;
        // Limit mode picks at random from all six shuffled opponents, so one can come again, and
        // restores 20 health, capped at 100.
        enemyChar = enemyOrder[Math.abs(random.nextInt() % 6)];
        playerHealth += 20;
        if (playerHealth > 100) {
        playerHealth = 100;
        }
        resetMatch();
        setScreen((byte) 6);
        break;
    }
}

void updateFacing() {
    // Facing is only updated while idle, guarding or in state 11, and never with sprite index 6. Equal
    // positions count as the player being on the left.
    if ((playerState == 0 || playerState == 11 || playerState == 10) && playerImageIndex != 6) {
        if (playerX > enemyX) {
            playerFacingRight = false;
        } else {
            playerFacingRight = true;
        }
    }
    if ((enemyState == 0 || enemyState == 11 || enemyState == 10) && enemyImageIndex != 6) {
        if (enemyX > playerX) {
            enemyFacingRight = false;
        } else {
            enemyFacingRight = true;
        }
    }
}

void checkKeyInput() {
    updateFacing();
    if (keyHeld) {
        switch (currentKey) {
            // The numeric cases are the Canvas KEY_NUM6, KEY_NUM4, KEY_NUM2, KEY_NUM1 and KEY_NUM3
            // codes. Input is only taken while playerState is 0, and playerChar 4 cannot start a jump.
            case -4:
            case 54:
                if (playerState == 0) {
                    playerMoveRight = true;
                }
                break;
            case -3:
            case 52:
                if (playerState == 0) {
                    playerMoveLeft = true;
                }
                break;
            case -1:
            case 50:
                if (playerChar != 4 && playerState == 0) {
                    startPlayerJump();
                }
                break;
            case 49:
                if (playerChar != 4 && playerState == 0) {
                    startPlayerJump();
                    // Keys 1 and 3 start the same jump as 2 but also set their own flag.
                    playerJumpLeft = true;
                }
                break;
            case 51:
                if (playerChar != 4 && playerState == 0) {
                    startPlayerJump();
                    playerJumpRight = true;
                }
                break;
        }
    }
}

void startPlayerJump() {
    // A jump starts in state 1 with a jump speed of 32.
    playerState = 1;
    playerHitLanded = false;
    playerStep = 0;
    playerJumpSpeed = 32;
}

/**
 * Any slot other than playerChar reads the enemy's flags, as with every slot helper.
 */
boolean isMovingLeft(byte slot) {
    if (playerChar == slot) {
        return playerMoveLeft;
    }
    return enemyMoveLeft;
}

boolean isMovingRight(byte slot) {
    if (playerChar == slot) {
        return playerMoveRight;
    }
    return enemyMoveRight;
}

void dealDamage(byte slot, int amount) {
    // Modes 1 and 30 never take off health. Health only drops while the target is in state 11.
    if (battleMode == 1 || battleMode == 30) {
        return;
    }
    if (playerChar == slot && enemyState == 11) {
        enemyHealth -= amount;
    }
    if (enemyChar == slot && playerState == 11) {
        playerHealth -= amount;
    }
}

void updatePlayer() {
    // Cleared each tick; a script that shifts the draw x calls holdDrawX to keep the shift.
    playerDrawXSet = false;
    // playerFacingRight is true when the player is left of or level with the enemy. Holding the key away
    // from an active opponent (playerMoveLeft left, playerMoveRight right) switches to state 10. State 10 drops back
    // to 0 once the opponent is no longer active.
    if (((playerFacingRight && playerMoveLeft) || (!playerFacingRight && playerMoveRight)) && isActive(enemyChar) && playerState == 0) {
        playerState = 10;
    }
    if (playerState == 10 && !isActive(enemyChar)) {
        playerState = 0;
    }
    switch (playerState) {
        case 0:
            updateWalk(playerChar);
            break;
        case 1:
            // The enemy runs first in updateBattle. So when both fighters are in these
            // states, this assignment is the one that holds for the frame.
            drawPlayerFirst = false;
            updateJump(playerChar);
            break;
        case 2:
            drawPlayerFirst = false;
            updateFirstStrike(playerChar);
            break;
        case 3:
            drawPlayerFirst = false;
            updateSecondStrike(playerChar);
            break;
        case 4:
            drawPlayerFirst = false;
            updateThirdStrike(playerChar);
            break;
        case 5:
            drawPlayerFirst = false;
            updateFirstSkill(playerChar);
            break;
        case 6:
            drawPlayerFirst = false;
            runRush(playerChar);
            break;
        case 7:
            drawPlayerFirst = false;
            runLeap(playerChar);
            break;
        case 8:
            drawPlayerFirst = false;
            updateUltimate(playerChar);
            break;
        case 9:
            drawPlayerFirst = false;
            // A negative step delays updateTermination by one tick per unit, as in the enemy's case 9:
            // enemyStep is set to -10 when the match is lost, which gives 10 idle ticks.
            if (playerStep >= 0) {
                updateTermination(playerChar);
                break;
            } else {
                playerStep++;
            }
            break;
        case 10:
            updateGuard(playerChar);
            break;
        case 11:
            // A hurt player's parts are cleared each tick; updatePlayerHurt then drives the
            // reaction through stepReaction.
            playerPartCount = 0;
            break;
        case 14:
            playEntrance(playerChar);
            break;
        case 20:
            runGuardBreak(playerChar);
            break;
    }
    // playerComboStep is cleared every tick once playerComboTimer has counted up to 4.
    if (playerComboTimer < 4) {
        playerComboTimer++;
    } else {
        playerComboStep = 0;
    }
    updateHurtBox(playerChar);
    // playerSpriteX snaps back to playerX unless something set playerDrawXSet during this tick.
    if (!playerDrawXSet) {
        playerSpriteX = playerX;
    }
    if (playerEnergy > 50) {
        playerEnergy = 50;
    }
    // This gives a level from 0 to 5. The tutorial tops playerEnergy up to 10, 20 or 30 so that a skill
    // costing 1, 2 or 3 levels can be used.
    playerEnergyLevel = playerEnergy / 10;
    // Energy only regenerates during the fight state. playerRegenTick counts 0 to 30, so one point is
    // gained every 31 ticks. Ten points make one level in playerEnergyLevel.
    if (battleStage == 1) {
        if (playerRegenTick < 30) {
            playerRegenTick++;
        } else {
            playerRegenTick = 0;
            playerEnergy++;
        }
    }
}

void updateEnemy() {
    enemyDrawXSet = false;
    if (((enemyFacingRight && enemyMoveLeft) || (!enemyFacingRight && enemyMoveRight)) && isActive(playerChar) && enemyState == 0) {
        enemyState = 10;
    }
    if (enemyState == 10 && !isActive(playerChar)) {
        enemyState = 0;
    }
    switch (enemyState) {
        case 0:
            // The enemy's parts are cleared before walking; updateWalk clears them again for
            // either side.
            setPartCount(enemyChar, 0);
            updateWalk(enemyChar);
            break;
        case 1:
            drawPlayerFirst = true;
            updateJump(enemyChar);
            break;
        case 2:
            drawPlayerFirst = true;
            updateFirstStrike(enemyChar);
            break;
        case 3:
            drawPlayerFirst = true;
            updateSecondStrike(enemyChar);
            break;
        case 4:
            drawPlayerFirst = true;
            updateThirdStrike(enemyChar);
            break;
        case 5:
            drawPlayerFirst = true;
            updateFirstSkill(enemyChar);
            break;
        case 6:
            drawPlayerFirst = true;
            runRush(enemyChar);
            break;
        case 7:
            drawPlayerFirst = true;
            runLeap(enemyChar);
            break;
        case 8:
            drawPlayerFirst = true;
            updateUltimate(enemyChar);
            break;
        case 9:
            drawPlayerFirst = true;
            if (enemyStep >= 0) {
                updateTermination(enemyChar);
                break;
            } else {
                enemyStep++;
            }
            break;
        case 10:
            updateGuard(enemyChar);
            break;
        case 11:
            enemyPartCount = 0;
            break;
        case 14:
            playEntrance(enemyChar);
            break;
        case 20:
            runGuardBreak(enemyChar);
            break;
    }
    if (enemyComboTimer < 4) {
        enemyComboTimer++;
    } else {
        enemyComboStep = 0;
    }
    updateHurtBox(enemyChar);
    if (!enemyDrawXSet) {
        enemySpriteX = enemyX;
    }
    if (enemyEnergy > 50) {
        enemyEnergy = 50;
    }
    enemyEnergyLevel = enemyEnergy / 10;
    if (battleStage == 1) {
        if (enemyRegenTick < 30) {
            enemyRegenTick++;
        } else {
            enemyRegenTick = 0;
            enemyEnergy++;
        }
    }
}

/**
 * Guard broken: the fighter shakes one pixel right and left on frame 4 for 16 ticks, steps 0 to
 * 15, ending where it started, then returns to state 0.
 */
void runGuardBreak(byte slot) {
    setSpriteIndex(slot, 4);
    if (getStep(slot) % 2 == 0) {
        addPosX(slot, 1);
    } else {
        addPosX(slot, -1);
    }
    if (getStep(slot) < 15) {
        incStep(slot);
    } else {
        setFighterState(slot, (byte) 0);
    }
}

/**
 * Each case plays one character's entrance by its step count; none ends on its own, since
 * battleStage 14 calls resetState after 40 ticks.
 */
void playEntrance(byte slot) {
    switch (slot) {
        case 0: {
            int[] dx = new int[]{-5, -49, -60};
            if (playerChar == 0) {
                drawPlayerFirst = true;
            } else {
                drawPlayerFirst = false;
            }
            if (getStep((byte) 0) == 0) {
                // Character 0 starts 300 rows down, hidden, with four part rows; the parts move
                // forward 6 per step while parts 1 to 3 swap images 18 and 19.
                shiftY((byte) 0, 300);
                setGridRow((byte) 0, 0, 12, aheadX((byte) 0, -60), 141);
                setGridRow((byte) 0, 1, 18, aheadX((byte) 0, dx[0]), 158);
                setGridRow((byte) 0, 2, 19, aheadX((byte) 0, dx[1]), 156);
                setGridRow((byte) 0, 3, 18, aheadX((byte) 0, dx[2]), 160);
            } else if (getStep((byte) 0) < 11) {
                setGridCell((byte) 0, 0, 1, aheadX((byte) 0, -60 + (getStep((byte) 0) * 6)));
            } else if (getStep((byte) 0) == 11) {
                // At step 11 the fighter comes back up on frame 13 and part 0 moves to row 300,
                // off screen.
                shiftY((byte) 0, -300);
                setSpriteIndex((byte) 0, 13);
                setGridCell((byte) 0, 0, 2, 300);
            }
            for (int row = 1; row < 4; row++) {
                if (getGridCell((byte) 0, row, 0) == 18) {
                    setGridCell((byte) 0, row, 0, 19);
                } else {
                    setGridCell((byte) 0, row, 0, 18);
                }
                setGridCell((byte) 0, row, 1, aheadX((byte) 0, dx[row - 1] + (getStep((byte) 0) * 6)));
            }
            incStep((byte) 0);
            break;
        }
        case 1:
            if (getStep((byte) 1) == 0) {
                // Character 1 starts at row 219 and rises 3 per step on steps 1 to 17, reaching
                // 168 exactly; after step 30 its part blinks two steps on and two off.
                setGridRow((byte) 1, 0, 19, getPosX((byte) 1), 165);
                setPosY((byte) 1, 219);
            } else if (getStep((byte) 1) < 18) {
                shiftY((byte) 1, -3);
            } else if (getStep((byte) 1) > 30) {
                if (getStep((byte) 1) % 4 < 2) {
                    setPartCount((byte) 1, 1);
                } else {
                    setPartCount((byte) 1, 0);
                }
            }
            if (getStep((byte) 1) % 4 < 2) {
                setSpriteIndex((byte) 1, 0);
            } else {
                setSpriteIndex((byte) 1, 1);
            }
            incStep((byte) 1);
            break;
        case 2:
            if (getStep((byte) 2) == 0) {
                // Character 2 is hidden 300 down and set 30 back; part 0 drops from row 43 to 142
                // by step 20, since 42 + 20 * 100 / 20 is 142.
                shiftY((byte) 2, 300);
                addFacingX((byte) 2, -30, 30);
                setGridRow((byte) 2, 0, 5, getPosX((byte) 2), 43);
            } else if (getStep((byte) 2) < 21) {
                setGridCell((byte) 2, 0, 2, 42 + ((getStep((byte) 2) * 100) / 20));
            } else if (getStep((byte) 2) >= 24) {
                // The fighter itself stays hidden: from step 25 part 2, drawn with the character's
                // frames 0 and 2 at its x, stands in for it while it moves 2 forward per step, and
                // after step 30 parts 0 and 1 blink between rows 143 and 300.
                if (getStep((byte) 2) == 24) {
                    setGridRow((byte) 2, 0, 19, aheadDrawX((byte) 2, -12), 143);
                    setGridRow((byte) 2, 1, 18, aheadDrawX((byte) 2, 14), 143);
                } else {
                    setPartCount((byte) 2, 3);
                    addFacingX((byte) 2, 2, -2);
                    setGridCell((byte) 2, 2, 1, getPosX((byte) 2));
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
                // Character 3 starts 40 back and moves 5 forward on each of steps 1 to 9, ending 5
                // ahead of its start, then shows frame 14 with part 19 placed 18 ahead of the draw
                // x.
                setSpriteIndex((byte) 3, 3);
                addFacingX((byte) 3, -40, 40);
                setYSpeed((byte) 3, -12);
            } else if (getStep((byte) 3) < 10) {
                // The y speed added here runs -12, -9, ..., 12 over steps 1 to 9 and sums to 0, so
                // the rows end where they started.
                shiftY((byte) 3, getYSpeed((byte) 3));
                addYSpeed((byte) 3, 3);
                addFacingX((byte) 3, 5, -5);
            } else {
                setSpriteIndex((byte) 3, 14);
                setGridRow((byte) 3, 0, 19, aheadDrawX((byte) 3, 18), getRowOffset((byte) 3, -29));
            }
            incStep((byte) 3);
            break;
        case 4:
            if (getStep((byte) 4) == 0) {
                // Character 4 shows frame 9 with part 26 moving from 38 to 68 ahead over steps 1
                // to 30; after that the part blinks.
                setGridRow((byte) 4, 0, 26, aheadDrawX((byte) 4, 38), 128);
                setSpriteIndex((byte) 4, 9);
            } else if (getStep((byte) 4) < 31) {
                setGridCell((byte) 4, 0, 1, aheadDrawX((byte) 4, 38 + getStep((byte) 4)));
            } else if (getStep((byte) 4) % 4 < 2) {
                setPartCount((byte) 4, 0);
            } else {
                setPartCount((byte) 4, 1);
            }
            incStep((byte) 4);
            break;
        case 5:
            if (getStep((byte) 5) == 0) {
                // Character 5 starts 90 above and comes down 3 per step for 30 steps, landing
                // where it began, then bobs between rows 168 and 167 every three steps.
                shiftY((byte) 5, -90);
            } else if (getStep((byte) 5) < 31) {
                shiftY((byte) 5, 3);
                if (getStep((byte) 5) % 4 < 2) {
                    setSpriteIndex((byte) 5, 0);
                } else {
                    setSpriteIndex((byte) 5, 1);
                }
            } else if (getStep((byte) 5) % 6 < 3) {
                setSpriteIndex((byte) 5, 0);
                setPosY((byte) 5, 168);
            } else {
                setSpriteIndex((byte) 5, 1);
                setPosY((byte) 5, 167);
            }
            applyFrameOffset((byte) 5, getSpriteIndex((byte) 5));
            incStep((byte) 5);
            break;
        case 6: {
            // 15 pieces move from their start offsets towards their targets over 40 steps
            int[] dx = new int[]{-14, -6, 7, 13, -16, -9, 2, 16, -13, 0, 10, -14, -6, 4, 12};
            int[] dy = new int[]{42, 47, 49, 43, 32, 29, 28, 30, 20, 18, 16, 6, 3, 4, 5};
            int[] targetX = new int[]{-90, -70, -105, -60, -20, 0, 15, 40, 60, 80, 110, 160, 185, 220, 205};
            int[] targetY = new int[]{12, 70, 140, 160, 180, 205, 300, 240, 275, 260, 280, 190, 140, 120, 90};
            if (getStep((byte) 6) == 0) {
                setSpriteIndex((byte) 6, 3);
                setPartCount((byte) 6, 15);
                for (int row = 0; row < 15; row++) {
                    setGridCell((byte) 6, row, 1, aheadDrawX((byte) 6, dx[row]));
                    setGridCell((byte) 6, row, 2, 168 - dy[row]);
                }
            } else {
                for (int row = 0; row < 15; row++) {
                    // Piece 0 moves from 14 behind to 90 behind: at step 20 its offset is -14 +
                    // (-76 * 20) / 40 = -52.
                    setGridCell((byte) 6, row, 1, aheadDrawX((byte) 6, dx[row] + (((targetX[row] - dx[row]) * getStep((byte) 6)) / 40)));
                    setGridCell((byte) 6, row, 2, (168 - dy[row]) + (((dy[row] - targetY[row]) * getStep((byte) 6)) / 40));
                }
            }
            for (int row = 0; row < 15; row++) {
                // Images 11 and 12 alternate per piece and per step, so neighbouring pieces
                // flicker out of phase.
                setGridCell((byte) 6, row, 0, ((row + getStep((byte) 6)) % 2) + 11);
            }
            incStep((byte) 6);
            break;
        }
    }
}


	// AI: chọn action tiếp theo (idle được phép random chọn)
	void decideNextAction() {
		if (this.enemyState != (byte) 0)
			return;
		// Clears the latch so the action chosen below can hit once.
		this.enemyHitLanded = false;
		// roll is 0..99, the absolute remainder of a random int divided by 100.
		int number = Math.abs(this.random.nextInt() % 100);
		// Player states 0 and 20 use the distance-based table; every other mode uses
		// chooseByPlayerState.
		if (playerState != 0 && playerState != 20) {
			this.chooseByPlayerState(number);
		} else {
			this.chooseByDistance(number);
		}
		// Every decision puts the enemy back on the ground row.
		setPosY(enemyChar, 168);
	}

	// Chọn hành động theo khoảng cách tới đối thủ và năng lượng
	void chooseByDistance(int roll) {
		// Three distance bands on |playerX - enemyX|: under 35, 35 to 89, and 90 or more. Inside each
		// band, enemyEnergyLevel of 1 or more swaps in a table with special or heavy attacks.
		if (Math.abs(playerX - enemyX) < 35) {
			if (enemyEnergyLevel < 1) {
				// Thresholds are cumulative. Each branch adds its width to rollThreshold, and the
				// roll (0..99) falls into the first band it is below. With aggression 2 the bands
				// here end at 26, 52, 65 and 73, so 27 rolls clear the move requests. Widths grow
				// with aggression, and once the sum reaches 100 the later bands can never be hit.
				// For example, aggression 8 gives 50 + 50 here.
				this.rollThreshold = this.aggression * 4 + 18;
				if (roll < this.rollThreshold) {
					this.startComboStep();
				} else {
					this.rollThreshold += this.aggression * 4 + 18;
					if (roll < this.rollThreshold) {
						this.requestRetreat();
					} else {
						this.rollThreshold += this.aggression * 2 + 9;
						if (roll < this.rollThreshold) {
							this.startEnemyJump(2);
						} else {
							this.rollThreshold += this.aggression * 2 + 4;
							if (roll < this.rollThreshold) {
								this.startEnemyJump(0);
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			} else {
				this.rollThreshold = this.aggression * 4 + 18;
				if (roll < this.rollThreshold) {
					this.startComboStep();
				} else {
					this.rollThreshold += this.aggression * 4 + 18;
					if (roll < this.rollThreshold) {
						this.chooseSpecialAttack();
					} else {
						this.clearMoveRequests();
					}
				}
			}
		} else {
			if (Math.abs(playerX - enemyX) < 90) {
				if (enemyEnergyLevel < 1) {
					// Middle band without energy, at aggression 0: jump forward under 11, retreat
					// under 29, combo under 40, otherwise stand.
					this.rollThreshold = this.aggression * 3 + 11;
					if (roll < this.rollThreshold) {
						this.startEnemyJump(1);
					} else {
						this.rollThreshold += this.aggression * 4 + 18;
						if (roll < this.rollThreshold) {
							this.requestRetreat();
						} else {
							this.rollThreshold += this.aggression * 3 + 11;
							if (roll < this.rollThreshold) {
								this.startComboStep();
							} else {
								this.clearMoveRequests();
							}
						}
					}
				} else {
					// Middle band with energy, at aggression 2: advance under 35, special under
					// 70, jump back under 74, retreat under 78, otherwise stand.
					this.rollThreshold = this.aggression * 5 + 25;
					if (roll < this.rollThreshold) {
						this.requestAdvance();
					} else {
						this.rollThreshold += this.aggression * 5 + 25;
						if (roll < this.rollThreshold) {
							this.chooseSpecialAttack();
						} else {
							this.rollThreshold += this.aggression * 1 + 2;
							if (roll < this.rollThreshold) {
								this.startEnemyJump(2);
							} else {
								this.rollThreshold += this.aggression * 1 + 2;
								if (roll < this.rollThreshold) {
									this.requestRetreat();
								} else {
									this.clearMoveRequests();
								}
							}
						}
					}
				}
			} else {
				if (enemyEnergyLevel < 1) {
					// The far band without energy mostly closes in: advance and combo each take 18
					// + 4 * aggression of the roll.
					this.rollThreshold = this.aggression * 4 + 18;
					if (roll < this.rollThreshold) {
						this.requestAdvance();
					} else {
						this.rollThreshold += this.aggression * 4 + 18;
						if (roll < this.rollThreshold) {
							this.startComboStep();
						} else {
							this.rollThreshold += this.aggression * 2 + 9;
							if (roll < this.rollThreshold) {
								this.requestRetreat();
							} else {
								this.rollThreshold += this.aggression * 2 + 9;
								if (roll < this.rollThreshold) {
									this.startEnemyJump(1);
								} else {
									this.clearMoveRequests();
								}
							}
						}
					}
				} else {
					this.rollThreshold = this.aggression * 5 + 25;
					if (roll < this.rollThreshold) {
						this.requestAdvance();
					} else {
						this.rollThreshold += this.aggression * 5 + 25;
						if (roll < this.rollThreshold) {
							this.startHeavyStrike();
						} else {
							this.rollThreshold += this.aggression * 1 + 2;
							if (roll < this.rollThreshold) {
								this.startEnemyJump(1);
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			}
		}
	}

	// Chọn hành động khi playerState khác 0 và 20
	void chooseByPlayerState(int roll) {
		// Uses the same cumulative bands as chooseByDistance. isActive(playerChar) picks the
		// outer branch, then playerPartsDetached, then enemyReaction == 3 choose the table.
		if (isActive(playerChar)) {
			if (playerPartsDetached) {
				// The player's projectile is out: at aggression 0 the enemy jumps straight up
				// under 18, jumps forward under 36, retreats under 54 and advances under 56;
				// character 4 retreats instead of jumping.
				this.rollThreshold = this.aggression * 4 + 18;
				if (roll < this.rollThreshold) {
					if (enemyChar != 4) {
						this.startEnemyJump(0);
					} else {
						this.requestRetreat();
					}
				} else {
					this.rollThreshold += this.aggression * 4 + 18;
					if (roll < this.rollThreshold) {
						if (enemyChar != 4) {
							this.startEnemyJump(1);
						} else {
							this.requestRetreat();
						}
					} else {
						this.rollThreshold += this.aggression * 4 + 18;
						if (roll < this.rollThreshold) {
							this.requestRetreat();
						} else {
							this.rollThreshold += this.aggression * 1 + 2;
							if (roll < this.rollThreshold) {
								this.requestAdvance();
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			} else {
				if (enemyReaction == 3) {
					// The player is attacking while the enemy is held (reaction 3): the combo band
					// comes first, then retreat, the two jumps and a special.
					this.rollThreshold = this.aggression * 4 + 18;
					if (roll < this.rollThreshold) {
						this.startComboStep();
					} else {
						this.rollThreshold += this.aggression * 3 + 11;
						if (roll < this.rollThreshold) {
							this.requestRetreat();
						} else {
							this.rollThreshold += this.aggression * 2 + 4;
							if (roll < this.rollThreshold) {
								this.startEnemyJump(1);
							} else {
								this.rollThreshold += this.aggression * 2 + 4;
								if (roll < this.rollThreshold) {
									this.startEnemyJump(2);
								} else {
									this.rollThreshold += this.aggression * 1 + 2;
									if (roll < this.rollThreshold) {
										this.chooseSpecialAttack();
									} else {
										this.clearMoveRequests();
									}
								}
							}
						}
					}
				} else {
					// The player is attacking in the open: retreat takes the largest band, 30 + 5
					// * aggression.
					this.rollThreshold = this.aggression * 5 + 30;
					if (roll < this.rollThreshold) {
						this.requestRetreat();
					} else {
						this.rollThreshold += this.aggression * 1 + 2;
						if (roll < this.rollThreshold) {
							this.startEnemyJump(1);
						} else {
							this.rollThreshold += this.aggression * 1 + 2;
							if (roll < this.rollThreshold) {
								this.startEnemyJump(0);
							} else {
								this.rollThreshold += this.aggression * 1 + 2;
								if (roll < this.rollThreshold) {
									this.startEnemyJump(2);
								} else {
									this.rollThreshold += this.aggression * 2 + 4;
									if (roll < this.rollThreshold) {
										this.startComboStep();
									} else {
										this.rollThreshold += this.aggression * 2 + 4;
										if (roll < this.rollThreshold) {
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
			// && binds tighter than ||, so this reads (playerFacingRight && playerMoveLeft) || (!playerFacingRight && playerMoveRight
			// && distance < 35).
			if (playerFacingRight && playerMoveLeft || !playerFacingRight && playerMoveRight
					&& Math.abs(playerX - enemyX) < 35) {
				this.rollThreshold = this.aggression * 6 + 32;
				if (roll < this.rollThreshold) {
					// A roll in this band only starts something when enemyEnergyLevel is above 2.
					// enemyChar 6 or 4 rushes, 3 does nothing, and any other index leaps. At
					// enemyEnergyLevel 2 or below it turns into a move request instead.
					if (enemyEnergyLevel > 2) {
						if (enemyChar == 6 || enemyChar == 4) {
							this.startRush();
						} else if (enemyChar != 3) {
							this.startLeap();
						}
					} else {
						this.requestRetreat();
					}
				} else {
					this.rollThreshold += this.aggression * 2 + 4;
					if (roll < this.rollThreshold) {
						this.requestAdvance();
					} else {
						this.rollThreshold += this.aggression * 2 + 4;
						if (roll < this.rollThreshold) {
							this.requestRetreat();
						} else {
							this.rollThreshold += this.aggression * 2 + 4;
							if (roll < this.rollThreshold) {
								this.startComboStep();
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			} else {
				// Against a guarding, hurt or early-jumping player who is not walking into the
				// close range test above: combo first, then special, retreat, advance and the
				// three jumps.
				this.rollThreshold = this.aggression * 3 + 11;
				if (roll < this.rollThreshold) {
					this.startComboStep();
				} else {
					this.rollThreshold += this.aggression * 4 + 18;
					if (roll < this.rollThreshold) {
						this.chooseSpecialAttack();
					} else {
						this.rollThreshold += this.aggression * 2 + 4;
						if (roll < this.rollThreshold) {
							this.requestRetreat();
						} else {
							this.rollThreshold += this.aggression * 2 + 4;
							if (roll < this.rollThreshold) {
								this.requestAdvance();
							} else {
								this.rollThreshold += this.aggression * 1 + 2;
								if (roll < this.rollThreshold) {
									this.startEnemyJump(1);
								} else {
									this.rollThreshold += this.aggression * 1 + 2;
									if (roll < this.rollThreshold) {
										this.startEnemyJump(2);
									} else {
										this.rollThreshold += this.aggression * 1 + 2;
										if (roll < this.rollThreshold) {
											this.startEnemyJump(0);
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

	// startComboStep: normal attack chosen by enemyComboStep, gains energy
	void startComboStep() {
		// Each normal attack adds 1 to enemyEnergy, which the heavy, rush, leap and ultimate starts
		// spend. An enemyComboStep outside 0..2 leaves enemyState at 0, so only the timer and enemyEnergy
		// change.
		this.enemyStep = 0;
		this.enemyEnergy++;
		switch (this.enemyComboStep) {
		case 0:
			this.enemyState = (byte) 2;
			break;
		case 1:
			this.enemyState = (byte) 3;
			break;
		case 2:
			this.enemyState = (byte) 4;
			break;
		}
	}

	// chooseSpecialAttack: picks a special attack from the energy level
	void chooseSpecialAttack() {
		int number = Math.abs(this.random.nextInt() % 100);
		// startUltimate also needs enemyEnergyLevel above 2 and enemyHealth at most 40. So with enemyEnergyLevel
		// exactly 2 and low health, this call starts nothing.
		if (this.enemyHealth <= 30 && this.enemyEnergyLevel >= 2) {
			this.startUltimate();
		} else if (this.enemyEnergyLevel > 2) {
			if (number < 33) {
				this.startLeap();
			} else if (number < 66) {
				this.startRush();
			} else {
				this.startHeavyStrike();
			}
		} else if (this.enemyEnergyLevel == 2) {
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
		// The gate is on enemyEnergyLevel, not enemyEnergy: heavy needs above 0, rush and leap above 1. enemyEnergy
		// is not checked and may drop below zero, but it is only lowered when the action starts.
		if (this.enemyEnergyLevel > 0) {
			this.enemyState = (byte) 5;
			this.enemyEnergy -= 10;
			this.enemyStep = 0;
		}
	}

	// startRush: costs 20 energy
	void startRush() {
		if (this.enemyEnergyLevel > 1) {
			this.enemyState = (byte) 6;
			this.enemyEnergy -= 20;
			this.enemyStep = 0;
		}
	}

	// startLeap: costs 20 energy
	void startLeap() {
		if (this.enemyEnergyLevel > 1) {
			this.enemyState = (byte) 7;
			this.enemyEnergy -= 20;
			this.enemyStep = 0;
		}
	}

	// startUltimate: costs 30 energy, only at low health
	void startUltimate() {
		if (this.enemyEnergyLevel > 2 && this.enemyHealth <= 40) {
			this.enemyState = (byte) 8;
			this.enemyEnergy -= 30;
			this.enemyStep = 0;
		}
	}

	void requestAdvance() {
		// Right and left are relative to facing. The same request sets the opposite flag when
		// enemyFacingRight flips.
		if (this.enemyFacingRight) {
			this.enemyMoveRight = true;
		} else {
			this.enemyMoveLeft = true;
		}
	}

	void requestRetreat() {
		if (this.enemyFacingRight) {
			this.enemyMoveLeft = true;
		} else {
			this.enemyMoveRight = true;
		}
	}

	void clearMoveRequests() {
		this.enemyMoveLeft = false;
		this.enemyMoveRight = false;
	}

	/**
	 * Always enters state 1 with enemyJumpSpeed 32. Types 1 and 2 set enemyJumpRight or enemyJumpLeft, mirrored by
	 * facing; type 0 sets neither. These are the flags isJumpingRight and isJumpingLeft report for a slot
	 * other than playerChar.
	 */
	void startEnemyJump(int type) {
		this.enemyState = (byte) 1;
		this.enemyStep = 0;
		this.enemyHitLanded = false;
		this.enemyJumpSpeed = 32;
		switch (type) {
		case 1:
			if (this.enemyFacingRight) {
				this.enemyJumpRight = true;
				break;
			}
			this.enemyJumpLeft = true;
			break;
		case 2:
			if (this.enemyFacingRight) {
				this.enemyJumpLeft = true;
				break;
			}
			this.enemyJumpRight = true;
			break;
		}
	}

	// updateWalk: di chuyển ±5 theo cờ và đổi khung hình
	void updateWalk(byte index) {
		// Clears tile count, bounds and the attack-landed flag before moving. enemyComboHits is reset for the
		// active slot and playerComboHits for any other slot.
		this.updateFacing();
		this.setPartCount(index, 0);
		this.clearHitBox(index);
		this.clearAttackLanded(index);
		if (index == this.playerChar) {
			this.enemyComboHits = 0;
		} else {
			this.playerComboHits = 0;
		}
		switch (index) {
		case 0:
			// isMovingLeft moves 5 left and takes precedence over isMovingRight. With neither flag, the idle
			// frame toggles only when battleTick is 0.
			if (this.isMovingLeft((byte) 0)) {
				this.addPosX((byte) 0, -5);
				if (this.getSpriteIndex((byte) 0) == 0) {
					this.setSpriteIndex((byte) 0, 2);
				} else {
					this.setSpriteIndex((byte) 0, 0);
				}
			} else if (this.isMovingRight((byte) 0)) {
				this.addPosX((byte) 0, 5);
				if (this.getSpriteIndex((byte) 0) == 0) {
					this.setSpriteIndex((byte) 0, 2);
				} else {
					this.setSpriteIndex((byte) 0, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getSpriteIndex((byte) 0) == 0) {
					this.setSpriteIndex((byte) 0, 1);
				} else {
					this.setSpriteIndex((byte) 0, 0);
				}
			}
			break;
		case 1:
			// Character 1 walks through three frames: 0, 8, 2 moving left and 0, 2, 8 moving
			// right.
			if (this.isMovingLeft((byte) 1)) {
				this.addPosX((byte) 1, -5);
				if (this.getSpriteIndex((byte) 1) == 0) {
					this.setSpriteIndex((byte) 1, 8);
				} else if (this.getSpriteIndex((byte) 1) == 8) {
					this.setSpriteIndex((byte) 1, 2);
				} else {
					this.setSpriteIndex((byte) 1, 0);
				}
			} else if (this.isMovingRight((byte) 1)) {
				this.addPosX((byte) 1, 5);
				if (this.getSpriteIndex((byte) 1) == 0) {
					this.setSpriteIndex((byte) 1, 2);
				} else if (this.getSpriteIndex((byte) 1) == 2) {
					this.setSpriteIndex((byte) 1, 8);
				} else {
					this.setSpriteIndex((byte) 1, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getSpriteIndex((byte) 1) == 0) {
					this.setSpriteIndex((byte) 1, 1);
				} else {
					this.setSpriteIndex((byte) 1, 0);
				}
			}
			break;
		case 2:
			if (this.isMovingLeft((byte) 2)) {
				this.addPosX((byte) 2, -5);
				if (this.getSpriteIndex((byte) 2) == 0) {
					this.setSpriteIndex((byte) 2, 2);
				} else {
					this.setSpriteIndex((byte) 2, 0);
				}
			} else if (this.isMovingRight((byte) 2)) {
				this.addPosX((byte) 2, 5);
				if (this.getSpriteIndex((byte) 2) == 0) {
					this.setSpriteIndex((byte) 2, 2);
				} else {
					this.setSpriteIndex((byte) 2, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getSpriteIndex((byte) 2) == 0) {
					this.setSpriteIndex((byte) 2, 1);
				} else {
					this.setSpriteIndex((byte) 2, 0);
				}
			}
			break;
		case 3:
			if (this.isMovingLeft((byte) 3)) {
				this.addPosX((byte) 3, -5);
				if (this.getSpriteIndex((byte) 3) == 0) {
					this.setSpriteIndex((byte) 3, 2);
				} else {
					this.setSpriteIndex((byte) 3, 0);
				}
			} else if (this.isMovingRight((byte) 3)) {
				this.addPosX((byte) 3, 5);
				if (this.getSpriteIndex((byte) 3) == 0) {
					this.setSpriteIndex((byte) 3, 2);
				} else {
					this.setSpriteIndex((byte) 3, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getSpriteIndex((byte) 3) == 0) {
					this.setSpriteIndex((byte) 3, 1);
				} else {
					this.setSpriteIndex((byte) 3, 0);
				}
			}
			break;
		case 4:
			// Character 4 cycles frames 0, 2, 3 to the left and 0, 3, 2 to the right.
			if (this.isMovingLeft((byte) 4)) {
				this.addPosX((byte) 4, -5);
				if (this.getSpriteIndex((byte) 4) == 0) {
					this.setSpriteIndex((byte) 4, 2);
				} else if (this.getSpriteIndex((byte) 4) == 2) {
					this.setSpriteIndex((byte) 4, 3);
				} else {
					this.setSpriteIndex((byte) 4, 0);
				}
			} else if (this.isMovingRight((byte) 4)) {
				this.addPosX((byte) 4, 5);
				if (this.getSpriteIndex((byte) 4) == 0) {
					this.setSpriteIndex((byte) 4, 3);
				} else if (this.getSpriteIndex((byte) 4) == 3) {
					this.setSpriteIndex((byte) 4, 2);
				} else {
					this.setSpriteIndex((byte) 4, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getSpriteIndex((byte) 4) == 0) {
					this.setSpriteIndex((byte) 4, 1);
				} else {
					this.setSpriteIndex((byte) 4, 0);
				}
			}
			break;
		case 5:
			if (this.isMovingLeft((byte) 5)) {
				this.addPosX((byte) 5, -5);
			} else if (this.isMovingRight((byte) 5)) {
				this.addPosX((byte) 5, 5);
			}
			// Character 5 bobs between frame 1 at row 168 and frame 0 at row 167 on every moving
			// tick and on idle ticks when battleTick is 0.
			if (this.battleTick == 0
					|| this.isMovingLeft((byte) 5)
					|| this.isMovingRight((byte) 5)) {
				if (this.getSpriteIndex((byte) 5) == 0) {
					this.setSpriteIndex((byte) 5, 1);
					this.setPosY((byte) 5, 168);
				} else {
					this.setSpriteIndex((byte) 5, 0);
					this.setPosY((byte) 5, 167);
				}
			}
			break;
		case 6:
			// Character 6 swaps frames 0 and 1 with rows 168 and 169 while moving, and on idle
			// ticks when battleTick is 0.
			if (this.isMovingLeft((byte) 6) || this.isMovingRight((byte) 6)) {
				if (this.isMovingLeft((byte) 6)) {
					this.addPosX((byte) 6, -5);
				} else if (this.isMovingRight((byte) 6)) {
					this.addPosX((byte) 6, 5);
				}
				if (this.getSpriteIndex((byte) 6) == 0) {
					this.setSpriteIndex((byte) 6, 1);
					this.setPosY((byte) 6, 169);
				} else {
					this.setSpriteIndex((byte) 6, 0);
					this.setPosY((byte) 6, 168);
				}
			} else if (this.battleTick == 0) {
				if (this.getSpriteIndex((byte) 6) == 0) {
					this.setSpriteIndex((byte) 6, 1);
					this.setPosY((byte) 6, 169);
				} else {
					this.setSpriteIndex((byte) 6, 0);
					this.setPosY((byte) 6, 168);
				}
			}
			break;
		}
		// Characters 5 and 6 keep the row their bob set; every other character is put back on 168.
		if (index != 5 && index != 6) {
			this.setPosY(index, 168);
		}
		// Only frames 0 to 2 go through applyFrameOffset. Frames 3 and 8 set above are stored but not
		// applied here.
		if (this.getSpriteIndex(index) < 3) {
			this.applyFrameOffset(index, this.getSpriteIndex(index));
		}
	}

	/**
	 * These helpers are keyed by slot. The active slot uses playerJumpLeft, playerJumpRight, playerHitLanded,
	 * playerEnergy and playerComboHits. Every other slot shares enemyJumpLeft, enemyJumpRight, enemyHitLanded, enemyEnergy and
	 * enemyComboHits.
	 */
	boolean isJumpingLeft(byte slotIdx) {
		if (this.playerChar == slotIdx) {
			return this.playerJumpLeft;
		}
		return this.enemyJumpLeft;
	}

	boolean isJumpingRight(byte slotIdx) {
		if (this.playerChar == slotIdx) {
			return this.playerJumpRight;
		}
		return this.enemyJumpRight;
	}

	void clearJumpSide(byte slot) {
		if (this.playerChar == slot) {
			this.playerJumpLeft = false;
			this.playerJumpRight = false;
		} else {
			this.enemyJumpLeft = false;
			this.enemyJumpRight = false;
		}
	}

	boolean attackLanded(byte slot) {
		// attackLanded also turns both fighters through updateFacing, so each call can change
		// facing for fighters that are idle, guarding or hurt.
		this.updateFacing();
		if (this.playerChar == slot) {
			return this.playerHitLanded;
		}
		return this.enemyHitLanded;
	}

	void clearAttackLanded(byte slot) {
		if (this.playerChar == slot) {
			this.playerHitLanded = false;
		} else {
			this.enemyHitLanded = false;
		}
	}

	/**
	 * Any slot other than playerChar adds to enemyEnergy.
	 */
	void addSkillEnergy(byte slot, int amount) {
		if (this.playerChar == slot) {
			this.playerEnergy += amount;
		} else {
			this.enemyEnergy += amount;
		}
	}

	/**
	 * Mirrors by facesRight: the amount is added when the flag is set and subtracted otherwise.
	 * For example, 18 from position 100 gives 118 or 82.
	 */
	int aheadX(byte slot, int amount) {
		if (this.facesRight(slot)) {
			return this.getPosX(slot) + amount;
		}
		return this.getPosX(slot) - amount;
	}

	/**
	 * Like aheadX, but measured from the draw x, so a setDrawX shift carries into the result.
	 */
	int aheadDrawX(byte slot, int amount) {
		if (this.facesRight(slot)) {
			return this.getDrawX(slot) + amount;
		}
		return this.getDrawX(slot) - amount;
	}

	// updateJump: per-character attack step and hitbox
	void updateJump(byte index) {
		// Three energy points are added once, on the tick that finds step 5.
		if (this.getStep(index) == 5) {
			this.addSkillEnergy(index, 3);
		}
		switch (index) {
		case 0:
			// isJumpingLeft pushes 9 left and isJumpingRight pushes 9 right every tick. Both apply if both are
			// set.
			if (this.isJumpingLeft((byte) 0)) {
				this.addPosX((byte) 0, -9);
			}
			if (this.isJumpingRight((byte) 0)) {
				this.addPosX((byte) 0, 9);
			}
			// The move runs nine ticks. After the increment, steps 1 to 4 show frame 3, and steps
			// 5 to 9 show frame 7 with an active hitbox. The tick entered at step 9 resets the
			// slot and clears the jump side.
			if (this.getStep((byte) 0) < 9) {
				// With the starting speed 32 and -8 per step the row goes 136, 112, 96, 88, 88,
				// 96, 112, 136, 168 from the ground, so the jump lands exactly where it began.
				this.shiftY((byte) 0, -this
						.getYSpeed((byte) 0));
				this.addYSpeed((byte) 0, -8);
				this.incStep((byte) 0);
				if (this.getStep((byte) 0) < 5) {
					this.setSpriteIndex((byte) 0, 3);
				} else {
					this.setSpriteIndex((byte) 0, 7);
					if (!this.attackLanded((byte) 0)) {
						// While the attack has not landed the camera is updated again mid-tick,
						// which pushes the fighters apart if they overlap in the air.
						this.updateCamera();
					}
					// Part 17 is drawn 18 ahead of the fighter, 32 rows above its row.
					this.setGridRow((byte) 0, 0, 17, this
							.facesRight((byte) 0) ? this
							.getPosX((byte) 0) + 18 : this
							.getPosX((byte) 0) - 18,
							this.getRowOffset((byte) 0, -32));
					// The attack box runs from the fighter's x to 38 ahead and from 20 rows above
					// its row down to the row.
					this.setHitBox((byte) 0, 0, 38, -20, 0);
					// Reaction 0 is the flinch; this jump attack takes 6 health.
					this.setAttackEffect((byte) 0, (byte) 0, 6);
				}
			} else {
				this.endMove((byte) 0);
				this.clearJumpSide((byte) 0);
			}
			break;
		case 1:
			if (this.isJumpingLeft((byte) 1)) {
				this.addPosX((byte) 1, -9);
			}
			if (this.isJumpingRight((byte) 1)) {
				this.addPosX((byte) 1, 9);
			}
			if (this.getStep((byte) 1) < 9) {
				this.shiftY((byte) 1, -this
						.getYSpeed((byte) 1));
				this.addYSpeed((byte) 1, -8);
				this.incStep((byte) 1);
				if (this.getStep((byte) 1) < 5) {
					this.setSpriteIndex((byte) 1, 3);
				} else {
					if (!this.attackLanded((byte) 1)) {
						this.updateCamera();
					}
					this.setHitBox((byte) 1, 10, 33, -50, 0);
					this.setAttackEffect((byte) 1, (byte) 0, 6);
					this.setSpriteIndex((byte) 1, 7);
				}
			} else {
				this.endMove((byte) 1);
				this.clearJumpSide((byte) 1);
			}
			break;
		case 2:
			if (this.isJumpingLeft((byte) 2)) {
				this.addPosX((byte) 2, -9);
			}
			if (this.isJumpingRight((byte) 2)) {
				this.addPosX((byte) 2, 9);
			}
			if (this.getStep((byte) 2) < 9) {
				this.shiftY((byte) 2, -this
						.getYSpeed((byte) 2));
				this.addYSpeed((byte) 2, -8);
				this.incStep((byte) 2);
				if (this.getStep((byte) 2) < 5) {
					this.setSpriteIndex((byte) 2, 3);
				} else {
					this.setSpriteIndex((byte) 2, 7);
					if (!this.attackLanded((byte) 2)) {
						this.updateCamera();
					}
					this.setAttackEffect((byte) 2, (byte) 0, 6);
					this.setPartCount((byte) 2, 1);
					// Character 2's jump attack alternates two parts with their own boxes: image 8
					// at 20 ahead on even steps and image 23 at 28 ahead on odd steps.
					if (this.getStep((byte) 2) % 2 == 0) {
						this.setGridCell((byte) 2, 0, 0, 8);
						this.setGridCell((byte) 2, 0, 2, this.getRowOffset(
								(byte) 2, -7));
						this.setGridCell((byte) 2, 0, 1, this
								.facesRight((byte) 2) ? this
								.getPosX((byte) 2) + 20 : this
								.getPosX((byte) 2) - 20);
						this.setPartHitBox((byte) 2, 0, -11, 11, -13, 13);
					} else {
						this.setGridCell((byte) 2, 0, 0, 23);
						this.setGridCell((byte) 2, 0, 2, this.getRowOffset(
								(byte) 2, -15));
						this.setGridCell((byte) 2, 0, 1, this
								.facesRight((byte) 2) ? this
								.getPosX((byte) 2) + 28 : this
								.getPosX((byte) 2) - 28);
						this.setPartHitBox((byte) 2, 0, -14, 14, -13, 13);
					}
				}
			} else {
				this.endMove((byte) 2);
				this.clearJumpSide((byte) 2);
			}
			break;
		case 3:
			if (this.isJumpingLeft((byte) 3)) {
				this.addPosX((byte) 3, -9);
			}
			if (this.isJumpingRight((byte) 3)) {
				this.addPosX((byte) 3, 9);
			}
			if (this.getStep((byte) 3) < 9) {
				this.shiftY((byte) 3, -this
						.getYSpeed((byte) 3));
				this.addYSpeed((byte) 3, -8);
				this.incStep((byte) 3);
				if (this.getStep((byte) 3) < 5) {
					this.setSpriteIndex((byte) 3, 3);
				} else {
					this.setSpriteIndex((byte) 3, 7);
					if (!this.attackLanded((byte) 3)) {
						this.updateCamera();
					}
					this.setAttackEffect((byte) 3, (byte) 0, 8);
					this.setHitBox((byte) 3, 10, 33, -30, -5);
				}
			} else {
				this.endMove((byte) 3);
				this.clearJumpSide((byte) 3);
			}
			break;
		case 4:
			// Index 4 has no timed move here; it only resets its state.
			this.setFighterState((byte) 4, (byte) 0);
			break;
		case 5:
			if (this.isJumpingLeft((byte) 5)) {
				this.addPosX((byte) 5, -9);
			}
			if (this.isJumpingRight((byte) 5)) {
				this.addPosX((byte) 5, 9);
			}
			if (this.getStep((byte) 5) < 9) {
				this.shiftY((byte) 5, -this
						.getYSpeed((byte) 5));
				this.addYSpeed((byte) 5, -8);
				this.incStep((byte) 5);
				if (this.getStep((byte) 5) < 5) {
					this.setSpriteIndex((byte) 5, 3);
				} else {
					this.setSpriteIndex((byte) 5, 7);
					if (!this.attackLanded((byte) 5)) {
						this.updateCamera();
					}
					this.setHitBox((byte) 5, 0, 51, -50, 0);
					this.setAttackEffect((byte) 5, (byte) 0, 8);
				}
			} else {
				this.endMove((byte) 5);
				this.clearJumpSide((byte) 5);
			}
			break;
		case 6:
			if (this.isJumpingLeft((byte) 6)) {
				this.addPosX((byte) 6, -9);
			}
			if (this.isJumpingRight((byte) 6)) {
				this.addPosX((byte) 6, 9);
			}
			if (this.getStep((byte) 6) < 9) {
				this.shiftY((byte) 6, -this
						.getYSpeed((byte) 6));
				this.addYSpeed((byte) 6, -8);
				this.incStep((byte) 6);
				if (this.getStep((byte) 6) < 5) {
					this.setSpriteIndex((byte) 6, 3);
				} else {
					if (!this.attackLanded((byte) 6)) {
						this.updateCamera();
					}
					this.setHitBox((byte) 6, 10, 29, -30, 0);
					this.setAttackEffect((byte) 6, (byte) 0, 6);
					this.setSpriteIndex((byte) 6, 7);
				}
			} else {
				this.endMove((byte) 6);
				this.clearJumpSide((byte) 6);
			}
			break;
		}
	}

	// updateFirstStrike: per-character attack parameters
	void updateFirstStrike(byte index) {
		// Pays one point per attack on its first tick, since runComboStrike moves the step past 0.
		if (this.getStep(index) == 0) {
			this.addSkillEnergy(index, 1);
		}
		switch (index) {
		case 0:
			// Character 0's first strike draws part 14 at 33 ahead, 42 rows above the ground row.
			this.setGridRow((byte) 0, 0, 14, this.facesRight((byte) 0) ? this
					.getPosX((byte) 0) + 33 : this.getPosX((byte) 0) - 33,
					this.getRowOffset((byte) 0, -42));
			// Arguments in order: frame 10, draw shift 9, damage 4, a box from 9 to 43 ahead and
			// from 54 to 30 rows above, no end shift, and next combo step 1.
			this.runComboStrike((byte) 0, 10, 9, 4, 9, 43, -54, -30, 0, 1);
			break;
		case 1:
			this.runComboStrike((byte) 1, 9, 23, 2, 20, 74, -44, -30, 0, 1);
			break;
		case 2:
			this.runComboStrike((byte) 2, 11, 10, 2, 17, 47, -48, -24, 0, 1);
			break;
		case 3:
			this.setGridRow((byte) 3, 0, 9, this.facesRight((byte) 3) ? this
					.getPosX((byte) 3) + 34 : this.getPosX((byte) 3) - 34,
					this.getRowOffset((byte) 3, -40));
			this.runComboStrike((byte) 3, 8, 11, 4, 10, 50, -55, -10, 0, 1);
			break;
		case 4:
			this.setGridRow((byte) 4, 0, 10, this.facesRight((byte) 4) ? this
					.getPosX((byte) 4) + 37 : this.getPosX((byte) 4) - 37,
					this.getRowOffset((byte) 4, -31));
			this.runComboStrike((byte) 4, 8, 11, 2, 15, 62, -40, -25, 0, 1);
			break;
		case 5:
			this.setGridRow((byte) 5, 0, 9, this.facesRight((byte) 5) ? this
					.getPosX((byte) 5) + 20 : this.getPosX((byte) 5) - 20,
					this.getRowOffset((byte) 5, -31));
			this.runComboStrike((byte) 5, 8, 14, 4, 10, 53, -45, -29, 0, 1);
			break;
		case 6:
			this.runComboStrike((byte) 6, 2, 13, 2, 10, 32, -45, -25, 0, 1);
			break;
		}
	}

	// runComboStrike: two-step attack; sets up on step 0, resets afterwards
	void runComboStrike(byte index, int spriteIndex, int drawShift, int hitDamage,
			int attackLeft, int attackRight, int attackTop, int attackBottom, int endShift,
			int nextComboStep) {
		// Steps 0 and 1 are live and step 2 ends the attack, so each attack lasts two ticks plus
		// the reset tick. Setup happens only on step 0. The attackLanded check runs on both live
		// ticks, so setComboStep and resetComboTimer can fire twice.
		if (this.getStep(index) < 2) {
			if (this.getStep(index) == 0) {
				this.setSpriteIndex(index, spriteIndex);
				// setDrawX shifts the body drawShift forward in the facing direction, and
				// holdDrawX below keeps it through both live ticks.
				this.setDrawX(index, drawShift, -drawShift);
				this.setAttackEffect(index, (byte) 0, hitDamage);
				this.setHitBox(index, attackLeft, attackRight, attackTop, attackBottom);
			}
			if (this.attackLanded(index)) {
				// A landed strike arms the next strike of the combo and restarts the timer that
				// would otherwise reset the combo after four ticks.
				this.setComboStep(index, nextComboStep);
				this.resetComboTimer(index);
			}
			this.holdDrawX(index);
			this.incStep(index);
		} else {
			// The calls in updateFirstStrike pass endShift 0 and nextComboStep 1, so here the shift is
			// zero.
			this.addFacingX(index, endShift, -endShift);
			this.endMove(index);
		}
	}

/**
 * Each state method advances one slot's step count. Once the step reaches that state's limit, it
 * calls endMove instead of advancing.
 */
    // Advances the second strike of the key-5 combo of the given slot by one step.
    void updateSecondStrike(byte slot) {
        // The energy is added only while the step is 0, so it counts once per animation.
        if (getStep(slot) == 0) {
            addSkillEnergy(slot, 2);
        }
        // Slots 1, 3 and 4 place a tile row before runComboStrike. Slots 0, 2 and 5 rely on
        // runComboStrike alone.
        switch (slot) {
            case 0:
                // Second strikes pass end shift 6, so the fighter ends 6 further forward, and next
                // combo step 2.
                runComboStrike((byte) 0, 9, 16, 4, 20, 56, -42, -27, 6, 2);
                break;

            case 1:
                // The x offset is mirrored by the slot flag: set puts the tile 62 right of
                // getPosX, clear puts it 62 left. A position of 100 gives 162 or 38.
                setGridRow((byte) 1, 0, 11, facesRight((byte) 1) ? getPosX((byte) 1) + 62 : getPosX((byte) 1) - 62, getRowOffset((byte) 1, -28));
                runComboStrike((byte) 1, 10, 38, 4, 34, 85, -40, -28, 6, 2);
                break;

            case 2:
                runComboStrike((byte) 2, 10, 22, 4, 23, 56, -48, -24, 6, 2);
                break;

            case 3:
                setGridRow((byte) 3, 0, 9, facesRight((byte) 3) ? getPosX((byte) 3) + 41 : getPosX((byte) 3) - 41, getRowOffset((byte) 3, -40));
                runComboStrike((byte) 3, 8, 18, 6, 23, 62, -55, -10, 6, 2);
                break;

            case 4:
                setGridRow((byte) 4, 0, 15, facesRight((byte) 4) ? getPosX((byte) 4) + 59 : getPosX((byte) 4) - 59, getRowOffset((byte) 4, -37));
                runComboStrike((byte) 4, 14, 33, 4, 21, 70, -50, -30, 6, 2);
                break;

            case 5:
                runComboStrike((byte) 5, 10, 28, 4, 33, 63, -45, -30, 6, 2);
                break;

            case 6:
                // Character 6 repeats vampireStrike's part, the damage and the box on every live
                // tick rather than once.
                if (getStep((byte) 6) < 2) {
                    setDrawX((byte) 6, 16, -16);
                    vampireStrike();
                    setAttackEffect((byte) 6, (byte) 0, 4);
                    setHitBox((byte) 6, 0, 46, -50, -25);
                    if (attackLanded((byte) 6)) {
                        setComboStep((byte) 6, 2);
                        clearComboTimer((byte) 6);
                    }
                    holdDrawX((byte) 6);
                    incStep((byte) 6);
                } else {
                    addFacingX((byte) 6, 6, -6);
                    setPartCount((byte) 6, 0);
                    endMove((byte) 6);
                }
                break;
        }
    }

    /**
     * Fills one tile row for slot 6 only: tile 9, x mirrored 29 from getDrawX rather than
     * getPosX, y from getRowOffset with -43. updateSecondStrike and updateThirdStrike both call this, so both
     * place the tile the same way.
     */
    void vampireStrike() {
        setPartCount((byte) 6, 1);
        setGridCell((byte) 6, 0, 0, 9);
        setGridCell((byte) 6, 0, 1, facesRight((byte) 6) ? getDrawX((byte) 6) + 29 : getDrawX((byte) 6) - 29);
        setGridCell((byte) 6, 0, 2, getRowOffset((byte) 6, -43));
        setSpriteIndex((byte) 6, 8);
    }

    // Advances the third strike of the key-5 combo of the given slot by one step.
    void updateThirdStrike(byte slot) {
        if (getStep(slot) == 0) {
            // The third strike pays 5 energy, the most of the three.
            addSkillEnergy(slot, 5);
        }
        switch (slot) {
            case 0:
                // Step 2 is the only step that sets direction, hitbox and the attackLanded check.
                // Steps 3 to 5 only count toward the reset.
                if (getStep((byte) 0) < 6) {
                    if (getStep((byte) 0) == 0) {
                        setSpriteIndex((byte) 0, 5);
                        setDrawX((byte) 0, -3, 3);
                    }
                    if (getStep((byte) 0) < 2) {
                        holdDrawX((byte) 0);
                    } else if (getStep((byte) 0) == 2) {
                        setAttackEffect((byte) 0, (byte) 1, 6);
                        setSpriteIndex((byte) 0, 12);
                        // Character 0 lunges 25 forward on the hit step.
                        addFacingX((byte) 0, 25, -25);
                        setHitBox((byte) 0, -15, 33, -54, 0);
                        if (attackLanded((byte) 0)) {
                            setComboStep((byte) 0, 0);
                            clearComboTimer((byte) 0);
                        }
                    }
                    incStep((byte) 0);
                } else {
                    endMove((byte) 0);
                }
                break;

            case 1:
                // Character 1 shows frame 2 at step 0; at step 2 it moves 25 forward with its draw
                // x pushed 50 further, and it moves another 25 when the strike ends.
                if (getStep((byte) 1) < 6) {
                    if (getStep((byte) 1) == 0) {
                        setSpriteIndex((byte) 1, 2);
                    } else if (getStep((byte) 1) == 2) {
                        setSpriteIndex((byte) 1, 12);
                        addFacingX((byte) 1, 25, -25);
                        addDrawX((byte) 1, 50, -50);
                        setAttackEffect((byte) 1, (byte) 1, 6);
                        setGridRow((byte) 1, 0, 13, facesRight((byte) 1) ? getPosX((byte) 1) + 45 : getPosX((byte) 1) - 45, getRowOffset((byte) 1, -32));
                        setHitBox((byte) 1, 0, 57, -46, -30);
                        if (attackLanded((byte) 1)) {
                            setComboStep((byte) 1, 0);
                            clearComboTimer((byte) 1);
                        }
                    }
                    holdDrawX((byte) 1);
                    incStep((byte) 1);
                } else {
                    addFacingX((byte) 1, 25, -25);
                    endMove((byte) 1);
                }
                break;

            case 2:
                // Character 2 hits through part 14 placed 30 ahead, with a box 24 either side and
                // 20 above and below the part.
                if (getStep((byte) 2) < 6) {
                    if (getStep((byte) 2) == 0) {
                        setSpriteIndex((byte) 2, 12);
                        setDrawX((byte) 2, 8, -8);
                    }
                    if (getStep((byte) 2) < 2) {
                        holdDrawX((byte) 2);
                    } else if (getStep((byte) 2) == 2) {
                        setAttackEffect((byte) 2, (byte) 1, 8);
                        addFacingX((byte) 2, 8, -8);
                        setSpriteIndex((byte) 2, 13);
                        setPartCount((byte) 2, 1);
                        setGridCell((byte) 2, 0, 0, 14);
                        setGridCell((byte) 2, 0, 1, facesRight((byte) 2) ? getPosX((byte) 2) + 30 : getPosX((byte) 2) - 30);
                        setGridCell((byte) 2, 0, 2, getRowOffset((byte) 2, -36));
                        setPartHitBox((byte) 2, 0, -24, 24, -20, 20);
                        if (attackLanded((byte) 2)) {
                            setComboStep((byte) 2, 0);
                            clearComboTimer((byte) 2);
                        }
                    }
                    incStep((byte) 2);
                } else {
                    endMove((byte) 2);
                }
                break;

            case 3:
                // Character 3 relies on scientistStrike at step 2 for the part and its box, and
                // moves 10 forward only after endMove.
                if (getStep((byte) 3) < 6) {
                    if (getStep((byte) 3) == 0) {
                        setSpriteIndex((byte) 3, 13);
                        setDrawX((byte) 3, -5, 5);
                    } else if (getStep((byte) 3) == 2) {
                        setAttackEffect((byte) 3, (byte) 1, 8);
                        scientistStrike();
                    }
                    holdDrawX((byte) 3);
                    incStep((byte) 3);
                } else {
                    endMove((byte) 3);
                    addFacingX((byte) 3, 10, -10);
                }
                break;

            case 4:
                // Character 4 uses medusaStrike at step 2 with a box 29 either side and 14 above
                // and below part 0.
                if (getStep((byte) 4) < 6) {
                    if (getStep((byte) 4) == 0) {
                        setSpriteIndex((byte) 4, 7);
                        setDrawX((byte) 4, -3, 4);
                    }
                    if (getStep((byte) 4) < 2) {
                        holdDrawX((byte) 4);
                    } else if (getStep((byte) 4) == 2) {
                        setAttackEffect((byte) 4, (byte) 1, 6);
                        medusaStrike();
                        setPartHitBox((byte) 4, 0, -29, 29, -14, 14);
                        if (attackLanded((byte) 4)) {
                            setComboStep((byte) 4, 0);
                            clearComboTimer((byte) 4);
                        }
                    }
                    incStep((byte) 4);
                } else {
                    endMove((byte) 4);
                }
                break;

            case 5:
                // Character 5 moves 36 forward at step 2 and, after the strike ends, keeps its
                // draw x 4 forward through holdDrawX.
                if (getStep((byte) 5) < 6) {
                    if (getStep((byte) 5) == 0) {
                        setSpriteIndex((byte) 5, 4);
                    } else if (getStep((byte) 5) == 2) {
                        setAttackEffect((byte) 5, (byte) 1, 6);
                        setSpriteIndex((byte) 5, 11);
                        addFacingX((byte) 5, 36, -36);
                        setGridRow((byte) 5, 0, 12, facesRight((byte) 5) ? getPosX((byte) 5) + 3 : getPosX((byte) 5) - 3, getRowOffset((byte) 5, -42));
                        setPartHitBox((byte) 5, 0, -30, 38, -16, 16);
                        if (attackLanded((byte) 5)) {
                            setComboStep((byte) 5, 0);
                            clearComboTimer((byte) 5);
                        }
                    }
                    incStep((byte) 5);
                } else {
                    endMove((byte) 5);
                    setDrawX((byte) 5, 4, -4);
                    holdDrawX((byte) 5);
                }
                break;

            case 6:
                if (getStep((byte) 6) < 6) {
                    if (getStep((byte) 6) == 0) {
                        // Character 6 snaps its draw x to its base x after moving 20 forward, so
                        // the part vampireStrike places from the draw x lines up with the new
                        // position.
                        setSpriteIndex((byte) 6, 5);
                    } else if (getStep((byte) 6) == 2) {
                        setAttackEffect((byte) 6, (byte) 1, 6);
                        addFacingX((byte) 6, 20, -20);
                        // As in clearComboTimer, comparing the slot with playerChar decides which
                        // side's field is written.
                        if (playerChar == 6) {
                            playerSpriteX = playerX;
                        } else {
                            enemySpriteX = enemyX;
                        }
                        vampireStrike();
                        setHitBox((byte) 6, 0, 35, -50, -35);
                        if (attackLanded((byte) 6)) {
                            setComboStep((byte) 6, 0);
                            clearComboTimer((byte) 6);
                        }
                    }
                    incStep((byte) 6);
                } else {
                    endMove((byte) 6);
                }
                break;
        }
    }

    // Clears the combo timer of whichever side the slot belongs to.
    void clearComboTimer(byte slot) {
        // Every slot that is not playerChar clears enemyComboTimer, not only one particular slot.
        if (playerChar == slot) {
            playerComboTimer = 0;
        } else {
            enemyComboTimer = 0;
        }
    }

    void medusaStrike() {
        // Character 4 lunges 15 forward on frame 13 and draws part 18 at 44 ahead, 42 rows up;
        // setGridRow on row 0 leaves exactly one part.
        setSpriteIndex((byte) 4, 13);
        addFacingX((byte) 4, 15, -15);
        setGridRow((byte) 4, 0, 18, aheadX((byte) 4, 44), getRowOffset((byte) 4, -42));
    }

    void scientistStrike() {
        // Character 3's strike: part 19 at 42 ahead of the draw x with a box 28 wide and 33 tall
        // either side of it, and a 20 forward draw shift.
        setGridRow((byte) 3, 0, 19, aheadDrawX((byte) 3, 42), getRowOffset((byte) 3, -29));
        setSpriteIndex((byte) 3, 14);
        setDrawX((byte) 3, 20, -20);
        setPartHitBox((byte) 3, 0, -28, 28, -33, 33);
    }

    // Advances the first skill (key 7) of the given slot by one step.
    void updateFirstSkill(byte slot) {
        // The skill flash is shown once, on the first step, at the slot's draw x and y.
        if (getStep(slot) == 0) {
            showSkillFlash(getDrawX(slot), getPosY(slot));
        }
        switch (slot) {
            case 0:
                if (getStep((byte) 0) < 10) {
                    if (getStep((byte) 0) == 0) {
                        setAttackEffect((byte) 0, (byte) 0, 8);
                        setPartsDetached((byte) 0, true);
                        // Character 0's skill sends part 0 from 30 ahead by 14 per step, reaching
                        // 156 ahead on step 9, alternating images 18 and 19 with matching boxes.
                        setPartCount((byte) 0, 1);
                        setSpriteIndex((byte) 0, 13);
                        setDrawX((byte) 0, -3, 3);
                        setGridCell((byte) 0, 0, 2, getRowOffset((byte) 0, -8));
                        setGridCell((byte) 0, 0, 1, aheadX((byte) 0, 30));
                    } else if (facesRight((byte) 0)) {
                        addGridCell((byte) 0, 0, 1, 14);
                    } else {
                        addGridCell((byte) 0, 0, 1, -14);
                    }
                    if (getStep((byte) 0) % 2 == 0) {
                        setGridCell((byte) 0, 0, 0, 18);
                        setPartHitBox((byte) 0, 0, -38, 38, -13, 13);
                    } else {
                        setGridCell((byte) 0, 0, 0, 19);
                        setPartHitBox((byte) 0, 0, -31, 31, -15, 15);
                    }
                    holdDrawX((byte) 0);
                    // A projectile that lands clears its box so it cannot hit again during the
                    // remaining steps.
                    if (attackLanded((byte) 0)) {
                        clearHitBox((byte) 0);
                    }
                    incStep((byte) 0);
                } else {
                    setPartsDetached((byte) 0, false);
                    endMove((byte) 0);
                }
                break;

            case 1:
                if (getStep((byte) 1) < 10) {
                    if (getStep((byte) 1) == 0) {
                        setSpriteIndex((byte) 1, 2);
                    } else if (getStep((byte) 1) == 3) {
                        // At step 3 character 1 launches part 1 from 26 ahead; it moves 10 forward
                        // per step and falls faster each step.
                        setSpriteIndex((byte) 1, 12);
                        setYSpeed((byte) 1, -8);
                        setPartsDetached((byte) 1, true);
                        setAttackEffect((byte) 1, (byte) 0, 8);
                        setGridRow((byte) 1, 0, 13, aheadX((byte) 1, 20), getRowOffset((byte) 1, -32));
                        setGridRow((byte) 1, 1, 18, aheadX((byte) 1, 26), getRowOffset((byte) 1, -36));
                    }
                    if (getStep((byte) 1) > 2) {
                        if (facesRight((byte) 1)) {
                            addGridCell((byte) 1, 1, 1, 10);
                        } else {
                            addGridCell((byte) 1, 1, 1, -10);
                        }
                        // The y speed grows by 3 every step and is added to y, so the vertical move
                        // speeds up: each step moves 3 more than the one before.
                        addYSpeed((byte) 1, 3);
                        addGridCell((byte) 1, 1, 2, getYSpeed((byte) 1));
                        if (getStep((byte) 1) < 8) {
                            setPartHitBox((byte) 1, 1, -19, 19, -8, 8);
                        } else {
                            setPartHitBox((byte) 1, 1, -13, 13, -18, 18);
                        }
                        if (getStep((byte) 1) == 8) {
                            setGridCell((byte) 1, 1, 0, 21);
                        }
                        if (attackLanded((byte) 1)) {
                            setPartCount((byte) 1, 1);
                            // A hit ends the skill: the part count drops to 1 and step 10 sends
                            // the next tick into the ending branch.
                            gotoStep((byte) 1, 10);
                        }
                    }
                    incStep((byte) 1);
                } else {
                    // The parts-detached flag was set at step 3 and is cleared here before endMove.
                    setPartsDetached((byte) 1, false);
                    endMove((byte) 1);
                }
                break;

            case 2:
                if (getStep((byte) 2) < 7) {
                    if (getStep((byte) 2) == 0) {
                        setSpriteIndex((byte) 2, 13);
                    } else {
                        if (getStep((byte) 2) == 1) {
                            // Character 2's skill keeps a part 40 ahead, swapping images 16 and 17
                            // with different boxes; reaction 2 knocks the opponent back and takes
                            // 8 health.
                            setAttackEffect((byte) 2, (byte) 2, 8);
                            setSpriteIndex((byte) 2, 15);
                            setPartCount((byte) 2, 1);
                            setGridCell((byte) 2, 0, 1, aheadX((byte) 2, 40));
                            setGridCell((byte) 2, 0, 2, getRowOffset((byte) 2, -36));
                        }
                        if (getStep((byte) 2) % 2 == 0) {
                            setGridCell((byte) 2, 0, 0, 16);
                            setPartHitBox((byte) 2, 0, -38, 38, -8, 8);
                        } else {
                            setGridCell((byte) 2, 0, 0, 17);
                            setPartHitBox((byte) 2, 0, -24, 24, -20, 20);
                        }
                        if (attackLanded((byte) 2)) {
                            clearHitBox((byte) 2);
                        }
                    }
                    incStep((byte) 2);
                } else {
                    endMove((byte) 2);
                }
                break;

            case 3:
                if (getStep((byte) 3) < 10) {
                    if (getStep((byte) 3) == 0) {
                        // Character 3 aims with part 0 and fires part 1 from 30 ahead, moving 12
                        // per step with a fixed box; the shot deals 10 with a flinch.
                        setAttackEffect((byte) 3, (byte) 0, 10);
                        setPartsDetached((byte) 3, true);
                        scientistAim();
                        setGridRow((byte) 3, 1, 10, aheadX((byte) 3, 30), getRowOffset((byte) 3, -40));
                    } else if (facesRight((byte) 3)) {
                        addGridCell((byte) 3, 1, 1, 12);
                    } else {
                        addGridCell((byte) 3, 1, 1, -12);
                    }
                    setPartHitBox((byte) 3, 1, -19, 19, -8, 8);
                    if (attackLanded((byte) 3)) {
                        setPartCount((byte) 3, 1);
                        clearHitBox((byte) 3);
                        // gotoStep 11 is past the window of 10, so the next tick runs the ending
                        // branch.
                        gotoStep((byte) 3, 11);
                    }
                    holdDrawX((byte) 3);
                    incStep((byte) 3);
                } else {
                    setPartsDetached((byte) 3, false);
                    endMove((byte) 3);
                }
                break;

            case 4:
                if (getStep((byte) 4) < 7) {
                    // Steps 0 to 2 are the wind-up. Steps 3 to 6 rewrite the same tile row each
                    // step, while addFacingX shifts 10 per step, 40 in all.
                    if (getStep((byte) 4) < 3) {
                        if (getStep((byte) 4) == 0) {
                            setAttackEffect((byte) 4, (byte) 2, 10);
                            setSpriteIndex((byte) 4, 7);
                            setDrawX((byte) 4, -3, 4);
                        }
                        holdDrawX((byte) 4);
                    } else {
                        setSpriteIndex((byte) 4, 13);
                        addFacingX((byte) 4, 10, -10);
                        setGridRow((byte) 4, 0, 11, aheadX((byte) 4, 43), getRowOffset((byte) 4, -40));
                        setPartHitBox((byte) 4, 0, -28, 14, -16, 16);
                    }
                    incStep((byte) 4);
                } else {
                    endMove((byte) 4);
                }
                break;

            case 5:
                if (getStep((byte) 5) < 11) {
                    if (getStep((byte) 5) == 0) {
                        // Character 5's part 0 starts 35 ahead and moves 11 per step for up to ten
                        // steps.
                        setAttackEffect((byte) 5, (byte) 0, 9);
                        setPartsDetached((byte) 5, true);
                        setSpriteIndex((byte) 5, 10);
                        setDrawX((byte) 5, 7, -7);
                        setGridRow((byte) 5, 0, 14, aheadX((byte) 5, 35), getRowOffset((byte) 5, -36));
                    } else if (facesRight((byte) 5)) {
                        addGridCell((byte) 5, 0, 1, 11);
                    } else {
                        addGridCell((byte) 5, 0, 1, -11);
                    }
                    setPartHitBox((byte) 5, 0, -27, 27, -13, 13);
                    if (attackLanded((byte) 5)) {
                        // Unlike the other attackLanded exits in this method, the tile count goes to 0
                        // here.
                        setPartCount((byte) 5, 0);
                        clearHitBox((byte) 5);
                        gotoStep((byte) 5, 12);
                    }
                    holdDrawX((byte) 5);
                    incStep((byte) 5);
                } else {
                    // The parts-detached flag was set at step 0 and is cleared before endMove.
                    setPartsDetached((byte) 5, false);
                    endMove((byte) 5);
                }
                break;

            case 6:
                if (getStep((byte) 6) < 10) {
                    if (getStep((byte) 6) == 0) {
                        // Character 6's part starts 20 ahead and 34 rows up, moves 13 per step and
                        // wobbles 4 rows up and down as images 11 and 12 alternate.
                        setAttackEffect((byte) 6, (byte) 0, 8);
                        setPartsDetached((byte) 6, true);
                        setPartCount((byte) 6, 1);
                        setSpriteIndex((byte) 6, 10);
                        setGridCell((byte) 6, 0, 2, getRowOffset((byte) 6, -34));
                        setGridCell((byte) 6, 0, 1, aheadX((byte) 6, 20));
                    } else if (facesRight((byte) 6)) {
                        addGridCell((byte) 6, 0, 1, 13);
                    } else {
                        addGridCell((byte) 6, 0, 1, -13);
                    }
                    if (getStep((byte) 6) % 2 == 0) {
                        setGridCell((byte) 6, 0, 0, 11);
                        addGridCell((byte) 6, 0, 2, -4);
                    } else {
                        setGridCell((byte) 6, 0, 0, 12);
                        addGridCell((byte) 6, 0, 2, 4);
                    }
                    setPartHitBox((byte) 6, 0, -11, 11, -8, 8);
                    if (attackLanded((byte) 6)) {
                        setPartCount((byte) 6, 0);
                        clearHitBox((byte) 6);
                        gotoStep((byte) 6, 13);
                    }
                    incStep((byte) 6);
                } else {
                    setPartsDetached((byte) 6, false);
                    endMove((byte) 6);
                }
                break;
        }
    }

    // Runs one frame of the given fighter's super skill script; each case is one fighter.
    void updateUltimate(byte fighter) {
        // Each call runs one frame of a script. In-progress branches end with incStep and
        // break; past the last frame window the cleanup runs and endMove is called. Frames 1
        // and 2 do nothing because action starts at frame 3.
        switch (fighter) {
            case 0:
                if (getStep((byte) 0) < 10) {
                    if (getStep((byte) 0) == 0) {
                        setSpriteIndex((byte) 0, 5);
                    } else if (getStep((byte) 0) >= 3) {
                        if (getStep((byte) 0) == 3) {
                            // Frame 3 starts the closing circle on the opponent, centred 26 rows
                            // above the top of its body box.
                            announceAttack(getOppSlot((byte) 0), oppHurtTop((byte) 0));
                        } else if (getStep((byte) 0) == 4) {
                            // Reaction 3 makes the opponent held when the charge connects; it
                            // deals no damage itself.
                            setAttackEffect((byte) 0, (byte) 3, 0);
                        } else {
                            setSpriteIndex((byte) 0, 12);
                            // The fighter moves 17 forward every approach frame, and to 25
                            // in front of the opponent only once a hit lands.
                            addFacingX((byte) 0, 17, -17);
                            setGridRow((byte) 0, 0, 16, aheadX((byte) 0, -10), getRowOffset((byte) 0, -23));
                            if (getStep((byte) 0) % 2 == 0) {
                                setPartCount((byte) 0, 1);
                            } else {
                                setPartCount((byte) 0, 0);
                            }
                            setHitBox((byte) 0, -15, 33, -54, 0);
                            if (attackLanded((byte) 0)) {
                                if (getReaction(getOppSlot((byte) 0)) != 5) {
                                    // On a hit the frame is set to 9, the last value of the
                                    // approach window, so the combo block (10 to 45) takes over
                                    // after incStep. If the opponent is in state 5, 46 or
                                    // more skips straight to the finish.
                                    gotoStep((byte) 0, 9);
                                    addFacingX((byte) 0, getPosX(getOppSlot((byte) 0)) - getPosX((byte) 0) - 25,
                                            getPosX(getOppSlot((byte) 0)) - getPosX((byte) 0) + 25);
                                    setPartCount((byte) 0, 0);
                                } else {
                                    gotoStep((byte) 0, 46);
                                    clearHitBox((byte) 0);
                                }
                            } else if (getStep((byte) 0) == 9) {
                                gotoStep((byte) 0, 46);
                                clearHitBox((byte) 0);
                            }
                        }
                    }
                    incStep((byte) 0);
                    break;
                }
                if (getStep((byte) 0) < 46) {
                    if (getStep((byte) 0) == 10) {
                        setSpriteIndex((byte) 0, 10);
                        setGridRow((byte) 0, 0, 14, aheadX((byte) 0, 33), getRowOffset((byte) 0, -42));
                        setHitBox((byte) 0, 9, 43, -54, -30);
                        // markHit adds to the combo count and to the opponent's energy and shows
                        // the star; health drops only at the finish.
                        markHit((byte) 0);
                    } else if (getStep((byte) 0) != 11) {
                        if (getStep((byte) 0) == 12) {
                            setSpriteIndex((byte) 0, 1);
                            setPartCount((byte) 0, 0);
                        } else if (getStep((byte) 0) == 13) {
                            setSpriteIndex((byte) 0, 9);
                            setHitBox((byte) 0, 20, 56, -42, -27);
                            markHit((byte) 0);
                        } else if (getStep((byte) 0) != 14) {
                            if (getStep((byte) 0) == 15) {
                                setSpriteIndex((byte) 0, 1);
                            } else if (getStep((byte) 0) == 16) {
                                setSpriteIndex((byte) 0, 10);
                                setGridRow((byte) 0, 0, 14, aheadX((byte) 0, 33), getRowOffset((byte) 0, -42));
                                setHitBox((byte) 0, 9, 43, -54, -30);
                                markHit((byte) 0);
                            } else if (getStep((byte) 0) != 17) {
                                if (getStep((byte) 0) == 18) {
                                    setSpriteIndex((byte) 0, 1);
                                    setPartCount((byte) 0, 0);
                                } else if (getStep((byte) 0) == 19) {
                                    setSpriteIndex((byte) 0, 9);
                                    setHitBox((byte) 0, 20, 56, -42, -27);
                                    markHit((byte) 0);
                                } else if (getStep((byte) 0) != 20) {
                                    if (getStep((byte) 0) != 21) {
                                        if (getStep((byte) 0) == 22) {
                                            setSpriteIndex((byte) 0, 13);
                                            setPartCount((byte) 0, 10);
                                            setHitBox((byte) 0, 0, 35, -20, -10);
                                            int[] xOffsets = {30, 10, 120, 86, 44, 104, -12, -24, -46, 142};
                                            int[] yOffsets = {0, -10, -7, -8, -15, -10, 0, -6, -12, -2};
                                            for (int i = 0; i < 10; i++) {
                                                setGridCell((byte) 0, i, 2, getRowOffset((byte) 0, yOffsets[i]));
                                                // Effects start 100 behind the offset; for i = 0
                                                // that is aheadX(-(100 - 30)) = aheadX(-70). Later
                                                // frames move each one 8 forward per frame.
                                                setGridCell((byte) 0, i, 1, aheadX((byte) 0, -(100 - xOffsets[i])));
                                                if (i % 2 == 0) {
                                                    setGridCell((byte) 0, i, 0, 19);
                                                } else {
                                                    setGridCell((byte) 0, i, 0, 18);
                                                }
                                            }
                                        } else {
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
                                                // Each of the ten parts moves 8 per frame in the
                                                // facing direction while swapping images 18 and 19.
                                                addPartFacing((byte) 0, i, 1, 8);
                                            }
                                            if (getStep((byte) 0) % 2 == 0) {
                                                markHit((byte) 0);
                                            }
                                        }
                                    } else {
                                        setSpriteIndex((byte) 0, 1);
                                    }
                                }
                            }
                        }
                    }
                    incStep((byte) 0);
                    break;
                }
                // The finish knocks the opponent back with reaction 2 and takes 30 health, but
                // only if the charge landed.
                if (attackLanded((byte) 0)) {
                    setOppReaction((byte) 0, (byte) 2);
                    dealDamage((byte) 0, 30);
                }
                endMove((byte) 0);
                break;
            case 1:
                if (getStep((byte) 1) < 31) {
                    if (getStep((byte) 1) == 0) {
                        // Character 1's super sets reaction 2 with 30 damage at frame 0, so a wave
                        // contact applies both through checkCollisions.
                        setAttackEffect((byte) 1, (byte) 2, 30);
                        setSpriteIndex((byte) 1, 2);
                    } else if (getStep((byte) 1) >= 3) {
                        if (getStep((byte) 1) == 3) {
                            announceAttack(getOppSlot((byte) 1), oppHurtTop((byte) 1));
                        } else if (getStep((byte) 1) == 4) {
                            // The parts are detached from frame 4 until the finish clears it, so the
                            // wave frames cannot be interrupted.
                            setPartsDetached((byte) 1, true);
                            setSpriteIndex((byte) 1, 3);
                        } else if (getStep((byte) 1) < 9) {
                            setPartCount((byte) 1, 1);
                            // Six waves of growing height, 10 to 60, each run four frames starting
                            // at steps 5, 9, 13, 17, 21 and 25; spawnWave uses the step to pick
                            // its frame.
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
                setPartsDetached((byte) 1, false);
                endMove((byte) 1);
                break;
            case 2:
                if (getStep((byte) 2) < 31) {
                    if (getStep((byte) 2) == 0) {
                        // Character 2's super: reaction 2 with 25 damage, and eight bursts that
                        // each appear 25 further ahead, three frames apart.
                        setAttackEffect((byte) 2, (byte) 2, 25);
                        setSpriteIndex((byte) 2, 13);
                        setDrawX((byte) 2, 1, -1);
                    } else if (getStep((byte) 2) >= 3) {
                        if (getStep((byte) 2) == 3) {
                            announceAttack(getOppSlot((byte) 2), oppHurtTop((byte) 2));
                        } else if (getStep((byte) 2) == 4) {
                            setSpriteIndex((byte) 2, 12);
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
                    // so the setDrawX at frame 0 takes effect at once.
                    holdDrawX((byte) 2);
                    incStep((byte) 2);
                    break;
                }
                endMove((byte) 2);
                break;
            case 3:
                if (getStep((byte) 3) < 8) {
                    if (getStep((byte) 3) == 0) {
                        // Character 3's super holds with reaction 3 and no damage; a hit at frames
                        // 4 to 6 moves the fighter 35 in front of the opponent and the combo runs
                        // from frame 8.
                        setAttackEffect((byte) 3, (byte) 3, 0);
                        setSpriteIndex((byte) 3, 13);
                        setDrawX((byte) 3, -5, 5);
                    } else if (getStep((byte) 3) >= 3) {
                        if (getStep((byte) 3) == 3) {
                            announceAttack(getOppSlot((byte) 3), oppHurtTop((byte) 3));
                        } else {
                            if (getStep((byte) 3) == 5) {
                                scientistStrike();
                            }
                            if (attackLanded((byte) 3)) {
                                if (getReaction(getOppSlot((byte) 3)) != 5) {
                                    markHit((byte) 3);
                                    gotoStep((byte) 3, 7);
                                    addFacingX((byte) 3, getPosX(getOppSlot((byte) 3)) - getPosX((byte) 3) - 35,
                                            getPosX(getOppSlot((byte) 3)) - getPosX((byte) 3) + 35);
                                    setPartCount((byte) 3, 0);
                                } else {
                                    gotoStep((byte) 3, 41);
                                    clearHitBox((byte) 3);
                                }
                            } else if (getStep((byte) 3) == 7) {
                                gotoStep((byte) 3, 41);
                                clearHitBox((byte) 3);
                            }
                        }
                    }
                    holdDrawX((byte) 3);
                    incStep((byte) 3);
                    break;
                }
                // Frames 8 to 33 alternate rest frames with strikes at 10, 14 and 18, followed by
                // the shot set up at 24 and fired at 25 and 26.
                if (getStep((byte) 3) < 34) {
                    if (getStep((byte) 3) == 8) {
                        setSpriteIndex((byte) 3, 1);
                    } else if (getStep((byte) 3) >= 10) {
                        if (getStep((byte) 3) == 10) {
                            setSpriteIndex((byte) 3, 8);
                            // Frame 10 computes the ±23 offset from the facing direction directly,
                            // while frame 14 uses aheadX for the same 23.
                            setGridRow((byte) 3, 0, 9, facesRight((byte) 3) ? getPosX((byte) 3) + 23 : getPosX((byte) 3) - 23,
                                    getRowOffset((byte) 3, -40));
                            setHitBox((byte) 3, 10, 50, -55, -10);
                            markHit((byte) 3);
                        } else if (getStep((byte) 3) >= 12) {
                            if (getStep((byte) 3) == 12) {
                                setSpriteIndex((byte) 3, 1);
                                setPartCount((byte) 3, 0);
                            } else if (getStep((byte) 3) >= 14) {
                                if (getStep((byte) 3) == 14) {
                                    setSpriteIndex((byte) 3, 8);
                                    setGridRow((byte) 3, 0, 9, aheadX((byte) 3, 23), getRowOffset((byte) 3, -40));
                                    setHitBox((byte) 3, 10, 50, -55, -10);
                                    markHit((byte) 3);
                                } else if (getStep((byte) 3) >= 16) {
                                    if (getStep((byte) 3) == 16) {
                                        setSpriteIndex((byte) 3, 1);
                                        setPartCount((byte) 3, 0);
                                    } else if (getStep((byte) 3) >= 18) {
                                        if (getStep((byte) 3) == 18) {
                                            setSpriteIndex((byte) 3, 15);
                                            setDrawX((byte) 3, 10, -10);
                                            holdDrawX((byte) 3);
                                            setHitBox((byte) 3, 10, 50, -65, -40);
                                            markHit((byte) 3);
                                        } else if (getStep((byte) 3) < 20) {
                                            holdDrawX((byte) 3);
                                        } else if (getStep((byte) 3) == 22) {
                                            setSpriteIndex((byte) 3, 1);
                                        } else if (getStep((byte) 3) >= 24) {
                                            if (getStep((byte) 3) != 24) {
                                                if (getStep((byte) 3) == 25) {
                                                    int[] xOffsets = {30, 31, 31, 32, 33, 34, 35, 36, 36};
                                                    int[] yOffsets = {0, -4, 4, -7, 2, 8, -9, -3, 13};
                                                    for (int i = 1; i < 10; i++) {
                                                        setGridRow((byte) 3, i, 10, aheadX((byte) 3, 10 + xOffsets[i - 1]),
                                                                126 + yOffsets[i - 1]);
                                                    }
                                                } else if (getStep((byte) 3) == 26) {
                                                    int[] yOffsets = {0, -4, 8, -9, 6, 18, -12, 0, 16};
                                                    for (int i = 1; i < 10; i++) {
                                                        setGridCell((byte) 3, i, 2, 126 + yOffsets[i - 1]);
                                                        addPartFacing((byte) 3, i, 1, 9);
                                                    }
                                                    // Unlike the other skills, reaction and health loss are
                                                    // set unconditionally at frame 26, not at the
                                                    // finish.
                                                    addComboHits((byte) 3, 2);
                                                    setOppReaction((byte) 3, (byte) 2);
                                                    dealDamage((byte) 3, 35);
                                                } else {
                                                    for (int i = 1; i < 10; i++) {
                                                        addPartFacing((byte) 3, i, 1, 9);
                                                    }
                                                }
                                            } else {
                                                // Frame 24 clears all effects before reusing slot 1
                                                // with its own box; scientistFire at the finish
                                                // ends them.
                                                scientistAim();
                                                setGridRow((byte) 3, 1, 10, aheadX((byte) 3, 35), getRowOffset((byte) 3, -42));
                                                setPartHitBox((byte) 3, 1, -19, 19, -8, 8);
                                                markHit((byte) 3);
                                            }
                                            holdDrawX((byte) 3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    incStep((byte) 3);
                    break;
                }
                // After the combo, part row 1 is placed again and the move ends.
                scientistFire();
                endMove((byte) 3);
                break;
            case 4:
                if (getStep((byte) 4) < 10) {
                    if (getStep((byte) 4) == 0) {
                        // Character 4's super charges 17 per frame from frame 5 with a hold
                        // (reaction 3); a connect at frames 5 to 8 jumps to the combo at 10,
                        // otherwise 45 goes to the finish.
                        setSpriteIndex((byte) 4, 7);
                    } else if (getStep((byte) 4) >= 3) {
                        if (getStep((byte) 4) == 3) {
                            announceAttack(getOppSlot((byte) 4), oppHurtTop((byte) 4));
                        } else if (getStep((byte) 4) == 4) {
                            setAttackEffect((byte) 4, (byte) 3, 0);
                            setSpriteIndex((byte) 4, 9);
                        } else {
                            addFacingX((byte) 4, 17, -17);
                            setHitBox((byte) 4, 0, 30, -50, -25);
                            if (attackLanded((byte) 4)) {
                                if (getReaction(getOppSlot((byte) 4)) != 5) {
                                    gotoStep((byte) 4, 9);
                                    addFacingX((byte) 4, getPosX(getOppSlot((byte) 4)) - getPosX((byte) 4) - 25,
                                            getPosX(getOppSlot((byte) 4)) - getPosX((byte) 4) + 25);
                                } else {
                                    gotoStep((byte) 4, 45);
                                    clearHitBox((byte) 4);
                                }
                            } else if (getStep((byte) 4) == 9) {
                                gotoStep((byte) 4, 45);
                                clearHitBox((byte) 4);
                            }
                        }
                    }
                    incStep((byte) 4);
                    break;
                }
                if (getStep((byte) 4) < 45) {
                    if (getStep((byte) 4) == 10) {
                        setGridRow((byte) 4, 0, 10, aheadX((byte) 4, 26), getRowOffset((byte) 4, -31));
                        setSpriteIndex((byte) 4, 8);
                        setHitBox((byte) 4, 15, 62, -40, -25);
                        markHit((byte) 4);
                    } else if (getStep((byte) 4) != 11) {
                        if (getStep((byte) 4) == 12) {
                            setSpriteIndex((byte) 4, 1);
                            setPartCount((byte) 4, 0);
                        } else if (getStep((byte) 4) == 13) {
                            setSpriteIndex((byte) 4, 14);
                            setHitBox((byte) 4, 21, 70, -50, -30);
                            markHit((byte) 4);
                        } else if (getStep((byte) 4) != 14) {
                            if (getStep((byte) 4) == 15) {
                                setSpriteIndex((byte) 4, 1);
                            } else if (getStep((byte) 4) == 16) {
                                setGridRow((byte) 4, 0, 10, aheadX((byte) 4, 26), getRowOffset((byte) 4, -31));
                                setSpriteIndex((byte) 4, 8);
                                setHitBox((byte) 4, 15, 62, -40, -25);
                                markHit((byte) 4);
                            } else if (getStep((byte) 4) != 17) {
                                if (getStep((byte) 4) == 18) {
                                    setPartCount((byte) 4, 0);
                                    setSpriteIndex((byte) 4, 1);
                                } else if (getStep((byte) 4) == 19) {
                                    setSpriteIndex((byte) 4, 14);
                                    setHitBox((byte) 4, 21, 70, -50, -30);
                                    markHit((byte) 4);
                                } else if (getStep((byte) 4) != 20) {
                                    if (getStep((byte) 4) == 21) {
                                        setSpriteIndex((byte) 4, 1);
                                    } else if (getStep((byte) 4) == 22) {
                                        setSpriteIndex((byte) 4, 7);
                                        setDrawX((byte) 4, -3, 4);
                                        holdDrawX((byte) 4);
                                    } else if (getStep((byte) 4) != 23) {
                                        if (getStep((byte) 4) == 24) {
                                            medusaStrike();
                                        } else if (getStep((byte) 4) == 25) {
                                            setSpriteIndex((byte) 4, 1);
                                            setPartCount((byte) 4, 0);
                                            // Frames 25 to 28 lift the opponent by 16, 12, 8 and
                                            // 4, a total of 40, and push it back 8 each
                                            // frame.
                                            shiftY(getOppSlot((byte) 4), -16);
                                            addFacingX(getOppSlot((byte) 4), -8, 8);
                                            setOppReaction((byte) 4, (byte) 127);
                                        } else if (getStep((byte) 4) == 26) {
                                            shiftY(getOppSlot((byte) 4), -12);
                                            addFacingX(getOppSlot((byte) 4), -8, 8);
                                        } else if (getStep((byte) 4) == 27) {
                                            shiftY(getOppSlot((byte) 4), -8);
                                            addFacingX(getOppSlot((byte) 4), -8, 8);
                                        } else if (getStep((byte) 4) == 28) {
                                            shiftY(getOppSlot((byte) 4), -4);
                                            addFacingX(getOppSlot((byte) 4), -8, 8);
                                        } else if (getStep((byte) 4) == 29) {
                                            // Zeroing effectCount hides every hit effect before
                                            // the opponent is moved 420 rows down at frame 30.
                                            effectCount = 0;
                                        } else if (getStep((byte) 4) == 30) {
                                            setSpriteIndex((byte) 4, 0);
                                            setGridRow((byte) 4, 1, 19, aheadX((byte) 4, -4), getRowOffset((byte) 4, -39));
                                            setGridRow((byte) 4, 0, 21, getPosX(getOppSlot((byte) 4)), getPosY(getOppSlot((byte) 4)) - 15);
                                            // The opponent is pushed 420 down here, and only the
                                            // attackLanded branch at the finish pushes it back by
                                            // -420, so both values must change together.
                                            shiftY(getOppSlot((byte) 4), 420);
                                        } else if (getStep((byte) 4) == 44) {
                                            setPartCount((byte) 4, 1);
                                            // screenFlashOn stays true only from frame 44 until
                                            // the finish clears it at the next frame past the
                                            // combo.
                                            screenFlashOn = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    incStep((byte) 4);
                    break;
                }
                // Frames 45 and above are the finish. screenFlashOn is cleared even on a miss,
                // since it may have been set at frame 44.
                screenFlashOn = false;
                if (attackLanded((byte) 4)) {
                    shiftY(getOppSlot((byte) 4), -420);
                    dealDamage((byte) 4, 30);
                    setOppReaction((byte) 4, (byte) 2);
                }
                endMove((byte) 4);
                break;
            case 5:
                // Frames 12 to 29 are checked first, before the 0 to 11 approach. Both parts call
                // incStep themselves, and holdDrawX runs after either.
                if (getStep((byte) 5) < 30) {
                    if (getStep((byte) 5) >= 12) {
                        if (getStep((byte) 5) == 12) {
                            int[] xOffsets = {0, 13, -14, -8, 5, 2, -16, -15, 12, 7, -11, -4, 12, 0, -3};
                            int[] yOffsets = {10, 23, 37, 50, 63, 76, 92, 105, 121, 137, 147, 155, 165, 185, 198};
                            for (int i = 0; i < 15; i++) {
                                setGridRow((byte) 5, i, 15, aheadX(getOppSlot((byte) 5), xOffsets[i]), 168 + yOffsets[i]);
                            }
                        }
                        for (int i = 0; i < 15; i++) {
                            addGridCell((byte) 5, i, 2, -12);
                        }
                        // From frame 12 this keeps the opponent's reaction at -127 and lifts the opponent 3 per
                        // frame while the 15 effects rise 12 per frame.
                        setOppReaction((byte) 5, (byte) -127);
                        shiftY(getOppSlot((byte) 5), -3);
                        if (getStep((byte) 5) % 2 == 0) {
                            markHitAt((byte) 5, getGridCell((byte) 5, getStep((byte) 5) - 12, 1),
                                    getGridCell((byte) 5, getStep((byte) 5) - 12, 2) - 50);
                        }
                        incStep((byte) 5);
                    } else {
                        if (getStep((byte) 5) == 0) {
                            // Character 5's super holds with reaction 3 and no damage; its charge
                            // is two parts moving 14 per frame.
                            setAttackEffect((byte) 5, (byte) 3, 0);
                            setSpriteIndex((byte) 5, 1);
                            setDrawX((byte) 5, 4, -4);
                        } else if (getStep((byte) 5) >= 3) {
                            if (getStep((byte) 5) == 3) {
                                announceAttack(getOppSlot((byte) 5), oppHurtTop((byte) 5));
                            } else if (getStep((byte) 5) == 4) {
                                // The parts are detached at frame 4 and is cleared only at the
                                // finish.
                                setPartsDetached((byte) 5, true);
                                setSpriteIndex((byte) 5, 10);
                                setDrawX((byte) 5, 7, -7);
                                setGridRow((byte) 5, 0, 17, aheadX((byte) 5, 30), getRowOffset((byte) 5, -36));
                                setGridRow((byte) 5, 1, 16, aheadX((byte) 5, 17), getRowOffset((byte) 5, -36));
                            } else {
                                if (facesRight((byte) 5)) {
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
                                setPartHitBox((byte) 5, 0, -33, 33, -19, 19);
                            }
                        }
                        if (attackLanded((byte) 5)) {
                            // Both outcomes call clearHitBox: 11 starts the rising effects at 12
                            // after incStep, and 35 skips to the finish. A miss reaching
                            // frame 11 goes to 35 without clearHitBox.
                            if (getReaction(getOppSlot((byte) 5)) != 5) {
                                gotoStep((byte) 5, 11);
                            } else {
                                gotoStep((byte) 5, 35);
                            }
                            clearHitBox((byte) 5);
                        } else if (getStep((byte) 5) == 11) {
                            gotoStep((byte) 5, 35);
                        }
                        incStep((byte) 5);
                    }
                    holdDrawX((byte) 5);
                    break;
                }
                // Frames 30 and above are the finish; the parts-detached flag is always cleared, and reaction
                // and health loss are set only while hitting.
                setPartsDetached((byte) 5, false);
                if (attackLanded((byte) 5)) {
                    setOppReaction((byte) 5, (byte) 2);
                    dealDamage((byte) 5, 25);
                }
                endMove((byte) 5);
                break;
            case 6:
                if (getStep((byte) 6) < 10) {
                    if (getStep((byte) 6) == 0) {
                        // Character 6's super lifts itself 3 rows at frame 4 and sets them back at
                        // frame 10.
                        setSpriteIndex((byte) 6, 5);
                    } else if (getStep((byte) 6) >= 3) {
                        if (getStep((byte) 6) == 3) {
                            announceAttack(getOppSlot((byte) 6), oppHurtTop((byte) 6));
                        } else if (getStep((byte) 6) == 4) {
                            setAttackEffect((byte) 6, (byte) 3, 0);
                            setSpriteIndex((byte) 6, 13);
                            shiftY((byte) 6, -3);
                        } else {
                            addFacingX((byte) 6, 17, -17);
                            setHitBox((byte) 6, -10, 21, -26, 0);
                            if (attackLanded((byte) 6)) {
                                if (getReaction(getOppSlot((byte) 6)) != 5) {
                                    gotoStep((byte) 6, 10);
                                    addFacingX((byte) 6, getPosX(getOppSlot((byte) 6)) - getPosX((byte) 6) - 25,
                                            getPosX(getOppSlot((byte) 6)) - getPosX((byte) 6) + 25);
                                } else {
                                    gotoStep((byte) 6, 46);
                                    clearHitBox((byte) 6);
                                }
                            } else if (getStep((byte) 6) == 9) {
                                gotoStep((byte) 6, 46);
                                clearHitBox((byte) 6);
                            }
                        }
                    }
                    incStep((byte) 6);
                    break;
                }
                if (getStep((byte) 6) < 46) {
                    if (getStep((byte) 6) == 10) {
                        shiftY((byte) 6, 3);
                        setSpriteIndex((byte) 6, 2);
                        setHitBox((byte) 6, 10, 32, -45, -25);
                        markHit((byte) 6);
                    } else if (getStep((byte) 6) != 11) {
                        if (getStep((byte) 6) == 12) {
                            setSpriteIndex((byte) 6, 1);
                        } else if (getStep((byte) 6) == 13) {
                            vampireStrike();
                            setHitBox((byte) 6, 0, 46, -50, -25);
                            markHit((byte) 6);
                        } else if (getStep((byte) 6) != 14) {
                            if (getStep((byte) 6) == 15) {
                                setPartCount((byte) 6, 0);
                                setSpriteIndex((byte) 6, 1);
                            } else if (getStep((byte) 6) == 16) {
                                setSpriteIndex((byte) 6, 2);
                                setHitBox((byte) 6, 10, 32, -45, -25);
                                markHit((byte) 6);
                            } else if (getStep((byte) 6) != 17) {
                                if (getStep((byte) 6) == 18) {
                                    setSpriteIndex((byte) 6, 1);
                                } else if (getStep((byte) 6) == 19) {
                                    vampireStrike();
                                    setHitBox((byte) 6, 0, 46, -50, -25);
                                    markHit((byte) 6);
                                } else if (getStep((byte) 6) != 20) {
                                    if (getStep((byte) 6) != 21) {
                                        if (getStep((byte) 6) == 22) {
                                            int[] xOffsets = {-15, -2, 3, 6, 16, 23, 26, 33, 37, 40, 45, 52, 97, 61, 67, 74,
                                                    81, 87, 94, 102};
                                            int[] yOffsets = {52, 40, 88, 53, 91, 20, 112, 36, 124, 80, 55, 24, 74, 46, 82,
                                                    102, 26, 120, 46, 94};
                                            setSpriteIndex((byte) 6, 10);
                                            setPartCount((byte) 6, 20);
                                            for (int i = 0; i < 20; i++) {
                                                setGridCell((byte) 6, i, 2, getRowOffset((byte) 6, -yOffsets[i]));
                                                // Effects start 80 behind the offset; for i = 0 that
                                                // is aheadX(-(80 - -15)) = aheadX(-95). Later
                                                // frames move each one 6 per frame in the facing
                                                // direction.
                                                setGridCell((byte) 6, i, 1, aheadX((byte) 6, -(80 - xOffsets[i])));
                                                if (i % 2 == 0) {
                                                    setGridCell((byte) 6, i, 0, 11);
                                                } else {
                                                    setGridCell((byte) 6, i, 0, 12);
                                                }
                                            }
                                            // The opponent's reaction stays at -127 through the effect frames
                                            // until the finish sets it back to 2 while hitting.
                                            setOppReaction((byte) 6, (byte) -127);
                                        } else {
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
                                                if (facesRight((byte) 6)) {
                                                    addGridCell((byte) 6, i, 1, 6);
                                                } else {
                                                    addGridCell((byte) 6, i, 1, -6);
                                                }
                                            }
                                            if (getStep((byte) 6) % 2 == 0) {
                                                // The box rises with the frame: at frame 24 its top
                                                // is (24 - 18) * 60 + 28 = 388 rows above the
                                                // fighter's row, reaching up to the lifted opponent.
                                                setHitBox((byte) 6, 0, 60, -(getStep((byte) 6) - 18) * 60 - 28, -20);
                                                markHit((byte) 6);
                                                // flashX + cameraX turns the screen x of the last
                                                // hit back into a world x, which setEffect converts
                                                // again; the effect is mirrored when the fighter
                                                // faces right.
                                                setEffect(4, 0, flashX + cameraX, flashY - 8, !facesRight((byte) 6));
                                            }
                                        }
                                    } else {
                                        setPartCount((byte) 6, 0);
                                        setSpriteIndex((byte) 6, 1);
                                    }
                                }
                            }
                        }
                    }
                    if (getStep((byte) 6) > 22) {
                        // From frame 23 the opponent rises one row per frame.
                        shiftY(getOppSlot((byte) 6), -1);
                    }
                    incStep((byte) 6);
                    break;
                }
                if (attackLanded((byte) 6)) {
                    // The fighter drops back the 3 rows it rose unless it is already on 168.
                    if (getPosY((byte) 6) != 168) {
                        shiftY((byte) 6, 3);
                    }
                    dealDamage((byte) 6, 30);
                    setOppReaction((byte) 6, (byte) 2);
                }
                endMove((byte) 6);
                break;
            default:
                break;
        }
        // While a hit star waits to be drawn, the attacker gains one energy point per frame of its
        // super.
        if (hitStarPending) {
            addSkillEnergy(fighter, 1);
        }
    }

  // Lifts slot 1's sprite by the given height over four steps starting at startStep.
  void spawnWave(int height, int startStep) {
    // With height 10 and startStep 5 the fighter is held at row 158, and the part sits 20, 23, 26
    // and 30 ahead on rows 108, 123, 138 and 168 over steps 5 to 8, where the fighter lands.
    int rise = height;
    int waveX = 20;
    if (playerChar == 1) {
      playerY = 168 - height;
    } else {
      enemyY = 168 - height;
    }
    height += 50;
    if (getStep((byte) 1) == startStep) {
      setGridRow((byte) 1, 0, 20, aheadX((byte) 1, waveX), 168 - height);
    } else if (getStep((byte) 1) == startStep + 1) {
      setGridRow((byte) 1, 0, 20, aheadX((byte) 1, waveX + rise / 3), 168 - height + height / 4);
    } else if (getStep((byte) 1) == startStep + 2) {
      setGridRow((byte) 1, 0, 21, aheadX((byte) 1, waveX + rise * 2 / 3), 168 - height / 2);
    } else if (getStep((byte) 1) == startStep + 3) {
      setGridRow((byte) 1, 0, 21, aheadX((byte) 1, waveX + rise), 168);
      landSlot((byte) 1);
    }
    setPartHitBox((byte) 1, 0, -60, 12, -25, 25);
  }

  // Three-step grab animation for slot 2 starting at startStep.
  void spawnBurst(int burstX, int startStep, int partCount) {
    // Part 0 starts at row 5 and drops 40 per frame to 85; parts 1 and 2 spread around the burst x
    // near the ground, and the third frame lands the fighter.
    if (getStep((byte) 2) == startStep) {
      setGridRow((byte) 2, 0, 5, aheadX((byte) 2, burstX), 5);
      setGridRow((byte) 2, 1, 5, aheadX((byte) 2, burstX - 22), 144);
      setPartCount((byte) 2, partCount);
    } else if (getStep((byte) 2) == startStep + 1) {
      setGridRow((byte) 2, 1, 19, aheadX((byte) 2, burstX - 34), 146);
      setGridRow((byte) 2, 2, 18, aheadX((byte) 2, burstX - 11), 147);
      if (partCount == 2) {
        setPartCount((byte) 2, 3);
      }
      addGridCell((byte) 2, 0, 2, 40);
    } else if (getStep((byte) 2) == startStep + 2) {
      setGridCell((byte) 2, 1, 1, aheadX((byte) 2, burstX - 37));
      setGridCell((byte) 2, 1, 2, 150);
      setGridCell((byte) 2, 2, 1, aheadX((byte) 2, burstX - 8));
      setGridCell((byte) 2, 2, 2, 151);
      addGridCell((byte) 2, 0, 2, 40);
      landSlot((byte) 2);
    }
    // The box spans 20 either side of part 0 and from 80 rows above to 60 below it.
    setPartHitBox((byte) 2, 0, -20, 20, -80, 60);
  }

  // Advances the scripted animation of the given special move by one step.
  void updateTermination(byte slot) {
    // Each case scripts one special move by its step number. While the step is under the case's
    // limit, the matching branch runs and incStep is called. Once the step reaches the
    // limit, the pose returns to 0 and advanceAfterRound ends the move. Steps with no branch of their
    // own only do the per-step work, and slots outside 0-6 do nothing.
    switch (slot) {
      case 0:
        if (getStep((byte) 0) < 69) {
          if (getStep((byte) 0) == 0) {
            // Twenty parts start at and beyond the edge of the view behind the fighter and sweep
            // forward 12 per step while alternating images.
            int[] xOffsets = {23, 7, -12, -30, -40, -52, -60, -72, -84, -90, -104, -122, -133, -152, -175, -195,
                -214, -232, -249, -262};
            int[] yOffsets = {-5, -14, -7, -4, 0, -2, -12, -5, -7, -14, -1, -9, -2, -17, -6, -7, 0, -12, -4, -16};
            setSpriteIndex((byte) 0, 13);
            // The opponent is set to state 13 and then frozen as 127; updateBattle restores the
            // saved 13 while this fighter is not in state 8, so the opponent stays held.
            setSpriteIndex(getOppSlot((byte) 0), 4);
            setFighterState(getOppSlot((byte) 0), (byte) 13);
            setPartCount((byte) 0, 20);
            freezeSlot(getOppSlot((byte) 0));
            getDrawX(getOppSlot((byte) 0));
            for (int i1 = 0; i1 < 20; i1++) {
              setGridCell((byte) 0, i1, 2, 168 + yOffsets[i1]);
              setGridCell((byte) 0, i1, 1, facesRight((byte) 0) ? cameraX + xOffsets[i1] : cameraX + 176 - xOffsets[i1]);
              if (i1 % 2 == 0) {
                setGridCell((byte) 0, i1, 0, 18);
              } else {
                setGridCell((byte) 0, i1, 0, 19);
              }
            }
          } else if (getStep((byte) 0) < 34) {
            // Steps 10 to 12 shift the opponent 6 per step against its facing and 4 rows lower in
            // total before the hit effects start at step 13.
            if (getStep((byte) 0) == 10) {
              setSpriteIndex(getOppSlot((byte) 0), 6);
              addFacingX(getOppSlot((byte) 0), -6, 6);
              shiftY(getOppSlot((byte) 0), -20);
            } else if (getStep((byte) 0) == 11) {
              addFacingX(getOppSlot((byte) 0), -6, 6);
              shiftY(getOppSlot((byte) 0), 6);
            } else if (getStep((byte) 0) == 12) {
              addFacingX(getOppSlot((byte) 0), -6, 6);
              shiftY(getOppSlot((byte) 0), 18);
            } else if (getStep((byte) 0) == 13) {
              setEffect(0, 0, oppOffsetX((byte) 0, -5), 158, facesRight((byte) 0));
            } else if (getStep((byte) 0) == 15) {
              setEffect(1, 0, oppOffsetX((byte) 0, -10), 159, facesRight((byte) 0));
              setEffect(2, 0, oppOffsetX((byte) 0, -15), 161, !facesRight((byte) 0));
            } else if (getStep((byte) 0) == 16) {
              setEffect(3, 0, oppOffsetX((byte) 0, -14), 159, !facesRight((byte) 0));
              setEffect(4, 0, oppOffsetX((byte) 0, -19), 160, facesRight((byte) 0));
            } else if (getStep((byte) 0) == 18) {
              setEffect(5, 0, oppOffsetX((byte) 0, -2), 164, facesRight((byte) 0));
              setEffect(6, 0, oppOffsetX((byte) 0, -10), 159, !facesRight((byte) 0));
            } else if (getStep((byte) 0) == 20) {
              setEffect(7, 0, oppOffsetX((byte) 0, -15), 161, facesRight((byte) 0));
              setEffect(8, 0, oppOffsetX((byte) 0, -13), 162, facesRight((byte) 0));
            } else if (getStep((byte) 0) == 21) {
              setEffect(9, 0, oppOffsetX((byte) 0, -23), 158, !facesRight((byte) 0));
              setEffect(10, 0, oppOffsetX((byte) 0, 6), 159, !facesRight((byte) 0));
            } else if (getStep((byte) 0) == 24) {
              setEffect(11, 0, oppOffsetX((byte) 0, -2), 161, facesRight((byte) 0));
              setEffect(12, 0, oppOffsetX((byte) 0, -19), 162, !facesRight((byte) 0));
              // At step 24 the opponent is hidden 300 rows down.
              shiftY(getOppSlot((byte) 0), 300);
            } else if (getStep((byte) 0) == 26) {
              setEffect(13, 0, oppOffsetX((byte) 0, -3), 163, facesRight((byte) 0));
              setEffect(14, 0, oppOffsetX((byte) 0, -12), 158, !facesRight((byte) 0));
            } else if (getStep((byte) 0) == 28) {
              setEffect(15, 0, oppOffsetX((byte) 0, 6), 159, facesRight((byte) 0));
              setEffect(16, 0, oppOffsetX((byte) 0, -16), 156, !facesRight((byte) 0));
            } else if (getStep((byte) 0) == 31) {
              setEffect(17, 0, oppOffsetX((byte) 0, 0), 160, facesRight((byte) 0));
              setEffect(18, 0, oppOffsetX((byte) 0, -14), 161, !facesRight((byte) 0));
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
              addPartFacing((byte) 0, i, 1, 12);
            }
          } else if (getStep((byte) 0) == 34) {
            setPartCount((byte) 0, 0);
            // Step 34 clears the parts and plays music type 1; the remaining steps up to 68 only
            // wait.
            playMusic((byte) 1);
          }
          incStep((byte) 0);
          break;
        }
        setFighterState((byte) 0, (byte) 0);
        advanceAfterRound();
        break;
      case 1:
        if (getStep((byte) 1) < 65) {
          if (getStep((byte) 1) == 0) {
            setSpriteIndex((byte) 1, 2);
            setSpriteIndex(getOppSlot((byte) 1), 4);
            setFighterState(getOppSlot((byte) 1), (byte) 13);
          } else if (getStep((byte) 1) == 4) {
            setSpriteIndex((byte) 1, 12);
            setGridRow((byte) 1, 0, 13, aheadX((byte) 1, 20), getRowOffset((byte) 1, -32));
            setGridRow((byte) 1, 1, 18, aheadX((byte) 1, 14), getRowOffset((byte) 1, -36));
            setGridRow((byte) 1, 2, 18, aheadX((byte) 1, 31), getRowOffset((byte) 1, -31));
            setGridRow((byte) 1, 3, 18, aheadX((byte) 1, 27), getRowOffset((byte) 1, -39));
            // Character 1 throws three parts that start rising at speed 14 and fall 3 faster each
            // step, moving a tenth of the current gap to the opponent per step.
            setYSpeed((byte) 1, -14);
          } else if (getStep((byte) 1) < 15) {
            int gap = Math.abs(getPosX((byte) 1) - getPosX(getOppSlot((byte) 1))) - 26;
            addYSpeed((byte) 1, 3);
            for (int i1 = 1; i1 < 4; i1++) {
              addPartFacing((byte) 1, i1, 1, gap / 10);
              addGridCell((byte) 1, i1, 2, getYSpeed((byte) 1));
              if (getStep((byte) 1) > 11) {
                setGridCell((byte) 1, i1, 0, 21);
              }
            }
          } else if (getStep((byte) 1) == 15) {
            // filledSlots is reused to hold the gap between the two slots minus 26. Steps 16-25
            // read it, so nothing else may write it during that window.
            filledSlots = Math.abs(getPosX((byte) 1) - getPosX(getOppSlot((byte) 1))) - 26;
            setSpriteIndex(getOppSlot((byte) 1), 6);
            setSpriteIndex((byte) 1, 0);
            setGridRow((byte) 1, 0, 19, getPosX(getOppSlot((byte) 1)), 158);
          } else if (getStep((byte) 1) < 26) {
            // Ten steps of filledSlots / 10 cover about the stored gap in each axis. A gap of 95
            // moves 9 per step, 90 in total.
            addFacingX((byte) 1, filledSlots / 10, -filledSlots / 10);
            if (getSpriteIndex((byte) 1) == 0) {
              setSpriteIndex((byte) 1, 2);
            } else if (getSpriteIndex((byte) 1) == 2) {
              setSpriteIndex((byte) 1, 8);
            } else {
              setSpriteIndex((byte) 1, 0);
            }
          } else if (getStep((byte) 1) == 30) {
            // At step 30 the opponent is hidden and part 14 lands 20 ahead.
            shiftY(getOppSlot((byte) 1), 300);
            setSpriteIndex((byte) 1, 12);
            setGridRow((byte) 1, 1, 14, aheadX((byte) 1, 20), 142);
            playMusic((byte) 1);
          }
          incStep((byte) 1);
          break;
        }
        endMove((byte) 1);
        setFighterState((byte) 1, (byte) 0);
        advanceAfterRound();
        break;
      case 2:
        if (getStep((byte) 2) < 79) {
          // This is decided again every step from playerChar, so it follows a change during the
          // move.
          if (playerChar == 2) {
            drawPlayerFirst = true;
          } else {
            drawPlayerFirst = false;
          }
          if (getStep((byte) 2) == 0) {
            setSpriteIndex((byte) 2, 13);
            setDrawX((byte) 2, -1, 1);
            setSpriteIndex(getOppSlot((byte) 2), 4);
            setFighterState(getOppSlot((byte) 2), (byte) 13);
            // Character 2's finisher: two parts flank the opponent, then at step 6 the opponent is
            // hidden 400 down and part 0 rises 4 rows per step through step 13.
            setGridRow((byte) 2, 0, 18, aheadX(getOppSlot((byte) 2), 18), 140);
            setGridRow((byte) 2, 1, 19, aheadX(getOppSlot((byte) 2), -10), 140);
          } else if (getStep((byte) 2) >= 6) {
            if (getStep((byte) 2) == 6) {
              setSpriteIndex((byte) 2, 12);
              setDrawX((byte) 2, 8, -8);
              setFighterState(getOppSlot((byte) 2), (byte) 13);
              shiftY(getOppSlot((byte) 2), 400);
              setGridRow((byte) 2, 0, 5, getPosX(getOppSlot((byte) 2)), 140);
            } else if (getStep((byte) 2) < 14) {
              addGridCell((byte) 2, 0, 2, -4);
            } else if (getStep((byte) 2) == 14) {
              setEffect(0, 0, oppOffsetX((byte) 2, -9), 108, !facesRight((byte) 2));
              setEffect(1, 0, oppOffsetX((byte) 2, 13), 110, facesRight((byte) 2));
            } else if (getStep((byte) 2) == 16) {
              setEffect(2, 0, oppOffsetX((byte) 2, -10), 115, !facesRight((byte) 2));
              setEffect(3, 0, oppOffsetX((byte) 2, 12), 113, facesRight((byte) 2));
            } else if (getStep((byte) 2) == 18) {
              setEffect(4, 0, oppOffsetX((byte) 2, -9), 111, !facesRight((byte) 2));
            } else if (getStep((byte) 2) == 19) {
              setEffect(5, 0, oppOffsetX((byte) 2, -7), 120, !facesRight((byte) 2));
              setEffect(6, 0, oppOffsetX((byte) 2, 11), 121, facesRight((byte) 2));
            } else if (getStep((byte) 2) == 21) {
              setEffect(7, 0, oppOffsetX((byte) 2, -9), 128, !facesRight((byte) 2));
              setEffect(8, 0, oppOffsetX((byte) 2, 13), 109, facesRight((byte) 2));
            } else if (getStep((byte) 2) == 23) {
              setEffect(9, 0, oppOffsetX((byte) 2, 12), 131, facesRight((byte) 2));
            } else if (getStep((byte) 2) == 25) {
              setEffect(10, 0, oppOffsetX((byte) 2, -10), 131, !facesRight((byte) 2));
              setEffect(11, 0, oppOffsetX((byte) 2, 12), 128, facesRight((byte) 2));
              setEffect(12, 0, oppOffsetX((byte) 2, -9), 108, !facesRight((byte) 2));
            } else if (getStep((byte) 2) == 27) {
              setEffect(13, 0, oppOffsetX((byte) 2, -9), 118, !facesRight((byte) 2));
              setEffect(14, 0, oppOffsetX((byte) 2, 13), 105, facesRight((byte) 2));
            } else if (getStep((byte) 2) == 28) {
              setEffect(15, 0, oppOffsetX((byte) 2, -9), 130, !facesRight((byte) 2));
              setEffect(16, 0, oppOffsetX((byte) 2, 11), 118, facesRight((byte) 2));
            } else if (getStep((byte) 2) == 30) {
              // Steps 30 to 39 blink part 0.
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
              setSpriteIndex((byte) 2, 13);
              setDrawX((byte) 2, -1, 1);
              playMusic((byte) 1);
            }
          }
          holdDrawX((byte) 2);
          incStep((byte) 2);
          break;
        }
        setSpriteIndex((byte) 2, 0);
        setFighterState((byte) 2, (byte) 0);
        advanceAfterRound();
        break;
      case 3:
        if (getStep((byte) 3) < 70) {
          // Character 3 keeps the opponent in state 13 on every step of its finisher.
          setFighterState(getOppSlot((byte) 3), (byte) 13);
          if (getStep((byte) 3) == 0) {
            setSpriteIndex((byte) 3, 13);
            setSpriteIndex(getOppSlot((byte) 3), 4);
            setDrawX((byte) 3, -5, 5);
          } else if (getStep((byte) 3) == 3) {
            scientistStrike();
            // Paired with the -5 at step 4, so the camera dips for one step and returns. Changing
            // either amount leaves bgScrollY offset after the move.
            bgScrollY += 5;
            shiftY(getOppSlot((byte) 3), -30);
          } else if (getStep((byte) 3) == 4) {
            bgScrollY -= 5;
            setSpriteIndex(getOppSlot((byte) 3), 6);
          } else if (getStep((byte) 3) == 5) {
            scientistAim();
            shiftY(getOppSlot((byte) 3), 5);
          } else if (getStep((byte) 3) == 6) {
            shiftY(getOppSlot((byte) 3), 5);
          } else if (getStep((byte) 3) == 7) {
            shiftY(getOppSlot((byte) 3), 300);
            // Each scientistFire shot is followed by hit effects; the shots at 13, 19 and 25 put
            // theirs at the screen edge the fighter faces.
            scientistFire();
            setEffect(0, 0, oppOffsetX((byte) 3, -3), 118, !facesRight((byte) 3));
            setEffect(1, 0, oppOffsetX((byte) 3, 2), 123, !facesRight((byte) 3));
            setEffect(2, 0, oppOffsetX((byte) 3, -5), 122, !facesRight((byte) 3));
            setEffect(3, 0, oppOffsetX((byte) 3, 6), 116, facesRight((byte) 3));
          } else if (getStep((byte) 3) == 12) {
            setPartCount((byte) 3, 1);
          } else if (getStep((byte) 3) == 13) {
            scientistFire();
            if (facesRight((byte) 3)) {
              setEffect(4, 0, cameraX + 176 - 2, 116, !facesRight((byte) 3));
              setEffect(5, 0, cameraX + 176 + 4, 119, !facesRight((byte) 3));
              setEffect(6, 0, cameraX + 176, 124, !facesRight((byte) 3));
            } else {
              setEffect(4, 0, cameraX + 2, 126, !facesRight((byte) 3));
              setEffect(5, 0, cameraX - 4, 119, !facesRight((byte) 3));
              setEffect(6, 0, cameraX, 124, !facesRight((byte) 3));
            }
          } else if (getStep((byte) 3) == 18) {
            setPartCount((byte) 3, 1);
          } else if (getStep((byte) 3) == 19) {
            scientistFire();
            setEffect(7, 0, facesRight((byte) 3) ? cameraX + 176 - 3 : cameraX + 3, 119, !facesRight((byte) 3));
            setEffect(8, 0, facesRight((byte) 3) ? cameraX + 176 + 2 : cameraX - 2, 127, !facesRight((byte) 3));
            setEffect(9, 0, facesRight((byte) 3) ? cameraX + 176 : cameraX, 121, !facesRight((byte) 3));
          } else if (getStep((byte) 3) == 24) {
            setPartCount((byte) 3, 1);
          } else if (getStep((byte) 3) == 25) {
            scientistFire();
            setEffect(10, 0, facesRight((byte) 3) ? cameraX + 176 - 1 : cameraX + 1, 125, !facesRight((byte) 3));
            setEffect(11, 0, facesRight((byte) 3) ? cameraX + 176 + 3 : cameraX - 3, 119, !facesRight((byte) 3));
            setEffect(12, 0, facesRight((byte) 3) ? cameraX + 176 : cameraX, 117, !facesRight((byte) 3));
          } else if (getStep((byte) 3) == 30) {
            setPartCount((byte) 3, 1);
          } else if (getStep((byte) 3) == 35) {
            setPartCount((byte) 3, 0);
            setSpriteIndex((byte) 3, 15);
            playMusic((byte) 1);
          }
          holdDrawX((byte) 3);
          incStep((byte) 3);
          break;
        }
        endMove((byte) 3);
        setFighterState((byte) 3, (byte) 0);
        advanceAfterRound();
        break;
      case 4:
        if (getStep((byte) 4) < 58) {
          if (getStep((byte) 4) == 0) {
            setSpriteIndex((byte) 4, 0);
            setSpriteIndex(getOppSlot((byte) 4), 4);
            setFighterState(getOppSlot((byte) 4), (byte) 13);
            // Character 4's finisher flashes white for one step, hides the opponent at step 3 and
            // scatters pieces around part 0 in four calls from step 15 to 18.
            setGridRow((byte) 4, 0, 20, aheadX((byte) 4, -6), getRowOffset((byte) 4, -40));
          } else if (getStep((byte) 4) == 1) {
            setGridRow((byte) 4, 0, 19, aheadX((byte) 4, -4), getRowOffset((byte) 4, -39));
            startFlash(16777215);
          } else if (getStep((byte) 4) == 2) {
            screenFlashOn = false;
            setGridRow((byte) 4, 0, 20, aheadX((byte) 4, -6), getRowOffset((byte) 4, -40));
          } else if (getStep((byte) 4) == 3) {
            setFighterState(getOppSlot((byte) 4), (byte) 13);
            setGridRow((byte) 4, 0, 21, getDrawX(getOppSlot((byte) 4)), 144);
            shiftY(getOppSlot((byte) 4), 300);
          } else if (getStep((byte) 4) >= 15) {
            if (getStep((byte) 4) == 15) {
              setGridRow((byte) 4, 0, 22, getDrawX(getOppSlot((byte) 4)), 162);
              setPartCount((byte) 4, 19);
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
              setGridRow((byte) 4, 17, 26, aheadX((byte) 4, 20), 133);
              setPartCount((byte) 4, 18);
              playMusic((byte) 1);
            }
          }
          if (getStep((byte) 4) > 3) {
            // From step 4, the sprite index is 1 for steps where step % 6 is 0-2 and 0 otherwise, three
            // steps each.
            if (getStep((byte) 4) % 6 < 3) {
              setSpriteIndex((byte) 4, 1);
            } else {
              setSpriteIndex((byte) 4, 0);
            }
            applyFrameOffset((byte) 4, getSpriteIndex((byte) 4));
          }
          incStep((byte) 4);
          break;
        }
        setFighterState((byte) 4, (byte) 0);
        advanceAfterRound();
        break;
      case 5:
        if (getStep((byte) 5) < 84) {
          // Seven parts start near the view edge and move toward the opponent over steps 1 to 16,
          // landing exactly on their final offsets at step 16.
          int[] startX = {20, 23, 18, 19, 25, 22, 21};
          int[] startY = {80, 63, 50, 36, 20, 5, -9};
          int[] finalX = {-15, -7, -11, -4, -10, -18, -7};
          int[] finalY = {53, 47, 39, 29, 20, 13, 5};
          if (getStep((byte) 5) == 0) {
            setSpriteIndex((byte) 5, 10);
            setSpriteIndex(getOppSlot((byte) 5), 4);
            setFighterState(getOppSlot((byte) 5), (byte) 13);
            setDrawX((byte) 5, 7, -7);
            setPartCount((byte) 5, 7);
            for (int i = 0; i < 7; i++) {
              setGridRow((byte) 5, i, 17, facesRight((byte) 5) ? cameraX + startX[i] : cameraX + 176 - startX[i], 168 - startY[i]);
            }
          } else if (getStep((byte) 5) < 17) {
            // Each part is placed at its start plus the full distance divided by 17 - step: a
            // sixteenth of the way at step 1, a ninth at step 8, and the whole way at step 16,
            // when the divisor is 1.
            int targetX = getPosX(getOppSlot((byte) 5));
            for (int i = 0; i < 7; i++) {
              setGridCell((byte) 5, i, 1,
                  facesRight((byte) 5) ? cameraX + startX[i] + (targetX - cameraX - startX[i]) / (17 - getStep((byte) 5))
                  : cameraX + 176 - startX[i] - (176 - startX[i] - targetX + cameraX) / (17 - getStep((byte) 5)));
              addGridCell((byte) 5, i, 2, -(finalY[i] - startY[i]) / 16);
              if (getStep((byte) 5) == 16) {
                setGridCell((byte) 5, i, 2, 168 - finalY[i]);
                setGridCell((byte) 5, i, 1, facesRight((byte) 5) ? targetX + finalX[i] : targetX - finalX[i]);
              }
            }
          } else if (getStep((byte) 5) < 34) {
            if (getStep((byte) 5) == 19) {
              setEffect(0, 0, oppOffsetX((byte) 5, -5), 128, !facesRight((byte) 5));
            } else if (getStep((byte) 5) == 20) {
              setEffect(1, 0, oppOffsetX((byte) 5, -7), 144, !facesRight((byte) 5));
              setEffect(2, 0, oppOffsetX((byte) 5, 6), 136, facesRight((byte) 5));
            } else if (getStep((byte) 5) == 22) {
              setEffect(3, 0, oppOffsetX((byte) 5, -8), 153, !facesRight((byte) 5));
              setEffect(4, 0, oppOffsetX((byte) 5, -3), 158, facesRight((byte) 5));
            } else if (getStep((byte) 5) == 25) {
              setEffect(5, 0, oppOffsetX((byte) 5, -10), 134, !facesRight((byte) 5));
              setEffect(6, 0, oppOffsetX((byte) 5, 6), 148, facesRight((byte) 5));
              setEffect(7, 0, oppOffsetX((byte) 5, 3), 127, facesRight((byte) 5));
            } else if (getStep((byte) 5) == 27) {
              setEffect(8, 0, oppOffsetX((byte) 5, -8), 133, !facesRight((byte) 5));
              setEffect(9, 0, oppOffsetX((byte) 5, 7), 143, facesRight((byte) 5));
            } else if (getStep((byte) 5) == 29) {
              setEffect(10, 0, oppOffsetX((byte) 5, -9), 136, !facesRight((byte) 5));
              setEffect(11, 0, oppOffsetX((byte) 5, 7), 158, facesRight((byte) 5));
            } else if (getStep((byte) 5) == 31) {
              setEffect(12, 0, oppOffsetX((byte) 5, -8), 129, !facesRight((byte) 5));
              setEffect(13, 0, oppOffsetX((byte) 5, 2), 143, facesRight((byte) 5));
              setEffect(14, 0, oppOffsetX((byte) 5, -6), 158, !facesRight((byte) 5));
            } else if (getStep((byte) 5) == 33) {
              setEffect(15, 0, oppOffsetX((byte) 5, -12), 128, !facesRight((byte) 5));
              setEffect(16, 0, oppOffsetX((byte) 5, 6), 138, facesRight((byte) 5));
              setEffect(17, 0, oppOffsetX((byte) 5, -9), 158, !facesRight((byte) 5));
            }
          } else if (getStep((byte) 5) == 34) {
            // Steps 34 to 44 blink the parts, and the opponent is hidden at step 38.
            setPartCount((byte) 5, 0);
          } else if (getStep((byte) 5) == 35) {
            setPartCount((byte) 5, 7);
          } else if (getStep((byte) 5) == 38) {
            setPartCount((byte) 5, 0);
            shiftY(getOppSlot((byte) 5), 300);
          } else if (getStep((byte) 5) == 39) {
            setPartCount((byte) 5, 7);
          } else if (getStep((byte) 5) == 41) {
            setPartCount((byte) 5, 0);
          } else if (getStep((byte) 5) == 42) {
            setPartCount((byte) 5, 7);
          } else if (getStep((byte) 5) == 44) {
            setPartCount((byte) 5, 0);
          } else if (getStep((byte) 5) == 49) {
            setSpriteIndex((byte) 5, 0);
            playMusic((byte) 1);
          } else if (getStep((byte) 5) > 49) {
            if (getStep((byte) 5) < 60) {
              // Steps 50-59 lift slot 5 by 4 per step, 40 in total. The ±1 below alternates
              // every three steps on top of that and runs until step 83.
              shiftY((byte) 5, -4);
            }
            if (getStep((byte) 5) % 6 < 3) {
              setSpriteIndex((byte) 5, 0);
              shiftY((byte) 5, 1);
            } else {
              setSpriteIndex((byte) 5, 1);
              shiftY((byte) 5, -1);
            }
            applyFrameOffset((byte) 5, getSpriteIndex((byte) 5));
          }
          holdDrawX((byte) 5);
          incStep((byte) 5);
          break;
        }
        setSpriteIndex((byte) 5, 0);
        setFighterState((byte) 5, (byte) 0);
        advanceAfterRound();
        break;
      case 6:
        if (getStep((byte) 6) < 71) {
          // Twenty parts appear around the opponent at step 5, close in a sixth of the way per
          // step on steps 6 to 11, and snap to their final offsets at step 12.
          int[] startX = {30, 89, 120, 72, 44, 22, 77, 96, 60, 10, 110, 100, 60, 54, 40, 102, 12, 30, 82, 66};
          int[] startY = {130, 132, 120, 94, 84, 40, 60, 48, 30, 84, 76, 40, 60, 56, 24, 72, 98, 52, 102, 66};
          int[] finalX = {-16, 9, -8, 0, 14, -10, 2, -8, 6, 12, -14, 6, -4, -15, 16, 0, 12, -4, -8, 14};
          int[] finalY = {43, 57, 19, 56, 55, 52, 50, 46, 40, 38, 34, 32, 28, 26, 22, 16, 12, 8, 4, 7};
          // targetX is read on every step, so the positions set at steps 5 and 12 follow the
          // opponent's current draw x.
          int targetX = getDrawX(getOppSlot((byte) 6));
          if (getStep((byte) 6) == 0) {
            setSpriteIndex((byte) 6, 10);
            setSpriteIndex(getOppSlot((byte) 6), 4);
            setFighterState(getOppSlot((byte) 6), (byte) 13);
          } else if (getStep((byte) 6) < 5) {
            // Steps 1-4 lift slot 6 by 28 in total before the parts appear at step 5.
            shiftY((byte) 6, -7);
          } else if (getStep((byte) 6) == 5) {
            setPartCount((byte) 6, 20);
            for (int i1 = 0; i1 < 20; i1++) {
              setGridCell((byte) 6, i1, 2, 168 - startY[i1]);
              setGridCell((byte) 6, i1, 1, facesRight((byte) 6) ? targetX - startX[i1] : targetX + startX[i1]);
              if (i1 % 2 == 0) {
                setGridCell((byte) 6, i1, 0, 12);
              } else {
                setGridCell((byte) 6, i1, 0, 11);
              }
            }
          } else if (getStep((byte) 6) < 28) {
            for (int i1 = 0; i1 < 20; i1++) {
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
                if (facesRight((byte) 6)) {
                  addGridCell((byte) 6, i1, 1, (startX[i1] - finalX[i1]) / 6);
                } else {
                  addGridCell((byte) 6, i1, 1, -(startX[i1] - finalX[i1]) / 6);
                }
                addGridCell((byte) 6, i1, 2, (startY[i1] - finalY[i1]) / 6);
              }
            }
            if (getStep((byte) 6) == 12) {
              setEffect(0, 0, oppOffsetX((byte) 6, -8), 138, !facesRight((byte) 6));
              for (int i1 = 0; i1 < 20; i1++) {
                setGridCell((byte) 6, i1, 1, facesRight((byte) 6) ? targetX - finalX[i1] : targetX + finalX[i1]);
                setGridCell((byte) 6, i1, 2, 168 - finalY[i1]);
              }
            } else if (getStep((byte) 6) == 13) {
              setEffect(1, 0, oppOffsetX((byte) 6, -10), 128, !facesRight((byte) 6));
              setEffect(2, 0, oppOffsetX((byte) 6, 5), 113, facesRight((byte) 6));
            } else if (getStep((byte) 6) == 15) {
              setEffect(3, 0, oppOffsetX((byte) 6, -6), 138, !facesRight((byte) 6));
              setEffect(4, 0, oppOffsetX((byte) 6, 9), 123, facesRight((byte) 6));
            } else if (getStep((byte) 6) == 16) {
              setEffect(5, 0, oppOffsetX((byte) 6, -9), 161, !facesRight((byte) 6));
            } else if (getStep((byte) 6) == 17) {
              setEffect(6, 0, oppOffsetX((byte) 6, 9), 128, facesRight((byte) 6));
            } else if (getStep((byte) 6) == 19) {
              setEffect(7, 0, oppOffsetX((byte) 6, -6), 148, !facesRight((byte) 6));
              setEffect(8, 0, oppOffsetX((byte) 6, 9), 118, facesRight((byte) 6));
              setEffect(9, 0, oppOffsetX((byte) 6, 0), 135, !facesRight((byte) 6));
            } else if (getStep((byte) 6) == 21) {
              setEffect(10, 0, oppOffsetX((byte) 6, -9), 119, !facesRight((byte) 6));
            } else if (getStep((byte) 6) == 23) {
              setEffect(11, 0, oppOffsetX((byte) 6, 7), 154, facesRight((byte) 6));
              setEffect(12, 0, oppOffsetX((byte) 6, -18), 136, !facesRight((byte) 6));
            } else if (getStep((byte) 6) == 24) {
              setEffect(13, 0, oppOffsetX((byte) 6, 12), 131, facesRight((byte) 6));
              setEffect(14, 0, oppOffsetX((byte) 6, -6), 121, !facesRight((byte) 6));
            }
          } else if (getStep((byte) 6) == 28) {
            // Step 28 hides the opponent, and steps 28 to 36 blink the parts.
            setPartCount((byte) 6, 0);
            shiftY(getOppSlot((byte) 6), 300);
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
        setFighterState((byte) 6, (byte) 0);
        advanceAfterRound();
        break;
      default:
        break;
    }
  }

  /**
   * Writes three groups of parts after part 0, with images 24, 16 and 12, placed from part 0's x
   * and the ground row, and sets the count to all of them plus part 0; step 16's call gives 5 + 5
   * + 5 + 1 = 16 parts.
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
  
  void updateGuard(byte slot) {

    // Guarding shows frame 5; character 5 also places part 2 at 28 ahead on row 138.
    setSpriteIndex(slot, 5);
    if (slot == 5) {
      setGridRow((byte) 5, 0, 2, aheadX(slot, 28), 138);
    }
  }
  
  /**
   * Each hit test compares one fighter's attack box (setHitBox or setPartHitBox) with the opponent's
   * body box from setHurtBox. playerHitLanded and enemyHitLanded latch, so a contact registers once until they
   * are reset.
   */
  void checkCollisions() {
    // A fighter in state 11 with reaction 2 or 4 loses its body box, so it cannot be hit
    // in that state.
    if ((playerReaction == 2 || playerReaction == 4) && playerState == 11) {
      clearHurtBox(playerChar);
    }
    if ((enemyReaction == 2 || enemyReaction == 4) && enemyState == 11) {
      clearHurtBox(enemyChar);
    }
    
    if (overlaps(playerAttackLeft,playerAttackRight,playerAttackTop,playerAttackBottom, enemyAttackLeft,enemyAttackRight,enemyAttackTop, enemyAttackBottom)) {
    }
    
    if (overlaps(playerAttackLeft,playerAttackRight,playerAttackTop,playerAttackBottom, enemyBodyLeft, enemyBodyRight ,enemyBodyTop,enemyBodyBottom) &&!playerHitLanded) {
      playerHitLanded=true;
      enemyHitPending = true;
      // In state 10, updateEnemyHurt increments enemyGuardHits for each contact absorbed. Once it exceeds 4,
      // the sixth contact switches to state 20 and clears the latch, so updateEnemyHurt skips it.
      if (enemyState==10&&enemyGuardHits>4) {
        pushBack(playerChar);
        flashStage=0;
        enemyDisabledTick=0;
        enemyGuardHits=0;
        enemyStep=0;
        enemyState=20;
        enemyHitPending= false;
      } else if (enemyState!=10||(playerAttackReaction==3&&playerState!=8&&(playerChar!=4||playerState!=7))) {
        if (battleMode!=1&&enemyReaction!=3) {
          // Damage equals the hitDamage given to setAttackEffect. Unlike the mirrored test
          // below, battleMode 1 also skips it.
          enemyHealth-=playerHitDamage;
        }
        // A second hit on an enemy already knocked (reaction 1 in state 11) becomes a knockback,
        // reaction 2; a jumping enemy, or character 3 in state 6, also gets reaction 2 unless the
        // attack holds.
        if (enemyReaction==1&&enemyState==11&&playerAttackReaction!=3) {
          enemyReaction=2;
        }else if ((enemyState!=1&&(enemyChar!=3||enemyState!=6))||playerAttackReaction==3) {
          enemyReaction=playerAttackReaction;
        }else {
          enemyReaction=2;
        }
        // The enemy's own parts vanish on being hit unless a detached projectile is out.
        if (!enemyPartsDetached) {
        enemyPartCount = 0; }
        enemyState = 11;
        enemyStep = 0;
        enemyGuardHits = 0;
        
      }
    }

    if (overlaps(enemyAttackLeft,enemyAttackRight,enemyAttackTop, enemyAttackBottom, playerBodyLeft, playerBodyRight,playerBodyTop, playerBodyBottom) && !enemyHitLanded) {
        enemyHitLanded = true;
        playerHitPending = true;
      
      if (playerState==10&&playerGuardHits>4) {
        pushBack(enemyChar);
        flashStage=0;
        playerDisabledTick=0;
        playerGuardHits=0;
        playerStep=0;
        playerState=20;
        playerHitPending=false;
      } else if (playerState!=10||(enemyAttackReaction==3&&enemyState!=8&&(enemyChar!=4||enemyState!=7))){
      if (playerReaction != 3) {
        playerHealth-=enemyHitDamage;
      }
      if (playerState==11&&playerReaction==1&&enemyAttackReaction!=3) {
        playerReaction=2;
      }else if ((playerState!=1&&(playerChar!=3||playerState!=6))||enemyAttackReaction==3) {
        playerReaction=enemyAttackReaction;
      }else {
        playerReaction=2;
      }
      if (!playerPartsDetached) {
        playerPartCount = 0; }
      playerState = 11;
      playerStep = 0;
      playerGuardHits = 0;
      }
    }
  }
  
  void updateEnemyHurt() {
    // Runs for a contact latched in checkCollisions that did not become a hit. The effect goes 8
    // px ahead of enemyChar in its facing and 18 px above its row, and the fighter is pushed back.
    if ((enemyState == 10) && enemyHitPending&&((enemyReaction!=3)||(playerState==8))) {
      flashStage=0;
      updateFacing();

      if (enemyFacingRight) {
        flashX = getDrawX(enemyChar) +8  - cameraX;
      } else {
        flashX = getDrawX(enemyChar) -8 - cameraX;
      }
      flashY = getPosY(enemyChar) - 18;

        enemyHitPending = false;
        
        pushBack(enemyChar);
        enemyGuardHits++;
    }
    // While the player runs a finisher (state 9) the enemy's hurt script pauses, so the enemy
    // keeps the pose the finisher gives it.
    if (enemyState == 11 && (playerState != 9)) {
      if (enemyHitPending&&(enemyReaction!=3)) {
        enemyHitPending = false;
        // Order matters: the effect is placed at the overlap midpoint and recorded, then
        // centerHitSpark may replace it when both fighters were hit together.
        markHit(playerChar);
        setEffect(0, 0, flashX + cameraX, flashY, enemyFacingRight);
        centerHitSpark();
        enemyStep = 0;
      }
      enemyGuardHits = 0;
      // Checked after the hit from checkCollisions; health at or below zero forces reaction 4.
      if (enemyHealth <= 0) {
        enemyReaction = 4;
      }
      clearAttackLanded(enemyChar);
      // stepReaction advances the reaction chosen in checkCollisions by one tick.
      stepReaction(enemyChar);
    }
  }

  void updatePlayerHurt() {
    if ((playerState == 10 && playerHitPending)&&((playerReaction!=3)||(enemyState==8))) {
      flashStage=0;
      updateFacing();
      if (playerFacingRight) {
        flashX = getDrawX(playerChar) +8 - cameraX;
      } else {
        flashX = getDrawX(playerChar)-8 - cameraX;
      }
      flashY = getPosY(playerChar) - 18;
      
        playerHitPending = false;
        pushBack(playerChar);
        playerGuardHits++;
    }
    if (playerState == 11&& (enemyState != 9)) {
      if (playerHitPending&&(playerReaction!=3)) {
        playerHitPending = false;
        
        markHit(enemyChar);
        setEffect(0, 0, flashX + cameraX, flashY, playerFacingRight);
        centerHitSpark();
        playerStep = 0;
      }
      playerGuardHits = 0;
      if (playerHealth <= 0) {
        playerReaction = 4;
      }
      clearAttackLanded(playerChar);
      stepReaction(playerChar);
    }
  }

  /**
   * Acts only when both fighters are in state 11. The effect moves to the midpoint between them,
   * and zeroing effectCount drops the record setEffect just wrote. Example: playerX 100, enemyX 160 and
   * cameraX 40 give 100 + 30 - 40 = 90; y is the midpoint minus 25.
   */
  void centerHitSpark() {
    if ((playerState == 11) && (enemyState == 11)) {
      
      
      effectCount = 0;
      hitStarPending = true;
       
      flashX= (playerX<enemyX?playerX:enemyX)+Math.abs(playerX-enemyX)/2-cameraX;
      flashY=(playerY<enemyY?playerY:enemyY)+Math.abs(playerY-enemyY)/2-25;
      
    }
  }
  
  // At the stage edge the other fighter is pushed back instead of this one.
  void pushBack(byte slot) {
    
    // Either parts-detached flag skips the edge push and falls through to moving the slot itself.
    if (((getPosX(slot) <= -166 && facesRight(slot)) || (getPosX(slot) >= 342 && !facesRight(slot)))
       && !playerPartsDetached && !enemyPartsDetached) {
      
       if (facesRight(getOppSlot(slot))) {
          moveFighter(getOppSlot(slot), -8);
        } else {
          moveFighter(getOppSlot(slot), 8);
        }
      } else if (getReaction(getOppSlot(slot)) != 3) {
          addFacingX(slot, -8, 8);
      }

  }
  
  /**
   * While the opponent is still mid-move, the slot takes the reaction the opponent's attack deals as its
   * reaction (enemyAttackReaction for playerChar, playerAttackReaction otherwise).
   */
  void adoptOppReaction(byte slot) {
    if (isActive(getOppSlot(slot))) {
      byte next = (playerChar == slot) ? enemyAttackReaction : playerAttackReaction;
      if (playerChar == slot) {
        playerReaction = next;
      } else {
        enemyReaction = next;
      }
    }
  }
  void setPosY(byte slot, int y) {
    if (slot == playerChar) {
      playerY = y;
    } else {
      enemyY = y;
    }
  }
  /**
   * Clears the hit counter of the other fighter's combo, so a slot that finishes a move or a
   * reaction ends the combo against it.
   */
  void endComboOn(byte slot) {
    if (slot == playerChar) {
      enemyComboHits = 0;
    } else {
      playerComboHits = 0;
    }
  }
  
  void stepReaction(byte slot) {
    if (playerChar == slot) {
      // The hurt fighter's parts are cleared on every reaction tick.
      playerPartCount  = 0;
    } else {
      enemyPartCount  = 0;
    }
    switch (getReaction(slot)) {
    case 0:
      // Flinch: frame 4 for steps 0 to 3 with one push back at step 0, then idle again on step 4.
      if (getStep(slot) < 4) {
        if (getStep(slot) == 0) {
          setSpriteIndex(slot, 4);
          pushBack(slot);
        }
        // Character 4 also sets an attack reaction of -10 with 10 damage while it flinches.
        if (slot == 4) {
          setAttackEffect((byte) 4, (byte) -10, 10);
          holdDrawX((byte) 4);
        }
      } else {
        adoptOppReaction(slot);
        setFighterState(slot, (byte) 0);
        endComboOn(slot);
        setSpriteIndex(slot, 0);
        applyFrameOffset(slot, 0);
      }
      clearHitBox(slot);
      incStep(slot);

      break;

    case 1:
      // stepKnockback keeps the step at 1 while in the air, so steps 2 and 3 count from landing: a 6 px
      // bounce to 162, then ground at 168. Step 6 ends the move.
      if (!stepKnockback(slot, -24, 3)) {
        if (getStep(slot) == 2) {
          setPosY(slot, 162);
        } else if (getStep(slot) == 3) {
          setPosY(slot, 168);
        } else if (getStep(slot) == 6) {
          adoptOppReaction(slot);
          setFighterState(slot, (byte) 0);
          endComboOn(slot);
        }
        incStep(slot);
      }
      clearHitBox(slot);
      break;
    case 2:
      // Reaction 2 is a lower but longer knockback: 18 up at the start and 6 back per airborne
      // tick.
      if (!stepKnockback(slot, -18, 6)) {
        if (getStep(slot) == 2) {
          setPosY(slot, 162);
        } else if (getStep(slot) == 3) {
          setPosY(slot, 168);
        } else if (getStep(slot) == 6) {
          adoptOppReaction(slot);
          setFighterState(slot, (byte) 0);
          endComboOn(slot);
        }
        incStep(slot);
      }
      clearHitBox(slot);
      break;
    case 3:
      // Held: frame 6 while a character 0 or 1 is in state 7, otherwise frame 4; the held fighter
      // faces its holder and returns to idle once the holder stops being active.
      if ((((playerChar == 0 || playerChar == 1) && playerState == 7)) || (((enemyChar == 0 || enemyChar == 1) && enemyState == 7))) {
        setSpriteIndex(slot, 6);
      } else {
        setSpriteIndex(slot, 4);
      }
      
      if (slot == playerChar) {
        playerFacingRight = !enemyFacingRight;
      } else {
        enemyFacingRight = !playerFacingRight;

      }
      if (!((playerChar == 4 && playerState == 7) || (enemyChar == 4 && enemyState == 7))) {
        setPosY(slot, 168);
      }
      if (playerChar == slot && !isActive(enemyChar)) {
        playerState = 0;
        endComboOn(slot);
      }
      if (enemyChar == slot && !isActive(playerChar)) {
        enemyState = 0;
        endComboOn(slot);

      }
      clearHitBox(slot);
      break;
    case 4:
      // Knockout: a higher arc and two bounces at rows 156 and 160 before it stays down; the body
      // box is cleared so it cannot be hit again.
      if (!stepKnockback(slot, -24, 6)) {
        if (getStep(slot) == 2) {
          setPosY(slot, 156);
        } else if (getStep(slot) == 3) {
          setPosY(slot, 168);
        } else if (getStep(slot) == 4) {
          setPosY(slot, 160);
        } else if (getStep(slot) == 5) {
          setPosY(slot, 168);
          endComboOn(slot);
        }
        incStep(slot);
      }
      clearHitBox(slot);

      clearHurtBox(slot);
      try {
        // Sleeping 160 ms on the game thread stretches each knockout tick, slowing the fall.
        Thread.sleep(160);
      } catch (Exception ex) {
      }
      break;
    }
  }
  
  byte getReaction(byte slot) {
    return (playerChar == slot) ? playerReaction : enemyReaction;
  }
  void setAttackEffect(byte slot, byte attackReaction, int hitDamage) {
    if (playerChar == slot) {
      playerHitDamage  = hitDamage;
      playerAttackReaction = attackReaction;
    } else {
      enemyHitDamage= hitDamage;
      enemyAttackReaction = attackReaction;
    }
  }
   /**
    * Step 0 starts the jump once: it sets speed i, lifts 6 px and moves the step to 1. The y speed
    * grows by 6 per call. Frame 4 shows while the y speed is negative, frame 6 once falling. Returns
    * false only after landing, with the row snapped to 168.
    */
   boolean stepKnockback(byte slot, int i, int i1) {
    if (getStep(slot)==0) {
      setYSpeed(slot,i);
      shiftY(slot, -6);
         gotoStep(slot, 1); 
    }
    if (getYSpeed(slot) < 0) {
      setSpriteIndex(slot, 4);
    } else {
      setSpriteIndex(slot, 6);
    }
    shiftY(slot, getYSpeed(slot));
    addYSpeed(slot, 6);
    if (getPosY(slot) >= 168) {setPosY(slot,168);
      return false;
    }
    addFacingX(slot, -i1, i1);
    return true;
  }
  /**
   * Hits count only while the opponent is in state 11, so blocked contacts do not add to the
   * combo.
   */
  void addComboHits(byte slot, int i) {
    if ((playerChar == slot) && enemyState == 11) {
      playerComboHits += i;
    }
    if (enemyChar == slot && playerState
         == 11) {
      enemyComboHits += i;
    }
  }
  
  /**
   * Horizontal midpoint of the overlap between this slot's attack box and the opponent's body box.
   * Example: attack 10..40 and body 30..60 give 30 + (40 - 30) / 2 = 35.
   */
  int getCenterX(byte slot) {
    int i;
    int i1;
    if (playerChar == slot) {
      if (playerFacingRight) {
        i =((playerAttackLeft > enemyBodyLeft)?playerAttackLeft:enemyBodyLeft);
        i1 =((playerAttackRight < enemyBodyRight)?playerAttackRight:enemyBodyRight);
      } else {
        i =((enemyBodyLeft > playerAttackLeft)?enemyBodyLeft:playerAttackLeft);
        i1 = ((enemyBodyRight < playerAttackRight)?enemyBodyRight:playerAttackRight);
      }
    } else if (enemyFacingRight) {
      i =((enemyAttackLeft > playerBodyLeft)?enemyAttackLeft:playerBodyLeft);
        i1 = ((enemyAttackRight < playerBodyRight)?enemyAttackRight:playerBodyRight);
    } else {
      i = ((playerBodyLeft > enemyAttackLeft)?playerBodyLeft:enemyAttackLeft);

        i1 = ((playerBodyRight < enemyAttackRight)?playerBodyRight:enemyAttackRight);
    }
        return i+(i1-i)/2;
  }
  int getCenterY(byte slot) {
    int i;
    int i1;
    if (playerChar == slot) {
      i=((enemyBodyTop > playerAttackTop)?enemyBodyTop:playerAttackTop);
      i1 = ((playerAttackBottom < enemyBodyBottom)?playerAttackBottom:enemyBodyBottom);
    } else {
      i = ((playerBodyTop > enemyAttackTop)?playerBodyTop:enemyAttackTop);

        i1 =((enemyAttackBottom < playerBodyBottom)?enemyAttackBottom:playerBodyBottom);

    }
    return i+(i1-i)/2;
  }
  
  /**
   * The x of the opponent moved by offset against its facing: with the opponent at 120 facing
   * right, offset -5 gives 125.
   */
  int oppOffsetX(byte slot, int offset) {
    if (playerChar == slot) {
      if (enemyFacingRight) {
        return enemyX - offset;
      } else {
        return enemyX + offset;
      }
    } else if (playerFacingRight) {
      return playerX - offset;
    } else {
      return playerX + offset;
    }
  }
  int oppHurtTop(byte slot) {
    return (playerChar == slot) ? enemyBodyTop : playerBodyTop;
  }
  void setComboStep(byte slot, int nextStep) {
    if (playerChar == slot) {
      playerComboStep  = nextStep;
    } else {
      enemyComboStep  = nextStep;
    }
  }
  void resetComboTimer(byte slot) {
    if (playerChar == slot) {
      playerComboTimer  = 0;
    } else {
      enemyComboTimer  = 0;
    }
  }
  /**
   * Every move ends here: parts, latch and box cleared, frame 1, idle state, and the other
   * fighter's combo counter reset.
   */
  void endMove(byte slot) {
    setPartCount(slot, 0);
    clearAttackLanded(slot);
    clearHitBox(slot);
    setSpriteIndex(slot, 1);
    setFighterState(slot, (byte) 0);
    endComboOn(slot);
  }
  int getStep(byte slot) {
    return (playerChar == slot) ? playerStep : enemyStep;
  }
  void incStep(byte slot) {
    if (playerChar== slot) {
      playerStep++;
    } else {
      enemyStep++;
    }
  }
  void gotoStep(byte slot, int newStep) {
    if (playerChar== slot) {
      playerStep=newStep;
    } else {
      enemyStep =newStep;
    }
  }
  /**
   * Offsets are measured forward from the base x, so facing left gives left = x - i1 and right = x
   * - i. With x 100, a 9..43 box spans 109..143 facing right or 57..91 facing left.
   */
  void setHitBox(byte slot, int i, int i1, int i2, int i3) {
    if (playerChar == slot) {
      if (facesRight(slot)) {
        playerAttackLeft = playerX +i;
        playerAttackRight = playerX + i1;
      } else {
        playerAttackLeft = playerX - i1;
        playerAttackRight = playerX - i;
      }
      playerAttackTop = playerY +i2;
      playerAttackBottom = playerY +i3;
    } else {
      if (facesRight(slot)) {
        enemyAttackLeft = enemyX + i;
        enemyAttackRight = enemyX+ i1;
      } else {
        enemyAttackLeft = enemyX - i1;
        enemyAttackRight = enemyX - i;
      }
      enemyAttackTop = enemyY +i2;
      enemyAttackBottom = enemyY +i3;
    }
  }
  /**
   * index -1 takes the four values as absolute coordinates, only swapping left and right when
   * facing left; otherwise they are relative to part row index and the horizontal pair is mirrored
   * around the part's x.
   */
  void setPartHitBox(byte slot, int index, int left, int right, int top, int bottom) {
    if (index == -1) {
      if (playerChar == slot) {
        if (playerFacingRight) {
          playerAttackLeft = left;
          playerAttackRight = right;
        } else {
          playerAttackLeft = right;
          playerAttackRight = left;
        }
        playerAttackTop = top;
        playerAttackBottom = bottom;
      } else {
        if (enemyFacingRight) {
          enemyAttackLeft  = left;
          enemyAttackRight = right;
        } else {
          enemyAttackLeft = right;
          enemyAttackRight = left;
        }
        enemyAttackTop = top;
        enemyAttackBottom = bottom;
      }
    } else {
      if (playerChar == slot) {
        if (playerFacingRight) {
          playerAttackLeft = getGridCell(slot, index, 1) + left;
          playerAttackRight = getGridCell(slot, index, 1) + right;
        } else {
          playerAttackLeft = getGridCell(slot, index, 1) - right;
          playerAttackRight = getGridCell(slot, index, 1) - left;
        }
        playerAttackTop = getGridCell(slot, index, 2) + top;
        playerAttackBottom = getGridCell(slot, index, 2) + bottom;
      } else {
        if (enemyFacingRight) {

          enemyAttackLeft = getGridCell(slot, index, 1) + left;
          enemyAttackRight = getGridCell(slot, index, 1) + right;
        } else {
          enemyAttackLeft = getGridCell(slot, index, 1) - right;
          enemyAttackRight = getGridCell(slot, index, 1) - left;
        }
        enemyAttackTop = getGridCell(slot, index, 2) + top;
        enemyAttackBottom = getGridCell(slot, index, 2) + bottom;
      }
    }
  }
  /**
   * Parks the box as a point, at -600 for the player and 600 for the enemy, where the strict
   * overlaps test fails against any box that does not reach past it.
   */
  void clearHitBox(byte slot) {
    if (playerChar == slot) {
      playerAttackLeft= -600;
      playerAttackRight = -600;
      playerAttackTop =-600;
      playerAttackBottom = -600;
    } else {
      enemyAttackLeft=600;
      enemyAttackRight= 600;
      enemyAttackTop= 600;
      enemyAttackBottom= 600;
    }
  }
  void setHurtBox(byte slot, int i, int i1, int i2, int i3) {
    if (playerChar == slot) {
      if (facesRight(slot)) {
          playerBodyLeft = playerX +i;
          playerBodyRight = playerX +i1;
      } else {
        playerBodyLeft = playerX - i1;
        playerBodyRight = playerX - i;
      }
      playerBodyTop = playerY +i2;
      playerBodyBottom = playerY +i3;
    } else {
      if (facesRight(slot)) {
        enemyBodyLeft = enemyX +i;
        enemyBodyRight = enemyX +i1;
      } else {
        enemyBodyLeft=enemyX - i1;
        enemyBodyRight = enemyX - i;
      }
      enemyBodyTop = enemyY +i2;
      enemyBodyBottom = enemyY +i3;
    }
  }
  void clearHurtBox(byte slot) {
    if (playerChar == slot) {
      playerBodyLeft = -600;
      playerBodyRight = -600;
      playerBodyTop = 600;
      playerBodyBottom = 600;
    } else {
      enemyBodyLeft = 600;
      enemyBodyRight = 600;
      enemyBodyTop = -600;
      enemyBodyBottom = -600;
    }
  }
  
  /**
   * Entries are {left, right, top, bottom} offsets, indexed by slot (0–6) and getSpriteIndex(slot). Some
   * entries are empty and rows differ in length, so getSpriteIndex must select a non-empty entry in
   * range, or reading [0] throws ArrayIndexOutOfBoundsException.
   */
  void updateHurtBox(byte slot) {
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
    setHurtBox(slot, parts[slot][getSpriteIndex(slot)][0], 
        parts[slot][getSpriteIndex(slot)][1], parts[slot][getSpriteIndex(slot)][2], 
        parts[slot][getSpriteIndex(slot)][3]);
  }
  
  void setPartsDetached(byte slot,boolean isDetached) {
    if (playerChar == slot) {
      playerPartsDetached  = isDetached;
    } else {
      enemyPartsDetached  = isDetached;
    }
  }
  /**
   * Strict comparisons: boxes that only touch, such as 0..10 against 10..20, do not count as
   * overlapping.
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
   * Active means mid-move: idle, hurt, guarding, guard-broken and the first five steps of a jump
   * count as inactive.
   */
  boolean isActive(byte index) {
    if (playerChar == index) {
      return !(playerState == 0 || (playerState == 11) || (playerState == 20) || (playerState == 10) || (playerState == 1 && (playerStep < 5)));
    } else {
      return !(enemyState == 0 || (enemyState == 11) || (enemyState == 20) || (enemyState == 10) || (enemyState == 1 && (enemyStep < 5)));
    }
  }
  /**
   * With battleStage 1, roundTimeTick counts 0..12, so roundTime drops by one every 13 calls. At zero it
   * clamps and rechecks each call; the banner waits until neither fighter is active.
   */
  void updateTimer() {
    if (battleStage== 1) {
      if (roundTimeTick < 12) {
        roundTimeTick += 1;
      } else {
        roundTime -= 1;
        roundTimeTick = 0;
      }
    }
    if (roundTime <= 0) {
      clearMoveRequests();
      playerMoveRight = false;
      playerMoveLeft = false;
      roundTime  = 0;
      if (!isActive(playerChar) && !isActive(enemyChar)) {
        bannerText = "Time's up";
        isTextShown = true;
        startRoundEnd();
      }
    }
  }
  /**
   * Converts the world x to screen x for the star; y stays a world row, which is also the screen
   * row since fighters are drawn without a vertical camera offset.
   */
  void markHitAt(byte slot, int x, int y) {
    flashX = x - cameraX;
    flashY = y;
    registerHit(slot);
  }
  void markHit(byte slot) {
    // The star goes to the centre of the overlap between the attack box and the opponent's body
    // box.
    flashX = getCenterX(slot) - cameraX;

    flashY = getCenterY(slot);
    registerHit(slot);
  }
  /**
   * Counts the hit for the attacker and starts the hit star and the red flash. The fighter being hit
   * gains half of what the attacker's hit takes off, rounded down (10 gives 5, 5 gives 2), or a flat
   * 2 when the attacker is in state 8 and is not character 2.
   */
  void registerHit(byte slot) {
    addComboHits(slot, 1);
    hitStarPending = true;
    startFlash(0xFF0000);
    if (enemyState == 11) {
      if ((playerState == 8) && (playerChar != 2)) {
        enemyEnergy += 2;
      } else {
        enemyEnergy += playerHitDamage / 2;
      }
    }
    if (playerState == 11) {
      if ((enemyState
           == 8) && (enemyChar != 2)) {
        playerEnergy += 2;
      } else {
        playerEnergy += enemyHitDamage / 2;
      }
    }
  }
  
  /**
   * Callers pass an absolute x, so column 1 ends up in screen coordinates. A true flag stores 0,
   * false stores 1, and effectCount becomes index + 1.
   */
  void setEffect(int index, int first, int second, int third, boolean flag) {
    effectCount = index + 1;
    effectList[index][0] = first;
    effectList[index][1] = second - cameraX;
    effectList[index][2] = third;
    if (flag) {
      effectList[index][3] = 0;
    } else {
      effectList[index][3] = 1;
    }
  }
  
  /**
   * Starts the black flash and the shrinking circle 26 rows above y; drawHud ends the flash after
   * the circle's last frame.
   */
  void showSuperFlash(int x, int y) {
    
    closingCircleShown = true;
    startFlash(0);
    circleFrame= 0;

    circleX = x - cameraX;
    circleY = y - 26;
  }
  
  /**
   * Starts the two-frame burst circle; unlike showSuperFlash it starts no screen flash.
   */
  void showSkillFlash(int x, int y) {
    burstCircleShown= true;
    circleFrame= 0;

    circleX= x - cameraX;
    circleY = y - 26;
  }
  
  /**
   * Maps the number keys and the matching negative codes to the Canvas game actions FIRE, LEFT,
   * RIGHT, UP and DOWN (8, 2, 5, 1, 6); other keys come back unchanged, so digit codes such as 55
   * stay as they are.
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
   * Keys act on the screen shown now; most screens only react to -6 and the soft keys -7 and -11.
   */
  public void keyPressed(int key) {
    switch (currentScreen) {
  case 1:
    handleMenuKey(key);
    break;
  case 2:
    if (battleMode==30) {
      handleTrainingKey(key);
  
    } else {
      if (battleStage==1) {
        handleAttackKey(key);
      
    }
    // -6 opens the pause menu at its first entry and -7 the hold screen; both write currentScreen
    // directly, so the battle state is kept as it was.
    if (key == -6) {
     
      menuIndex = 0;
      currentScreen=14;
    }
    if (key == -7)
      currentScreen =21;
    }
    // Code input is read only while battleStage is 2 and screenTick is 21..49, once the tick at 20 has made the code.
    if (battleStage == 2 && screenTick<50&&screenTick>20) {
      checkSecretCode(key);
    }
    break;
  case 5:
    handleSelectKey(key);
    break;
  case 6:
    
    // Any key raises screenTick to at least 30.
    if (screenTick < 30) {
      screenTick = 30;
   } 
    break;   
  case 7:
    resetGame();
    break;
  case 8:
    closeStoryText();
    break;
  case 9:
    handleGameOverKey(key);
    break;
  case 10:
   if (isSoftKey(key))
    resetGame();
    break;
  case 14:
    handlePauseKey(key);
    break;
  case 15:
    if (isSoftKey(key)) {
      resetGame();
    }
    break;
  case 21:
    // The soft key returns straight to the fight with its state unchanged.
    if (isSoftKey(key))
    currentScreen = 2;
    break;
  case 30:
    handleHelpKey(key);
    break;
  }
  }
  
  /**
   * Any release stops the player walking and ends held-key lessons.
   */
  protected void keyReleased(int key) {
    keyHeld = false;
    playerMoveLeft= false;
    playerMoveRight = false;
  }

/**
 * 游戏主画布类，负责游戏逻辑、渲染和输入处理。
 */
    void handleTrainingKey(int key) {
        // matched records whether the key is the one the current lesson asks for.
        int matched = 0;
        keyHeld = true;
        currentKey = key;
        // 训练时只有当前步骤要求的按键才会触发动作
        switch (lessonStep) {
            case 2:
                // FIRE comes from key 5 or code -5 for the combo lesson; 55, 56, 57 and 48 are the
                // codes of keys 7, 8, 9 and 0.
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
            nextLesson();
        } else if (isSoftKey(key)) {
            if (enemiesDefeated == 0) {
                showStory();
            } else {
                openHelp();
            }
        }
        if (matched != 0) {
            // Only the lesson's own key reaches handleAttackKey, so other attacks cannot start
            // during a lesson.
            handleAttackKey(key);
        }
    }

    void handleMenuKey(int key) {
        if (key == -6) {
            // -6 confirms the current entry and the soft keys leave the game.
            activateMenuItem();
        } else if (isSoftKey(key)) {
            exitGame();
        } else {
            switch (mapKeyCode(key)) {
                case 2:
                    // Items 6 and 7 form a pair and only one is reachable: while soundOn the
                    // cursor skips 7, otherwise it skips 6. Moving up from 8 lands on 6, and from
                    // 7 with sound off it lands on 5.
                    if (menuIndex == 8 && soundOn) {
                        menuIndex -= 2;
                    } else if (menuIndex == 7 && !soundOn) {
                        menuIndex -= 2;
                    } else {
                        menuIndex--;
                    }
                    break;
                case 5:
                    if (menuIndex == 5 && !soundOn) {
                        menuIndex += 2;
                    } else if (menuIndex == 6 && soundOn) {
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
        // Wraps the cursor into 0..9: -1 becomes 9 and 10 becomes 0.
        menuIndex = (menuIndex + 10) % 10;
    }

    void activateMenuItem() {
        switch (menuIndex) {
            case 0:
                // Quick Play and Practice clear hoverIndex to -1 here; handleSelectKey sets the
                // opponent cursor from playerChoice + 1 once the player's pick is confirmed.
                openCharSelect();
                hoverIndex = -1;
                battleMode = 3;
                break;
            case 1:
                openCharSelect();
                battleMode = 0;
                break;
            case 2:
                openCharSelect();
                hoverIndex = -1;
                battleMode = 1;
                break;
            case 3:
                openCharSelect();
                battleMode = 2;
                break;
            case 4:
                openHelp();
                // Fixed pairing of player slot 6 against slot 0, the same pair handleHelpKey
                // sets when menuIndex is 4.
                playerChar = (byte) ((0) + 6);
                enemyChar = (byte) ((1) * 0);
                break;
            case 5:
                setScreen((byte) 10);
                break;
            // Selecting 6 turns sound off and moves the cursor onto 7, and 7 does the reverse, so
            // the cursor stays on the toggle after it flips.
            case 6:
                soundOn = false;
                menuIndex++;
                break;
            case 7:
                soundOn = true;
                menuIndex--;
                break;
            case 8:
                setScreen((byte) 15);
                break;
            case 9:
                exitGame();
                break;
            default:
                break;
        }
    }

    /**
     * The help menu opens on its first entry, Introduction, with no page text.
     */
    void openHelp() {
        setScreen((byte) 30);
        helpPage = -1;
        hintText = "";
    }

    void handleSelectKey(int key) {
        // UP or LEFT moves back and DOWN or RIGHT forward; the opponent cursor hops over the
        // player's character, so with playerChoice 3 and hoverIndex 4 a move back lands on 2.
        if (mapKeyCode(key) == 1 || mapKeyCode(key) == 2) {
            if (!(hovering)) {
                playerChoice--;
            } else {
                // 对手的选择跳过玩家已选的角色
                hoverIndex--;
                if ((hoverIndex + 7) % 7 == playerChoice) {
                    hoverIndex--;
                }
            }
        } else if (mapKeyCode(key) == 6 || mapKeyCode(key) == 5) {
            if (!(hovering)) {
                playerChoice++;
            } else {
                hoverIndex++;
                if ((hoverIndex + 7) % 7 == playerChoice) {
                    hoverIndex++;
                }
            }
        } else if (mapKeyCode(key) == 8 || key == -6) {
            switch (battleMode) {
                case 0:
                    onLeaveSelect();
                    enemiesDefeated = 0;
                    playerChar = (byte) playerChoice;
                    shuffleOpponents();
                    // enemiesDefeated was just set to 0, so the first opponent is enemyOrder[0].
                    enemyChar = enemyOrder[enemiesDefeated];
                    startTraining();
                    break;
                case 1:
                    // The first confirm locks the player's character and puts the opponent cursor
                    // on the next id, which can never equal playerChoice; the second confirm
                    // starts the fight.
                    if (!(hovering)) {
                        playerChar = (byte) playerChoice;
                        hovering = true;
                        hoverIndex = ((playerChoice + 1) % 7);
                        break;
                    }
                    enemiesDefeated = 0;
                    onLeaveSelect();
                    hovering = false;
                    enemyChar = (byte) hoverIndex;
                    setScreen((byte) 22);
                    resetMatch();
                    // Practice starts both fighters with full energy and goes straight to the
                    // fight stage without the round intro.
                    playerEnergy = 50;
                    enemyEnergy = 50;
                    bannerText = "";
                    isTextShown = false;
                    battleStage = 1;
                    break;
                case 2:
                    enemiesDefeated = 0;
                    onLeaveSelect();
                    playerChar = (byte) playerChoice;
                    shuffleOpponents();
                    // Limit mode's first opponent comes from the first four shuffled entries.
                    enemyChar = enemyOrder[Math.abs(random.nextInt() % 4)];
                    setScreen((byte) 6);
                    resetMatch();
                    break;
                case 3:
                    if (!(hovering)) {
                        playerChar = (byte) playerChoice;
                        hovering = true;
                        hoverIndex = ((playerChoice + 1) % 7);
                        break;
                    }
                    enemiesDefeated = 0;
                    onLeaveSelect();
                    hovering = false;
                    enemyChar = (byte) hoverIndex;
                    setScreen((byte) 6);
                    resetMatch();
                    bannerText = "";
                    break;
                default:
                    break;
            }
            screenTick = 0;
        } else if (isSoftKey(key)) {
            onLeaveSelect();
            resetGame();
        }
        // Both cursors wrap into 0..6.
        playerChoice = (playerChoice + 7) % 7;
        if (hovering) {
            hoverIndex = (hoverIndex + 7) % 7;
        }
    }

    void startTraining() {
        // Loads the stage through screen 22, whose update sees battleMode 30 and keeps battleStage
        // at 30.
        setScreen((byte) 22);

        resetMatch();

        battleMode = 30;
        battleStage = 0x1e; // 1e
        // nextLesson turns -1 into lesson 0 and resets energy and positions for it.
        lessonStep = -1;
        nextLesson();
        drawFighters = false;
        enemyReaction = (byte) 0x81;
        hintText = "";
    }

    void handleHelpKey(int key) {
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
                    playerChar = (byte) ((0) + 6);
                    enemyChar = (byte) ((1) * 0);
                    enemiesDefeated = 10;
                    startTraining();
                } else {
                    helpPage = 4;
                }
            } else if (helpPage == -1) {
                helpPage = 8;
            }
        }
        if (isSoftKey(key)) {
            // On pages below 2 the soft key leaves this screen; on later pages it returns to page
            // -1 through openHelp.
            if (helpPage < 2) {
                if (menuIndex == 4) {
                    releaseAllImages();
                    resetGame();
                } else {
                    currentScreen = 14;
                }
            } else {
                helpPage = -1;
                openHelp();
            }
        }
    }

    void handleGameOverKey(int key) {
        // Key -6 starts a fresh round and goes to screen 6 (versus).
        if (key == -6) {
            resetMatch();
            prepareRound();
            currentScreen = 6;
        }
        if (isSoftKey(key)) {
            resetGame();
        }
    }

    /**
     * The pause menu wraps over its four entries.
     */
    void handlePauseKey(int key) {
        if (mapKeyCode(key) == 6) {
            menuIndex++;
        }

        if (mapKeyCode(key) == 1) {
            menuIndex--;
        }

        if (key == -6 || mapKeyCode(key) == 8) {
            activatePauseItem();
        }

        menuIndex = (menuIndex + 4) % 4;
    }

    void activatePauseItem() {
        switch (menuIndex) {
            case 0:
                // Continue returns to the fight without setScreen, so timers and flags stay as
                // they were.
                currentScreen = 2;
                break;
            case 1:
                openHelp();
                break;
            case 2:
                soundOn = !soundOn;
                break;

            case 3:
                resetGame();
                break;
            default:
                break;
        }
    }

    /**
     * Fills enemyOrder[0..5] with six distinct ids from 0..6, none equal to playerChar. At least
     * six candidates always remain, so the loop ends; enemyOrder needs at least six entries.
     */
    void shuffleOpponents() {
        int count = 0;
        while (count < 6) {
            int candidate = Math.abs(random.nextInt() % 7);
            if (candidate == playerChar) {
                continue;
            }
            boolean duplicate = false;
            for (int i = 0; i < count; i++) {
                if (candidate == enemyOrder[i]) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                enemyOrder[count] = (byte) candidate;
                count++;
            }
        }
    }

    void handleAttackKey(int key) {
        updateFacing();
        keyHeld = true;
        currentKey = key;
        // A normal attack starts only from playerState 0. Its playerState follows playerComboStep 0..2; any other
        // playerComboStep leaves playerState at 0 but still resets the row and counts playerEnergy.
        if (mapKeyCode(key) == 8) {
            if (playerState == 0) {
                playerY = 168;
                playerStep = 0;
                playerHitLanded = false;
                playerEnergy++;
                switch (playerComboStep) {
                    case 0:
                        playerState = 2;
                        break;
                    case 1:
                        playerState = 3;
                        break;
                    case 2:
                        playerState = 4;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Keys 48, 55, 56 and 57 are the MIDP number key codes for 0, 7, 8 and 9. Each special
            // starts only from playerState 0, needs enough playerEnergyLevel and costs playerEnergy: 7 needs playerEnergyLevel > 0 and
            // costs 10, 8 and 9 need playerEnergyLevel > 1 and cost 20, and 0 needs playerEnergyLevel > 2 with playerHealth at
            // most 40 and costs 30. In battleMode 1 no playerEnergy is taken, and 0 ignores playerEnergyLevel and
            // playerHealth.
            switch (key) {
                case 48:
                    if (playerState == 0 && ((playerEnergyLevel > 2 && playerHealth <= 40) ||
                            battleMode == 1)) {
                        playerHitLanded = false;
                        playerY = 168;
                        playerStep = 0;
                        playerState = 8;
                        if (battleMode != 1) {
                            playerEnergy -= 30;
                        }
                    }
                    break;
                case 55:
                    if (playerState == 0 && playerEnergyLevel > 0) {
                        playerY = 168;
                        playerHitLanded = false;
                        playerStep = 0;
                        playerState = 5;
                        if (battleMode != 1) {
                            playerEnergy -= 10;
                        }
                    }
                    break;
                case 56:
                    if (playerState == 0 && playerEnergyLevel > 1) {
                        playerY = 168;
                        playerHitLanded = false;
                        playerStep = 0;
                        playerState = 6;
                        if (battleMode != 1) {
                            playerEnergy -= 20;
                        }
                    }
                    break;
                case 57:
                    if (playerState == 0 && playerEnergyLevel > 1) {
                        playerY = 168;
                        playerHitLanded = false;
                        playerStep = 0;
                        playerState = 7;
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
        // Digit keys give 0 to 9 after subtracting 48; a wrong digit or any other key restarts the
        // entry from the first digit.
        if (!matchSecretDigit(value - 48)) {
            filledSlots = 0;
        }
        // Five correct digits in a row jump straight to state 9.
        if (filledSlots == 5) {
            codeEntered = true;
            secretCodeShown = false;
            playerState = 9;
            battleStage = -127;
            playerStep = 0;
        }
    }

    /**
     * Stores five digits 0..9 in secretCode[0..4] and restarts entry progress at 0.
     */
    void generateSecretCode() {
        filledSlots = 0;
        for (int i = 0; i < 5; i++) {
            secretCode[i] = Math.abs(random.nextInt() % 10);
        }
    }

    boolean matchSecretDigit(int digit) {
        if (digit == secretCode[filledSlots]) {
            filledSlots++;
            return true;
        }
        return false;
    }

    void resetMatch() {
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
        // A new match clears round wins, losses and both energies before the round state is reset.
        frame = 0;
        losses = 0;
        playerEnergy = 0;
        enemyEnergy = 0;
        resetState();
    }

    void resetState() {
        codeEntered = false; // false
        secretCodeShown = false; // false
        // Round start layout: player at 40 facing right, enemy at 136 facing left, both on row
        // 168, with the camera at 0.
        playerFacingRight = true;
        enemyFacingRight = false; // false
        playerMoveRight = false; // false
        playerMoveLeft = false; // false
        enemyMoveRight = false; // false
        enemyMoveLeft = false; // false
        playerJumpRight = false; // false
        playerJumpLeft = false; // false
        enemyJumpRight = false;
        enemyJumpLeft = false; // false
        playerX = 40; // 40
        playerSpriteX = playerX;
        playerY = 168; // 168
        enemyX = 136; // 136
        enemySpriteX = enemyX; // 136
        enemyY = 168; // 168
        cameraX = 0; // 0
        parallaxX = 0; // 0
        bgScrollY = 0;
        // flashStage 3 and disabled ticks of 10 are past their display ranges, so no spark or
        // "Disabled!" text shows at the start.
        flashStage = 3; // 3
        playerDisabledTick = 10; // 0x0a
        enemyDisabledTick = 10; // 0x0a
        playerGuardHits = 0;
        enemyGuardHits = 0;
        roundTime = 60; // 60
        playerState = 0; // 0
        enemyState = 0; // 0
        playerImageIndex = 0;
        enemyImageIndex = 0; // 0
        applyFrameOffset(playerChar, 0);
        applyFrameOffset(enemyChar, 0);
        playerStep = 0; // 0
        enemyStep = 0; // 0
        playerRegenTick = 0; // 0
        enemyRegenTick = 0; // 0

        // Boxes start parked so nothing collides before updateHurtBox and the first attack set
        // them.
        clearHitBox(playerChar);
        clearHitBox(enemyChar);
        clearHurtBox(playerChar);
        clearHurtBox(enemyChar);

        // In battleMode 2 playerHealth carries over between rounds and is refilled only when enemiesDefeated
        // is 0.
        if (battleMode != 2 || (battleMode == 2 && enemiesDefeated == 0)) {
            playerHealth = 100; // 100
        }
        enemyHealth = 100; // 100
        playerComboHits = 0; // 0
        enemyComboHits = 0; // 0
        roundTimeTick = 0;
        enemyPartCount = 0;
        playerPartCount = 0;
        effectCount = 0;
        screenFlashOn = false; // false
        burstCircleShown = false; // false
        closingCircleShown = false;
        hitStarPending = false;
        screenTick = 0; // 0
        // Returns to the round intro stage; callers that need another stage set it after this
        // call.
        battleStage = 0;
    }

    public void run() {
        // Runs until exitGame sets quitRequested, then destroys the MIDlet.
        while (!quitRequested) {
            // Each pass updates and draws one frame, then sleeps the rest of an 80 ms period: 30
            // ms of work leaves 50 ms of sleep, and a slower frame runs on without sleeping.
            long l = System.currentTimeMillis();
            updateScreen();
            repaint();
            serviceRepaints();
            long l1 = System.currentTimeMillis();
            if (l1 - l < 80L) {
                try {
                    Thread.sleep(0x50L + l - l1);
                } catch (Exception exception) {
                }
            }
        }
        midlet.destroyApp(true);
    }

    void exitGame() {
        // Stops the loop at its next check and silences music; bannerText and hintText become
        // null, so no screen may draw text after this.
        resetState();
        bannerText = null;
        hintText = null;
        quitRequested = true;
        soundOn = false;
        stopAllMusic();
    }

    /**
     * Two fighters share this canvas. Every per-slot helper sends a slot equal to playerChar to one
     * field set (playerState, playerReaction, playerStep, playerX/playerY, playerFacingRight, playerAttackReaction/playerHitDamage). Any other
     * slot goes to the second set (enemyState, enemyReaction, enemyStep, enemyX/enemyY, enemyFacingRight,
     * enemyAttackReaction/enemyHitDamage).
     * Slot ids are only compared with playerChar, so every id other than the player's maps to the
     * opponent's fields. The selection code keeps playerChar and enemyChar different; if they
     * matched, both fighters would read and write the player's fields.
     */
    boolean facesRight(byte slot) {
        if (playerChar == slot) {
            return playerFacingRight;
        } else {
            return enemyFacingRight;
        }
    }

    /**
     * Sprite frame index into the slot's image array, also the row that updateHurtBox reads.
     */
    void setSpriteIndex(byte slot, int value) {// 设置指定槽位的值A
        if (playerChar == slot) {
            playerImageIndex = value;
        } else {
            enemyImageIndex = value;
        }
    }

    int getSpriteIndex(byte slot) {// 获取指定槽位的值A
        if (playerChar == slot) {
            return playerImageIndex;
        } else {
            return enemyImageIndex;
        }
    }

    /**
     * valA applies when facing right and valB otherwise; callers pass opposite signs to move
     * forward or back relative to facing.
     */
    void addFacingX(byte slot, int valA, int valB) {// 添加位置信息
        if (playerChar == slot) {
            if (playerFacingRight) {
                playerX += valA;
            } else {
                playerX += valB;
            }
        } else {
            if (enemyFacingRight) {
                enemyX += valA;
            } else {
                enemyX += valB;
            }
        }
    }

    void addDrawX(byte slot, int valA, int valB) {// 添加目标位置信息
        if (playerChar == slot) {
            if (playerFacingRight) {
                playerSpriteX += valA;
            } else {
                playerSpriteX += valB;
            }
        } else {
            if (enemyFacingRight) {
                enemySpriteX += valA;
            } else {
                enemySpriteX += valB;
            }
        }
    }

    void addPosX(byte slot, int val) {// 添加位置信息
        if (playerChar == slot) {
            playerX += val;
        } else {
            enemyX += val;
        }
    }

    /**
     * Sets the screen position relative to the base position; valA applies when the slot's flag
     * from facesRight is true, valB otherwise.
     */
    void setDrawX(byte slot, int valA, int valB) {// 设置目标位置信息
        if (playerChar == slot) {
            if (playerFacingRight) {
                playerSpriteX = playerX + valA;
            } else {
                playerSpriteX = playerX + valB;
            }
        } else {
            if (enemyFacingRight) {
                enemySpriteX = enemyX + valA;
            } else {
                enemySpriteX = enemyX + valB;
            }
        }
    }

    int getPosX(byte slot) {// 获取指定槽位的当前位置
        if (playerChar == slot) {
            return playerX;
        } else {
            return enemyX;
        }
    }

    int getDrawX(byte slot) {// 获取指定槽位的目标位置
        if (playerChar == slot) {
            return playerSpriteX;
        } else {
            return enemySpriteX;
        }
    }

    void setFighterState(byte slot, byte state) {// 设置指定槽位的状态
        if (playerChar == slot) {
            playerState = state;
        } else {
            enemyState = state;
        }
    }

    void shiftY(byte slot, int value) {// 添加指定槽位的行数
        if (playerChar == slot) {
            playerY += value;
        } else {
            enemyY += value;
        }
    }

    int getPosY(byte slot) {// 获取指定槽位的行数
        if (playerChar == slot) {
            return playerY;
        } else {
            return enemyY;
        }
    }

    int getRowOffset(byte slot, int value) {// 获取指定槽位的行数偏移量
        if (playerChar == slot) {
            return playerY + value;
        } else {
            return enemyY + value;
        }
    }

    /**
     * Also sets the part count to row + 1, so writing row 0 hides every later row; several rows
     * show only when they are written in increasing order.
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
        if (playerChar == slot) {
            playerParts[row][col] = val;
        } else {
            enemyParts[row][col] = val;
        }
    }

    void addGridCell(byte slot, int row, int col, int val) {// 添加指定槽位的
        // 网格单元
        if (playerChar == slot) {
            playerParts[row][col] += val;
        } else {
            enemyParts[row][col] += val;
        }
    }

    void setPartCount(byte slot, int count) {// 设置指定槽位的瓦片数量
        if (playerChar == slot) {
            playerPartCount = count;
        } else {
            enemyPartCount = count;
        }
    }

    int getGridCell(byte slot, int row, int col) {// 获取指定槽位的网格单元
        if (playerChar == slot) {
            return playerParts[row][col];
        } else {
            return enemyParts[row][col];
        }
    }

    void holdDrawX(byte slot) {
        if (playerChar == slot) {
            playerDrawXSet = true;
        } else {
            enemyDrawXSet = true;
        }
    }

    byte getOppSlot(byte slot) {
        if (playerChar == slot) {
            return enemyChar;
        } else {
            return playerChar;
        }
    }

    int getYSpeed(byte slot) {
        if (playerChar == slot) {
            return playerJumpSpeed;
        } else {
            return enemyJumpSpeed;
        }
    }

    void addYSpeed(byte slot, int delta) {
        if (playerChar == slot) {
            playerJumpSpeed += delta;
        } else {
            enemyJumpSpeed += delta;
        }
    }

    void setYSpeed(byte slot, int val) {
        if (playerChar == slot) {
            playerJumpSpeed = val;
        } else {
            enemyJumpSpeed = val;
        }
    }

    /**
     * Writes the reaction of the slot's opponent, not of the slot itself.
     */
    void setOppReaction(byte slot, byte val) {
        if (playerChar == slot) {
            enemyReaction = val;
        } else {
            playerReaction = val;
        }
    }

    public void showNotify() {
        onResume();
    }

    public void hideNotify() {
        onPause();
        // currentScreen 2 comes from pause option 0; being hidden turns it into 21.
        if (currentScreen == 2) {
            currentScreen = 21;
        }
    }

    /**
     * run() loops on this thread until exitGame sets quitRequested.
     */
    void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Super start: black flash and a closing white circle over slot, 26 above y (showSuperFlash).
    void announceAttack(byte slot, int y) {
        showSuperFlash(getDrawX(slot), y);
    }

    // Holds the slot in state 127; updateBattle puts the saved state back once the other fighter is not in state 8.
    void freezeSlot(byte slot) {
        if (playerChar == slot) {
            cursorX2 = playerState;
            playerState = 127;
        } else {
            savedEnemyState = enemyState;
            enemyState = 127;
        }
    }

    // Adds val to a cell of a part row in the facing direction (subtracted when facing left).
    void addPartFacing(byte slot, int row, int col, int val) {
        if (facesRight(slot)) {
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
    void scientistAim() {
        setSpriteIndex((byte) 3, 11);
        setGridRow((byte) 3, 0, 9, aheadX((byte) 3, 34), getRowOffset((byte) 3, -40));
    }

    // Slot 3 fires: part row 1 (image 10) in front of its hand, so two parts are drawn.
    void scientistFire() {
        setGridRow((byte) 3, 1, 10, aheadX((byte) 3, 30), getRowOffset((byte) 3, -40));
    }

    // Run as the select screen is left; like onStop it has nothing to do, each caller sets the next screen itself.
    void onLeaveSelect() {
    }

    // Skill 2 (key 8, state 6): a rush. Step 0 winds up; steps 1 to 8 run 12 toward the facing side
    // with the attack frame and box out. A landed hit knocks the opponent away (reaction 2, 12 off
    // its health) and the next call ends the rush.
    void runRush(byte slot) {
        if (getStep(slot) < 9 && !attackLanded(slot)) {
            if (getStep(slot) == 0) {
                setAttackEffect(slot, (byte) 2, 12);
                setSpriteIndex(slot, 3);
            } else {
                setSpriteIndex(slot, 7);
                addFacingX(slot, 12, -12);
                setHitBox(slot, 0, 40, -48, 0);
            }
            incStep(slot);
        } else {
            if (attackLanded(slot)) {
                setComboStep(slot, 0);
                clearComboTimer(slot);
            }
            endMove(slot);
        }
    }

    // Skill 3 (key 9, state 7): a leap. Steps 1 to 9 are the jump keys' arc (32 up, 8 less each
    // step) carried 6 forward, with the attack box out from step 5 on the way down. A landed hit
    // holds the opponent (reaction 3): the fighter lands 25 in front of it, strikes on steps 10, 12
    // and 14, and on step 16 throws it (reaction 2) for 20 off its health. A miss, or a hit that a guard
    // took, ends the move once the fighter has landed.
    void runLeap(byte slot) {
        // held is computed before the step changes, from the latch and the opponent's reaction 3.
        boolean held = attackLanded(slot) && getReaction(getOppSlot(slot)) == 3;
        if (getStep(slot) == 0) {
            setAttackEffect(slot, (byte) 3, 0);
            setYSpeed(slot, 32);
            setSpriteIndex(slot, 3);
        } else if (getStep(slot) < 10 && !attackLanded(slot)) {
            shiftY(slot, -getYSpeed(slot));
            addYSpeed(slot, -8);
            addFacingX(slot, 6, -6);
            if (getStep(slot) >= 5) {
                setSpriteIndex(slot, 7);
                setHitBox(slot, -20, 40, -50, 0);
            }
        } else if (getStep(slot) < 10) {
            landSlot(slot);
            addFacingX(slot, getPosX(getOppSlot(slot)) - getPosX(slot) - 25,
                    getPosX(getOppSlot(slot)) - getPosX(slot) + 25);
            setComboStep(slot, 0);
            clearComboTimer(slot);
            gotoStep(slot, 9);
        } else if (getStep(slot) < 16 && held) {
            if (getStep(slot) % 2 == 0) {
                setSpriteIndex(slot, 7);
                setHitBox(slot, 0, 40, -48, 0);
                markHit(slot);
            } else {
                setSpriteIndex(slot, 3);
            }
        } else {
            if (held) {
                setOppReaction(slot, (byte) 2);
                dealDamage(slot, 20);
            }
            endMove(slot);
            return;
        }
        incStep(slot);
    }

    // Continue after game over: the reset of timers and versus lines that setScreen gives every other way into screen 6.
    void prepareRound() {
        setScreen((byte) 6);
    }
}
