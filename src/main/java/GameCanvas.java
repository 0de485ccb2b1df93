/*
 * Runs a small tile-based racing game and its menus on one full-screen canvas. Every field is
 * static and shared between the game thread in run() and the event thread that delivers keys,
 * paint, showNotify and hideNotify. Each pass of run() advances a smoothed clock, drains the
 * locked key queue, and updates either the menu stack or the race. It then asks for a repaint and
 * waits until paint has drawn the menu, the race or the loading screen. Sprites, palettes, texts,
 * sounds and map layers are read by group from packaged resources into static arrays, and settings
 * and high scores persist in record stores. Every resource open goes through prepareLoad, which
 * can paint a loading frame synchronously.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is the Runnable that gameThread runs; the constructor creates that thread but does
 * not start it, and key, paint and visibility callbacks come in from the event side.
 */
public class GameCanvas extends FullCanvas implements Runnable
{

    /**
     * Reads record 1 of a store that must already exist. Opening with createIfNecessary false
     * makes a missing store throw, and the callers catch that to fall back to defaults. The
     * finally block closes the store whether the read succeeds or throws.
     */
    public static byte[] loadByteFile(String filename) throws Exception
    {
        RecordStore recordStore = RecordStore.openRecordStore(filename, false);
        try
        {
            return recordStore.getRecord(1);
        }
        finally
        {
            recordStore.closeRecordStore();
        }
    }

    /**
     * Keeps each store to a single record so that loadByteFile finds its data at ID 1. The source
     * bytes are copied into a fresh array through a ByteArrayOutputStream before writing.
     */
    public static void saveByteFile(String filename, byte[] source) throws Exception
    {
        RecordStore recordStore = RecordStore.openRecordStore(filename, true);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(source, 0, source.length);
        byte[] bufferData = byteArrayOutputStream.toByteArray();
        try
        {
            // A store that already has its one record is overwritten in place; a newly created,
            // empty store gets its first record added, which takes ID 1.
            if (recordStore.getNumRecords() == 1)
            {
                recordStore.setRecord(1, bufferData, 0, bufferData.length);
            }
            else
            {
                recordStore.addRecord(bufferData, 0, bufferData.length);
            }
        }
        finally
        {
            recordStore.closeRecordStore();
        }
    }

