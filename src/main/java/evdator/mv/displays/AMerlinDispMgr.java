/*
 * Base for managers that keep one display per data object of a given type and put each display's
 * renderable objects into the scenes an ISceneProvider offers. update(Events) drives the flow:
 * added objects that pass the filter get new displays, removed ones lose theirs, and changed ones
 * are sent to a visibility, selection or full refresh. A display-filter change that covers this
 * type re-checks the visibility of every object. Subclasses build displays in createDisplay, while
 * visibility and selection are read from EvdatorData. An object needs a display before it can be
 * updated or removed: updates skip objects without one, and removal asserts that one exists.
 */
package evdator.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

import evdator.data.DisplayFilter;
import evdator.data.EvdatorData;
import evdator.mv.displays.scenefinders.ISceneProvider;
import evdator.util.MerlinUtil;

public abstract class AMerlinDispMgr<MerlinT, DispT extends IMerlinDisplay>
    implements IMerlinDispMgr<MerlinT> {
  private final EvdatorData d_md;
  private final Class<MerlinT> d_type;
  private final Predicate<MerlinT> d_filter;
  private final ISceneProvider<MerlinT> d_sceneFinder;
  /**
   * Keys are compared by identity and kept in insertion order, so two equal but distinct objects
   * get separate displays.
   */
  private final Map<MerlinT, DispT> d_dispMap = new LinkedIdentityHashMap<>();

  public AMerlinDispMgr(EvdatorData md, Class<MerlinT> type, ISceneProvider<MerlinT> sceneFinder) {
    this(md, type, Filters.acceptAll(), sceneFinder);
  }

  public AMerlinDispMgr(EvdatorData md, Class<MerlinT> type, Predicate<MerlinT> filter,
      ISceneProvider<MerlinT> sceneFinder) {
    d_md = md;
    d_sceneFinder = sceneFinder;

    d_type = type;
    d_filter = filter;
  }

  public ISceneProvider<MerlinT> getSceneProvider() {
    return d_sceneFinder;
  }

  @Override
  public void getScenes(Consumer<ModelScene> scenes) {
    d_sceneFinder.getPossibleScenes().forEach(scenes);
  }

  @Override
  public void getScenes(MerlinT obj, Consumer<ModelScene> scenes) {
    ModelScene scene = d_sceneFinder.getScene(obj);
    if (scene != null) scenes.accept(scene);
  }

  public EvdatorData getData() {
    return d_md;
  }
  
  @Override
  public Class<MerlinT> getType() {
    return d_type;
  }

  protected abstract DispT createDisplay(MerlinT obj, boolean visible, boolean selected);

  @Override
  public Predicate<MerlinT> getFilter() {
    return d_filter;
  }

  /**
   * One display may contribute several renderables, so the list is flattened and can end up longer
   * than disps.
   */
  protected List<IDisplayable> getDisplays(Collection<DispT> disps) {
    List<IDisplayable> displays = new ArrayList<>(disps.size());
    for (DispT obj : disps) {
      displays.addAll(Arrays.asList(obj.getDisplayObjs()));
    }
    return displays;
  }

  protected void addDisplays(ModelScene scene, Collection<? extends MerlinT> objs,
      Collection<DispT> disps) {
    scene.addObjects(getDisplays(disps));
  }

  protected void removeDisplays(ModelScene scene, Collection<DispT> disps) {
    scene.removeObjects(getDisplays(disps));
  }

  @Override
  public void updateAll() {
    updateDisplays(getObjs());
  }

  public DispT getDisplay(MerlinT obj) {
    return d_dispMap.get(obj);
  }

  /**
   * Both getters return live views of the map, which is why removeAll copies the keys before
   * removing.
   */
  public Collection<DispT> getDisplays() {
    return d_dispMap.values();
  }

  public Collection<MerlinT> getObjs() {
    return d_dispMap.keySet();
  }

  @Override
  public void update(Events events) {
    // The type filter applies to added, removed and changed objects alike. Displays are added
    // before removals and updates run.
    IEventRecord<MerlinT> oevts = events.getEvents(getType()).filter(d_filter);
    addDisplays(oevts.getAddedObjs());
    removeDisplays(oevts.getRemovedObjs());
    updateDisplays(oevts);

    updateVisIfModified(events);
  }

  /**
   * True when any display-filter channel reports a changed Class that is this manager's type or a
   * supertype of it. For example, a change for Object.class matches every manager, while a change
   * for a subclass of the type does not.
   */
  private boolean testUpdateVis(Events events) {
    for (EventChannel<? extends DisplayFilter> channel : events
        .getAffectedChannels(DisplayFilter.class)) {
      Set<Object> changedTypes = channel.getChanges();
      for (Object type : changedTypes) {
        if (type instanceof Class clazz && clazz.isAssignableFrom(getType())) return true;
      }
    }

    return false;
  }

  public void updateVisIfModified(Events events) {
    if (testUpdateVis(events)) updateVisibility(getObjs());
  }

  @Override
  public void addDisplays(Collection<? extends MerlinT> objs) {
    if (objs.isEmpty()) return;

    // Each object is offered to every scene whose filter accepts it; an object no scene accepts
    // gets no display. New displays start with the current visibility and selection, so they are
    // correct before any update arrives.
    for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
      Collection<MerlinT> sobjs = theUtil.filter(objs, getType(), d_sceneFinder.getFilter(scene));
      List<DispT> displays = new ArrayList<>(sobjs.size());
      for (MerlinT obj : sobjs) {
        assert (!d_dispMap.containsKey(obj));
        DispT disp = createDisplay(obj, this.isVisible(obj), this.isSelected(obj));
        d_dispMap.put(obj, disp);
        displays.add(disp);
      }
      addDisplays(scene, sobjs, displays);
    }
  }

  @Override
  public void removeDisplays(Collection<? extends MerlinT> objs) {
    if (objs.isEmpty()) return;

    // The displays are taken out of every possible scene, not only the one whose filter first
    // accepted their objects.
    List<DispT> disps = new ArrayList<>(objs.size());
    for (MerlinT obj : objs) {
      DispT disp = d_dispMap.remove(obj);
      assert (disp != null);
      disps.add(disp);
    }

    for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
      removeDisplays(scene, disps);
    }
  }

  /**
   * Changes are split into visibility-only, selection and general sets. An object with both a
   * selection change and a geometry change lands in selObjs and genObjs, and after the pruning
   * below it gets only the full refresh. That refresh reapplies selection and visibility anyway.
   */
  protected void updateDisplays(IEventRecord<? extends MerlinT> events) {
    Set<? extends MerlinT> visObjs = events.filterChanges(MerlinUtil::isVisibilityEvent);
    Set<? extends MerlinT> selObjs = events.getChangedObjs(EvdatorData.SELECTION_CHANGED);
    Set<? extends MerlinT> genObjs = events.filterChanges(
        Filters.accept((Object) EvdatorData.SELECTION_CHANGED).or(MerlinUtil::isVisibilityEvent).negate()
    );
    
    if (!genObjs.isEmpty()) { // If there are objects that have general modification events, remove them from the separate vis/sel sets in order to prevent them from triggering those events redundantly.
      // The sets are copied before removal so the event record's own sets stay untouched; the
      // identity set keeps identity comparison.
      Set<MerlinT> tobjs = new LinkedIdentityHashSet(visObjs);
      tobjs.removeAll(genObjs);
      visObjs = tobjs;
      tobjs = new LinkedIdentityHashSet(selObjs);
      tobjs.removeAll(genObjs);
      selObjs = tobjs;
    }

    updateVisibility(visObjs);
    updateSelection(selObjs);
    updateDisplays(genObjs);
  }

  @Override
  public void updateDisplays(Collection<? extends MerlinT> objs) {
    for (MerlinT obj : objs) {
      DispT disp = getDisplay(obj);
      if (disp != null) updateDisplay(obj, disp);
    }
  }

  /**
   * Selection and visibility are reapplied after disp.update(), which lets general changes stand
   * in for the separate vis/sel updates.
   */
  protected void updateDisplay(MerlinT obj, DispT disp) {
    disp.update();
    updateSelection(obj, disp);
    updateVisibility(obj, disp);
  }

  @Override
  public void updateVisibility(Collection<? extends MerlinT> objs) {
    for (MerlinT obj : objs) {
      DispT display = getDisplay(obj);
      if (display != null) updateVisibility(obj, display);
    }
  }

  protected void updateVisibility(MerlinT obj, DispT display) {
    display.setVisible(isVisible(obj));
  }

  protected boolean isVisible(MerlinT obj) {
    return d_md.isVisible(obj);
  }

  protected void updateSelection(Collection<? extends MerlinT> objs) {
    for (MerlinT obj : objs) {
      DispT display = getDisplay(obj);
      if (display != null) updateSelection(obj, display);
    }
  }

  protected void updateSelection(MerlinT obj, DispT display) {
    display.setSelected(this.isSelected(obj));
  }

  protected boolean isSelected(MerlinT obj) {
    // An object that is only proxy-selected is still drawn as selected.
    return d_md.selection.isSelected(obj) || d_md.selection.isProxySelected(obj);
  }

  @Override
  public void removeAll() {
    this.removeDisplays(new ArrayList<>(getObjs()));
  }

  /**
   * Returns the existing displays of the objects that this scene's filter accepts, skipping any
   * object that has no display.
   */
  protected List<DispT> getDisplays(ModelScene scene, Collection<? extends MerlinT> objs) {
    Collection<MerlinT> sobjs = theUtil.filter(objs, this.getType(), d_sceneFinder.getFilter(scene));
    List<DispT> displays = new ArrayList<>(sobjs.size());
    for (MerlinT obj : sobjs) {
      DispT disp = d_dispMap.get(obj);
      if (disp != null) displays.add(disp);
    }
    return displays;
  }

  /**
   * These methods detach and reattach renderables only and leave d_dispMap as it is, so the
   * displays survive being removed from a scene.
   */
  @Override
  public void removeFromScene(Collection<? extends MerlinT> objs) {
    for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
      removeDisplays(scene, getDisplays(scene, objs));
    }
  }

  @Override
  public void addToScene(Collection<? extends MerlinT> objs) {
    for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
      addDisplays(scene, objs, getDisplays(scene, objs));
    }
  }
}
