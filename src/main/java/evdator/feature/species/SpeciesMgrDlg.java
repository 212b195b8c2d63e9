/*
 * Lets the user browse, create, duplicate, rename and delete the species held by a species
 * manager, with an editor panel for the selected species. The constructor builds the editor and
 * registers the actions. `init` must run before either `createNew` or `duplicate`, because it
 * stores the manager those two methods read. Both methods ask for a name in a modal dialog that
 * rejects invalid names, add a new species to the manager's root, and refresh the list from the
 * manager.
 */
package evdator.feature.species;

import static evdator.Intl.intl;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.NameGenerator;

import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;
import evdator.unitsystem.UnitSystem;

/**
 * Dialog to manage the Species in the database.
 */
public class SpeciesMgrDlg extends ManagerDlg<Species, SpeciesManager>
{
   private static final long serialVersionUID = 1L;

   /**
    * Built once in the constructor, then handed to the base `init` and loaded with whichever
    * species is selected.
    */
   private final SpeciesEditor d_editor;
   /**
    * Stays null until `init` runs, and `createNew` and `duplicate` dereference it, so they fail if
    * called before `init`.
    */
   private SpeciesManager d_manager;

   public SpeciesMgrDlg(JFrame owner, UnitSystem us)
   {
      super(owner, intl("Edit Species"), Species.class);
      d_editor = new SpeciesEditor(us);

      createActions();
      updateActions();
   }

   private void createActions()
   {
      addAction(new guiAction(intl("New..."), this::createNew));
      addAction(new guiAction(intl("Duplicate..."), this::duplicate));
      // Rename and delete are enabled per node by the base class's `canRename` and `canDelete`
      // checks.
      addAction(new RenameAction(Species.NAME), (n) -> { return super.canRename(n); });
      addAction(new DeleteAction(), (n) -> { return super.canDelete(n); });
   }

   public void init(EvdatorData data, SpeciesManager manager, Species firstNode)
   {
      super.init(data, manager, d_editor, SpeciesData.ICON);
      d_manager = manager;

      // When no starting species is given, the first entry in the list is selected.
      if (firstNode == null)
         getList().select(0);
      else
         getList().select(firstNode);

      // The editor is loaded with whatever selection resulted, whether `firstNode` or the first
      // entry.
      d_editor.init((Species)getList().getSelectedItem());
   }

   public void createNew(ActionEvent event)
   {
      preSave();

      SpeciesRoot root = d_manager.getRoot();
      NameGenerator ng = root.getNameGenerator();
      // The default name comes from the root's name generator, seeded with the localized word
      // "Species".
      guiTextField nameField = new guiTextField(ng.generateValidName(intl("Species")));
      guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
         private static final long serialVersionUID = 1L;
         @Override
         public boolean validateData(boolean showWarn, boolean allowModify)
         {
            if (! super.validateData(showWarn, allowModify))
               return false;
            // The base panel checks run first; only if they pass is the current text in the name
            // field checked as a species name.
            return validateName(true, true).test(null, nameField.getValue());
         }
      };
      namePanel.add(new guiLabel(intl("Name:")), "growx");
      namePanel.add(nameField, "growx, wrap");
      guiDialog dlg = new guiDialog(this, intl("New Species"), 9);
      dlg.setDialogComponent(namePanel);
      // Only a result of 1 adds the species; any other result discards the entered name.
      if (dlg.doModal() == 1)
      {
         root.add(new Species(nameField.getValue()));
         // The list is rebuilt from the manager so the new species appears in it.
         getList().updateModelView(d_manager);
      }
   }

   public void duplicate(ActionEvent event)
   {
      preSave();

      SpeciesRoot root = d_manager.getRoot();
      Species selected = (Species)getList().getSelectedItem();
      guiComboBox<Species> basedOnComboBox = new guiComboBox<>(d_manager.getSorted());
      basedOnComboBox.setSelectedItem(selected);
      guiTextField nameField = new guiTextField();
      // The suggested name is derived from the selected species' name, or from "Species" when
      // nothing is selected.
      nameField.setText(root.getNameGenerator().generateValidName(
         (selected != null) ? selected.getName() : intl("Species")));
      basedOnComboBox.addItemListener((evt) -> {
         // The name is regenerated when the user picks a different base species, but only if the
         // name field is unedited. Checking for SELECTED skips the matching deselect event.
         if (evt.getStateChange() == ItemEvent.SELECTED && ! nameField.isModified())
         {
            Species item = (Species)evt.getItem();
            nameField.setText(root.getNameGenerator().generateValidName(item.getName()));
         }
      });

      guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
         private static final long serialVersionUID = 1L;
         @Override
         public boolean validateData(boolean showWarn, boolean allowModify)
         {
            if (! super.validateData(showWarn, allowModify))
               return false;
            return validateName(true, true).test(null, nameField.getValue());
         }
      };
      namePanel.add(new guiLabel(intl("Name:")), "growx");
      namePanel.add(nameField, "growx, wrap");
      namePanel.add(new guiLabel(intl("Based On:")), "growx");
      namePanel.add(basedOnComboBox, "growx, wrap");
      guiDialog dlg = new guiDialog(this, intl("Duplicate Species"), 9);
      dlg.setDialogComponent(namePanel);
      if (dlg.doModal() == 1)
      {
         String name = nameField.getValue();
         // Copies the chosen base species, or starts a fresh one when no base is chosen. The name
         // is then set explicitly because a copy keeps the base's name.
         Species species = ((basedOnComboBox.getSelectedItem() != null) ? ((Species)basedOnComboBox.
            getSelectedItem()).clone() : new Species(name));
         species.setName(name);

         root.add(species);
         getList().updateModelView(d_manager);
      }
   }
}
