import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A level's tile map: the tiles drawn under the sprites, and the rules of the tiles the player
 * touches.
 */
public class Layout
{
    /** Tile codes with a rule: an obstacle, a tile that costs a life even in a jump, a pickup and a speed boost. */
    private static final int OBSTACLE = 1;
    private static final int DEADLY = 2;
    private static final int PICKUP = 3;
    private static final int BOOST = 4;
    
    /** Index among GameCanvas.images of the tile sheet: one row of square tiles. */
    private static final int TILE_IMAGE = 2;
    
    /** Screen size. */
    private static int screenWidth, screenHeight;
    
    /** Map size in pixels. */
    public int mapWidth, mapHeight;
    
    /** The sprite that takes pickups and boosts. */
    public ScriptedSprite player;
    
    /** Pickups and speed boosts touched since the last update. */
    public int pickupHits, boostHits;
    
    /** Size of the area the map is shown in. */
    private int width, height;
    
    /** Tile codes, row by row. */
    private byte[] tiles;
    /**
     * Tiles are square, tileSize pixels a side, as high as the tile sheet. setScroll, paint and
     * collideWith divide by it, so it must not be zero.
     */
    private int columns, rows, tileSize;
    
    /** Part of the area that shows the map, in pixels. */
    private int viewX, viewY, viewWidth, viewHeight;
    
    /** First tile column and row in view. */
    private int firstColumn, firstRow;
    
    public Layout(LoadingScreen screen, int width, int height)
    {
        this.width = width;
        this.height = height;
    }
    
    /**
     * This screen size is shared by every layout. Call it before setView, which clips views
     * against it.
     */
    public static void setSize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }
    
    /**
     * Read the map: a short column count, a short row count, then a byte of tile code for each
     * tile, row by row. Tiles are as high as the tile sheet.
     */
    public void load(DataInputStream in) throws IOException
    {
        columns = in.readShort();
        rows = in.readShort();
        tiles = new byte[columns * rows];
        // readFully throws EOFException when the stream ends before columns * rows tile bytes.
        in.readFully(tiles);
        tileSize = GameCanvas.getImageHeight(TILE_IMAGE);
        mapWidth = columns * tileSize;
        mapHeight = rows * tileSize;
    }
    
    /**
     * Set the part of the area that shows the map, in units of the area's size: (0, 0, 1, 1) is
     * all of it. The view never reaches past the screen.
     */
    public void setView(int x, int y, int w, int h)
    {
        // Example: an area 128 wide with x = 0 and w = 1 gives viewX 0 and viewWidth 128, less if
        // the screen is narrower.
        viewX = x * width;
        viewY = y * height;
        viewWidth = Math.min(w * width, screenWidth - viewX);
        viewHeight = Math.min(h * height, screenHeight - viewY);
        // A new view starts at the map's top-left corner.
        setScroll(0, 0);
    }
    
    /**
     * Scroll the view to show the map from the given pixel on.
     */
    public void setScroll(int x, int y)
    {
        // Example: x = 45 with 16-pixel tiles starts at column 2.
        firstColumn = x / tileSize;
        firstRow = y / tileSize;
    }
    
    /**
     * Draw the tiles in view, the view's corner showing the map at (scrollX, scrollY).
     */
    public void paint(DirectGraphics g, int scrollX, int scrollY)
    {
        // This is the number of cells in the sheet's one row, and a tile code is the index of its
        // cell. Example: a sheet 80 wide of 16-pixel tiles has 5.
        int cells = GameCanvas.getImageWidth(TILE_IMAGE) / tileSize;
        // One more tile than fits each way, for the parts of tiles at both edges.
        int lastColumn = Math.min(columns, firstColumn + viewWidth / tileSize + 2);
        int lastRow = Math.min(rows, firstRow + viewHeight / tileSize + 2);
        
        for (int row = firstRow; row < lastRow; row++)
        {
            for (int column = firstColumn; column < lastColumn; column++)
            {
                GameCanvas.drawImageCell(g, TILE_IMAGE, viewX + column * tileSize - scrollX, viewY + row * tileSize - scrollY, cells, 1, tiles[row * columns + column], 0);
            }
        }
    }
    
    /**
     * Start a new frame: the pickups and boosts touched are counted afresh.
     */
    public void update()
    {
        // Call this before the frame's collideWith calls, or the counts carry over.
        pickupHits = 0;
        boostHits = 0;
    }
    
    /**
     * Check the tiles under a sprite's hit box. The player takes each pickup it touches, which
     * leaves the map, and counts the pickups and boosts.
     * @return Bit 1 for an obstacle, bit 2 for a tile that costs a life even in a jump.
     */
    public int collideWith(SpriteSheet sprite)
    {
        int bits = 0;
        // The hit box is clamped to the map, so a sprite partly off it checks only the tiles
        // inside. Example: posX 40, hitLeft and hitRight 6, 16-pixel tiles: column 2 only.
        int left = Math.max(0, (sprite.posX - sprite.hitLeft) / tileSize);
        int right = Math.min(columns - 1, (sprite.posX + sprite.hitRight) / tileSize);
        int top = Math.max(0, (sprite.posY - sprite.hitTop) / tileSize);
        int bottom = Math.min(rows - 1, (sprite.posY + sprite.hitBottom) / tileSize);
        
        for (int row = top; row <= bottom; row++)
        {
            for (int column = left; column <= right; column++)
            {
                int i = row * columns + column;
                
                // Obstacles and deadly tiles count for every sprite; pickups and boosts count only
                // for the player.
                if (tiles[i] == OBSTACLE)
                    bits |= 1;
                
                else if (tiles[i] == DEADLY)
                    bits |= 2;
                
                else if (sprite == player && tiles[i] == PICKUP)
                {
                    pickupHits++;
                    // Code 0 takes the pickup off the map, so it counts once and then draws as
                    // cell 0. A boost stays, and counts again on each update it is touched.
                    tiles[i] = 0;
                }
                
                else if (sprite == player && tiles[i] == BOOST)
                    boostHits++;
            }
        }
        
        return bits;
    }
}
