import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that is also a Runnable. The skill scripts keep per-fighter state behind calls keyed by
 * fighter index; only indices 0 to 6 have scripts.
 */
public class GameCanvas extends Canvas implements Runnable {
    final byte presetFirst;
    final byte presetSecond;
    final byte presetThird;
    final byte presetFourth;
    byte modeValue;
    int scrollX;
    int tickCount;
    int[][] valueGrid;
    byte[][][] frameData;
    int screenEffect;
    byte phase;
    int stepCount;
    int roundNumber;
    int selection;
    boolean paused;
    int originX;
    int originY;
    boolean notifyEnabled;
    boolean specialActive;
    byte[][] slotTable;
    byte activeIndex;

    // Runs one frame of the special skill script of the given fighter; each case is one skill.
    void updateSkill(byte fighter) {
        // Each call runs one frame of a script. In-progress branches end with nextSkillFrame and
        // break; past the last frame window the cleanup runs and finishSkill is called. Frames 1
        // and 2 do nothing because action starts at frame 3.
        switch (fighter) {
            case 0:
                if (getSkillFrame((byte) 0) < 10) {
                    if (getSkillFrame((byte) 0) == 0) {
                        startSkill((byte) 0, 5);
                    } else if (getSkillFrame((byte) 0) >= 3) {
                        if (getSkillFrame((byte) 0) == 3) {
                            announceAttack(getOpponent((byte) 0), getAttackValue((byte) 0));
                        } else if (getSkillFrame((byte) 0) == 4) {
                            setStance((byte) 0, (byte) 3, 0);
                        } else {
                            setAnimation((byte) 0, 12);
                            // The move range is reset every approach frame and narrowed to 25
                            // either side of the opponent only once a hit lands.
                            setMoveRange((byte) 0, 17, -17);
                            spawnEffect((byte) 0, 0, 16, offsetX((byte) 0, -10), offsetY((byte) 0, -23));
                            if (getSkillFrame((byte) 0) % 2 == 0) {
                                setSpriteFrame((byte) 0, 1);
                            } else {
                                setSpriteFrame((byte) 0, 0);
                            }
                            setHitBox((byte) 0, -15, 33, -54, 0);
                            if (isHitting((byte) 0)) {
                                if (getState(getOpponent((byte) 0)) != 5) {
                                    // On a hit the frame is set to 9, the last value of the
                                    // approach window, so the combo block (10 to 45) takes over
                                    // after nextSkillFrame. If the opponent is in state 5, 46 or
                                    // more skips straight to the finish.
                                    setSkillFrame((byte) 0, 9);
                                    setMoveRange((byte) 0, getX(getOpponent((byte) 0)) - getX((byte) 0) - 25,
                                            getX(getOpponent((byte) 0)) - getX((byte) 0) + 25);
                                    setSpriteFrame((byte) 0, 0);
                                } else {
                                    setSkillFrame((byte) 0, 46);
                                    resolveHit((byte) 0);
                                }
                            } else if (getSkillFrame((byte) 0) == 9) {
                                setSkillFrame((byte) 0, 46);
                                resolveHit((byte) 0);
                            }
                        }
                    }
                    nextSkillFrame((byte) 0);
                    break;
                }
                if (getSkillFrame((byte) 0) < 46) {
                    if (getSkillFrame((byte) 0) == 10) {
                        setAnimation((byte) 0, 10);
                        spawnEffect((byte) 0, 0, 14, offsetX((byte) 0, 33), offsetY((byte) 0, -42));
                        setHitBox((byte) 0, 9, 43, -54, -30);
                        activateHitBox((byte) 0);
                    } else if (getSkillFrame((byte) 0) != 11) {
                        if (getSkillFrame((byte) 0) == 12) {
                            setAnimation((byte) 0, 1);
                            setSpriteFrame((byte) 0, 0);
                        } else if (getSkillFrame((byte) 0) == 13) {
                            setAnimation((byte) 0, 9);
                            setHitBox((byte) 0, 20, 56, -42, -27);
                            activateHitBox((byte) 0);
                        } else if (getSkillFrame((byte) 0) != 14) {
                            if (getSkillFrame((byte) 0) == 15) {
                                setAnimation((byte) 0, 1);
                            } else if (getSkillFrame((byte) 0) == 16) {
                                setAnimation((byte) 0, 10);
                                spawnEffect((byte) 0, 0, 14, offsetX((byte) 0, 33), offsetY((byte) 0, -42));
                                setHitBox((byte) 0, 9, 43, -54, -30);
                                activateHitBox((byte) 0);
                            } else if (getSkillFrame((byte) 0) != 17) {
                                if (getSkillFrame((byte) 0) == 18) {
                                    setAnimation((byte) 0, 1);
                                    setSpriteFrame((byte) 0, 0);
                                } else if (getSkillFrame((byte) 0) == 19) {
                                    setAnimation((byte) 0, 9);
                                    setHitBox((byte) 0, 20, 56, -42, -27);
                                    activateHitBox((byte) 0);
                                } else if (getSkillFrame((byte) 0) != 20) {
                                    if (getSkillFrame((byte) 0) != 21) {
                                        if (getSkillFrame((byte) 0) == 22) {
                                            setAnimation((byte) 0, 13);
                                            setSpriteFrame((byte) 0, 10);
                                            setHitBox((byte) 0, 0, 35, -20, -10);
                                            int[] xOffsets = {30, 10, 120, 86, 44, 104, -12, -24, -46, 142};
                                            int[] yOffsets = {0, -10, -7, -8, -15, -10, 0, -6, -12, -2};
                                            for (int i = 0; i < 10; i++) {
                                                setEffectValue((byte) 0, i, 2, offsetY((byte) 0, yOffsets[i]));
                                                // Effects start 100 behind the offset; for i = 0
                                                // that is offsetX(-(100 - 30)) = offsetX(-70). Later
                                                // frames move each one 8 forward per frame.
                                                setEffectValue((byte) 0, i, 1, offsetX((byte) 0, -(100 - xOffsets[i])));
                                                if (i % 2 == 0) {
                                                    setEffectValue((byte) 0, i, 0, 19);
                                                } else {
                                                    setEffectValue((byte) 0, i, 0, 18);
                                                }
                                            }
                                        } else {
                                            // From frame 23 the even and odd effects swap between
                                            // values 18 and 19 each frame. The hit box is re-armed
                                            // on even frames only.
                                            for (int i = 0; i < 10; i++) {
                                                if (getSkillFrame((byte) 0) % 2 == 0) {
                                                    if (i % 2 == 0) {
                                                        setEffectValue((byte) 0, i, 0, 18);
                                                    } else {
                                                        setEffectValue((byte) 0, i, 0, 19);
                                                    }
                                                } else if (i % 2 == 0) {
                                                    setEffectValue((byte) 0, i, 0, 19);
                                                } else {
                                                    setEffectValue((byte) 0, i, 0, 18);
                                                }
                                                addEffectValue((byte) 0, i, 1, 8);
                                            }
                                            if (getSkillFrame((byte) 0) % 2 == 0) {
                                                activateHitBox((byte) 0);
                                            }
                                        }
                                    } else {
                                        setAnimation((byte) 0, 1);
                                    }
                                }
                            }
                        }
                    }
                    nextSkillFrame((byte) 0);
                    break;
                }
                if (isHitting((byte) 0)) {
                    setLayer((byte) 0, (byte) 2);
                    setCooldown((byte) 0, 30);
                }
                finishSkill((byte) 0);
                break;
            case 1:
                if (getSkillFrame((byte) 1) < 31) {
                    if (getSkillFrame((byte) 1) == 0) {
                        setStance((byte) 1, (byte) 2, 30);
                        startSkill((byte) 1, 2);
                    } else if (getSkillFrame((byte) 1) >= 3) {
                        if (getSkillFrame((byte) 1) == 3) {
                            announceAttack(getOpponent((byte) 1), getAttackValue((byte) 1));
                        } else if (getSkillFrame((byte) 1) == 4) {
                            // Invincibility is on from frame 4 until the finish clears it, so the
                            // wave frames cannot be interrupted.
                            setInvincible((byte) 1, true);
                            setAnimation((byte) 1, 3);
                        } else if (getSkillFrame((byte) 1) < 9) {
                            setSpriteFrame((byte) 1, 1);
                            spawnWave(10, 5);
                        } else if (getSkillFrame((byte) 1) < 13) {
                            spawnWave(20, 9);
                        } else if (getSkillFrame((byte) 1) < 17) {
                            spawnWave(30, 13);
                        } else if (getSkillFrame((byte) 1) < 21) {
                            spawnWave(40, 17);
                        } else if (getSkillFrame((byte) 1) < 25) {
                            spawnWave(50, 21);
                        } else if (getSkillFrame((byte) 1) < 29) {
                            spawnWave(60, 25);
                        }
                    }
                    nextSkillFrame((byte) 1);
                    break;
                }
                setInvincible((byte) 1, false);
                finishSkill((byte) 1);
                break;
            case 2:
                if (getSkillFrame((byte) 2) < 31) {
                    if (getSkillFrame((byte) 2) == 0) {
                        setStance((byte) 2, (byte) 2, 25);
                        startSkill((byte) 2, 13);
                        moveBy((byte) 2, 1, -1);
                    } else if (getSkillFrame((byte) 2) >= 3) {
                        if (getSkillFrame((byte) 2) == 3) {
                            announceAttack(getOpponent((byte) 2), getAttackValue((byte) 2));
                        } else if (getSkillFrame((byte) 2) == 4) {
                            setAnimation((byte) 2, 12);
                        } else if (getSkillFrame((byte) 2) < 8) {
                            spawnBurst(10, 5, 1);
                        } else if (getSkillFrame((byte) 2) < 11) {
                            spawnBurst(35, 8, 2);
                        } else if (getSkillFrame((byte) 2) < 14) {
                            spawnBurst(60, 11, 2);
                        } else if (getSkillFrame((byte) 2) < 17) {
                            spawnBurst(85, 14, 2);
                        } else if (getSkillFrame((byte) 2) < 20) {
                            spawnBurst(110, 17, 2);
                        } else if (getSkillFrame((byte) 2) < 23) {
                            spawnBurst(135, 20, 2);
                        } else if (getSkillFrame((byte) 2) < 26) {
                            spawnBurst(160, 23, 2);
                        } else if (getSkillFrame((byte) 2) < 29) {
                            spawnBurst(185, 26, 2);
                        }
                    }
                    // Movement is applied on every frame of this skill, including frames 0 to 2,
                    // so the moveBy at frame 0 takes effect at once.
                    applyMovement((byte) 2);
                    nextSkillFrame((byte) 2);
                    break;
                }
                finishSkill((byte) 2);
                break;
            case 3:
                if (getSkillFrame((byte) 3) < 8) {
                    if (getSkillFrame((byte) 3) == 0) {
                        setStance((byte) 3, (byte) 3, 0);
                        startSkill((byte) 3, 13);
                        moveBy((byte) 3, -5, 5);
                    } else if (getSkillFrame((byte) 3) >= 3) {
                        if (getSkillFrame((byte) 3) == 3) {
                            announceAttack(getOpponent((byte) 3), getAttackValue((byte) 3));
                        } else {
                            if (getSkillFrame((byte) 3) == 5) {
                                // The quake fires once, at frame 5, even if a hit already arrived
                                // at frame 4.
                                triggerQuake();
                            }
                            if (isHitting((byte) 3)) {
                                if (getState(getOpponent((byte) 3)) != 5) {
                                    activateHitBox((byte) 3);
                                    // A hit jumps to 7, the last approach frame, and the combo
                                    // starts at 8. A state-5 opponent or a miss at 7 jumps to 41,
                                    // which is past the combo limit of 34 and goes to the finish.
                                    setSkillFrame((byte) 3, 7);
                                    setMoveRange((byte) 3, getX(getOpponent((byte) 3)) - getX((byte) 3) - 35,
                                            getX(getOpponent((byte) 3)) - getX((byte) 3) + 35);
                                    setSpriteFrame((byte) 3, 0);
                                } else {
                                    setSkillFrame((byte) 3, 41);
                                    resolveHit((byte) 3);
                                }
                            } else if (getSkillFrame((byte) 3) == 7) {
                                setSkillFrame((byte) 3, 41);
                                resolveHit((byte) 3);
                            }
                        }
                    }
                    applyMovement((byte) 3);
                    nextSkillFrame((byte) 3);
                    break;
                }
                if (getSkillFrame((byte) 3) < 34) {
                    if (getSkillFrame((byte) 3) == 8) {
                        setAnimation((byte) 3, 1);
                    } else if (getSkillFrame((byte) 3) >= 10) {
                        if (getSkillFrame((byte) 3) == 10) {
                            setAnimation((byte) 3, 8);
                            // Frame 10 computes the ±23 offset from the facing direction directly,
                            // while frame 14 uses offsetX for the same 23.
                            spawnEffect((byte) 3, 0, 9, isFacingRight((byte) 3) ? getX((byte) 3) + 23 : getX((byte) 3) - 23,
                                    offsetY((byte) 3, -40));
                            setHitBox((byte) 3, 10, 50, -55, -10);
                            activateHitBox((byte) 3);
                        } else if (getSkillFrame((byte) 3) >= 12) {
                            if (getSkillFrame((byte) 3) == 12) {
                                setAnimation((byte) 3, 1);
                                setSpriteFrame((byte) 3, 0);
                            } else if (getSkillFrame((byte) 3) >= 14) {
                                if (getSkillFrame((byte) 3) == 14) {
                                    setAnimation((byte) 3, 8);
                                    spawnEffect((byte) 3, 0, 9, offsetX((byte) 3, 23), offsetY((byte) 3, -40));
                                    setHitBox((byte) 3, 10, 50, -55, -10);
                                    activateHitBox((byte) 3);
                                } else if (getSkillFrame((byte) 3) >= 16) {
                                    if (getSkillFrame((byte) 3) == 16) {
                                        setAnimation((byte) 3, 1);
                                        setSpriteFrame((byte) 3, 0);
                                    } else if (getSkillFrame((byte) 3) >= 18) {
                                        if (getSkillFrame((byte) 3) == 18) {
                                            setAnimation((byte) 3, 15);
                                            // Frame 18 starts a 10/-10 move and applies it; frame
                                            // 19 applies it again, then frames 20 to 23 stay
                                            // still.
                                            moveBy((byte) 3, 10, -10);
                                            applyMovement((byte) 3);
                                            setHitBox((byte) 3, 10, 50, -65, -40);
                                            activateHitBox((byte) 3);
                                        } else if (getSkillFrame((byte) 3) < 20) {
                                            applyMovement((byte) 3);
                                        } else if (getSkillFrame((byte) 3) == 22) {
                                            setAnimation((byte) 3, 1);
                                        } else if (getSkillFrame((byte) 3) >= 24) {
                                            if (getSkillFrame((byte) 3) != 24) {
                                                if (getSkillFrame((byte) 3) == 25) {
                                                    int[] xOffsets = {30, 31, 31, 32, 33, 34, 35, 36, 36};
                                                    int[] yOffsets = {0, -4, 4, -7, 2, 8, -9, -3, 13};
                                                    for (int i = 1; i < 10; i++) {
                                                        // Effect slots 1 to 9 are used, so the arrays are
                                                        // read at i - 1 and slot 0 is left alone. The y is
                                                        // absolute (126 plus offset), not relative to the
                                                        // fighter.
                                                        spawnEffect((byte) 3, i, 10, offsetX((byte) 3, 10 + xOffsets[i - 1]),
                                                                126 + yOffsets[i - 1]);
                                                    }
                                                } else if (getSkillFrame((byte) 3) == 26) {
                                                    int[] yOffsets = {0, -4, 8, -9, 6, 18, -12, 0, 16};
                                                    for (int i = 1; i < 10; i++) {
                                                        // Each frame from 26 the effects shift 9 in x. Frame
                                                        // 26 also moves the y values to a wider spread than
                                                        // frame 25's.
                                                        setEffectValue((byte) 3, i, 2, 126 + yOffsets[i - 1]);
                                                        addEffectValue((byte) 3, i, 1, 9);
                                                    }
                                                    // Unlike the other skills, layer and cooldown are
                                                    // set unconditionally at frame 26, not at the
                                                    // finish.
                                                    setEffectMode((byte) 3, 2);
                                                    setLayer((byte) 3, (byte) 2);
                                                    setCooldown((byte) 3, 35);
                                                } else {
                                                    for (int i = 1; i < 10; i++) {
                                                        addEffectValue((byte) 3, i, 1, 9);
                                                    }
                                                }
                                            } else {
                                                // Frame 24 clears all effects before reusing slot 1
                                                // with its own box; releaseEffects at the finish
                                                // ends them.
                                                resetEffects();
                                                spawnEffect((byte) 3, 1, 10, offsetX((byte) 3, 35), offsetY((byte) 3, -42));
                                                setEffectBox((byte) 3, 1, -19, 19, -8, 8);
                                                activateHitBox((byte) 3);
                                            }
                                            // From frame 24 to 33 movement is applied each frame
                                            // along with the effects.
                                            applyMovement((byte) 3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    nextSkillFrame((byte) 3);
                    break;
                }
                releaseEffects();
                finishSkill((byte) 3);
                break;
            case 4:
                if (getSkillFrame((byte) 4) < 10) {
                    if (getSkillFrame((byte) 4) == 0) {
                        startSkill((byte) 4, 7);
                    } else if (getSkillFrame((byte) 4) >= 3) {
                        if (getSkillFrame((byte) 4) == 3) {
                            announceAttack(getOpponent((byte) 4), getAttackValue((byte) 4));
                        } else if (getSkillFrame((byte) 4) == 4) {
                            setStance((byte) 4, (byte) 3, 0);
                            setAnimation((byte) 4, 9);
                        } else {
                            setMoveRange((byte) 4, 17, -17);
                            setHitBox((byte) 4, 0, 30, -50, -25);
                            if (isHitting((byte) 4)) {
                                if (getState(getOpponent((byte) 4)) != 5) {
                                    // Unlike skills 0 and 6, the sprite frame is left as is here.
                                    // A state-5 opponent or a miss at 9 goes to 45, the limit of
                                    // the combo block.
                                    setSkillFrame((byte) 4, 9);
                                    setMoveRange((byte) 4, getX(getOpponent((byte) 4)) - getX((byte) 4) - 25,
                                            getX(getOpponent((byte) 4)) - getX((byte) 4) + 25);
                                } else {
                                    setSkillFrame((byte) 4, 45);
                                    resolveHit((byte) 4);
                                }
                            } else if (getSkillFrame((byte) 4) == 9) {
                                setSkillFrame((byte) 4, 45);
                                resolveHit((byte) 4);
                            }
                        }
                    }
                    nextSkillFrame((byte) 4);
                    break;
                }
                if (getSkillFrame((byte) 4) < 45) {
                    if (getSkillFrame((byte) 4) == 10) {
                        spawnEffect((byte) 4, 0, 10, offsetX((byte) 4, 26), offsetY((byte) 4, -31));
                        setAnimation((byte) 4, 8);
                        setHitBox((byte) 4, 15, 62, -40, -25);
                        activateHitBox((byte) 4);
                    } else if (getSkillFrame((byte) 4) != 11) {
                        if (getSkillFrame((byte) 4) == 12) {
                            setAnimation((byte) 4, 1);
                            setSpriteFrame((byte) 4, 0);
                        } else if (getSkillFrame((byte) 4) == 13) {
                            setAnimation((byte) 4, 14);
                            setHitBox((byte) 4, 21, 70, -50, -30);
                            activateHitBox((byte) 4);
                        } else if (getSkillFrame((byte) 4) != 14) {
                            if (getSkillFrame((byte) 4) == 15) {
                                setAnimation((byte) 4, 1);
                            } else if (getSkillFrame((byte) 4) == 16) {
                                spawnEffect((byte) 4, 0, 10, offsetX((byte) 4, 26), offsetY((byte) 4, -31));
                                setAnimation((byte) 4, 8);
                                setHitBox((byte) 4, 15, 62, -40, -25);
                                activateHitBox((byte) 4);
                            } else if (getSkillFrame((byte) 4) != 17) {
                                if (getSkillFrame((byte) 4) == 18) {
                                    setSpriteFrame((byte) 4, 0);
                                    setAnimation((byte) 4, 1);
                                } else if (getSkillFrame((byte) 4) == 19) {
                                    setAnimation((byte) 4, 14);
                                    setHitBox((byte) 4, 21, 70, -50, -30);
                                    activateHitBox((byte) 4);
                                } else if (getSkillFrame((byte) 4) != 20) {
                                    if (getSkillFrame((byte) 4) == 21) {
                                        setAnimation((byte) 4, 1);
                                    } else if (getSkillFrame((byte) 4) == 22) {
                                        setAnimation((byte) 4, 7);
                                        moveBy((byte) 4, -3, 4);
                                        applyMovement((byte) 4);
                                    } else if (getSkillFrame((byte) 4) != 23) {
                                        if (getSkillFrame((byte) 4) == 24) {
                                            triggerFlash();
                                        } else if (getSkillFrame((byte) 4) == 25) {
                                            setAnimation((byte) 4, 1);
                                            setSpriteFrame((byte) 4, 0);
                                            // Frames 25 to 28 lift the opponent by 16, 12, 8 and
                                            // 4, a total of 40, and reset its move range each
                                            // frame.
                                            moveY(getOpponent((byte) 4), -16);
                                            setMoveRange(getOpponent((byte) 4), -8, 8);
                                            setLayer((byte) 4, (byte) 127);
                                        } else if (getSkillFrame((byte) 4) == 26) {
                                            moveY(getOpponent((byte) 4), -12);
                                            setMoveRange(getOpponent((byte) 4), -8, 8);
                                        } else if (getSkillFrame((byte) 4) == 27) {
                                            moveY(getOpponent((byte) 4), -8);
                                            setMoveRange(getOpponent((byte) 4), -8, 8);
                                        } else if (getSkillFrame((byte) 4) == 28) {
                                            moveY(getOpponent((byte) 4), -4);
                                            setMoveRange(getOpponent((byte) 4), -8, 8);
                                        } else if (getSkillFrame((byte) 4) == 29) {
                                            screenEffect = 0;
                                        } else if (getSkillFrame((byte) 4) == 30) {
                                            setAnimation((byte) 4, 0);
                                            spawnEffect((byte) 4, 1, 19, offsetX((byte) 4, -4), offsetY((byte) 4, -39));
                                            spawnEffect((byte) 4, 0, 21, getX(getOpponent((byte) 4)), getY(getOpponent((byte) 4)) - 15);
                                            // The opponent is pushed 420 down here, and only the
                                            // isHitting branch at the finish pushes it back by
                                            // -420, so both values must change together.
                                            moveY(getOpponent((byte) 4), 420);
                                        } else if (getSkillFrame((byte) 4) == 44) {
                                            setSpriteFrame((byte) 4, 1);
                                            // specialActive stays true only from frame 44 until
                                            // the finish clears it at the next frame past the
                                            // combo.
                                            specialActive = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    nextSkillFrame((byte) 4);
                    break;
                }
                // Frames 45 and above are the finish. specialActive is cleared even on a miss,
                // since it may have been set at frame 44.
                specialActive = false;
                if (isHitting((byte) 4)) {
                    moveY(getOpponent((byte) 4), -420);
                    setCooldown((byte) 4, 30);
                    setLayer((byte) 4, (byte) 2);
                }
                finishSkill((byte) 4);
                break;
            case 5:
                // Frames 12 to 29 are checked first, before the 0 to 11 approach. Both parts call
                // nextSkillFrame themselves, and applyMovement runs after either.
                if (getSkillFrame((byte) 5) < 30) {
                    if (getSkillFrame((byte) 5) >= 12) {
                        if (getSkillFrame((byte) 5) == 12) {
                            int[] xOffsets = {0, 13, -14, -8, 5, 2, -16, -15, 12, 7, -11, -4, 12, 0, -3};
                            int[] yOffsets = {10, 23, 37, 50, 63, 76, 92, 105, 121, 137, 147, 155, 165, 185, 198};
                            for (int i = 0; i < 15; i++) {
                                // The 15 effects are placed under the opponent at y 168 plus a
                                // rising offset, so they enter one after another as they move up.
                                spawnEffect((byte) 5, i, 15, offsetX(getOpponent((byte) 5), xOffsets[i]), 168 + yOffsets[i]);
                            }
                        }
                        for (int i = 0; i < 15; i++) {
                            moveEffect((byte) 5, i, 2, -12);
                        }
                        // From frame 12 this keeps the layer at -127 and lifts the opponent 3 per
                        // frame while the 15 effects rise 12 per frame.
                        setLayer((byte) 5, (byte) -127);
                        moveY(getOpponent((byte) 5), -3);
                        if (getSkillFrame((byte) 5) % 2 == 0) {
                            // The spark follows effect number (frame - 12), on even frames only;
                            // frame 14 reads effect 2's x and y, 50 above its y.
                            spawnSpark((byte) 5, getEffectValue((byte) 5, getSkillFrame((byte) 5) - 12, 1),
                                    getEffectValue((byte) 5, getSkillFrame((byte) 5) - 12, 2) - 50);
                        }
                        nextSkillFrame((byte) 5);
                    } else {
                        if (getSkillFrame((byte) 5) == 0) {
                            setStance((byte) 5, (byte) 3, 0);
                            startSkill((byte) 5, 1);
                            moveBy((byte) 5, 4, -4);
                        } else if (getSkillFrame((byte) 5) >= 3) {
                            if (getSkillFrame((byte) 5) == 3) {
                                announceAttack(getOpponent((byte) 5), getAttackValue((byte) 5));
                            } else if (getSkillFrame((byte) 5) == 4) {
                                // Invincibility starts at frame 4 and is cleared only at the
                                // finish.
                                setInvincible((byte) 5, true);
                                setAnimation((byte) 5, 10);
                                moveBy((byte) 5, 7, -7);
                                spawnEffect((byte) 5, 0, 17, offsetX((byte) 5, 30), offsetY((byte) 5, -36));
                                spawnEffect((byte) 5, 1, 16, offsetX((byte) 5, 17), offsetY((byte) 5, -36));
                            } else {
                                // Both effects travel 14 per frame in the facing direction.
                                if (isFacingRight((byte) 5)) {
                                    moveEffect((byte) 5, 0, 1, 14);
                                    moveEffect((byte) 5, 1, 1, 14);
                                } else {
                                    moveEffect((byte) 5, 0, 1, -14);
                                    moveEffect((byte) 5, 1, 1, -14);
                                }
                                if (getSkillFrame((byte) 5) % 2 == 0) {
                                    setSpriteFrame((byte) 5, 2);
                                } else {
                                    setSpriteFrame((byte) 5, 1);
                                }
                                setEffectBox((byte) 5, 0, -33, 33, -19, 19);
                            }
                        }
                        if (isHitting((byte) 5)) {
                            // Both outcomes call resolveHit: 11 starts the rising effects at 12
                            // after nextSkillFrame, and 35 skips to the finish. A miss reaching
                            // frame 11 goes to 35 without resolveHit.
                            if (getState(getOpponent((byte) 5)) != 5) {
                                setSkillFrame((byte) 5, 11);
                            } else {
                                setSkillFrame((byte) 5, 35);
                            }
                            resolveHit((byte) 5);
                        } else if (getSkillFrame((byte) 5) == 11) {
                            setSkillFrame((byte) 5, 35);
                        }
                        nextSkillFrame((byte) 5);
                    }
                    applyMovement((byte) 5);
                    break;
                }
                // Frames 30 and above are the finish; invincibility is always cleared, and layer
                // and cooldown are set only while hitting.
                setInvincible((byte) 5, false);
                if (isHitting((byte) 5)) {
                    setLayer((byte) 5, (byte) 2);
                    setCooldown((byte) 5, 25);
                }
                finishSkill((byte) 5);
                break;
            case 6:
                if (getSkillFrame((byte) 6) < 10) {
                    if (getSkillFrame((byte) 6) == 0) {
                        startSkill((byte) 6, 5);
                    } else if (getSkillFrame((byte) 6) >= 3) {
                        if (getSkillFrame((byte) 6) == 3) {
                            announceAttack(getOpponent((byte) 6), getAttackValue((byte) 6));
                        } else if (getSkillFrame((byte) 6) == 4) {
                            setStance((byte) 6, (byte) 3, 0);
                            setAnimation((byte) 6, 13);
                            // A -3 y shift is applied for the approach and undone at frame 10, or
                            // at the finish if the combo is skipped while hitting.
                            moveY((byte) 6, -3);
                        } else {
                            setMoveRange((byte) 6, 17, -17);
                            setHitBox((byte) 6, -10, 21, -26, 0);
                            if (isHitting((byte) 6)) {
                                if (getState(getOpponent((byte) 6)) != 5) {
                                    setSkillFrame((byte) 6, 10);
                                    setMoveRange((byte) 6, getX(getOpponent((byte) 6)) - getX((byte) 6) - 25,
                                            getX(getOpponent((byte) 6)) - getX((byte) 6) + 25);
                                } else {
                                    setSkillFrame((byte) 6, 46);
                                    resolveHit((byte) 6);
                                }
                            } else if (getSkillFrame((byte) 6) == 9) {
                                setSkillFrame((byte) 6, 46);
                                resolveHit((byte) 6);
                            }
                        }
                    }
                    nextSkillFrame((byte) 6);
                    break;
                }
                if (getSkillFrame((byte) 6) < 46) {
                    if (getSkillFrame((byte) 6) == 10) {
                        // This +3 undoes the -3 from frame 4. A hit in the approach sets the frame
                        // to 10 rather than 9, as the other skills do.
                        moveY((byte) 6, 3);
                        setAnimation((byte) 6, 2);
                        setHitBox((byte) 6, 10, 32, -45, -25);
                        activateHitBox((byte) 6);
                    } else if (getSkillFrame((byte) 6) != 11) {
                        if (getSkillFrame((byte) 6) == 12) {
                            setAnimation((byte) 6, 1);
                        } else if (getSkillFrame((byte) 6) == 13) {
                            playStrike();
                            setHitBox((byte) 6, 0, 46, -50, -25);
                            activateHitBox((byte) 6);
                        } else if (getSkillFrame((byte) 6) != 14) {
                            if (getSkillFrame((byte) 6) == 15) {
                                setSpriteFrame((byte) 6, 0);
                                setAnimation((byte) 6, 1);
                            } else if (getSkillFrame((byte) 6) == 16) {
                                setAnimation((byte) 6, 2);
                                setHitBox((byte) 6, 10, 32, -45, -25);
                                activateHitBox((byte) 6);
                            } else if (getSkillFrame((byte) 6) != 17) {
                                if (getSkillFrame((byte) 6) == 18) {
                                    setAnimation((byte) 6, 1);
                                } else if (getSkillFrame((byte) 6) == 19) {
                                    playStrike();
                                    setHitBox((byte) 6, 0, 46, -50, -25);
                                    activateHitBox((byte) 6);
                                } else if (getSkillFrame((byte) 6) != 20) {
                                    if (getSkillFrame((byte) 6) != 21) {
                                        if (getSkillFrame((byte) 6) == 22) {
                                            int[] xOffsets = {-15, -2, 3, 6, 16, 23, 26, 33, 37, 40, 45, 52, 97, 61, 67, 74,
                                                    81, 87, 94, 102};
                                            int[] yOffsets = {52, 40, 88, 53, 91, 20, 112, 36, 124, 80, 55, 24, 74, 46, 82,
                                                    102, 26, 120, 46, 94};
                                            setAnimation((byte) 6, 10);
                                            setSpriteFrame((byte) 6, 20);
                                            for (int i = 0; i < 20; i++) {
                                                setEffectValue((byte) 6, i, 2, offsetY((byte) 6, -yOffsets[i]));
                                                // Effects start 80 behind the offset; for i = 0 that
                                                // is offsetX(-(80 - -15)) = offsetX(-95). Later
                                                // frames move each one 6 per frame in the facing
                                                // direction.
                                                setEffectValue((byte) 6, i, 1, offsetX((byte) 6, -(80 - xOffsets[i])));
                                                if (i % 2 == 0) {
                                                    setEffectValue((byte) 6, i, 0, 11);
                                                } else {
                                                    setEffectValue((byte) 6, i, 0, 12);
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
                                                if (getSkillFrame((byte) 6) % 2 == 0) {
                                                    if (i % 2 == 0) {
                                                        setEffectValue((byte) 6, i, 0, 12);
                                                    } else {
                                                        setEffectValue((byte) 6, i, 0, 11);
                                                    }
                                                } else if (i % 2 == 0) {
                                                    setEffectValue((byte) 6, i, 0, 11);
                                                } else {
                                                    setEffectValue((byte) 6, i, 0, 12);
                                                }
                                                if (isFacingRight((byte) 6)) {
                                                    moveEffect((byte) 6, i, 1, 6);
                                                } else {
                                                    moveEffect((byte) 6, i, 1, -6);
                                                }
                                            }
                                            if (getSkillFrame((byte) 6) % 2 == 0) {
                                                // The hit box top rises 60 per frame past 18 and is
                                                // only set on even frames; at frame 24 it is -(24 -
                                                // 18) * 60 - 28 = -388.
                                                setHitBox((byte) 6, 0, 60, -(getSkillFrame((byte) 6) - 18) * 60 - 28, -20);
                                                activateHitBox((byte) 6);
                                                drawSkillSprite(4, 0, originX + scrollX, originY - 8, !isFacingRight((byte) 6));
                                            }
                                        }
                                    } else {
                                        setSpriteFrame((byte) 6, 0);
                                        setAnimation((byte) 6, 1);
                                    }
                                }
                            }
                        }
                    }
                    // From frame 23 onward the opponent rises 1 every frame, so the total lift
                    // grows with each frame the frame count stays below 46.
                    if (getSkillFrame((byte) 6) > 22) {
                        moveY(getOpponent((byte) 6), -1);
                    }
                    nextSkillFrame((byte) 6);
                    // Cleanup past frame 45 undoes the -3 lift from frame 4 only while still
                    // hitting and not already at y 168.
                    break;
                }
                if (isHitting((byte) 6)) {
                    if (getY((byte) 6) != 168) {
                        moveY((byte) 6, 3);
                    }
                    setCooldown((byte) 6, 30);
                    setLayer((byte) 6, (byte) 2);
                }
                finishSkill((byte) 6);
                break;
            default:
                break;
        }
        // break only leaves the switch, so this runs after every call, including the finishing
        // frame and fighter values with no case.
        if (notifyEnabled) {
            notifySkill(fighter, 1);
        }
    }
}
