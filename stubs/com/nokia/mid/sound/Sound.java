// Stand-in for Nokia's Sound API (com.nokia.mid.sound), which no registry serves. It makes no
// sound: play reports on the console what the phone would play, tells the listener that the
// sound is playing and, once the tone's time has passed, that it has stopped.
package com.nokia.mid.sound;

import java.util.Timer;
import java.util.TimerTask;

public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    /** Time taken by each byte of tone data. */
    private static final int MILLIS_PER_BYTE = 20;

    private static final Timer timer = new Timer();

    private final byte[] data;
    private SoundListener listener;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    /**
     * Always 1 in this stub, whatever the type; on a phone it depends on the device.
     */
    public static int getConcurrentSoundCount(int type)
    {
        return 1;
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    public void play(int loop)
    {
        System.out.println("Sound: play a tone of " + data.length + " bytes, " + loop + " time(s)");
        notifyListener(SOUND_PLAYING);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                notifyListener(SOUND_STOPPED);
            }
        }, (long) data.length * MILLIS_PER_BYTE * loop);
    }

    private void notifyListener(int event)
    {
        if (listener != null)
            listener.soundStateChanged(this, event);
    }
}
