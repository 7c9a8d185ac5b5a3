/*
 * Plays each title-menu mode from the character select to its end through GameDriver, forcing
 * round results by setting a fighter's health to 0. start chooses the menu item, toFight leads
 * from the versus screen into a running round, round ends one round and waits until its end is
 * over, and leaveFight steps through the match's termination to whatever screen comes next. The
 * tests check the mode's rules: Story's training, story text, opponent order, game over and
 * ending; Practice's missing timer, damage and costs; Limit's carried health and defeat count;
 * Quick Play's best of three.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 6: Story, Practice, Limit and Quick Play from the title menu to their ends. */
public class ModeTest {
    /** Title menu item (0 Quick Play, 1 Story, 2 Practice, 3 Limit), reached with 6 and chosen with 5. */
    static GameDriver start(int item) throws Exception {
        GameDriver g = new GameDriver();
        g.until(1, 400);
        // Seeding before any choice gives the shuffled opponent order the same values on every
        // run.
        g.c.random.setSeed(7);
        for (int i = 0; i < item; i++) {
            g.press(54);
        }
        g.press(53);
        assertEquals("character select", 5, g.c.currentScreen);
        return g;
    }

    /** From the versus screen: a key, the loading and the round intro, until the round runs. */
    static void toFight(GameDriver g) throws Exception {
        assertEquals("versus", 6, g.c.currentScreen);
        g.press(53);
        g.until(2, 60);
        waitRound(g);
    }

    static void waitRound(GameDriver g) throws Exception {
        for (int i = 0; i < 100 && g.c.battleStage != 1; i++) {
            g.frames(1);
        }
        assertEquals("round runs", 1, g.c.battleStage);
    }

    /** The loser's health (player: playerHealth, opponent: enemyHealth) drops to 0; frames until the round end is done. */
    static void round(GameDriver g, boolean win) throws Exception {
        waitRound(g);
        if (win) {
            // Zero health takes effect on the next frame, which starts the round end (battleStage
            // 4).
            g.c.enemyHealth = 0;
        } else {
            g.c.playerHealth = 0;
        }
        g.frames(1);
        assertEquals("round end", 4, g.c.battleStage);
        // Stops when the round end is over: either the next round's stage 0 or another screen.
        for (int i = 0; i < 60 && g.c.battleStage == 4 && g.c.currentScreen == 2; i++) {
            g.frames(1);
        }
    }

    /** Frames through the termination that ends a match, until another screen shows. */
    static void leaveFight(GameDriver g) throws Exception {
        // Up to 300 frames, enough for the termination to pass.
        for (int i = 0; i < 300 && g.c.currentScreen == 2; i++) {
            g.frames(1);
        }
    }

    @Test
    public void storyRunsTrainingStoryNextOpponentAndGameOver() throws Exception {
        GameDriver g = start(1);
        // 5 confirms the fighter; Story then opens the training fight (battleMode 30) first.
        g.press(53);
        g.until(2, 5);
        g.frames(1);
        assertEquals("the training comes first", 30, g.c.battleMode);
        assertEquals("Move Left: Hold 4", g.c.hintText);
        // The right soft key skips the training and brings the story text.
        g.press(-7);
        g.frames(1);
        assertEquals("story text", 8, g.c.currentScreen);
        assertTrue(g.c.hintText.startsWith("Devil world"));
        g.press(53);
        assertEquals(g.c.enemyOrder[0], g.c.enemyChar);
        toFight(g);
        round(g, true);
        assertEquals("one win: next round", 0, g.c.battleStage);
        // frame counts the player's round wins.
        assertEquals(1, g.c.frame);
        round(g, true);
        leaveFight(g);
        assertEquals(1, g.c.enemiesDefeated);
        assertEquals(g.c.enemyOrder[1], g.c.enemyChar);
        toFight(g);
        round(g, false);
        round(g, false);
        leaveFight(g);
        assertEquals("game over", 9, g.c.currentScreen);
        g.frames(1);
        g.press(-6);
        assertEquals("continue: the same opponent again", 6, g.c.currentScreen);
        assertEquals(g.c.enemyOrder[1], g.c.enemyChar);
        // Continuing clears the losses and brings back the same opponent's versus screen.
        assertEquals(0, g.c.losses);
    }

