/*
 * Steers the canvas from the title through character select (screen 5), versus (6) and loading
 * (22) into the fight (2). Emulator.paint renders the canvas into an int array 176 pixels wide.
 * colour and frameAt read pixels from that array, so a test can tell which image or frame colour
 * landed where. Bar stands in for the back buffer to capture the loading bar. The last two tests
 * call shuffleOpponents and setScreen directly to cover every character without the menus.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Issue 4: character select (screen 5), versus (screen 6), loading of the fight (screen 22). */
public class SelectTest {
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, SOFT = -7;

    /** From the start command to the select screen of title item n (0 Quick, 1 Story, 2 Practice, 3 Limit). */
    static GameDriver select(int item) throws Exception {
        GameDriver g = new GameDriver();
        g.until(1, 400);
        // Each RIGHT moves the title cursor one item, so item n takes n presses from the first.
        for (int i = 0; i < item; i++) {
            g.press(RIGHT);
        }
        g.press(FIRE);
        g.frames(1);
        assertEquals(5, g.c.currentScreen);
        return g;
    }

    /**
     * getRGB with offset 0, scan length 1 and a 1 by 1 area reads only the pixel at the image's
     * centre. Tests compare it with a screen pixel to tell which image was drawn there.
     */
    static int colour(Image i) {
        int[] a = new int[1];
        i.getRGB(a, 0, 1, i.getWidth() / 2, i.getHeight() / 2, 1, 1);
        return a[0];
    }

    /** Colour of the frame line on the left edge of portrait id. */
    static int frameAt(int[] screen, GameCanvas c, int id) {
        int[] b = c.headBounds[id];
        // The array has 176 ints per row, so the index is row * 176 + column. Here the column is
        // b[0] - 1, just left of the portrait, and the row is b[1] + b[5] / 2. The mask drops the
        // alpha byte, so the value compares with plain RGB constants.
        return screen[(b[1] + b[5] / 2) * 176 + b[0] - 1] & 0xffffff;
    }

    /** Stands for the back buffer's Graphics during the loading: keeps the widths of the loading bar. */
    static class Bar extends Graphics {
        final List<Integer> widths = new ArrayList<Integer>();
        /**
         * Only fills at y 191 are kept, the bar's row by the test's reading. Every other call does
         * nothing, so nothing is painted.
         */
        public void fillRect(int x, int y, int w, int h) { if (y == 191) widths.add(w); }
        public void setClip(int x, int y, int w, int h) { }
        public void setFont(Font f) { }
        public void setColor(int c) { }
        public void drawString(String s, int x, int y, int a) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void drawImage(Image i, int x, int y, int a) { }
    }

    @Test
    public void quickPlayChoosesPlayerThenAnotherOpponent() throws Exception {
        GameDriver g = select(0);
        // The test goes back to the title and in again, so the cursor checked below is the one a
        // fresh entry sets up.
        g.press(SOFT);
        g.until(1, 5);
        g.press(FIRE);
        g.press(RIGHT);
        assertEquals("cursor starts on 6 and wraps to 0", 0, g.c.playerChoice);
        int[] s = Emulator.paint(g.c);
        // 0xfb1818 edges the player's pick and 0x44ccff the opponent's. Pixel (37, 100) shows the
        // hovered fighter's choice image: column 0 while choosing the player, column 1 for the
        // opponent.
        assertEquals(0xfb1818, frameAt(s, g.c, 0));
        assertEquals("Werewolf's choice frame", colour(g.c.choiceImages[0][0]), s[100 * 176 + 37]);
        g.press(FIRE);
        g.press(LEFT);
        assertEquals("opponent cursor skips the player's 0", 6, g.c.hoverIndex);
        s = Emulator.paint(g.c);
        assertEquals(0xfb1818, frameAt(s, g.c, 0));
        assertEquals(0x44ccff, frameAt(s, g.c, 6));
        assertEquals("Vampire's choice frame", colour(g.c.choiceImages[6][1]), s[100 * 176 + 37]);
        g.press(FIRE);
        assertEquals(6, g.c.currentScreen);
        assertEquals(0, g.c.playerChar);
        assertEquals(6, g.c.enemyChar);
    }

    @Test
    public void versusShowsLinesWaitsForAKeyThenFacesOffAndLoads() throws Exception {
        GameDriver g = select(0);
        g.press(FIRE);
        g.press(FIRE);
        assertEquals("Vampire against Werewolf", 6, g.c.currentScreen);
        g.frames(5);
        // screenTick stays 0 for five frames while the taunt shows. FIRE sets it to 30, and the
        // face-off image shows twelve frames later.
        assertEquals("the lines stay until a key", 0, g.c.screenTick);
        assertEquals(g.c.getDialogue((byte) 6, g.c.playerTauntIndex), g.c.hintText);
        int[] s = Emulator.paint(g.c);
        // Row 75, column 5 lies in the player's portrait at top left; row 200, column 170 lies in
        // the opponent's at bottom right.
        assertEquals("player's portrait top left", colour(g.c.characterImages[6]), s[75 * 176 + 5]);
        assertEquals("opponent's bottom right", colour(g.c.characterImages[0]), s[200 * 176 + 170]);
        g.press(FIRE);
        assertEquals(30, g.c.screenTick);
        g.frames(12);
        s = Emulator.paint(g.c);
        assertEquals("S", colour(g.c.faceOffImage), s[120 * 176 + 105]);
        g.until(22, 20);
        g.until(2, 2);
    }

