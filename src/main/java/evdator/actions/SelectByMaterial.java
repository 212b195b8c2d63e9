package evdator.actions;

import java.util.Collection;
import java.util.Set;

import javax.swing.JOptionPane;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.gui.MerlinComboBox;
import evdator.util.Dependencies;

/**
 * Action that selects objects whose material matches a selected object's material. In case of multiple materials in the
 * selection a dialog will appear for the user to choose which material matches the objects they are searching for.
 *
 */
public class SelectByMaterial extends AMerlinOp implements IEventObserver {

  public static final UIHook UI_HOOK = new UIHook(new SelectByMaterial(), Intl.intl("Select All by Material..."));

  /**
   * Initializes a new {@link SelectByMaterial} object.
   */
  public SelectByMaterial() {
    // Registering before the first update keeps the enabled state in step with later selection
    // changes of imported geometry.
    SelectionObserver.add(this, ImportedGeom.class);
    update(null);
  }

  /**
   * Gets selected objects that are relevant to the action.
   *
   * @param md
   *          the selection data to get objects from.
   * @return a {@link Collection} of objects of {@link ImportedGeom} class that are used in this action.
   */
  protected Collection<ImportedGeom> getObjs(EvdatorData md) {
    return md.selection.getDeepSelected(ImportedGeom.class);
  }

  @Override
  public void update(Events events) {
    setEnabled(!getObjs(EvdatorApp.getApp().getData()).isEmpty());
  }

  @SuppressWarnings("null")
  @Override
  public void run(final EvdatorApp app, EvdatorData md) {
    // Identity-based linked sets keep insertion order and treat distinct but equal-looking objects
    // as separate entries.
    Set<Material> selMats = new LinkedIdentityHashSet<Material>();
    Set<IMerlinObj> selObjects = new LinkedIdentityHashSet<IMerlinObj>();

    // find materials used by selected objects
    Dependencies.getObjReferences(md, Material.class, Predicates.alwaysTrue(), (IMerlinObj src, DLink dep, Material referent) -> {
      // Only references whose source is selected count, so materials used elsewhere in the model
      // are ignored here.
      if (md.selection.isSelected(src)) {
        selMats.add(referent);
      }
    });

    // An empty set means no selected object references any material; nothing further can be
    // matched.
    if (selMats.isEmpty()) {
      JOptionPane.showMessageDialog(app.getActiveFrame(),
                                    Intl.intl("There are no materials in the selection."),
                                    Intl.intl("No Materials in Selection"),
                                    JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    // if there are multiple materials, offer to let the user choose the material they want to search for
    Set<Material> matchMats = null;
    // A single material needs no choice, so the dialog is skipped.
    if (selMats.size() == 1) {
      matchMats = selMats;
    }
    else {
      // init components
      guiRadioButton anyBtn = new guiRadioButton(Intl.intl("Any"));
      // The label is empty because the combo box placed beside it names the chosen material.
      guiRadioButton oneBtn = new guiRadioButton("");
      guiButtonGroup btnGrp = new guiButtonGroup(anyBtn, oneBtn);
      // The combo box offers only materials found in the selection.
      MerlinComboBox<Material> matsCB = new MerlinComboBox<>(md, Material.class, Filters.accept(selMats));
      // Links the combo box's enabled state to the second radio button.
      LinkStatus.link(oneBtn, matsCB);

      // layout components
      guiPanel matsPnl = new guiPanel();
      GridBagHelper gb = new GridBagHelper(matsPnl);
      gb.addRow(Intl.intl("The selection contains multiple materials.  Which one should be matched?"), 0);
      gb.indent();
      gb.addRow(anyBtn, 0);
      gb.addRow(oneBtn, matsCB, 0);
      gb.finalizeRows();

      // run dialog
      anyBtn.setSelected(true);
      int sel = JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                              matsPnl,
                                              Intl.intl("Which Material?"),
                                              JOptionPane.OK_CANCEL_OPTION);

      if (sel == JOptionPane.OK_OPTION) {
        // "Any" matches every selected material; otherwise a one-element set holds the combo box
        // choice.
        matchMats = anyBtn.isSelected() ? selMats : (Set<Material>) Sets.fromArrayIHS(new Material[] {
          (Material) matsCB.getSelectedItem()
        });
      }
      else {
        // Cancel or closing the dialog leaves the selection untouched.
        return;
      }
    }

    // find all matching objects
    Dependencies.getObjReferences(md,
                                  Material.class,
                                  Filters.accept(matchMats),
                                  (IMerlinObj src, DLink ref, Material referent) -> {
                                    // Every object referencing a matched material is collected,
                                    // including the originally selected ones.
                                    selObjects.add(src);
                                  });

    // The originally selected sources referenced these materials, so this set cannot be empty
    // here.
    if (selObjects.isEmpty()) {
      // we should always find at least the objects that matched the selection
      assert false;
      return;
    }

    // The selection change and its undo entry are recorded under the write lock as one undo step.
    try (EvdatorData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("Select All by Material"));
      Undo.insertUndoEntry_restoreSelection(md);
      md.selection.set(selObjects);
      Undo.end(md);
    }

    // notify user of selection results
    JOptionPane.showMessageDialog(app.getActiveFrame(),
                                  String.format(Intl.intl("%d objects selected."), selObjects.size()),
                                  Intl.intl("Selected Objects"),
                                  JOptionPane.INFORMATION_MESSAGE);
  }
}
