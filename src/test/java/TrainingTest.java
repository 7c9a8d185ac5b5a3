/*
 * Runs the training lessons, entered once from Story Mode and once from Help > Control, and checks
 * one fighter's lesson flow key by key. story and helpControl reach lesson 0 by number-key menu
 * presses. answer plays a move until lessonStep reaches 30, the step that shows "Input
 * correctly!". lessons walks all eight lessons and then the termination skill, typed from
 * secretCode. KEYS[i] is the MIDP code of the digit that answers HINTS[i].
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 7: the training that opens Story Mode and that Help > Control starts. */
public class TrainingTest {
    static final String[] HINTS = {"Move Left: Hold 4", "Move Right: Hold 6", "Basic Attack: 5", "Skip Attack: 1, 2, 3",
        "Killing Skill 1: 7", "Killing Skill 2: 8", "Killing Skill 3: 9", "Super Killing Skill: 0"};
    static final int[] KEYS = {52, 54, 53, 50, 55, 56, 57, 48};

    /** Story Mode with the fighter left steps left of 6; returns in the training's first lesson. */
    static GameDriver story(int left) throws Exception {
        GameDriver g = new GameDriver();
        g.until(1, 400);
        // Seeded before Story starts, so the draws the canvas makes from it repeat from run to
        // run.
        g.c.random.setSeed(3);
        // On the title, 6 moves right to Story and 5 confirms. On select, each 4 steps left from
        // fighter 6.
        g.press(54);
        g.press(53);
        for (int i = 0; i < left; i++) {
            g.press(52);
        }
        g.press(53);
        g.until(2, 5);
        g.frames(1);
        return g;
    }

    /** Help > Control from the title menu (help pages move with 8, 5 confirms). */
    static void helpControl(GameDriver g) throws Exception {
        // 8 twice moves down the help pages to Control, and 5 starts its training.
        g.press(56);
        g.press(56);
        g.press(53);
        g.until(2, 5);
        g.frames(1);
    }


    /** Plays the lesson's move (walking up to the opponent first for attacks); true once "Input correctly!" shows. */
    static boolean answer(GameDriver g, int key) throws Exception {
        for (int t = 0; t < 4; t++) {
            // Attack lessons need the opponent in reach, so 6 is held until enemyX - playerX is at
            // most 42 - 8t. The four tries close to 42, 34, 26 and 18 pixels, walking for at most
            // 40 frames each.
            if (key != 52 && key != 54) {
                g.c.keyPressed(54);
                for (int i = 0; i < 40 && g.c.enemyX - g.c.playerX > 42 - 8 * t; i++) {
                    g.frames(1);
                }
                g.c.keyReleased(54);
            }
            // Basic attack is tapped three times, three frames apart. Other keys are held: 2 for
            // three frames, the rest for five.
            if (key == 53) {
                for (int i = 0; i < 3; i++) {
                    g.press(53);
                    g.frames(3);
                }
            } else {
                g.hold(key, key == 50 ? 3 : 5);
            }
            // Waits up to 120 frames for step 30. On success it waits up to 25 more for step 30 to
            // pass, so the caller finds the next lesson running.
            for (int i = 0; i < 120 && g.c.lessonStep != 30; i++) {
                g.frames(1);
            }
            if (g.c.lessonStep == 30) {
                g.frames(1);
                assertEquals("Input correctly!", g.c.hintText);
                for (int i = 0; i < 25 && g.c.lessonStep == 30; i++) {
                    g.frames(1);
                }
                return true;
            }
        }
        return false;
    }

    /** Each lesson shows its hint and is passed by its move. */
    static void lessons(GameDriver g) throws Exception {
        for (int ks = 0; ks < 8; ks++) {
            assertEquals(ks, g.c.lessonStep);
            g.frames(1);
            assertTrue(g.c.hintText, g.c.hintText.startsWith(HINTS[ks]));
            // Skill lessons set the gauge: 10 at step 4, 20 at steps 5 and 6, and 30 at step 7.
            // Step 7 also sets health to 39.
            if (ks >= 4) {
                assertEquals("gauge the step sets", ks == 4 ? 10 : ks == 7 ? 30 : 20, g.c.playerEnergy);
            }
            if (ks == 7) {
                assertEquals("life under 2/5 for the super skill", 39, g.c.playerHealth);
            }
            assertTrue("lesson " + ks, answer(g, KEYS[ks]));
        }
        assertEquals(8, g.c.lessonStep);
        assertTrue(g.c.hintText.startsWith("Termination Skill"));
        // Waits for screenTick to pass 20, at most 30 frames, then sends each secretCode digit as
        // key code 48 + digit.
        for (int i = 0; i < 30 && g.c.screenTick <= 20; i++) {
            g.frames(1);
        }
        for (int d = 0; d < 5; d++) {
            g.press(48 + g.c.secretCode[d]);
        }
        assertEquals("termination runs", 9, g.c.playerState);
        // The termination plays until the fight screen is left, within 200 frames, and lessonStep
        // ends at 9.
        for (int i = 0; i < 200 && g.c.currentScreen == 2; i++) {
            g.frames(1);
        }
        assertEquals(9, g.c.lessonStep);
    }

