/*
 * Drives the fight screen of a running game through GameDriver, one frame at a time, and checks
 * walking, combos, guards, skills, the opponent's decisions, the HUD, round ends, the finishing
 * code and game over. quickPlay leads every test from the title into a running round with a
 * motionless opponent. The helpers idle, attack, closeIn and reactions step frames until fighter
 * states change. closeIn sets a fixed scene that damage and cost checks measure from: fighters 40
 * apart, both at 40 health, gauges at 50.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

/** Issue 5: the fight — moves, attacks, skills, the opponent's AI, HUD, rounds, termination, game over. */
public class FightTest {
    /** The AI's dice: every roll is v; 99 is "no move" in every table at aggression 2. */
    static class Dice extends Random {
        /**
         * The value every nextInt() call returns; aiChoosesByRollAndDistance changes it between
         * cases through a cast of c.random.
         */
        int v;
        Dice(int v) { this.v = v; }
        /**
         * Only the no-argument nextInt is overridden; other Random methods such as nextInt(int)
         * still draw from the inherited generator.
         */
        public int nextInt() { return v; }
    }

    /** Quick Play from the title: player p, opponent o, versus, loading, until round 1 runs. */
    static GameDriver quickPlay(int p, int o) throws Exception {
        GameDriver g = new GameDriver();
        g.until(1, 400);
        // The left soft key runs the highlighted title entry, Quick Play, which opens the
        // character select.
        g.press(-6);
        // Each 6 moves the cursor one fighter on, wrapping after 6, so (p + 1) % 7 presses land on
        // p: p = 2 takes three (6, 0, 1, 2), p = 6 takes none.
        for (int i = 0; i < (p + 1) % 7; i++) g.press(54); // the cursor starts on 6
        // 5 confirms the player's fighter; the opponent cursor is then stepped with 6 until
        // hoverIndex is o.
        g.press(53);
        while (g.c.hoverIndex != o) g.press(54);
        // These two 5s confirm the opponent and then leave the versus screen for the loading
        // screen that leads to screen 2, the fight.
        g.press(53);
        g.press(53);
        g.until(2, 60);
        run(g);
        // The dice are swapped in only once the round runs; with every roll 99 the opponent makes
        // no move, giving the tests a still target.
        g.c.random = new Dice(99);
        return g;
    }

    static void run(GameDriver g) throws Exception {
        // battleStage 1 is the running round; the intro before it must end within 100 frames.
        for (int i = 0; i < 100 && g.c.battleStage != 1; i++) g.frames(1);
        assertEquals("round runs", 1, g.c.battleStage);
    }


    /** Frames until both fighters are back in state 0. */
    static void idle(GameDriver g, int max) throws Exception {
        // Stops as soon as both states are 0; the asserts then catch the case where max ran out
        // first.
        for (int i = 0; i < max && (g.c.playerState != 0 || g.c.enemyState != 0); i++) g.frames(1);
        assertEquals("player hands control back", 0, g.c.playerState);
        assertEquals("opponent hands control back", 0, g.c.enemyState);
    }

    /** Frames while the player's attack runs; a 5 right after continues the combo. */
    static void attack(GameDriver g) throws Exception {
        // At least two frames pass whatever the state, then frames go on while playerState is
        // nonzero, ten at most; a 5 pressed right after chains the next hit.
        for (int i = 0; i < 10 && (i < 2 || g.c.playerState != 0); i++) g.frames(1);
    }

    /** Fighters 40 apart, full gauges, both at 40 health (the super skill's limit). */
    static void closeIn(GameDriver g) throws Exception {
        GameCanvas c = g.c;
        c.playerX = 100;
        // 40 apart is within reach of a normal attack, so every hit below lands.
        c.enemyX = 140;
        // 50 covers the dearest skill, the super at 30.
        c.playerEnergy = c.enemyEnergy = 50;
        // 40 is the highest health that still allows the super (41 refuses it), and damage is
        // measured as the drop from 40.
        c.playerHealth = c.enemyHealth = 40;
        c.playerRegenTick = 0;
        g.frames(1);
    }

