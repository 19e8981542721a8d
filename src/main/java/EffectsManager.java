import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class EffectsManager implements Runnable, SoundListener
{
    
// Loaded sounds
    private Sound sounds[];
    
    /** Flags for filtering out effects. */
    protected byte effectFlags = 27;  

// Current number of play sounds
    private int playingCount;
    
    /** Sound option button. */
    private MenuItem soundToggle;
    
    /** Music option button. */
    private MenuItem musicToggle;
    
    /** Lights option button. */
    private MenuItem lightsToggle;
    
    /** Vibration option button. */
    private MenuItem vibrationToggle;
    
    /** Desired menu width. */
    public int menuWidth;
    
    /** Desired menu height. */
    public int menuHeight;
    
    /**
     * Toggle the corresponding effect.
     * @param kind Effect category.
     * @param enabled Set to {@code true} to enable, {@code false} to disable.
     */
    public void setEffectEnabled(int kind, boolean enabled)
    {
        if (enabled)
            effectFlags |= kind;
        
        else
            effectFlags &= ~kind;
        
        // Applies the lights change at once. Turning lights off here only stops them being
        // switched on; the current level is left as it is.
        if (kind == LIGHTS)
            lightsOn();
    }
    
    /**
     * Determine whether to play or stop the corresponding effect.
     * @param kind Effect category.
     */
    public boolean isEffectEnabled(int kind)
    {
        // Works for a single flag or any combination. It is true if any of the given bits are set.
        return (kind & effectFlags) > 0;
    }
    
// Illuminate display.
    public void lightsOn()
    {
        if ((effectFlags & LIGHTS) > 0)
        {
            try
            {
                DeviceControl.setLights(0, 100);
            }
                
            catch (Exception ex)
            {
                // Nothing to do here
            }  
        }
    }
    
// Fade out display.
    public void lightsOff()
    {
        if ((effectFlags & LIGHTS) > 0)
        {
            try
            {
                DeviceControl.setLights(0, 0);
            }
                
            catch (Exception ex)
            {
                // Nothing to do here
            }
        }
    }
    
    /**
     * Start vibration effect on the device.
     * @param duration Vibration duration in milliseconds.
     */
    public void vibrate(int duration)
    {
        if ((effectFlags & VIBRATION) > 0)
        {
            try
            {
                DeviceControl.startVibra(50, duration);
            }
            
            catch (Exception ex)
            {
                // Nothing to do here
            }
        }
    }
    
    /**
     * Play the last sound in the list.
     */
    public void playLastSound(int soundId)
    {
        if ((effectFlags & SOUND) > 0)
        {
            // The soundId argument is ignored, and the call is also subject to playSound's own
            // flag check.
            playSound(sounds.length - 1);
        }
    }
    
    /**
     * Start sound playback.
     * Only a limited number of simultaneous sounds can be played.
     * @param n Sound index in the "sounds" array.
     */
    public void playSound(int n)
    {
        // Indices below 3 count as music and are gated by MUSIC. The rest are effects, gated by
        // SOUND.
        if ((n < 3 && (effectFlags & MUSIC) > 0) || (n >= 3 && (effectFlags & SOUND) > 0))
        {
            // A sound that failed to load is left null at its index and is not played.
            if (sounds == null || n < 0 || n >= sounds.length || sounds[n] == null)
                return;
            
            // Each sound started counts as playing until its listener reports that it stopped.
            if (playingCount >= Sound.getConcurrentSoundCount(Sound.FORMAT_TONE))
                return;
            
            sounds[n].play(1);
            playingCount++;
        }
    }
    
    /**
     * Load sounds in a thread.
     */
    public void run()
    {
        DataInputStream input = null;
        
        try
        {
            input = new DataInputStream(getClass().getResourceAsStream("/snd"));
            int i = 0;
            int n = input.readShort();
            sounds = new Sound[n];
            
            while (n-- > 0)
            {
                try
                {
                    // Sound resource format: a short count, then each sound as a short length
                    // followed by its data bytes.
                    byte[] data = new byte[input.readShort()];
                    input.readFully(data, 0, data.length);
                    Sound s = new Sound(data, Sound.FORMAT_TONE);
                    s.setSoundListener(this);
                    sounds[i] = s;
                }
                
                catch (Exception ex) {}
                
                i++;
            }

            input.close();
        }
        
        catch (Exception e)
        {
            // On a failure the stream is closed here.
            try
            {
                if (input != null)
                    input.close();
            }

            catch (Exception ex) {}
        } 
        
        // Sound 0 is played as soon as loading finishes, subject to the music flag.
        playSound(0);
    }
    
    /**
     * Create the options menu.
     */
    public Menu createOptionsMenu()
    {
        Menu menu = new Menu(menuWidth, menuHeight, 0);
        String[] options = {GameCanvas.texts[32], GameCanvas.texts[33]};
        menu.addItem(1, GameCanvas.texts[28]);
        // Option 0 means on and option 1 means off, for every toggle.
        soundToggle = menu.addItem(0, options);
        
        if (!isEffectEnabled(SOUND))
            soundToggle.setOption(1);
        
        menu.addItem(1, GameCanvas.texts[29]);
        musicToggle = menu.addItem(0, options);
        
        if (!isEffectEnabled(MUSIC))
            musicToggle.setOption(1);
        
        menu.addItem(1, GameCanvas.texts[30]);
        vibrationToggle = menu.addItem(0, options);
        
        if (!isEffectEnabled(VIBRATION))
            vibrationToggle.setOption(1);
        
        menu.addItem(1, GameCanvas.texts[31]);
        lightsToggle = menu.addItem(0, options);

        if (!isEffectEnabled(LIGHTS))
            lightsToggle.setOption(1);

        menu.wrap = true;
        menu.anchor = Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER;
        menu.layout();
        return menu;
    }
    
    /**
     * Handle option toggle.
     * @param option Current option.
     */
    public void onOptionToggled(MenuItem option)
    {
        if (option != null)
        {
            if (option == soundToggle)
                setEffectEnabled(EffectsManager.SOUND, soundToggle.getOption() == 0);
            
            else if (option == musicToggle)
                setEffectEnabled(EffectsManager.MUSIC, musicToggle.getOption() == 0);
            
            else if (option == vibrationToggle)
                setEffectEnabled(EffectsManager.VIBRATION, vibrationToggle.getOption() == 0);
            
            // This is a separate if, outside the else chain, so it is tested for every option.
            if (option == lightsToggle)
                setEffectEnabled(EffectsManager.LIGHTS, lightsToggle.getOption() == 0);
        }
    }
    
    /**
     * Count down playing sounds when one stops.
     */
    public void soundStateChanged(Sound sound, int event)
    {
        // Every stopped sound lowers the count of sounds playing.
        if (event == Sound.SOUND_STOPPED)
            playingCount--;
    }
    
    // Effect categories or flags
    
    /** Sound flag. */
    public static final int SOUND = 1; 
    
    /** Music flag. */
    public static final int MUSIC = 2; 
    
    /** Vibration flag. */
    public static final int VIBRATION = 4;
    
    /** Illumination flag. */
    public static final int LIGHTS = 8;
}
