/*
 * Drives a Quick Play fight with GameDriver key presses and frames, then checks the ways it stops.
 * The left soft key (-6) opens pause menu screen 14, the right soft key (-7) opens pause screen
 * 21, and hiding the canvas pauses it as well. fightState snapshots positions, health and the
 * clock, so a frozen fight and a running one show as equal or differing strings. drawn captures
 * the labels that one paint draws.
 */
import static org.junit.Assert.*;

import com.nokia.mid.ui.DirectUtils;
import java.util.Arrays;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Issue 8: pause menu (left soft key), pause screen (right soft key), pausing when hidden. */
public class PauseTest {
    /** A Quick Play fight from the title menu, run until the fighters can move. */
    static GameDriver fight() throws Exception {
        GameDriver g = new GameDriver();
        g.until(1, 500);
        g.press(-6); // Quick Play
        g.until(5, 5);
        g.press(-6); // player
        g.press(-6); // opponent
        g.press(-6); // versus screen
        g.until(2, 200);
        // Steps one frame at a time, for at most 200 frames, until battleStage is 1, the stage the
        // Javadoc calls fighters able to move. The five extra frames let the fight run a little
        // before any snapshot is taken.
        for (int i = 0; i < 200 && g.c.battleStage != 1; i++) {
            g.frames(1);
        }
        g.frames(5);
        return g;
    }

    /** Where both fighters stand, their health and the clock. */
    static String fightState(GameCanvas c) {
        // Eleven fields are joined by Arrays.toString, so one moved pixel, point of health or
        // clock tick makes two snapshots differ.
        return Arrays.toString(new int[] {c.playerSpriteX, c.playerY, c.enemySpriteX, c.enemyY, c.playerState,
                c.enemyState, c.playerHealth, c.enemyHealth, c.roundTime, c.roundTimeTick, c.battleStage});
    }

    /** The strings one paint draws (drawScreen, with its Graphics swapped for a recorder). */
    static String drawn(GameCanvas c) {
        final StringBuilder sb = new StringBuilder();
        // Each drawString is kept as the string plus '|', so labels stay apart in the result. The
        // other overrides discard their drawing.
        Graphics rec = new Graphics() {
            public void drawString(String s, int x, int y, int a) { sb.append(s).append('|'); }
            public void setClip(int x, int y, int w, int h) {}
            public void setFont(javax.microedition.lcdui.Font f) {}
            public void setColor(int rgb) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawImage(Image i, int x, int y, int a) {}
            public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {}
        };
        Graphics g = c.backGraphics;
        c.backGraphics = rec;
        // Mirrored images go through directGraphics, which wraps the Graphics it was built from.
        // It must be rebuilt over the recorder too, or those calls would still reach the back
        // buffer.
        c.directGraphics = DirectUtils.getDirectGraphics(rec);
        try {
            c.drawScreen();
        } finally {
            c.backGraphics = g;
            c.directGraphics = DirectUtils.getDirectGraphics(g);
        }
        return sb.toString();
    }

    @Test
    public void pauseMenuHoldsTheFightContinueResumesItAndHelpReturns() throws Exception {
        GameDriver g = fight();
        String before = fightState(g.c);
        // The 20 frames check that the menu holds and that the fight does not advance behind it.
        g.press(-6);
        g.frames(20);
        assertEquals(14, g.c.currentScreen);
        // matches needs the whole output, so each label must be drawn exactly five times in a row,
        // in this order, with nothing else drawn.
        assertTrue(drawn(g.c).matches("(Continue\\|){5}(Help\\|){5}(Sound off\\|){5}(Back to menu\\|){5}"));
        // -2 moves the cursor down one item and -1 moves it up; 53, the 5 key's code, confirms
        // like -6.
        g.press(-2);
        g.press(-6); // Help
        assertEquals(30, g.c.currentScreen);
        assertTrue(drawn(g.c).contains("Introduction"));
        g.press(-7);
        assertEquals("help's soft key returns to the pause menu", 14, g.c.currentScreen);
        g.press(-1);
        g.press(53); // Continue, with 5
        assertEquals(2, g.c.currentScreen);
        // The snapshot is unchanged after 20 paused frames and a visit to help.
        assertEquals("the fight is where it was", before, fightState(g.c));
        g.frames(1);
        assertNotEquals("and runs on", before, fightState(g.c));
    }

