import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
  final byte idleState;
  final byte guardAction;
  final byte attackState;
  final byte bandCount;
  final byte frameAttackB;
  final byte frameCastA;
  final byte hitLeft;

  int cameraX;
  int cameraY2;
  int playerOneTop;
  int playerTwoTop;
  boolean drawPlayerFirst;
  byte[][][] tileMap;
  byte exploreSel;
  byte charState;
  int comboCount;
  int selectedHero;
  int selectedIdx;
  int energy;
  boolean flashActive;
  int frame;
  byte[][] colliderMask;
  Image background;

  // Lifts slot 1's sprite by the given height over four steps starting at startStep.
  void animateLift(int height, int startStep) {
    // rise keeps the given height for the horizontal travel, and the player top uses it too. The
    // part path below uses height + 50. With height 30, part 0 goes to y 88, 108, 128 and 168 and
    // x offset 20, 30, 40 and 50 over the four steps.
    int rise = height;
    int baseX = 20;
    if (exploreSel == 1) {
      playerOneTop = 168 - height;
    } else {
      playerTwoTop = 168 - height;
    }
    height += 50;
    if (getStep((byte) 1) == startStep) {
      placePart((byte) 1, 0, 20, getSlotX((byte) 1, baseX), 168 - height);
    } else if (getStep((byte) 1) == startStep + 1) {
      placePart((byte) 1, 0, 20, getSlotX((byte) 1, baseX + rise / 3), 168 - height + height / 4);
    } else if (getStep((byte) 1) == startStep + 2) {
      placePart((byte) 1, 0, 21, getSlotX((byte) 1, baseX + rise * 2 / 3), 168 - height / 2);
    } else if (getStep((byte) 1) == startStep + 3) {
      placePart((byte) 1, 0, 21, getSlotX((byte) 1, baseX + rise), 168);
      landSlot((byte) 1);
    }
    // The hit area is set on every call, whatever the step.
    setHitArea((byte) 1, 0, -60, 12, -25, 25);
  }

  // Three-step grab animation for slot 2 starting at startStep.
  void animateGrab(int offsetX, int startStep, int partCount) {
    if (getStep((byte) 2) == startStep) {
      placePart((byte) 2, 0, 5, getSlotX((byte) 2, offsetX), 5);
      placePart((byte) 2, 1, 5, getSlotX((byte) 2, offsetX - 22), 144);
      setPartCount((byte) 2, partCount);
    } else if (getStep((byte) 2) == startStep + 1) {
      placePart((byte) 2, 1, 19, getSlotX((byte) 2, offsetX - 34), 146);
      placePart((byte) 2, 2, 18, getSlotX((byte) 2, offsetX - 11), 147);
      // Only a count of 2 is raised to 3, so that part 2 placed above is counted; other counts
      // stay as given.
      if (partCount == 2) {
        setPartCount((byte) 2, 3);
      }
      // Part 0 drops 40 at each of the last two steps, 80 in total below its start at y 5.
      addPart((byte) 2, 0, 2, 40);
    } else if (getStep((byte) 2) == startStep + 2) {
      setPart((byte) 2, 1, 1, getSlotX((byte) 2, offsetX - 37));
      setPart((byte) 2, 1, 2, 150);
      setPart((byte) 2, 2, 1, getSlotX((byte) 2, offsetX - 8));
      setPart((byte) 2, 2, 2, 151);
      addPart((byte) 2, 0, 2, 40);
      landSlot((byte) 2);
    }
    setHitArea((byte) 2, 0, -20, 20, -80, 60);
  }

  // Advances the scripted animation of the given special move by one step.
  void updateActor(byte slot) {
    // Each case scripts one special move by its step number. While the step is under the case's
    // limit, the matching branch runs and expireFrameTable is called. Once the step reaches the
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
              setPart((byte) 0, i1, 2, 168 + yOffsets[i1]);
              // With the flag clear, x is mirrored as cameraX + 176 - offset.
              setPart((byte) 0, i1, 1, isSlotFlag((byte) 0) ? cameraX + xOffsets[i1] : cameraX + 176 - xOffsets[i1]);
              // At step 0 even parts get frame 18 and odd parts 19. The loop below flips this by
              // step parity, so neighbouring parts always show opposite frames.
              if (i1 % 2 == 0) {
                setPart((byte) 0, i1, 0, 18);
              } else {
                setPart((byte) 0, i1, 0, 19);
              }
            }
          } else if (getStep((byte) 0) < 34) {
            if (getStep((byte) 0) == 10) {
              setValueA(getOppSlot((byte) 0), 6);
              moveBy(getOppSlot((byte) 0), -6, 6);
              shiftX(getOppSlot((byte) 0), -20);
            } else if (getStep((byte) 0) == 11) {
              moveBy(getOppSlot((byte) 0), -6, 6);
              shiftX(getOppSlot((byte) 0), 6);
            } else if (getStep((byte) 0) == 12) {
              moveBy(getOppSlot((byte) 0), -6, 6);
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
                  setPart((byte) 0, i, 0, 19);
                } else {
                  setPart((byte) 0, i, 0, 18);
                }
              } else if (i % 2 == 0) {
                setPart((byte) 0, i, 0, 18);
              } else {
                setPart((byte) 0, i, 0, 19);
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
          expireFrameTable((byte) 0);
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
            placePart((byte) 1, 0, 13, getSlotX((byte) 1, 20), getSlotY((byte) 1, -32));
            placePart((byte) 1, 1, 18, getSlotX((byte) 1, 14), getSlotY((byte) 1, -36));
            placePart((byte) 1, 2, 18, getSlotX((byte) 1, 31), getSlotY((byte) 1, -31));
            placePart((byte) 1, 3, 18, getSlotX((byte) 1, 27), getSlotY((byte) 1, -39));
            setVelocity((byte) 1, -14);
          } else if (getStep((byte) 1) < 15) {
            // gap / 10 per step over steps 5-14 carries parts 1-3 roughly across the distance
            // between the slots. A gap under 10 adds nothing, and slots closer than 17 make the
            // step negative.
            int gap = Math.abs(getCurPos((byte) 1) - getCurPos(getOppSlot((byte) 1))) - 26;
            addVelocity((byte) 1, 3);
            for (int i1 = 1; i1 < 4; i1++) {
              addPartFacing((byte) 1, i1, 1, gap / 10);
              addPart((byte) 1, i1, 2, getVelocity((byte) 1));
              // From step 12 on, parts 1-3 switch to frame 21 for the rest of the flight.
              if (getStep((byte) 1) > 11) {
                setPart((byte) 1, i1, 0, 21);
              }
            }
          } else if (getStep((byte) 1) == 15) {
            // comboCount is reused to hold the gap between the two slots minus 26. Steps 16-25
            // read it, so nothing else may write it during that window.
            comboCount = Math.abs(getCurPos((byte) 1) - getCurPos(getOppSlot((byte) 1))) - 26;
            setValueA(getOppSlot((byte) 1), 6);
            setValueA((byte) 1, 0);
            placePart((byte) 1, 0, 19, getCurPos(getOppSlot((byte) 1)), 158);
          } else if (getStep((byte) 1) < 26) {
            // Ten steps of comboCount / 10 cover about the stored gap in each axis. A gap of 95
            // moves 9 per step, 90 in total.
            moveBy((byte) 1, comboCount / 10, -comboCount / 10);
            if (getAnimFrame((byte) 1) == 0) {
              setValueA((byte) 1, 2);
            } else if (getAnimFrame((byte) 1) == 2) {
              setValueA((byte) 1, 8);
            } else {
              setValueA((byte) 1, 0);
            }
          } else if (getStep((byte) 1) == 30) {
            shiftX(getOppSlot((byte) 1), 300);
            setValueA((byte) 1, 12);
            placePart((byte) 1, 1, 14, getSlotX((byte) 1, 20), 142);
            playMusic((byte) 1);
          }
          expireFrameTable((byte) 1);
          break;
        }
        resetParts((byte) 1);
        setPose((byte) 1, (byte) 0);
        finishSpecial();
        break;
      case 2:
        if (getStep((byte) 2) < 79) {
          // This is decided again every step from exploreSel, so it follows a change during the
          // move.
          if (exploreSel == 2) {
            drawPlayerFirst = true;
          } else {
            drawPlayerFirst = false;
          }
          if (getStep((byte) 2) == 0) {
            setValueA((byte) 2, 13);
            setRangeTimer((byte) 2, -1, 1);
            setValueA(getOppSlot((byte) 2), 4);
            setPose(getOppSlot((byte) 2), (byte) 13);
            placePart((byte) 2, 0, 18, getSlotX(getOppSlot((byte) 2), 18), 140);
            placePart((byte) 2, 1, 19, getSlotX(getOppSlot((byte) 2), -10), 140);
          } else if (getStep((byte) 2) >= 6) {
            if (getStep((byte) 2) == 6) {
              setValueA((byte) 2, 12);
              setRangeTimer((byte) 2, 8, -8);
              setPose(getOppSlot((byte) 2), (byte) 13);
              shiftX(getOppSlot((byte) 2), 400);
              placePart((byte) 2, 0, 5, getCurPos(getOppSlot((byte) 2)), 140);
            } else if (getStep((byte) 2) < 14) {
              // Steps 7-13 raise part 0 by 4 each, 28 in total, from y 140 to 112.
              addPart((byte) 2, 0, 2, -4);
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
              setRangeTimer((byte) 2, -1, 1);
              playMusic((byte) 1);
            }
          }
          // Runs on every step of the move, before the frame table expires.
          setSlotUsed((byte) 2);
          expireFrameTable((byte) 2);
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
            setRangeTimer((byte) 3, -5, 5);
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
          expireFrameTable((byte) 3);
          break;
        }
        resetParts((byte) 3);
        setPose((byte) 3, (byte) 0);
        finishSpecial();
        break;
      case 4:
        if (getStep((byte) 4) < 58) {
          if (getStep((byte) 4) == 0) {
            setValueA((byte) 4, 0);
            setValueA(getOppSlot((byte) 4), 4);
            setPose(getOppSlot((byte) 4), (byte) 13);
            placePart((byte) 4, 0, 20, getSlotX((byte) 4, -6), getSlotY((byte) 4, -40));
          } else if (getStep((byte) 4) == 1) {
            placePart((byte) 4, 0, 19, getSlotX((byte) 4, -4), getSlotY((byte) 4, -39));
            flashScreen(16777215);
          } else if (getStep((byte) 4) == 2) {
            // Clears the flash started one step earlier, so it lasts a single step.
            flashActive = false;
            placePart((byte) 4, 0, 20, getSlotX((byte) 4, -6), getSlotY((byte) 4, -40));
          } else if (getStep((byte) 4) == 3) {
            setPose(getOppSlot((byte) 4), (byte) 13);
            placePart((byte) 4, 0, 21, getTarget(getOppSlot((byte) 4)), 144);
            shiftX(getOppSlot((byte) 4), 300);
          } else if (getStep((byte) 4) >= 15) {
            if (getStep((byte) 4) == 15) {
              placePart((byte) 4, 0, 22, getTarget(getOppSlot((byte) 4)), 162);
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
              setPart((byte) 4, 0, 0, 23);
              setPart((byte) 4, 0, 2, 165);
              scatterParts(new int[]{0, -4, 6}, new int[]{-20, -17, -15}, new int[]{-11, 8, 10, -12, -14, 0},
                  new int[]{-16, -14, -10, -12, -9, -6}, new int[]{-16, -12, 17, 11, 0, 9, -8},
                  new int[]{-3, -15, -6, -10, -14, -5, -9});
            } else if (getStep((byte) 4) == 18) {
              scatterParts(new int[]{0}, new int[]{-7}, new int[]{-12, 9, 11, -13, -15, 0, 13},
                  new int[]{-6, -5, -4, 0, -4, 0, -4}, new int[]{-19, -15, 20, 14, 0, 11, -12, 10},
                  new int[]{-4, 0, -2, -1, 1, 1, 0, -3});
            } else if (getStep((byte) 4) == 23) {
              placePart((byte) 4, 17, 26, getSlotX((byte) 4, 20), 133);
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
            applyFrame((byte) 4, getAnimFrame((byte) 4));
          }
          expireFrameTable((byte) 4);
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
            setRangeTimer((byte) 5, 7, -7);
            setPartCount((byte) 5, 7);
            for (int i = 0; i < 7; i++) {
              placePart((byte) 5, i, 17, isSlotFlag((byte) 5) ? cameraX + startX[i] : cameraX + 176 - startX[i], 168 - startY[i]);
            }
          } else if (getStep((byte) 5) < 17) {
            int targetX = getCurPos(getOppSlot((byte) 5));
            for (int i = 0; i < 7; i++) {
              // Each step recomputes x from the start point and divides the full distance by 17
              // minus the step. The divisor runs from 16 down to 1 over steps 1-16, so it never
              // reaches zero, and the move speeds up toward the end. With 160 pixels to cover, x
              // is 10 in at step 1, 16 at step 7, 80 at step 15 and the full 160 at step 16.
              setPart((byte) 5, i, 1,
                  isSlotFlag((byte) 5) ? cameraX + startX[i] + (targetX - cameraX - startX[i]) / (17 - getStep((byte) 5))
                  : cameraX + 176 - startX[i] - (176 - startX[i] - targetX + cameraX) / (17 - getStep((byte) 5)));
              // Integer division drops the remainder, so the y drift falls short. For part 0, (80
              // - 53) / 16 is 1, which gives 16 pixels over 16 steps instead of 27; the
              // assignments at step 16 put every part on its exact end point.
              addPart((byte) 5, i, 2, -(endY[i] - startY[i]) / 16);
              if (getStep((byte) 5) == 16) {
                setPart((byte) 5, i, 2, 168 - endY[i]);
                // Overrides the x and y set above on the final step.
                setPart((byte) 5, i, 1, isSlotFlag((byte) 5) ? targetX + endX[i] : targetX - endX[i]);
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
            applyFrame((byte) 5, getAnimFrame((byte) 5));
          }
          setSlotUsed((byte) 5);
          expireFrameTable((byte) 5);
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
              setPart((byte) 6, i1, 2, 168 - startY[i1]);
              setPart((byte) 6, i1, 1, isSlotFlag((byte) 6) ? targetX - startX[i1] : targetX + startX[i1]);
              if (i1 % 2 == 0) {
                setPart((byte) 6, i1, 0, 12);
              } else {
                setPart((byte) 6, i1, 0, 11);
              }
            }
          } else if (getStep((byte) 6) < 28) {
            for (int i1 = 0; i1 < 20; i1++) {
              // The frame swaps with step parity, so neighbouring parts always show opposite
              // frames.
              if (getStep((byte) 6) % 2 == 0) {
                if (i1 % 2 == 0) {
                  setPart((byte) 6, i1, 0, 11);
                } else {
                  setPart((byte) 6, i1, 0, 12);
                }
              } else if (i1 % 2 == 0) {
                setPart((byte) 6, i1, 0, 12);
              } else {
                setPart((byte) 6, i1, 0, 11);
              }
              if (getStep((byte) 6) < 12) {
                if (isSlotFlag((byte) 6)) {
                  // Steps 6-11 move each part by a sixth of its distance, and truncation leaves
                  // them short. Part 0 moves (30 - (-16)) / 6 = 7 per step, 42 instead of 46; step
                  // 12 then sets each part's final position directly.
                  addPart((byte) 6, i1, 1, (startX[i1] - endX[i1]) / 6);
                } else {
                  addPart((byte) 6, i1, 1, -(startX[i1] - endX[i1]) / 6);
                }
                addPart((byte) 6, i1, 2, (startY[i1] - endY[i1]) / 6);
              }
            }
            // This runs after the frame loop of the same step, which no longer moves parts once
            // the step is 12.
            if (getStep((byte) 6) == 12) {
              setRecord(0, 0, getOffsetX((byte) 6, -8), 138, !isSlotFlag((byte) 6));
              for (int i1 = 0; i1 < 20; i1++) {
                setPart((byte) 6, i1, 1, isSlotFlag((byte) 6) ? targetX + endX[i1] : targetX - endX[i1]);
                setPart((byte) 6, i1, 2, 168 - endY[i1]);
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
          expireFrameTable((byte) 6);
          break;
        }
        setPose((byte) 6, (byte) 0);
        finishSpecial();
        break;
      default:
        break;
    }
  }
}
