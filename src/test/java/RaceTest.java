import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 6: the race's physics, run on the championship's first world.
 */
public class RaceTest extends GameHarness
{

    public static void toRaceIntro() throws Exception
    {
        toMainMenu();
        press(SELECT);
        press(SELECT);
        press(SELECT);
        waitFor(() -> GameCanvas.gameStage == 1 && GameCanvas.carState != null);
    }

    /**
     * One physics step, taken while the race waits on its intro screen so that the game thread
     * leaves the cars alone.
     */
    public static void step() throws Exception
    {
        GameCanvas.frameDelta = 0;
        GameCanvas.physicsAccumulator = 31;
        GameCanvas.updateCars();
    }

    @Test
    public void accelerationShrinksWithSpeedAlongEachAxis() throws Exception
    {
        toRaceIntro();
        GameCanvas.carState[21] = 0;
        GameCanvas.carState[28] = 8192;
        GameCanvas.keyDown[18] = true;
        step();
        GameCanvas.keyDown[18] = false;
        // power 110 gives (110 - 6) * 4 = 416, less 8192 / 512 for the y speed; then the drag of
        // 16 + 8592 / 64
        assertEquals(8192 + 400 - 16 - 134, GameCanvas.carState[28]);
    }
}
