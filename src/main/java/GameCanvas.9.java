import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Two fighters share this canvas. Every per-slot helper sends a slot equal to activeSlot to one
 * field set (phase, actionOfB, animTick, baseX/baseY, airborne, hudAlpha/difficulty2). Any other
 * slot goes to the second set (actionState, actionOfA, actionTimer, curX/energy2, enemyFacesRight,
 * hudLevel/killCount).
 */
public class GameCanvas extends Canvas implements Runnable {
  final byte idleState;
  final byte hitAction;
  final byte attackState;
  final byte bandCount;
  final byte keyRight;
  final byte frameAttackA;
  final byte frameAttackB;
  final byte frameHurt;
  final byte frameCastA;
  final byte frameCastB;
  final byte hitLeft;
  byte pendingAction;
  byte phase;
  byte actionState;
  byte fadeTimer;
  byte battleMode;
  byte actionOfB;
  byte actionOfA;
  int cameraX;
  int cameraY2;
  int baseX;
  int baseY;
  int curX;
  int energy2;
  int[][] cellFlags;
  byte[][][] tileMap;
  int pendingA;
  int enemyHitCount;
  int counter;
  byte activeSlot;
  byte activeIdx;
  int energy;
  int enemyHealth;
  int coins;
  int playerEnergy;
  int combo;
  boolean airborne;
  boolean enemyFacesRight;
  int difficulty;
  int comboStep;
  boolean paused;
  boolean flagB;
  int animTick;
  int actionTimer;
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
  byte hudAlpha;
  byte hudLevel;
  int damage;
  int attackPower;
  int cooldown;
  boolean canBuy;
  boolean hitB;
  boolean blockedA;
  boolean blockedB;
  int difficulty2;
  int killCount;
  int bulletCount;
  int flashY;
  boolean dirty;
  int flashStage;
  int airCountB;
  int airCountA;
  int cursorX;
  int cursorY;
  boolean bannerShown;
  boolean isTransition;
  int fadeAmount;
  int caseIndex;
  int fadeStep;
  int pauseTimer;
  int lastTick;
  boolean isTextShown;
  boolean isAutoPlay;
  boolean isRecording;
  boolean fireHeld;
  int currentKey;
  int[][] enemyFrames;
  byte[][] enemyAnimIds;
  Image background;
  int menuIndex;
  String bannerText;
  int chargeTimer;
  byte currentMusic;
  
  /**
   * Rows 1..n follow row 0, whose column 1 gives the base x, with y based at 168. The three groups
   * get 24, 16 and 12. Example: 2, 1 and 0 entries fill rows 1–2 and 3, and the count is 4. Each
   * ys array must be at least as long as its xs array.
   */
  void addSprites(int[] xs1, int[] ys1, int[] xs2, int[] ys2, int[] xs3, int[] ys3) {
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
    setTileCount((byte) 4, n1 + n2 + n3 + 1);
  }
  
  void resetPlayer(byte slot) {

    setValueA(slot, 5);
    if (slot == 5) {
      setGridRow((byte) 5, 0, 2, offsetX(slot, 28), 138);
    }
  }
  
  /**
   * Each hit test compares one fighter's body box (setBoxBounds or setBounds) with the opponent's
   * part box from setOuterBounds. canBuy and hitB latch, so a contact registers once until they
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
    
    if (overlaps(leftA,rightA,flashTick,bottomA, leftBoundOffset, outerRightB ,leftBoundHeight,outerBottomB) &&!canBuy) {
      canBuy=true;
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
        isAutoPlay = true;
      
      if (phase==10&&airCountB>4) {
        avoidObstacle(activeIdx);
        flashStage=0;
        cursorX=0;
        airCountB=0;
        animTick=0;
        phase=20;
        isAutoPlay=false;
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
      if (!blockedA) {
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

      if (enemyFacesRight) {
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
        placeAtCenter(activeSlot);
        setRecord(0, 0, bulletCount + cameraX, flashY, enemyFacesRight);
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
    if ((phase == 10 && isAutoPlay)&&((actionOfB!=3)||(actionState==8))) {
      flashStage=0;
      updateFacing();
      if (airborne) {
        bulletCount = getTarget(activeSlot) +8 - cameraX;
      } else {
        bulletCount = getTarget(activeSlot)-8 - cameraX;
      }
      flashY = getRow(activeSlot) - 18;
      
        isAutoPlay = false;
        avoidObstacle(activeSlot);
        airCountB++;
    }
    if (phase == 11&& (actionState != 9)) {
      if (isAutoPlay&&(actionOfB!=3)) {
        isAutoPlay = false;
        
        placeAtCenter(activeIdx);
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
       && !blockedA && !blockedB) {
      
       if (isSlotFlag(getOtherSlot(slot))) {
          moveScene(getOtherSlot(slot), -8);
        } else {
          moveScene(getOtherSlot(slot), 8);
        }
      } else if (getState(getOtherSlot(slot)) != 3) {
          addPosition(slot, -8, 8);
      }

  }
  
  /**
   * While the opponent is still mid-move, the slot takes the opponent's direction byte as its
   * state (hudLevel for activeSlot, hudAlpha otherwise).
   */
  void applyNextTurn(byte slot) {
    if (isActive(getOtherSlot(slot))) {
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
        setPhase(slot, (byte) 0);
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
          setPhase(slot, (byte) 0);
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
          setPhase(slot, (byte) 0);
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
        airborne = !enemyFacesRight;
      } else {
        enemyFacesRight = !airborne;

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
      setJumpSpeed(slot,i);
      addRow(slot, -6);
         setStep(slot, 1); 
    }
    if (getTally(slot) < 0) {
      setValueA(slot, 4);
    } else {
      setValueA(slot, 6);
    }
    addRow(slot, getTally(slot));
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
    } else if (enemyFacesRight) {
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
      if (enemyFacesRight) {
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
  int getRightBound(byte slot) {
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
    setTileCount(slot, 0);
    resetPending(slot);
    clearBounds(slot);
    setValueA(slot, 1);
    setPhase(slot, (byte) 0);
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
  void setStep(byte slot, int anim) {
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
  void setBoxBounds(byte slot, int i, int i1, int i2, int i3) {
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
        if (enemyFacesRight) {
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
        if (enemyFacesRight) {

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
      blockedA  = blocked;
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
  void placeAtCenter(byte slot) {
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
    handleKeyPress(key);
    break;
  case 2:
    if (battleMode==30) {
      handleModeKey(key);
  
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
    // Code input is read only while fadeTimer is 2 and chargeTimer is 20..49.
    if (fadeTimer == 2 && chargeTimer<50&&chargeTimer>=20) {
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
    handleBackKey(key);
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
}
