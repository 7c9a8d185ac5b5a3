import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	final byte frameAttackB;
	final byte jumpAction;
	final byte attackState;
	final byte hitAction;
	final byte landAction;
	final byte recoverAction;
	final byte victoryAction;
	byte pendingAction;
	byte actionState;
	byte enemyActionState;
	byte fadeTimer;
	byte battleMode;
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
	int[][] cellGrid;
	int[][] enemyHitBoxes;
	int[][] cellFlags;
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
	int energy;
	int enemyHealth;
	int playerEnergy;
	int combo;
	boolean airborne;
	boolean enemyFacesRight;
	boolean paused;
	boolean isMuted;
	int actionTimer;
	int enemyActionTimer;
	int animTick;
	int battleTick;
	boolean blinkFlag;
	int attackPower;
	int cooldown;
	boolean roundOver;
	int flashTick;
	int bulletCount;
	int flashY;
	boolean dirty;
	int flashStage;
	boolean doorOpen;
	int cursorX;
	int cursorY;
	boolean bannerShown;
	boolean isTransition;
	boolean bonusActive;
	int fadeAmount;
	int caseIndex;
	int fadeStep;
	int enemiesDefeated;
	int difficulty;
	int frame;
	int losses;
	int pauseTimer;
	boolean isTextShown;
	boolean confirmed;
	byte iconType;
	int finalBannerTimer;
	int frameTick;
	int[][][][] layerOffsets;
	int[] enemyCounts;
	byte[][] enemyAnimIds;
	int layerSet;
	Image[] layerImages;
	Image[] playerImages;
	Image[] enemyImages;
	Image[] effectImages;
	Image[] menuImages;
	Image[] iconImages;
	Image[] digitImages;
	Image background;
	InputStream resourceStream;
	int keyState;
	boolean pendingTrainingAdvance;
	String hintText;
	String bannerText;
	Font font;
	int bgOffset;
	int chargeTimer;
	boolean inputEnabled;
	int loadProgress;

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
			g.setColor(bgOffset);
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
			if((actionState==14||actionState==9) && activeSlot == 1) {
			} else {
				g.drawImage(playerImages[playerHealthLeft], frameCounter - cameraX, y, 33);
			}
			for (int i = 0; i < pendingA; i++) {
				if(activeSlot==1)
					g.drawImage(playerImages[cellGrid[i][0]], cellGrid[i][1] - cameraX, cellGrid[i][2] + 6, 3);
				else g.drawImage(playerImages[cellGrid[i][0]], cellGrid[i][1] - cameraX, cellGrid[i][2], 3);
			}
			if((actionState==14||actionState==9) && activeSlot == 1) {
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
		if (enemyFacesRight) {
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
			if(!((enemyActionState==14||enemyActionState==9) && activeIdx == 1))
			drawImageScaled(g, dg, enemyImages[bossTimer], enemyScreenX - cameraX, y, 33);
			 for (int i = 0; i < enemyHitCount; i++)
		{
				if(activeIdx==1)
			drawImageScaled(g,dg,enemyImages[enemyHitBoxes[i][0]], enemyHitBoxes[i][1] - cameraX, enemyHitBoxes[i][2] + 6,3);
				else drawImageScaled(g,dg,enemyImages[enemyHitBoxes[i][0]], enemyHitBoxes[i][1] - cameraX, enemyHitBoxes[i][2],3);
		}
			if((enemyActionState==14||enemyActionState==9) && activeIdx == 1) {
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
	bgOffset=imgx;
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
		actionState=14;
		enemyActionState=14;
		fadeTimer=14;
		chargeTimer=0;
		actionTimer=0;
		enemyActionTimer=0;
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
		actionState=0;
		enemyActionState=0;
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
}
