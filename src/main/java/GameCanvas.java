import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable
{
    
    /** Reference to the MIDlet. */
    private GMIDlet midlet;
    
    /** Display object. */
    public Display display;
    
    /** Effects manager reference. */
    public EffectsManager effects;
    
    /** Menu buttons. */
    private MenuItem 
                     /** Load game button. */
                     loadButton,

                     /** New game button. */
                     newGameButton,

                     /** Options button. */
                     optionsButton,

                     /** Exit button. */
                     exitButton,

                     /** Continue game button. */
                     continueButton,

                     /** Help button. */
                     helpButton,

                     /** About button. */
                     aboutButton,

                     /** Scores button. */
                     scoresButton,

                     /** Back button. */
                     backButton,

                     /** Records table button. */
                     recordsButton;

    /** Save data group key. */
    private String saveKey = "l";
    
    /** User records. */
    private SaveData saveData;

    /** Main menu. */
    private Menu mainMenu;

    /** Current menu being shown. */
    private Menu currentMenu;

    /** Current state. */
    private int state = -1;
    
    /** Flag for enabling or disabling banner repaint. */
    private boolean repaintRequested;
    
    /** Font of the loading text. */
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    /** Menu background color. */
    private int backgroundColor = 0x000000; 
    
    /** Level result menu. */
    private Menu resultMenu;

    /** Remaining progress when loading startup data. */
    private int loadProgress = 100;

    /** Height of the banner image. */
    public int bannerHeight;

    /** Loading screen. */
    private LoadingScreen loadingScreen;
    
    /** High scores pages index. */
    private int selectedIndex;
    
    /** Horizontal margin. */
    private final int margin = 6;
    
 // load progress budgets   
    private final int loadProgressBudget = 70;
    private final int spriteProgressBudget = 20;
    
    /** Index of a special message that can replace starting a game. */
    private int messageIndex = -1; 

    public GameCanvas(GMIDlet midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        Menu.display = display;
        Menu.canvas = this;
        effects = new EffectsManager();
    }
    
    public void paint(Graphics g)
    {
        if (state == 10)
            loadingScreen.paint(g);

        else if (state == -1)
        {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(backgroundColor);
            g.fillRect(0, 0, getWidth(), getHeight());
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            if (images != null)
            {
                if (images.length == 1)
                    drawImage(dg, 0, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);

                else if (images[1] != null)
                {
                    // Centres the banner plus the second logo vertically, leaving two 17-pixel
                    // rows at the bottom for the progress bar.
                    int y = (getHeight() - 2 * 17 - getImageHeight(1) - bannerHeight) / 2;
                    drawImage(dg, 0, getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
                    drawImage(dg, 1, getWidth() >> 1, bannerHeight + y, Graphics.TOP | Graphics.HCENTER);
                    repaintRequested = true;

                    // The bar shows only while loading is under way: loadProgress starts at 100
                    // and counts down to 0, so the filled width is the part already done.
                    if (loadProgress > 0 && loadProgress < 100)
                    {
                        int barWidth = getWidth();
                        g.setColor(0xffffff);
                        g.drawRoundRect((barWidth >> 2) - 2, getHeight() - 17 * 2, (barWidth >> 1) + 3, 11, 4, 4);
                        g.setColor(0x999999);
                        // Filled width grows as progress falls, e.g. on a 128-pixel screen with
                        // loadProgress 40 the fill is 64 * 60 / 100 = 38 pixels.
                        g.fillRoundRect(barWidth >> 2, getHeight() - 17 * 2 + 2, (barWidth >> 1) * (100 - loadProgress) / 100, 8, 4, 4);
                    }

                }
            }
        }

        else
        {
            // The banner is redrawn only when requested, so ordinary menu repaints leave the
            // banner strip untouched.
            if (repaintRequested) 
            {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), bannerHeight);
                drawImage(dg, 0, getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                repaintRequested = false;
            }

            // Moves the origin below the banner so that menus draw in banner-relative coordinates.
            g.translate(-g.getTranslateX(), bannerHeight - g.getTranslateY());
            g.setColor(backgroundColor);
            g.fillRect(0, 0, getWidth(), getHeight() - bannerHeight);
            // Shifts the origin 3 pixels to the right to match the inset used for bar widths.
            g.translate(3 - g.getTranslateX(), 0);
            int inset = 3;
            
            if (state == 9)
            {
                g.setColor(0xffffff);
                g.setFont(font);
                int progress = loadingScreen.getLoadProgress();

                // A negative progress from the loading screen means loading is done, so painting
                // switches to the play state and draws a full bar this one time.
                if (progress < 0)
                {
                    state = 10;
                    progress = 0;
                }

                // The division binds after the subtraction, so this is half the area under the
                // banner, raised by 30 pixels.
                int y = (getHeight() - bannerHeight >> 1) - 30;
                int barWidth = getWidth() - 2 * inset;
                g.drawString(texts[10], barWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawRoundRect((barWidth >> 2) - 2, y + 30, (barWidth >> 1) + 3, 11, 4, 4);
                g.setColor(0x999999);
                g.fillRoundRect(barWidth >> 2, y + 32, (barWidth >> 1) * (100 - progress) / 100, 8, 4, 4);
            }
            
            else if (currentMenu != null) 
                currentMenu.draw(g);
        }
    }
    
    public void showNotify()
    {
        // The banner may have been covered while the canvas was hidden, so it is drawn again.
        repaintRequested = true;
        
        if (state == 10)
            loadingScreen.resume();

        // Turn on the lights
        effects.lightsOn();
    }
    
    public void hideNotify()
    {
        // Losing focus during play pauses the level and opens the in-game menu, so play never
        // runs while the canvas is hidden.
        if (state == 10)
        {
            loadingScreen.pause();
            repaintRequested = true;
            setScreen(1);
        }
    }
    
    /**
     * Load textual menu part.
     * @param name Input stream name.
     */
    private void loadMenuFromResource(String name)
    {
        try
        {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/" + name));
            // The state is set before any item is read. If the stream fails partway, any exception
            // is swallowed, which can leave a partly filled menu on screen.
            state = 3;
            currentMenu = new Menu(getWidth() - margin, getHeight() - bannerHeight, 1);
            currentMenu.lineSpacing = 20;
            currentMenu.style = 1;
            // Resource format: a short item count followed by that many UTF strings.
            short n = input.readShort();

            for (int i = 0; i < n; i++) 
                currentMenu.addItem(2, input.readUTF());

            input.close();
            currentMenu.anchor = Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER;
            // A negative target screen means the reading screen has no next screen.
            currentMenu.targetScreen = -1;
            repaint();
        }

        catch (Exception e) {}
    }
    
    /**
     * Save game progress to RMS.
     */
    public void saveGame()
    {
        // Record layout: one byte of effect flags followed by SaveData.recordSize() bytes of save data.
        byte[] data = new byte[1 + SaveData.recordSize()];
        int ptr = 0;
        data[ptr++] = effects.effectFlags;
        saveData.save(data, ptr);
        RecordStore rs = null;

        try 
        {
            rs = RecordStore.openRecordStore("s_" + saveKey, true);

            // The store holds a single record with id 1. It is added on the first save and
            // overwritten after that.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);

            else
                rs.setRecord(1, data, 0, data.length);

            rs.closeRecordStore();
        }

        catch (RecordStoreException e) 
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }

            catch (RecordStoreException ex) {}
        }

        effects.lightsOff();
    }
    
    /**
     * Show results screen.
     * @param won Whether the level was won.
     * @param penalty Time penalty in milliseconds.
     * @param gameTime Game time in milliseconds.
     */
    public void showResult(boolean won, int penalty, int gameTime)
    {
        repaintRequested = true;
        int level = saveData.getSelectedSlot();
        resultMenu = new Menu(getWidth() - margin, getHeight() - bannerHeight, 1);
        resultMenu.addItem(1, texts[11] + ' ' + level);
        resultMenu.addItem(1, won ? texts[12] : texts[13]);
        // Times are shown as m:ss:t, where t is tenths. For example, 83450 ms gives "1:23:4".
        int gameTimeSeconds = gameTime / 1000;
        int gameTimeSecondsInMinute = gameTimeSeconds % 60;
        resultMenu.addItem(1, texts[17] + ": " + (gameTimeSeconds / 60) + ':' + (gameTimeSecondsInMinute < 10 ? "0" : "") + gameTimeSecondsInMinute + ':' + gameTime / 100 % 10);
        int penaltySeconds = penalty / 1000;
        int penaltySecondsInMinute = penaltySeconds % 60;
        resultMenu.addItem(1, texts[16] + ": " + (penaltySeconds / 60) + ':' + (penaltySecondsInMinute < 10 ? "0" : "") + penaltySecondsInMinute + ':' + penalty / 100 % 10);
        resultMenu.anchor = Graphics.VCENTER;
                    
        // After a win the next level is offered only when one exists. A target of -1 means the
        // last level is done.
        if (won)
        {
            level++;
            
            if (level < SaveData.slotCount)
                resultMenu.targetScreen = 6;
            
            else
                resultMenu.targetScreen = -1;
        }
        
        else 
        {
            resultMenu.anchor = Graphics.VCENTER;
            resultMenu.targetScreen = 5;
        } 
        
        // New high score?
        if (won && (currentMenu = saveData.insertTime(gameTime / 100)) != null) 
        {
            state = 5;
            currentMenu.targetScreen = 0; 
            currentMenu.anchor = -1;
        } 
        
        else
        {
            state = 4;
            currentMenu = resultMenu;
        } 
        
        // Play sound
        if (won)
            effects.playSound(1);
        
        else 
            effects.playSound(2);
        
        // Dropping the loading screen sends the key handler back to the main screen (0) rather than
        // the in-game menu (1).
        loadingScreen = null;
        repaint();
    }
    
    /** Resource image data. */
    public static short[][] images;
    
    /**
     * A thread that handles most of the preparations needed on application start.
     * Slows it down if too fast to show some eye candy. Also, takes care of screen transitions.
     */
    public void run()
    {
        // Stays 0 if the logo step fails, so the later wait is skipped.
        long timeLimit = 0;
        
        try 
        {
            // Load logos
            DataInputStream input = null;
            
            try 
            {
                input = new DataInputStream(getClass().getResourceAsStream("/br"));
                // The splash stream holds a single image. An images array of length 1 tells paint
                // to draw it centred on its own.
                images = new short[1][];
                images[0] = readImage(input);
                input.close();
                display.setCurrent(this);

                // Pause on the logo splash screen
                try
                { 
                    Thread.sleep(2000); 
                } 

                catch (InterruptedException e) {}
            }

            catch (Exception e)
            {
                // Without a splash logo the canvas is shown once the main images are loaded.
                images = null; 
            } 
            
            // Set minimum time limit
            timeLimit =  System.currentTimeMillis() + 3000;
            
            // The canvas has not been shown yet if the logo failed to load.
            if (images == null)
                display.setCurrent(this);
            
            // Load images
            input = new DataInputStream(getClass().getResourceAsStream("/im"));
            short n = input.readShort();
            images = new short[n][];
            int count = 0;
            images[count++] = readImage(input);
            // Image 0 is the banner, and its height sets the top strip used by every screen.
            bannerHeight = getImageHeight(0);
            // Spreads the 70-point budget over the remaining images. This divides by zero if the
            // stream holds only one image.
            int update = loadProgressBudget / (n - count);

            while (count < images.length)
            {
                images[count++] = readImage(input);
                loadProgress -= update;
                repaint();

                try
                { 
                    // Pauses so each step of the progress bar can be seen.
                    Thread.sleep(200); 
                } 

                catch (InterruptedException e) {}
            }

            input.close();

            effects.lightsOn();
            Layout.setSize(getWidth(), getHeight());
            
            // Read menu texts
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/st"));
            texts = GMIDlet.readStringArray(dis);
            dis.close();
            
            // Load sprite images
            input = new DataInputStream(getClass().getResourceAsStream("/spr"));
            n = input.readShort();
            SpriteSheet.initRegistry(n);
            // Spreads the 20-point sprite budget over the sheets. Integer division can leave some
            // progress unspent, and the value is forced to 10 afterwards.
            update = spriteProgressBudget / n;
            
            for (int i = 0; i < n; i++)
            {
                SpriteSheet.loadTemplate(input);
                loadProgress -= update;
                repaint();
            }
            
            input.close();
        } 
        
        catch (IOException e) {}
        
        // Progress values are fixed from here on, whatever the budgets left over.
        loadProgress = 10;
        effects.menuWidth = getWidth() - margin;
        effects.menuHeight = getHeight() - bannerHeight;
        RecordStore rs = null;
        
        // Read save data
        try
        {
            rs = RecordStore.openRecordStore("s_" + saveKey, false);
            // Only the first record is read, matching the single record written by saveGame.
            byte[] data = rs.getRecord(1);
            
            if (data != null)
            {
                int ptr = 0;
                effects.effectFlags = data[ptr++];
                saveData = new SaveData(data, ptr);
            }
            
            rs.closeRecordStore();
        }
        
        catch (RecordStoreException e) 
        {
            // A missing store is a normal first run and gets default save data. The flags keep
            // their default value.
            saveData = new SaveData(null, 0);
            
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            
            catch (RecordStoreException ex) {}
        }
        
        saveData.width = getWidth() - margin;
        saveData.height = getHeight() - bannerHeight;
        loadProgress = 6;
        repaint();

        // Create menus
        mainMenu = new Menu(getWidth() - margin, getHeight() - bannerHeight, 0);
        // Button order here is the on-screen order of the main menu.
        newGameButton = mainMenu.addItem(0, texts[6]);
        continueButton = mainMenu.addItem(0, texts[5]);
        loadButton = mainMenu.addItem(0, texts[4]);
        scoresButton = mainMenu.addItem(0, texts[9]);
        optionsButton = mainMenu.addItem(0, texts[3]);
        recordsButton = mainMenu.addItem(0, texts[20]);
        helpButton = mainMenu.addItem(0, texts[7]);
        aboutButton = mainMenu.addItem(0, texts[8]);
        exitButton = mainMenu.addItem(0, texts[1]);
        backButton = mainMenu.addItem(0, texts[14]);
        mainMenu.wrap = true;
        // Sounds are loaded on this thread, which blocks until the sound stream has been read.
        effects.run(); // Load sounds
        
        loadProgress = 3;
        repaint();
            
        // Screen height other than 128
        if (getHeight() != 128)
        {
            // On any screen height other than 128, starting or continuing a game shows text 37
            // instead.
            messageIndex = 37;    
        }

        loadProgress = 0;
        repaint();

        // Keep the splash screen visible for the minimum time
        long delay = timeLimit - System.currentTimeMillis();

        if (delay > 0)
        {
            try 
            { 
                Thread.sleep(delay); 
            }
            
            catch (InterruptedException ex) {} 
        }

        // Clearing the second logo keeps images longer than 1, so paint takes the banner path but
        // skips both logos.
        images[1] = null; // Show only 1 logo
        setScreen(0);
        repaint();
    }
    
    /**
     * Transition setups for buttons and screens.
     * @param screen Which screen to prepare for.
     */
    private void setScreen(int screen)
    {
        // Screen 0 is the main menu, and 1 is the same menu opened from a running game. New game
        // is never enabled here.
        boolean mainScreen = screen == 0;
        newGameButton.setEnabled(false);
        continueButton.setEnabled(!mainScreen);
        loadButton.setEnabled(mainScreen);
        scoresButton.setEnabled(mainScreen);
        recordsButton.setEnabled(mainScreen);
        aboutButton.setEnabled(mainScreen);
        exitButton.setEnabled(mainScreen);
        backButton.setEnabled(!mainScreen);
        
        if (!mainScreen)
            mainMenu.anchor = Graphics.LEFT | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER; 
        
        else
            mainMenu.anchor = -1;
        
        currentMenu = mainMenu;
        mainMenu.layout();
        state = screen;
    }
    

    public void keyPressed(int keyCode)
    {
        if (state == -1)
            return;
        
        if (state == 10)
        {
            // The left soft key (-6) pauses play and opens the in-game menu. All other keys go to
            // the game.
            if (keyCode == -6)
            {
                loadingScreen.pause();
                repaintRequested = true;
                setScreen(1);
                repaint();
            }
            
            else
                loadingScreen.onKey(keyCode); 
            
            return;
        }
        
        // The right soft key (-7) backs out of these screens, to the in-game menu if a game is
        // loaded and to the main menu otherwise.
        if (keyCode == -7 && (state == 3 || state == 6 || state == 2 || state == 4 || state == 11)) 
            setScreen(loadingScreen == null ? 0 : 1);
        
        else
        {
            int action = mapKeyToAction(keyCode);
            
            switch (state)
            {
            // Main menu
            case 1:
            case 0: 
                // In the menu, the right soft key resumes a paused game. It does nothing when no
                // game is loaded.
                if (keyCode == -7)
                {
                    if (loadingScreen != null)
                    {
                        currentMenu = null;
                        state = 10;
                        loadingScreen.resume();
                    }
                }
                
                else
                    onButtonPressed(mainMenu.handleKey(keyCode, action)); 
                
                break;
            
            // Options menu
            case 2:
                effects.onOptionToggled(currentMenu.handleKey(keyCode, action));
                break;
                
            // Reading screen
            case 3:
                currentMenu.handleKey(keyCode, action);
                break;
                
            // Level result screen
            case 4:
                // A target of 5 means a retry, which uses the continue path. Any other
                // non-negative target loads the next level through new game. Both reload the level
                // from the saved level number.
                if (keyCode == -6 && currentMenu.targetScreen >= 0) 
                {
                    if (currentMenu.targetScreen == 5)
                        onButtonPressed(continueButton);
                    
                    else 
                        onButtonPressed(newGameButton);
                }
                
                else 
                    currentMenu.handleKey(keyCode, getGameAction(keyCode)); 
                
                break;
                
            // New high score screen
            case 5:
                if (keyCode == -6) 
                {
                    currentMenu = resultMenu;
                    state = 4;
                } 
                
                else
                    currentMenu.handleKey(keyCode, getGameAction(keyCode)); 
                
                break;
                
            // High scores/records
            case 6:
                if (keyCode == -6) 
                {
                    // The left soft key cycles through the per-level score pages and wraps after
                    // the last level.
                    if (++selectedIndex == SaveData.slotCount)
                        selectedIndex = 0;
                    
                    currentMenu = saveData.buildTimeList(selectedIndex);
                } 
                
                else 
                    currentMenu.handleKey(keyCode, action);             
                
                break;
                
            // In Game Records keys
            case 12:
                if (keyCode == -7)
                {
                    // Save-data state 1 leaves the records screen with this key. State 2 lets the
                    // save data handle the key itself.
                    if (saveData.mode == 1)
                        setScreen(0);
                    
                    else if (saveData.mode == 2)
                        saveData.handleEvent(keyCode, action);
                }
                
                else
                {
                    saveData.handleEvent(keyCode, action);
                    currentMenu = saveData.form;
                }
                break;
                
            // In Game Load keys
            case 11:
                // A non-null result means a slot was chosen, and the game then starts like a new
                // game.
                if (saveData.handleEvent(keyCode, action) != null)
                    onButtonPressed(newGameButton);
                
                break;
            }
        }
        
        repaint();
    }
    
    /**
     * Determine which main menu button to act on.
     * @param item Current item or null if not applicable.
     */
    public void onButtonPressed(MenuItem item)
    {
        if (item == null)
            return;
        
        if (item == loadButton || item == newGameButton || item == continueButton)
        {
            if (item == loadButton)
            {
                state = 11;
                currentMenu = saveData.buildLoadMenu();
                repaint();
                return;
            }
            
            // Show message instead
            if (messageIndex >= 0)
            {
                state = 3;
                currentMenu = new Menu(getWidth() - margin, getHeight() - bannerHeight, 1);
                currentMenu.lineSpacing = 20;
                currentMenu.style = 1;
                currentMenu.addItem(2, texts[messageIndex]);
                currentMenu.anchor = Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER;
                repaint();
                return;
            }
            
            // Any previous game is disposed before a new loading screen replaces it.
            if (loadingScreen != null)
            {
                loadingScreen.stopThread();
                loadingScreen = null;
            }
            
            loadingScreen = new LoadingScreen(this);
            currentMenu = null;
            state = 9;
            loadingScreen.effects = effects;
            StringBuffer path = new StringBuffer("/");
            path.append(saveKey);
            // The level resource path is "/" followed by the save key and the level number, for
            // example "/l3".
            path.append(saveData.getSelectedSlot());
            loadingScreen.startLoading(path.toString());
        }
        
        else if (item == aboutButton)
            loadMenuFromResource("ab"); 
        
        else if (item == helpButton)
            loadMenuFromResource("he"); 
        
        else if (item == scoresButton)
        {
            state = 6;
            selectedIndex = 0;
            currentMenu = saveData.buildTimeList(selectedIndex);
        } 
        
        else if (item == exitButton)
            midlet.quit();
        
        else if (item == backButton)
        {
            // Back is enabled only on screen 1, which is reached only while a level is loaded.
            loadingScreen.stopThread();
            loadingScreen = null;
            setScreen(0);
            repaint();
        }
        
        else if (item == optionsButton)
        {
            state = 2;
            currentMenu = effects.createOptionsMenu();
        }
        
        // This is a separate if, outside the else chain above, so it is tested for every item.
        if (item == recordsButton)
        {
            state = 12;
            currentMenu = saveData.buildNameList();
        }
    }
    
    /**
     * Map a platform-specific key to a primary game action.
     * @param keyCode Key code from a KEY_XXXX constant.
     * @return Game action from a FIRE, UP, etc. constant.
     */
    public int mapKeyToAction(int keyCode)
    {
        switch (keyCode)
        {
        // Soft keys and the select key
        case -7:
        // Both soft keys and the select key act as FIRE, as do the keys that getGameAction may
        // leave unmapped on keypads.
        case -6:
        case -5:
        case KEY_NUM5:
            return FIRE;
            
        case KEY_NUM2:
            return UP;
            
        case KEY_NUM4:
            return LEFT;
            
        case KEY_NUM6:
            return RIGHT;
            
        case KEY_NUM8:
            return DOWN;
        }
        
        return getGameAction(keyCode);
    }
    
    /**
     * Retrieve image width.
     * @param index Index in "images" array.
     */
    public static int getImageWidth(int index)
    {
        short[] image = images[index];
        // Images store their width and height in the last two entries, after the pixels.
        return image[image.length - 2];
    }
    
    /**
     * Retrieve image height.
     * @param index Index in "images" array.
     */
    public static int getImageHeight(int index)
    {
        short[] image = images[index];
        return image[image.length - 1];
    }
    
    /**
     * Read image pixels followed by its width and height.
     * @param input A stream to read from.
     * @return Image pixels with width and height appended, or null if the width is not positive.
     */
    public static short[] readImage(DataInputStream input) throws IOException
    {
        short w = input.readShort();
        short[] image = null;
        
        if (w > 0)
        {
            short h = input.readShort();
            // Pixels are w*h shorts in row-major order, then width and height. A non-positive
            // width reads nothing more and returns null.
            image = new short[2 + w * h];
            int i = 0;
            
            for (; i < image.length - 2; i++)
                image[i] = input.readShort();
            
            image[i++] = w;
            image[i++] = h;
        }
        
        return image;
    }
    
    /**
     * Draw loaded image using optimized transparency blending.
     * @param g Graphics for use.
     * @param n Image number.
     * @param x Horizontal position.
     * @param y Vertical position.
     * @param anchor Anchor flags.
     */
    public static void drawImage(DirectGraphics g, int n, int x, int y, int anchor)
    {
        short[] image = images[n];
        short w = image[image.length - 2];
        short h = image[image.length - 1];
        
        if ((anchor & Graphics.RIGHT) > 0)
            x -= w;
        
        else if ((anchor & Graphics.HCENTER) > 0)
            x -= w >> 1;
        
        if ((anchor & Graphics.BOTTOM) > 0)
            y -= h;
        
        else if ((anchor & Graphics.VCENTER) > 0)
            y -= h >> 1;
        
        // Pixels are in 4444 ARGB format, with the stored width used as the scan length.
        g.drawPixels(image, true, 0, w, x, y, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
    
    /**
     * Draw image from sprite sheet using optimized transparency blending.
     * @param g Direct graphics.
     * @param n Image number.
     * @param x Horizontal position.
     * @param y Vertical position.
     * @param xFrames Horizontal frame count.
     * @param yFrames Vertical frame count.
     * @param xFrame Frame horizontal index.
     * @param yFrame Frame vertical index.
     */
    public static void drawImageCell(DirectGraphics g, int n, int x, int y, int xFrames, int yFrames, int xFrame, int yFrame)
    {
        short[] image = images[n];
        short w = image[image.length - 2];
        short h = image[image.length - 1];
        
        // Assumes the frames divide the image evenly. Any leftover pixels are never drawn.
        int frameWidth = w / xFrames;
        int frameHeight = h / yFrames;
        int offset = xFrame * frameWidth;
        // Row-major offset to the frame. For example, a 44x8 image in 11x1 frames puts frame 3 at
        // offset 3 * 4 = 12.
        offset += yFrame * w * frameHeight;
        
        g.drawPixels(image, true, offset, w, x, y, frameWidth, frameHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
    
    /**
     * Draw a large number using a custom image.
     * @param g Direct graphics object.
     * @param n Image index.
     * @param number Number to draw.
     * @param numeralCount Number of numerals to draw.
     * @param x Horizontal position of the right edge.
     * @param y Vertical position.
     * @param space Separation between numerals.
     * @param showLeadingZeros Whether to draw zeros on the left.
     */
    public static void drawNumber(DirectGraphics g, int n, int number, int numeralCount, int x, int y, int space, boolean showLeadingZeros)
    {
        // The numeral image holds 11 equal cells: digits 0 to 9, then cell 10 for a blank.
        int w = getImageWidth(n) / 11;
        x -= w;
        
        // Digits are drawn right to left starting from the right edge. Digits past the number show
        // as blank unless leading zeros are on.
        while (numeralCount-- > 0)
        {
            int numeral = 10;
            
            if (number > 0)
                numeral = number % 10;
            
            else if (number == 0) 
                numeral = 0;
            
            drawImageCell(g, n, x, y, 11, 1, numeral, 0);
            x -= w + space;
            // After the number's last digit, -1 leaves the rest blank; a zero value shows one 0.
            number = (number >= 10 || showLeadingZeros) ? number / 10 : -1;
        }
    }
    
    /** User interface texts. */
    public static String[] texts;
}
