package evdator.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Keeps the displays of one type of model object in the scenes of the model view.
 */
public interface IMerlinDispMgr<MerlinT> extends IDisplayMgr<MerlinT>, IEventObserver {
  /**
   * Used to test and cast objects, and compared by identity when managers are paired for a
   * preview.
   */
  Class<MerlinT> getType();

  /**
   * Objects of the type that this rejects get no display, and clipping tests and transform
   * previews skip them.
   */
  Predicate<MerlinT> getFilter();

  /** Every scene this manager may put displays in. */
  void getScenes(Consumer<ModelScene> scenes);

  /** The scenes that hold the display of obj. */
  void getScenes(MerlinT obj, Consumer<ModelScene> scenes);

  @Override
  void update(Events events);

  void updateAll();

  void addDisplays(Collection<? extends MerlinT> objs);

  void removeDisplays(Collection<? extends MerlinT> objs);

  void updateDisplays(Collection<? extends MerlinT> objs);

  void updateVisibility(Collection<? extends MerlinT> objs);

  void removeFromScene(Collection<? extends MerlinT> objs);

  void addToScene(Collection<? extends MerlinT> objs);

  void removeAll();

  /**
   * Shows objs moving while a transform is edited; copyMgr holds the moving copies. By default
   * nothing is shown.
   */
  default ITransformPreview getTransformPreview(IDisplayMgr<? super MerlinT> copyMgr,
      Collection<? extends MerlinT> objs, boolean copyMode) {
    // A non-null result is kept in the combined preview; only null is dropped there.
    return EmptyTransformPreview.INSTANCE;
  }
}
