import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    final byte jumpAction;

    final byte bandCount;
    final byte frameAttackB;

    int[] offsetsX;

    /**
     * Current phase; drawScreen chooses what to draw from it.
     */
    byte pendingAction;
    int[][] cellGrid;
    byte[][][] tileMap;
    byte activeSlot;
    byte activeIdx;
    int[] roundScores;

    int comboCount;
    int charIndex;

    boolean paused;
    int caseIndex;
    int enemiesDefeated;

    int frame;

    int finalBannerTimer;
    String[] enemyNames;

    int playerLine;
    int opponentLine;

    // Per portrait: x, y, source x, source y, width, height
    int[][] headBounds;

    Image[] playerImages;

    Image[][] choiceImages;
    Image logo;
    Image[] menuImages;
    Image[] characterImages;
    Image[] frameCorners;
    Image[] bannerImages;
    Image backgroundImage;
    Image cursor;
    Image dimCursor;
    Image panel;
    Image buttonImage;
    Image cursorImage;

    Image healthBarImage;
    Image footerImage;

    Image footerRightImage;

    int menuIndex;
    int phaseTimer;
    int hoverIndex;
    int helpPage;

    boolean hovering;
    String hintText;

    Font font;

    int lineSpacing;

    /**
     * Frame counter shared by the phases. Intro, title and character select advance it inside
     * their draw methods; the versus screen only reads it.
     */
    int chargeTimer;

    boolean inputEnabled;

    int[][][] actionFrames;

    int loadProgress;

    // Off-screen buffer that paint() copies to the screen
    Image backBuffer;
    Graphics backGraphics;
    DirectGraphics directGraphics;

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
        g.drawImage(footerImage, 0, 199, Graphics.TOP | Graphics.LEFT);
    }

    void drawFooterRight(Graphics g) {
        g.drawImage(footerRightImage, 168, 200, Graphics.TOP | Graphics.LEFT);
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
        // index choiceImages, actionFrames and enemyNames, so they must stay below 7.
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
            g.drawImage(choiceImages[characterExpression][0], 37 + actionFrames[characterExpression][0][0],
                    tmpYOffsetCharacterToFrame + 30,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        else {
            g.drawImage(choiceImages[characterExpression][1], 37 + actionFrames[characterExpression][1][0],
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
        // to 6 and 8 upwards are text pages; 7 is the game description.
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
        else if (helpPage == 7) {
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
                    // Any helpPage from 8 upwards ends up here.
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
            g.drawImage(buttonImage, 88 - shift, 104 -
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
}
