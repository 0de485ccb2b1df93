/*
 * Types key sequences through press(String), which sends each character's code as a key. A wrong
 * sequence leaves settings 5 to 7 unchanged; the right one sets them, saves setting 7 and changes
 * the command table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 11: * # 6 7 4 # on the championship screen marks every championship won.
 */
public class CheatTest extends GameHarness
{

    @Test
    public void keySequenceMarksAllChampionshipsWon() throws Exception
    {
        toChampionships();
        press("*#6714#");
        assertEquals(0, GameCanvas.settings[5]);
        press("*#674#");
        assertEquals(1, GameCanvas.settings[5]);
        assertEquals(1, GameCanvas.settings[6]);
        assertEquals(1, savedSetting(7));
        assertEquals(3, GameCanvas.commandTable[19 * 3]);
        assertTrue(flag("playTimeShown"));
    }
}
