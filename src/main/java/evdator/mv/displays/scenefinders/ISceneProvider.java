package evdator.mv.displays.scenefinders;

import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * Chooses the scene the display of an object goes into.
 */
public interface ISceneProvider<T> {
  /**
   * The scenes that getScene may return.
   */
  Collection<ModelScene> getPossibleScenes();

  ModelScene getScene(T obj);

  /** The objects whose displays belong in scene. */
  Predicate<T> getFilter(ModelScene scene);
}
