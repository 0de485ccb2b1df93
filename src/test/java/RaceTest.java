/*
 * Plays a live race with real key events while the game thread runs. Each check waits on car state
 * instead of a fixed time.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: a live race: the player steers, rivals drive along the route and the live position
 * follows the cars.
 */
public class RaceTest extends GameHarness
{

    @Test
    public void playerSteersRivalsDriveAndPositionFollows() throws Exception
    {
        toChampionships();
        press(SELECT);
        waitFor(() -> GameCanvas.gameStage == 1);
        press(SELECT);
        waitFor(() -> GameCanvas.gameStage == 3);
        int playerX = GameCanvas.carState[35];
        int playerY = GameCanvas.carState[42];
        int rivalX = GameCanvas.carState[36];
        // Holding RIGHT carries the player more than four tiles (1024 units) right. Meanwhile the
        // rival moves by itself.
        GameCanvas.instance.keyPressed(RIGHT);
        waitFor(() -> GameCanvas.carState[35] > playerX + 1024);
        GameCanvas.instance.keyReleased(RIGHT);
        assertTrue(GameCanvas.carState[21] > 0);
        assertTrue(GameCanvas.carState[36] > rivalX);
        GameCanvas.instance.keyPressed('2');
        waitFor(() -> GameCanvas.carState[42] < playerY - 256);
        GameCanvas.instance.keyReleased('2');
        // The game may rewrite x every frame, so the poll forces it each time. Far ahead gives
        // position 0, and x 0 gives 6, the last of seven.
        waitFor(() ->
        {
            GameCanvas.carState[35] = 30000;
            return GameCanvas.prevPosition == 0;
        });
        waitFor(() ->
        {
            GameCanvas.carState[35] = 0;
            return GameCanvas.prevPosition == 6;
        });
    }
}
