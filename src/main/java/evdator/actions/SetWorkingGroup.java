/*
 * Changes a floor's working geometry group as an undoable step. ChangeWorkingGroupOp applies its
 * new group when performed and returns a copy with the old and new groups swapped. Performing that
 * inverse restores the prior group and yields the forward op again.
 */
package evdator.actions;

import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

public class SetWorkingGroup {

  private static class ChangeWorkingGroupOp implements Undo.UndoOp {

    private final Floor floor;

    private final GeomComposite<IMerlinObj> oldGroup;

    private final GeomComposite<IMerlinObj> newGroup;

    public ChangeWorkingGroupOp(Floor floor,
                                GeomComposite<IMerlinObj> oldGroup,
                                GeomComposite<IMerlinObj> newGroup) {
      this.floor = floor;
      this.oldGroup = oldGroup;
      this.newGroup = newGroup;
    }

    @Override
    public Undo.UndoOp perform() {
      floor.setWorkingGeomGroup(newGroup);

      return new ChangeWorkingGroupOp(floor, newGroup, oldGroup);
    }

    @Override
    public boolean isMajor() {
      return true;
    }
  };

  public static void setWorkingGroup(EvdatorData md,
                                     Floor floor,
                                     GeomComposite<IMerlinObj> group) {
    // The current group is read before perform runs, and the inverse that perform returns is what
    // enters the undo history.
    ChangeWorkingGroupOp op = new ChangeWorkingGroupOp(floor, floor.getWorkingGeomGroup(), group);
    Undo.insertEntry(md, op.perform());
  }
}
