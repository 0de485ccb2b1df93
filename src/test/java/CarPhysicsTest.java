/*
 * Drives the race's car physics and ranking by hand on GameCanvas's static state and checks the
 * exact numbers left in the shared car array. Each test begins from a grid reset by initCars on
 * the race's intro stage. It then writes positions, speeds, map bytes or points and calls step or
 * updateRanks. Map bytes and rank settings that a test changes are written back in the test
 * itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The race rules that job 6 rests on, each taken one physics step at a time while the race waits
 * on its intro screen, so that the game thread leaves the cars alone.
 */
public class CarPhysicsTest extends GameHarness
{
    /**
     * The same array as GameCanvas.carState, so a write here moves the game's cars. Each field
     * takes seven consecutive slots, one per car, and car 0 is the player.
     */
    public static int[] car;

    @Before
    public void freshGrid() throws Exception
    {
        // carState stays null until a race has been set up, so only the first test in the JVM
        // walks the menus to stage 1.
        if (GameCanvas.carState == null)
        {
            toChampionships();
            press(SELECT);
            waitFor(() -> GameCanvas.gameStage == 1);
        }
        GameCanvas.initCars();
        GameCanvas.finishCounter = 1;
        // The reference is taken after initCars, so car always points at the array that initCars
        // left in carState.
        car = GameCanvas.carState;
    }

    /**
     * Fixes both frame timers before updateCars, so each call starts from the same timer values
     * and not from whatever the game loop left behind.
     */
    public static void step()
    {
        GameCanvas.frameDelta = 0;
        GameCanvas.physicsAccumulator = 31;
        GameCanvas.updateCars();
    }

    /**
     * Positions count 256 units per tile, so this centres the car: tile 30 gives 30 * 256 + 128 =
     * 7808. Slots 63 and 70 take the bare tile numbers.
     */
    public static void place(int index, int tileX, int tileY)
    {
        car[35 + index] = (tileX << 8) + 128;
        car[42 + index] = (tileY << 8) + 128;
        car[63 + index] = tileX;
        car[70 + index] = tileY;
    }

    @Test
    public void accelerationShrinksWithSpeedAlongEachAxis()
    {
        car[28] = 8192;
        // The key is released right after the step, so later tests start with no key held.
        GameCanvas.keyDown[18] = true;
        step();
        GameCanvas.keyDown[18] = false;
        // power 110 gives (110 - 6) * 4 = 416, less 8192 / 512 for the y speed; then the drag of
        // 16 + 8592 / 64
        assertEquals(8192 + 400 - 16 - 134, car[28]);
    }

    @Test
    public void wallStopsSlowCarCrashesFastOneWhichReturns()
    {
        // Tile (31, 8) is the one just right of the car placed on (30, 8); its index is x + y *
        // mapWidth.
        int wall = 31 + 8 * GameCanvas.mapWidth;
        byte road = GameCanvas.mapTiles[wall];
        GameCanvas.mapTiles[wall] = 7;
        // The player's slot 77 is read before the car moves, and the last assert expects x to come
        // back to this value.
        int restoreX = car[77];
        place(0, 30, 8);
        // Pushing the car a whole tile into the wall at speed 5000 leaves it at 7680 + 235 = 7915
        // with speed 0. At 12000 the same push sets slot 91 to 5 instead.
        car[35] += 256;
        car[21] = 5000;
        step();
        assertEquals((30 << 8) + 235, car[35]);
        assertEquals(0, car[21]);
        car[35] += 256;
        car[21] = 12000;
        step();
        GameCanvas.mapTiles[wall] = road;
        assertEquals(5, car[91]);
        // Slot 56 is set back 1500 ticks and then 1100 ticks. The first step lifts slot 14 above
        // 18, and the second returns slot 91 to 4 and x to the saved value.
        car[56] = GameCanvas.playTicks - 1500;
        step();
        assertTrue(car[14] > 18);
        car[56] = GameCanvas.playTicks - 1100;
        step();
        assertEquals(4, car[91]);
        assertEquals(restoreX, car[35]);
    }

    @Test
    public void slowGroundCapsSpeed()
    {
        // On tile (30, 5) a speed of 12000 comes out of one step as 4096.
        place(0, 30, 5);
        car[21] = 12000;
        step();
        assertEquals(4096, car[21]);
    }

    @Test
    public void carsBumpEachOtherApart()
    {
        place(0, 30, 8);
        place(1, 30, 8);
        // Car 1 starts 50 units right of car 0 and 10 below it. One step moves car 0 16 left and
        // 16 up, and moves car 1 16 further right, to 7792, 7874 and 2160.
        car[36] += 50;
        car[43] += 10;
        step();
        assertEquals((30 << 8) + 128 - 16, car[35]);
        assertEquals((30 << 8) + 128 + 50 + 16, car[36]);
        assertEquals((8 << 8) + 128 - 16, car[42]);
    }

    @Test
    public void rivalsFollowTheRouteBytes()
    {
        // Car 1's tile comes from its coordinates divided by 256. Overlay 2 there turns slot 22
        // negative, and overlay 4 turns slot 29 positive.
        int tile = car[36] / 256 + car[43] / 256 * GameCanvas.mapWidth;
        byte route = GameCanvas.mapOverlay[tile];
        GameCanvas.mapOverlay[tile] = 2;
        step();
        assertTrue(car[22] < 0);
        GameCanvas.mapOverlay[tile] = 4;
        step();
        GameCanvas.mapOverlay[tile] = route;
        assertTrue(car[29] > 0);
    }

    @Test
    public void crossingTheFinishGivesPlacesInOrder()
    {
        // Car 2 crosses on the first step and the player on the second. Slots 98 onward record the
        // order as 2 for car 0 and 1 for car 2, and car 1 keeps -1.
        car[37] = 34600;
        step();
        car[35] = 34600;
        step();
        assertEquals(1, car[100]);
        assertEquals(2, car[98]);
        assertEquals(-1, car[99]);
    }

    @Test
    public void ranksPlaceUnfinishedCarsByDistanceAndOrderTheCup()
    {
        // Cars 3 and 0 have finished first and second. The rest are ranked by x, largest first: 2
        // (9000), 5 (7000), 1 (5000), 4 (3000), 6 (1000).
        car[98 + 3] = 1;
        car[98] = 2;
        int[] distance = {0, 5000, 9000, 0, 3000, 7000, 1000};
        for (int index = 1; index < 7; index++)
        {
            car[35 + index] = distance[index];
        }
        GameCanvas.playerSkill = 1;
        // racePoints is read in rows of seven, one row per round, so with roundIndex 1 this
        // round's points land at 7 + car.
        GameCanvas.roundIndex = 1;
        GameCanvas.racePoints[0] = 4;
        GameCanvas.racePoints[3] = 2;
        GameCanvas.updateRanks();
        GameCanvas.roundIndex = 0;
        GameCanvas.playerSkill = 0;
        assertArrayEquals(new int[] {3, 0, 2, 5, 1, 4, 6}, GameCanvas.roundRanking);
        assertEquals(12, GameCanvas.racePoints[7 + 3]);
        assertEquals(0, GameCanvas.racePoints[7 + 6]);
        // car 0 and car 3 both total 14; the lower index leads the cup
        assertEquals(0, GameCanvas.sortedCars[0]);
        assertEquals(3, GameCanvas.sortedCars[1]);
        assertEquals(0, GameCanvas.selectedCarIdx);
    }
}
