/** Starts EvilMIDlet in MicroEmulator, then steps its canvas frame by frame as run() does. */
class GameDriver {
    final EvilMIDlet midlet;
    final GameCanvas c;

    GameDriver() throws Exception {
        midlet = Emulator.start(EvilMIDlet.class);
        c = midlet.canvas;
        // The test runs the loop itself: the game thread is held while it sleeps between frames.
        long end = System.currentTimeMillis() + 10000;
        // Waits until the game thread sleeps between frames, so it is suspended there and not in
        // the middle of an update; gives up after ten seconds.
        while (!c.isShown() || c.gameThread.getState() != Thread.State.TIMED_WAITING) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the canvas is not shown or the game loop does not run");
            }
            Thread.yield();
        }
        // From here only frames() advances the game.
        c.gameThread.suspend();
    }

    /** One pass of run(): update, then paint (the draw methods advance the screens' counters). */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            c.updateScreen();
            // repaint and then serviceRepaints makes paint run before the next update, which
            // matters because the draw methods advance counters.
            c.repaint();
            c.serviceRepaints();
        }
    }

    /** Holds a key down for n frames. */
    void hold(int key, int n) throws Exception {
        c.keyPressed(key);
        frames(n);
        c.keyReleased(key);
    }

    /**
     * Both key events are delivered with no frame between them.
     */
    void press(int key) {
        c.keyPressed(key);
        c.keyReleased(key);
    }

    /** Frames until the screen is the given one; fails after max frames. */
    void until(int wanted, int max) throws Exception {
        // Checks the screen before each frame, so one already shown costs no frames.
        for (int i = 0; i < max && c.currentScreen != wanted; i++) {
            frames(1);
        }
        if (c.currentScreen != wanted) {
            throw new AssertionError("screen " + c.currentScreen + ", not " + wanted);
        }
    }
}
