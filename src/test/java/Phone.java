import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots the real MIDlet once per test VM in MicroEmulator's headless host, the way the README starts
 * it, and presses the phone's keys through the emulator's event queue.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean started;

    /** Starts the MIDlet and waits for the main menu. */
    public static synchronized void boot() throws Exception {
        if (!started) {
            started = true;
            // A restarted phone (see restart) keeps its record stores in files under its user.home.
            String rms = System.getProperty("phone.rms", "memory");
            Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "GameController",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        }
        waitFor("main menu", 30000, () -> Texts.state == 3);
    }

    /** Presses and releases a key (raw MIDP key code, for example '5' or LEFT_SOFT). */
    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }

    /** Holds a key down for the given time. */
    public static void hold(int key, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }

    /**
     * Runs main(String[]) of the given class in a new VM, as a phone whose record stores are files under home, and
     * returns what it printed; a restart is two such runs with the same home.
     */
    public static String run(Class<?> main, java.io.File home, String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Dphone.rms=file",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(java.util.Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new AssertionError(main.getName() + " failed:\n" + out);
        return out;
    }

    public interface Condition { boolean holds() throws Exception; }

    /** Waits until the condition holds, failing the test after the timeout. */
    public static void waitFor(String what, long timeout, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
