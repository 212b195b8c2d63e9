/*
 * Singleton connection selector that starts from deep-selected ISchematicRoom objects and selects
 * connected ISchematicObj objects; it is enabled only while such a room is in the deep selection.
 */
package evdator.actions;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;

/**
 * Selects all {@code ISchematicObj} objects that are connected to the current selection.
 */
public class SelectSchematicCompsForZone extends SelectConnectedSchematicObjs<ISchematicRoom, ISchematicObj>
        implements IEventObserver {

  public static final SelectSchematicCompsForZone INSTANCE = new SelectSchematicCompsForZone();

  /**
   * Depends on INSTANCE being initialized first, which the textual order of the static fields
   * guarantees.
   */
  public static final UIHook UI_HOOK = INSTANCE.getHook();

  public SelectSchematicCompsForZone() {
    super(ISchematicRoom.class, ISchematicObj.class, testObj -> {
      // The filter runs for each candidate at run time. It rejects everything when there is no app
      // data, and otherwise rejects objects that descend from a Floor in the hierarchy.
      EvdatorData vd = EvdatorApp.getAppData();
      if (vd == null || vd.hierarchy.isDescendentOfType(testObj, Floor.class)) return false;
      return true;
    }, Intl.intl("Select All Connected Objects"), "selectAllConnectedObjs");

    SelectionObserver.add(this, IMerlinObj.class);
    update(null);
  }

  @Override
  public void update(Events events) {
    EvdatorApp app = EvdatorApp.getApp();
    EvdatorData vd = app.getData();
    setEnabled(!vd.selection.isDeepEmpty(ISchematicRoom.class));
  }
}
