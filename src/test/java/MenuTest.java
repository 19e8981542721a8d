import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void startsAtTheMainMenuWithItsTextsAndMovesThroughIt() throws Exception
    {
        Phone phone = new Phone();
        assertEquals(Arrays.asList("Load", "Scores", "Options", "Records", "Help", "About", "Exit"), phone.menu());
        assertEquals("Load", phone.selected());
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("Options", phone.selected());
        // The selection wraps around past the first item.
        phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals("Exit", phone.selected());
        phone.quit();
    }
}