    @Test
    public void storyTrainingLessonsLeadToTheStory() throws Exception {
        GameDriver g = story(0);
        // battleMode 30 marks the training fight. After the lessons, story text (screen 8) follows
        // and the mode is 0 again.
        assertEquals(30, g.c.battleMode);
        assertEquals(6, g.c.playerChar);
        assertEquals("first opponent", g.c.enemyOrder[0], g.c.enemyChar);
        lessons(g);
        assertEquals("story text", 8, g.c.currentScreen);
        assertTrue(g.c.hintText.startsWith("Devil world"));
        assertEquals(0, g.c.battleMode);
    }

    @Test
    public void helpControlTrainingReturnsToHelp() throws Exception {
        GameDriver g = new GameDriver();
        g.until(1, 400);
        // Four presses of 6 reach the fifth title item, Help (screen 30).
        for (int i = 0; i < 4; i++) {
            g.press(54);
        }
        g.press(53);
        assertEquals(30, g.c.currentScreen);
        helpControl(g);
        assertEquals(30, g.c.battleMode);
        assertEquals(6, g.c.playerChar);
        assertEquals(0, g.c.enemyChar);
        assertEquals(10, g.c.enemiesDefeated);
        // Exit, the right soft key, leaves training for help before any lesson is done. The second
        // entry runs every lesson, and helpPage is -1 on the return to help.
        g.press(-7);
        assertEquals("Exit leaves to help", 30, g.c.currentScreen);
        helpControl(g);
        lessons(g);
        assertEquals("back to help", 30, g.c.currentScreen);
        assertEquals(-1, g.c.helpPage);
        g.press(-7);
        g.until(1, 5);
    }

    @Test
    public void onlyTheAskedKeyActsMedusaSkipsJumpStep30WaitsAndSuperDealsNoDamage() throws Exception {
        GameDriver g = story(2);
        assertEquals("Medusa", 4, g.c.playerChar);
        // Holding 4 for five frames passes lesson 0 without answer.
        g.hold(52, 5);
        g.frames(1);
        assertEquals(30, g.c.lessonStep);
        // -6 is Next, which skips lessons, but it has no effect while step 30 shows.
        g.press(-6);
        assertEquals("step 30: Next waits", 30, g.c.lessonStep);
        for (int i = 0; i < 25 && g.c.lessonStep == 30; i++) {
            g.frames(1);
        }
        assertEquals(1, g.c.lessonStep);
        // Next skips lesson 1, so 7 is tried in lesson 2 and ignored. Next again jumps from 2 to
        // 4, past Medusa's missing jump lesson.
        g.press(-6);
        g.press(55);
        g.frames(1);
        assertEquals("7 is not asked in lesson 2", 0, g.c.playerState);
        g.press(-6);
        assertEquals("no jump lesson for Medusa", 4, g.c.lessonStep);
        g.frames(1);
        // In lesson 4 only 7 acts: 5 leaves the state at 0, while 7 starts skill 1 (state 5).
        g.press(53);
        g.frames(1);
        assertEquals("5 is not asked in lesson 4", 0, g.c.playerState);
        g.press(55);
        assertEquals("7 starts skill 1", 5, g.c.playerState);
        for (int i = 0; i < 60 && g.c.playerState != 0; i++) {
            g.frames(1);
        }
        // Presses Next until lesson 7, one frame between presses, for at most 40 tries.
        for (int i = 0; i < 40 && g.c.lessonStep != 7; i++) {
            g.press(-6);
            g.frames(1);
        }
        assertEquals(7, g.c.lessonStep);
        g.c.keyPressed(54);
        for (int i = 0; i < 40 && g.c.enemyX - g.c.playerX > 42; i++) {
            g.frames(1);
        }
        g.c.keyReleased(54);
        g.press(48);
        assertEquals("super skill", 8, g.c.playerState);
        int least = 100;
        // Tracks the lowest enemy health while lesson 7 runs. It stays 100, so the super answers
        // the lesson yet deals no damage.
        for (int i = 0; i < 100 && g.c.lessonStep == 7; i++) {
            g.frames(1);
            least = Math.min(least, g.c.enemyHealth);
        }
        assertEquals("the super answered the lesson", 30, g.c.lessonStep);
        assertEquals("and took nothing off", 100, least);
    }
}
