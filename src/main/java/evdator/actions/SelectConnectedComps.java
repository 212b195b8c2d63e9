/*
 * Extends the current selection with schematic components reached through their connections,
 * either the direct neighbours or everything reachable. The action is enabled while the deep
 * selection holds an ISchematicComp. It asks the user which scope to use, passes the deep-selected
 * components to one of two static helpers, and hands the result to the selection inside one undo
 * step. The last choice is kept and offered as the default the next time the dialog opens.
 */
package evdator.actions;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Set;

import javax.swing.JOptionPane;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicComp;

/**
 * Selects {@code ISchematicComp} objects that are adjacent to, or connected to, the current selection.
 * 
 */
public class SelectConnectedComps extends AMerlinOp implements IEventObserver {
  private static final String ADJACENT = Intl.intl("Immediately adjacent");
  private static final String ALL = Intl.intl("Entire graph");

  /** UI hook for this action. */
  public static final UIHook UI_HOOK = new UIHook(new SelectConnectedComps(), Intl.intl("Select Connected Components"));

  /**
   * Option preselected in the dialog; it holds one of the two constants and is overwritten only
   * after a choice that was not cancelled.
   */
  private String d_defOption;

  public SelectConnectedComps() {
    d_defOption = ADJACENT;

    SelectionObserver.add(this, ISchematicComp.class);
    update(null);
  }

  @Override
  public void update(Events events) {
    EvdatorApp app = EvdatorApp.getApp();
    EvdatorData data = app.getData();
    MerlinSelectionModel sel = data.selection;

    setEnabled(!sel.isDeepEmpty(ISchematicComp.class));
  }

  @Override
  public void run(EvdatorApp app, EvdatorData md) {
    String[] options = {
            ADJACENT, ALL
    };
    // showInputDialog returns the chosen element of options itself, or null on cancel, so the
    // identity comparisons below against the same String constants are enough.
    Object selectedOption = JOptionPane.showInputDialog(app.getActiveFrame(),
                                                        Intl.intl("Which connected components should be selected?"),
                                                        Intl.intl("Select Connected Components"),
                                                        JOptionPane.QUESTION_MESSAGE,
                                                        null,
                                                        options,
                                                        d_defOption);

    // The undo group opens before the choice is checked, so the cancel branch must still call
    // Undo.end to close it.
    Undo.begin(Intl.intl("Select Connected Components"));

    Set<ISchematicComp> comps = md.selection.getDeepSelected(ISchematicComp.class);
    Set<ISchematicComp> connected;
    if (selectedOption == ADJACENT) {
      connected = getAdjacentComps(md, comps);
    }
    else if (selectedOption == ALL) {
      connected = getConnectedComps(md, comps);
    }
    else {
      // user changed their mind
      Undo.end(md);
      return;
    }
    d_defOption = (String) selectedOption;
    Undo.insertUndoEntry_restoreSelection(md);
    md.selection.selectAll(connected);

    Undo.end(md);
  }



  /**
   * Collects only the ISchematicComp neighbours of each start node, so a start node appears in the
   * result only when some start node lists it as a connection. For A–B–C starting at {A}, the
   * result is {B}.
   */
  public static Set<ISchematicComp> getAdjacentComps(EvdatorData md, Collection<? extends ISchematicComp> nodes) {
    Set<ISchematicComp> connected = new LinkedIdentityHashSet<ISchematicComp>();
    for (ISchematicComp comp : nodes) {
      Collection<? extends ISchematicObj> x = comp.getConnections();

      for (ISchematicObj y : x) {
        if (y instanceof ISchematicComp) connected.add((ISchematicComp) y);
      }
    }
    return connected;
  }

  public static Set<ISchematicComp> getConnectedComps(EvdatorData md, Collection<? extends ISchematicComp> nodes) {
    // Seeding the visited set with the start nodes puts them in the result and keeps them from
    // being pushed again; because add returns false for nodes already seen, the loop ends on
    // cycles.
    Set<ISchematicComp> closed = new LinkedIdentityHashSet<ISchematicComp>(nodes);
    Deque<ISchematicComp> open = new ArrayDeque<ISchematicComp>(nodes);

    while (!open.isEmpty()) {
      // push and pop work on the same end, so the walk is depth-first. Example A–B–C from {A}:
      // popping A adds B, popping B adds C (A is already closed), popping C adds nothing, giving
      // {A, B, C}.
      ISchematicComp elem = open.pop();

      for (ISchematicObj conn : elem.getConnections()) {
        if (conn instanceof ISchematicComp) {
          if (closed.add((ISchematicComp) conn)) {
            open.push((ISchematicComp) conn);
          }
        }
      }
    }

    return closed;
  }
}