    @Test
    public void practiceLoadsStageHudAndBothFightersThenFights() throws Exception {
        GameDriver g = select(2);
        g.press(FIRE);
        // FIRE takes player 6, and one RIGHT makes opponent 1, as the stage and image checks below
        // confirm.
        g.press(RIGHT);
        g.press(FIRE);
        assertEquals("Practice goes straight to the loading", 22, g.c.currentScreen);
        Graphics screen = g.c.backGraphics;
        Bar bar = new Bar();
        g.c.backGraphics = bar;
        // One updateScreen runs the whole loading: all seven widths are drawn and the screen is 2
        // on return. The widths equal 86 * p / 100 truncated for p = 0, 10, 20, 40, 60, 80, 100;
        // for example, 86 * 20 / 100 = 17.2 gives 17.
        g.c.updateScreen();
        // The real Graphics goes back before any frame runs, or later paints would vanish into
        // Bar.
        g.c.backGraphics = screen;
        assertEquals("bar at 0..100%", Arrays.asList(0, 8, 17, 34, 51, 68, 86), bar.widths);
        assertEquals(2, g.c.currentScreen);
        assertEquals("opponent 1's stage", 1, g.c.layerSet);
        assertNotNull(g.c.layerImages[3]);
        // The player's frame 0 and the opponent's frame 1 are the very choice-image objects, not
        // reloaded copies.
        assertSame(g.c.choiceImages[6][0], g.c.playerImages[0]);
        assertNotNull(g.c.playerImages[15]);
        assertSame(g.c.choiceImages[1][1], g.c.enemyImages[1]);
        assertNotNull(g.c.enemyImages[21]);
        g.frames(3);
        assertEquals(2, g.c.currentScreen);
    }

    @Test
    public void opponentIsNeverThePlayerInAnyMode() throws Exception {
        GameDriver g = select(0);
        for (int p = 0; p < 7; p++) {
            // The cursor starts on 6, so p + 1 RIGHTs land on p. For p = 2 it goes 6, 0, 1, 2.
            for (int i = 0; i <= p; i++) {
                g.press(RIGHT);
            }
            assertEquals(p, g.c.playerChoice);
            g.press(FIRE);
            Set<Integer> seen = new HashSet<Integer>();
            // Seven steps right, then seven left, go round the ring both ways. Six distinct ids in
            // range, none equal to p, mean every other fighter is reachable and p is skipped.
            for (int i = 0; i < 14; i++) {
                g.press(i < 7 ? RIGHT : LEFT);
                assertTrue("opponent " + g.c.hoverIndex + " for " + p,
                        g.c.hoverIndex != p && g.c.hoverIndex >= 0 && g.c.hoverIndex < 7);
                seen.add(g.c.hoverIndex);
            }
            assertEquals(6, seen.size());
            // Going back to the title and pressing FIRE again makes the next player start from a
            // cursor on 6.
            g.press(SOFT);
            g.until(1, 5);
            g.press(FIRE);
        }
        g.press(SOFT);
        g.until(1, 5);
        // Three RIGHTs reach Limit. There the first FIRE picks the player and the second goes
        // straight to versus.
        for (int i = 0; i < 3; i++) {
            g.press(RIGHT);
        }
        g.press(FIRE);
        g.press(FIRE);
        assertEquals("Limit: one choice, then versus", 6, g.c.currentScreen);
        assertTrue(g.c.enemyChar != g.c.playerChar);
    }

    @Test
    public void storyShufflesSixDistinctOpponents() throws Exception {
        GameDriver g = select(1);
        // LEFT from 6 gives fighter 5, and one FIRE goes straight to loading with enemyOrder[0] as
        // the opponent.
        g.press(LEFT);
        g.press(FIRE);
        assertEquals(22, g.c.currentScreen);
        assertEquals(5, g.c.playerChar);
        assertEquals(g.c.enemyOrder[0], g.c.enemyChar);
        for (int p = 0; p < 7; p++) {
            g.c.playerChar = (byte) p;
            // Twenty shuffles per player: each must hold six different ids in 0..6, none of them
            // the player.
            for (int n = 0; n < 20; n++) {
                g.c.shuffleOpponents();
                Set<Byte> ids = new HashSet<Byte>();
                for (byte id : g.c.enemyOrder) {
                    assertTrue(id >= 0 && id < 7 && id != p);
                    ids.add(id);
                }
                assertEquals(6, ids.size());
            }
        }
    }

    @Test
    public void everyFightersFramesStageIconsAndDigitsLoad() throws Exception {
        GameDriver g = select(0);
        for (int id = 0; id < 7; id++) {
            g.c.playerChar = (byte) id;
            // (id + 1) % 7 keeps the opponent different from the player, wrapping 6 to 0.
            g.c.enemyChar = (byte) ((id + 1) % 7);
            g.c.setScreen((byte) 22);
            // setScreen 22 plus one frame loads everything and reaches the fight.
            g.frames(1);
            assertEquals(2, g.c.currentScreen);
            for (int i = 0; i < g.c.layerOffsets[g.c.layerSet].length; i++) {
                assertNotNull("stage of " + g.c.enemyChar + " layer " + i, g.c.layerImages[i]);
            }
            for (Image i : g.c.iconImages) {
                assertNotNull(i);
            }
            assertNotNull(g.c.digitImages[0]);
            assertNotNull(g.c.digitImages[1]);
            for (int i = 0; i < g.c.frameCounts[id]; i++) {
                assertNotNull("p" + id + " frame " + i, g.c.playerImages[i]);
            }
            for (int i = 0; i < g.c.frameCounts[g.c.enemyChar]; i++) {
                assertNotNull("p" + g.c.enemyChar + " frame " + i, g.c.enemyImages[i]);
            }
        }
    }
}
