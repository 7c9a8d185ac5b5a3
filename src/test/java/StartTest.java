/*
 * Boots the game and follows it from the logo intro (screen 0) through loading (20) to the title
 * (1). There every menu, frame, border, effect and portrait image must be loaded, and one more
 * frame starts the title tune.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Issue 2: the MIDlet starts in the emulator, shows the intro and the loading, then the title. */
public class StartTest {
    @Test
    public void introAndLoadingLeadToTheTitleWithItsImages() throws Exception {
        GameDriver g = new GameDriver();
        assertEquals("logo intro first", 0, g.c.currentScreen);
        g.until(20, 400);
        g.until(1, 5);
        Image[][] sets = {g.c.menuImages, g.c.frameCorners, g.c.borderPieces, g.c.effectImages, g.c.characterImages};
        for (Image[] set : sets) {
            for (Image i : set) {
                assertNotNull(i);
            }
        }
        assertNotNull(g.c.logo);
        assertNotNull(g.c.choiceImages[6][1]);
        g.frames(1);
        assertNotNull("title tune from /0.rbx", g.c.musicPlayers[0]);
    }
}