    @Test
    public void soundOptionFlipsTheMusicAndItsLabel() throws Exception {
        GameDriver g = fight();
        // Slot 4 holds the fight tune, as the messages below name it.
        assertNotNull(g.c.musicPlayers[4]);
        g.press(-6);
        // 56, the 8 key, moves down like -2: two steps from Continue reach Sound off.
        g.press(56);
        g.press(56);
        g.press(-6); // Sound off
        assertFalse(g.c.soundOn);
        // The item relabels itself to offer the opposite setting.
        assertTrue(drawn(g.c).contains("Sound on|"));
        g.press(-1);
        g.press(-1);
        g.press(-6); // Continue
        g.frames(3);
        // Three frames after resuming with sound off, the slot is null, so the tune was stopped
        // and dropped.
        assertNull("fight tune stopped", g.c.musicPlayers[4]);
        g.press(-6);
        g.press(-2);
        g.press(-2);
        g.press(-6); // Sound on
        assertTrue(drawn(g.c).contains("Sound off|"));
        g.press(-2);
        g.press(-2);
        g.press(-6); // down from Back to menu wraps to Continue
        assertEquals(2, g.c.currentScreen);
        g.frames(1);
        // With sound back on, one fight frame starts the tune again.
        assertNotNull("fight tune plays again", g.c.musicPlayers[4]);
    }

    @Test
    public void backToMenuReleasesTheFightImagesAndShowsTheTitle() throws Exception {
        GameDriver g = fight();
        g.press(-6);
        g.press(-1); // up from Continue wraps to Back to menu
        g.press(-6);
        // These are checked straight after the key, so Back to menu drops the fight's images
        // before any further frame runs.
        assertNull(g.c.playerImages);
        assertNull(g.c.enemyImages);
        assertNull(g.c.layerImages);
        // The title, reached within five frames, loads its own images and starts tune 0.
        g.until(1, 5);
        g.frames(1);
        assertNotNull(g.c.menuImages);
        assertNotNull("title tune", g.c.musicPlayers[0]);
    }

    @Test
    public void pauseScreenStopsTheFightUntilTheSoftKey() throws Exception {
        GameDriver g = fight();
        String before = fightState(g.c);
        g.press(-7);
        g.frames(20);
        // Neither 5 nor the left soft key leaves the pause screen; only -7 does.
        g.press(53);
        g.press(-6);
        assertEquals(21, g.c.currentScreen);
        assertTrue(drawn(g.c).contains("Pause|"));
        assertEquals(before, fightState(g.c));
        g.press(-7);
        assertEquals(2, g.c.currentScreen);
        g.frames(1);
        assertNotEquals(before, fightState(g.c));
    }

    /** As an incoming call does: another Displayable is set current, MicroEmulator calls hideNotify. */
    static void hideAndShow(GameDriver g) throws Exception {
        // isShown is polled with 1 ms sleeps for at most 2000 tries, then asserted, so a
        // notification that never comes fails the test instead of hanging it.
        EvilMIDlet.display.setCurrent(new Form("Call"));
        for (int i = 0; i < 2000 && g.c.isShown(); i++) {
            Thread.sleep(1);
        }
        assertFalse(g.c.isShown());
        EvilMIDlet.display.setCurrent(g.c); // showNotify
        for (int i = 0; i < 2000 && !g.c.isShown(); i++) {
            Thread.sleep(1);
        }
        assertTrue(g.c.isShown());
    }

    @Test
    public void hiddenFightGoesToThePauseScreenAndResumesWithTheSoftKey() throws Exception {
        GameDriver g = fight();
        String before = fightState(g.c);
        hideAndShow(g);
        g.frames(10);
        // A hidden fight lands on the pause screen rather than the menu, with its snapshot
        // unchanged.
        assertEquals(21, g.c.currentScreen);
        assertEquals(before, fightState(g.c));
        g.press(-7);
        assertEquals(2, g.c.currentScreen);
        // Hidden in the pause menu, the menu stays.
        g.press(-6);
        hideAndShow(g);
        assertEquals(14, g.c.currentScreen);
    }
}
