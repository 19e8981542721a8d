/*
 * Animated sprite drawn from 4444 ARGB pixel arrays through DirectGraphics, with an eight-way
 * direction model, a movement script and a hit box. Templates are registered by name with
 * loadTemplate after initRegistry. readAttributes then copies a template's image data into an
 * instance, sharing the pixel array, and reads the instance's own settings. Each update runs the
 * script step due on this tick, advances the animation, turns one step toward targetDirection,
 * moves by velocity and ages the sprite. paint picks a frame row from facing and velocity and
 * draws it. Directions run 0 up, 2 right, 4 down, 6 left, with odd values between.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class SpriteSheet
{
	/**
	 * Entries come in threes: a trigger tick and two values whose meaning scriptMode picks;
	 * scriptPos becomes -1 once all loops are done.
	 */
	protected short[] script;
	protected int scriptPos, scriptTick, loopCount, loopLimit, scriptMode;
	
	public static byte FLIP_LEFT = 0;
	public static byte FLIP_RIGHT = 1;
	public static byte UP = 0;
	public static byte LEFT = 1;
	public static byte DOWN = 2;
	public static byte RIGHT = 3;

	public int forcedFacing = -1;
	/**
	 * The hit box spans hitLeft/hitRight and hitTop/hitBottom around posX, posY; anchorX, anchorY
	 * is the point of the frame drawn at that position.
	 */
	public int posX, posY, frameWidth, frameHeight, hitLeft, hitTop, hitRight, hitBottom, anchorX, anchorY;
	protected int velX, velY;
	protected int direction, speed, targetDirection;
	public int maxSpeed = 2;
	public int startFrame = 0;
	public int stopFrame = 0;
	public int lifetime = -1;
	public int age = 0;
	public boolean visible, flipped;
	private int frameRow;
	/**
	 * Number of frame rows: 1, 2 for left/right, 4 by axis, 8 by direction; it also multiplies the
	 * pixel array size.
	 */
	private int facingMode;
	private short[] pixelData;

	protected short startX, startY;
	public int repeatCount = 1;
	public byte endActions;
	/**
	 * A repeatCount of 0 or less loops the animation forever.
	 */
	private int frameCount = 1, frameIndex, repeatsDone;
	private boolean animating;
	public boolean mirrored;
	public int delay = 2000;
	public byte lives = 1;
	private int defaultSpeed;

	/**
	 * Shared by all sprites; paint skips frames lying wholly outside 0..clipRight and
	 * 0..clipBottom.
	 */
	public static int clipRight, clipBottom;

	protected boolean active = false;
	public int animTick;

	private static Vector spriteNames = new Vector( 10 );
	private static Vector spriteTemplates = new Vector( 10 );


	public void readAttributes( DataInputStream in ) throws IOException
	{
		// The named template must be registered before this call.
		copyTemplate( in.readUTF() );

		// Only the listed types read a value; any other type reads none.
		for( short i = in.readShort(); i > 0; i-- )
		{
			int type = in.readByte();
			if( type == 0 ) lifetime = in.readShort();
			else if( type == 1 ) startX = in.readShort();
			else if( type == 2 ) startY = in.readShort();
			else if( type == 3 ) startFrame = in.readByte();
			else if( type == 4 ) stopFrame = in.readByte();
			else if( type == 5 ) setVisible( in.readBoolean() );
			else if( type == 8 )
			{
				maxSpeed = in.readByte();
			}
			else if( type == 9 ) delay = in.readByte() * 100;
			else if( type == 11 )
			{
				// The length also counts the loopLimit and scriptMode shorts that follow, hence
				// the 2 taken off.
				script = new short[ in.readShort() - 2 ];
				loopLimit = in.readShort();
				scriptMode = in.readShort();
				for( int j = 0; j < script.length; j++ )
				{
					script[j] = in.readShort();
				}
			}
		}

	}
	
	
	public void readImage( DataInputStream in ) throws IOException
	{
		frameCount = in.readShort();
		facingMode = in.readByte();
		if( facingMode == 2 ) flipped = in.readBoolean();
		frameWidth = in.readShort();
		frameHeight = in.readShort();
		hitLeft = in.readByte();
		hitTop = in.readByte();
		// The hit box is symmetric about posX, posY.
		hitRight = hitLeft;
		hitBottom = hitTop;
		// Each of facingMode rows holds frameCount frames of frameWidth * frameHeight pixels,
		// stored row by row.
		pixelData = new short[ frameWidth * frameHeight * frameCount * facingMode ];

		for( int i = 0; i < pixelData.length; i++ )
		{
			pixelData[i] = in.readShort();
		}
	
		anchorX = frameWidth >> 1;
		anchorY = frameHeight >> 1;
	}

	
	/**
	 * Restarts the script from its first entry; age and the animation frame are left as they are.
	 */
	public void start()
	{
		animTick = 0;
		active = true;
		scriptPos = 0;
		loopCount = 0;
		scriptTick = 0;
	}

	public void stop()
	{
		active = false;
	}

	public boolean collidesWith( SpriteSheet s )
	{
		// An inclusive box test, so boxes whose edges only touch count as colliding.
		if( ( posX + hitRight >= s.posX - s.hitLeft && posX - hitLeft <= s.posX + s.hitRight ) 
 			&& ( posY + hitBottom >= s.posY - s.hitTop && posY - hitTop <= s.posY + s.hitBottom ) ) return true;
		return false;
	}

	public boolean paint( DirectGraphics g, int x, int y )
	{
		if( !active || !visible ) return false;

		// forcedFacing overrides any row picked from motion; when velocity on the deciding axis is
		// zero, the previous row stays.
		if( forcedFacing >= 0 )
		{
			frameRow = forcedFacing;
		}
		else if( facingMode == 2 )
		{
			// A flipped two-row sprite picks its row from vertical motion: down gives FLIP_RIGHT
			// and up gives FLIP_LEFT.
			if( flipped )
			{
				if( velY != 0 )
				{
					if( velY >= 0 )
						frameRow = FLIP_RIGHT;
					else
						frameRow = FLIP_LEFT;
				}
			}
			else if( velX != 0 )
			{
				if( velX >= 0 )
					frameRow = FLIP_RIGHT;
				else
					frameRow = FLIP_LEFT;
			}
		}
		else if( facingMode == 4 )
		{
			// The larger velocity component picks the row, and a tie goes to the vertical one.
			if( Math.abs( velY ) >= Math.abs( velX ) )
			{
				if( velY != 0 )
				{
					if( velY >= 0 )
						frameRow = DOWN;
					else
						frameRow = UP;
				}
			}
			else if( velX != 0 )
			{
				if( velX >= 0 )
					frameRow = RIGHT;
				else
					frameRow = LEFT;
			}
		}
		else if( facingMode >= 8 )
		{
			frameRow = direction;
		}

		int frame = frameIndex;
		// Mirrored plays frames from last to first: with 4 frames, index 1 draws frame 2.
		if( mirrored ) frame = frameCount - frameIndex - 1;
		int offset = 0;
		int left = x + posX, top = y + posY;

		// Offsets put the anchor at x + posX, y + posY; rows facing right or down measure it from
		// the far edge.
		if( facingMode == 1 )
		{
			left -= anchorX;
			top -= anchorY;
		}
		else if( facingMode == 2 )
		{
			if( frameRow == FLIP_LEFT )
			{
				left -= anchorX;
				top -= anchorY;
			}
			else
			{
				left -= frameWidth - anchorX;
				top -= frameHeight - anchorY;
			}
		}
		else if( facingMode == 4 )
		{
			if( frameRow == LEFT )
			{
				left -= anchorX;
				top -= anchorY;
			}
			else if( frameRow == RIGHT )
			{
				left -= frameWidth - anchorX;
				top -= anchorY;
			}
			else if( frameRow == UP )
			{
				left -= anchorX;
				top -= anchorY;
			}
			else if( frameRow == DOWN )
			{
				left -= anchorX;
				top -= frameHeight - anchorY;
			}
		}
		else if( facingMode == 8 )
		{
			left -= anchorX;
			top -= anchorY;
		}

		// The frame is drawn only if some part lies inside 0..clipRight and 0..clipBottom.
		int visibleLeft = Math.max( left, 0 ), visibleRight = Math.min( left + frameWidth, clipRight );
		int visibleTop = Math.max( top, 0 ), visibleBottom = Math.min( top + frameHeight, clipBottom );
		if( visibleRight > visibleLeft && visibleBottom > visibleTop ) 
		{
			int size = ( frameWidth * frameHeight );
			offset = frameRow * size;

			// Worked offset: 16x16 frames, 3 frames per row, row 2 and frame 1 give 2 * 256 * 3 +
			// 256 = 1792.
			if( frameCount > 1 ) offset = ( offset * frameCount ) + ( frame * size );

			g.drawPixels( pixelData, true, offset, frameWidth, left, top, frameWidth, frameHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
		}

		// Returns true whenever the sprite is active and visible, even when nothing was drawn
		// because of clipping.
		return true;
	}


	public void update()
	{
		if( !active ) return;

		if( script != null && scriptPos >= 0 && scriptPos < script.length )
		{
			// scriptTick is compared before it is increased, so an entry with tick 0 fires on the
			// first update after start.
			if( scriptTick++ == script[ scriptPos ] )
			{
				switch( scriptMode )
				{
				case 0: setVelocity( script[ scriptPos + 1 ], script[ scriptPos + 2 ] ); break;
				case 1: accelerate( script[ scriptPos + 1 ], script[ scriptPos + 2 ] ); break;
				case 2: setMotion( script[ scriptPos + 1 ], script[ scriptPos + 2 ] ); break;
				case 3: turnBy( script[ scriptPos + 1 ], script[ scriptPos + 2 ] ); break;
				// Mode 4 treats entries as waypoints: it jumps to this point and heads for the
				// next. Mode 5 treats the pair as a displacement to travel. Both rewrite the next
				// entry's tick to the arrival time. With maxSpeed 2, moving (10, 0) from tick 5
				// gives velocity (2, 0) and a next tick of 5 + 10 / 2 = 10.
				case 4:
				case 5:
					if( scriptMode == 4 )
					{
						posX = script[ scriptPos + 1 ];
						posY = script[ scriptPos + 2 ];
					}
					
					int i = scriptPos + 3;
					
					// After the last entry the next one is the first, unless this was the final
					// loop, which halts the sprite.
					if( i == script.length )
					{
						if( loopCount + 1 >= loopLimit && loopLimit > 0 )
						{
							velX = 0; velY = 0; speed = 0;
							i = -1;
						}
						else
                        {
                            i = 0;
                        }
					}
					if( i >= 0 )
					{
						// head for the next entry and set its tick to the arrival time
						int velX2 = script[ scriptPos + 1 ], velY2 = script[ scriptPos + 2 ];
						if( scriptMode == 4 )
						{
							velX2 = script[ i + 1 ] - velX2;
							velY2 = script[ i + 2 ] - velY2;
						}
						setVelocity( velX2, velY2 );
						if( velX != 0 )
							script[ i ] = (short)( script[ scriptPos ] + ( velX2 / velX ) );
						else if( velY != 0 )
							script[ i ] = (short)( script[ scriptPos ] + ( velY2 / velY ) );
						else
							// with no way to go, the next step comes on the next tick
							script[ i ] = (short)( script[ scriptPos ] + 1 );
					}
				break;
				}


				// On wrap, modes 4 and 5 keep scriptTick running because their ticks were
				// rewritten as absolute times, while other modes count again from 0; a loopLimit
				// of 0 or less loops forever.
				scriptPos += 3;
				if( scriptPos == script.length )
				{
					if( ++loopCount >= loopLimit && loopLimit > 0 )
						scriptPos = -1;
					else
					{
						scriptPos = 0;
						if( scriptMode != 4 && scriptMode != 5 )
							scriptTick = 0;
					}
				}
			}
		}

		// When the frames run out a repeat is counted. After repeatCount repeats the animation
		// holds the last frame and applies the endActions bits: 1 back to frame 0, 2 hide, 4 stop,
		// 8 flip mirrored, 0x10 clear forcedFacing.
		if( animating && ++frameIndex >= frameCount )
		{
			if( ++repeatsDone >= repeatCount && repeatCount > 0 )
			{
				frameIndex = frameCount - 1;
				animating = false;

				if( ( endActions & 1 ) > 0 ) frameIndex = 0;
				if( ( endActions & 2 ) > 0 ) setVisible( false );
				if( ( endActions & 4 ) > 0 ) stop();
				if( ( endActions & 8 ) > 0 ) mirrored = !mirrored;
				if( ( endActions & 0x10 ) > 0 ) forcedFacing = -1;
			}
			else
				frameIndex = 0;
		}
		
		if( targetDirection != direction )
		{
			if( targetDirection >= 0 )
			{
				// Turns the short way round: from 1 to 7 the difference 6 becomes -6, so the step
				// goes to 0; a difference of exactly 4 turns clockwise and -4 anticlockwise.
				int diff = targetDirection - direction;
				if( Math.abs( diff) > 4 )
					diff = -diff;
				
				if( diff > 0 )
					direction = ( direction + 1 ) % 8;
				else
					direction = ( direction + 7 ) % 8;
				
				velX = speed * dirX( direction );
				velY = speed * dirY( direction );
				
				// -1 marks a finished turn; the next update then sets motion in the reached
				// direction at defaultSpeed.
				if( targetDirection == direction )
					targetDirection = -1;
			}
			else
			{
				targetDirection = direction;
				setMotion( direction, defaultSpeed );
			}
		}

		posX += velX;
		posY += velY;

		// age is counted after the check, so with lifetime 10 the sprite is hidden and stopped on
		// its 12th update; a lifetime of 0 or less never expires, and start does not reset age.
		if( lifetime > 0 && age++ > lifetime )
		{
			setVisible( false );
			stop();
		}
	}

	public void startAnimation()
	{
		// A single-frame sprite never animates.
		if( frameCount > 1 )
		{
			animating = true;
			repeatsDone = 0;
			frameIndex = 0;
		}
	}

	public void stopAnimation()
	{
		animating = false;
		frameIndex = 0;
	}

	public boolean isAnimating()
	{
		return animating;
	}

	public void reset()
	{
		posX = startX;
		posY = startY;
		// Starts again at full speed in the current direction; loopCount is not reset.
		setMotion( direction, maxSpeed );
		scriptPos = 0;
		scriptTick = 0;
	}

	public void setVisible( boolean isVisible )
	{
		visible = isVisible;
	}
	
	public void turnBy( int dir, int dspeed )
	{
		setMotion( direction + dir, speed + dspeed );
	}

	public void accelerate( int dVelX, int dVelY )
	{
		setVelocity( velX + dVelX, velY + dVelY );
	}

	/**
	 * speed is the larger component. Above maxSpeed, the velocity snaps to a unit step along
	 * direction times maxSpeed: with maxSpeed 2 and (10, 3), 3 is under half of 10, so direction
	 * is 2 and velocity becomes (2, 0). A zero vector stops motion and keeps the direction.
	 */
	public void setVelocity( int vX, int vY )
	{
		velX = vX;
		velY = vY;
		
		if( vX == 0 && vY == 0 )
		{
			speed = 0;
			return;
		}

		direction = directionOf( vX, vY );
		targetDirection = direction;
		speed = Math.max( Math.abs( velX ), Math.abs( velY ) );
		if( speed > maxSpeed || speed < -maxSpeed )
		{
			if( speed > maxSpeed )
				speed = maxSpeed;
			else
				speed = -maxSpeed;
			
			velX = speed * dirX( direction );
			velY = speed * dirY( direction );
		}
	}

	/**
	 * Speed is clamped to plus or minus maxSpeed, and a negative speed moves against the
	 * direction.
	 */
	public void setMotion( int d, int s )
	{
		if( s > maxSpeed ) s = maxSpeed;
		if( s < -maxSpeed ) s = -maxSpeed;

		// Accepts d from -8 upward, since turnBy can pass a negative sum.
		direction = ( d + 8 ) % 8;
		targetDirection = direction;
		
		speed = s;
		velX = speed * dirX( direction );
		velY = speed * dirY( direction );
	}
	
	
	public static int directionOf( int x, int y )
	{
		if( x == 0 && y == 0 ) return -1;
		
		int absX = Math.abs( x ), absY = Math.abs( y );
		
		// A component under half of the other counts as zero: (5, -1) gives 2, while (5, -2) stays
		// diagonal and gives 1.
		if( absX < absY >> 1 ) x = 0;
		if( absY < absX >> 1 ) y = 0;
		
		if( x == 0 )
		{
			if( y < 0 ) return 0;
			return 4;
		}
		else if( x > 0 )
		{
			if( y < 0 ) return 1;
			if( y == 0 ) return 2;
			return 3;
		}
		if( y > 0 ) return 5;
		if( y == 0 ) return 6;
		return 7;
	}
	
	
	/**
	 * Unit x step for each direction; any value outside 0..7 gives -1.
	 */
	public static int dirX( int d )
	{
		switch( d )
		{
		case 1: case 2: case 3: return 1;
		case 0: case 4: return 0;
		}
		return -1;
	}

	/**
	 * Unit y step for each direction; any value outside 0..7 gives 1.
	 */
	public static int dirY( int d )
	{
		switch( d )
		{
		case 0: case 1: case 7: return -1;
		case 2: case 6: return 0;
		}
		return 1;
	}
	

	/**
	 * Replaces the registry, so templates loaded earlier are no longer found.
	 */
	public static void initRegistry( int size )
	{
		spriteNames = new Vector( size );
		spriteTemplates = new Vector( size );
	}
	
	
	public static void loadTemplate( DataInputStream in ) throws IOException
	{
		String name = in.readUTF();	
		SpriteSheet sprite = new SpriteSheet();
		sprite.readImage( in );
		spriteTemplates.addElement( sprite );
		spriteNames.addElement( name );
	}
	
	
	public void copyTemplate( String name )
	{
		// An unknown name gives -1, and elementAt then throws ArrayIndexOutOfBoundsException.
		int i = spriteNames.indexOf( name );
		SpriteSheet sprite = (SpriteSheet)spriteTemplates.elementAt( i );
		frameCount = sprite.frameCount;
		facingMode = sprite.facingMode;
		flipped = sprite.flipped;
		frameWidth = sprite.frameWidth;
		frameHeight = sprite.frameHeight;
		hitLeft = sprite.hitLeft;
		hitTop = sprite.hitTop;
		hitRight = sprite.hitRight;
		hitBottom = sprite.hitBottom;
		anchorX = sprite.anchorX;
		anchorY = sprite.anchorY;
		// The pixel array is shared with the template, not copied.
		pixelData = sprite.pixelData;
	}


}
