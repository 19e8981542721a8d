import java.io.DataInputStream;
import java.io.IOException;

public class ScriptedSprite extends SpriteSheet
{
	public Layout map;
	public byte endMode = -1;

	public void readAttributes( DataInputStream in ) throws IOException
	{
		super.readAttributes( in );
		
		// A second tagged list follows the base attributes: type 0 sets lives and type 1 sets
		// endMode.
		for( short i = in.readShort(); i > 0; i-- )
		{
			int type = in.readByte();
			if( type == 0 ) lives = in.readByte();
			else if( type == 1 ) endMode = in.readByte();
		}
	}

	public boolean hasLives()
	{
		// Any count other than 0, a negative one too, counts as having lives.
		return lives != 0;
	}
}
