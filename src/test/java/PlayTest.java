/*
 * Plays level 0 on the emulated phone, waiting on the player's vertical position to time jumps and
 * steering, then checks lives, the time and result screens, and which level follows. Before each
 * test, SELECT on Load opens the start screen (state 11), and SELECT on Start runs the level
 * (state 10).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Level 0 (/l0) has a tree at row 8, a life flag at 14, a crevasse at 28 and crevasses down its left edge. */
public class PlayTest
{
    private Phone phone;

    @Before
    public void startLevel0() throws Exception
    {
        phone = new Phone();
        phone.press(Phone.SELECT);
        phone.waitForState(11);
        phone.press(Phone.SELECT);
        phone.waitForState(10);
    }

    @After
    public void quit() throws Exception
    {
        phone.quit();
    }

    private Object player() throws Exception
    {
        return Phone.get(phone.level(), "player");
    }

    private int lives() throws Exception
    {
        return (Byte) Phone.get(player(), "lives");
    }

    private void waitForY(int y) throws Exception
    {
        // Polls the player's posY until it is at least y, as the player moves down the map.
        Phone.waitFor(() -> (Integer) Phone.get(player(), "posY") >= y ? Boolean.TRUE : null);
    }

    @Test
    public void aLevelWonAtTheBottomShowsItsTimeAndResultThenTheNextLevel() throws Exception
    {
        // A first time always enters the level's top three, shown before the result.
        phone.waitForState(5);
        List<String> times = phone.menu();
        assertEquals("Level: 0", times.get(0));
        // The top-three time reads minutes, seconds and tenths, as in 0:12:3, and then the
        // player's name.
        assertTrue(times.get(1), times.get(1).matches("0:\\d\\d:\\d - Player"));
        assertEquals(Arrays.asList("---", "---"), times.subList(2, 4));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(4);
        List<String> result = phone.menu();
        assertEquals(Arrays.asList("Level 0", "Level done"), result.subList(0, 2));
        assertTrue(result.get(2), result.get(2).matches("Time: 0:\\d\\d:\\d"));
        // A penalty is always whole seconds, so its tenths digit is 0.
        assertTrue(result.get(3), result.get(3).matches("Penalty: 0:\\d\\d:0"));
        phone.press(Phone.LEFT_SOFT);
        // LEFT_SOFT on the result of a won level loads the next level's resource.
        assertEquals("/l1", Phone.get(phone.level(), "resourcePath"));
    }

    @Test
    public void aLevelLostAfterTheLastLifeIsOfferedAgain() throws Exception
    {
        // Steered left, the player runs down the left edge, into one crevasse after another.
        phone.press(Phone.LEFT);
        phone.waitForState(4);
        assertEquals(Arrays.asList("Level 0", "Level lost"), phone.menu().subList(0, 2));
        phone.press(Phone.LEFT_SOFT);
        assertEquals("/l0", Phone.get(phone.level(), "resourcePath"));
    }

    @Test
    public void aJumpClearsATreeButNotACrevasseAndAFlagGivesOneLife() throws Exception
    {
        waitForY(90);
        // UP at y 90 makes the jump clear the tree at row 8.
        phone.press(Phone.UP);
        waitForY(160);
        assertEquals(3, lives());
        waitForY(260);
        assertEquals(4, lives());
        waitForY(410);
        int lives = lives();
        // The jump before the crevasse at row 28 still costs one life, as a deadly tile does even
        // in a jump.
        phone.press(Phone.UP);
        waitForY(480);
        assertEquals(lives - 1, lives());
    }

    @Test
    public void aFlagTakenWithNoLifeLostChargesNoPenalty() throws Exception
    {
        Object level = phone.level(), player = player();
        waitForY(90);
        phone.press(Phone.UP);
        waitForY(300);
        // Steered right, the player passes the crevasse and reaches the bottom.
        phone.press(Phone.RIGHT);
        int run = 0;

        for (; phone.state() == 10; Thread.sleep(20))
            run = (Integer) Phone.get(level, "frameTime") - (Integer) Phone.get(level, "pausedTotal");

        assertEquals((byte) 4, Phone.get(player, "lives"));
        phone.waitForState(5);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(4);
        List<String> result = phone.menu();
        assertEquals("Penalty: 0:00:0", result.get(3));
        String[] time = result.get(2).substring("Time: ".length()).split(":");
        // For "0:12:3" this gives (0 * 60 + 12) * 1000 + 3 * 100 = 12300 ms; a last sample of
        // 12345 rounds down to 12300, so the shown time may not be less.
        int shown = (Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1])) * 1000 + Integer.parseInt(time[2]) * 100;
        assertTrue(shown + " < " + run, shown >= run / 100 * 100);
    }

    @Test
    public void theLeftSoftKeyPausesIntoTheInGameMenuAndTheRightOneResumes() throws Exception
    {
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.state());
        assertEquals(Arrays.asList("Restart", "Options", "Help", "Back"), phone.menu());
        int y = (Integer) Phone.get(player(), "posY");
        Thread.sleep(300);
        // While the game is paused, the player does not move.
        assertEquals(y, Phone.get(player(), "posY"));
        phone.press(Phone.RIGHT_SOFT);
        waitForY(y + 20);
        // Pausing again, then UP and SELECT in the in-game menu, leaves to the main menu and
        // unloads the level.
        phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.SELECT);
        assertEquals(0, phone.state());
        assertNull(phone.level());
    }

    @Test
    public void aMovingEnemyKeepsItsAnimationRunning() throws Exception
    {
        Object enemy = ((Object[]) Phone.get(phone.level(), "enemies"))[0];
        waitForY(20);

        // Ten samples 50 ms apart, taken after the player has moved to y 20, must all find the
        // first enemy animating.
        for (int i = 0; i < 10; i++, Thread.sleep(50))
            assertTrue((Boolean) Phone.get(enemy, "animating"));
    }
}
