/*
 * Walks the title menu and its screens by key presses through GameDriver, painting after every key
 * so a screen that draws a missing image fails. title brings each test to the menu after the start
 * screen. backToTitle checks that the right soft key leads from a screen back to the menu. The
 * tests cover stepping and running entries, Help pages, About and Coming Soon, the sound toggle
 * and the music players it drives, Exit ending the suspended game loop, the menu's wrap-around
 * with one sound entry hidden, and paging limits in Help.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 3: the title menu and its screens (Help, About, Coming Soon, Sound on/off, Exit). */
public class MenuTest {
    /**
     * Negative codes for the arrows, fire and soft keys; digit keys use their character codes,
     * such as 54 for '6'.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    /** From the start command to the title menu. */
    static GameDriver title() throws Exception {
        GameDriver g = new GameDriver();
        // Screen 20 comes first, then the title (screen 1) within five more frames.
        g.until(20, 400);
        g.until(1, 5);
        g.frames(1);
        return g;
    }

    /** Presses a key n times, a frame after each, and paints the screen (a null image throws). */
    static void key(GameDriver g, int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            g.press(key);
            g.frames(1);
            // Painting after each key makes a screen that draws a null image fail here.
            Emulator.paint(g.c);
        }
    }

    /** The soft key goes back through the loading screen to the title, cursor on Quick Play. */
    static void backToTitle(GameDriver g) throws Exception {
        key(g, SOFT_R, 1);
        g.until(1, 10);
        Emulator.paint(g.c);
        // The cursor comes back on index 0, Quick Play.
        assertEquals(0, g.c.menuIndex);
    }

    @Test
    public void titleMenuStepsAndRunsTheEntry() throws Exception {
        GameDriver g = title();
        key(g, 54, 2); // '6' twice: Practice Mode
        assertEquals(2, g.c.menuIndex);
        key(g, 52, 1); // '4': Story Mode
        assertEquals(1, g.c.menuIndex);
        key(g, 53, 1); // '5' runs it: character select
        assertEquals(5, g.c.currentScreen);
        assertEquals(0, g.c.battleMode);
    }

    @Test
    public void helpMenuRulesPagesAndControlStartsTraining() throws Exception {
        GameDriver g = title();
        // Four steps right from Quick Play reach Help at index 4.
        key(g, RIGHT, 4);
        key(g, FIRE, 1);
        assertEquals("Help", 30, g.c.currentScreen);
        assertEquals("Introduction lit", -1, g.c.helpPage);
        key(g, DOWN, 1);
        // DOWN then the left soft key open Rules on its first page, 2.
        key(g, SOFT_L, 1);
        assertEquals("Rules, first page", 2, g.c.helpPage);
        assertTrue(g.c.hintText.startsWith("Quick Play:"));
        key(g, DOWN, 1);
        assertTrue(g.c.hintText.startsWith("Practice mode:"));
        key(g, SOFT_R, 1);
        assertEquals("back to the help menu", -1, g.c.helpPage);
        // Two more DOWNs reach Control, which runs a training fight (battleMode 30).
        key(g, DOWN, 2);
        key(g, FIRE, 1);
        g.until(2, 5);
        assertEquals("Control starts the training", 30, g.c.battleMode);
    }

    @Test
    public void aboutAndComingSoonShowAndReturn() throws Exception {
        GameDriver g = title();
        // Five steps right reach About at index 5.
        key(g, RIGHT, 5);
        key(g, FIRE, 1);
        assertEquals("About", 10, g.c.currentScreen);
        assertNotNull(g.c.logo);
        backToTitle(g);
        // Two steps left from 0 wrap to 9 and then 8, Coming Soon.
        key(g, LEFT, 2);
        key(g, FIRE, 1);
        assertEquals("Coming Soon", 15, g.c.currentScreen);
        assertTrue(g.c.hintText.startsWith("The Example Games newly released masterpiece"));
        backToTitle(g);
    }

    @Test
    public void soundOffStopsTheTunesAndSoundOnPlaysThem() throws Exception {
        GameDriver g = title();
        assertEquals("title tune", Player.STARTED, g.c.musicPlayers[0].getState());
        // Six steps right reach index 6, which is Sound Off while sound is on.
        key(g, RIGHT, 6);
        assertEquals("Sound Off", 6, g.c.menuIndex);
        key(g, FIRE, 1);
        // Sound On takes index 7, and only one of the two is in the menu at a time.
        assertEquals("cursor on Sound On", 7, g.c.menuIndex);
        assertFalse(g.c.soundOn);
        for (Player p : g.c.musicPlayers) {
            assertNull(p);
        }
        key(g, FIRE, 1);
        assertEquals("cursor on Sound Off", 6, g.c.menuIndex);
        assertEquals(Player.STARTED, g.c.musicPlayers[0].getState());
        // Six steps left from 6 reach Quick Play, whose character select stops the title tune and
        // starts tune 2.
        key(g, LEFT, 6);
        key(g, FIRE, 1);
        assertEquals("character select", 5, g.c.currentScreen);
        assertNull(g.c.musicPlayers[0]);
        assertEquals("select tune", Player.STARTED, g.c.musicPlayers[2].getState());
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        GameDriver g = title();
        // One step left from 0 wraps to Exit at 9.
        key(g, LEFT, 1);
        assertEquals("Exit", 9, g.c.menuIndex);
        assertNotNull(MIDletBridge.getMIDletContext(g.midlet));
        final List<Throwable> thrown = new ArrayList<Throwable>();
        // Records whatever the loop throws once it runs again.
        g.c.gameThread.setUncaughtExceptionHandler((t, e) -> thrown.add(e));
        g.press(FIRE);
        // GameDriver suspended the loop; resuming it lets the loop see the exit and end.
        g.c.gameThread.resume();
        g.c.gameThread.join(5000);
        assertFalse("game loop ended", g.c.gameThread.isAlive());
        assertEquals("[]", thrown.toString());
        assertNull("music stopped", g.c.musicPlayers[0]);
        assertNull("emulator no longer holds the MIDlet", MIDletBridge.getMIDletContext(g.midlet));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EvilMIDlet);
    }

    @Test
    public void menuWrapsAndShowsOnlyOneOfTheSoundPair() throws Exception {
        GameDriver g = title();
        int[][] seen = new int[2][];
        for (int off = 0; off < 2; off++) {
            // Pass 0 has sound on, so 6 is shown and 7 skipped; pass 1 is the reverse.
            g.c.soundOn = off == 0;
            g.c.menuIndex = 0;
            int[] right = new int[10], left = new int[10];
            for (int i = 0; i < 10; i++) {
                g.press(RIGHT);
                right[i] = g.c.menuIndex;
            }
            for (int i = 0; i < 10; i++) {
                g.press(LEFT);
                left[i] = g.c.menuIndex;
            }
            g.frames(1);
            Emulator.paint(g.c);
            assertArrayEquals(off == 0 ? new int[] {1, 2, 3, 4, 5, 6, 8, 9, 0, 1}
                                       : new int[] {1, 2, 3, 4, 5, 7, 8, 9, 0, 1}, right);
            assertArrayEquals(off == 0 ? new int[] {0, 9, 8, 6, 5, 4, 3, 2, 1, 0}
                                       : new int[] {0, 9, 8, 7, 5, 4, 3, 2, 1, 0}, left);
        }
    }

    @Test
    public void helpPagingStopsAtTheEndsOfEachSection() throws Exception {
        GameDriver g = title();
        key(g, RIGHT, 4);
        key(g, FIRE, 1);
        // page -> page after UP, page after DOWN (menu -1..1; Rules 2..3; Control 4..7; the
        // Introduction 8)
        int[][] moves = {{-1, -1, 0}, {1, 0, 1}, {2, 2, 3}, {3, 2, 3}, {4, 4, 5}, {7, 6, 7}, {8, 8, 8}};
        for (int[] m : moves) {
            // Each move starts from the set page, so UP and DOWN are checked separately.
            g.c.helpPage = m[0];
            key(g, UP, 1);
            assertEquals("up from " + m[0], m[1], g.c.helpPage);
            g.c.helpPage = m[0];
            key(g, DOWN, 1);
            assertEquals("down from " + m[0], m[2], g.c.helpPage);
        }
        key(g, SOFT_L, 1);
        // The left soft key on a text page leaves it open.
        assertEquals("confirm on a text page stays", 8, g.c.helpPage);
        assertTrue("the Introduction", g.c.hintText.startsWith("Here come"));
        g.c.helpPage = 6;
        // From 6, DOWN opens 7, the last Control page.
        key(g, DOWN, 1);
        assertTrue("the last Control page", g.c.hintText.startsWith("Chase in the Air"));
        g.c.helpPage = -1;
        key(g, FIRE, 1);
        assertEquals("Introduction opens on its page", 8, g.c.helpPage);
    }
}
