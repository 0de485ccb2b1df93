/*
 * Checks the first screens as the game starts: the sound question, its left soft key answer, the
 * title animation and the main menu that follows it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the title asks about sound, plays its animation and leads to the main menu.
 */
public class StartTest extends GameHarness
{

    @Test
    public void soundQuestionThenTitleThenMainMenu() throws Exception
    {
        // With no key pressed yet, the question is up and the sound setting is 0.
        assertEquals("Sound?", GameCanvas.dialogText);
        assertTrue(GameCanvas.gameThread.isAlive());
        assertEquals(0, GameCanvas.settings[0]);
        press(LEFT_SOFT);
        assertEquals(1, GameCanvas.settings[0]);
        assertTrue(flag("inTitleScreen"));
        // The test waits for the animation to begin, which moves introStartTime off -1, before
        // fire leaves the title.
        waitFor(() -> GameCanvas.introStartTime != -1);
        press(SELECT);
        assertFalse(flag("inTitleScreen"));
        assertEquals(0, GameCanvas.menuDepth);
        assertEquals(0, GameCanvas.menuStack[0]);
        // visibleItems gives entry 0's command, and that command's third column is the index of
        // its label in texts.
        assertEquals("Play", GameCanvas.texts[GameCanvas.commandTable[GameCanvas.visibleItems[0] * 3 + 2]]);
    }
}
