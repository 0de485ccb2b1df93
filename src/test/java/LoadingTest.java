import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10: loading a race lays out the next driver's hint for the loading screen.
 */
public class LoadingTest extends GameHarness
{

    @Test
    public void eachRaceLoadShowsTheNextHint() throws Exception
    {
        toChampionships();
        assertEquals(0, GameCanvas.settings[11]);
        // Here a race loads in far less than the 200 ms between loading frames. A frame mark ahead
        // of the clock, as an earlier slow load leaves it, draws the loading screen at once.
        GameCanvas.loadingFrameTime = 100000;
        press(SELECT);
        waitFor(() -> GameCanvas.gameStage == 1);
        // Each race load moves the hint index in setting 11 on by one, so the first load lays out
        // texts[65] and the next texts[66].
        assertEquals(1, GameCanvas.settings[11]);
        assertEquals(65536, GameCanvas.maxScrollLines);
        assertTrue(GameCanvas.texts[65].startsWith(GameCanvas.lineTexts[0]));
        press(SELECT);
        press(LEFT_SOFT);
        press(UP);
        press(SELECT);
        press(LEFT_SOFT);
        waitFor(() -> !flag("raceInProgress") && GameCanvas.menuKind == 0);
        press(SELECT);
        press(SELECT);
        // The mark is pushed ahead again because the first load moved it.
        GameCanvas.loadingFrameTime = 100000;
        press(SELECT);
        waitFor(() -> GameCanvas.gameStage == 1 && GameCanvas.settings[11] == 2);
        assertTrue(GameCanvas.texts[66].startsWith(GameCanvas.lineTexts[0]));
    }
}
