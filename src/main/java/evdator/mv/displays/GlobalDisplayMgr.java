package evdator.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

/**
 * Holds the display managers of the model view, hands them the model events and knows which
 * scenes are clipped by the levels.
 */
public class GlobalDisplayMgr implements IEventObserver {
  /** Render option overrides of a scene, by option key. */
  public interface IScenePropsProvider {
    Map<Object, Object> getProps();
  }

  /** A scene of the view with the render options it overrides. */
  public static class SceneInfo {
    public final ModelScene scene = new ModelScene();
    public final IScenePropsProvider props;

    public SceneInfo(IScenePropsProvider props) {
      this.props = props;
    }
  }

  /** Builds the overrides from key, value pairs. */
  public static IScenePropsProvider overrideProps(Object... keysAndValues) {
    Map<Object, Object> props = new LinkedHashMap<>();
    // Takes the arguments as key, value pairs; an odd last key has no value and is dropped. For
    // example, 5 arguments give 2 entries. A repeated key keeps its last value, and keys stay in
    // the order given.
    for (int i = 0; i + 1 < keysAndValues.length; i += 2)
      props.put(keysAndValues[i], keysAndValues[i + 1]);
    Map<Object, Object> fixed = Collections.unmodifiableMap(props);
    // The map is built once, so every call of the provider returns the same unmodifiable map.
    return () -> fixed;
  }

  private final EvdatorData d_md;
  private final List<IMerlinDispMgr<?>> d_managers = new ArrayList<>();
  private final Collection<ModelScene> d_clippedScenes;
  private final boolean d_showModel;
  public final List<SceneInfo> scenes = new ArrayList<>();
  public final List<SceneInfo> labelScenes = new ArrayList<>();

  /**
   * @param clippedScenes the scenes whose contents the levels clip
   * @param showModel whether the managers show the objects of the model, or only what they are
   *        given (the copies a transform preview moves)
   */
  public GlobalDisplayMgr(EvdatorData md, Collection<ModelScene> clippedScenes, boolean showModel) {
    d_md = md;
    d_clippedScenes = clippedScenes;
    d_showModel = showModel;
  }

  /** Adds a manager, giving it displays for the objects already in the model if it shows them. */
  public void addManager(IMerlinDispMgr<?> mgr) {
    d_managers.add(mgr);
    if (d_showModel)
      addExisting(mgr);
  }

  private <T> void addExisting(IMerlinDispMgr<T> mgr) {
    // Only model objects of the manager's type that pass its filter get a display.
    mgr.addDisplays(new ArrayList<>(MerlinUtil.flatten(d_md.getChildren(), mgr.getType(), mgr.getFilter())));
  }

  public Iterable<IMerlinDispMgr<?>> getManagers() {
    return d_managers;
  }

  @Override
  public void update(Events events) {
    for (IMerlinDispMgr<?> mgr : d_managers)
      mgr.update(events);
  }

  public void updateAll() {
    for (IMerlinDispMgr<?> mgr : d_managers)
      mgr.updateAll();
  }

  /** Whether the display of obj lies in a scene that the levels clip. */
  public boolean isClippedByFloor(Object obj) {
    // A one-element array so the scene callback can set it. The |= keeps it true once any scene is
    // clipped.
    boolean[] clipped = { false };
    for (IMerlinDispMgr<?> mgr : d_managers)
      testClipped(mgr, obj, clipped);
    return clipped[0];
  }

  private <T> void testClipped(IMerlinDispMgr<T> mgr, Object obj, boolean[] clipped) {
    // Managers of another type, or whose filter rejects obj, add nothing to the answer.
    if (!mgr.getType().isInstance(obj)) return;
    T tobj = mgr.getType().cast(obj);
    if (!mgr.getFilter().test(tobj)) return;
    mgr.getScenes(tobj, scene -> clipped[0] |= d_clippedScenes.contains(scene));
  }

  /**
   * Previews a transform of objs: each manager shows its objects moving through the manager of the
   * same place in copyMgr.
   */
  public ITransformPreview getTransformPreview(GlobalDisplayMgr copyMgr, Collection<? extends IMutableGeomSrc> objs,
      boolean copyMode) {
    List<ITransformPreview> previews = new ArrayList<>();
    // Managers are paired by their index, so both display managers must have had their managers
    // added in the same order. Extra managers in the longer list get no preview.
    for (int m = 0; m < d_managers.size() && m < copyMgr.d_managers.size(); m++) {
      ITransformPreview preview = getTransformPreview(d_managers.get(m), copyMgr.d_managers.get(m), objs, copyMode);
      if (preview != null) previews.add(preview);
    }
    // Forwards each call to every collected preview in order; with none collected, the calls do
    // nothing.
    return new ITransformPreview() {
      @Override
      public void setCopyMode(boolean copy) {
        previews.forEach(p -> p.setCopyMode(copy));
      }

      @Override
      public void setTransform(Matrix4d xform) {
        previews.forEach(p -> p.setTransform(xform));
      }

      @Override
      public void end() {
        previews.forEach(ITransformPreview::end);
      }
    };
  }

  @SuppressWarnings("unchecked")
  private static <T> ITransformPreview getTransformPreview(IMerlinDispMgr<T> mgr, IMerlinDispMgr<?> copyMgr,
      Collection<?> objs, boolean copyMode) {
    // Types must be the same Class object; a manager of a subtype is not paired.
    if (copyMgr.getType() != mgr.getType()) return null;
    Collection<T> mobjs = theUtil.filter(objs, mgr.getType(), mgr.getFilter());
    // Adds no copies when this manager shows none of objs.
    if (mobjs.isEmpty()) return null;
    // The copies that the transform moves; ending the preview removes them again.
    IMerlinDispMgr<T> copies = (IMerlinDispMgr<T>) copyMgr;
    copies.addDisplays(new ArrayList<>(mobjs));
    return mgr.getTransformPreview(copies, new ArrayList<>(mobjs), copyMode);
  }
}
