import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类，负责游戏逻辑、渲染和输入处理。
 */
public class GameCanvas extends Canvas implements Runnable {

    final byte screenLogo;
    final byte screenMenu;
    final byte screenPlay;
    final byte screenPause;
    final byte screenHelp;
    final byte screenAbout;
    final byte screenSelect;
    final byte screenResult;
    final byte screenRecord;
    final byte screenExit;
    byte pendingAction;
    byte phase;
    byte actionState;
    byte fadeTimer;
    byte battleMode;
    byte actionOfB;
    byte actionOfA;
    int cameraX;
    int bgOffset2;
    int cameraY2;
    int playerScreenX;
    int baseX;
    int frameCounter;
    int enemyScreenX;
    int curX;
    int energy2;
    int[][] cellGrid;
    int[][] enemyHitBoxes;
    int[][] frameTable;
    byte[][][] tileMap;
    int pendingA;
    int enemyHitCount;
    int counter;
    boolean finished;
    byte activeSlot;
    byte activeIdx;
    byte[] attackIds;
    int[] roundScores;
    int filledSlots;
    int playerHealthLeft;
    int bossTimer;
    int comboCount;
    int charIndex;
    int energy;
    int enemyHealth;
    int coins;
    int playerEnergy;
    int combo;
    boolean airborne;
    boolean enemyFacesRight;
    int difficulty;
    boolean playerMoved;
    boolean enemyMoved;
    boolean paused;
    boolean flagB;
    boolean enemyMoveReady;
    boolean enemyAttackReady;
    boolean flagA;
    boolean blockedA2;
    boolean blockedB2;
    boolean isDead;
    int animTick;
    int actionTimer;
    int effectX;
    int effectY;
    int effectTimer;
    int damage;
    int defense;
    int attackPower;
    int cooldown;
    boolean hitLanded;
    boolean stageCleared;
    int flashStage;
    boolean isTransition;
    int airCountB;
    int airCountA;
    int cursorX;
    int cursorY;
    boolean bannerShown;
    boolean bannerPending;
    boolean bonusActive;
    int battleTick;
    int losses;
    int enemyLosses;
    int pauseTimer;
    int lastTick;
    boolean bonusUsed;
    boolean dirty;
    int currentKey;
    Image screenImage;
    InputStream resourceStream;
    int menuIndex;
    int selectedChar;
    int hoverIndex;
    int helpPage;
    int trainingStep;
    boolean isWinScreen;
    boolean hovering;
    String hintText;
    String bannerText;
    Thread _game;
    EvilMIDlet _gamemidlet;
    int chargeTimer;
    Random random;
    boolean inputEnabled;
    int aggression;
    byte musicId;
    boolean isFullscreen;

