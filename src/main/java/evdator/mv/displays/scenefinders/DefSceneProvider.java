/*
 * Sends the display of every object to the one scene given at construction, and offers that scene
 * as the only possible one.
 */
package evdator.mv.displays.scenefinders;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * Puts every object into one scene.
 */
public class DefSceneProvider<T> implements ISceneProvider<T> {
  private final ModelScene d_scene;

  public DefSceneProvider(ModelScene scene) {
    d_scene = scene;
  }

  @Override
  public Collection<ModelScene> getPossibleScenes() {
    return Collections.singletonList(d_scene);
  }

  @Override
  public ModelScene getScene(T obj) {
    return d_scene;
  }

  @Override
  public Predicate<T> getFilter(ModelScene scene) {
    // The scene is compared by identity, so the filter accepts every object for d_scene and no
    // object for any other scene.
    return obj -> scene == d_scene;
  }
}
