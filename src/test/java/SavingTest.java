/*
 * Checks that players, options and best times kept in file-backed record stores are still there
 * after the phone is shut down and started again. Each test starts a Phone with file storage,
 * changes data through the menus or straight on the canvas, ends that run, then starts a new Phone
 * on the same files and compares the menus. The store directory is deleted before each test so no
 * run reads an earlier one's files. Each test is followed by quitting whichever phone is current.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SavingTest
{
    private Phone phone;

    @After
    public void quit() throws Exception
    {
        phone.quit();
    }

    @Before
    public void emptyStores() throws Exception
    {
        // The record stores are files under user.home, which the build points at target/.
        File stores = new File(System.getProperty("user.home"), ".microemulator");

        // Reverse order lists each directory's contents before the directory itself, so every
        // directory is already empty when its turn to be deleted comes.
        if (stores.exists())
            Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    @Test
    public void whatExitSavesIsThereAtTheNextStart() throws Exception
    {
        phone = new Phone("--rms", "file");
        PlayersTest.openRecords(phone);
        PlayersTest.editName(phone, "New player", 0, PlayersTest.KEY_2, PlayersTest.KEY_2, PlayersTest.KEY_6, PlayersTest.KEY_6, PlayersTest.KEY_6, PlayersTest.KEY_2, PlayersTest.KEY_2);
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.SELECT, Phone.RIGHT);
        assertEquals("< Off >", phone.selected());
        // A best time is written straight into the canvas's saveData for slot 0, so none has to be
        // earned by playing a level.
        Object saveData = Phone.get(phone.canvas, "saveData");
        Phone.set(saveData, "selectedSlot", 0);
        Phone.call(saveData, "insertTime", 1234);
        phone.press(Phone.RIGHT_SOFT);

        // Moves up until Exit is selected instead of relying on a fixed position in the menu.
        while (!phone.selected().equals("Exit"))
            phone.press(Phone.UP);

        phone.press(Phone.SELECT);

        // The new phone reads the same files, so what the next assertions find must have been
        // saved when the earlier phone was shut down.
        phone = new Phone("--rms", "file");
        PlayersTest.openRecords(phone);
        assertEquals(Arrays.asList("Players", "Player", "bob", "New player"), phone.menu());
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.SELECT);
        assertEquals(Arrays.asList("Sound", "< Off >", "Music", "< On >", "Vibration", "< Off >", "Lights", "< On >"), phone.menu());
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.SELECT);
        assertEquals(Arrays.asList("Level: 0", "2:03:4 - bob", "---", "---"), phone.menu());
    }

    @Test
    public void savingAgainKeepsEachPlayerOnceAndEveryDeletion() throws Exception
    {
        phone = new Phone("--rms", "file");
        PlayersTest.openRecords(phone);
        PlayersTest.editName(phone, "New player", 0, PlayersTest.KEY_2);
        PlayersTest.editName(phone, "New player", 0, PlayersTest.KEY_6);
        // The game is saved each time it is destroyed, as by Exit.
        Phone.call(phone.canvas, "saveGame");
        PlayersTest.editName(phone, "a", 1);
        Phone.call(phone.canvas, "saveGame");
        PlayersTest.editName(phone, "m", 1);
        phone.quit();

        phone = new Phone("--rms", "file");
        PlayersTest.openRecords(phone);
        assertEquals(Arrays.asList("Players", "Player", "New player"), phone.menu());
    }
}