    void handleGameKey(int key) {
        int matched = 0;
        dirty = true;
        currentKey = key;
        // 训练时只有当前步骤要求的按键才会触发动作
        switch (trainingStep) {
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
        // The soft key opens the story only while battleTick is 0.
        if (key == -6) {
            advanceSequence();
        } else if (isSoftKey(key)) {
            if (battleTick == 0) {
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
                selectedChar--;
            } else {
                // 对手的选择跳过玩家已选的角色
                hoverIndex--;
                // Adding 7 before the modulo maps -1 to 6, so the check still works after stepping
                // left from 0. One skip is enough because only one id is taken.
                if ((hoverIndex + 7) % 7 == selectedChar) {
                    hoverIndex--;
                }
            }
        } else if (mapKeyCode(key) == 6 || mapKeyCode(key) == 5) {
            if (!(hovering)) {
                selectedChar++;
            } else {
                hoverIndex++;
                if ((hoverIndex + 7) % 7 == selectedChar) {
                    hoverIndex++;
                }
            }
        } else if (mapKeyCode(key) == 8 || key == -6) {
            switch (battleMode) {
                case 0:
                    dialogBox();
                    battleTick = 0;
                    activeSlot = (byte) selectedChar;
                    shuffleSequence();
                    // battleTick was just set to 0, so the first opponent is attackIds[0].
                    activeIdx = attackIds[battleTick];
                    resetGame2();
                    break;
                case 1:
                    // The first confirm locks the player's character and puts the opponent cursor
                    // on the next id, which can never equal selectedChar; the second confirm
                    // starts the fight.
                    if (!(hovering)) {
                        activeSlot = (byte) selectedChar;
                        hovering = true;
                        hoverIndex = ((selectedChar + 1) % 7);
                        break;
                    }
                    battleTick = 0;
                    dialogBox();
                    hovering = false;
                    activeIdx = (byte) hoverIndex;
                    setPhase((byte) 22);
                    resetRound();
                    playerEnergy = 50;
                    combo = 50;
                    bannerText = "";
                    bonusUsed = false;
                    fadeTimer = 1;
                    break;
                case 2:
                    battleTick = 0;
                    dialogBox();
                    activeSlot = (byte) selectedChar;
                    shuffleSequence();
                    // Math.abs of nextInt() % 4 is 0..3, so the opponent is one of the first four
                    // shuffled ids and never the player.
                    activeIdx = attackIds[Math.abs(random.nextInt() % 4)];
                    setPhase((byte) 6);
                    resetRound();
                    break;
                case 3:
                    if (!(hovering)) {
                        activeSlot = (byte) selectedChar;
                        hovering = true;
                        hoverIndex = ((selectedChar + 1) % 7);
                        break;
                    }
                    battleTick = 0;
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
        selectedChar = (selectedChar + 7) % 7;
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
        trainingStep = -1;
        advanceSequence();
        finished = false;
        // (byte) 0x81 narrows to -127.
        actionOfA = (byte) 0x81;
        hintText = "";
    }

    void handleConfirmKey(int key) {
        switch (mapKeyCode(key)) {
            case 1:
                // Left moves back only from pages 0, 1, 3 and 5..7; right moves forward only from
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

            // Confirm jumps from page 0 to 2 and from -1 to 7. From page 1 it goes to page 4, or
            // into the fixed training pairing with battleTick 10 when menuIndex is 4.
            if (helpPage == 0) {
                helpPage = 2;
            } else if (helpPage == 1) {
                if (menuIndex == 4) {
                    activeSlot = (byte) ((0) + 6);
                    activeIdx = (byte) ((1) * 0);
                    battleTick = (int) (7 + 3);
                    resetGame2();
                } else {
                    helpPage = 4;
                }
            } else if (helpPage == -1) {
                helpPage = 7;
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
        dirty = true;
        currentKey = key;
        // A normal attack starts only from phase 0. Its phase follows difficulty 0..2; any other
        // difficulty leaves phase at 0 but still resets the row and counts energy.
        if (mapKeyCode(key) == 8) {
            if (phase == 0) {
                // Puts the row back to 168, the value resetState starts with.
                frameCounter = 168;
                animTick = 0;
                hitLanded = false;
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
                        hitLanded = false;
                        frameCounter = 168;
                        animTick = 0;
                        phase = 8;
                        if (battleMode != 1) {
                            playerEnergy -= 30;
                        }
                    }
                    break;
                case 55:
                    if (phase == 0 && coins > 0) {
                        frameCounter = 168;
                        hitLanded = false;
                        animTick = 0;
                        phase = 5;
                        if (battleMode != 1) {
                            playerEnergy -= 10;
                        }
                    }
                    break;
                case 56:
                    if (phase == 0 && coins > 1) {
                        frameCounter = 168;
                        hitLanded = false;
                        animTick = 0;
                        phase = 6;
                        if (battleMode != 1) {
                            playerEnergy -= 20;
                        }
                    }
                    break;
                case 57:
                    if (phase == 0 && coins > 1) {
                        frameCounter = 168;
                        hitLanded = false;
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
            isTransition = false;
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
        // Mode 0 raises aggression with battleTick: 0-1 give 0, 2-3 give 1, 4 gives 2, 5 gives 3.
        // Larger ticks keep the previous value.
        if (battleMode == 0) {
            if (battleTick < 2) {
                aggression = 0;
            } else if (battleTick < 4) {
                aggression = 1;
            } else if (battleTick == 4) {
                aggression = 2;
            } else if (battleTick == 5) {
                aggression = 3;
            }
        } else {
            aggression = 2;
        }
        losses = 0;
        enemyLosses = 0;
        playerEnergy = 0;
        combo = 0;
        resetState();
    }

    void resetState() {
        isWinScreen = false; // false
        isTransition = false; // false
        airborne = true;
        enemyFacesRight = false; // false
        paused = false; // false
        flagB = false; // false
        enemyMoveReady = false; // false
        enemyAttackReady = false; // false
        flagA = false; // false
        blockedA2 = false; // false
        blockedB2 = false;
        isDead = false; // false
        // Fighters start 96 apart, the player at 40 and the opponent at 136.
        baseX = 40; // 40
        playerScreenX = baseX;
        frameCounter = 168; // 168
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

        // In battleMode 2 energy carries over between rounds and is refilled only when battleTick
        // is 0.
        if (battleMode != 2 || (battleMode == 2 && battleTick == 0)) {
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
        bannerPending = false;
        stageCleared = false;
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
        _gamemidlet.destroyApp(true);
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
            return enemyFacesRight;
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
            if (enemyFacesRight) {
                curX += valA;
            } else {
                curX += valB;
            }
        }
    }

    void addTarget(byte slot, int valA, int valB) {// 添加目标位置信息
        if (activeSlot == slot) {
            if (airborne) {
                playerScreenX += valA;
            } else {
                playerScreenX += valB;
            }
        } else {
            if (enemyFacesRight) {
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
                playerScreenX = baseX + valA;
            } else {
                playerScreenX = baseX + valB;
            }
        } else {
            if (enemyFacesRight) {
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
            return playerScreenX;
        } else {
            return enemyScreenX;
        }
    }

    void setActionState(byte slot, byte state) {// 设置指定槽位的状态
        if (activeSlot == slot) {
            phase = state;
        } else {
            actionState = state;
        }
    }

    void addRow(byte slot, int value) {// 添加指定槽位的行数
        if (activeSlot == slot) {
            frameCounter += value;
        } else {
            energy2 += value;
        }
    }

    int getRow(byte slot) {// 获取指定槽位的行数
        if (activeSlot == slot) {
            return frameCounter;
        } else {
            return energy2;
        }
    }

    int getRowOffset(byte slot, int value) {// 获取指定槽位的行数偏移量
        if (activeSlot == slot) {
            return frameCounter + value;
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
        setTileCount(slot, row + 1);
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

    void setTileCount(byte slot, int count) {// 设置指定槽位的瓦片数量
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
            playerMoved = true;
        } else {
            enemyMoved = true;
        }
    }

    byte getOtherSlot(byte slot) {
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

    void setSecondary(byte slot, byte val) {
        if (activeSlot == slot) {
            actionOfA = val;
        } else {
            actionOfB = val;
        }
    }

    public void showNotify() {
    }

    public void hideNotify() {
        // pendingAction 2 comes from pause option 0; being hidden turns it into 21.
        if (pendingAction == 2) {
            pendingAction = 21;
        }
    }

    void startThread() {
        _game = new Thread(this);
        _game.start();
    }
}
