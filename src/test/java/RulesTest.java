/*
 * Exercises menu editing, confirmed commands and the loading of settings by calling GameCanvas's
 * static methods directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The menu and settings rules that the jobs rest on.
 */
public class RulesTest extends GameHarness
{

    @Test
    public void commandsAreInsertedRemovedAndReplacedInPlace()
    {
        // The row is padded with -1. Inserting 9 before 6 drops the last slot, removing closes the
        // gap and pads the end, and replacing swaps 6 for 4 in place.
        int[] menu = {0, 7, 5, 6, 8, -1, -1};
        GameCanvas.setMenu(20, menu);
        GameCanvas.insertCommand(20, 9, 6);
        assertArrayEquals(new int[] {0, 7, 5, 9, 6, 8, -1}, menu);
        GameCanvas.removeCommand(20, 5);
        assertArrayEquals(new int[] {0, 7, 9, 6, 8, -1, -1}, menu);
        GameCanvas.replaceCommand(20, 4, 6);
        assertArrayEquals(new int[] {0, 7, 9, 4, 8, -1, -1}, menu);
    }

    @Test
    public void aConfirmedCommandAsksItsQuestionOnce() throws Exception
    {
        toMainMenu();
        // Command 13 runs at once. Command 16 first raises its question and returns false, and the
        // repeated call goes through.
        assertTrue(GameCanvas.tryCommand(13));
        assertFalse(flag("pendingDialog"));
        assertFalse(GameCanvas.tryCommand(16));
        assertTrue(flag("pendingDialog"));
        assertEquals(GameCanvas.texts[8] + "?", GameCanvas.dialogText);
        assertTrue(GameCanvas.tryCommand(16));
        set("pendingDialog", Boolean.FALSE);
    }

    @Test
    public void settingsKeepDefaultsWhereTheStoreIsShortOrMissing() throws Exception
    {
        // savedSetting reads four bytes per setting, so eight zero bytes hold only settings 0 and
        // 1. Setting 1 reads as 0, and setting 2 keeps its default of 1.
        GameCanvas.saveByteFile("ropt", new byte[8]);
        call("loadSettings");
        assertEquals(0, GameCanvas.settings[1]);
        assertEquals(1, GameCanvas.settings[2]);
        RecordStore.deleteRecordStore("ropt");
        call("loadSettings");
        assertEquals(1, GameCanvas.settings[0]);
        assertEquals(0, GameCanvas.settings[5]);
    }
}
