// Stand-in for the native 3D renderer (framework scene3d): what a cursor tool does with the mouse.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

public interface IToolFunction<T extends CursorTool>
{
    void mousePressed(T tool, MouseEvent e);

    void mouseReleased(T tool, MouseEvent e);

    void mouseMoved(T tool, MouseEvent e);

    void mouseDragged(T tool, MouseEvent e);

    /** The cursor shown over the view, or null for the default one. */
    Cursor getCursor(T tool);

    /** Where picks may land, or null for the tool's default constraint. */
    ISnapConstraint getSnapConstraint(T tool);

    /** How hits are chosen, or null for the tool's own snap info. */
    Pair<SnapMode, IIsectFilter> getSnapInfo(T tool);

    /** Status bar text, or null for none. */
    String getStatusMessage(T tool);

    /** Whether a summary of the selection may replace this function's status text. */
    boolean getStatusMessageAllowOverride(CursorTool tool);

    /** Cancels what is in progress; true when something was cancelled. */
    boolean cancel(T tool);
}
