/*
 * Starts the game the first time the MIDlet gets the screen by running a GameCanvas on its own
 * thread, and asks that canvas to save whenever the app is destroyed or quits.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GMIDlet extends MIDlet
{
	private Display display;
	private GameCanvas gameLoop;

	protected void startApp() throws MIDletStateChangeException
	{
		display = Display.getDisplay( this );
		if( display.getCurrent() == null )
		{
			gameLoop = new GameCanvas( this );
			new Thread( gameLoop ).start();
		}
	}

	protected void pauseApp(){}

	protected void destroyApp( boolean unconditional )
	{
		if( gameLoop != null ) gameLoop.saveGame();
	}

	public void quit()
	{
		destroyApp( false );
		notifyDestroyed();
	}

	public static String[] readStringArray( DataInputStream in ) throws IOException
	{
		// A short count comes before the UTF strings, so a negative count throws.
		String[] a = new String[ in.readShort() ];
		for( int i = 0; i < a.length; i++ )
			a[i] = in.readUTF();
		return a;
	}
}