    @Test
    public void walkSkipAndTheCameraFollowWithinTheStage() throws Exception {
        GameDriver g = quickPlay(2, 5);
        GameCanvas c = g.c;
        // Six frames at 5 a frame take the player from 40 to 70.
        g.hold(54, 6);
        assertEquals("6 walks right 5 a frame", 70, c.playerX);
        // 88 is half the 176-pixel screen, so the camera's left edge puts the fighters' midpoint
        // in the middle.
        assertEquals("camera on the midpoint", (c.playerX + c.enemyX) / 2 - 88, c.cameraX);
        g.hold(52, 40);
        // Walking left stops 10 pixels inside the camera's left edge.
        assertEquals("4 walks left, but the player stays on screen", c.cameraX + 10, c.playerX);
        g.hold(50, 1);
        assertEquals("2 skips", 1, c.playerState);
        // top keeps the smallest playerY seen, which is the skip's highest point; 168 is the
        // ground.
        int top = 168;
        for (int i = 0; i < 12; i++, top = Math.min(top, c.playerY)) g.frames(1);
        // 168 - 80 = 88 at the peak.
        assertEquals("up 80", 88, top);
        assertEquals("and down again", 168, c.playerY);
        g.hold(54, 200);
        // With the camera stopped at 176 the view ends at 352, and 342 keeps both fighters 10
        // inside it, as on the left.
        assertTrue("both within the stage", c.playerX <= 342 && c.enemyX <= 342 && c.cameraX == 176);
    }

    @Test
    public void attackHitsShowsTheHitCombosAndAGuardBlocks() throws Exception {
        // The player is fighter 4, Medusa per the assertion below, which has no skip.
        final GameDriver g = quickPlay(4, 0);
        GameCanvas c = g.c;
        closeIn(g);
        g.hold(50, 1);
        assertEquals("Medusa cannot skip", 0, c.playerState);
        int[] phases = new int[3];
        for (int hit = 0; hit < 3; hit++) {
            int health = c.enemyHealth;
            g.press(53);
            // playerState right after the press is the combo phase, 2, 3 and 4 for hits one to
            // three.
            phases[hit] = c.playerState;
            attack(g);
            assertTrue("hit " + hit + " lands", c.enemyHealth < health);
            assertEquals("hit effect", 1, c.effectCount);
        }
        assertArrayEquals("5, 5, 5: the three-combo", new int[] {2, 3, 4}, phases);
        idle(g, 20);
        // The anonymous dice read g.c, hence final g: they roll 99 while the player is idle and 0
        // once it attacks, and a 0 at this distance makes the opponent step back and guard.
        c.random = new Dice(0) { public int nextInt() { return g.c.playerState == 0 ? 99 : 0; } };
        closeIn(g);
        g.press(53);
        g.frames(2);
        assertEquals("steps back: guards", 10, c.enemyState);
        // closeIn set 40, so unchanged health means the hit was blocked.
        assertEquals("blocked", 40, c.enemyHealth);
    }

    @Test
    public void everyFightersSkillsRunToTheirEndAsPlayerAndAsOpponent() throws Exception {
        GameDriver g = quickPlay(0, 1);
        final GameCanvas c = g.c;
        // Skill costs and keys (7, 8, 9, 0) in the order of states 5 to 8.
        int[] cost = {10, 20, 20, 30};
        int[] keys = {55, 56, 57, 48};
        // The methods the opponent's AI uses to start the same four skills.
        Runnable[] ai = {c::startHeavyStrike, c::startRush, c::startLeap, c::startUltimate};
        for (int p = 0; p < 7; p++) {
            for (int side = 0; side < 2; side++) {
                // Side 0 puts fighter p on the player's side against p + 1; side 1 swaps them so p
                // is the opponent.
                c.playerChar = (byte) ((p + side) % 7);
                c.enemyChar = (byte) ((p + 1 - side) % 7);
                // resetMatch and screen 22 re-enter the fight with the new pair; screen 2 must be
                // back within two frames, and run waits for the round.
                c.resetMatch();
                c.setScreen((byte) 22);
                g.until(2, 2);
                run(g);
                for (int k = 0; k < 4; k++) {
                    closeIn(g);
                    String what = "fighter " + p + (side == 0 ? " key " + keys[k] : " state " + (k + 5));
                    if (side == 0) {
                        g.press(keys[k]);
                        // The gauge started at 50 from closeIn, so the cost is the drop.
                        assertEquals(what + " costs", 50 - cost[k], c.playerEnergy);
                    } else {
                        ai[k].run();
                    }
                    assertEquals(what + " starts", k + 5, side == 0 ? c.playerState : c.enemyState);
                    for (int i = 0; i < 80 && (side == 0 ? c.playerState : c.enemyState) != 0; i++) {
                        g.frames(1);
                        // Checked every frame, not only at the end, so a count above 20 in the
                        // middle of a move is caught.
                        assertTrue(what + ": 20 part rows", Math.max(c.playerPartCount, Math.max(c.enemyPartCount, c.effectCount)) <= 20);
                        // |x - 88| <= 264 allows x from -176 to 352.
                        assertTrue(what + " on the stage", Math.abs(c.playerX - 88) <= 264 && Math.abs(c.enemyX - 88) <= 264);
                    }
                    idle(g, 40);
                    assertFalse(what + ": hit boxes follow the fighter again", side == 0 ? c.playerPartsDetached : c.enemyPartsDetached);
                    assertTrue(what + " hits", side == 0 ? c.enemyHealth < 40 : c.playerHealth < 40);
                    // A delta of 1 allows a landing one pixel off the ground at 168.
                    assertEquals(what + " back on the ground", 168, side == 0 ? c.playerY : c.enemyY, 1);
                }
            }
        }
    }

