import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A column of items. Type 0 has a selection that moves between choices; type 1 is read by
 * scrolling.
 */
public class Menu
{
    /** Item styles. */
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_TITLE = 1;
    public static final int STYLE_HIGHLIGHT = 2;
    
    /** Display and canvas the menus are shown on. */
    public static Display display;
    public static Canvas canvas;
    
    /** Letters of the keypad keys 2 to 9, for edited text. */
    private static final String[] KEY_LETTERS = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    
    /** Time within which pressing the same key again changes the last letter. */
    private static final int MULTI_TAP_DELAY = 1000;
    
    /** Graphics anchor bits: items are centred where HCENTER and VCENTER are set; -1 is plain. */
    public int anchor = Graphics.TOP | Graphics.HCENTER;
    
    /** Screen that follows this menu, for the canvas to read. */
    public int targetScreen;
    
    /** Whether the selection wraps around from the last choice to the first. */
    public boolean wrap;
    
    /** Space between items. */
    public int lineSpacing;
    
    /** Space above the first item. */
    public int topOffset;
    
    /** 1 for a reading screen, which marks the text that is scrolled out of view. */
    public int style;
    
    /** 0: items to choose, 1: a list to read. */
    private int type;
    
    private int width, height;
    private Vector items = new Vector();
    
    /** Index of the selected item, or -1. */
    private int selected = -1;
    
    /** Pixels scrolled out of view at the top, and the height of all placed items. */
    private int scroll, contentHeight;
    
    /** Last key typed into edited text, and when. */
    private int lastKey;
    private long lastKeyTime;
    
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    public Menu(int width, int height, int type)
    {
        this.width = width;
        this.height = height;
        this.type = type;
    }
    
    /**
     * Add an item.
     * @param kind 0 a button (String) or an option (String[]), 1 a label, 2 a paragraph wrapped to
     *        the width, 3 a StringBuffer edited from the keypad.
     * @param value What the item shows.
     */
    public MenuItem addItem(int kind, Object value)
    {
        MenuItem item = new MenuItem(kind, value);
        items.addElement(item);
        // Every add places all items again, so set topOffset and lineSpacing before adding items,
        // or call layout after.
        layout();
        return item;
    }
    
    /**
     * Place the enabled items one below another and keep the selection on an enabled choice.
     */
    public void layout()
    {
        int y = topOffset;
        
        for (int i = 0; i < items.size(); i++)
        {
            MenuItem item = item(i);
            
            if (!item.enabled)
                continue;
            
            item.y = y;
            item.height = font.getHeight();
            
            if (item.kind == 2)
            {
                item.lines = wrapText(item.value.toString());
                // Example: a paragraph of 3 lines in a 13-pixel font is 39 high.
                item.height *= item.lines.length;
            }
            
            else if (item.kind == 3)
                item.height += 4;
            
            y += item.height + lineSpacing;
        }
        
        // The spacing after the last item is not counted. With no enabled item this is topOffset -
        // lineSpacing.
        contentHeight = y - lineSpacing;
        
        // A selection resting on a disabled or unselectable item moves to the first choice; with
        // no choice at all it stays -1.
        if (type == 0 && (selected < 0 || !item(selected).isChoice()))
        {
            selected = -1;
            moveSelection(1);
        }
        
        // Clamps the old scroll to the new content height.
        scrollBy(0);
    }
    
    /**
     * Draw the enabled items below the origin, the selected one marked.
     */
    public void draw(Graphics g)
    {
        g.clipRect(0, 0, width, height);
        int top = -scroll;
        
        // Items are centred only when they all fit; taller content is scrolled instead.
        if (anchor >= 0 && (anchor & Graphics.VCENTER) > 0 && contentHeight < height)
            top = (height - contentHeight) >> 1;
        
        boolean centred = anchor >= 0 && (anchor & Graphics.HCENTER) > 0;
        int x = centred ? width >> 1 : 2;
        int textAnchor = Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT);
        
        for (int i = 0; i < items.size(); i++)
        {
            MenuItem item = item(i);
            
            if (!item.enabled)
                continue;
            
            int y = top + item.y;
            g.setFont(item.style == STYLE_TITLE ? titleFont : font);
            
            if (i == selected)
            {
                // On a monochrome display the bar is white and its text black.
                g.setColor(display.isColor() ? 0x3355aa : 0xffffff);
                g.fillRect(0, y - 1, width, item.height + 2);
                g.setColor(display.isColor() ? 0xffff00 : 0x000000);
            }
            
            else
                g.setColor(item.style == STYLE_HIGHLIGHT ? 0xffff00 : 0xffffff);
            
            if (item.kind == 2)
            {
                for (int j = 0; j < item.lines.length; j++)
                    g.drawString(item.lines[j], x, y + j * font.getHeight(), textAnchor);
            }
            
            else if (item.kind == 3)
            {
                g.drawRect(1, y, width - 3, item.height - 1);
                g.drawString(item.text() + "_", x, y + 2, textAnchor);
            }
            
            else
                g.drawString(item.text(), x, y, textAnchor);
        }
        
