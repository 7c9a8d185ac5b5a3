/*
 * Starts a MIDlet in MicroEmulator with AWT set headless and returns the instance the emulator
 * made, failing if that is not of the requested class. paint then draws a Canvas off screen into a
 * 176x208 mutable Image through its protected paint method and returns the ARGB pixels. save
 * writes those pixels to a PNG.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs a MIDlet in MicroEmulator's headless mode (no window) and hands it to a test. */
public final class Emulator {
    public static final int W = 176, H = 208;

    /** Starts the MIDlet as org.microemu.app.Headless does and returns the instance it made. */
    public static <T extends MIDlet> T start(Class<T> midlet) {
        // Set before Headless.main runs, so AWT never tries to open a display.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", midlet.getName()});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // If startup failed, the current MIDlet is another one or null, and isInstance is false
        // for null.
        if (!midlet.isInstance(m)) {
            throw new IllegalStateException(midlet.getName() + " did not start (see the log above)");
        }
        return midlet.cast(m);
    }

    /** Calls the canvas's paint on a fresh 176x208 image and returns its pixels, 0xAARRGGBB row by row. */
    public static int[] paint(Canvas canvas) throws Exception {
        Image img = Image.createImage(W, H);
        // getDeclaredMethod finds paint only when the canvas's own class declares it; paint is
        // protected in Canvas, hence setAccessible.
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, img.getGraphics());
        int[] rgb = new int[W * H];
        img.getRGB(rgb, 0, W, 0, 0, W, H);
        return rgb;
    }

    /** Writes pixels from paint() to a PNG file, to look at. */
    public static void save(int[] rgb, String path) throws Exception {
        BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        b.setRGB(0, 0, W, H, rgb, 0, W);
        ImageIO.write(b, "png", new File(path));
    }
}
