import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: the soft keys pause a race; continue resumes it after a message, options open, and quit
 * asks first and goes back to the main menu, freeing the race's sounds.
 */
public class PauseTest extends GameHarness
{

    @Test
    public void pauseContinueOptionsAndQuit() throws Exception
    {
        toChampionships();
        press(SELECT);
        waitFor(() -> GameCanvas.gameStage == 1);
        press(SELECT);
        // The race stage and the last countdown message can start in one frame, so the wait is
        // for that message to have been shown and gone.
        waitFor(() -> (Integer) get("lastTimeBand") >= 5 && !GameCanvas.messageShown);
        // The race loads sound 2, and quitting must free it again.
        assertNotNull(((Object[]) get("sounds"))[2]);
        // The left soft key pauses the race and opens the menu with list 2 at the bottom of the
        // stack.
        press(LEFT_SOFT);
        assertFalse(flag("inGameplay"));
        assertEquals(2, GameCanvas.menuStack[0]);
        press(SELECT);
        assertTrue(flag("inGameplay"));
        // Continue shows a blocking message before the race goes on.
        assertTrue(GameCanvas.messageBlocking);
        dismissMessage();
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        assertEquals(1, GameCanvas.menuStack[1]);
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        // Quit asks first, and the left soft key confirms it.
        assertTrue(flag("pendingDialog"));
        press(LEFT_SOFT);
        waitFor(() -> !flag("raceInProgress") && GameCanvas.menuKind == 0);
        assertFalse(flag("inGameplay"));
        assertEquals(0, GameCanvas.menuStack[0]);
        assertNull(((Object[]) get("sounds"))[2]);
    }
}
