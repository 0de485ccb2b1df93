import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 8: the endless mode stays locked until all three championships are won; a run goes on while
 * the player finishes in the top three, can be continued from the main menu, and when it is over
 * its score goes into the table, which is shown.
 */
public class EndlessTest extends GameHarness
{

    /**
     * The table has ten rows of five ints, and the fifth int of each row holds the session that
     * scored it.
     */
    public static int rowsOf(int session)
    {
        int rows = 0;
        for (int row = 0; row < 10; row++)
        {
            if (GameCanvas.highScoreValues[row * 5 + 4] == session)
            {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void lockedThenWorldAfterWorldUntilTheRunIsOver() throws Exception
    {
        toMainMenu();
        press(SELECT);
        press(DOWN);
        press(SELECT);
        assertEquals(11, GameCanvas.menuStack[2]);
        assertEquals(GameCanvas.texts[23], GameCanvas.helpText);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        // The three championships are marked won directly. refreshCommandStates is needed so that
        // the menu ungreys the endless entry.
        GameCanvas.settings[5] = 1;
        GameCanvas.settings[6] = 1;
        GameCanvas.settings[7] = 1;
        GameCanvas.refreshCommandStates();
        press(SELECT);
        press(DOWN);
        press(SELECT);
        dismissMessage();
        assertEquals(1, GameCanvas.sessionMode);
        assertEquals(61, GameCanvas.tileBase);
        assertEquals(1, GameCanvas.settings[12]);
        // startSeconds marks the run. When it is unchanged after continuing, the run was resumed
        // and not restarted.
        int session = GameCanvas.startSeconds;
        driveOverFinish();
        assertEquals(1, GameCanvas.messageAction);
        dismissMessage();
        assertEquals(1, GameCanvas.worldIndex);
        press(LEFT_SOFT);
        press(UP);
        press(SELECT);
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.menuItemCount == 6);
        assertEquals(0, GameCanvas.visibleItems[0]);
        press(SELECT);
        dismissMessage();
        assertEquals(1, GameCanvas.worldIndex);
        assertEquals(session, GameCanvas.startSeconds);
        waitFor(() ->
        {
            // The rivals are held past the finish until car 4 has a place. The player then
            // finishes no better than fifth, which ends the run.
            for (int rival = 1; rival < 5; rival++)
            {
                GameCanvas.carState[35 + rival] = 34600;
            }
            return GameCanvas.carState[98 + 4] != -1;
        });
        driveOverFinish();
        assertEquals(6, GameCanvas.messageAction);
        dismissMessage();
        waitFor(() -> GameCanvas.menuKind == 1 && GameCanvas.menuStack[GameCanvas.menuDepth] == 5);
        // The finished run leaves exactly one row in the table.
        assertEquals(1, rowsOf(session));
    }
}
