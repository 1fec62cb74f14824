package game;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the MIDlet m.Main is started headless once, and the test
 * class is loaded through the emulator's MIDlet class loader, as the game classes are, so that the
 * game's resource loading works and the test reaches the same classes the running game uses.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;

    public MidletRunner(Class<?> testClass) throws Exception {
        super(load(testClass));
    }

    /**
     * Runs once per JVM. The loader is static, so every test class using this runner shares one
     * emulator and one set of game statics.
     */
    private static synchronized Class<?> load(Class<?> testClass) throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"m.Main"});
            // Waits up to 100 × 50 ms = 5 s for the MIDlet to appear. If it is still null after
            // that, the next line throws NullPointerException.
            for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // These classes skip the loader's preprocessing, so JUnit's annotations and this
            // runner stay the ones JUnit itself reads.
            String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.After",
                "org.junit.runner.RunWith", MidletRunner.class.getName()};
            for (int i = 0; i < shared.length; i++) {
                loader.disableClassPreporcessing(shared[i]);
            }
        }
        loader.addClassURL(testClass.getName());
        return Class.forName(testClass.getName(), true, loader);
    }
}
