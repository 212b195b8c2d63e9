package thunderheadeng.gui.tool;

/** An interactive tool of a view (the one whose status a status line shows). */
public class Tool
{
}
