// Stand-in for the native 3D renderer (framework scene3d): a scene keeps the displays, actors and cull boxes it is given.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class ModelScene implements ISceneRenderOptions
{
    private final Set<Object> d_objects = new LinkedHashSet<>();
    private final List<ConvexHull> d_cullBoxes = new ArrayList<>();
    private final PropertySet d_options = new PropertySet();
    private boolean d_visible = true;
    private Matrix4d d_xform = null;

    public ModelScene()
    {
    }

    private void add(Collection<?> objs)
    {
        d_objects.addAll(objs);
        RenderSurface.repaintAll();
    }

    private void remove(Collection<?> objs)
    {
        d_objects.removeAll(objs);
        RenderSurface.repaintAll();
    }

    public void addObjects(IDisplayable... objs) { add(Arrays.asList(objs)); }

    public void addObjects(Collection<? extends IDisplayable> objs) { add(objs); }

    public void removeObjects(IDisplayable... objs) { remove(Arrays.asList(objs)); }

    public void removeObjects(Collection<? extends IDisplayable> objs) { remove(objs); }

    public void addSceneObjects(ISceneObject... objs) { add(Arrays.asList(objs)); }

    public void removeSceneObjects(ISceneObject... objs) { remove(Arrays.asList(objs)); }

    public void addRenderableObjects(IRenderable... objs) { add(Arrays.asList(objs)); }

    public void removeRenderableObjects(IRenderable... objs) { remove(Arrays.asList(objs)); }

    /** Everything in the scene, in the order it was added. */
    public List<Object> getObjects()
    {
        return new ArrayList<>(d_objects);
    }

    /**
     * Adds a cull box: while the scene has any, only what lies at least partly in one of them is
     * shown (so ConvexHull.ACCEPT_NONE alone hides everything).
     */
    public void addCullBox(ConvexHull hull)
    {
        if (!d_cullBoxes.contains(hull)) d_cullBoxes.add(hull);
        RenderSurface.repaintAll();
    }

    public void removeCullBox(ConvexHull hull)
    {
        d_cullBoxes.remove(hull);
        RenderSurface.repaintAll();
    }

    /** Whether the cull boxes hide a primitive with these bounds. */
    public boolean isCulled(AABox bounds)
    {
        if (d_cullBoxes.isEmpty()) return false;
        for (ConvexHull hull : d_cullBoxes)
            if (hull.containsAtLeastPart(bounds)) return false;
        return true;
    }

    public boolean isVisible() { return d_visible; }

    public void setVisible(boolean visible)
    {
        d_visible = visible;
        RenderSurface.repaintAll();
    }

    /** Transform applied to the whole scene (null for none). */
    public void setTransform(Matrix4d xform)
    {
        d_xform = xform == null ? null : new Matrix4d(xform);
        RenderSurface.repaintAll();
    }

    public Matrix4d getTransform()
    {
        return d_xform == null ? null : new Matrix4d(d_xform);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setOption(Object key, Object value)
    {
        d_options.set((IPropertySet.Prop<Object>) key, value);
    }
}
