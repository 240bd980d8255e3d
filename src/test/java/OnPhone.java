import java.net.URL;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class against the game that MicroEmulator runs: it starts cMIDlet without a window
 * (once per JVM; surefire gives each test class its own) and has the MIDlet's class loader load
 * the test class too, so that the game classes it names are the running MIDlet's own.
 */
public final class OnPhone extends Runner {
    private static ClassLoader midlet;
    /**
     * The classes that tests name and must share with JUnit, not load again.
     */
    private static final String[] SHARED = {"OnPhone", "org.junit.Test", "org.junit.Test$None", "org.junit.Assert",
        "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith"};
    private final Runner runner;

    public OnPhone(Class<?> test) throws Exception {
        runner = new BlockJUnit4ClassRunner(start().loadClass(test.getName()));
    }

    static synchronized ClassLoader start() throws InterruptedException {
        if (midlet == null) {
            Headless.main(new String[] {"cMIDlet", "--propertiesjad", "src/main/jad/BlockBreaker.jad"});
            while (MIDletBridge.getCurrentMIDlet() == null) {
                Thread.sleep(10);
            }
            midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            URL tests = OnPhone.class.getProtectionDomain().getCodeSource().getLocation();
            ((MIDletClassLoader) midlet).addURL(tests);
            for (String shared : SHARED) {
                ((MIDletClassLoader) midlet).disableClassPreporcessing(shared);
            }
        }
        return midlet;
    }

    /**
     * A key goes down or up the way the emulator's keyboard sends it (for Phone, which the MIDlet's
     * class loader loads and so keeps clear of the emulator's classes).
     */
    public static void key(int code, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    /**
     * Whether the emulator has let the MIDlet go (after notifyDestroyed).
     */
    public static boolean destroyed(Object midlet) {
        return MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null;
    }

    @Override
    public Description getDescription() {
        return runner.getDescription();
    }

    @Override
    public void run(RunNotifier notifier) {
        runner.run(notifier);
    }
}