        // A reading screen marks with a triangle each end that has text scrolled out of view.
        if (style == 1)
        {
            g.setColor(0xffffff);
            
            if (scroll > 0)
                g.fillTriangle(width - 8, 6, width - 2, 6, width - 5, 1);
            
            // True while text lies below the area.
            if (scroll < contentHeight - height)
                g.fillTriangle(width - 8, height - 7, width - 2, height - 7, width - 5, height - 2);
        }
    }
    
    /**
     * Act on a key.
     * @param keyCode Key code.
     * @param action Game action of the key.
     * @return The chosen item or the option that changed, else null.
     */
    public MenuItem handleKey(int keyCode, int action)
    {
        MenuItem item = selected >= 0 ? item(selected) : null;
        
        // Edited text takes the keypad digits as letters, and the right soft key deletes.
        if (item != null && item.kind == 3)
        {
            StringBuffer text = (StringBuffer) item.value;
            
            // Key code -7 is the right soft key. Clearing lastKey makes the next digit start a new
            // letter.
            if (keyCode == -7)
            {
                if (text.length() > 0)
                    text.setLength(text.length() - 1);
                
                lastKey = 0;
                return null;
            }
            
            // Other keys, digits 0 and 1 among them, go on to the navigation below, so UP and DOWN
            // leave the edited text.
            if (keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9)
            {
                typeKey(text, keyCode);
                return null;
            }
        }
        
        if (type == 1)
        {
            // A list to read scrolls by a line.
            if (action == Canvas.UP)
                scrollBy(-font.getHeight());
            
            else if (action == Canvas.DOWN)
                scrollBy(font.getHeight());
            
            return null;
        }
        
        switch (action)
        {
        case Canvas.UP:
            moveSelection(-1);
            break;
            
        case Canvas.DOWN:
            moveSelection(1);
            break;
            
        case Canvas.LEFT:
        case Canvas.RIGHT:
        case Canvas.FIRE:
            if (item == null)
                break;
            
            if (item.isOption())
            {
                int count = ((String[]) item.value).length;
                // LEFT adds count - 1, one step back modulo count without a negative remainder.
                // Example: count 3, option 0 gives 2. RIGHT and FIRE step forward.
                item.setOption((item.getOption() + (action == Canvas.LEFT ? count - 1 : 1)) % count);
                return item;
            }
            
            // LEFT and RIGHT on a plain button or on edited text do nothing.
            if (action == Canvas.FIRE)
                return item;
        }
        
        return null;
    }
    
    private MenuItem item(int index)
    {
        return (MenuItem) items.elementAt(index);
    }
    
    /**
     * Move the selection to the next enabled choice in the given direction, wrapping around when
     * wrap is set, and scroll it into view together with the labels just above it.
     */
    private void moveSelection(int direction)
    {
        int n = items.size();
        // With no selection, the search starts at item 0 in either direction.
        int i = selected < 0 ? -direction : selected;
        
        // The search takes at most n steps, so in a menu without a choice it ends and the
        // selection stays as it was.
        for (int step = 0; step < n; step++)
        {
            i += direction;
            
            if (i < 0 || i >= n)
            {
                // Without wrap, the selection stays on the last choice before the edge.
                if (!wrap)
                    return;
                
                // Maps -1 to n - 1 and n to 0.
                i = (i + n) % n;
            }
            
            if (item(i).isChoice())
            {
                selected = i;
                int top = item(i).y;
                
                // Labels and paragraphs just above the choice, back to the previous choice, scroll
                // into view with it.
                for (int j = i - 1; j >= 0 && !item(j).isChoice(); j--)
                {
                    if (item(j).enabled)
                        top = item(j).y;
                }
                
                if (top < scroll)
                    scroll = top;
                
                else if (item(i).y + item(i).height > scroll + height)
                    scroll = item(i).y + item(i).height - height;
                
                return;
            }
        }
    }
    
    /**
     * Scroll by the given pixels, within the items' height.
     */
    private void scrollBy(int pixels)
    {
        // Example: contentHeight 300 in an area 128 high keeps scroll within 0 to 172. Content
        // shorter than the area keeps it at 0.
        scroll = Math.max(0, Math.min(scroll + pixels, contentHeight - height));
    }
    
    /**
     * Type a keypad key into text: the key's first letter, or its next letter when the same key
     * is pressed again at once. The text grows no longer than the buffer's capacity.
     */
    private void typeKey(StringBuffer text, int keyCode)
    {
        // keyCode must lie from KEY_NUM2 to KEY_NUM9.
        String letters = KEY_LETTERS[keyCode - Canvas.KEY_NUM2];
        long now = System.currentTimeMillis();
        
        int last = text.length() - 1;
        
        // The same key within MULTI_TAP_DELAY steps the last letter on, wrapping from the key's
        // last letter to its first.
        if (keyCode == lastKey && now - lastKeyTime < MULTI_TAP_DELAY && last >= 0)
            text.setCharAt(last, letters.charAt((letters.indexOf(text.charAt(last)) + 1) % letters.length()));
        
        else if (text.length() < text.capacity())
            text.append(letters.charAt(0));
        
        else
        {
            // A refused key ends the letter as any other key does.
            lastKey = 0;
            return;
        }
        
        lastKey = keyCode;
        lastKeyTime = now;
    }
    
    /**
     * Split text into lines that fit the width, breaking at spaces.
     */
    private String[] wrapText(String text)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        
        while (start < text.length())
        {
            int end = text.indexOf(' ', start);
            
            if (end < 0)
                end = text.length();
            
            String word = text.substring(start, end);
            
            // Lines keep 2 pixels clear at each side. A word wider than the line still gets a line
            // of its own, unbroken.
            if (line.length() > 0 && font.stringWidth(line + " " + word) > width - 4)
            {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            
            if (line.length() > 0)
                line.append(' ');
            
            line.append(word);
            // Two spaces in a row give an empty word, which is kept as an extra space.
            start = end + 1;
        }
        
        // Empty text gives one empty line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