    /** Runs the move side 0 (the player, by key) or 1 (the opponent's AI) started until it ends; returns the other's reactions while hit, one bit each. */
    static int reactions(GameDriver g, int side) throws Exception {
        GameCanvas c = g.c;
        int seen = 0;
        for (int i = 0; i < 40 && (side == 0 ? c.playerState : c.enemyState) != 0; i++) {
            g.frames(1);
            // While the other fighter is in state 11 (being hit), its reaction number sets one
            // bit: reaction 2 gives 4, reactions 3 and 2 give 12.
            if ((side == 0 ? c.enemyState : c.playerState) == 11) seen |= 1 << (side == 0 ? c.enemyReaction : c.playerReaction);
        }
        assertEquals("the move ended", 0, side == 0 ? c.playerState : c.enemyState);
        // Callers clear effectCount before starting the move.
        assertEquals("hit effect", 1, c.effectCount);
        return seen;
    }

    @Test
    public void rushRunsInKnocksTheOtherAwayAndEnds() throws Exception {
        GameDriver g = quickPlay(2, 5);
        GameCanvas c = g.c;
        for (int side = 0; side < 2; side++) {
            closeIn(g);
            // The player moves back to 60, 80 from the opponent, so the rush has to run in to
            // reach.
            c.playerX = 60;
            c.effectCount = 0;
            if (side == 0) g.press(56); else c.startRush();
            assertEquals("knocked away", 1 << 2, reactions(g, side));
            assertTrue("ran in", side == 0 ? c.playerX > 60 : c.enemyX < 140);
            // 40 - 12 = 28.
            assertEquals("12 off", 28, side == 0 ? c.enemyHealth : c.playerHealth);
            idle(g, 40);
        }
    }

    @Test
    public void leapLandsOnTheOtherHoldsItAndThrowsIt() throws Exception {
        GameDriver g = quickPlay(0, 4);
        GameCanvas c = g.c;
        for (int side = 0; side < 2; side++) {
            closeIn(g);
            c.effectCount = 0;
            if (side == 0) g.press(57); else c.startLeap();
            g.frames(5);
            // After five frames the leaper is at 88, the same peak as a skip.
            assertEquals("the top of the arc", 88, side == 0 ? c.playerY : c.enemyY);
            assertEquals("held, then thrown", 1 << 3 | 1 << 2, reactions(g, side));
            assertTrue("moved in", side == 0 ? c.playerX > 100 : c.enemyX < 140);
            assertEquals("20 off", 20, side == 0 ? c.enemyHealth : c.playerHealth);
            idle(g, 40);
        }
        // Here the opponent is fighter 4, Medusa, and the player holds 4, stepping away from it to
        // guard while it leaps.
        closeIn(g);
        c.keyPressed(52);
        c.startLeap();
        int frames = 0;
        for (; frames < 30 && c.enemyState != 0; frames++) {
            g.frames(1);
            assertNotEquals("Medusa's leap is guarded, not held", 11, c.playerState);
        }
        c.keyReleased(52);
        // Fewer than 14 frames: the leap stops when it lands instead of going on to a hold.
        assertTrue("the leap ended when it landed, with no hold", c.enemyState == 0 && frames < 14);
        assertEquals("nothing off", 40, c.playerHealth);
    }

