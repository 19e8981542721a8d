import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class PlayersTest
{
    /**
     * Digit keys are sent as their characters, which are the values of Canvas.KEY_NUM2 and
     * KEY_NUM6.
     */
    static final int KEY_2 = '2', KEY_6 = '6';

    private Phone phone;

    @After
    public void quit() throws Exception
    {
        phone.quit();
    }

    /** From the main menu's first item, open Records. */
    static void openRecords(Phone phone) throws Exception
    {
        // Records is the fourth item; state 12 is its player list.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(12, phone.state());
    }

    /** In the player list, choose the given entry and enter a name: deletes, then keypad keys. */
    static void editName(Phone phone, String entry, int deletes, int... keys) throws Exception
    {
        // Relies on the menu wrapping around to reach an entry above the selection.
        while (!phone.selected().equals(entry))
            phone.press(Phone.DOWN);

        phone.press(Phone.SELECT);

        for (int i = 0; i < deletes; i++)
            phone.press(Phone.RIGHT_SOFT);

        phone.press(keys);
        phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void aPlayerIsAddedRenamedAndDeleted() throws Exception
    {
        phone = new Phone();
        openRecords(phone);
        assertEquals(Arrays.asList("Players", "Player", "New player"), phone.menu());
        // b is the second letter of key 2, o the third of key 6.
        editName(phone, "New player", 0, KEY_2, KEY_2, KEY_6, KEY_6, KEY_6, KEY_2, KEY_2);
        assertEquals(Arrays.asList("Players", "Player", "bob", "New player"), phone.menu());
        // One delete drops the last letter.
        editName(phone, "bob", 1);
        assertEquals(Arrays.asList("Players", "Player", "bo", "New player"), phone.menu());
        // Emptying a name deletes the player.
        editName(phone, "bo", 2);
        assertEquals(Arrays.asList("Players", "Player", "New player"), phone.menu());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
    }

    @Test
    public void aTakenNameIsRefusedAndTheLastPlayerIsNeverDeleted() throws Exception
    {
        phone = new Phone();
        openRecords(phone);
        editName(phone, "New player", 0, KEY_2, KEY_2, KEY_6, KEY_6, KEY_6);
        // The same name entered again is refused.
        editName(phone, "New player", 0, KEY_2, KEY_2, KEY_6, KEY_6, KEY_6);
        // Refused: name entry stays open with the name.
        assertEquals(Arrays.asList("Name:", "bo"), phone.menu());
        // With the name emptied, confirming adds no player.
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        assertEquals(Arrays.asList("Players", "Player", "bo", "New player"), phone.menu());
        editName(phone, "bo", 2);
        // Emptying the only player leaves it in place.
        editName(phone, "Player", 6);
        assertEquals(Arrays.asList("Players", "Player", "New player"), phone.menu());
        // A name keeps no more than the 8 letters that the save holds; a refused key ends the
        // last letter, so the 2 after it is refused too.
        editName(phone, "New player", 0, '2', '3', '4', '5', '6', '7', '8', '2', '3', '2');
        // Keys 2 to 8 and then 2 again give a, d, g, j, m, p, t and a.
        assertEquals(Arrays.asList("Players", "Player", "adgjmpta", "New player"), phone.menu());
    }

    @Test
    public void anEmptyNewPlayerLeavesAPlayerChosenForLoadAndScores() throws Exception
    {
        phone = new Phone();
        openRecords(phone);
        // Confirming an empty new name adds nobody.
        editName(phone, "New player", 0);
        assertEquals(Arrays.asList("Players", "Player", "New player"), phone.menu());
        // Three UPs from Records reach Load, state 11.
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(11, phone.state());
        assertEquals(Arrays.asList("Start", "< Level 0 >", "< Player >"), phone.menu());
        // Back at the main menu on Load, DOWN and SELECT open Scores, state 6.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.SELECT);
        assertEquals(6, phone.state());
    }

    @Test
    public void aWonTimeEntersTheTopThreeInOrder() throws Exception
    {
        phone = new Phone();
        Object saveData = Phone.get(phone.canvas, "saveData");

        // Times are in tenths of a second: 500 is 0:50:0.
        for (int tenths : new int[] {500, 300, 400, 200})
        {
            // Each win moves selectedSlot on, so it is put back to 0 for level 0.
            Phone.set(saveData, "selectedSlot", 0);
            Phone.call(saveData, "insertTime", tenths);
        }

        // Each win moves the player on to the next level.
        assertEquals(1, Phone.get(saveData, "selectedSlot"));
        Phone.set(saveData, "selectedSlot", 0);
        // 450 is slower than the top three of 200, 300 and 400, so it enters nowhere.
        assertNull(Phone.call(saveData, "insertTime", 450));
        phone.press(Phone.DOWN, Phone.SELECT);
        // The top three ascend, and 500 has dropped out.
        assertEquals(Arrays.asList("Level: 0", "0:20:0 - Player", "0:30:0 - Player", "0:40:0 - Player"), phone.menu());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(Arrays.asList("Level: 1", "---", "---", "---"), phone.menu());
        // Load offers the levels the player has reached and the next one, the next chosen.
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.SELECT);
        assertEquals(Arrays.asList("Start", "< Level 1 >", "< Player >"), phone.menu());
        // RIGHT steps past Level 1, the last option, and wraps to Level 0.
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("< Level 0 >", phone.selected());
    }
}
