// Stand-in for the native 3D renderer (framework scene3d): previews a transform with the displays of a second
// manager (the copies, in scenes that the transform moves); the originals are hidden unless in copy mode.
package thunderheadeng.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.util.Pair;

public class GeomDispTransformPreview<T, D extends GeomDisplay> implements ITransformPreview
{
    public static final PrimTransformAnim IDENTITY_ANIM = new PrimTransformAnim(null);

    /** What the preview asks of the program. */
    public interface IAppHook<T, D>
    {
        /** The display of obj in mgr, or null. */
        D getDisplay(IDisplayMgr<T> mgr, T obj);

        void hide(IDisplayMgr<T> mgr, Collection<? extends D> displays);

        void transformUpdated(IDisplayMgr<T> mgr);

        void setDispAnim(IDisplayMgr<T> mgr, Collection<? extends D> displays, Function<D, PrimTransformAnim> anims);

        /** Gives each pair's second display the visibility and selection of its first. */
        void copyVis(IDisplayMgr<T> srcMgr, IDisplayMgr<T> destMgr, Collection<Pair<D, D>> displays);
    }

    private final IDisplayMgr<T> d_mgr, d_copyMgr;
    private final IAppHook<T, D> d_hook;
    private final List<D> d_originals = new ArrayList<>();
    private final List<Pair<D, D>> d_origToCopy = new ArrayList<>(), d_copyToOrig = new ArrayList<>();
    private boolean d_copyMode;
    private boolean d_ended = false;

    public GeomDispTransformPreview(IDisplayMgr<T> mgr, IDisplayMgr<T> copyMgr, Collection<? extends T> objs,
            boolean copyMode, IAppHook<T, D> hook)
    {
        d_mgr = mgr;
        d_copyMgr = copyMgr;
        d_hook = hook;
        for (T obj : objs)
        {
            D orig = hook.getDisplay(mgr, obj), copy = hook.getDisplay(copyMgr, obj);
            if (orig == null || copy == null) continue;
            d_originals.add(orig);
            d_origToCopy.add(new Pair<>(orig, copy));
            d_copyToOrig.add(new Pair<>(copy, orig));
        }
        // The copies show as the originals do; the originals stay only in copy mode.
        hook.copyVis(mgr, copyMgr, d_origToCopy);
        d_copyMode = !copyMode;
        setCopyMode(copyMode);
    }

    @Override
    public void setTransform(Matrix4d xform)
    {
        d_hook.transformUpdated(d_copyMgr);
    }

    @Override
    public void setCopyMode(boolean copyMode)
    {
        if (d_ended || copyMode == d_copyMode) return;
        d_copyMode = copyMode;
        if (copyMode) d_hook.copyVis(d_copyMgr, d_mgr, d_copyToOrig);
        else d_hook.hide(d_mgr, d_originals);
        d_hook.transformUpdated(d_mgr);
    }

    @Override
    public void end()
    {
        if (d_ended) return;
        d_ended = true;
        if (!d_copyMode) d_hook.copyVis(d_copyMgr, d_mgr, d_copyToOrig);
        d_hook.setDispAnim(d_mgr, d_originals, d -> IDENTITY_ANIM);
        d_hook.transformUpdated(d_mgr);
    }
}
