/*
 * Drives the Options and Help screens from the main menu, and calls the sound player by
 * reflection, judging it by its count of sounds playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class OptionsTest
{
    private Phone phone;

    @After
    public void quit() throws Exception
    {
        phone.quit();
    }

    private int playing(Object effects) throws Exception
    {
        return (Integer) Phone.get(effects, "playingCount");
    }

    /** Wait for the sounds playing, such as the music at the start, to stop. */
    private void waitForSilence(Object effects) throws Exception
    {
        Phone.waitFor(() -> playing(effects) == 0 ? Boolean.TRUE : null);
    }

    @Test
    public void soundTurnedOffStopsTheEffectSoundsButNotTheMusic() throws Exception
    {
        phone = new Phone();
        // Two DOWNs from Load reach Options, the third main menu item; its screen is state 2.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(2, phone.state());
        // SELECT advances the selected option by one, wrapping, so the sound setting now reads
        // Off.
        phone.press(Phone.SELECT);
        assertEquals("< Off >", phone.selected());
        Object effects = Phone.get(phone.canvas, "effects");
        waitForSilence(effects);
        // Sound 3 is the crash; sound 1, the win, is music.
        Phone.call(effects, "playSound", 3);
        assertEquals(0, playing(effects));
        Phone.call(effects, "playSound", 1);
        assertEquals(1, playing(effects));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
    }

    @Test
    public void onlyAsManySoundsPlayAtOnceAsThePhoneAllows() throws Exception
    {
        phone = new Phone();
        Object effects = Phone.get(phone.canvas, "effects");
        waitForSilence(effects);
        Phone.call(effects, "playSound", 1);
        Phone.call(effects, "playSound", 2);
        // The second sound, started while the first plays, leaves the count at one.
        assertEquals(1, playing(effects));
        waitForSilence(effects);
        Phone.call(effects, "playSound", 2);
        // Once all is silent, sound 2 plays by itself, so it was held back only by the sound
        // already playing.
        assertEquals(1, playing(effects));
    }

    @Test
    public void helpIsAReadingScreenOfTheParagraphsInHe() throws Exception
    {
        List<String> paragraphs = new ArrayList<String>();

        try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/he")))
        {
            // The resource holds a short count, then that many UTF strings, one for each
            // paragraph.
            for (int n = in.readShort(); n > 0; n--)
                paragraphs.add(in.readUTF());
        }

        phone = new Phone();
        // Three UPs from Load wrap past Exit and About to Help.
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(3, phone.state());
        assertEquals(paragraphs, phone.menu());
        // The text is longer than the screen: DOWN scrolls it, UP back.
        Object help = Phone.get(phone.canvas, "currentMenu");
        phone.press(Phone.DOWN, Phone.DOWN);
        // Each DOWN scrolls a reading screen by one font line, up to the text's height; each UP
        // scrolls back, never above zero.
        assertTrue((Integer) Phone.get(help, "scroll") > 0);
        phone.press(Phone.UP, Phone.UP);
        assertEquals(0, Phone.get(help, "scroll"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
    }
}
