// Stand-in for the native 3D renderer (framework scene3d): keeps the handles of the object being manipulated and the
// state of a drag (draws nothing).
package thunderheadeng.scene3d.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

public class HandleMgr
{
    /** The display filter type of handles (hidden while a transform is previewed). */
    public static final Class<IHandle> FILTER_TYPE = IHandle.class;

    private final BiConsumer<Object, Object> d_commit;
    private Object d_source;
    private List<IHandle> d_handles = List.of();
    private IHandle d_handle;
    private ISnapConstraint d_constraint;
    private Point3d d_begin, d_last;
    private boolean d_modified;

    /** commit: given the source object and the handle's final result when a drag ends with commit. */
    public HandleMgr(BiConsumer<Object, Object> commit)
    {
        d_commit = commit;
    }

    /** Shows these handles for source (ends a drag in progress without committing). */
    public void setHandles(Object source, Collection<? extends IHandle> handles)
    {
        if (isModifying()) end(false);
        d_source = source;
        d_handles = new ArrayList<>(handles);
    }

    public Collection<IHandle> getCurrentHandles()
    {
        return Collections.unmodifiableList(d_handles);
    }

    public Object getCurrentSourceObj()
    {
        return d_source;
    }

    /** Starts dragging handle from loc. */
    public void begin(IHandle handle, Point3d loc)
    {
        d_handle = handle;
        d_begin = new Point3d(loc);
        d_last = null;
        d_modified = false;
        d_constraint = handle.getConstraint(loc);
        handle.begin(loc, d_constraint);
    }

    public boolean isModifying()
    {
        return d_handle != null;
    }

    public boolean isModified()
    {
        return d_modified;
    }

    public Point3d getManipBegin()
    {
        return d_begin == null ? null : new Point3d(d_begin);
    }

    public Point3d getManipLast()
    {
        return d_last == null ? null : new Point3d(d_last);
    }

    public ISnapConstraint getManipConstraint()
    {
        return d_constraint;
    }

    /** Moves the handle being dragged to p (isect: the snap it came from, or null). */
    public void manip(IsectInfo isect, Point3d p) throws ManipException
    {
        if (d_handle == null) return;
        d_handle.modify(isect, p);
        d_last = new Point3d(p);
        d_modified = true;
    }

    /** Ends the drag; with commit, the handle's result goes to the commit callback. */
    public void end(boolean commit)
    {
        IHandle handle = d_handle;
        if (handle == null) return;
        d_handle = null;
        Object result = handle.end();
        if (commit && d_modified && d_commit != null) d_commit.accept(d_source, result);
        d_begin = d_last = null;
        d_constraint = null;
        d_modified = false;
    }
}
