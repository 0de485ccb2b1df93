import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 2: moving through the main menu, opening and backing out of entries, and exiting.
 */
public class MainMenuTest extends GameHarness
{

    @Test
    public void selectionWrapsSkipsGreyedAndExitSavesSettings() throws Exception
    {
        toMainMenu();
        // the continue entry is hidden while no endless run can be resumed
        assertEquals(5, GameCanvas.menuItemCount);
        // The selection wraps both ways: up from the first entry goes to the last (4), and down
        // from the last goes back to 0.
        press(UP);
        assertEquals(4, GameCanvas.menuSelection);
        press(DOWN);
        assertEquals(0, GameCanvas.menuSelection);
        // With entry 1's command greyed, down skips it from 0 to 2. The flag is cleared again
        // before going on.
        GameCanvas.commandTable[3 * 3 + 1] = 1;
        press(DOWN);
        assertEquals(2, GameCanvas.menuSelection);
        GameCanvas.commandTable[3 * 3 + 1] = 0;
        press(UP);
        press(UP);
        press(SELECT);
        assertEquals(1, GameCanvas.menuDepth);
        assertEquals(6, GameCanvas.menuStack[1]);
        press(RIGHT_SOFT);
        assertEquals(0, GameCanvas.menuDepth);
        // This value is set just before exiting, so reading it back from the store proves that
        // exit saves the settings.
        GameCanvas.settings[13] = 2;
        press(RIGHT_SOFT);
        assertEquals("Exit?", GameCanvas.dialogText);
        GameCanvas.instance.keyPressed(LEFT_SOFT);
        waitFor(() -> GameCanvas.gameThread == null && org.microemu.MIDletBridge.getCurrentMIDlet() != GameCanvas.owner);
        assertEquals(2, savedSetting(13));
    }
}
