/*
 * Checks the text screens through the menus and through layoutText called directly. layoutText
 * fills lineTexts, lineSubtexts and lineFlags up to lineCount, and the tests read these arrays
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: Help and About are text screens laid out to the screen and scrolled with the arrows.
 */
public class TextScreenTest extends GameHarness
{

    @Test
    public void helpIsLaidOutAndScrolls() throws Exception
    {
        toMainMenu();
        press(UP);
        press(SELECT);
        assertEquals(3, GameCanvas.menuStack[1]);
        assertEquals(1, GameCanvas.menuKind);
        // The help text is followed by a blank line and then texts[2].
        assertTrue(GameCanvas.helpText.endsWith("\n\n" + GameCanvas.texts[2]));
        assertTrue(GameCanvas.maxScrollLines > 0);
        // Every laid-out help line must be narrower than 120.
        for (int line = 0; line < GameCanvas.lineCount; line++)
        {
            assertTrue(GameCanvas.textWidth(0, GameCanvas.lineTexts[line]) < 120);
        }
        // Scrolling stops at 0 going up. The loop presses one more time than needed, so the final
        // check shows the stop at maxScrollLines.
        press(UP);
        assertEquals(0, GameCanvas.textScroll);
        press(DOWN);
        assertEquals(1, GameCanvas.textScroll);
        for (int line = 0; line <= GameCanvas.maxScrollLines; line++)
        {
            press(DOWN);
        }
        assertEquals(GameCanvas.maxScrollLines, GameCanvas.textScroll);
        press(RIGHT_SOFT);
        press(UP);
        press(SELECT);
        assertEquals(4, GameCanvas.menuStack[1]);
        assertEquals(GameCanvas.texts[1], GameCanvas.helpText);
    }

    @Test
    public void layoutWrapsCutsAlignsAndSplitsColumns() throws Exception
    {
        // Lines break only at spaces, so joining them with single spaces gives back the input with
        // no word split or lost.
        GameCanvas.layoutText(0, "aaaa bbbb cccc dddd eeee ffff gggg hhhh", 60, 100);
        assertTrue(GameCanvas.lineCount > 1);
        String joined = "";
        for (int line = 0; line < GameCanvas.lineCount; line++)
        {
            assertTrue(GameCanvas.textWidth(0, GameCanvas.lineTexts[line]) < 60);
            joined += (line > 0 ? " " : "") + GameCanvas.lineTexts[line];
        }
        assertEquals("aaaa bbbb cccc dddd eeee ffff gggg hhhh", joined);

        // A word wider than the width is cut across lines with no character lost.
        GameCanvas.layoutText(0, "abcdefghijklmnopqrstuvwxyz", 40, 100);
        joined = "";
        for (int line = 0; line < GameCanvas.lineCount; line++)
        {
            assertTrue(GameCanvas.textWidth(0, GameCanvas.lineTexts[line]) < 40);
            joined += GameCanvas.lineTexts[line];
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", joined);

        GameCanvas.layoutText(0, "\u0014left\u0016centre\u0015right", 120, 100);
        assertEquals(3, GameCanvas.lineCount);
        assertEquals("left", GameCanvas.lineTexts[0]);
        assertEquals(20, GameCanvas.lineFlags[0]);
        assertEquals("centre", GameCanvas.lineTexts[1]);
        assertEquals(17, GameCanvas.lineFlags[1]);
        assertEquals("right", GameCanvas.lineTexts[2]);
        assertEquals(24, GameCanvas.lineFlags[2]);

        GameCanvas.layoutText(0, "\u00141 Ann\u00159000\u00142 Ben\u00158000", 120, 100);
        assertEquals(2, GameCanvas.lineCount);
        assertEquals("1 Ann", GameCanvas.lineTexts[0]);
        assertEquals("9000", GameCanvas.lineSubtexts[0]);
        assertEquals(-65535, GameCanvas.lineFlags[0]);
        assertEquals("8000", GameCanvas.lineSubtexts[1]);
    }
}