    @Test
    public void practiceHasNoDamageCostTimerOrOpponentTurn() throws Exception {
        GameDriver g = start(2);
        g.press(53);
        g.press(53);
        g.until(2, 5);
        g.frames(1);
        assertEquals(1, g.c.battleMode);
        // Practice starts with the round already running, with no intro.
        assertEquals("no round intro", 1, g.c.battleStage);
        g.frames(60);
        // Sixty frames later the clock still shows 60.
        assertEquals("no timer", 60, g.c.roundTime);
        assertEquals("no opponent turn", 0, g.c.enemyState);
        g.c.keyPressed(54);
        // Walks right until the fighters are at most 42 apart, within attack reach.
        for (int i = 0; i < 40 && g.c.enemyX - g.c.playerX > 42; i++) {
            g.frames(1);
        }
        g.c.keyReleased(54);
        boolean hit = false;
        // Nine 5s, three frames apart, so at least one combo hit lands on the idle opponent.
        for (int i = 0; i < 9; i++) {
            g.press(53);
            g.frames(3);
            hit |= g.c.enemyState == 11;
        }
        assertTrue("the combo hits", hit);
        // Twenty frames let the combo end before the super key.
        g.frames(20);
        int gauge = g.c.playerEnergy;
        g.press(48);
        assertEquals("super skill starts", 8, g.c.playerState);
        assertEquals("and costs nothing", gauge, g.c.playerEnergy);
        for (int i = 0; i < 80 && g.c.playerState != 0; i++) {
            g.frames(1);
        }
        assertEquals("no health lost", 100, g.c.enemyHealth);
        assertEquals(2, g.c.currentScreen);
    }

    @Test
    public void limitCarriesEnergyHealsAndCountsDefeats() throws Exception {
        GameDriver g = start(3);
        g.press(53);
        byte first = g.c.enemyChar;
        boolean listed = false;
        for (int i = 0; i < 4; i++) {
            // The opponent is one of the first four in enemyOrder.
            listed |= g.c.enemyOrder[i] == first;
        }
        assertTrue("opponent from the shuffled list", listed);
        g.press(53);
        g.until(2, 60);
        g.frames(1);
        assertEquals("round icon 0", 0, g.c.iconType);
        g.c.playerHealth = 90;
        round(g, true);
        assertEquals("a win brings the next opponent", 6, g.c.currentScreen);
        assertEquals(1, g.c.enemiesDefeated);
        // 90 + 20 = 110, capped at 100.
        assertEquals("heal 20, capped at 100", 100, g.c.playerHealth);
        toFight(g);
        g.c.playerHealth = 50;
        round(g, true);
        // 50 + 20 = 70.
        assertEquals(70, g.c.playerHealth);
        toFight(g);
        assertEquals("health carries over", 70, g.c.playerHealth);
        round(g, false);
        // Screen 7 shows the count of defeated opponents, here 2.
        assertEquals("defeat count", 7, g.c.currentScreen);
        assertEquals(2, g.c.enemiesDefeated);
        g.frames(1);
        // 5 leaves the defeat count for the title.
        g.press(53);
        g.until(1, 5);
    }

    @Test
    public void quickPlayEndsAtTwoWinsOrTwoLosses() throws Exception {
        GameDriver g = start(0);
        g.press(53);
        g.press(53);
        toFight(g);
        round(g, true);
        round(g, false);
        assertEquals("1:1 plays a third round", 2, g.c.currentScreen);
        // After 1:1 the match stays on screen 2 and the round restarts at stage 0.
        assertEquals(0, g.c.battleStage);
        round(g, true);
        leaveFight(g);
        assertEquals("two wins: character select", 5, g.c.currentScreen);
        g.press(53);
        g.press(53);
        toFight(g);
        round(g, false);
        round(g, false);
        leaveFight(g);
        assertEquals("two losses: character select", 5, g.c.currentScreen);
    }

    @Test
    public void storyOpponentsComeInShuffledOrderThenTheEnding() throws Exception {
        GameDriver g = start(1);
        // The character cursor starts on 6, so one 4 picks fighter 5, which seen marks beforehand
        // as taken.
        g.press(52);
        g.press(53);
        g.until(2, 5);
        g.press(-7);
        g.press(53);
        byte[] ids = g.c.enemyOrder;
        boolean[] seen = new boolean[7];
        seen[5] = true;
        for (byte id : ids) {
            assertFalse("six other fighters, each once", seen[id]);
            seen[id] = true;
        }
        for (int n = 0; n < 6; n++) {
            assertEquals(6, g.c.currentScreen);
            assertEquals(n, g.c.enemiesDefeated);
            assertEquals(ids[n], g.c.enemyChar);
            toFight(g);
            round(g, true);
            round(g, true);
            leaveFight(g);
        }
        // After six match wins the ending text comes instead of another versus screen.
        assertEquals("ending text", 8, g.c.currentScreen);
        assertTrue(g.c.hintText.contains("It is you, Satan!"));
        g.frames(1);
        g.press(53);
        // 5 leaves the ending for screen 15, Coming Soon.
        assertEquals(15, g.c.currentScreen);
        g.frames(1);
        // The right soft key returns to the title.
        g.press(-7);
        g.until(1, 5);
    }
}
