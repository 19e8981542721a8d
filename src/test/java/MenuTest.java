/*
 * Checks the main menu's seven items, its first selection and how UP and DOWN move the selection.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class MenuTest
{
    private Phone phone;

    @After
    public void quit() throws Exception
    {
        phone.quit();
    }

    @Test
    public void startsAtTheMainMenuWithItsTextsAndMovesThroughIt() throws Exception
    {
        phone = new Phone();
        assertEquals(Arrays.asList("Load", "Scores", "Options", "Records", "Help", "About", "Exit"), phone.menu());
        assertEquals("Load", phone.selected());
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("Options", phone.selected());
        // The selection wraps around past the first item.
        phone.press(Phone.UP, Phone.UP, Phone.UP);
        // From Options, the first two UPs reach Scores and Load, and the third wraps to Exit, the
        // last item.
        assertEquals("Exit", phone.selected());
    }
}
