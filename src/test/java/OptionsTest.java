import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 3: the options toggle with fire, sound off stops the tune that plays, and every change is
 * saved at once in "ropt" and read back after a restart.
 */
public class OptionsTest extends GameHarness
{

    @Test
    public void togglesStopSoundAndAreSavedAtOnce() throws Exception
    {
        // The left soft key answers yes to the sound question, so the title tune, sound 5, plays.
        press(LEFT_SOFT);
        press(SELECT);
        press(SELECT);
        press(SELECT);
        assertEquals(5, get("playingSound"));
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(1, GameCanvas.menuStack[1]);
        // Fire turns sound off and stops the tune at once.
        press(SELECT);
        assertEquals(0, GameCanvas.settings[0]);
        assertEquals(-1, get("playingSound"));
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(0, GameCanvas.settings[2]);
        assertEquals(0, savedSetting(0));
        assertEquals(1, savedSetting(1));
        assertEquals(0, savedSetting(2));
        // Only the in-memory value changes here. loadSettings reads the stored 0 back.
        GameCanvas.settings[2] = 1;
        call("loadSettings");
        assertEquals(0, GameCanvas.settings[2]);
    }
}
