import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen implements Runnable
{

	// current time in milliseconds, masked to a positive int
	public static int frameTime;

	// screen offset and size
	public int offsetX;
	public int offsetY;
	public int screenWidth;
	public int screenHeight;

	// associated canvas
	private GameCanvas canvas;

	// loading progress ( 0 to 100 )
	private int loadProgress = 100;

	// delayed key
	private int pendingKey;
	private boolean keyPending;

	// sprites
	private Layout map;
	private ScriptedSprite player;
	private ScriptedSprite[] enemies;
	private SpriteSheet crash;
	private int enemiesLeft;

	// sounds
	public EffectsManager effects;

	// map limits
	private int leftLimit, rightLimit, topLimit, bottomLimit;

	// pan area
	private int panX, panY;
	private int startLives;
	private int maxScrollX, maxScrollY;
	private int leftEdge, topEdge;
	private int rightEdge, bottomEdge;
	private int targetPanX, targetPanY;
	private int jumpTimer = 0;
	private int moveDelay = 0;

	// scrolling
	private int scrollX;
	private int scrollY;
	private Image backBuffer = null;

	private int hintState;
	private int hintTimer;
	private int centerX;

	private String resourcePath;

	private Thread gameThread;
	private static boolean running;
	private boolean paused, processing;

	private int boostTimer;
	private int baseSpeed;
	private int hitPause;

	// time spent paused
	private int pausedTotal;
	private int pauseStart;

	// given a canvas
	public LoadingScreen( GameCanvas canvas )
	{
		this.canvas = canvas;

		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();

		// Horizontal position that centers the hint image (image 5) on the screen.
		centerX = ( screenWidth - GameCanvas.getImageWidth( 5 ) ) >> 1;

		// A private back buffer is created only when the platform does not double-buffer the
		// canvas.
		if ( !canvas.isDoubleBuffered() )
		{
			// create back buffer
			backBuffer = Image.createImage( screenWidth, screenHeight );
		}	

	}

	// method that loads the level
	public void loadLevel( DataInputStream stream )
	throws IOException
	{
		// The layer count is read and ignored.
		stream.readShort(); // assume a level with 1 layer

		loadProgress -= 10;
		canvas.repaint();

		// create the map and fill it from the stream
		SpriteSheet.clipRight = screenWidth;
		SpriteSheet.clipBottom = screenHeight;
		map = new Layout( this, screenWidth, screenHeight );
		map.load( stream );
		map.setView( 0, 0, 1, 1 );

		loadProgress -= 20;
		canvas.repaint();

		int maxSprites = stream.readShort();
		enemiesLeft = maxSprites - 1;

		// create the array to store the non-player sprites
		enemies = new ScriptedSprite[ maxSprites - 1 ];

		// Each sprite, the player included, takes an equal share of about 40 progress points. With
		// 3 sprites delta is 13, so 39 in total. maxSprites must be at least 1, or this divides by
		// zero and the array size below goes negative.
		int delta = 40 / maxSprites;

		// load the player
		player = new ScriptedSprite();
		player.readAttributes( stream );
		player.setVisible( true );
		player.repeatCount = 0;
		baseSpeed = player.maxSpeed;

		loadProgress -= delta;
		canvas.repaint();

		map.player = player;
		// Lives at load time. endLevel charges (lives lost) * player.delay as a time penalty,
		// never below zero.
		startLives = player.lives;

		// load the rest of the sprites
		for ( short i = 0; i < maxSprites - 1; ++i )
		{
			// read the sprite from the stream
			ScriptedSprite sprite = new ScriptedSprite();
			sprite.readAttributes( stream );
			sprite.map = map;
			sprite.repeatCount = 0;

			// add it to the array
			enemies[ i ] = sprite;

			loadProgress -= delta;
			canvas.repaint();
		}

		// The player's limits are inset by half its frame size on each side of the map.
		leftLimit = player.frameWidth >> 1;
		rightLimit = map.mapWidth - leftLimit;
		topLimit = player.frameHeight >> 1;
		bottomLimit = map.mapHeight - topLimit;

		crash = new SpriteSheet();
		crash.readAttributes( stream );
		crash.endActions = 6;

		loadProgress -= 10;
		canvas.repaint();

		loadProgress -= 10;
		canvas.repaint();

		int panAreaX = 0;
		int panAreaY = 0;

		// calculate the pan area
		leftEdge = (100 - panAreaX) * screenWidth / 200;
		rightEdge = screenWidth - leftEdge;
		topEdge = (100 - panAreaY) * screenHeight / 200;
		bottomEdge = screenHeight - topEdge;

		// calculate the maximum value of scrolling
		// Scroll values must be within 0..maxScroll{X|Y} at all times
		maxScrollX = map.mapWidth - screenWidth;
		maxScrollY = map.mapHeight - screenHeight;

		// set the progress of loading to 0
		loadProgress = 0;
	}

	public void initLevel()
	{
		player.start();
		for ( int i = 0; i < enemies.length; ++i )
		{
			if ( enemies[i].visible )
			{
				enemies[ i ].start();
			}
		}
		
		// setup the player in its initial state
		player.reset();
		player.setMotion( 4, 1 );

		// reset enemies to their initial state
		for ( int i = enemies.length - 1; i >= 0; --i )
		{
			enemies[ i ].reset();
		}
		
		// adjust the pan to the current direction of the player
		targetPanX = SpriteSheet.dirX( player.direction ) * 16;
		targetPanY = SpriteSheet.dirY( player.direction ) * 16;

		// setup the current level state
		paused = true;
	}

	private void endLevel()
	{
		// Clearing gameThread makes the game loop stop after the current frame.
		gameThread = null;
		int totalTime = frameTime - pausedTotal;
		int delta = Math.max( 0, startLives - player.lives ) * player.delay;

		// tell the canvas we have finished the level
		canvas.showResult( player.hasLives(), delta, totalTime + delta );
	}

	// resume the level execution
	protected void resume()
	{
		paused = false;
		
		// Only a recorded pause start is added, so resuming without a prior pause adds nothing.
		if ( pauseStart > 0 )
		{
			pausedTotal += ( frameTime - pauseStart );
			pauseStart = 0;
		}
	}	

	// pause the level execution
	protected void pause()
	{
		paused = true;
		pauseStart = frameTime;

		// stop the player on the screen
		if ( player != null )
		{
			player.setVelocity( 0, 0 );
		}
	}

	// processes key actions
	public void onKey( int key )
	{
		// ignore key presses while paused or while the user is interacting with the screen
		if ( paused || processing )
		{
			return;
		}

		// save the key pressed
		pendingKey = key;
		keyPending = true;
	}

	private void handleKey( int key )
	{
		// ignore key presses while the player is out or the crash animates
		if ( !player.hasLives() || crash.isAnimating() )
		{
			return;
		}

		int action = canvas.mapKeyToAction( key );

		switch ( action )
		{
			case Canvas.UP:
			case Canvas.FIRE:
				// start the jump
				if ( jumpTimer <= 0 && player.speed > 0 )
				{
					jumpTimer = 7 + 3 * player.speed;
					hintState = 1;
					hintTimer = 12;

					effects.playSound( 4 );
				}
				break;

			case Canvas.LEFT:
			{
				if ( jumpTimer <= 0 )
				{
					// LEFT raises the direction and RIGHT lowers it, both kept within 2..6.
					if (  player.direction < 6 )
					{
						player.turnBy( 1, 0 );
					}
				}

				moveDelay = 0;
			}
			break;

			case Canvas.RIGHT:
			{
				if ( jumpTimer <= 0 )
				{
					if ( player.direction > 2 )
					{
						player.turnBy( -1, 0 );
					}
				}

				moveDelay = 0;
			}
			break;
		}
	}

	// method that paints the level
	protected void paint( Graphics graphics )
	{					
		// throw out when paused
		if ( paused )
		{
			return;
		}

		// calculate the position of the game on screen
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY() );
		graphics.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );

		DirectGraphics g = DirectUtils.getDirectGraphics( graphics );
		Graphics screen = graphics;

		graphics.translate( offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY() );
		graphics = ( backBuffer != null ) ? backBuffer.getGraphics() : graphics;
		if ( graphics != screen )
			g = DirectUtils.getDirectGraphics( graphics );

		graphics.setGrayScale( 255 );
		graphics.setClip( 0, 0, screenWidth, screenHeight );

		// draw the layers
		map.paint( g, scrollX, scrollY );

		// clip to the actual viewport
		graphics.setClip( offsetX, offsetY, screenWidth, screenHeight );

		// draw the sprites
		for ( int i = enemies.length - 1; i >= 0; --i )
		{
			SpriteSheet s = enemies[i];

			if ( s != null && s.visible )
			{
				s.paint( g, -scrollX, -scrollY );
			}
		}

		// the player blinks while invulnerable
		if ( ( hitPause % 3 ) < 1 )
		{
			player.paint( g, -scrollX, -scrollY );
		}
		if ( crash.visible )
		{
			crash.paint( g, -scrollX, -scrollY );
		}

		// if we're rendering to the back buffer, copy the rendered frame to the canvas
		if ( graphics != screen )
		{
			// draw the back buffer to screen, then the info bars over it
			screen.drawImage( backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP );
			graphics = screen;
			g = DirectUtils.getDirectGraphics( screen );
		}

		// paint the info bars

		// lives
		graphics.setClip( screenWidth - 23, 0, 23, 14 );
		GameCanvas.drawImage( g, 4, screenWidth, 0, Graphics.TOP | Graphics.RIGHT );
		GameCanvas.drawNumber( g, 3, player.lives, 1, screenWidth - 14, 3, 0, false );

		// time
		graphics.setClip( 0, 0, 67, 14 );
		GameCanvas.drawImage( g, 4, 0, 0, Graphics.TOP | Graphics.LEFT );
		graphics.setClip( 0, 0, screenWidth, screenHeight );

		// The elapsed time is counted in tenths of a second. For example, 125300 ms gives 1253,
		// then 125 seconds, drawn as 5 seconds (125 % 60) and 2 minutes (125 / 60).
		int time = ( frameTime - pausedTotal ) / 100;
		GameCanvas.drawNumber( g, 3, time, 1, 67, 3, 0, true );
		time /= 10;

		GameCanvas.drawNumber( g, 3, time % 60, 2, 54, 3, 0, true );
		GameCanvas.drawNumber( g, 3, time / 60, 2, 32, 3, 0, false );
		
		if ( hintState >= 0 )
		{
			if ( (hintTimer % 5) < 3 )
			{
				GameCanvas.drawImageCell( g, 5, centerX, 16, 1, 3, 0, hintState );
			}
		}
	}

	// game loop
	public void run()
	{
		try
		{
			canvas.serviceRepaints();
			Thread.sleep( 50 );
			// wait before loading the level
			while ( running )
				Thread.sleep( 200 );
			// load the level data
			try
			{
				DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( resourcePath ) );
				loadLevel( stream );
				stream.close();
			}
			catch ( Exception exc )
			{
			}
			// The next instance will wait until this loop ends and clears running.
			running = true;

			initLevel();
			resume();

			canvas.repaint();

			for ( Thread thread = Thread.currentThread(); gameThread == thread; )
			{
				// retrieve the current time
				long currentTime = System.currentTimeMillis();

				// store the current time
				frameTime = (int) ( currentTime & 0x7FFFFFFF );
				
				// After loadLevel leaves loadProgress at 0, it first reaches -1 on the first game
				// frame, so the clock origin is set then. Load time is therefore excluded from the
				// level time. loadProgress keeps falling afterwards, so getLoadProgress is
				// negative once play starts.
				if ( --loadProgress == -1)
				{
				pausedTotal = frameTime;
				}

				// handle pending key press
				if ( keyPending )
				{
					keyPending = false;
					handleKey( pendingKey );
				}

				processing = false;

				if ( !paused )
				{
					// pan the view in the player's direction
					targetPanX = SpriteSheet.dirX( player.direction ) * 16;
					targetPanY = 12 + SpriteSheet.dirY( player.direction ) * 12;

					// The hint image shows while hintTimer is at least -1. Setting hintTimer to 12
					// keeps it visible for about 14 frames.
					if ( hintTimer-- < 0 )
					{
						hintState = -1;
					}

					// turn the player back periodically
					--moveDelay;
					// Turning resets moveDelay to 0, so the automatic turn fires on the very next
					// frame. After that it fires every 12 frames from directions 2, 3, 5 and 6,
					// and every 6 frames from 4.
					if ( moveDelay <= 0 )
					{
						switch ( player.direction )
						{
							case 2:
							case 6:
								moveDelay = 12;
								player.turnBy( 0, -1 );
								// Speed is not allowed to stay below zero after turning back from
								// a side direction.
								if ( player.speed < 0 )
								
								{
									player.setMotion( player.direction, 0 );
								}
								break;

							case 3:
							case 5:
								moveDelay = 12;
								player.turnBy( 0, 1 );
								break;

							case 4:
								moveDelay = 6;
								player.turnBy( 0, 1 );
								break;
						}
					}

					// end the jump once it has finished
					if ( --jumpTimer >= 0 )
					{
						if ( player.direction == 3 )
						{
							player.forcedFacing = 1;
						}
						else if ( player.direction == 4 )
						{
							player.forcedFacing = 0;
						}
						else if ( player.direction == 5 )
						{
							player.forcedFacing = 7;
						}
						else if ( hintState == 1 )
						{
							hintState = -1; // no hint image
							hintTimer = 0;
						}
					}
					else
					{
						if ( hintState == 1 )
						{
							hintState = -1; // no hint image
							hintTimer = 0;
						}
						player.forcedFacing = -1;
					}

					// update the sprites' position
					if ( player.visible )
					{
						if ( hitPause > 0 )
						{
							--hitPause;
						}

						--boostTimer;
						// When the boost countdown ends, maxSpeed drops by one per frame until the
						// speed no longer exceeds baseSpeed.
						if ( boostTimer <= 0 )
						{
							// slow down back to the base speed
							if ( player.speed > baseSpeed )
							{
								player.maxSpeed--;
								player.turnBy( 0, -1 );
							}
							else
							{
								player.maxSpeed = baseSpeed;
							}
							boostTimer = 0;
						}

						// check whether the player should be animating or not
						if ( player.velX == 0 && player.velY == 0 )
						{
							player.stopAnimation();
						}
						else if ( !player.isAnimating() )
						{
							player.startAnimation();
						}

						player.update();
						map.update();

						// only check collisions while the player is not invulnerable
						int collisionInfo = 0;
						// While hitPause counts down after a respawn, map collisions are skipped
						// entirely.
						if ( hitPause == 0 )
						{
							collisionInfo = map.collideWith( player );
						}

						// lose a life on collision
						if ( ( collisionInfo & 2 ) > 0 || ( jumpTimer <= 0 && ( collisionInfo & 1 ) > 0 ) )
						{
							switchToCrash();
						}

						// collect pickups
						collectPickups();

						map.update();

						// constrain player to map confines
						if ( player.posX < leftLimit )
						{
							player.posX = leftLimit;
							player.forcedFacing = -1;
							jumpTimer = 0;
							player.setMotion( 4, player.speed - 1 );
						}
						if ( player.posX > rightLimit )
						{
							player.posX = rightLimit;
							player.forcedFacing = -1;
							jumpTimer = 0;
							player.setMotion( 4, player.speed - 1 );
						}
						if ( player.posY < topLimit )
						{
							player.posY = topLimit;
						}
						// did the player reach the end of the level?
						if ( player.posY > bottomLimit )
						{
							// stop the player
							player.posY = bottomLimit;
							player.setVelocity( 0, 0 );

							// terminate this level with success
							endLevel();
						}

						// scroll the area
						// stretch the scroll variables
						int panDelta = ( targetPanX - panX );
						// Pan targets are always multiples of 4 (16 * dir, 12 + 12 * dir), so
						// stepping by 4 lands exactly on them. A target not divisible by 4 would
						// make the pan oscillate.
						if ( panDelta != 0 )
						{
							if ( panDelta > 0 )
							{
								panX += 4;
							}
							else
							{
								panX -= 4;
							}
						}

						// get the scroll position based on the player
						int screenPos = player.posX - ( scrollX - panX );

						// first check X for panning
						if ( screenPos < leftEdge )
						{
							// adjust the position of scroll to make the player visible again
							scrollX -= ( leftEdge - screenPos );
							// verify scroll boundaries
							if ( scrollX < 0 )
							{
								scrollX = 0;
							}
						}
						if ( screenPos > rightEdge )
						{
							// adjust the position of scroll to make the player visible again
							scrollX += ( screenPos - rightEdge );
							// verify scroll boundaries
							if ( scrollX > maxScrollX )
							{
								scrollX = maxScrollX;
							}
						}

						panDelta = ( targetPanY - panY );
						if ( panDelta != 0 )
						{
							if ( panDelta > 0 )
							{
								panY += 4;
							}
							else
							{
								panY -= 4;
							}
						}

						// get the scroll position based on the player
						screenPos = player.posY - ( scrollY - panY );

						// then check Y for panning
						if ( screenPos < topEdge )
						{
							// adjust the position of scroll to make the player visible again
							scrollY -= ( topEdge - screenPos );
							// verify scroll boundaries
							if ( scrollY < 0 )
							{
								scrollY = 0;
							}
						}
						if ( screenPos > bottomEdge )
						{
						// adjust the position of scroll to make the player visible again
							scrollY += ( screenPos - bottomEdge );
							// verify scroll boundaries
							if ( scrollY > maxScrollY )
							{
								scrollY = maxScrollY;
							}
						}
					}

					// update the non player sprites
					for ( int i = enemies.length - 1; i >= 0; --i )
					{
						SpriteSheet s = enemies[i];
						if ( s.visible )
						{
							// check whether the enemy should be animating or not
							if ( !s.isAnimating() && ( s.velX != 0 || s.velY != 0 ) )
							{
								s.startAnimation();
							}
							else if ( s.velX == 0 && s.velY == 0 )
							{
								s.stopAnimation();
							}

							s.update();
						}
					}

					// stop if the level was shut down meanwhile
					if ( gameThread != thread )
					{
						break;
					}

					// set the new scroll position
					map.setScroll( scrollX, scrollY );

					// repaint the screen
					canvas.repaint();
					canvas.serviceRepaints();

					// check collisions with the enemies
					if ( player.visible && hitPause == 0 )
					{
						for ( int i = enemies.length - 1; i >= 0; --i )
						{
							ScriptedSprite se = enemies[i];
							if ( se.visible && se.collidesWith( player ) )
							{
								switchToCrash();
								damageEnemy( se );
							}
						}					
					}

					// check whether the crash has played out and the player can return
					if ( !player.visible )
					{
						crash.update();
						if ( !crash.isAnimating() )
						{
							// The crash animation has finished. With no lives left the level
							// fails; otherwise the player respawns where the crash ended up,
							// with 15 frames of invulnerability.
							if ( !player.hasLives() )
							{
								player.setVisible( false );
								// terminate this level with failure
								endLevel();
							}
							else
							{
								hitPause = 15;
								player.posX = crash.posX;
								player.posY = crash.posY;
								player.setVelocity( crash.velX, crash.velY );
								player.setVisible( true );
							}
						}
					}
				}

				// sleep until the next frame
				long sleepTime = ( currentTime + 80 ) - System.currentTimeMillis();

				// pause the thread for the remaining time in a synchronized manner
				if ( sleepTime > 0 )
				{
					synchronized ( this )
					{
						wait( sleepTime );
					}
				}
			}
		}
		catch ( InterruptedException e )
		{
		}
		
		// release the level
		player = null;
		enemies = null;
		running = false;
	}

	private void switchToCrash()
	{
		effects.vibrate( 100 );

		hintState = 2;
		hintTimer = 12;

		player.forcedFacing = -1;
		boostTimer = 0;

		jumpTimer = 0;

		// Losing a life hides the player while the crash plays out at its position and
		// velocity.
		--player.lives;
		player.setVisible( false );

		crash.maxSpeed = player.maxSpeed;
		crash.setVisible( true );
		crash.startAnimation();
		crash.posX = player.posX;
		crash.posY = player.posY;
		crash.setVelocity( player.velX, player.velY );
		crash.start();

		effects.playSound( 3 );							
	}

	private void collectPickups()
	{
		// collect pickups?
		if ( map.pickupHits > 0 )
		{
			// Each pickup hit adds one life.
			player.lives += map.pickupHits;

			effects.playLastSound( 1 );
		}

		// collect speed boosts?
		if ( map.boostHits > 0 )
		{
			player.maxSpeed = baseSpeed + map.boostHits;
			// The boost lasts 30 frames before the slowdown starts.
			boostTimer = 30;

			effects.playLastSound( 2 );

			hintState = 0; // speed
			hintTimer = 12;
		}
	}

	private void damageEnemy( ScriptedSprite enemy )
	{
		// Each collision takes one count from the enemy. When it has no lives left, the enemy is
		// stopped and no longer counted.
		--enemy.lives;

		// remove the enemy if it is out of lives
		if ( !enemy.hasLives() )
		{
			enemy.stop();
			--enemiesLeft;
			if ( enemiesLeft == 0 )
			{
			}
		}

	}

	public int getLoadProgress()
	{
		return loadProgress;
	}

	public void stopThread()
	{
		gameThread = null;
	}

	public void startLoading( String resourcePath )
	{
		this.resourcePath = resourcePath;
		gameThread = new Thread( this );
		gameThread.start();
	}
}
