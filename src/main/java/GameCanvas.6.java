import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Each state method advances one slot's step counter. Once the step reaches that state's limit, it
 * calls resetAll instead of advancing.
 */
public class GameCanvas extends Canvas implements Runnable {
    final byte idleState;
    final byte attackState;
    final byte bandCount;
    final byte frameAttackB;
    final byte frameCastA;
    byte phase;
    int frameCounter;
    int baseX;
    int enemyScreenX;
    int curX;
    int[][] cellGrid;
    byte[][][] tileMap;
    byte activeSlot;
    byte activeIdx;
    int enemyHealth;
    int coins;
    boolean paused;
    boolean flagB;
    byte dirX;
    byte dirY;
    int frame;
    byte[][] enemyAnimIds;
    Image backgroundImage;
    byte currentMusic;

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
                    setBoxBounds((byte) 6, 0, 46, -50, -25);
                    if (isGrounded((byte) 6)) {
                        setScore((byte) 6, 2);
                        clearPending((byte) 6);
                    }
                    setSlotUsed((byte) 6);
                    incStep((byte) 6);
                } else {
                    addPosition((byte) 6, 6, -6);
                    setTileCount((byte) 6, 0);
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
        setTileCount((byte) 6, 1);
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
                        setBoxBounds((byte) 0, -15, 33, -54, 0);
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
                        setBoxBounds((byte) 1, 0, 57, -46, -30);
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
                        setTileCount((byte) 2, 1);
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
                        setBoxBounds((byte) 6, 0, 35, -50, -35);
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
                        setTileCount((byte) 0, 1);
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
                    resetAll((byte) 0);
                }
                break;

            case 1:
                if (getStep((byte) 1) < 10) {
                    if (getStep((byte) 1) == 0) {
                        setValueA((byte) 1, 2);
                    } else if (getStep((byte) 1) == 3) {
                        setValueA((byte) 1, 12);
                        offsetSlot((byte) 1, -8);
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
                            setTileCount((byte) 1, 1);
                            // Setting the step to the limit of 10 makes the next call take the
                            // reset branch, with one tile kept in the row.
                            setStep((byte) 1, 10);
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
                            setTileCount((byte) 2, 1);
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
                        setTileCount((byte) 3, 1);
                        clearBounds((byte) 3);
                        // 11 is past the limit of 10, so the next call resets.
                        setStep((byte) 3, 11);
                    }
                    setSlotUsed((byte) 3);
                    incStep((byte) 3);
                } else {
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
                        setTileCount((byte) 5, 0);
                        clearBounds((byte) 5);
                        // 12 is past the limit of 11, so the next call resets.
                        setStep((byte) 5, 12);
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
                        setTileCount((byte) 6, 1);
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
                        setTileCount((byte) 6, 0);
                        clearBounds((byte) 6);
                        // 13 is past the limit of 10, so the next call resets.
                        setStep((byte) 6, 13);
                    }
                    incStep((byte) 6);
                } else {
                    setBlocked((byte) 6, false);
                    resetAll((byte) 6);
                }
                break;
        }
    }

}
