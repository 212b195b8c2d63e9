/*
 * Uses floors as clip regions rather than as drawn displays. Each floor maps to a ConvexHull
 * computed by EvdatorData.floors, and that hull is added as a cull box to every import scene while
 * the floor is visible and removed while it is hidden. When no floor is visible,
 * ConvexHull.ACCEPT_NONE is added instead. update(Events) chooses between rebuilding every region
 * and only toggling visibility, and most other display-manager methods do nothing.
 */
package evdator.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;

import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.util.MerlinUtil;

public class FloorDispMgr implements IMerlinDispMgr<Floor> {

  private final EvdatorData d_data;
  private final Collection<ModelScene> d_importScenes;
  /**
   * Holds the hull last computed for each floor, keyed by identity; removal looks hulls up here to
   * take them out of the scenes.
   */
  private final Map<Floor, ConvexHull> d_floorCRMap = new LinkedIdentityHashMap<>();

  public FloorDispMgr(EvdatorData data, Collection<ModelScene> importScenes) {
    d_data = data;
    d_importScenes = importScenes;

    this.addFloorClipRegions(this.getAllFloors());
  }
  
  private Collection<Floor> getAllFloors() {
    return d_data.floors.getMembers(Floor.class);
  }

  @Override
  public Predicate<Floor> getFilter() {
    return Filters.acceptAll();
  }

  @Override
  public Class<Floor> getType() {
    return Floor.class;
  }

  @Override
  public void getScenes(Consumer<ModelScene> scenes) {
  
  }

  @Override
  public void getScenes(Floor obj, Consumer<ModelScene> scenes) {
  
  }
  
  @Override
  public void update(Events events) {
    IEventRecord<Floor> floorEvts = events.getEvents(Floor.class);
    // A generic change is any floor change other than an ACTIVE_FLOOR change or a visibility
    // event. Adding a floor triggers a full rebuild, a visibility toggle only toggles hulls, and
    // an ACTIVE_FLOOR change alone reaches the else branch with no visibility changes, so no hull
    // is toggled.
    Predicate<Object> genericChangeTest = Filters.accept((Object)FloorComposite.ACTIVE_FLOOR)
        .or(MerlinUtil::isVisibilityEvent).negate();
    if (floorEvts.hasAddedObjs() || floorEvts.hasRemovedObjs() || floorEvts.anyChangesMatch(genericChangeTest)) {
      this.updateAll();
    } else {
      this.updateClipVisibility(floorEvts.filterChanges(MerlinUtil::isVisibilityEvent));
    }
  }

  @Override
  public void updateVisibility(Collection<? extends Floor> objs) {
    // Clip region visibility will be updated through regular change events. No changes necessary here.
  }
  
  @Override
  public void updateAll() {
    // Old hulls are taken out of the scenes before the new ones are computed, and the keys are
    // copied first because removal changes the map.
    this.removeFloorClipRegions(new ArrayList<>(d_floorCRMap.keySet()));
    this.addFloorClipRegions(this.getAllFloors());
    this.updateClipVisibility(this.getAllFloors());
  }

  private void addFloorClipRegions(Collection<? extends Floor> floorsSet) {
    // Hulls are matched to floors by position, so hulls[m] belongs to floors[m].
    Floor[] floors = floorsSet.toArray(new Floor[floorsSet.size()]);
    ConvexHull[] hulls = d_data.floors.getClippingRegions(floors);

    for (int m = 0; m < floors.length; ++m)
      d_floorCRMap.put(floors[m], hulls[m]);
    
    this.updateClipVisibility(floorsSet);
  }

  private void removeFloorClipRegions(Collection<? extends Floor> floors) {
    for (Floor floor : floors) {
      ConvexHull ch = d_floorCRMap.remove(floor);
      // A floor without a recorded hull has nothing to remove from the scenes.
      if (ch == null) continue;
      this.removeCullBox(ch);
    }
  }

  private void updateClipVisibility(Collection<? extends Floor> floors) {
    for (Floor floor : floors) {
      ConvexHull ch = d_floorCRMap.get(floor);
      if (ch == null) continue;
      if (floor.isVisible())
        this.addCullBox(ch);
      else
        this.removeCullBox(ch);
    }

    // Checks every floor in the data, not only those passed in, so ACCEPT_NONE is added only when
    // none is visible and removed as soon as one is.
    boolean anyVis = false;
    for (Floor floor : d_data.floors.getMembers(Floor.class))
      if (floor.isVisible()) {
        anyVis = true;
        break;
      }
    if (!anyVis)
      this.addCullBox(ConvexHull.ACCEPT_NONE);
    else
      this.removeCullBox(ConvexHull.ACCEPT_NONE);
  }

  private void addCullBox(ConvexHull ch) {
    for (ModelScene ms : d_importScenes)
      ms.addCullBox(ch);
  }

  private void removeCullBox(ConvexHull ch) {
    for (ModelScene ms : d_importScenes)
      ms.removeCullBox(ch);
  }
  
  /**
   * No displays are kept, so these display-lifecycle calls do nothing; clip regions change only
   * through update and updateAll.
   */
  @Override
  public void removeAll() {
  
  }
  
  @Override
  public void addDisplays(Collection<? extends Floor> objs) {
  
  }
  
  @Override
  public void updateDisplays(Collection<? extends Floor> objs) {
  
  }
  
  @Override
  public void removeDisplays(Collection<? extends Floor> objs) {
  
  }
  
  @Override
  public void removeFromScene(Collection<? extends Floor> obj) {
  
  }
  
  @Override
  public void addToScene(Collection<? extends Floor> obj) {
  
  }
  
  @Override
  public ITransformPreview getTransformPreview(IDisplayMgr<? super Floor> copyMgr, Collection<? extends Floor> objs, boolean copyMode) {
    // Floors offer no transform preview.
    return EmptyTransformPreview.INSTANCE;
  }

}
