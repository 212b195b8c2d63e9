// Stand-in for the native 3D renderer (framework scene3d): base of tool functions; does nothing by itself.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T>
{
    public AToolFunction()
    {
    }

    @Override public void mousePressed(T tool, MouseEvent e) { }

    @Override public void mouseReleased(T tool, MouseEvent e) { }

    @Override public void mouseMoved(T tool, MouseEvent e) { }

    @Override public void mouseDragged(T tool, MouseEvent e) { }

    @Override public Cursor getCursor(T tool) { return null; }

    @Override public ISnapConstraint getSnapConstraint(T tool) { return null; }

    @Override public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) { return null; }

    /** By default the location under the cursor. */
    @Override
    public String getStatusMessage(T tool)
    {
        PickPoint p1 = tool.getP1();
        if (p1.getFinalSnapLocation() != null) return tool.toString(p1.getFinalSnapLocation());
        return p1.referenceSnap == null ? "" : tool.toString(p1.referenceSnap);
    }

    @Override public boolean getStatusMessageAllowOverride(CursorTool tool) { return false; }

    @Override public boolean cancel(T tool) { return false; }
}
