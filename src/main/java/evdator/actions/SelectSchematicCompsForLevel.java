/*
 * Singleton level selector whose source is every ISchematicObj flattened from the data's children;
 * it is enabled only while a Floor is in the deep selection.
 */
package evdator.actions;

import java.util.function.Function;
import java.util.stream.Stream;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.util.MerlinUtil;

public class SelectSchematicCompsForLevel extends SelectObjectsForLevel<ISchematicObj> implements IEventObserver {

  public static final SelectSchematicCompsForLevel INSTANCE = new SelectSchematicCompsForLevel();

  /**
   * Static fields initialize in textual order, so INSTANCE must stay above this line or getHook
   * would be called on null.
   */
  public static final UIHook UI_HOOK = INSTANCE.getHook();

  public SelectSchematicCompsForLevel() {
    super(getAll(), Intl.intl("Select All Objects within Level"), "selectAllWithinLevel");
    SelectionObserver.add(this, IMerlinObj.class);
    update(null);
  }

  /**
   * Static because it is called in the super(...) argument list, where instance members cannot yet
   * be used.
   */
  private static Function<EvdatorData, ? extends Stream<? extends ISchematicObj>> getAll() {
    return vd -> MerlinUtil.flatten(vd.getChildren(), ISchematicObj.class).stream();
  }

  @Override
  public void update(Events events) {
    EvdatorApp app = EvdatorApp.getApp();
    EvdatorData vd = app.getData();
    setEnabled(!vd.selection.isDeepEmpty(Floor.class));
  }
}
