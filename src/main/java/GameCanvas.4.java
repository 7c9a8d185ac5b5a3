import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable{


final byte deathAction;
final byte frameAttackB;
final byte frameCastA;
final byte landAction;
final byte finishCode;
final byte hurtAction;
final byte guardAction;
final byte throwAction;
final byte winAction;
final byte introAction;
final byte idleAction;
final byte walkAction;
final byte dashAction;
final byte fallAction;
final byte riseAction;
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
int stageOffset;
int frameCounter;
int baseX;
int enemyScreenX;
int curX;
boolean drawPlayerFirst;
int[][] cellGrid;
int[][] enemyHitBoxes;
byte[][][] frameData;
int pendingA;
int enemyHitCount;
byte activeSlot;
byte activeIdx;
byte[] attackIds;
int playerHealthLeft;
int bossTimer;
int jumpPower;
int energy;
int enemyHealth;
int coins;
int playerEnergy;
int animSpeed;
int combo;
boolean airborne;
boolean enemyFacesRight;
int difficulty;
int enemyDifficulty;
boolean isFlying;
boolean enemyMoved;
boolean paused;
boolean flagB;
boolean enemyMoveReady;
boolean enemyAttackReady;
boolean blockedB2;
boolean blockedA2;
int animTick;
int actionTimer;
int battleTick;
int flashTick;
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
int damage;
int defense;
int entryIndex;
int cooldown;
boolean falling;
boolean playerHitsDetached;
boolean enemyHitsDetached;
int comboStep;
boolean doorOpen;
boolean flashActive;
int enemiesDefeated;
int messageTimer;
int frame;
int losses;
int roundNumber;
boolean isTextShown;
boolean confirmed;
byte iconType;
int finalBannerTimer;
boolean fireHeld;
int currentKey;
String[] enemyNames;
int[][] partTable;
byte[][] stepData;
Image[] images;
Image backgroundImage;
Image bufferImage;
int keyState;
boolean pendingTrainingAdvance;
boolean canBuy;
boolean isWinScreen;
String hintText;
String bannerText;
int chargeTimer;
Random random;
boolean inputEnabled;
int[][][] frameOffsets;
byte currentMusic;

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
                     entryIndex = 0;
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
                  advanceRound();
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
                  flashActive = false;
               }
               chargeTimer++;
               break;
            }
            if (chargeTimer < 31) {
               // The winner is decided once, at tick 18. frame counts round wins and losses counts
               // round losses; equal health counts for neither.
               if (chargeTimer == 18) {
                  flashActive = false;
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
                  advanceRound();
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
                        canBuy = true;
                    }
                    if (!fireHeld && canBuy) {
                        canBuy = false;
                        requestQuit();
                    }
                    break;
                case 1:
                    hintText = "Move Right: Hold 6";
                    if (fireHeld && mapKeyCode(currentKey) == 5) {
                        checkKeyInput();
                        canBuy = true;
                    }
                    if (!fireHeld && canBuy) {
                        canBuy = false;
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
    updateEffects();
    updateFighter2();
    updateFacing2();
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
    // Here frame is the parameter (a row of frameOffsets holding an x and y pair), not the
    // round-win field.
    setFramePosition(slot, frameOffsets[slot][frame][0], frameOffsets[slot][frame][1]);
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
        if (!playerHitsDetached) {
            for (int j = 0; j < pendingA; j++) {
                cellGrid[j][1] += delta;
            }
            return;
        }
    } else {
        curX += delta;
        enemyScreenX += delta;
        if (!enemyHitsDetached) {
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

void advanceRound() {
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
            enemyFacesRight = false;
        } else {
            enemyFacesRight = true;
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
    falling = false;
    animTick = 0;
    jumpPower = 32;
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

void reduceHealth(byte slot, int amount) {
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
    if (((enemyFacesRight && enemyAttackReady) || (!enemyFacesRight && enemyMoveReady)) && isActive(activeSlot) && actionState == 0) {
        actionState = 10;
    }
    if (actionState == 10 && !isActive(activeSlot)) {
        actionState = 0;
    }
    switch (actionState) {
        case 0:
            setTileCount(activeIdx, 0);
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
        enemyDifficulty = 0;
    }
    applyPartTable(activeIdx);
    if (!enemyMoved) {
        enemyScreenX = curX;
    }
    if (combo > 50) {
        combo = 50;
    }
    animSpeed = combo / 10;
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
        setAction(slot, (byte) 0);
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
                addRow((byte) 0, 300);
                setGridRow((byte) 0, 0, 12, offsetX((byte) 0, -60), 141);
                setGridRow((byte) 0, 1, 18, offsetX((byte) 0, dx[0]), 158);
                setGridRow((byte) 0, 2, 19, offsetX((byte) 0, dx[1]), 156);
                setGridRow((byte) 0, 3, 18, offsetX((byte) 0, dx[2]), 160);
            } else if (getStep((byte) 0) < 11) {
                // Row 0 slides 6 per step, from -60 toward 0, over steps 1 to 10. Step 11 undoes
                // the +300 row shift made at step 0.
                setGridCell((byte) 0, 0, 1, offsetX((byte) 0, -60 + (getStep((byte) 0) * 6)));
            } else if (getStep((byte) 0) == 11) {
                addRow((byte) 0, -300);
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
                addRow((byte) 1, -3);
            } else if (getStep((byte) 1) > 30) {
                // After step 30 the tile count blinks between 1 and 0 every 2 steps.
                if (getStep((byte) 1) % 4 < 2) {
                    setTileCount((byte) 1, 1);
                } else {
                    setTileCount((byte) 1, 0);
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
                addRow((byte) 2, 300);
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
                    setTileCount((byte) 2, 3);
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
                addRow((byte) 3, getTally((byte) 3));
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
                setTileCount((byte) 4, 0);
            } else {
                setTileCount((byte) 4, 1);
            }
            incStep((byte) 4);
            break;
        case 5:
            if (getStep((byte) 5) == 0) {
                // Step 0 lowers the row by 90 and steps 1 to 30 add 3 each, so by step 30 the
                // shift of -90 has been undone.
                addRow((byte) 5, -90);
            } else if (getStep((byte) 5) < 31) {
                addRow((byte) 5, 3);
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
                setTileCount((byte) 6, 15);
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

}
