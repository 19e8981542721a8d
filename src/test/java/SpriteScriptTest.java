import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sprite scripts as level files give them: steps of a tick and two values. */
public class SpriteScriptTest
{
    @Test
    public void aPathWithTheSamePointTwiceStandsStillAndGoesOn()
    {
        SpriteSheet sprite = new SpriteSheet();
        sprite.script = new short[]{0, 5, 5, 0, 5, 5};
        sprite.scriptMode = 4;
        sprite.start();

        for (int i = 0; i < 6; i++)
            sprite.update();

        assertEquals(5, sprite.posX);
        assertEquals(5, sprite.posY);
        // Each tick takes the next step, so six ticks run the two steps three times.
        assertEquals(3, sprite.loopCount);
    }

    @Test
    public void aRestartedScriptRunsAllItsLoopsAgain()
    {
        SpriteSheet sprite = new SpriteSheet();
        sprite.script = new short[]{0, 1, 0};
        sprite.loopLimit = 2;
        sprite.start();
        sprite.update();
        sprite.update();
        // Two runs of the one step use up loopLimit 2, leaving scriptPos at -1.
        assertEquals(-1, sprite.scriptPos);
        // The script runs again only if start resets the loop count too.
        sprite.start();
        sprite.update();
        assertEquals(0, sprite.scriptPos);
    }
}