    @Test
    public void opponentWalksSkipsAttacksGuardsAndUsesSkills() throws Exception {
        GameDriver g = quickPlay(3, 6);
        GameCanvas c = g.c;
        // A seeded Random replaces the dice, so the opponent's choices are the same on every run.
        c.random = new Random(3);
        c.enemyEnergy = 50;
        boolean[] seen = new boolean[21];
        int start = c.enemyX;
        for (int i = 0; i < 400; i++) {
            // A 5 every 12 frames gives the opponent attacks to guard against.
            if (i % 12 == 0) g.press(53);
            g.frames(1);
            seen[c.enemyState] = true;
            // seen[20] marks walking: idle but at another x than at the start; index 20 is above
            // every state checked.
            seen[20] |= c.enemyState == 0 && c.enemyX != start;
            // Health is reset every frame so no knockout ends the round within the 400 frames.
            c.playerHealth = c.enemyHealth = 100;
        }
        assertTrue("walks", seen[20]);
        assertTrue("skips", seen[1]);
        assertTrue("attacks", seen[2]);
        assertTrue("guards", seen[10]);
        assertTrue("uses a skill", seen[5] || seen[8]);
    }

    @Test
    public void hudShowsTheClockHitsGaugesAndTheRoundResult() throws Exception {
        GameDriver g = quickPlay(1, 2);
        GameCanvas c = g.c;
        // The clock starts at 60, so 13 frames take one off.
        g.frames(13);
        assertEquals("the clock ticks every 13 frames", 59, c.roundTime);
        closeIn(g);
        // Two 5s four frames apart land as one two-hit combo.
        g.press(53);
        g.frames(4);
        g.press(53);
        g.frames(2);
        assertEquals("2 Hits", 2, c.playerComboHits);
        assertEquals("gauge levels", c.playerEnergy / 10, c.playerEnergyLevel);
        // The clock runs out with both fighters at the same health.
        c.roundTime = 0;
        c.playerHealth = c.enemyHealth;
        g.frames(25);
        assertEquals("Time's up", c.bannerText);
        assertEquals("equal health: a draw", 8, c.iconType);
        // Waits until the round end is over and battleStage is back to 0.
        for (int i = 0; i < 100 && c.battleStage != 0; i++) g.frames(1);
        g.frames(1);
        // frame counts the player's round wins (ModeTest sees 1 after one win) and losses its
        // defeats; a draw adds to neither.
        assertEquals("counted for neither", 0, c.frame + c.losses);
        assertTrue(c.iconShown);
        assertEquals("round 1 again", 1, c.iconType);
    }

    @Test
    public void terminationDigitsPlayTheFinishingScene() throws Exception {
        GameDriver g = quickPlay(5, 4);
        GameCanvas c = g.c;
        // One win already, so this knockout wins the match and leads to the termination.
        c.frame = 1;
        c.enemyHealth = 0;
        // Waits for the termination stage with screenTick 21, when the hint digits are up.
        for (int i = 0; i < 60 && (c.battleStage != 2 || c.screenTick != 21); i++) g.frames(1);
        assertTrue("the hint digits show", c.secretCodeShown);
        g.press(48 + c.secretCode[0]);
        // (d + 1) % 10 always differs from d, so the second digit is wrong.
        g.press(48 + (c.secretCode[1] + 1) % 10);
        assertEquals("a wrong digit resets the entry", 0, c.filledSlots);
        for (int i = 0; i < 5; i++) g.press(48 + c.secretCode[i]);
        assertEquals("finishing scene", 9, c.playerState);
        // The finishing scene runs on screen 2, then the character select follows.
        for (int i = 0; i < 200 && c.currentScreen == 2; i++) g.frames(1);
        assertEquals("then the character select", 5, c.currentScreen);
        g.press(53);
        g.press(53);
        g.press(53);
        g.until(2, 60);
        run(g);
        c.frame = 1;
        c.enemyHealth = 0;
        // secretCode is read again for this match's termination, at screenTick 20 this time.
        for (int i = 0; i < 60 && (c.battleStage != 2 || c.screenTick != 20); i++) g.frames(1);
        g.press(48 + c.secretCode[0]);
        g.frames(1);
        for (int i = 0; i < 5; i++) g.press(48 + c.secretCode[i]);
        assertEquals("the next code plays the scene again", 9, c.playerState);
    }

    @Test
    public void gameOverContinuesTheFightOrQuitsToTheTitle() throws Exception {
        GameDriver g = new GameDriver();
        GameCanvas c = g.c;
        g.until(1, 400);
        // 6 then 5 choose Story Mode; the next 5 confirms the fighter.
        g.press(54);
        g.press(53); // Story Mode
        g.press(53);
        g.until(2, 5);
        // The right soft key skips the training; 5 then leaves the story text.
        g.press(-7); // skip the training
        g.press(53);
        for (int match = 0; match < 2; match++) {
            g.press(53);
            g.until(2, 60);
            c.random = new Dice(99);
            for (int round = 0; round < 2; round++) {
                run(g);
                // Health 50 against the opponent's full health, with the clock at 0, loses the
                // round on time.
                c.playerHealth = 50;
                c.roundTime = 0;
                for (int i = 0; i < 300 && c.currentScreen == 2 && c.battleStage != 0; i++) g.frames(1);
            }
            assertEquals("time's up twice with less health: game over", 9, c.currentScreen);
            g.frames(1);
            // The first game over continues into the same match with the left soft key, the second
            // quits with the right one, and the title follows.
            g.press(match == 0 ? -6 : -7);
        }
        g.until(1, 2);
    }

