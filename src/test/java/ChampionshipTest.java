/*
 * Plays a whole championship through the real menus and game loop, ending each race by putting the
 * player over the finish. It then checks the points, the result stages and what is saved in
 * "ropt".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 5: a championship's three rounds, from the championship screen through each race's result
 * and tables to the saved cup result.
 */
public class ChampionshipTest extends GameHarness
{

    @Test
    public void threeRoundsWinTheCupAndUnlockTheNext() throws Exception
    {
        toChampionships();
        assertEquals(2, GameCanvas.menuKind);
        assertEquals(GameCanvas.replacePlaceholder(GameCanvas.texts[12], "0", 1), GameCanvas.statusText);
        press(UP);
        assertEquals(1, GameCanvas.menuSelection);
        press(SELECT);
        assertFalse(flag("inGameplay"));
        press(DOWN);
        press(SELECT);
        // Each round waits for that round's intro stage, wins the race, and passes stages 5 and 6
        // with fire. racePoints[21] grows by 6 per first place.
        for (int round = 0; round < 3; round++)
        {
            // The lambda needs an effectively final copy of the loop counter.
            int thisRound = round;
            waitFor(() -> GameCanvas.gameStage == 1 && GameCanvas.roundIndex == thisRound);
            assertEquals(round, GameCanvas.worldIndex);
            press(SELECT);
            driveOverFinish();
            assertEquals(1, GameCanvas.carState[98]);
            assertEquals(6 * (round + 1), GameCanvas.racePoints[21]);
            dismissMessage();
            assertEquals(5, GameCanvas.gameStage);
            press(SELECT);
            assertEquals(6, GameCanvas.gameStage);
            press(SELECT);
        }
        waitFor(() -> !flag("inGameplay") && GameCanvas.menuKind == 2);
        assertEquals(1, GameCanvas.menuSelection);
        // A 0 in the second column lets entry 25 be chosen. Menu navigation skips entries where
        // that column is set.
        assertEquals(0, GameCanvas.commandTable[25 * 3 + 1]);
        assertEquals(1, savedSetting(5));
        assertEquals(18, savedSetting(8));
        // The next entry opens menu 10, and its second entry starts a race with playerSkill 1.
        press(DOWN);
        press(SELECT);
        assertEquals(10, GameCanvas.menuStack[GameCanvas.menuDepth]);
        press(DOWN);
        press(SELECT);
        waitFor(() -> GameCanvas.gameStage == 1);
        assertEquals(1, GameCanvas.playerSkill);
    }
}
