/*
 * Checks the high score tables through the statistics menus and by calling insertHighScore,
 * loadHighScores and resetHighScores directly. Each row is five ints wide in highScoreValues: the
 * score is in column 0, the shown place in column 1 and a session number in column 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: the statistics screen, the ten-row table and resetting both; then the table's rules.
 */
public class HighScoreTest extends GameHarness
{

    @Test
    public void statisticsTableAndReset() throws Exception
    {
        toMainMenu();
        // Settings 8 and 9 fill the first two placeholders of the statistics text.
        GameCanvas.settings[8] = 5;
        GameCanvas.settings[9] = 7;
        press(DOWN);
        press(SELECT);
        press(SELECT);
        assertEquals(8, GameCanvas.menuStack[2]);
        assertEquals(GameCanvas.fillPlaceholders(GameCanvas.texts[11], new String[] {"5", "7", "0", "12"}), GameCanvas.helpText);
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        assertEquals(5, GameCanvas.menuStack[2]);
        assertEquals(10000, GameCanvas.highScoreValues[0]);
        assertEquals(GameCanvas.texts[63], GameCanvas.highScoreNames[0]);
        assertEquals(GameCanvas.texts[56], GameCanvas.highScoreNames[18]);
        // The extra 20000 row goes into memory only. After the reset, reloading table 0 shows the
        // default 10000 at the top again.
        GameCanvas.insertHighScore(0, "Me", 20000, 0, 0, null);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        press(UP);
        press(SELECT);
        press(LEFT_SOFT);
        assertEquals(0, GameCanvas.settings[8]);
        assertEquals(0, GameCanvas.settings[9]);
        GameCanvas.loadHighScores(0);
        assertEquals(10000, GameCanvas.highScoreValues[0]);
    }

    @Test
    public void equalScoresShareAPlaceAndASessionKeepsOneRow()
    {
        GameCanvas.resetHighScores(1);
        int[] table = GameCanvas.highScoreValues;
        // an equal score goes below the older one, shares its place, and the tenth row falls off
        assertEquals(2, GameCanvas.insertHighScore(1, "A", 9000, 0, 0, null));
        assertEquals(2, table[1 * 5 + 1]);
        assertEquals(2, table[2 * 5 + 1]);
        assertEquals(4, table[3 * 5 + 1]);
        assertEquals(2000, table[9 * 5]);
        // Session 77 first lands at row 9 with 2500. A better 6500 moves that same row up to row
        // 5, so the default 3000 slides back into row 9. The lower 6200 returns -1 and changes
        // nothing.
        assertEquals(9, GameCanvas.insertHighScore(1, "B", 2500, 0, 77, null));
        assertEquals(5, GameCanvas.insertHighScore(1, "B", 6500, 0, 77, null));
        assertEquals(-1, GameCanvas.insertHighScore(1, "B", 6200, 0, 77, null));
        assertEquals(1, EndlessTest.rowsOf(77));
        assertEquals(3000, table[9 * 5]);
        // A null name still yields a name, one with '/' after its first character.
        assertEquals(0, GameCanvas.insertHighScore(1, null, 99999, 0, 0, null));
        assertTrue(GameCanvas.highScoreNames[0].indexOf('/') > 0);
    }

    @Test
    public void aMissingOrShortStoreGivesTheDefaults() throws Exception
    {
        // Table 3 has no store at first, so the load returns false and fills the defaults. The
        // second load finds a store and returns true. A 12-byte store is too short and gives false
        // and the defaults again.
        assertFalse(GameCanvas.loadHighScores(3));
        assertTrue(GameCanvas.loadHighScores(3));
        GameCanvas.saveByteFile("4203", new byte[12]);
        assertFalse(GameCanvas.loadHighScores(3));
        assertEquals(10000, GameCanvas.highScoreValues[0]);
    }
}