    /**
     * Builds the settings in two steps. Defaults come first: all zero except settings 0, 1 and 2,
     * which playSound, vibrate and updateLights read as sound, vibration and lights. Then the
     * fifteen ints saved in store "ropt" are read. A missing or short store throws inside the try
     * and is ignored, so the defaults, or the ints read before the failure, stay in place.
     */
    private final static void loadSettings()
    {
        for (int i = 0; i < settings.length; i++)
        {
            settings[i] = 0;
        }
        settings[0] = 1;
        settings[1] = 1;
        settings[2] = 1;
        // Starts the span that saveSettings turns into whole seconds of play time.
        lastTickMillis = System.currentTimeMillis();
        try
        {
            byte[] target = loadByteFile("ropt");
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(target));
            for (int i = 0; i < settings.length; i++)
            {
                settings[i] = inputStream.readInt();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Writes all fifteen settings as big-endian ints, 60 bytes, to store "ropt"; any storage error
     * is swallowed and the in-memory values stay as they are.
     */
    public static void saveSettings()
    {
        // settings[3] counts play time in seconds and is shown by drawChampionshipScreen. Example:
        // 2500 ms since the last save adds 2, and the remaining 500 ms are lost because
        // lastTickMillis is reset to the current time.
        settings[3] += (System.currentTimeMillis() - lastTickMillis) / 1000;
        lastTickMillis = System.currentTimeMillis();
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream streamWriter = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < settings.length; i++)
            {
                streamWriter.writeInt(settings[i]);
            }
            byte[] settingsData = byteArrayOutputStream.toByteArray();
            saveByteFile("ropt", settingsData);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * currentStream holds the one resource stream opened by openResource, so each new open closes
     * the previous one. Close errors are ignored and the field is cleared either way.
     */
    public static void closeStream()
    {
        if (currentStream != null)
        {
            try
            {
                currentStream.close();
            }
            catch (Exception e)
            {
            }
            currentStream = null;
        }
    }

    /**
     * Works in order. First prepareLoad runs, which may paint a loading frame. Then the previous
     * stream is closed, the named resource is opened from the application's root with
     * getResourceAsStream, and position bytes are skipped. The new stream is remembered in
     * currentStream so the next call can close it.
     */
    public static DataInputStream openResource(String name, long position) throws Exception
    {
        prepareLoad(4, (int) position);
        closeStream();
        DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
        // skip may pass fewer bytes than asked, so it is repeated until the whole position has
        // been consumed.
        for (; position > 0; position -= stream.skip(position))
        {
        }
        currentStream = stream;
        return stream;
    }

    /**
     * A single read may return fewer bytes than requested, so the loop advances offset and shrinks
     * length until all length bytes have arrived.
     */
    public static void readFully(DataInputStream dataInputStream, int offset, int length, byte[] target) throws Exception
    {
        int read;
        for (; length > 0; length -= read)
        {
            read = dataInputStream.read(target, offset, length);
            offset += read;
        }
    }

    /**
     * Reads size bytes of resource "b" followed by resourceIndex, starting at offset. A target
     * that is large enough is reused, otherwise a new array is made; on a read error the buffer
     * comes back filled only as far as the read got. Example: loadBytes(3, 2800, 2800, mapOverlay)
     * fills bytes 2800 to 5599 of resource b3.
     */
    public static byte[] loadBytes(int resourceIndex, int offset, int size, byte[] target)
    {
        if (target == null || target.length < size)
        {
            target = new byte[size];
        }
        try
        {
            readFully(openResource(new StringBuffer("b").append(resourceIndex).toString(), offset), 0, size, target);
        }
        catch (Exception e)
        {
        }
        return target;
    }

    /**
     * length counts bytes, so length >> 1 big-endian shorts are read. Example: loadShorts(0, 91,
     * 36, null) returns 18 shorts, the nine x, y pairs kept in gridPoints.
     */
    public static short[] loadShorts(int resourceIndex, int offset, int length, short[] target)
    {
        if (target == null || target.length < length >> 1)
        {
            target = new short[length >> 1];
        }
        try
        {
            DataInputStream inputStream = openResource(new StringBuffer("b").append(resourceIndex).toString(), offset);
            for (int index = 0; index < length >> 1; index++)
            {
                target[index] = inputStream.readShort();
            }
            return target;
        }
        catch (Exception e)
        {
        }
        return target;
    }

    /**
     * Turns the signed byte into 0 to 255 so values of 128 and up can index palettes and tables; a
     * byte of -1 becomes 255.
     */
    public static int readUnsignedByte(DataInputStream inputStream) throws IOException
    {
        int value = inputStream.readByte();
        if (value < 0)
        {
            value += 256;
        }
        return value;
    }

    /**
     * Does nothing while settings[1] is 0. A running vibration is stopped first so the new one
     * starts fresh, at frequency 50 for length milliseconds. Devices without vibration throw, and
     * that is ignored.
     */
    public static void vibrate(int length)
    {
        if (settings[1] != 0)
        {
            try
            {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, length);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Sets light 0 to 100 when lightsAvailable and settings[2] are both on, otherwise to 0. run()
     * calls this every 3000 ms of frameTime, and handleCommand calls it when the lights option is
     * toggled.
     */
    public static void updateLights()
    {
        int lightsIntensity = 0;
        if (lightsAvailable && settings[2] != 0)
        {
            lightsIntensity = 1;
        }
        try
        {
            DeviceControl.setLights(0, lightsIntensity != 0 ? 100 : 0);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Both return the offset to subtract from x.
     */
    public static int alignX(int alignMode, int width)
    {
        // Example: width 24 with HCENTER gives 12, so a sprite anchored at x 64 starts at x 52;
        // LEFT gives 0.
        if ((alignMode & Graphics.HCENTER) != 0)
        {
            return width >> 1;
        }
        if ((alignMode & Graphics.RIGHT) != 0)
        {
            return width;
        }
        return 0;
    }

    /**
     * Same rule vertically: VCENTER gives half the height, BOTTOM the full height, and TOP or any
     * other flag 0. Example: height 20 with BOTTOM at y 127 puts the top at 107.
     */
    public static int alignY(int alignMode, int height)
    {
        if ((alignMode & Graphics.VCENTER) != 0)
        {
            return height >> 1;
        }
        if ((alignMode & Graphics.BOTTOM) != 0)
        {
            return height;
        }
        return 0;
    }

    /**
     * Goes through applyFont, so consecutive calls with the same font skip setFont; the anchor is
     * passed to drawString unchanged.
     */
    public static void drawText(Graphics graphics, int fontId, String text, int x, int y, int alignMode)
    {
        applyFont(graphics, fontId);
        graphics.drawString(text, x, y, alignMode);
    }

    /**
     * Uses the same id mapping as fontFor, so an unmapped id has no font to measure with.
     */
    public static int textWidth(int fontId, String text)
    {
        Font font = fontFor(fontId);
        return font.stringWidth(text);
    }

    /**
     * Only ids 0, 1, 2 and 16 are mapped; every other id gives null.
     */
    private final static Font fontFor(int fontId)
    {
        switch (fontId)
        {
            case 0:
                return fontSmall;
            case 1:
                return fontBold;
            case 2:
                return fontMedium;
            case 16:
                return fontTiny;
            default:
                return null;
        }
    }

    /**
     * Caches the last Graphics, frame and font id. Because frameIndex is part of the key, the
     * first text drawn after tickTiming advances the frame sets the font again even when the id
     * has not changed.
     */
    private final static void applyFont(Graphics graphics, int fontId)
    {
        if (lastGraphics != graphics || lastFontFrame != frameIndex || lastFontKey != fontId)
        {
            lastGraphics = graphics;
            lastFontFrame = frameIndex;
            lastFontKey = fontId;
            graphics.setFont(fontFor(fontId));
        }
    }

    /**
     * Returns -1 for unmapped ids; layoutText divides by this value.
     */
    public static int fontHeight(int fontId)
    {
        switch (fontId)
        {
            case 0:
                return fontSmall.getHeight();
            case 1:
                return fontBold.getHeight();
            case 2:
                return fontMedium.getHeight();
            case 16:
                return fontTiny.getHeight();
        }
        return -1;
    }

    /**
     * Reads resource "p": a count byte, then for each palette a colour-count byte followed by that
     * many minus one shorts. palettesLoaded is set only after the whole read succeeds, so a failed
     * read is tried again on the next call.
     */
    public static void loadPalettes()
    {
        if (palettesLoaded)
        {
            return;
        }
        try
        {
            DataInputStream inputStream = openResource("p", 0);
            int paletteCount = inputStream.readByte();
            if (paletteCount < 0)
                paletteCount += 256;
            palettes = new short[paletteCount][];
            for (int palette = 0; palette < paletteCount; palette++)
            {
                int colorCount = inputStream.readByte();
                if (colorCount < 0)
                    colorCount += 256;
                palettes[palette] = new short[colorCount];
                // Entry 0 is not stored and stays 0, because readSprite treats colour index 0 as
                // transparent and never looks it up.
                for (int color = 1; color < colorCount; color++)
                    palettes[palette][color] = inputStream.readShort();
            }
            palettesLoaded = true;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Group g occupies spriteBitmaps[spriteStart[g]] through spriteStart[g] + frameCounts[g] - 1
     * and is read from resource "g" followed by the group number. Example: group 2 starts at 16
     * and holds 24 frames, slots 16 to 39. A non-null first slot means the group is already
     * loaded, so the call returns without reading.
     */
    public static void loadSpriteGroup(int group)
    {
        loadPalettes();
        short frameCount = frameCounts[group];
        int sprite = spriteStart[group];
        if (spriteBitmaps[sprite] != null)
            return;

        try
        {
            DataInputStream inputStream = openResource(new StringBuffer("g").append(group).toString(), 0);
            for (int frame = 0; frame < frameCount; frame++)
            {
                // Reporting each frame to prepareLoad keeps the loading screen moving during a
                // long group.
                prepareLoad(2, sprite);
                readSprite(sprite, inputStream);
                sprite++;
            }

            // The stream is closed here and currentStream cleared, so closeStream does not try to
            // close it again on the next open.
            inputStream.close();
            currentStream = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Clearing every slot, the first one included, makes the next loadSpriteGroup for this group
     * read it again from the resource.
     */
    public static void unloadSpriteGroup(int group)
    {
        short frameCount = frameCounts[group];
        int sprite = spriteStart[group];
        for (int frame = 0; frame < frameCount; frame++)
        {
            spriteBitmaps[sprite] = null;
            sprite++;
        }
        System.gc();
    }

    /**
     * Each sprite is stored as short width, short height, a palette byte, width × height
     * colour-index bytes and one trailing byte. The decoded array holds the 4444 ARGB pixels
     * followed by width, height and a transparency flag. Example: a 24 × 24 sprite has 576 pixels
     * in an array of 579, with the width at index 576. Index 0 gives colour 0, whose alpha is
     * zero, and sets the flag. Read errors are swallowed, leaving whatever had been assigned so
     * far.
     */
    public static void readSprite(int sprite, DataInputStream dataInputStream)
    {
        try
        {
            short width = dataInputStream.readShort();
            short height = dataInputStream.readShort();
            int size = width * height;
            int paletteIndex = readUnsignedByte(dataInputStream);
            spriteBitmaps[sprite] = new short[size + 3];
            int transparentCount = 0;
            for (int pixel = 0; pixel < size; pixel++)
            {
                int colorIndex = readUnsignedByte(dataInputStream);
                short color = 0x0;
                if (colorIndex < 0)
                    colorIndex += 256;
                if (colorIndex == 0)
                    transparentCount = 1;
                else
                    color = palettes[paletteIndex][colorIndex];
                spriteBitmaps[sprite][pixel] = color;
            }
            // These three trailing entries are found again by spriteWidth, spriteHeight and
            // drawSprite as length - 3 onward.
            spriteBitmaps[sprite][size] = width;
            spriteBitmaps[sprite][size + 1] = height;
            spriteBitmaps[sprite][size + 2] = (short) transparentCount;
            // The byte after the pixels is read and discarded so the stream sits at the next
            // sprite's width.
            readUnsignedByte(dataInputStream);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The height is the second of the three trailing entries.
     */
    public static int spriteHeight(int sprite)
    {
        int infoStart = spriteBitmaps[sprite].length - 3;
        return spriteBitmaps[sprite][infoStart + 1];
    }

    /**
     * The width is the first of the three trailing entries, just after the pixels.
     */
    public static int spriteWidth(int sprite)
    {
        int infoStart = spriteBitmaps[sprite].length - 3;
        return spriteBitmaps[sprite][infoStart];
    }

    /**
     * Draws the stored 4444 ARGB pixels with DirectGraphics.drawPixels, after alignX and alignY
     * turn the anchor into a top-left corner. rotationIndex selects a DirectGraphics manipulation
     * from rotationAngles; index 0 holds 0, which means none.
     */
    public static void drawSprite(Graphics graphics, int x, int y, int alignMode, int sprite, int rotationIndex)
    {
        int rotation = rotationAngles[rotationIndex];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int infoStart = spriteBitmaps[sprite].length - 3;
        int width = spriteWidth(sprite);
        int height = spriteHeight(sprite);
        boolean transparent = false;
        int left = x - alignX(alignMode, width);
        int top = y - alignY(alignMode, height);
        // A non-zero flag tells drawPixels to honour each pixel's alpha; otherwise the pixels are
        // drawn opaque.
        if (spriteBitmaps[sprite][infoStart + 2] != 0)
        {
            transparent = true;
        }
        directGraphics.drawPixels(spriteBitmaps[sprite], transparent, 0, width, left, top, width, height, rotation, 4444);
    }

    /**
     * The clip is kept in statics as well as applied, so the current rectangle is known without
     * asking the Graphics.
     */
    public static void setClipRect(Graphics graphics, int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip(graphics);
    }

    private final static void applyClip(Graphics graphics)
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * High scores are ten rows of five ints (score, place, rank, time in seconds, session id) and
     * two strings (name, note). The entry lands in the first row whose score is strictly lower;
     * lower rows move down and the last is dropped. A non-zero sessionId keeps one row per
     * session: an existing row of that session at least as high blocks the insertion, and a lower
     * one is overwritten by the shift. Returns the row used, or -1 with nothing saved.
     */
    public static int insertHighScore(int scoreSlot, String name, int score, int rank, int sessionId, String note)
    {
        // The table is reloaded when another slot is cached or nothing has been loaded yet.
        if (highScoreSlot != scoreSlot || highScoreValues == null)
        {
            loadHighScores(scoreSlot);
        }
        int insertedIndex = -1;
        for (int position = 0; position < 10; position++)
        {
            if (score > highScoreValues[position * 5])
            {
                // Session 0 entries are never merged: rows position to 8 move one down and row 9
                // is lost.
                if (sessionId == 0)
                {
                    for (int row = 8; row >= position; row--)
                    {
                        for (int field = 0; field < 5; field++)
                        {
                            highScoreValues[(row + 1) * 5 + field] = highScoreValues[row * 5 + field];
                        }

                        for (int field = 0; field < 2; field++)
                        {
                            highScoreNames[(row + 1) * 2 + field] = highScoreNames[row * 2 + field];
                        }
                    }
                }
                else
                {
                    // The loop keeps the last matching row when a session id appears more than
                    // once.
                    int existingRow = -1;
                    for (int row = 0; row < 10; row++)
                    {
                        if (highScoreValues[row * 5 + 4] == sessionId)
                        {
                            existingRow = row;
                        }
                    }
                    if (existingRow == -1)
                    {
                        for (int row = 8; row >= position; row--)
                        {
                            for (int field = 0; field < 5; field++)
                            {
                                highScoreValues[(row + 1) * 5 + field] = highScoreValues[row * 5 + field];
                            }

                            for (int field = 0; field < 2; field++)
                            {
                                highScoreNames[(row + 1) * 2 + field] = highScoreNames[row * 2 + field];
                            }
                        }
                    }
                    else if (existingRow < position)
                    {
                        // The session already holds a row at or above this position, so the loop
                        // stops and insertedIndex stays -1.
                        break;
                    }
                    // Only rows between the new position and the session's old row move, so the
                    // old row is overwritten. Example: old row 6 and new position 2 move rows 2 to
                    // 5 into 3 to 6, and row 2 receives the new entry. When the old row equals the
                    // position, it is simply overwritten.
                    if (existingRow > position)
                    {
                        for (int row = existingRow - 1; row >= position; row--)
                        {
                            for (int field = 0; field < 5; field++)
                            {
                                highScoreValues[(row + 1) * 5 + field] = highScoreValues[row * 5 + field];
                            }

                            for (int field = 0; field < 2; field++)
                            {
                                highScoreNames[(row + 1) * 2 + field] = highScoreNames[row * 2 + field];
                            }
                        }
                    }
                }
                if (name == null)
                {
                    // With no name, a day/month/two-digit-year date is used. MONTH is zero-based;
                    // single-digit years get a leading zero, e.g. 5/3/07.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    int year = calendar.get(Calendar.YEAR) - 2000;
                    name = new StringBuffer().append(calendar.get(Calendar.DAY_OF_MONTH)).append('/').append(calendar.get(Calendar.MONTH) + 1).append('/').append(year < 10 ? new StringBuffer("0").append(year).toString() : new StringBuffer().append(year).toString()).toString();
                }
                // The place field is set properly by the pass below, which renumbers every row.
                highScoreValues[position * 5] = score;
                highScoreValues[position * 5 + 1] = position;
                highScoreValues[position * 5 + 2] = rank;
                highScoreValues[position * 5 + 3] = (int) (System.currentTimeMillis() / 1000);
                highScoreValues[position * 5 + 4] = sessionId;
                highScoreNames[position * 2] = name;
                highScoreNames[position * 2 + 1] = note == null ? "" : note;
                insertedIndex = position;
                break;
            }
        }
        if (insertedIndex < 0)
        {
            return -1;
        }
        // Recomputes places so equal scores share the place of the first row of the tie. Example:
        // scores 900, 800, 800, 700 get places 1, 2, 2, 4.
        int place = 1;
        int previousScore = -1;
        for (int row = 0; row < 10; row++)
        {
            if (highScoreValues[row * 5] == previousScore)
            {
                highScoreValues[row * 5 + 1] = place;
            }
            else
            {
                highScoreValues[row * 5 + 1] = row + 1;
                place = row + 1;
                previousScore = highScoreValues[row * 5];
            }
        }
        saveHighScores();
        return insertedIndex;
    }

    /**
     * Each slot has its own store, "420" followed by the slot number, holding the 50 ints and then
     * the 20 UTF strings. Any read failure, a missing store included, rewrites the slot with
     * defaults through resetHighScores and returns false.
     */
    public static boolean loadHighScores(int scoreSlot)
    {
        if (highScoreValues == null)
        {
            // The int array is allocated once and reused across slots, while the name array is
            // replaced on every load.
            highScoreValues = new int[50];
        }
        highScoreNames = new String[20];
        highScoreSlot = scoreSlot;
        try
        {
            byte[] target = loadByteFile(new StringBuffer("420").append(highScoreSlot).toString());
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(target));
            for (int i = 0; i < highScoreValues.length; i++)
            {
                highScoreValues[i] = dataInputStream.readInt();
            }
            for (int i = 0; i < highScoreNames.length; i++)
            {
                highScoreNames[i] = dataInputStream.readUTF();
            }
            return true;
        }
        catch (Exception e)
        {
            resetHighScores(scoreSlot);
        }
        return false;
    }

    /**
     * Writes the cached table to the store of highScoreSlot in the layout loadHighScores reads. A
     * slot of -1 means nothing has been loaded, so nothing is written.
     */
    public static boolean saveHighScores()
    {
        if (highScoreSlot < 0)
        {
            return false;
        }
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream streamWriter = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < highScoreValues.length; i++)
            {
                streamWriter.writeInt(highScoreValues[i]);
            }

            for (int i = 0; i < highScoreNames.length; i++)
            {
                streamWriter.writeUTF(highScoreNames[i]);
            }
            saveByteFile(new StringBuffer("420").append(highScoreSlot).toString(), byteArrayOutputStream.toByteArray());
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Only slot 0 is reset.
     */
    public static void initHighScores()
    {
        for (int i = 0; i < 1; i++)
        {
            resetHighScores(i);
        }
    }

    /**
     * Default rows score 10000 down to 1000 in steps of 1000, with places 1 to 10, session 0, an
     * empty note and the current time. The table is saved to highScoreSlot, which this method does
     * not change.
     */
    public static void resetHighScores(int scoreSlot)
    {
        if (highScoreValues == null)
        {
            highScoreValues = new int[50];
        }
        highScoreNames = new String[20];
        for (int row = 0; row < 10; row++)
        {
            highScoreValues[row * 5 + 1] = row + 1;
            highScoreValues[row * 5] = defaultScore(scoreSlot, row);
            highScoreValues[row * 5 + 2] = defaultRank(scoreSlot, row);
            highScoreNames[row * 2] = defaultName(scoreSlot, row);
            highScoreValues[row * 5 + 4] = 0;
            highScoreValues[row * 5 + 3] = (int) (System.currentTimeMillis() / 1000L);
            highScoreNames[row * 2 + 1] = "";
        }
        saveHighScores();
    }

    /**
     * Wall-clock seconds truncated to int; startLevel uses them as the session id later passed to
     * insertHighScore.
     */
    public static int nowSeconds()
    {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static String formatHighScores(int scoreSlot)
    {
        if (highScoreSlot != scoreSlot)
        {
            loadHighScores(scoreSlot);
        }
        String highScoreText = "";
        for (int row = 0; row < 10; row++)
        {
            highScoreText = new StringBuffer().append(highScoreText).append('\u0014').append(highScoreValues[row * 5 + 1]).append(' ').append(highScoreNames[row * 2]).append('\u0015').append(highScoreValues[row * 5]).toString();
        }
        return highScoreText;
    }

    /**
     * Creates the eleven Sound slots and marks both groups unloaded; soundsReady makes later
     * loadSoundGroup calls skip this.
     */
    public static void initSounds()
    {
        soundGroupLoaded = new boolean[2];
        sounds = new Sound[11];
        playingSound = -1;
        for (int group = 0; group < 2; group++)
        {
            soundGroupLoaded[group] = false;
        }
        soundsReady = true;
    }

    /**
     * Sounds firstSound to firstSound + count - 1 are read one after another from resource "s",
     * starting at the first sound's offset. Only that first offset is used, so a group's sounds
     * must lie back to back with the lengths in soundLengths. Example: group 1 starts with sound 6
     * at offset 156 and reads 17, then 53, then 110 bytes, and so on.
     */
    public static void loadSoundGroup(int groupIndex)
    {
        if (!soundsReady)
        {
            initSounds();
        }
        int firstSound = soundGroupStart[groupIndex];
        int soundCount = soundGroupCounts[groupIndex];
        int resourceOffset = soundStartOffsets[firstSound];
        DataInputStream stream;
        int i;
        try
        {
            stream = openResource("s", resourceOffset);
            i = firstSound;
        }
        catch (Exception e)
        {
            // If the resource cannot be opened, the group stays marked as not loaded.
            return;
        }

        for (; i < firstSound + soundCount; i++)
        {
            prepareLoad(3, i);
            int soundType = soundKinds[i];
            int size = soundLengths[i];
            int soundId = soundIds[i];
            // Every sound's bytes are read to keep the stream aligned, but only kind 2 becomes a
            // Sound object, built with format 1, the Sound class's tone format.
            byte[] target = new byte[size];
            try
            {
                readFully(stream, 0, size, target);
                if (soundType == 2)
                {
                    sounds[soundId] = new Sound(target, 1);
                }
            }
            catch (Exception e)
            {
            }
        }
        // The group is marked loaded even if single sounds failed, so unloadSoundGroup and
        // stopSoundGroup cover its whole range.
        soundGroupLoaded[groupIndex] = true;
    }

    /**
     * Stops anything from this group before dropping its Sound objects.
     */
    public static void unloadSoundGroup(int groupIndex)
    {
        if (!soundsReady)
        {
            return;
        }
        stopSoundGroup(groupIndex);
        if (soundGroupLoaded[groupIndex])
        {
            int firstSound = soundGroupStart[groupIndex];
            int soundCount = soundGroupCounts[groupIndex];
            for (int sound = firstSound; sound < firstSound + soundCount; sound++)
            {
                if (soundKinds[sound] == 2)
                {
                    int soundId = soundIds[sound];
                    sounds[soundId] = null;
                }
            }
            soundGroupLoaded[groupIndex] = false;
        }
    }

    /**
     * Silent while settings[0] is 0. Everything else is stopped first, so at most one tracked
     * sound plays at a time. A sound whose group is not loaded has a null slot; the resulting
     * exception is swallowed, yet playingSound still records the index.
     */
    public static void playSound(int soundIndex, int volume, int loopCount)
    {
        if (settings[0] == 0)
        {
            return;
        }
        stopAllSounds();
        int soundType = soundKinds[soundIndex];
        int soundId = soundIds[soundIndex];
        if (soundType == 2)
        {
            if (playingSound != -1)
            {
                stopSound(playingSound);
            }
            try
            {
                sounds[soundId].play(loopCount);
            }
            catch (Exception e)
            {
            }
            playingSound = soundIndex;
        }
    }

    /**
     * Only the sound recorded in playingSound is stopped; calls for any other index do nothing.
     */
    public static void stopSound(int soundIndex)
    {
        int soundId = soundIds[soundIndex];
        if (soundKinds[soundIndex] == 2 && soundIndex == playingSound)
        {
            playingSound = -1;
            try
            {
                sounds[soundId].stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Relies on initSounds having run, since soundGroupLoaded is created there.
     */
    public static void stopSoundGroup(int groupIndex)
    {
        if (soundGroupLoaded[groupIndex])
        {
            int firstSound = soundGroupStart[groupIndex];
            int soundCount = soundGroupCounts[groupIndex];
            for (int sound = firstSound; sound < firstSound + soundCount; sound++)
            {
                stopSound(sound);
            }
        }
    }

    /**
     * Covers both sound groups, 0 and 1.
     */
    public static void stopAllSounds()
    {
        for (int i = 0; i < 2; i++)
        {
            stopSoundGroup(i);
        }
    }

    /**
     * Text group g spans texts[textGroupStart[g]] up to but not including textGroupStart[g + 1].
     * Example: group 2 covers texts 73 to 111.
     */
    public static void clearTextGroup(int groupIndex)
    {
        for (int text = textGroupStart[groupIndex]; text < textGroupStart[groupIndex + 1]; text++)
        {
            texts[text] = null;
        }
    }

    /**
     * A non-null first entry means the group is loaded. Otherwise the group's UTF strings are read
     * in order from resource "l" at textGroupOffset[groupIndex]. Example: group 1 reads texts 24
     * to 72 from offset 2066. A failure keeps the strings read so far.
     */
    public static void loadTextGroup(int groupIndex)
    {
        if (texts[textGroupStart[groupIndex]] != null)
        {
            return;
        }
        try
        {
            DataInputStream inputStream = openResource("l", textGroupOffset[groupIndex]);
            for (int text = textGroupStart[groupIndex]; text < textGroupStart[groupIndex + 1]; text++)
            {
                texts[text] = inputStream.readUTF();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Replaces only the first "%n" and assumes n is one digit, since two characters are cut out.
     * Example: template "Best %1 pts", value "420" and number 1 give "Best 420 pts". A template
     * without the marker comes back unchanged.
     */
    public static String replacePlaceholder(String template, String value, int placeholderNum)
    {
        int placeholderPos = template.indexOf(new StringBuffer("%").append(placeholderNum).toString());
        if (placeholderPos == -1)
        {
            return template;
        }
        return new StringBuffer().append(template.substring(0, placeholderPos)).append(value).append(template.substring(placeholderPos + 2, template.length())).toString();
    }

    /**
     * values[i] fills marker %(i + 1), one replacement each.
     */
    public static String fillPlaceholders(String template, String[] values)
    {
        for (int i = 0; i < values.length; i++)
        {
            template = replacePlaceholder(template, values[i], i + 1);
        }
        return template;
    }

    /**
     * Empties the queue and marks all 80 keys as up without calling any release handler. A key
     * held during the call is no longer down, so processKeys ignores its later release.
     */
    public static void clearKeyQueue()
    {
        keyQueueCount = 0;
        for (int i = 0; i < 80; i++)
        {
            keyDown[i] = false;
        }

    }

    /**
     * Runs on the event thread. Key codes from -20 to 59 are shifted by 20 into the 0 to 79 range
     * of keyDown; others are dropped. Example: keyCode -5 is queued as 15.
     */
    public synchronized void keyPressed(int keyCode)
    {
        if (keyCode + 20 >= 80 || keyCode < -20)
        {
            return;
        }
        inputDirty = true;
        // The queue holds 20 entries. At 19 queued events it is emptied first, so the new event
        // always fits and the older ones are lost.
        if (keyQueueCount >= 19)
        {
            clearKeyQueue();
        }
        keyCode += 20;
        keyQueue[keyQueueCount] = keyCode;
        keyPressedFlags[keyQueueCount] = true;
        keyQueueCount++;
    }

    /**
     * Same bounds, shift and overflow rule as keyPressed, queued with the pressed flag false so
     * processKeys treats it as a release.
     */
    public synchronized void keyReleased(int keyCode)
    {
        if (keyCode + 20 >= 80 || keyCode < -20)
        {
            return;
        }
        inputDirty = true;
        if (keyQueueCount >= 19)
        {
            clearKeyQueue();
        }
        keyCode += 20;
        keyQueue[keyQueueCount] = keyCode;
        keyPressedFlags[keyQueueCount] = false;
        keyQueueCount++;
    }

    /**
     * Drains the key events recorded by the event thread in arrival order. The queue is cleared
     * only after all entries are handled, so a press and its release in the same frame are both
     * seen. The end check and the clearing are one step under the lock that keyPressed and
     * keyReleased take, so an event queued while the last one is handled is not dropped.
     */
    public void processKeys()
    {
        for (int i = 0; ; i++)
        {
            synchronized (this)
            {
                if (i >= keyQueueCount)
                {
                    keyQueueCount = 0;
                    break;
                }
            }
            int index = keyQueue[i];
            if (keyPressedFlags[i])
            {
                // The key is marked down before its handler runs, so isKeyDown already reports it
                // inside the handler.
                keyDown[index] = true;
                if (!inGameplay)
                {
                    handleMenuKey(index);
                }
                else
                {
                    handleRaceKey(index);
                }
            }
            else if (keyDown[index])
            {
                // A release counts only for a key currently marked down, so releases that follow
                // clearKeyQueue are ignored.
                keyDown[index] = false;
                if (!inGameplay)
                {
                    handleMenuRelease(index);
                }
                else
                {
                    handleRaceRelease(index);
                }
            }
        }
    }

    /**
     * keyIndex uses the shifted numbering, keyCode + 20.
     */
    public static boolean isKeyDown(int keyIndex)
    {
        return keyDown[keyIndex];
    }

    /**
     * Both arguments use the shifted numbering, keyCode + 20.
     */
    public static boolean sameKey(int key, int index)
    {
        return key == index;
    }

    /**
     * True when any index of the set is held, as recorded by processKeys.
     */
    public static boolean anyKeyDown(int[] keyset)
    {
        for (int i = 0; i < keyset.length; i++)
        {
            int index = keyset[i];
            if (keyDown[index])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear search over a small key set.
     */
    public static boolean inKeySet(int key, int[] keyset)
    {
        for (int i = 0; i < keyset.length; i++)
        {
            if (key == keyset[i])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears frameReady before asking for the paint; paint sets it back at its end.
     * serviceRepaints blocks until pending paint requests are handled, and run() still waits on
     * frameReady afterwards.
     */
    public void requestFrame()
    {
        frameReady = false;
        needsRepaint = true;
        repaint();
        serviceRepaints();
    }

    /**
     * needsRepaint filters out repaints the system issues by itself, so only frames asked for by
     * requestFrame are drawn. The Graphics is kept in screenGraphics for the static drawing
     * methods.
     */
    public void paint(Graphics graphics)
    {
        if (!needsRepaint)
        {
            return;
        }
        needsRepaint = false;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        screenGraphics = graphics;

        // The loading frame takes precedence while showLoadingFrame waits for it; otherwise
        // inGameplay chooses between menu and race.
        if (drawingLoadingFrame)
        {
            drawLoadingScreen();
        }
        else
        {
            if (!inGameplay)
            {
                drawMenu();
            }
            else
            {
                drawScreen();
            }
        }

        frameReady = true;
    }

    /**
     * Restarts every clock from zero at the current time. run() calls this when a race starts or
     * ends, and updateLoadingScreen notices the backward jump in gameTime.
     */
    private final static void resetTiming()
    {
        frameIndex = 0;
        frameTime = 0;
        lastGameTime = 0;
        frameDelta = 0;
        timingSamples = 0;
        playTicks = 0;
        startMillis = (int) System.currentTimeMillis();
        gameTime = 0;
        raceOnHold = false;
        for (int i = 0; i < 4; i++)
            frameHistory[i] = 0;
        lastLightsUpdate = 0;
        blinkOn = true;
        blinkStart = 0;
    }

    /**
     * Produces a smoothed gameTime from the wall clock. frameHistory keeps the last four frameTime
     * values. averageFrameTime divides the span from the oldest kept sample by the sample count;
     * gameTime grows by that average and then closes a quarter of the remaining gap to frameTime.
     * Example: history 100, 130, 160, 190 and gameTime 160 give (190 - 100) / 4 = 22, then 182,
     * then 182 + ((190 - 182) >> 2) = 184, so frameDelta is 24.
     */
    private final static void tickTiming()
    {
        frameIndex++;
        lastGameTime = gameTime;

        // startMillis is the wall clock truncated to int, so frameTime counts milliseconds since
        // the last resetTiming or resync.
        frameTime = (int) System.currentTimeMillis() - startMillis;
        int drift = frameTime - lastGameTime;
        // a large jump in wall time resynchronizes the clock instead of being played out
        if (drift < -1000 || drift > 1000)
        {
            // Example: after a 5000 ms stall, startMillis moves forward by about 5000, so
            // frameTime lands near lastGameTime and no large frameDelta is produced.
            startMillis += drift;
            frameTime = (int) System.currentTimeMillis() - startMillis;
        }
        for (int i = 0; i < 3; i++)
        {
            frameHistory[i] = frameHistory[i + 1];
        }
        frameHistory[3] = frameTime;
        // Until four frames exist, the average uses only the samples seen so far. Example: on the
        // first frame the count is 1 and frameHistory[3] is frameTime itself, so the average is 0.
        if (timingSamples < 4)
        {
            timingSamples++;
        }
        averageFrameTime = (frameTime - frameHistory[4 - timingSamples]) / timingSamples;

        gameTime += averageFrameTime;
        // The shift applies to the difference, so this is gameTime += (frameTime - gameTime) >> 2.
        gameTime += frameTime - gameTime >> 2;
        frameDelta = gameTime - lastGameTime;
        if (inGameplay && !raceOnHold)
        {
            // playTicks only counts while a race is running and not on hold for a blocking message,
            // the intro map or a table, so race timers freeze during those screens.
            playTicks += frameDelta;
        }
        // blinkOn toggles every 300 ms of gameTime and drives the blinking prompts and highlights;
        // handleMenuKey resets it so a moved cursor shows at once.
        if (gameTime - blinkStart > 300)
        {
            blinkOn = !blinkOn;
            blinkStart = gameTime;
        }
    }

    /**
     * Loads what the title and menus need, then loops until gameThread becomes null, as shutdown
     * makes it. frameReady is set first because showLoadingFrame, reached through prepareLoad
     * during these loads, does nothing while it is false.
     */
    public void run()
    {
        frameReady = true;
        loadSettings();
        loadTextGroup(1);
        loadSpriteGroup(1);
        loadSoundGroup(0);
        initMenus();
        // Reads start positions, icon tables and grid points from resource b0 once, for every
        // later race.
        loadGridData();

        // Clean state
        raceInProgress = false;
        inGameplay = false;
        renderRequested = false;
        drawingLoadingFrame = false;
        dirtyScreen = true;
        // With inTitleScreen set by initMenus, this loads the title assets and opens the
        // confirmation dialog for command 8.
        refreshScreen();
        clearKeyQueue();

        while (gameThread != null)
        {
            tickTiming();

            // The lights are applied again every 3000 ms of frameTime.
            if (frameTime - lastLightsUpdate >= 3000)
            {
                updateLights();
                lastLightsUpdate = frameTime;
            }

            // Keys are handled before the update, so this pass's update sees the new key state.
            processKeys();

            // Update logic
            if (inGameplay) //game
            {
                boolean running = updateGame();
                if (!running)
                {
                    // updateGame returned false, so race assets and clocks are dropped.
                    // refreshScreen then rebuilds the menus, opening the pendingSelection that
                    // advanceMessage may have set.
                    unloadAll();
                    resetTiming();
                    renderRequested = false;
                    raceInProgress = false;
                    inGameplay = false;
                    dirtyScreen = true;
                    refreshScreen();
                    clearKeyQueue();
                }
            }
            else //menu
            {
                // updateMenu returns false only when returnPending is set, meaning a race is to
                // start or resume.
                boolean menuResult = updateMenu();
                if (!menuResult)
                {
                    renderRequested = false;
                    dirtyScreen = true;
                    // raceInProgress is still true when the player left a race through exitGame,
                    // so the race resumes where it was instead of starting again.
                    if (!raceInProgress)
                    {
                        unloadMenuData();
                        resetTiming();
                        startLevel();
                    }
                    raceInProgress = true;
                    inGameplay = true;
                    clearKeyQueue();
                }
            }
            // Render if requested
            if (renderRequested)
            {
                // Waits until paint has finished and one full yield passes with no key event
                // arriving; a key event sets inputDirty and forces another round. The continue
                // skips the extra yield below.
                requestFrame();
                do
                {
                    inputDirty = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch (Exception yieldException)
                    {
                    }
                }
                while (!frameReady || inputDirty);
                renderRequested = false;
                continue;
            }

            // Yield
            try
            {
                Thread.yield();
            }
            catch (Exception yieldException)
            {
            }
        }
    }

    /**
     * Runs before each resource read. It advances the clock so the loading animation moves, and
     * lets updateLoadingScreen decide whether to paint a frame now.
     */
    public static void prepareLoad(int state, int slotId)
    {
        tickTiming();
        updateLoadingScreen(state, slotId);
        dirtyScreen = true;
    }

    /**
     * Paints one loading frame synchronously from the game thread. It does nothing while
     * frameReady is false, as before run() starts or while a requested frame has not yet been
     * painted.
     */
    public static void showLoadingFrame()
    {
        if (!frameReady)
        {
            return;
        }
        renderRequested = false;
        drawingLoadingFrame = true;
        instance.requestFrame();
        // Spins until paint sets frameReady. drawingLoadingFrame must stay true until then so paint
        // draws the loading screen and not the menu or the race.
        while (true)
        {
            try
            {
                Thread.yield();
            }
            catch (Exception yieldException)
            {
            }
            if (frameReady)
            {
                break;
            }
        }
        drawingLoadingFrame = false;
    }

    /**
     * Runs when the canvas is hidden: sounds stop, and a running race drops to the in-race menu
     * through exitGame. raceInProgress stays set, so the race can be resumed.
     */
    public void hideNotify()
    {
        dirtyScreen = true;
        stopAllSounds();
        if (inGameplay)
        {
            exitGame();
        }
    }

    /**
     * Asks run() for one more frame when the canvas becomes visible again.
     */
    public void showNotify()
    {
        dirtyScreen = true;
        renderRequested = true;
    }

    /**
     * Stops sounds and saves settings, play time included; clearing gameThread ends run()'s loop
     * after its current pass.
     */
    public static void shutdown()
    {
        stopAllSounds();
        saveSettings();
        gameThread = null;
    }

    /**
     * Hands control to the owner. One way to reach it is command 16, which the main menu's back
     * key triggers after its confirmation dialog.
     */
    public static void notifyOwner()
    {
        owner.onNotify();
    }

    /**
     * Leaves race updates but keeps raceInProgress, so refreshScreen opens the in-race menu (menu
     * 2 unless pendingMenuIdx is set) and the race can be resumed.
     */
    public static void exitGame()
    {
        inGameplay = false;
        dirtyScreen = true;
        refreshScreen();
    }

    /**
     * Draws up and down triangles centred at x 64 on the bottom label line, first in black and
     * then in white one pixel right and up, which gives a shadow. Example: a 12-pixel small font
     * puts the arrows' base around y 121 with a height of 6. The alpha byte is forced opaque for
     * fillTriangle.
     */
    public static void drawScrollArrows(boolean upArrow, boolean downArrow)
    {
        screenGraphics.setColor(0);
        int y = 127 - fontSmall.getHeight() + (fontSmall.getHeight() >> 1);
        int arrowHeight = fontSmall.getHeight() >> 1;
        int x = 64;
        int arrowHalfWidth = arrowHeight;
        if (upArrow)
        {
            DirectUtils.getDirectGraphics(screenGraphics).fillTriangle(x - arrowHalfWidth, y - 1, x, y - arrowHeight - 1, x + arrowHalfWidth, y - 1, screenGraphics.getColor() & 0xffffff | 0xff000000);
        }
        if (downArrow)
        {
            DirectUtils.getDirectGraphics(screenGraphics).fillTriangle(x - arrowHalfWidth, y + 1, x, y + arrowHeight + 1, x + arrowHalfWidth, y + 1, screenGraphics.getColor() & 0xffffff | 0xff000000);
        }
        // -1 sets every colour bit, giving white.
        screenGraphics.setColor(-1);
        x++;
        y--;
        if (upArrow)
        {
            DirectUtils.getDirectGraphics(screenGraphics).fillTriangle(x - arrowHalfWidth, y - 1, x, y - arrowHeight - 1, x + arrowHalfWidth, y - 1, screenGraphics.getColor() & 0xffffff | 0xff000000);
        }
        if (downArrow)
        {
            DirectUtils.getDirectGraphics(screenGraphics).fillTriangle(x - arrowHalfWidth, y + 1, x, y + arrowHeight + 1, x + arrowHalfWidth, y + 1, screenGraphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    /**
     * Labels sit on the bottom line: the left text at x 1 anchored LEFT|TOP (20), the right text
     * at x 126 anchored RIGHT|TOP (24). -1 skips a side.
     */
    public static void drawSideLabels(int leftTextIndex, int rightTextIndex)
    {
        if (leftTextIndex != -1)
        {
            drawOutlinedText(screenGraphics, 0, texts[leftTextIndex], 0, 6336767, 1, 127 - fontSmall.getHeight(), 20);
        }
        if (rightTextIndex != -1)
        {
            drawOutlinedText(screenGraphics, 0, texts[rightTextIndex], 0, 6336767, 126, 127 - fontSmall.getHeight(), 24);
        }
    }

    /**
     * The text is drawn four times, offset by one pixel, in the outline colour, then once on top
     * in the fill colour.
     */
    public static void drawOutlinedText(Graphics graphics, int fontId, String text, int outlineColor, int fillColor, int x, int y, int alignMode)
    {
        graphics.setColor(outlineColor);
        drawText(graphics, fontId, text, x + 1, y, alignMode);
        drawText(graphics, fontId, text, x - 1, y, alignMode);
        drawText(graphics, fontId, text, x, y + 1, alignMode);
        drawText(graphics, fontId, text, x, y - 1, alignMode);
        graphics.setColor(fillColor);
        drawText(graphics, fontId, text, x, y, alignMode);
    }

    /**
     * Draws the current menu level. A pending dialog or the title screen takes over the whole
     * screen; otherwise the header is followed by the list, text or championship screen chosen by
     * menuKind. The right label is 31 below the top level, and at the top it is 34 during a race
     * or 33 otherwise.
     */
    public static void drawMenu()
    {
        setClipRect(screenGraphics, 0, 0, 128, 128);

        if (menuKind == 0)
        {
            // Row y of the selected item, counting one font height plus one pixel per row from y
            // 36; -1 when the level is not a list.
            cursorY = 36 + (menuSelection - menuScroll) * (fontSmall.getHeight() + 1);
        }
        else
        {
            cursorY = -1;
        }
        if (pendingDialog)
        {
            cursorY = -1;
            drawHeader();
            drawOutlinedText(screenGraphics, 0, dialogText, 0, 16777215, 64, 64, 33);
            drawSideLabels(27, 28);
            return;
        }
        if (inTitleScreen)
        {
            drawTitleScreen();
            drawSideLabels(113, -1);
            return;
        }
        drawHeader();
        int y = 36;

        int leftLabel = -1;
        int rightLabel;

        boolean upArrow = false;
        boolean downArrow = false;
        if (menuDepth > 0)
        {
            rightLabel = 31;
        }
        else
        {
            if (raceInProgress)
            {
                rightLabel = 34;
            }
            else
            {
                rightLabel = 33;
            }
        }
        switch (menuKind)
        {
            case 0: //command list
            {
                // Each item is a command whose three table entries are the action (argument in the
                // high 16 bits, kind in the low 16), the state and the text index. Example: action
                // 0x10001 is kind 1 with argument 1, a command that opens menu 1.
                for (int i = menuScroll; i < menuItemCount && i - menuScroll < visibleRows; i++)
                {
                    int row = visibleItems[i] * 3;

                    int command = commandTable[row];
                    int arg = command >> 16;
                    int kind = command & 65535;
                    int state = commandTable[row + 1];
                    int textIndex = commandTable[row + 2];
                    String lineText = texts[textIndex];
                    int lineColor = 6336767;
                    // Kind 4 is an on/off option: the label is followed by texts[35] when
                    // settings[arg] is 1, otherwise by texts[36].
                    if (kind == 4)
                    {
                        String info = new StringBuffer().append(lineText).append(" : ").toString();
                        if (settings[arg] == 1)
                        {
                            lineText = new StringBuffer().append(info).append(texts[35]).toString();
                        }
                        else
                        {
                            lineText = new StringBuffer().append(info).append(texts[36]).toString();
                        }
                    }
                    // State 1 draws a greyed entry that gets no left label. Only an enabled
                    // selected entry is white and gets one: 32 for options, 30 for the rest.
                    if (state == 1)
                    {
                        lineColor = 6316128;
                    }
                    else if (i == menuSelection)
                    {
                        lineColor = 16777215;
                        if (kind == 4)
                        {
                            leftLabel = 32;
                        }
                        else
                        {
                            leftLabel = 30;
                        }
                    }
                    drawOutlinedText(screenGraphics, 0, lineText, 0, lineColor, 64, y, 17);
                    y += fontSmall.getHeight() + 1;
                }

                if (menuScroll > 0)
                {
                    upArrow = true;
                }
                // A down arrow shows while items remain below the visible rows.
                if (menuScroll < menuItemCount - visibleRows)
                {
                    downArrow = true;
                }
                drawScrollArrows(upArrow, downArrow);
                drawSideLabels(leftLabel, rightLabel);
            }
            break;
            case 1: //text screen
            {
                screenGraphics.setColor(6336767);
                // Lines come from the layoutText call in loadMenuLevel, with width 120, starting
                // at line textScroll.
                drawTextLines(screenGraphics, 0, 4, 36, textScroll);
                if (textScroll > 0)
                {
                    upArrow = true;
                }
                // maxScrollLines is negative when the text fits on one page, so no down arrow
                // appears then.
                if (textScroll < maxScrollLines)
                {
                    downArrow = true;
                }
                drawScrollArrows(upArrow, downArrow);
                drawSideLabels(leftLabel, rightLabel);
            }
            break;
            case 2: //championship screen
            {
                // Kind 2 is drawn entirely by drawChampionshipScreen.
                drawChampionshipScreen(menuStack[menuDepth]);
            }
            break;
            default:
            {
                break;
            }
        }
    }

    /**
     * Fills the command and menu tables for the title and main menus, and starts at the title
     * screen with no pending selection, menu or dialog.
     */
    public static void initMenus()
    {
        loadCommandsAll();
        inTitleScreen = true;
        pendingSelection = -1;
        pendingMenuIdx = -1;
        cursorY = -1;
        pendingDialog = false;
    }

    /**
     * The menu that refreshScreen opens above menu 0 the next time it rebuilds the main menu.
     */
    public static void setPendingSelection(int selectionId)
    {
        pendingSelection = selectionId;
    }

    /**
     * Rebuilds the menu stack. On the title screen it loads the title assets, turns sound off and
     * opens the dialog for command 8. Otherwise the depth is reset and either the in-race menu or
     * the main menu is pushed.
     */
    public static void refreshScreen()
    {
        if (inTitleScreen)
        {
            loadSpriteGroup(6);
            loadTextGroup(3);
            // Sound stays off until the dialog is accepted: command 14 then runs command 8, and
            // runAction's branch for 8 sets settings[0] back to 1.
            settings[0] = 0;
            tryCommand(8);
        }
        else
        {
            // Rows that fit between y 36 and the bottom label line. Example: a 12-pixel font gives
            // (127 - 12 - 36) / 12 = 6 rows.
            visibleRows = (127 - fontSmall.getHeight() - 36) / fontSmall.getHeight();
            returnPending = false;
            resetMenuDepth();
            if (raceInProgress)
            {
                if (pendingMenuIdx != -1)
                {
                    pushMenu(pendingMenuIdx);
                    pendingMenuIdx = -1;
                }
                else
                {
                    pushMenu(2);
                }
            }
            else
            {
                loadSpriteGroup(0);
                loadTextGroup(0);
                // initScreens edits menu 0 in place, so it runs only the first time the main menu
                // is built.
                if (!menuBuilt)
                {
                    initScreens();
                    menuBuilt = true;
                }
                pushMenu(0);
                // A selection set by advanceMessage at the end of a race opens above menu 0, so
                // back returns to the main menu.
                if (pendingSelection != -1)
                {
                    pushMenu(pendingSelection);
                    pendingSelection = -1;
                }
            }
        }
    }

    /**
     * Frees the main menu's sprites and texts before a race starts.
     */
    public static void unloadMenuData()
    {
        unloadSpriteGroup(0);
        clearTextGroup(0);
        helpText = null;
        dialogText = null;
    }

    /**
     * Returns false when returnPending is set, so run() switches to the race. Otherwise it keeps
     * the selected row inside the visible window and asks for a frame.
     */
    public static boolean updateMenu()
    {
        if (inTitleScreen)
        {
            // Runs on the first title update after the dialog closes, so the sound played by
            // buildRandomTable follows the answer.
            if (!titleMusicStarted && !pendingDialog)
            {
                buildRandomTable();
                titleMusicStarted = true;
            }
            renderRequested = true;
            return true;
        }
        if (returnPending)
        {
            return false;
        }
        // Example: with visibleRows 6, selection 7 moves menuScroll to 2, and selection 0 brings
        // it back to 0.
        while (menuScroll > menuSelection)
        {
            menuScroll--;
        }
        while (menuScroll + visibleRows <= menuSelection)
        {
            menuScroll++;
        }
        renderRequested = true;
        return true;
    }

    /**
     * Commands whose argument is 1 need confirmation. The first call opens a dialog with
     * texts[29], its %1 replaced by the command's label, and returns false. While the dialog is
     * pending the method returns true, which lets the accepted command run.
     */
    public static boolean tryCommand(int itemIdx)
    {
        int confirmFlag = commandTable[itemIdx * 3] >> 16;
        if (!pendingDialog && confirmFlag == 1)
        {
            pendingDialog = true;
            dialogCommand = itemIdx;
            dialogText = replacePlaceholder(texts[29], texts[commandTable[itemIdx * 3 + 2]], 1);
            return false;
        }
        return true;
    }

    /**
     * trigger is 1 for fire, and 2 or 3 for the two extra key codes handled in handleMenuKey. Only
     * trigger 1 has an effect in the shown kinds.
     */
    public static void handleCommand(int target, int trigger)
    {
        int command = commandTable[target * 3];
        int arg = command >> 16;
        int kind = command & 65535;

        // Kind 1 opens the menu named by its argument.
        if (kind == 1 && trigger == 1)
        {
            pushMenu(arg);
        }
        // Kind 4 flips settings[arg] between 0 and 1, saves, and applies the change: turning sound
        // off stops everything, turning vibration on gives a 300 ms sample, and the lights are set
        // again.
        if (kind == 4 && trigger == 1)
        {
            settings[arg] = 1 - settings[arg];
            saveSettings();
            if (arg == 0)
            {
                stopAllSounds();
            }
            if (arg == 1 && settings[1] != 0)
            {
                vibrate(300);
            }
            if (arg == 2)
            {
                updateLights();
            }
        }

        // Kinds 2 and 3 pass through tryCommand. Kind 2 runs fixed actions by command id; kind 3
        // runs game commands through handleCommandId.
        if (kind == 2 && trigger == 1 && tryCommand(target))
        {
            runAction(target);
        }
        if (kind == 3 && trigger == 1 && tryCommand(target))
        {
            handleCommandId(target);
        }
    }

    /**
     * Dispatches on the command id, not on its kind or argument. Example: command 13 pops the menu
     * stack, and command 15 closes the dialog without running anything.
     */
    public static void runAction(int target)
    {
        if (target == 11)
        {
            returnPending = true;
        }
        if (target == 16)
        {
            notifyOwner();
        }
        if (target == 13)
        {
            popMenu();
        }
        if (target == 14)
        {
            // Runs the stored command while pendingDialog is still true, so its tryCommand lets it
            // through; the dialog closes afterwards.
            handleCommand(dialogCommand, 1);
            pendingDialog = false;
        }
        if (target == 15)
        {
            pendingDialog = false;
        }
        if (target == 4)
        {
            // Resets high score slot 0 and the three best-points values shown in the statistics
            // text.
            initHighScores();
            resetStats();
        }
        if (target == 8)
        {
            settings[0] = 1;
        }
    }

    /**
     * Key handling follows a priority order: the dialog, the title screen, then the current menu
     * kind, and finally the back key 13 for list and text screens.
     */
    public static void handleMenuKey(int key)
    {
        // In the dialog, fire accepts through command 14 and key 13 declines through command 15;
        // other keys are ignored.
        if (pendingDialog)
        {
            if (inKeySet(key, keysFire))
            {
                handleCommand(14, 1);
            }
            if (sameKey(key, 13))
            {
                handleCommand(15, 1);
            }
            return;
        }
        if (inTitleScreen)
        {
            // Leaving the title frees its sprites and texts before the main menu is built.
            if (inKeySet(key, keysOk))
            {
                inTitleScreen = false;
                unloadSpriteGroup(6);
                clearTextGroup(3);
                refreshScreen();
            }
            return;
        }

        switch (menuKind)
        {
            case 0: //command list
            {
                int direction = 0;

                if (inKeySet(key, keysPrev))
                {
                    direction = -1;
                }
                if (inKeySet(key, keysNext))
                {
                    direction = 1;
                }
                // skip over disabled entries
                while (direction != 0)
                {
                    // Moving restarts the blink so the new selection shows lit at once; the
                    // selection wraps at both ends.
                    blinkOn = true;
                    blinkStart = gameTime;
                    menuSelection += direction;
                    if (menuSelection < 0)
                    {
                        menuSelection = menuItemCount - 1;
                    }
                    if (menuSelection >= menuItemCount)
                    {
                        menuSelection = 0;
                    }

                    // Only state 0 stops the movement, so greyed entries (state 1) are skipped.
                    // Example: with three items and the middle one greyed, moving down from 0
                    // lands on 2.
                    if (commandTable[visibleItems[menuSelection] * 3 + 1] == 0)
                    {
                        direction = 0;
                    }
                }

                int activeItem = visibleItems[menuSelection];
                // Fire gives mode 1, and keys 16 and 17 give modes 2 and 3; any other key ends
                // handling here.
                if (!inKeySet(key, keysFire) && !sameKey(key, 16) && !sameKey(key, 17))
                {
                    break;
                }
                int mode = 1;
                if (!inKeySet(key, keysFire))
                {
                    if (sameKey(key, 16))
                    {
                        mode = 2;
                    }
                    else if (sameKey(key, 17))
                    {
                        mode = 3;
                    }
                }
                handleCommand(activeItem, mode);
            }
            break;
            case 1: //text screen
            {
                if (inKeySet(key, keysNext))
                {
                    textScroll++;
                }
                if (inKeySet(key, keysPrev))
                {
                    textScroll--;
                }
                // Clamped to 0 first, then to maxScrollLines.
                if (textScroll < 0)
                {
                    textScroll = 0;
                }
                if (textScroll > maxScrollLines)
                {
                    textScroll = maxScrollLines;
                }
            }
            break;
            case 2: //championship screen
            {
                // The championship screen handles its own back key, so the shared handling below
                // is skipped.
                handleScreenKeys(key, menuStack[menuDepth]);
                return;
            }
            default:
            {
                break;
            }
        }

        if (sameKey(key, 13))
        {
            // Back at the top level resumes a race through command 11. Outside a race it goes
            // through command 16's confirmation before handing control to the owner; deeper levels
            // pop one level.
            if (menuDepth == 0)
            {
                if (raceInProgress)
                {
                    handleCommand(11, 1);
                }
                else
                {
                    handleCommand(16, 1);
                }
            }
            else
            {
                handleCommand(13, 1);
            }
        }
    }

    /**
     * Release events matter only on the championship screen, where they go to handleScreenRelease.
     */
    public static void handleMenuRelease(int key)
    {
        if (menuKind == 2 && !sameKey(key, 13))
        {
            handleScreenRelease(key, menuStack[menuDepth]);
        }
    }

    /**
     * The source tables are released after parsing; menu 0's row stays in menuTable and is later
     * edited by initScreens.
     */
    public static void loadCommandsAll()
    {
        loadCommands(mainMenuCommands);
        mainMenuCommands = null;
        parseMenus(mainMenuRecords);
        mainMenuRecords = null;
    }

    /**
     * -1 lets the next pushMenu land at depth 0 without storing a cursor.
     */
    public static void resetMenuDepth()
    {
        menuDepth = -1;
    }

    /**
     * Prepares the level on top of the stack. Each menu row holds the kind, the header text index,
     * then kind-specific data. For a command list the visible items are its commands, minus the -1
     * padding and any command in state 2, which hides it.
     */
    public static void loadMenuLevel()
    {
        int menuId = menuStack[menuDepth];
        menuKind = menuTable[menuId][0];
        menuHeaderIdx = menuTable[menuId][1];
        menuItemCount = 0;
        menuScroll = 0;
        if (menuKind == 0) //command list
        {
            for (int i = 2; i < menuTable[menuId].length; i++)
            {
                int commandId = menuTable[menuId][i];
                // Example: refreshCommandStates gives command 0 state 2 while settings[12] is 0,
                // so that entry disappears from the list.
                if (commandId != -1 && commandTable[commandId * 3 + 1] != 2)
                {
                    visibleItems[menuItemCount] = commandId;
                    menuItemCount++;
                }
            }
            return;
        }
        if (menuKind == 1) //text screen
        {
            // A text screen packs a text id in the high 16 bits and its source in the low bits: 1
            // for a fixed text, 2 for a high score slot, 3 for the statistics text. Example: 65537
            // is text 1 from source 1.
            int textInfo = menuTable[menuId][2];
            int textId = textInfo >> 16;
            switch (textInfo & 65535)
            {
                case 1:
                {
                    helpText = texts[textId];
                    // Menu 3 shows texts[2] after a blank line below its own text.
                    if (menuId == 3)
                    {
                        helpText = new StringBuffer().append(helpText).append("\n\n").append(texts[2]).toString();
                    }
                }
                break;
                case 2: //highScores
                {
                    if (textId < 256)
                    {
                        helpText = formatHighScores(textId);
                    }
                }
                break;
                case 3:
                {
                    if (textId < 256)
                    {
                        helpText = buildStatsText(textId);
                    }
                }
                break;
                default:
                    break;
            }
            // The page is 120 wide and runs from y 36 down to the bottom label line; textScroll
            // starts again at the top.
            layoutText(0, helpText, 120, 127 - fontSmall.getHeight() - 36);
            textScroll = 0;
            // A text screen counts as one item.
            menuItemCount++;
        }
        else if (menuKind == 2)
        {
            enterScreen(menuId);
        }
    }

    /**
     * Saves the selection of the level being covered so popMenu can restore it, then opens the new
     * level with the selection at 0. menuStack and menuCursorStack hold five levels.
     */
    public static void pushMenu(int menuIndex)
    {
        if (menuDepth >= 0)
        {
            menuCursorStack[menuDepth] = menuSelection;
        }
        menuDepth++;
        menuStack[menuDepth] = menuIndex;
        menuSelection = 0;
        loadMenuLevel();
    }

    /**
     * Restores the previous level and its selection. loadMenuLevel resets menuScroll, and
     * updateMenu scrolls back to the selection on the next pass.
     */
    public static void popMenu()
    {
        menuDepth--;
        menuSelection = menuCursorStack[menuDepth];
        loadMenuLevel();
    }

    /**
     * Returns the command's position among the items, not counting the two header entries, or -1
     * when it is absent.
     */
    public static int indexOfCommand(int menuIdx, int optionId)
    {
        int[] table = menuTable[menuIdx];
        for (int i = 2; i < table.length; i++)
        {
            if (table[i] == optionId)
            {
                return i - 2;
            }
        }

        return -1;
    }

    /**
     * Inserts before the entry holding beforeCommand and shifts later entries right, dropping the
     * last one. This relies on the trailing -1 padding from parseMenu.
     */
    public static void insertCommand(int target, int commandToInsert, int beforeCommand)
    {
        int position = indexOfCommand(target, beforeCommand);
        int[] commandArray = menuTable[target];
        for (int i = commandArray.length - 2; i >= position + 2; i--)
        {
            commandArray[i + 1] = commandArray[i];
        }
        commandArray[position + 2] = commandToInsert;
    }

    /**
     * Together with the removal below, this replaces oldCommand with newCommand in the same
     * position.
     */
    public static void replaceCommand(int target, int newCommand, int oldCommand)
    {
        insertCommand(target, newCommand, oldCommand);
        removeCommand(target, oldCommand);
    }

    /**
     * Shifts later entries one place left and pads the freed last slot with -1, keeping the
     * padding that insertCommand relies on.
     */
    public static void removeCommand(int target, int commandToRemove)
    {
        int position = indexOfCommand(target, commandToRemove);
        int[] commandArray = menuTable[target];
        for (int i = 2 + position; i < commandArray.length - 1; i++)
        {
            commandArray[i] = commandArray[i + 1];
        }
        commandArray[commandArray.length - 1] = -1;
    }

    /**
     * commandTable holds three ints per command id: action, state and text index.
     */
    public static void setCommand(int commandId, int action, int state, int textIndex)
    {
        commandTable[commandId * 3] = action;
        commandTable[commandId * 3 + 1] = state;
        commandTable[commandId * 3 + 2] = textIndex;
    }

    public static void setMenu(int menuId, int[] menu)
    {
        menuTable[menuId] = menu;
    }

    /**
     * Builds one menu row from the record at pos and returns how many record entries it used. A
     * list record is id, kind 0, header, item count, padding count and the items; the row gets
     * padding slots of -1. A text record is id, kind 1, header and packed text info; other kinds
     * have only id, kind and header. Example: mainMenuRecords begins 0, 0, 7, 6, 2 and six ids, so
     * menu 0 gets a 10-entry row and 11 entries are used.
     */
    public static int parseMenu(int[] instructions, int pos)
    {
        int menuKindValue = instructions[pos + 1];
        int menuLength = 2;
        int itemCount = 0;
        if (menuKindValue == 0)
        {
            itemCount = instructions[pos + 3];
            menuLength += itemCount + instructions[pos + 4];
        }
        else if (menuKindValue == 1)
        {
            menuLength++;
        }
        int[] menu = new int[menuLength];
        menu[0] = menuKindValue;
        menu[1] = instructions[pos + 2];
        if (menuKindValue == 0)
        {
            for (int i = 2; i < menuLength; i++)
            {
                if (i - 2 < itemCount)
                {
                    menu[i] = instructions[pos + 3 + i];
                }
                else
                {
                    menu[i] = -1;
                }
            }
        }
        else if (menuKindValue == 1)
        {
            menu[2] = instructions[pos + 3];
        }
        setMenu(instructions[pos], menu);
        // number of instruction entries consumed by this menu
        if (menuKindValue == 0)
        {
            return itemCount + 5;
        }
        return menuLength + 1;
    }

    /**
     * Walks the records by the sizes parseMenu returns, so the records must be packed without
     * gaps.
     */
    public static void parseMenus(int[] instructions)
    {
        for (int i = 0; i < instructions.length; i += parseMenu(instructions, i))
        {
        }
    }

    /**
     * Four ints per command: id, action, state and text index.
     */
    public static void loadCommands(int[] commands)
    {
        for (int i = 0; i < commands.length; i += 4)
        {
            setCommand(commands[i], commands[i + 1], commands[i + 2], commands[i + 3]);
        }
    }

    // Splits text into lines that fit the width; control characters switch alignment or start a two-column line
    public static void layoutText(int fontId, String text, int pageWidth, int pageHeight)
    {
        // lineStart is the index just before the current line's first character, so a line's text
        // is substring(lineStart + 1, end).
        int position = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int align = 17;
        // The previous layout is wiped first, because these line arrays are shared by menus,
        // messages and loading hints.
        for (int i = 0; i < 100; i++)
        {
            lineTexts[i] = null;
            lineSubtexts[i] = null;
        }
        System.gc();
        lineWidth = pageWidth;
        // Example: a 79-pixel page with a 12-pixel font holds 6 lines; a page shorter than one
        // line still shows 1.
        linesPerPage = pageHeight / fontHeight(fontId);
        if (linesPerPage < 1)
        {
            linesPerPage = 1;
        }
        lineCount = 0;
        boolean twoColumn = false;
        String leftColumn = null;
        int columnSplit = -1;
        boolean hasText = false;
        for (; position < text.length(); position++)
        {
            char currentChar = text.charAt(position);
            boolean lineBreak = false;
            boolean forcedBreak = false;
            int lineEnd = position;
            int nextAlign = -1;
            if (currentChar == '\n')
            {
                lineBreak = true;
            }
            else if (currentChar == '\u0014')
            {
                lineBreak = true;
                nextAlign = 20;
            }
            else if (currentChar == '\u0016')
            {
                lineBreak = true;
                nextAlign = 17;
            }
            else if (currentChar == '\u0015')
            {
                if (align == 20)
                {
                    twoColumn = true;
                    leftColumn = text.substring(lineStart + 1, position);
                    columnSplit = position;
                    currentChar = ' ';
                }
                else
                {
                    lineBreak = true;
                    nextAlign = 24;
                }
            }
            else
            {
                hasText = true;
            }
            // An alignment character before any printable text on the line only switches the
            // alignment; lineStart moves past it so it is not printed.
            if (!hasText && nextAlign != -1)
            {
                align = nextAlign;
                lineBreak = false;
                nextAlign = -1;
                lineStart++;
            }
            else if (!lineBreak)
            {
                // The width is measured up to, but not including, the current character.
                if (textWidth(fontId, text.substring(lineStart + 1, position)) >= lineWidth)
                {
                    lineBreak = true;
                    // A two-column line that grows too wide is cut at the column split: the left
                    // part becomes its own line and the rest continues as a right-aligned line.
                    if (twoColumn)
                    {
                        twoColumn = false;
                        lineEnd = columnSplit;
                        nextAlign = 24;
                    }
                    else if (lastSpace != -1)
                    {
                        // Breaking at the last space drops that space, since the next line starts
                        // after lineEnd.
                        lineEnd = lastSpace;
                    }
                    else
                    {
                        // With no space, the line is cut before the previous character, and
                        // forcedBreak moves lineStart back one so that character starts the next
                        // line.
                        lineEnd = position - 1;
                        forcedBreak = true;
                    }
                }
            }
            if (currentChar == ' ')
            {
                lastSpace = position;
            }
            // The last character closes the final line and is included in it.
            if (!lineBreak && position == text.length() - 1)
            {
                lineBreak = true;
                lineEnd = text.length();
            }
            if (lineBreak)
            {
                if (twoColumn)
                {
                    lineTexts[lineCount] = leftColumn;
                    lineSubtexts[lineCount] = text.substring(columnSplit + 1, lineEnd);
                    // -65535 marks a two-column line for drawTextLines.
                    lineFlags[lineCount] = -65535;
                    twoColumn = false;
                }
                else
                {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineFlags[lineCount] = align;
                }
                lineStart = lineEnd;
                // Scanning resumes just after lineEnd, since the loop increments position.
                position = lineEnd;
                if (forcedBreak)
                {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = false;
                if (nextAlign != -1)
                {
                    align = nextAlign;
                }
            }
        }

        pageCount = 0;
        // pageCount is lineCount divided by linesPerPage, rounded up. Example: 13 lines at 6 per
        // page give 3 pages.
        while (pageCount * linesPerPage < lineCount)
        {
            pageCount += 1;
        }
        // Negative when everything fits on one page; the menu and hint code compare against this
        // value.
        maxScrollLines = lineCount - linesPerPage;
        System.gc();
    }

    /**
     * Draws up to linesPerPage lines from startLine, one font height apart, placing each by its
     * stored alignment inside the lineWidth of the last layout.
     */
    public static void drawTextLines(Graphics graphics, int defaultFontIdx, int x, int y, int startLine)
    {
        int lineX;
        int lineY = y;
        for (int currentLine = startLine; currentLine < startLine + linesPerPage && currentLine < lineCount; currentLine++)
        {
            if (currentLine < 0 || currentLine >= lineTexts.length)
            {
                continue;
            }
            int flags = lineFlags[currentLine];
            lineX = x;
            boolean multiColumn = false;
            // A two-column line draws its left part left-aligned at x and its right part
            // right-aligned at x + lineWidth.
            if (flags == -65535)
            {
                flags = 20;
                multiColumn = true;
            }
            // Example: x 4 and width 120 put centred lines at 64 and right-aligned lines at 124.
            if ((flags & Graphics.HCENTER) != 0)
            {
                lineX = x + (lineWidth >> 1);
            }
            if ((flags & Graphics.RIGHT) != 0)
            {
                lineX = x + lineWidth;
            }
            drawText(graphics, defaultFontIdx, lineTexts[currentLine], lineX, lineY, flags);
            if (multiColumn)
            {
                drawText(graphics, defaultFontIdx, lineSubtexts[currentLine], lineX + lineWidth, lineY, 24);
            }
            lineY += fontHeight(defaultFontIdx);
        }

    }

    /**
     * Derives command states and actions from settings. Commands 25 and 26 (entries 76 and 79)
     * become enabled once settings[5] or settings[6] is 1. Command 19's action (entry 57) is kind
     * 3 when settings[7] is 1; otherwise it is 720897, kind 1 with argument 11, which opens menu
     * 11. Command 0 (entry 1) stays hidden with state 2 unless settings[12] is above 0.
     */
    public static void refreshCommandStates()
    {
        commandTable[76] = 1 - settings[5];
        commandTable[79] = 1 - settings[6];
        if (settings[7] == 1)
        {
            commandTable[57] = 3;
        }
        else
        {
            commandTable[57] = 720897;
        }
        int i = 2;
        if (settings[12] > 0)
        {
            i = 0;
        }

        commandTable[1] = i;
    }

    /**
     * Loads the commands and menus used after the title screen. It runs once, guarded by
     * menuBuilt, because replaceCommand edits menu 0 in place and a second run would modify it
     * again.
     */
    public static void initScreens()
    {
        // The title's random table is dropped and any sound stopped before the main-menu commands
        // and menus are added.
        randomTable = null;
        stopAllSounds();
        loadCommands(initCommands);
        parseMenus(initMenuRecords);
        // Entry 9 is command 3's action; 458753 is kind 1 with argument 7, so command 3 opens menu
        // 7.
        commandTable[9] = 458753;
        // Command 17 takes command 1's place in menu 0.
        replaceCommand(0, 17, 1);
        // Entry 33 is command 11's action; kind 3 sends it to handleCommandId.
        commandTable[33] = 3;
        refreshCommandStates();
    }

    /**
     * returnPending makes updateMenu return false on the next pass, and run() then switches to the
     * race.
     */
    public static void startRace(int skill)
    {
        setSkill(skill);
        returnPending = true;
    }

    /**
     * Clears the three best-points values, one per championship, that buildStatsText and
     * updateChampionshipStatus show.
     */
    public static void resetStats()
    {
        settings[8] = 0;
        settings[9] = 0;
        settings[10] = 0;
    }

    public static void handleCommandId(int commandId)
    {
        // Handles kind 3 commands by id. showHint turns on the loading-screen hints for the loads
        // that follow.
        showHint = true;
        if (commandId == 20 || commandId == 21)
        {
            // Commands 20 and 21 choose skill 0 or 1.
            startRace(commandId - 20);
        }
        // Command 12 leaves the race: raceExitRequested makes updateGame return false once the
        // race view resumes.
        if (commandId == 12)
        {
            returnPending = true;
            requestExit();
        }
        // Commands 24 to 26 pick championship 0 to 2 and remember it in settings[13]. A completed
        // championship (settings[5 + c] equal to 1) first opens menu 10 to choose the skill;
        // otherwise it starts at skill 0.
        if (commandId >= 24 && commandId <= 26)
        {
            int championship = commandId - 24;
            settings[13] = championship;
            setLevelInfo(0, championship);
            if (settings[1 + championship + 4] == 1)
            {
                pushMenu(10);
            }
            else
            {
                startRace(0);
            }
        }
        // Command 19 starts the world run at world 0; command 0 continues it at settings[12] - 1,
        // the world saved by resetLevel.
        if (commandId == 19)
        {
            setLevelInfo(1, 0);
            setSkill(0);
            returnPending = true;
        }
        if (commandId == 0)
        {
            setLevelInfo(1, settings[12] - 1);
            setSkill(0);
            returnPending = true;
        }
        if (commandId == 11)
        {
            // The message is shown only when none is already up; the race then resumes.
            if (!messageShown)
            {
                showMessage(texts[93], true, -1, -1);
            }

            returnPending = true;
        }
    }

    /**
     * Fills 1024 entries with nextRandom() % 5, where neighbours always differ because the inner
     * loop draws again until the value differs from the previous one. drawTitleScreen uses the
     * entries to pick tiles.
     */
    public static void buildRandomTable()
    {
        randomTable = new byte[1024];
        int previous = -1;
        for (int i = 0; i < 1024; i++)
        {
            int value;
            for (value = previous; value == previous; value = nextRandom() % 5)
            {
            }

            randomTable[i] = (byte) value;
            previous = value;
        }

        playSound(4, 128, 1);
    }

    /**
     * Animates the title in 2000 ms phases counted from the first title frame. Example: elapsed
     * 4500 is phase 2 at 500 ms, so logo 91 sits (2000 - 500) >> 3 = 187 pixels right of centre
     * and reaches the centre by the phase's end. Phase 5 slides it out to the left, logo 90
     * repeats the pattern from phase 7, and phase 14 leaves the title by itself.
     */
    public static void drawTitleScreen()
    {
        if (introStartTime == -1)
        {
            introStartTime = gameTime;
        }
        int elapsed = gameTime - introStartTime;
        int topY = 24;
        int bottomY = 104;
        int logoOffset = 0;
        int logoSprite = -1;
        boolean showText = false;
        int phase = elapsed / 2000;
        int phaseTime = elapsed - 2000 * phase;
        switch (phase)
        {
            case 0:
            case 1:
                logoSprite = -1;
                break;
            case 2:
                logoSprite = 91;
                // The subtraction happens before the shift.
                logoOffset = 2000 - phaseTime >> 3;
                if (logoOffset < 0)
                {
                    logoOffset = 0;
                }
                break;
            case 3:
            case 4:
                logoSprite = 91;
                logoOffset = 0;
                break;
            case 5:
                logoSprite = 91;
                logoOffset = -(phaseTime >> 3);
                if (phaseTime > 1000)
                {
                    showText = true;
                }
                break;
            case 6:
                showText = true;
                break;
            case 7:
                logoSprite = 90;
                logoOffset = 2000 - phaseTime >> 3;
                break;
            case 8:
                logoSprite = 90;
                logoOffset = 0;
                break;
            case 9:
                logoSprite = 90;
                logoOffset = 0;
                break;
            case 10:
            case 11:
                logoSprite = 90;
                logoOffset = 0;
                break;
            case 12:
                logoSprite = 90;
                logoOffset = -(phaseTime >> 3);
                break;
            case 14:
                // Feeds the first fire key through keyPressed as if it were pressed; it is also in
                // keysOk, so processKeys leaves the title screen.
                instance.keyPressed(keysFire[0] - 20);
                return;
            default:
                break;
        }

        // Fifteen 8-pixel bands blend between two colours. After phase 1, only the bands between
        // topY and bottomY are repainted.
        for (int band = 0; band < 15; band++)
        {
            int bandTop = band * 128 >> 4;
            int bandBottom = (band + 1) * 128 >> 4;
            if (phase < 2 || bandBottom >= topY && bandTop <= bottomY)
            {
                int bandColor = blendColor(1079247, 9568, band << 4);
                screenGraphics.setColor(bandColor);
                screenGraphics.fillRect(0, bandTop, 128, bandBottom);
            }
        }

        int lineBottomY = bottomY;
        int lineTopY = topY;
        int row = 3;
        // With the shown values this runs once, since bottomY goes from 104 to 128. It draws one
        // row of 37-pixel tiles above topY and one below bottomY, both scrolling at elapsed × row
        // / 32 pixels; the lower row moves the other way by counting down from Integer.MAX_VALUE.
        // Example: elapsed 3200 and row 3 give 300, so the top row starts at x -(300 % 37) = -4.
        while (bottomY < 128)
        {
            int topX = -((elapsed * row >> 5) % 37);
            int bottomX = -((Integer.MAX_VALUE - elapsed * row >> 5) % 37);
            int topBase = 100 + row * 51;
            int bottomBase = 100 + row * 171;
            int topIndex = (elapsed * row >> 5) / 37 + topBase;
            int bottomIndex = (Integer.MAX_VALUE - elapsed * row >> 5) / 37 + bottomBase;
            int bottomLimit = bottomBase + 1813753;
            while (topX < 128 || bottomX < 128)
            {
                byte topTile = 4;
                // Tiles come from randomTable only after the first 13 of a row; the first 6 are
                // not drawn, and the ones in between use tile 4.
                if (topIndex - topBase > 13)
                {
                    topTile = randomTable[topIndex % 1024];
                }
                if (topIndex - topBase > 6)
                {
                    drawSprite(screenGraphics, topX, topY, 36, 85 + topTile, 0);
                }
                byte bottomTile = 4;
                if (bottomIndex - bottomLimit < -11)
                {
                    bottomTile = randomTable[bottomIndex % 1024];
                }
                if (bottomIndex - bottomLimit < -5)
                {
                    drawSprite(screenGraphics, bottomX, bottomY, 20, 85 + bottomTile, 0);
                }
                topX += 37;
                bottomX += 37;
                topIndex++;
                bottomIndex++;
            }

            bottomY += 24;
            topY -= 24;
            row++;
        }

        if (lineTopY < 22)
        {
            lineTopY = 22;
        }
        screenGraphics.setColor(37119);
        for (int line = 0; line < 3; line++)
        {
            int lineInset = 1000 * (line + 2) - elapsed >> 3;
            if (lineInset < 0)
            {
                lineInset = 0;
            }
            screenGraphics.fillRect(0, lineTopY + (line + 1) * 3, 128 - lineInset, 1);
            screenGraphics.fillRect(lineInset, lineBottomY - (line + 1) * 3, 128 - lineInset, 1);
        }

        if (logoSprite != -1)
        {
            // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the offset point.
            drawSprite(screenGraphics, 64 + logoOffset, 64, 3, logoSprite, 0);
        }
        screenGraphics.setColor(16777215);
        int textY = 64 - (fontSmall.getHeight() >> 1);
        if (showText)
        {
            drawText(screenGraphics, 0, texts[116], 64, textY, 17);
        }
    }

    /**
     * Draws the gradient and lines, then a text title during a race or sprite 0 at the top centre
     * otherwise. During a dialog outside a race, neither is drawn.
     */
    public static void drawHeader()
    {
        drawBackgroundGrid();
        if (raceInProgress)
        {
            screenGraphics.setColor(0);
            drawText(screenGraphics, 1, texts[menuHeaderIdx], 64, 8, 17);
        }
        else if (!pendingDialog)
        {
            drawSprite(screenGraphics, 64, 1, 17, 0, 0);
        }
    }

    /**
     * The best points of championship c are kept in settings[8 + c] and inserted into texts[12 +
     * c].
     */
    public static void updateChampionshipStatus(int championship)
    {
        int bestScore = settings[4 + championship + 4];
        statusText = replacePlaceholder(texts[12 + championship], new StringBuffer().append(bestScore).toString(), 1);
    }

    /**
     * Fills %1 to %4 of texts[11] with the three best-points values and their sum.
     */
    public static String buildStatsText(int statsId)
    {
        String[] args = {
                new StringBuffer().append(settings[8]).toString(), new StringBuffer().append(settings[9]).toString(), new StringBuffer().append(settings[10]).toString(), new StringBuffer().append(settings[8] + settings[9] + settings[10]).toString()
        };
        return fillPlaceholders(texts[11], args);
    }

    public static void drawChampionshipScreen(int menuId)
    {
        // The grid highlights the selected championship and shows no current-world marker, since
        // level is -1.
        drawGridScreen(menuSelection, -1);
        int row = (24 + menuSelection) * 3;
        int state = commandTable[row + 1];
        screenGraphics.setColor(0);
        String titleText = texts[15];
        if (playTimeShown)
        {
            // Replaces the title once handleScreenKeys has toggled playTimeShown on.
            titleText = new StringBuffer("playtime ").append(settings[3]).append(" seconds").toString();
        }
        drawText(screenGraphics, 1, titleText, 64, 8, 17);
        String headline;
        // Command 24 + selection in state 0 means the championship can be played, so its best
        // points are shown; any other state shows texts[16].
        if (state == 0)
        {
            headline = statusText;
        }
        else
        {
            headline = texts[16];
        }
        // The shift applies to the whole sum, so this is 109 minus the font height, then capped so
        // the text ends above the bottom label line. Example: a 12-pixel font gives 97, below the
        // cap of 103.
        int headlineY = 127 - fontSmall.getHeight() + 37 + 54 - fontSmall.getHeight() >> 1;
        if (headlineY > 127 - fontSmall.getHeight() - fontHeight(0))
        {
            headlineY = 127 - fontSmall.getHeight() - fontHeight(0);
        }
        drawOutlinedText(screenGraphics, 0, headline, 0, 6336767, 64, headlineY, 17);
        drawScrollArrows(true, true);
        if (state == 0)
        {
            drawSideLabels(3, 31);
        }
        else
        {
            drawSideLabels(-1, 31);
        }
    }

    /**
     * cheatIndex advances while keys match cheatCode in order; a wrong key restarts the match
     * without testing that key as a first element. Completing the sequence sets settings 5 to 7,
     * refreshes command states, toggles playTimeShown and saves.
     */
    public static void handleScreenKeys(int key, int menuId)
    {
        if (key == cheatCode[cheatIndex])
        {
            cheatIndex++;
            if (cheatIndex == cheatCode.length)
            {
                settings[5] = 1;
                settings[6] = 1;
                settings[7] = 1;
                refreshCommandStates();
                cheatIndex = 0;
                playTimeShown = !playTimeShown;
                saveSettings();
            }
        }
        else
        {
            cheatIndex = 0;
        }
        // Prev raises the selection by one and next lowers it, wrapping within the three
        // championships.
        int direction = 0;
        if (inKeySet(key, keysPrev))
        {
            direction = 1;
        }
        if (inKeySet(key, keysNext))
        {
            direction = -1;
        }
        if (direction != 0)
        {
            menuSelection += direction;
            if (menuSelection < 0)
            {
                menuSelection = 2;
            }
            if (menuSelection >= 3)
            {
                menuSelection = 0;
            }
            updateChampionshipStatus(menuSelection);
        }
        // Fire starts the selected championship only when its command is enabled, in state 0.
        if (inKeySet(key, keysFire))
        {
            int commandId = 24 + menuSelection;
            if (commandTable[commandId * 3 + 1] == 0)
            {
                handleCommand(commandId, 1);
            }
        }
        if (sameKey(key, 13))
        {
            handleCommand(13, 1);
        }
    }

    public static void handleScreenRelease(int key, int menuId)
    {
    }

    /**
     * Opens on the championship chosen last (settings[13]) and plays sound 5.
     */
    public static void enterScreen(int menuId)
    {
        menuSelection = settings[13];
        updateChampionshipStatus(menuSelection);
        playSound(5, 128, 1);
    }

    private final static int abs(int value)
    {
        if (value < 0)
        {
            return -value;
        }
        return value;
    }

    public static int nextRandom()
    {
        // The Random is created on first use and then reused.
        if (random == null)
        {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    /**
     * Loads the two map layers for worldIndex and the tile sprites for difficulty. Sprite groups
     * of the other difficulties are unloaded before the loads.
     */
    public static void loadLevel()
    {
        if (difficulty != 1)
        {
            unloadSpriteGroup(7);
        }
        if (difficulty != 2)
        {
            unloadSpriteGroup(5);
        }
        if (difficulty != 3)
        {
            unloadSpriteGroup(2);
        }

        // Each world has 2800 tile bytes followed by 2800 overlay bytes for the 140 × 20 map, with
        // three worlds per resource. Example: world 4 reads resource b2 at offsets 5600 and 8400.
        switch (worldIndex % 9)
        {
            case 0:
                mapTiles = loadBytes(3, 0, 2800, mapTiles);
                mapOverlay = loadBytes(3, 2800, 2800, mapOverlay);
                break;
            case 1:
                mapTiles = loadBytes(3, 5600, 2800, mapTiles);
                mapOverlay = loadBytes(3, 8400, 2800, mapOverlay);
                break;
            case 2:
                mapTiles = loadBytes(3, 11200, 2800, mapTiles);
                mapOverlay = loadBytes(3, 14000, 2800, mapOverlay);
                break;
            case 3:
                mapTiles = loadBytes(2, 0, 2800, mapTiles);
                mapOverlay = loadBytes(2, 2800, 2800, mapOverlay);
                break;
            case 4:
                mapTiles = loadBytes(2, 5600, 2800, mapTiles);
                mapOverlay = loadBytes(2, 8400, 2800, mapOverlay);
                break;
            case 5:
                mapTiles = loadBytes(2, 11200, 2800, mapTiles);
                mapOverlay = loadBytes(2, 14000, 2800, mapOverlay);
                break;
            case 6:
                mapTiles = loadBytes(1, 0, 2800, mapTiles);
                mapOverlay = loadBytes(1, 2800, 2800, mapOverlay);
                break;
            case 7:
                mapTiles = loadBytes(1, 5600, 2800, mapTiles);
                mapOverlay = loadBytes(1, 8400, 2800, mapOverlay);
                break;
            case 8:
                mapTiles = loadBytes(1, 11200, 2800, mapTiles);
                mapOverlay = loadBytes(1, 14000, 2800, mapOverlay);
                break;
            default:
                break;
        }
        // tileBase equals spriteStart of the group that is loaded: 92 for group 7, 61 for group 5,
        // and 16 for group 2.
        if (difficulty == 1)
        {
            loadSpriteGroup(7);
            tileBase = 92;
        }
        if (difficulty == 2)
        {
            loadSpriteGroup(5);
            tileBase = 61;
        }
        if (difficulty == 3)
        {
            loadSpriteGroup(2);
            tileBase = 16;
        }
    }

    /**
     * Coordinates are clamped into the map, so a lookup past an edge returns the edge tile.
     * Example: (-3, 25) reads (0, 19).
     */
    public static int tileAt(int x, int y)
    {
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        if (x >= mapWidth)
        {
            x = mapWidth - 1;
        }
        if (y >= mapHeight)
        {
            y = mapHeight - 1;
        }
        return mapTiles[x + y * mapWidth];
    }

    public static int overlayAt(int x, int y)
    {
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        if (x >= mapWidth)
        {
            x = mapWidth - 1;
        }
        if (y >= mapHeight)
        {
            y = mapHeight - 1;
        }
        return mapOverlay[x + y * mapWidth];
    }

    /**
     * viewX and viewY are in 1/256 of a tile, and tiles are 24 pixels. Adding 1572864, which is
     * 65536 × 24, keeps the dividend positive so the remainder gives the pixel offset even for a
     * negative view. Example: viewX 300 gives 300 × 24 >> 8 = 28, so drawing starts at x -4 with
     * tile column 1.
     */
    public static void drawMap()
    {
        int startX = -(((viewX * 24 >> 8) + 1572864) % 24);
        int startY = -(((viewY * 24 >> 8) + 1572864) % 24);
        int firstTileX = viewX >> 8;
        int tileY = viewY >> 8;
        for (int screenY = startY; screenY <= 128; screenY += 24)
        {
            int tileX = firstTileX;
            for (int screenX = startX; screenX <= 128; screenX += 24)
            {
                // Tile values start at 1, so value 1 draws the group's first sprite.
                int tile = tileAt(tileX, tileY) - 1;
                drawSprite(screenGraphics, screenX, screenY, 20, tileBase + tile, 0);
                tileX++;
            }

            tileY++;
        }

    }

    /**
     * carState holds eighteen blocks of seven, one entry per car, with the layout described at the
     * field. The arrays are allocated once and reset on every call. Positions are in 1/256 of a
     * tile: cars start 4 tiles in plus carStartX, and two rows above the middle row plus
     * carStartY.
     */
    public static void initCars()
    {
        if (!carStateReady)
        {
            carState = new int[126];
            carCollidedPrev = new boolean[7];
            carCollided = new boolean[7];
            carStateReady = true;
        }
        for (int car = 0; car < 7; car++)
        {
            carState[49 + car] = car;
            carState[21 + car] = 0;
            carState[112 + car] = 0;
            carState[28 + car] = 0;
            carState[35 + car] = 1024 + carStartX[car];
            carState[42 + car] = 256 * ((mapHeight >> 1) - 2) + carStartY[car];
            carState[77 + car] = carState[35 + car];
            carState[84 + car] = carState[42 + car];
            carState[63 + car] = carState[35 + car] >> 8;
            carState[70 + car] = carState[42 + car] >> 8;
            carState[56 + car] = car << 8;
            carState[car] = 0;
            carState[7 + car] = 0;
            carState[14 + car] = 0;
            carState[91 + car] = 4;
            carState[105 + car] = car;
            carState[98 + car] = -1;
            carCollided[car] = false;
            carCollidedPrev[car] = false;
            // Power of the other cars drops for lower car numbers, for skill 0 and for early
            // worlds. Example: car 6 at skill 0 in world 0 gets 110 - 0 - 6 - 12 - 5 = 87, while
            // car 1 gets 62. The player's car 0 is set to 110 below.
            carState[119 + car] = 110 - (6 - car) * 5 - (1 - playerSkill) * 6 - ((8 - worldIndex) * 3 >> 1) - 5;
        }
        carState[105] = 0;
        carState[119] = 110;
        lastHornTime = 0;
    }

    public static void updateCars()
    {
        int dirX = 0;
        int dirY = 0;
        // The direction key sets, plus four further key indices that each add one of the four
        // diagonals.
        if (anyKeyDown(keysNorth) || isKeyDown(71) || isKeyDown(69))
        {
            dirY--;
        }
        if (anyKeyDown(keysSouth) || isKeyDown(77) || isKeyDown(75))
        {
            dirY++;
        }
        if (anyKeyDown(keysEast) || isKeyDown(71) || isKeyDown(77))
        {
            dirX++;
        }
        if (anyKeyDown(keysWest) || isKeyDown(69) || isKeyDown(75))
        {
            dirX--;
        }
        for (int car = 0; car < 7; car++)
        {
            carState[112 + car] = carState[21 + car];
        }

        // The view leads the car: with no horizontal input the target is -128, pushing east gives
        // 0 and west -256. Each frame moves the smoothed value an eighth of the way. Example: from
        // 0 toward -128, the first step gives -16.
        int steerX = (dirX - 1) * 128;
        int steerY = dirY * 128;
        steerSmoothX = steerSmoothX * 7 + steerX >> 3;
        steerSmoothY = steerSmoothY * 7 + steerY >> 3;
        // Physics runs in fixed 30 ms steps, and the remainder carries to the next frame. Example:
        // 70 ms with nothing carried gives two steps and keeps 10.
        physicsAccumulator += frameDelta;
        // fixed 30 ms physics steps
        while (physicsAccumulator > 30)
        {
            physicsAccumulator -= 30;
            for (int car = 0; car < 7; car++)
            {
                // A crashed car (state 5) is frozen here until the per-frame code below puts it
                // back.
                if (carState[91 + car] == 5)
                {
                    continue;
                }
                int tileY = carState[42 + car] >> 8;
                int tileX = carState[35 + car] >> 8;
                int stepX = 0;
                int stepY = 0;
                // stepX and stepY look one tile ahead in the direction of fast motion, beyond 8192
                // on either axis; only the route lookup for the other cars uses them.
                if (carState[21 + car] > 8192)
                {
                    stepX = 1;
                }
                if (carState[21 + car] < -8192)
                {
                    stepX = -1;
                }
                if (carState[28 + car] > 8192)
                {
                    stepY = 1;
                }
                if (carState[28 + car] < -8192)
                {
                    stepY = -1;
                }
                int nextX = tileX + stepX;
                int nextY = tileY + stepY;
                int tileType = tileTypes[tileAt(tileX, tileY)];
                // Entering a new tile diagonally crashes the car if either tile passed at the
                // corner is a wall, type 3.
                if (tileX != carState[63 + car] && tileY != carState[70 + car])
                {
                    int sideTypeX = tileTypes[tileAt(tileX, carState[70 + car])];
                    int sideTypeY = tileTypes[tileAt(carState[63 + car], tileY)];
                    if (sideTypeX == 3 || sideTypeY == 3)
                    {
                        carState[91 + car] = 5;
                        carState[56 + car] = playTicks;
                    }
                }
                else if (tileType == 3)
                {
                    // Works out which side the wall tile was entered from by comparing with the
                    // tile of the previous step.
                    int vertical = 0;
                    int positive = 1;
                    if (tileY > carState[70 + car])
                    {
                        vertical = 1;
                        positive = 1;
                    }
                    else if (tileY < carState[70 + car])
                    {
                        vertical = 1;
                        positive = 0;
                    }
                    else if (tileX > carState[63 + car])
                    {
                        vertical = 0;
                        positive = 1;
                    }
                    else if (tileX < carState[63 + car])
                    {
                        vertical = 0;
                        positive = 0;
                    }
                    // Slow enough along the entry axis (below 10000), the car bounces back just
                    // inside its previous tile on the wall side, at offset 235 when moving toward
                    // higher coordinates and 20 otherwise, and that axis stops; faster, it
                    // crashes.
                    if (vertical == 0 && abs(carState[21 + car]) < 10000)
                    {
                        if (car == 0)
                        {
                            vibrate(150);
                        }
                        carState[35 + car] = (carState[63 + car] << 8) + 20 + positive * 215;
                        carState[21 + car] = 0;
                        tileX = carState[63 + car];
                    }
                    else if (vertical == 1 && abs(carState[28 + car]) < 10000)
                    {
                        if (car == 0)
                        {
                            vibrate(150);
                        }
                        carState[42 + car] = (carState[70 + car] << 8) + 20 + positive * 215;
                        carState[28 + car] = 0;
                        tileY = carState[70 + car];
                    }
                    else
                    {
                        carState[91 + car] = 5;
                        carState[56 + car] = playTicks;
                        if (car == 0)
                        {
                            vibrate(300);
                            playSound(14, 128, 1);
                        }
                    }
                }
                else if (tileType == 1)
                {
                    // Type 1 tiles cap both speeds at 4096.
                    if (carState[21 + car] > 4096)
                    {
                        carState[21 + car] = 4096;
                    }
                    if (carState[21 + car] < -4096)
                    {
                        carState[21 + car] = -4096;
                    }
                    if (carState[28 + car] > 4096)
                    {
                        carState[28 + car] = 4096;
                    }
                    if (carState[28 + car] < -4096)
                    {
                        carState[28 + car] = -4096;
                    }
                }
                else if (abs(carState[77 + car] - carState[35 + car]) + abs(carState[84 + car] - carState[42 + car]) > 512)
                {
                    // On other tiles the respawn point follows the car, updated once the car is
                    // more than 512 units (two tiles, summed over both axes) away from it.
                    carState[77 + car] = carState[35 + car];
                    carState[84 + car] = carState[42 + car];
                }
                carState[63 + car] = tileX;
                carState[70 + car] = tileY;
                int driveX;
                int driveY;
                if (car == 0)
                {
                    driveX = dirX;
                    driveY = dirY;
                }
                else
                {
                    // Other cars steer by the overlay value at the look-ahead tile, or at their
                    // own tile when that value is below 1 or the look-ahead tile is a wall or slow
                    // tile. The value holds x in its low two bits and y above them, with 2 meaning
                    // -1. Example: 6 gives x -1 and y +1.
                    int route = overlayAt(nextX, nextY);
                    int nextType = tileTypes[tileAt(nextX, nextY)];
                    if (route < 1 || nextType == 3 || nextType == 1)
                    {
                        route = overlayAt(tileX, tileY);
                    }
                    driveX = route % 4;
                    if (driveX == 2)
                    {
                        driveX = -1;
                    }
                    driveY = route >> 2;
                    if (driveY == 2)
                    {
                        driveY = -1;
                    }
                    // Without a vertical route, the car steers against any vertical speed beyond
                    // 2048 so that it settles.
                    if (driveY == 0)
                    {
                        if (carState[28 + car] > 2048)
                        {
                            driveY = -1;
                        }
                        else if (carState[28 + car] < -2048)
                        {
                            driveY = 1;
                        }
                    }
                    // A car that has a finish place gets no drive and coasts to a stop.
                    if (carState[98 + car] != -1)
                    {
                        driveX = 0;
                        driveY = 0;
                    }
                }
                int signX = 0;
                if (carState[21 + car] > 0)
                {
                    signX = 1;
                }
                else if (carState[21 + car] < 0)
                {
                    signX = -1;
                }
                int signY = 0;
                if (carState[28 + car] > 0)
                {
                    signY = 1;
                }
                else if (carState[28 + car] < 0)
                {
                    signY = -1;
                }
                // Acceleration comes from power and shrinks with speed in the steering direction,
                // so speed levels off. Example: power 110 gives 208 along x at rest.
                int accelX = carState[119 + car] - 6 << 1;
                if (signX == driveX)
                {
                    accelX -= abs(carState[21 + car] >> 9);
                }
                if (accelX < 0)
                {
                    accelX = 0;
                }
                // Vertical acceleration is twice the horizontal. Example: power 110 gives 416 at
                // rest.
                int accelY = carState[119 + car] - 6 << 2;
                if (signY == driveY)
                {
                    accelY -= abs(carState[28 + car] >> 9);
                }
                if (accelY < 0)
                {
                    accelY = 0;
                }
                int maxSpeed = 16384;
                if (car == 0)
                {
                    maxSpeed = 16384;
                }
                if (car == 0)
                {
                    // The player's horizontal speed changes only while a horizontal direction is
                    // held, so it keeps its speed otherwise.
                    if (driveX != 0)
                    {
                        carState[21] += driveX * accelX;
                        // Friction takes 16 plus a sixty-fourth of the speed each step, and the
                        // checks below stop at zero instead of reversing. Example: a speed of 6400
                        // loses 16 + 100 = 116.
                        carState[21] -= (signX << 4) + (carState[21] >> 6);
                        if (signX == -1 && carState[21] > 0)
                        {
                            carState[21] = 0;
                        }
                        if (signX == 1 && carState[21] < 0)
                        {
                            carState[21] = 0;
                        }
                        if (carState[21] > maxSpeed)
                        {
                            carState[21] = maxSpeed;
                        }
                        if (carState[21] < -maxSpeed)
                        {
                            carState[21] = -maxSpeed;
                        }
                    }
                }
                else
                {
                    carState[21 + car] += driveX * accelX;
                    carState[21 + car] -= (signX << 4) + (carState[21 + car] >> 6);
                    if (signX == -1 && carState[21 + car] > 0)
                    {
                        carState[21 + car] = 0;
                    }
                    if (signX == 1 && carState[21 + car] < 0)
                    {
                        carState[21 + car] = 0;
                    }
                    if (carState[21 + car] > maxSpeed)
                    {
                        carState[21 + car] = maxSpeed;
                    }
                    if (carState[21 + car] < -maxSpeed)
                    {
                        carState[21 + car] = -maxSpeed;
                    }
                }
                carState[28 + car] += driveY * accelY;
                carState[28 + car] -= (signY << 4) + (carState[28 + car] >> 6);
                if (signY == -1 && carState[28 + car] > 0)
                {
                    carState[28 + car] = 0;
                }
                if (signY == 1 && carState[28 + car] < 0)
                {
                    carState[28 + car] = 0;
                }
                if (carState[28 + car] > maxSpeed)
                {
                    carState[28 + car] = maxSpeed;
                }
                if (carState[28 + car] < -maxSpeed)
                {
                    carState[28 + car] = -maxSpeed;
                }
                // Speed is in 1/512 of a position unit per step. Example: the cap of 16384 moves
                // 32 units, an eighth of a tile, per 30 ms step.
                carState[35 + car] += carState[21 + car] >> 9;
                carState[42 + car] += carState[28 + car] >> 9;
            }
            for (int first = 0; first < 7; first++)
            {
                for (int second = first + 1; second < 7; second++)
                {
                    // Cars overlap when they are closer than 160 units horizontally and 96
                    // vertically; crashed cars take no part.
                    if (carState[91 + first] < 5 && carState[91 + second] < 5 && abs(carState[35 + first] - carState[35 + second]) < 160
                            && abs(carState[42 + first] - carState[42 + second]) < 96)
                    {
                        carCollided[first] = true;
                        carCollided[second] = true;
                        int firstX = carState[35 + first];
                        int firstY = carState[42 + first];
                        int secondX = carState[35 + second];
                        int secondY = carState[42 + second];
                        // Both cars are pushed 16 units apart on each axis in every step they
                        // overlap.
                        if (firstX < secondX)
                        {
                            carState[35 + first] -= 16;
                            carState[35 + second] += 16;
                        }
                        else
                        {
                            carState[35 + first] += 16;
                            carState[35 + second] -= 16;
                        }
                        if (firstY < secondY)
                        {
                            carState[42 + first] -= 16;
                            carState[42 + second] += 16;
                        }
                        else
                        {
                            carState[42 + first] += 16;
                            carState[42 + second] -= 16;
                        }
                        // Speed exchange and the horn happen only on a new contact, when neither
                        // car touched anything in the previous frame; the flags roll over once per
                        // frame, below.
                        if (!carCollidedPrev[first] && !carCollidedPrev[second])
                        {
                            // The horn and vibration play only for contacts involving the player,
                            // at most once per 300 ms.
                            if ((first == 0 || second == 0) && gameTime - lastHornTime > 300)
                            {
                                lastHornTime = gameTime;
                                playSound(9, 128, 1);
                                vibrate(100);
                            }
                            int firstSpeedX = carState[21 + first];
                            int firstSpeedY = carState[28 + first];
                            int secondSpeedX = carState[21 + second];
                            int secondSpeedY = carState[28 + second];
                            // Each delta is twice the speed difference, scaled by a weight of 64
                            // plus the other car's power advantage, with a minimum of 8. Example:
                            // equal powers with speeds 1000 and 0 give the first car -2000, ending
                            // at -1000, while the second ends at 2000.
                            int firstDeltaX = (secondSpeedX << 1) - firstSpeedX - carState[21 + first];
                            int firstDeltaY = (secondSpeedY << 1) - firstSpeedY - carState[28 + first];
                            int secondDeltaX = (firstSpeedX << 1) - secondSpeedX - carState[21 + second];
                            int secondDeltaY = (firstSpeedY << 1) - secondSpeedY - carState[28 + second];
                            int secondWeight = carState[119 + first] - carState[119 + second];
                            int firstWeight = -secondWeight;
                            firstWeight += 64;
                            secondWeight += 64;
                            if (firstWeight < 8)
                            {
                                firstWeight = 8;
                            }
                            if (secondWeight < 8)
                            {
                                secondWeight = 8;
                            }
                            carState[21 + first] += firstDeltaX * firstWeight >> 6;
                            carState[28 + first] += firstDeltaY * firstWeight >> 6;
                            carState[21 + second] += secondDeltaX * secondWeight >> 6;
                            carState[28 + second] += secondDeltaY * secondWeight >> 6;
                        }
                    }
                }
            }
        }
        for (int car = 0; car < 7; car++)
        {
            // A car that passes x 34560 (135 tiles) takes the next finish place, counted from 1.
            if (carState[98 + car] == -1 && carState[35 + car] > 34560)
            {
                carState[98 + car] = finishCounter;
                finishCounter++;
                // In the world run, finishCounter reaches 3 when the second car finishes, which
                // clears the saved continue world; resetLevel stores it again when the next world
                // starts.
                if (sessionMode != 0 && finishCounter == 3)
                {
                    settings[12] = 0;
                }
            }
        }
        for (int car = 0; car < 7; car++)
        {
            carCollidedPrev[car] = carCollided[car];
            carCollided[car] = false;
            // Vertical speed counts half toward this combined speed.
            int speed = abs(carState[21 + car]) + abs(carState[28 + car] >> 1);
            // A crashed car first flies. Its lift follows t²/16384 - t/16 and its offsets follow
            // its speed until the lift passes 18; then the timer restarts, and 1000 ms later the
            // car is put back at its respawn point. Example: t = 1200 gives a lift of 87 - 75 =
            // 12.
            if (carState[91 + car] == 5)
            {
                int crashTime = playTicks - carState[56 + car];
                if (carState[14 + car] > 18)
                {
                    if (playTicks - carState[56 + car] > 1000)
                    {
                        carState[35 + car] = carState[77 + car];
                        carState[42 + car] = carState[84 + car];
                        carState[63 + car] = carState[35 + car] >> 8;
                        carState[70 + car] = carState[42 + car] >> 8;
                        carState[91 + car] = 4;
                        carState[21 + car] = 0;
                        carState[28 + car] = 0;
                    }
                }
                else
                {
                    carState[14 + car] = (crashTime * crashTime >> 14) - (crashTime >> 4);
                    carState[car] = carState[21 + car] * crashTime * 3 >> 16;
                    carState[7 + car] = carState[28 + car] * crashTime * 3 >> 16;
                    if (carState[14 + car] > 18)
                    {
                        carState[56 + car] = playTicks;
                    }
                }
            }
            else
            {
                carState[car] = 0;
                carState[7 + car] = 0;
                carState[14 + car] = 0;
                // A nearly stopped car shows state 0 for 1000 ms after it last drove, then state 3
                // until 1500 ms, then state 4.
                if (speed < 256)
                {
                    if (carState[91 + car] == 1 || carState[91 + car] == 2)
                    {
                        carState[56 + car] = playTicks;
                    }
                    if (playTicks - carState[56 + car] < 1000)
                    {
                        carState[91 + car] = 0;
                    }
                    else if (playTicks - carState[56 + car] < 1500)
                    {
                        carState[91 + car] = 3;
                    }
                    else
                    {
                        carState[91 + car] = 4;
                    }
                }
                else if (carState[91 + car] == 4)
                {
                    // Starting from state 4, the car passes through state 3 first.
                    carState[91 + car] = 3;
                }
                else if (speed >= 10000 && carState[21 + car] >= 0)
                {
                    // Fast forward motion (a speed of 10000 or more, with x speed not negative)
                    // uses state 2, and its animation runs on speed minus 5000; other motion uses
                    // state 1. Entering either state restarts the counter.
                    if (carState[91 + car] != 2)
                    {
                        carState[56 + car] = 0;
                    }
                    carState[91 + car] = 2;
                    speed -= 5000;
                }
                else
                {
                    if (carState[91 + car] != 1)
                    {
                        carState[56 + car] = 0;
                    }
                    carState[91 + car] = 1;
                }
                // The counter advances with distance. Example: speed 4096 over 30 ms adds 30 ×
                // 4096 × 3 >> 14 = 22.
                carState[56 + car] += frameDelta * speed * 3 >> 14;
            }
            // Past the map's right edge, the x position wraps to 0.
            if (carState[35 + car] > mapWidth << 8)
            {
                carState[35 + car] = 0;
            }
        }
    }

    /**
     * Orders carState[49..55] by vertical position, smallest first, using a selection sort, so
     * drawCars paints lower cars later, over the ones above.
     */
    public static void sortCars()
    {
        for (int i = 0; i < 7; i++)
        {
            carState[49 + i] = i;
        }
        for (int i = 0; i < 7; i++)
        {
            int minY = carState[42 + carState[49 + i]];
            int minIndex = i;
            for (int j = i + 1; j < 7; j++)
            {
                if (carState[42 + carState[49 + j]] < minY)
                {
                    minY = carState[42 + carState[49 + j]];
                    minIndex = j;
                }
            }

            if (minIndex != i)
            {
                int swap = carState[49 + i];
                carState[49 + i] = carState[49 + minIndex];
                carState[49 + minIndex] = swap;
            }
        }

    }

    public static void drawCars()
    {
        for (int order = 0; order < 7; order++)
        {
            int car = carState[49 + order];
            int frame = 0;
            // The frame depends on the state. States 0 and 5 use frame 0, and states 3 and 4 use
            // frames 1 and 2. States 1 and 2 cycle seven frames starting at 3 and at 10, offset by
            // car number. Example: counter 300 for car 2 in state 1 gives ((300 >> 7) + 2) % 7 + 3
            // = 7.
            switch (carState[91 + car])
            {
                case 0:
                    frame = 0;
                    break;
                case 1:
                    frame = ((carState[56 + car] >> 7) + car) % 7 + 3;
                    break;
                case 2:
                    frame = ((carState[56 + car] >> 7) + car) % 7 + 10;
                    break;
                case 3:
                    frame = 1;
                    break;
                case 4:
                    frame = 2;
                    break;
                case 5:
                    frame = 0;
                    break;
                default:
                    break;
            }

            // Same scale as drawMap: 256 units give 24 pixels; the y offset of 6 moves cars down
            // within their tile.
            int screenX = (carState[35 + car] - viewX) * 24 >> 8;
            int screenY = ((carState[42 + car] - viewY) * 24 >> 8) + 6;
            // iconIndices maps each frame to an icon, and iconPairs gives that icon's x and y
            // offsets.
            byte icon = iconIndices[frame];
            int pairIndex = icon * 2;
            byte offsetX = iconPairs[pairIndex];
            byte offsetY = iconPairs[pairIndex + 1];
            int driver = car;
            if (driver > 6)
            {
                driver = 6;
            }

            // A crashed car draws sprite 60 at ground level beneath its flying driver.
            if (carState[91 + car] == 5)
            {
                drawSprite(screenGraphics, screenX + (carState[car] * 24 >> 8), screenY - offsetY + 2 + (carState[7 + car] * 24 >> 8) + 23, 33, 60, 0);
            }

            // Other cars with power of 95 or more use body sprites 58 and 59 with fixed offsets.
            if (carState[119 + driver] >= 95 && driver != 0)
            {
                int bodyOffset = 13;
                offsetY = 21;
                drawSprite(screenGraphics, screenX - bodyOffset, screenY, 36, 58 + icon % 2, 0);
            }
            else
            {
                drawSprite(screenGraphics, screenX - offsetX, screenY, 36, 40 + icon, 0);
            }

            // While a crashed driver waits to respawn, sprite 15 replaces the driver.
            if (carState[14 + car] > 18)
            {
                driver = 7;
            }
            drawSprite(screenGraphics, screenX + (carState[car] * 24 >> 8), screenY - offsetY + 2 + (carState[7 + car] * 24 >> 8) + carState[14 + car], 33, 8 + driver, 0);
            // Sprite 57 marks selectedCarIdx, the overall leader after updateRanks; startLevel
            // sets it to -1.
            if (driver == selectedCarIdx)
            {
                drawSprite(screenGraphics, screenX + (carState[car] * 24 >> 8), screenY - offsetY + 2 + (carState[7 + car] * 24 >> 8) + carState[14 + car] - 26 - 2, 33, 57, 0);
            }
        }

    }

    /**
     * Counts the 29-pixel rows that fit above the bottom labels and scrolls so the player's row is
     * the last visible one. Example: a 12-pixel font fits 2 rows, and the player in fifth place
     * gives listScroll 4 - 2 + 1 = 3.
     */
    public static void computeListScroll(int listMode)
    {
        int rowY = 36;
        int rows = 0;
        while (rowY < 127 - fontSmall.getHeight() - 26)
        {
            rowY += 29;
            rows++;
        }
        int playerRow = 0;
        for (int row = 0; row < 7; row++)
        {
            int car;
            if (listMode == 0)
            {
                car = roundRanking[row];
            }
            else
            {
                car = sortedCars[row];
            }
            if (car == 0)
            {
                playerRow = row;
            }
        }

        visibleListRows = rows;
        listScroll = playerRow - visibleListRows + 1;
        if (listScroll < 0)
        {
            listScroll = 0;
        }
    }

    /**
     * Keeps listScroll between 0 and the last scroll position that still fills the rows.
     */
    public static void scrollList(int delta)
    {
        listScroll += delta;
        if (listScroll < 0)
        {
            listScroll = 0;
        }
        if (listScroll >= 7 - visibleListRows)
        {
            listScroll = 7 - visibleListRows;
        }
    }

    /**
     * Blends each 8-bit channel as (from × (256 - amount) + to × amount) >> 8. Example: amount 128
     * gives the midpoint, and amount 0 gives fromColor.
     */
    public static int blendColor(int fromColor, int toColor, int amount)
    {
        int inverse = 256 - amount;
        return ((fromColor & 255) * inverse + (toColor & 255) * amount >> 8) + (((fromColor >> 8 & 255) * inverse + (toColor >> 8 & 255) * amount >> 8) << 8) + (((fromColor >> 16 & 255) * inverse + (toColor >> 16 & 255) * amount >> 8) << 16);
    }

    /**
     * Fills the screen with 15 gradient bands and draws three lines at y 25, 28 and 31.
     * listHeaderMode switches to the lighter colour set for one call only and is cleared at the
     * end.
     */
    public static void drawBackgroundGrid()
    {
        int topColor = 1079247;
        int bottomColor = 9568;
        if (listHeaderMode)
        {
            topColor = 11586268;
            bottomColor = 5267312;
        }
        for (int band = 0; band < 15; band++)
        {
            int bandTop = band * 128 >> 4;
            int bandBottom = (band + 1) * 128 >> 4;
            int bandColor = blendColor(topColor, bottomColor, band << 4);
            screenGraphics.setColor(bandColor);
            screenGraphics.fillRect(0, bandTop, 128, bandBottom);
        }

        int lineY = 25;
        if (listHeaderMode)
        {
            screenGraphics.setColor(16777215);
        }
        else
        {
            screenGraphics.setColor(37119);
        }
        for (int line = 0; line < 3; line++)
        {
            screenGraphics.fillRect(0, lineY, 128, 1);
            lineY += 3;
        }

        listHeaderMode = false;
    }

    /**
     * listMode 0 shows the current round, ranked by roundRanking, with that round's points;
     * listMode 1 shows totals ranked by sortedCars. Rows are 29 pixels tall from y 36, starting at
     * listScroll.
     */
    public static void drawListScreen(int listMode)
    {
        if (listMode == 1)
        {
            listHeaderMode = true;
        }
        drawBackgroundGrid();
        screenGraphics.setColor(0);
        String panelTitle;
        if (listMode == 1)
        {
            panelTitle = texts[47 + levelIndex];
        }
        else
        {
            panelTitle = texts[94 + worldIndex % 9];
        }
        drawText(screenGraphics, 1, panelTitle, 64, 8, 17);
        int row = listScroll;
        int rowY = 36;
        int textHeight = fontSmall.getHeight();
        if (listMode == 1 && row == 0)
        {
            // In the totals list, sprite 57 marks first place, the same sprite drawCars shows over
            // the leader.
            drawSprite(screenGraphics, 23, rowY - 3, 33, 57, 0);
        }
        while (rowY < 127 - fontSmall.getHeight() - 26 && row < 7)
        {
            int car;
            if (listMode == 0)
            {
                car = roundRanking[row];
            }
            else
            {
                car = sortedCars[row];
            }
            String placeText = new StringBuffer().append(row + 1).append('.').toString();
            int textY = rowY + 26 - fontSmall.getHeight();
            // The player's row is highlighted while blinkOn is set.
            if (car == 0 && blinkOn)
            {
                screenGraphics.setColor(14737632);
                screenGraphics.fillRect(0, rowY - 1, 128, 29);
            }
            drawOutlinedText(screenGraphics, 0, placeText, 0, 6336767, 2, textY, 20);
            drawSprite(screenGraphics, 15, rowY, 20, 8 + car, 0);
            int nameColor = 6336767;
            if (listMode == 1)
            {
                nameColor = 16777215;
            }
            drawOutlinedText(screenGraphics, 0, texts[57 + car], 0, nameColor, 36, textY, 20);
            int pointsX = 128 - textHeight;
            int points;
            if (listMode == 0)
            {
                points = racePoints[roundIndex * 7 + car];
            }
            else
            {
                // Totals are stored after the three rounds, at index 21.
                points = racePoints[21 + car];
            }
            String pointsText = new StringBuffer().append(points).toString();
            drawOutlinedText(screenGraphics, 0, pointsText, 0, 16777215, pointsX, textY, 17);
            row++;
            rowY += 29;
            screenGraphics.setColor(37119);
            if (listMode == 1)
            {
                screenGraphics.setColor(14737632);
            }
            screenGraphics.fillRect(0, rowY - 2, 128, 1);
        }
        boolean upArrow = false;
        boolean downArrow = false;
        if (listScroll > 0)
        {
            upArrow = true;
        }
        if (listScroll < 7 - visibleListRows)
        {
            downArrow = true;
        }
        drawScrollArrows(upArrow, downArrow);
    }

    /**
     * Draws nine points in three groups of three, one group per championship, with lines joining
     * the points inside each group. group is drawn highlighted; level is a world index, and
     * progress is its distance from the group's first world. Point sprites are 2 plus a state: 1
     * for points in the group, 2 for the current world on a group's first race, 4 for group points
     * whose previous championship is not completed.
     */
    public static void drawGridScreen(int group, int level)
    {
        drawBackgroundGrid();
        int originX = 14;
        int originY = 37;
        drawSprite(screenGraphics, originX, originY, 20, 1, 0);
        int prevX = 0;
        int prevY = 0;
        int progress = level - group * 3;
        for (int point = 0; point < 9; point++)
        {
            int pointX = gridPoints[point * 2] + originX;
            int pointY = gridPoints[point * 2 + 1] + originY;
            if (point < group * 3 + 3 && point >= group * 3)
            {
                screenGraphics.setColor(65535);
            }
            else
            {
                screenGraphics.setColor(6710920);
            }
            if (point % 3 != 0)
            {
                screenGraphics.drawLine(pointX, pointY, prevX, prevY);
            }
            prevX = pointX;
            prevY = pointY;
        }

        for (int point = 0; point < 9; point++)
        {
            int pointState = 0;
            short pointX = gridPoints[point * 2];
            short pointY = gridPoints[point * 2 + 1];
            if (point < group * 3 + 3 && point >= group * 3)
            {
                pointState = 1;
            }
            if (level == point && progress == 0)
            {
                pointState = 2;
            }
            if (group > 0 && settings[1 + group - 1 + 4] == 0 && pointState == 1)
            {
                pointState = 4;
            }
            drawSprite(screenGraphics, originX + pointX, originY + pointY, 3, 2 + pointState, 0);
        }

        if (progress > 0)
        {
            if (level != markerLevel)
            {
                markerStartTime = gameTime;
            }
            int moveTime = gameTime - markerStartTime;
            int markerFrame = (gameTime >> 8) % 2;
            if (moveTime > 2048)
            {
                moveTime = 2048;
                markerFrame = 0;
            }
            int remaining = 2048 - moveTime;
            int markerX = gridPoints[level * 2] * moveTime + gridPoints[level * 2 - 2] * remaining >> 11;
            int markerY = gridPoints[level * 2 + 1] * moveTime + gridPoints[level * 2 - 1] * remaining >> 11;
            drawSprite(screenGraphics, originX + markerX, originY + markerY, 3, 4 + markerFrame, 0);
            markerLevel = level;
        }
        else
        {
            markerLevel = -1;
        }
    }

    public static int defaultScore(int scoreSlot, int row)
    {
        return 10000 - 1000 * row;
    }

    public static String defaultName(int scoreSlot, int row)
    {
        if (row < 7)
        {
            return texts[63 - row];
        }
        return texts[54 + row - 7];
    }

    public static int defaultRank(int scoreSlot, int row)
    {
        return -1;
    }

    public static void setLevelInfo(int mode, int level)
    {
        sessionMode = mode;
        levelIndex = level;
    }

    public static void setSkill(int skill)
    {
        playerSkill = skill;
    }

    public static void loadGridData()
    {
        carStartX = loadShorts(0, 0, 20, null);
        carStartY = loadShorts(0, 20, 20, null);
        gridPoints = loadShorts(0, 91, 36, null);
        iconIndices = loadBytes(0, 40, 17, null);
        iconPairs = loadBytes(0, 57, 34, null);
    }

    public static void startLevel()
    {
        startSeconds = nowSeconds();
        raceExitRequested = false;
        loadSoundGroup(1);
        loadSpriteGroup(4);
        loadSpriteGroup(3);
        loadTextGroup(2);
        for (int i = 0; i < racePoints.length; i++)
        {
            finishPlaces[i] = 0;
            racePoints[i] = 0;
        }

        selectedCarIdx = -1;
        if (sessionMode == 0)
        {
            dirtyScreen = true;
            difficulty = levelIndex + 1;
            roundIndex = 0;
            worldIndex = levelIndex * 3;
            resetLevel();
        }
        else
        {
            if (levelIndex != 0)
            {
                startSeconds = settings[14];
            }
            settings[14] = startSeconds;
            worldIndex = levelIndex;
            difficulty = (1 + worldIndex / 9) % 3;
            difficulty++;
            levelIndex = 0;
            resetLevel();
            showMessage(texts[80], true, -1, 2);
        }
        System.gc();
    }

    public static void resetLevel()
    {
        loadLevel();
        initCars();
        clearKeyQueue();
        steerSmoothX = 0;
        steerSmoothY = 0;
        prevPosition = 6;
        finishCounter = 1;
        lastStage = -1;
        if (sessionMode == 0)
        {
            playSound(8, 128, 1);
            gameStage = 1;
            raceOnHold = true;
        }
        else
        {
            gameStage = 2;
            raceOnHold = false;
            settings[12] = worldIndex + 1;
        }
        saveSettings();
        levelStartTime = playTicks;
        sortCars();
        messageTimeout = -1;
        messageShown = false;
    }

    public static void requestExit()
    {
        raceExitRequested = true;
    }

    public static void unloadAll()
    {
        unloadSoundGroup(1);
        unloadSpriteGroup(4);
        unloadSpriteGroup(3);
        unloadSpriteGroup(7);
        unloadSpriteGroup(5);
        unloadSpriteGroup(2);
        clearTextGroup(2);
    }

    public static void handleRaceKey(int key)
    {
        if (messageBlocking)
        {
            if (inKeySet(key, keysOk))
            {
                advanceMessage();
            }
            return;
        }

        if (gameStage == 1)
        {
            if (inKeySet(key, keysOk))
            {
                messageAction = 2;
                advanceMessage();
            }
            return;
        }

        if (gameStage == 5 || gameStage == 6)
        {
            if (inKeySet(key, keysPrev))
            {
                scrollList(-1);
            }
            if (inKeySet(key, keysNext))
            {
                scrollList(1);
            }
        }
        if (gameStage == 5)
        {
            if (inKeySet(key, keysOk))
            {
                messageAction = 5;
                advanceMessage();
            }
            return;
        }
        if (gameStage == 6)
        {
            if (inKeySet(key, keysOk))
            {
                if (roundIndex < 2)
                {
                    messageAction = 1;
                }
                else
                {
                    messageAction = 3;
                }
                advanceMessage();
            }
            return;
        }
        if (inKeySet(key, keysBack))
        {
            exitGame();
        }
    }

    public static void handleRaceRelease(int key)
    {
    }

    /**
     * Lays the text out for the bold font in a 96×104 box. The box height fits the visible lines
     * plus 8 pixels of padding and sits 4 pixels above y = 120. A blocking message also pauses the
     * race through raceOnHold.
     */
    public static void showMessage(String msgText, boolean holdMode, int timeout, int action)
    {
        layoutText(1, msgText, 96, 104);
        messageShown = true;
        messageBlocking = holdMode;
        messagePage = 0;
        messageTimeout = timeout;
        messageAction = action;
        int visibleLines = linesPerPage;
        if (lineCount < visibleLines)
        {
            visibleLines = lineCount;
        }
        messageHeight = fontBold.getHeight() * visibleLines + 8;
        messageY = 120 - messageHeight - 4;
        if (pageCount == 1)
        {
        }
        if (messageBlocking)
        {
            raceOnHold = true;
            clearKeyQueue();
        }

        messageStartTime = gameTime;
    }

    public static void updateRanks()
    {
        for (int car = 0; car < 7; car++)
        {
            if (carState[98 + car] == -1)
            {
                int lastFinished = 0;
                int carsAhead = 0;
                int carX = carState[35 + car];
                for (int other = 0; other < 7; other++)
                {
                    int otherPlace = carState[98 + other];
                    if (otherPlace > lastFinished)
                    {
                        lastFinished = otherPlace;
                    }
                    if (otherPlace == -1 && carState[35 + other] > carX)
                    {
                        carsAhead++;
                    }
                }

                carState[21 + car] = lastFinished + 1 + carsAhead;
            }
        }

        for (int car = 0; car < 7; car++)
        {
            int place = carState[98 + car];
            if (place == -1)
            {
                place = carState[21 + car];
            }
            finishPlaces[roundIndex * 7 + car] = place;
            int points = (7 - place) * (playerSkill + 1);
            racePoints[roundIndex * 7 + car] = points;
            roundRanking[place - 1] = car;
        }

        for (int car = 0; car < 7; car++)
        {
            int total = 0;
            for (int round = 0; round <= roundIndex; round++)
            {
                total += racePoints[round * 7 + car];
            }

            racePoints[21 + car] = total;
            finishPlaces[21 + car] = -1;
        }

        for (int place = 0; place < 7; place++)
        {
            int bestPoints = -1;
            int bestCar = -1;
            for (int car = 0; car < 7; car++)
            {
                if (finishPlaces[21 + car] == -1)
                {
                    int points = racePoints[21 + car];
                    if (points > bestPoints)
                    {
                        bestPoints = points;
                        bestCar = car;
                    }
                }
            }

            finishPlaces[21 + bestCar] = place + 1;
            sortedCars[place] = bestCar;
        }

        selectedCarIdx = sortedCars[0];
    }

    public static void advanceMessage()
    {
        dirtyScreen = true;
        if (messageBlocking)
        {
            messagePage++;
            messageStartTime = gameTime;
            if (messagePage < pageCount)
            {
                return;
            }
            messageBlocking = false;
            raceOnHold = false;
        }
        messageShown = false;
        switch (messageAction)
        {
            case 1:
                worldIndex++;
                if (sessionMode == 0)
                {
                    roundIndex++;
                }
                else if (worldIndex % 9 == 0)
                {
                    difficulty++;
                    if (difficulty > 3)
                    {
                        difficulty = 1;
                    }
                }
                resetLevel();
                break;
            case 2:
                raceOnHold = false;
                gameStage = 2;
                break;
            case 3:
                raceOnHold = false;
                setPendingSelection(9);
                raceExitRequested = true;
                break;
            case 4:
                gameStage = 5;
                raceOnHold = true;
                computeListScroll(0);
                break;
            case 5:
                gameStage = 6;
                raceOnHold = true;
                computeListScroll(1);
                break;
            case 6:
                raceOnHold = false;
                setPendingSelection(5);
                raceExitRequested = true;
                break;
            default:
                break;
        }
    }

    public static void drawMessageBox()
    {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(8, messageY, 112, messageHeight);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(8, messageY, 112, messageHeight);
        drawTextLines(screenGraphics, 1, 16, messageY + 4, messagePage * linesPerPage);
    }

    public static String rankLabel(int place)
    {
        switch (place)
        {
            case 1:
                return texts[76];
            case 2:
                return texts[77];
            case 3:
                return texts[78];
            default:
                return texts[79];
        }
    }

    /**
     * Returns false when leaving the race was requested, which makes run() unload the race and go
     * back to the menus.
     */
    public static boolean updateGame()
    {
        waitingForKey = false;
        if (raceExitRequested)
        {
            refreshCommandStates();
            return false;
        }

        if (gameStage == 1)
        {
            waitingForKey = true;
        }
        else if (raceOnHold)
        {
            waitingForKey = true;
        }

        renderRequested = true;
        // Timed messages advance on their own; blocking ones wait for keysOk in handleRaceKey.
        if (messageShown && messageTimeout != -1 && gameTime - messageStartTime > messageTimeout)
        {
            advanceMessage();
        }

        if (raceOnHold)
        {
            return true;
        }
        if (lastStage != gameStage)
        {
            stageStartPlay = playTicks;
            lastStage = gameStage;
        }

        switch (gameStage)
        {
            case 2:
                if (playTicks - stageStartPlay > 4000)
                {
                    gameStage = 3;
                }
                break;
            case 3:
                updateCars();
                sortCars();
                if (carState[98] != -1)
                {
                    if (sessionMode == 0)
                    {
                        updateRanks();
                        if (carState[98] == 1)
                        {
                            playSound(13, 128, 1);
                        }
                        else
                        {
                            playSound(7, 128, 1);
                        }
                        gameStage = 4;
                        int totalPlace = finishPlaces[21];
                        int totalPoints = racePoints[21];
                        int wonRace = 0;
                        if (carState[98] == 1)
                        {
                            wonRace = 1;
                        }
                        int wonCup = 0;
                        if (totalPlace == 1)
                        {
                            wonCup = 1;
                        }
                        String[] placeholderValues = new String[3];
                        placeholderValues[0] = new StringBuffer().append(carState[98]).append(rankLabel(carState[98])).toString();
                        placeholderValues[1] = new StringBuffer().append(totalPlace).append(rankLabel(totalPlace)).toString();
                        placeholderValues[2] = new StringBuffer().append(totalPoints).toString();
                        String messageText;
                        if (roundIndex < 2)
                        {
                            messageText = texts[83 + wonRace];
                        }
                        else
                        {
                            int wasCompleted = settings[1 + levelIndex + 4];
                            if (totalPlace == 1)
                            {
                                if (levelIndex < 2)
                                {
                                    settings[13] = levelIndex + 1;
                                }
                                settings[1 + levelIndex + 4] = 1;
                            }
                            if (settings[4 + levelIndex + 4] < totalPoints)
                            {
                                settings[4 + levelIndex + 4] = totalPoints;
                            }
                            saveSettings();
                            refreshCommandStates();
                            if (wonCup == 0)
                            {
                                messageText = texts[85 + wonRace];
                            }
                            else
                            {
                                messageText = texts[87 + levelIndex + wasCompleted * 3];
                            }
                        }
                        showMessage(fillPlaceholders(messageText, placeholderValues), true, -1, 4);
                        break;
                    }
                    int score = (worldIndex + 1) * 1000 - carState[98] * 100 + nextRandom() % 100;
                    gameStage = 4;
                    String[] placeholderValues = new String[3];
                    placeholderValues[0] = new StringBuffer().append(worldIndex + 1).toString();
                    placeholderValues[1] = new StringBuffer().append(carState[98]).append(rankLabel(carState[98])).toString();
                    placeholderValues[2] = new StringBuffer().append(score).toString();
                    insertHighScore(0, null, score, 0, startSeconds, null);
                    if (carState[98] <= 3)
                    {
                        showMessage(fillPlaceholders(texts[81], placeholderValues), true, -1, 1);
                        break;
                    }
                    showMessage(fillPlaceholders(texts[82], placeholderValues), true, -1, 6);
                }
                break;
            default:
                break;
        }
        viewX = carState[35] - 192 + carState[0] + steerSmoothX;
        viewY = carState[42] + carState[7] - 885 + steerSmoothY;
        int timeBand = (playTicks - levelStartTime) / 1000;
        if (lastTimeBand != timeBand && timeBand < 5)
        {
            if (timeBand == 0)
            {
                showMessage(texts[73], false, 1000, 0);
                stopAllSounds();
                playSound(6, 128, 1);
            }
            else if (timeBand == 2)
            {
                showMessage(texts[74], false, 1000, 0);
                playSound(6, 128, 1);
            }
            else if (timeBand == 4)
            {
                showMessage(texts[75], false, 1000, 0);
                playSound(10, 128, 1);
            }
        }
        lastTimeBand = timeBand;
        return true;
    }

    public static void drawScreen()
    {
        if (gameStage == 1)
        {
            drawGridScreen(levelIndex, worldIndex);
            screenGraphics.setColor(0);
            drawText(screenGraphics, 1, texts[47 + levelIndex], 64, 8, 17);
            screenGraphics.setColor(6336767);
            drawText(screenGraphics, 1, texts[103 + worldIndex % 9], 64, 128 - fontBold.getHeight(), 17);
            drawText(screenGraphics, 1, texts[94 + worldIndex % 9], 64, 128 - fontBold.getHeight() * 2, 17);
        }
        else if (gameStage != 5 && gameStage != 6)
        {
            setClipRect(screenGraphics, 0, 0, 128, 128);
            drawMap();
            drawCars();
            setClipRect(screenGraphics, 0, 0, 128, 128);
            screenGraphics.setColor(16777215);
            int position = 0;
            int playerX = carState[35];
            if (carState[98] == -1)
            {
                for (int car = 1; car < 7; car++)
                {
                    if (carState[98 + car] != -1 || carState[35 + car] > playerX)
                    {
                        position++;
                    }
                }
            }
            else
            {
                position = carState[98] - 1;
            }
            if (position > prevPosition)
            {
                playSound(12, 128, 1);
            }
            if (position < prevPosition)
            {
                playSound(11, 128, 1);
            }
            prevPosition = position;
            screenGraphics.setColor(0);
            drawText(screenGraphics, 2, new StringBuffer().append(position + 1).toString(), 123, 127, 40);
            screenGraphics.setColor(16777215);
            drawText(screenGraphics, 2, new StringBuffer().append(position + 1).toString(), 124, 126, 40);
            if (messageShown)
            {
                drawMessageBox();
            }
        }
        else
        {
            drawListScreen(gameStage - 5);
        }

        if (waitingForKey && blinkOn)
        {
            drawSprite(screenGraphics, 128, 128, 40, 7, 0);
        }
        dirtyScreen = false;
    }

    public static void updateLoadingScreen(int state, int slotId)
    {
        if (loadingFrameTime > gameTime)
        {
            loadingFrameTime = -65536;
        }
        if (hintChangeTime > gameTime)
        {
            hintChangeTime = -65536;
        }
        if (gameTime - loadingFrameTime > 200)
        {
            if (showHint && (gameTime - hintChangeTime > 1200 + 700 * hintStep || maxScrollLines != 65536))
            {
                hintLine += hintStep;
                if (maxScrollLines != 65536)
                {
                    hintLine = lineCount;
                }
                // settings[11] cycles through 1..8 and selects both the hint text (texts[65..72])
                // and the name and driver sprite shown in drawLoadingScreen.
                if (settings[11] == -1 || hintLine >= lineCount)
                {
                    settings[11]++;
                    if (settings[11] >= 9)
                    {
                        settings[11] = 1;
                    }
                    hintLine = 0;
                    layoutText(0, texts[65 + settings[11] - 1], 120, 128 - (36 + fontSmall.getHeight() + 26 + 8));
                    // marks the laid-out text as the loading hint
                    maxScrollLines = 65536;
                    hintStep = linesPerPage;
                }
                hintChangeTime = gameTime;
            }
            showLoadingFrame();
            loadingFrameTime = gameTime;
        }
    }

    public static void drawLoadingScreen()
    {
        int animationStep = gameTime >> 6;
        drawBackgroundGrid();
        screenGraphics.setColor(37119);
        for (int x = animationStep % 16 - 8; x < 128; x += 16)
        {
            screenGraphics.fillRect(x, 8 + ((fontBold.getHeight() >> 1) - 4), 8, 8);
        }
        screenGraphics.setColor(0);
        drawText(screenGraphics, 1, texts[50], 64, 8, 17);
        screenGraphics.setColor(6336767);
        if (showHint && maxScrollLines == 65536)
        {
            int hintY = 36;
            drawText(screenGraphics, 0, texts[57 + settings[11] - 1], 64, hintY, 17);
            int spriteY = hintY + fontSmall.getHeight();
            drawSprite(screenGraphics, 64, spriteY, 17, 8 + settings[11] - 1, 0);
            drawTextLines(screenGraphics, 0, 4, 36 + fontSmall.getHeight() + 26 + 8, hintLine);
        }
    }

    public GameCanvas(GameOwner gameOwner)
    {
        owner = gameOwner;
        instance = this;
        gameThread = new Thread(this);
    }

    public static short[] frameCounts = {
            1, 15, 24, 17, 4, 24, 7, 24
    };
    public static short[] spriteStart = new short[8];

    static
    {
        spriteStart[1] = 1;
        spriteStart[2] = (short) (15 + spriteStart[1]);
        spriteStart[3] = (short) (24 + spriteStart[2]);
        spriteStart[4] = (short) (17 + spriteStart[3]);
        spriteStart[5] = (short) (4 + spriteStart[4]);
        spriteStart[6] = (short) (24 + spriteStart[5]);
        spriteStart[7] = (short) (7 + spriteStart[6]);
    }

    public static int[] keysPrev = {
            19, 70
    };
    public static int[] keysNext = {
            18, 76
    };
    public static int[] keysFire = {
            14, 10, 15, 73
    };
    public static int[] keysBack = {
            14, 13
    };
    public static int[] keysOk = {
            73, 14, 10, 13, 15
    };
    public static int[] keysEast = {
            16, 74
    };
    public static int[] keysWest = {
            17, 72
    };
    public static int[] keysNorth = {
            19, 70
    };
    public static int[] keysSouth = {
            18, 76
    };
    public static int[] settings = new int[15];
    public static long lastTickMillis;
    public static DataInputStream currentStream;
    public static boolean lightsAvailable = true;
    public static long lastLightsUpdate = 0;
    public static int[] levelDurations = {
            20, 20, 17, 34, 36, 2800, 2800, 2800, 2800, 2800,
            2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800, 2800,
            2800, 2800, 2800
    };
    private static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontTiny = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lastFontKey = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastGraphics = null;

    public static short[][] palettes;
    private static boolean palettesLoaded = false;

    public static int[] rotationAngles = new int[8];

    static
    {
        rotationAngles[1] = 270;
        rotationAngles[2] = 180;
        rotationAngles[3] = 90;
        rotationAngles[4] = 8192;
        rotationAngles[5] = 16384;
        rotationAngles[6] = 8462;
        rotationAngles[7] = 16654;
    }

    public static short[][] spriteBitmaps = new short[116][];
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 128;
    private static int clipHeight = 128;
    public static int[] highScoreValues;
    public static String[] highScoreNames;
    public static int highScoreSlot = -1;
    private static int[] soundLengths = new int[15];

    static
    {
        soundLengths[4] = 126;
        soundLengths[5] = 30;
        soundLengths[6] = 17;
        soundLengths[7] = 53;
        soundLengths[8] = 110;
        soundLengths[9] = 19;
        soundLengths[10] = 17;
        soundLengths[11] = 16;
        soundLengths[12] = 18;
        soundLengths[13] = 55;
        soundLengths[14] = 65;
    }

    /**
     * Each sound's start offset in resource "s"; soundLengths holds each length. Example: sound 5
     * starts at 126, right after sound 4's 126 bytes.
     */
    private static int[] soundStartOffsets = new int[15];

    static
    {
        soundStartOffsets[5] = 126;
        soundStartOffsets[6] = 156;
        soundStartOffsets[7] = 173;
        soundStartOffsets[8] = 226;
        soundStartOffsets[9] = 336;
        soundStartOffsets[10] = 355;
        soundStartOffsets[11] = 372;
        soundStartOffsets[12] = 388;
        soundStartOffsets[13] = 406;
        soundStartOffsets[14] = 461;
    }

    private static int[] soundKinds = new int[15];

    static
    {
        soundKinds[4] = 2;
        soundKinds[5] = 2;
        soundKinds[6] = 2;
        soundKinds[7] = 2;
        soundKinds[8] = 2;
        soundKinds[9] = 2;
        soundKinds[10] = 2;
        soundKinds[11] = 2;
        soundKinds[12] = 2;
        soundKinds[13] = 2;
        soundKinds[14] = 2;
    }

    private static int[] soundIds = new int[11 + 4];

    static
    {
        soundIds[5] = 1;
        soundIds[6] = 2;
        soundIds[7] = 3;
        soundIds[8] = 4;
        soundIds[9] = 5;
        soundIds[10] = 6;
        soundIds[11] = 7;
        soundIds[12] = 8;
        soundIds[13] = 9;
        soundIds[14] = 10;
    }

    private static int[] soundGroupCounts = {
            6, 9
    };
    private static int[] soundGroupStart = new int[2];

    static
    {
        soundGroupStart[1] = 6;
    }

    private static boolean[] soundGroupLoaded;
    private static Sound[] sounds;
    private static int playingSound;
    private static boolean soundsReady = false;
    public static String[] texts = new String[117];

    private static short[] textGroupStart = new short[2 + 3];

    static
    {
        textGroupStart[1] = 24;
        textGroupStart[2] = 73;
        textGroupStart[3] = 112;
        textGroupStart[4] = 117;
    }

    private static short[] textGroupOffset = new short[2 + 2];

    static
    {
        textGroupOffset[1] = 2066;
        textGroupOffset[2] = 3195;
        textGroupOffset[3] = 4950;
    }

    private static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[80];
    public static boolean[] keyPressedFlags = new boolean[20];
    public static int keyQueueCount = 0;
    public static boolean inputDirty;
    public static DirectGraphics directGraphics;
    public static Graphics screenGraphics;
    private static boolean needsRepaint = false;
    private static boolean frameReady;
    public static int frameIndex;
    public static int gameTime;
    public static int playTicks;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int blinkStart;
    public static boolean raceOnHold;
    private static int frameTime;
    private static int lastGameTime;
    private static int timingSamples;
    private static int averageFrameTime;

    private static int startMillis;
    private static int[] frameHistory = new int[4];
    private static boolean raceInProgress;
    private static boolean inGameplay;
    private static boolean drawingLoadingFrame;
    public static boolean renderRequested;
    public static boolean dirtyScreen;
    public static GameOwner owner;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int[] mainMenuCommands = new int[68];

    static
    {
        mainMenuCommands[1] = 2 + 1;
        mainMenuCommands[2] = 1 + 1;
        mainMenuCommands[3] = 43;
        mainMenuCommands[4] = 1;
        mainMenuCommands[5] = 1 + 2;
        mainMenuCommands[7] = 2 + 1;
        mainMenuCommands[8] = 1 + 1;
        mainMenuCommands[9] = 0x10001;
        mainMenuCommands[11] = 37;
        mainMenuCommands[12] = 1 + 2;
        mainMenuCommands[13] = 5 << 16 | 1;
        mainMenuCommands[15] = 1 + 3;
        mainMenuCommands[16] = 1 + 3;
        mainMenuCommands[17] = 1 << 16 | 2;
        mainMenuCommands[19] = 38;
        mainMenuCommands[20] = 1 + 4;
        mainMenuCommands[21] = 3 << 16 | 1;
        mainMenuCommands[23] = 1 + 4;
        mainMenuCommands[24] = 1 + 5;
        mainMenuCommands[25] = 4 << 16 | 1;
        mainMenuCommands[27] = 1 + 5;
        mainMenuCommands[28] = 1 + 6;
        mainMenuCommands[29] = 1 + 3;
        mainMenuCommands[31] = 44;
        mainMenuCommands[32] = 1 + 7;
        mainMenuCommands[33] = 1 << 16 | 2;
        mainMenuCommands[35] = 112;
        mainMenuCommands[36] = 1 + 8;
        mainMenuCommands[37] = 1 << 16 | 4;
        mainMenuCommands[39] = 45;
        mainMenuCommands[40] = 1 + 9;
        mainMenuCommands[41] = 2 << 16 | 4;
        mainMenuCommands[43] = 46;
        mainMenuCommands[44] = 1 + 10;
        mainMenuCommands[45] = 2;
        mainMenuCommands[47] = 40;
        mainMenuCommands[48] = 1 + 11;
        mainMenuCommands[49] = 1 << 16 | 3;
        mainMenuCommands[51] = 41;
        mainMenuCommands[52] = 1 + 12;
        mainMenuCommands[53] = 2;
        mainMenuCommands[55] = 31;
        mainMenuCommands[56] = 1 + 15;
        mainMenuCommands[57] = 1 << 16 | 2;
        mainMenuCommands[59] = 8;
        mainMenuCommands[60] = 1 + 13;
        mainMenuCommands[61] = 1 + 1;
        mainMenuCommands[63] = -0x00001;
        mainMenuCommands[64] = 1 + 14;
        mainMenuCommands[65] = 1 + 1;
        mainMenuCommands[67] = -0x00001;
    }

    public static int[] mainMenuRecords = new int[5 * (7 + 1)];

    static
    {
        mainMenuRecords[2] = 7;
        mainMenuRecords[3] = 6;
        mainMenuRecords[4] = 2;
        mainMenuRecords[6] = 1;
        mainMenuRecords[7] = 3;
        mainMenuRecords[8] = 2;
        mainMenuRecords[9] = 6;
        mainMenuRecords[10] = 5;
        mainMenuRecords[11] = 1;
        mainMenuRecords[13] = 37;
        mainMenuRecords[14] = 4;
        mainMenuRecords[15] = 2;
        mainMenuRecords[16] = 7;
        mainMenuRecords[17] = 9;
        mainMenuRecords[18] = 10;
        mainMenuRecords[19] = 4;
        mainMenuRecords[20] = 2;
        mainMenuRecords[22] = 42;
        mainMenuRecords[23] = 3;
        mainMenuRecords[24] = 2;
        mainMenuRecords[25] = 11;
        mainMenuRecords[26] = 2;
        mainMenuRecords[27] = 12;
        mainMenuRecords[28] = 3;
        mainMenuRecords[29] = 1;
        mainMenuRecords[30] = 5;
        mainMenuRecords[31] = 1;
        mainMenuRecords[32] = 4;
        mainMenuRecords[33] = 1;
        mainMenuRecords[34] = 6;
        mainMenuRecords[35] = 65537;
        mainMenuRecords[36] = 5;
        mainMenuRecords[37] = 1;
        mainMenuRecords[38] = 4;
        mainMenuRecords[39] = 2;
    }

    private static boolean returnPending;
    private static boolean inTitleScreen;
    private static boolean pendingDialog;
    private static boolean titleMusicStarted = false;
    private static boolean menuBuilt = false;
    public static int dialogCommand;
    public static String dialogText;
    public static int[] commandTable = new int[84];
    public static int[][] menuTable = new int[23][];
    public static int[] menuStack = new int[5];
    public static int[] menuCursorStack = new int[5];
    public static int menuDepth;
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuKind;
    public static int menuHeaderIdx;
    public static int menuScroll;
    public static String helpText;
    public static int[] visibleItems = new int[8];
    public static int pendingSelection;
    public static int pendingMenuIdx;
    public static int textScroll;
    public static int visibleRows;
    public static int cursorY;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScrollLines;
    public static int[] lineFlags = new int[90 + 10];
    public static String[] lineTexts = new String[90 + 10];
    public static String[] lineSubtexts = new String[90 + 10];
    private static int lineWidth;

    public static int[] initCommands = new int[4 * 10];

    static
    {
        initCommands[0] = 17;
        initCommands[1] = 393217;
        initCommands[3] = 17;
        initCommands[4] = 18;
        initCommands[5] = 589825;
        initCommands[7] = 18;
        initCommands[8] = 19;
        initCommands[9] = 3;
        initCommands[11] = 19;
        initCommands[12] = 20;
        initCommands[13] = 3;
        initCommands[15] = 20;
        initCommands[16] = 21;
        initCommands[17] = 3;
        initCommands[19] = 21;
        initCommands[20] = 22;
        initCommands[21] = 524289;
        initCommands[23] = 9;
        initCommands[24] = 23;
        initCommands[25] = 327681;
        initCommands[27] = 10;
        initCommands[28] = 24;
        initCommands[29] = 3;
        initCommands[31] = 47;
        initCommands[32] = 25;
        initCommands[33] = 3;
        initCommands[35] = 48;
        initCommands[36] = 26;
        initCommands[37] = 3;
        initCommands[39] = 49;
    }

    public static int[] initMenuRecords = new int[4 * 8];

    static
    {
        initMenuRecords[0] = 8;
        initMenuRecords[1] = 1;
        initMenuRecords[2] = 9;
        initMenuRecords[3] = 3;
        initMenuRecords[4] = 11;
        initMenuRecords[5] = 1;
        initMenuRecords[7] = 1507329;
        initMenuRecords[8] = 7;
        initMenuRecords[10] = 4;
        initMenuRecords[11] = 2;
        initMenuRecords[13] = 22;
        initMenuRecords[14] = 23;
        initMenuRecords[15] = 6;
        initMenuRecords[17] = 17;
        initMenuRecords[18] = 2;
        initMenuRecords[20] = 18;
        initMenuRecords[21] = 19;
        initMenuRecords[22] = 9;
        initMenuRecords[23] = 2;
        initMenuRecords[24] = 18;
        initMenuRecords[25] = 10;
        initMenuRecords[27] = 22;
        initMenuRecords[28] = 2;
        initMenuRecords[30] = 20;
        initMenuRecords[31] = 21;
    }

    private static byte[] randomTable;
    public static int introStartTime = -1;

    public static String statusText;

    private static int[] cheatCode = {62, 55, 74, 75, 72, 55};
    private static int cheatIndex = 0;
    private static boolean playTimeShown = false;
    public static Random random;

    public static byte[] iconIndices;
    public static byte[] iconPairs;
    public static byte[] mapTiles;

    public static byte[] mapOverlay;
    public static int mapWidth = 140;
    public static int mapHeight = 20;
    public static int viewX;
    public static int viewY;
    public static int tileBase;
    public static int[] tileTypes = new int[25];

    static
    {
        tileTypes[0] = 3;
        tileTypes[1] = 2;
        tileTypes[7] = 3;
        tileTypes[8] = 1;
        tileTypes[9] = 2;
        tileTypes[10] = 1;
        tileTypes[11] = 2;
        tileTypes[13] = 3;
        tileTypes[14] = 3;
        tileTypes[15] = 2;
        tileTypes[16] = 3;
        tileTypes[17] = 2;
        tileTypes[18] = 2;
        tileTypes[19] = 3;
        tileTypes[20] = 2;
        tileTypes[21] = 3;
        tileTypes[22] = 3;
        tileTypes[23] = 3;
        tileTypes[24] = 3;
    }

    public static short[] carStartX;
    public static short[] carStartY;

    public static int startLap = 0;
    public static int difficulty; // 1 2 3
    public static int[] carState;
    public static boolean[] carCollided;
    public static boolean[] carCollidedPrev;
    public static boolean carStateReady = false;
    public static int lastHornTime;
    public static int listScroll;
    public static int visibleListRows;
    public static boolean listHeaderMode = false;
    public static short[] gridPoints;
    public static int markerLevel = -1;
    public static int markerStartTime = 0;
    public static boolean raceExitRequested;
    public static int physicsAccumulator;
    public static int gameStage;
    public static int lastStage;
    public static int stageStartPlay;
    public static int levelStartTime;
    public static byte finishCounter;
    public static int worldIndex;
    public static int roundIndex;
    public static int startSeconds;

    public static int[] finishPlaces = new int[28];
    public static int[] racePoints = new int[28];
    public static int[] roundRanking = new int[7];
    public static int[] sortedCars = new int[7];
    public static int menuPhase = 0;
    public static int menuPhaseTicks = 0;
    public static int menuPhaseFlag = 0;
    public static boolean waitingForKey;

    private static int lastTimeBand = -1;
    public static boolean showHint = false;
    public static int loadingFrameTime = 0;
    public static int hintChangeTime = 0;
    public static int hintLine = 0;
    public static int hintStep = -1;
    public static boolean messageShown;
    public static boolean messageBlocking;
    public static int messagePage;
    public static int messageStartTime;
    public static int messageY;
    public static int messageHeight;
    public static int messageTimeout;
    public static int messageAction;
    public static int selectedCarIdx;
    public static int playerSkill;
    public static int sessionMode;
    public static int levelIndex;
    public static int prevPosition;
    public static int steerSmoothX;
    public static int steerSmoothY;
}
