/**
 * One entry of a Menu, which sets its place and height and draws it.
 */
public class MenuItem
{
    /** What the item shows: its String, the String[] of an option, or the StringBuffer it edits. */
    public Object value;
    
    /** Menu.STYLE_PLAIN, Menu.STYLE_TITLE or Menu.STYLE_HIGHLIGHT. */
    public int style = Menu.STYLE_PLAIN;
    
    /** 0 a button or an option, 1 a label, 2 a paragraph, 3 an edited text. */
    int kind;
    
    /** Disabled items are neither placed nor drawn. */
    boolean enabled = true;
    
    /** Index of the option shown. */
    private int option;
    
    /** Position in the menu and height, set by Menu.layout. */
    int y, height;
    
    /** A paragraph's text wrapped to the menu width. */
    String[] lines;
    
    MenuItem(int kind, Object value)
    {
        this.kind = kind;
        this.value = value;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public void setOption(int option)
    {
        // The option is not range-checked; text indexes the option array with it.
        this.option = option;
    }
    
    public int getOption()
    {
        return option;
    }
    
    /** Whether the selection can rest on this item. */
    boolean isChoice()
    {
        // Labels and paragraphs are never selected.
        return enabled && (kind == 0 || kind == 3);
    }
    
    /** Whether this is a button offering several options. */
    boolean isOption()
    {
        // A button with a plain String has no options.
        return kind == 0 && value instanceof String[];
    }
    
    /**
     * Text shown on one line: a button's or label's text, the current option between arrows, or
     * the edited text.
     */
    String text()
    {
        if (isOption())
            return "< " + ((String[]) value)[option] + " >";
        
        return value.toString();
    }
}