    @Test
    public void hitBoxesOverlapStrictlyDamageIsTheSpeedAndHealthStopsAtZero() throws Exception {
        GameDriver g = quickPlay(0, 6);
        GameCanvas c = g.c;
        // Read as the x and then y ranges of two boxes: 0..10 and 10..20 share only the edge at x
        // 10, which is no overlap; 0..11 against 10..20 with y 9..10 in common is one.
        assertFalse("touching edges", c.overlaps(0, 10, 0, 10, 10, 20, 0, 10));
        assertTrue(c.overlaps(0, 11, 0, 10, 10, 20, 9, 20));
        closeIn(g);
        int[] health = new int[3];
        for (int hit = 0; hit < 3; hit++) {
            g.press(53);
            attack(g);
            health[hit] = c.enemyHealth;
        }
        // 40 - 4 = 36, 36 - 4 = 32, 32 - 6 = 26: each hit takes off its speed.
        assertArrayEquals("Werewolf's combo: speed 4, 4, 6", new int[] {36, 32, 26}, health);
        idle(g, 20);
        closeIn(g);
        // The first hit takes 4, which from 3 would reach -1.
        c.enemyHealth = 3;
        g.press(53);
        g.frames(3);
        // battleStage 4 is the round end.
        assertEquals("knocked out, the round ends", 4, c.battleStage);
        assertEquals("health shown as 0, not -1", 0, c.enemyHealth);
    }

    @Test
    public void skillsNeedTheirEnergyLevelAndTheSuperLowLife() throws Exception {
        GameDriver g = quickPlay(6, 2);
        GameCanvas c = g.c;
        // Key 7 needs 10 energy, 8 and 9 need 20, and 0 needs 30 with health at most 40.
        int[][] cases = { // playerEnergy, health, key, state it starts
            {9, 100, 55, 0}, {10, 100, 55, 5}, {19, 100, 56, 0}, {19, 100, 57, 0}, {20, 100, 57, 7},
            {29, 40, 48, 0}, {30, 41, 48, 0}, {30, 40, 48, 8}};
        for (int[] k : cases) {
            c.playerEnergy = k[0];
            c.playerHealth = k[1];
            c.playerRegenTick = 0;
            g.frames(1);
            g.press(k[2]);
            assertEquals(Arrays.toString(k), k[3], c.playerState);
            // A 7 pressed while a skill runs must not replace it.
            g.press(55);
            assertTrue("no skill while another runs", k[3] == 0 || c.playerState == k[3]);
            // idle waits up to 80 frames, which even the longest skill fits in.
            idle(g, 80);
        }
    }

    @Test
    public void aiChoosesByRollAndDistance() throws Exception {
        GameDriver g = quickPlay(1, 0);
        GameCanvas c = g.c;
        assertEquals("Quick Play aggression", 2, c.aggression);
        int[][] cases = { // distance, roll, state it starts, walks toward (1) / away (-1)
            {20, 25, 2, 0}, {20, 26, 0, -1}, {20, 60, 1, 0}, {20, 73, 0, 0}, {60, 16, 1, 0},
            {60, 30, 0, -1}, {60, 50, 2, 0}, {120, 10, 0, 1}, {120, 40, 2, 0}, {120, 99, 0, 0}};
        for (int[] k : cases) {
            c.enemyX = c.playerX + k[0];
            // With no energy or gauge level no skill is affordable, and state 0 lets the AI
            // choose.
            c.enemyEnergy = c.enemyEnergyLevel = c.enemyState = 0;
            c.updateFacing();
            // Facing and leftover move flags are reset so only this roll decides.
            c.clearMoveRequests();
            ((Dice) c.random).v = k[1];
            // The opponent stands to the player's right, so moving left is toward it: at distance
            // 20, roll 25 attacks (state 2) while 26 steps away.
            c.decideNextAction();
            String s = Arrays.toString(k);
            assertEquals(s, k[2], c.enemyState);
            assertEquals(s, k[3] == 1, c.enemyMoveLeft);
            assertEquals(s, k[3] == -1, c.enemyMoveRight);
        }
    }
}
