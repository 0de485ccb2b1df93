import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;

/**
 * Runs the game in MicroEmulator's Headless runner inside the test JVM. With
 * --usesystemclassloader the static fields of GameCanvas are the running game's, so a test presses
 * keys on GameCanvas.instance and reads the state. Each test class runs in a JVM of its own.
 */
public abstract class GameHarness
{
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int SELECT = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int RIGHT = -4;

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startGame() throws Exception
    {
        Thread emulator = new Thread()
        {
            public void run()
            {
                // With --usesystemclassloader the tests see the game's own static fields. "--rms
                // memory" keeps the record stores in memory, so each JVM starts with no saved
                // data.
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameOwner"});
            }
        };
        // As a daemon, the emulator thread does not keep the JVM alive once the tests end.
        emulator.setDaemon(true);
        emulator.start();
        // The sound question appears once the game thread runs, so the tests start only then.
        waitFor(() -> GameCanvas.dialogText != null);
    }

    public static void waitFor(Condition condition) throws Exception
    {
        // A state that is never reached fails after 20 seconds instead of hanging the build.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("the game did not reach the expected state");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Waits until the game loop has run the given number of frames.
     */
    public static void frames(int count) throws Exception
    {
        // The target is taken once, before waiting, so frames that pass during the wait count
        // towards it.
        int target = GameCanvas.frameIndex + count;
        waitFor(() -> GameCanvas.frameIndex >= target);
    }

    public static void press(int keyCode) throws Exception
    {
        // The game loop gets at least two frames with the key down and two with it up, so each
        // press is seen as one press and one release.
        GameCanvas.instance.keyPressed(keyCode);
        frames(2);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    public static void press(String keys) throws Exception
    {
        for (int i = 0; i < keys.length(); i++)
        {
            // Each character is passed as its key code. In MIDP the number, star and pound keys
            // have the codes of those characters.
            press(keys.charAt(i));
        }
    }

    /**
     * Play, Championship: the championship screen.
     */
    public static void toChampionships() throws Exception
    {
        toMainMenu();
        press(SELECT);
        press(SELECT);
    }

    /**
     * Once the race runs, holds right and puts the player's car near the finish until it crosses.
     */
    public static void driveOverFinish() throws Exception
    {
        waitFor(() -> GameCanvas.gameStage == 3);
        GameCanvas.instance.keyPressed(RIGHT);
        waitFor(() ->
        {
            // Any x below 34000 is reset to 34400, just short of the finish, and right carries the
            // car over. The race is done once the player has a place in slot 98.
            if (GameCanvas.carState[35] < 34000)
            {
                GameCanvas.carState[35] = 34400;
            }
            return GameCanvas.carState[98] != -1;
        });
        GameCanvas.instance.keyReleased(RIGHT);
        frames(2);
    }

    /**
     * Pages through a blocking message until it is gone.
     */
    public static void dismissMessage() throws Exception
    {
        waitFor(() -> GameCanvas.messageBlocking);
        while (GameCanvas.messageBlocking)
        {
            press(SELECT);
        }
    }

    public static boolean flag(String name) throws Exception
    {
        return ((Boolean) get(name)).booleanValue();
    }

    public static int savedSetting(int index) throws Exception
    {
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadByteFile("ropt")));
        // Each setting is stored as a four-byte int, so setting i starts at byte 4i.
        saved.skipBytes(index * 4);
        return saved.readInt();
    }

    /**
     * Answers the title's sound question with no and leaves the title for the main menu.
     */
    public static void toMainMenu() throws Exception
    {
        press(RIGHT_SOFT);
        press(SELECT);
    }

    public static Object get(String name) throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField(name);
        // The named fields may be private, so access is forced.
        field.setAccessible(true);
        return field.get(null);
    }

    public static void set(String name, Object value) throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void call(String name) throws Exception
    {
        Method method = GameCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }
}
