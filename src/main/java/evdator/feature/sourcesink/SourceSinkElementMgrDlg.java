/*
 * Runs the manager dialog for source/sink elements: it lists them, shows the selected one in a
 * SourceSinkElementEditor, and offers New, Duplicate, Rename and Delete actions. The New and
 * Duplicate actions read d_manager, which only init sets, so init must run before either is used.
 * Each asks for a name in a modal dialog whose validation also checks the name through
 * validateName. It then adds the element to the manager's root and refreshes the list.
 */
package evdator.feature.sourcesink;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Collection;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;
import evdator.feature.species.SpeciesRoot;
import evdator.gui.ManagerDlg;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

public class SourceSinkElementMgrDlg extends ManagerDlg<SourceSinkElement, SourceSinkElementManager> {

	private static final long serialVersionUID = 1L;

	private final SourceSinkElementEditor d_editor;
	private SourceSinkElementManager d_manager;
	private final EvdatorData d_vd;

	public SourceSinkElementMgrDlg(JFrame owner, EvdatorData vd, UnitSystem us) {
		super(owner, Intl.intl("Edit Source/Sink Elements"), SourceSinkElement.class);

		d_editor = new SourceSinkElementEditor(vd, us);
		d_vd = vd;

		createActions();
		updateActions();
	}

	private void createActions() {
		
		addAction(new guiAction(Intl.intl("New..."), this::createNew));
		addAction(new guiAction(Intl.intl("Duplicate..."), this::duplicate));
		// Rename and Delete are gated by the base dialog's canRename and canDelete checks.
		addAction(new RenameAction(SourceSinkElement.NAME), super::canRename);
		addAction(new DeleteAction(), super::canDelete);

	}

	public void init(EvdatorData data, SourceSinkElementManager manager, SourceSinkElement node) {

		super.init(data, manager, d_editor, SourceSinkElementData.ICON);

		d_manager = manager;

		// With no element requested, the first list entry is selected, and the editor is then
		// loaded with whatever ended up selected.
		if (node == null) {
			getList().select(0);
		} else {
			getList().select(node);
		}

		d_editor.init(getList().getSelectedItem());
	}

	public void createNew(java.awt.event.ActionEvent event) {
		preSave();

		SourceSinkElementRoot root = d_manager.getRoot();
		NameGenerator ng = root.getNameGenerator();

		guiTextField nameField = new guiTextField(ng.generateValidName(Intl.intl("SourceSinkElement")));
		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify))
					return false;
				// OK succeeds only if both the panel's own validation and validateName accept the
				// typed name.
				return SourceSinkElementMgrDlg.this.validateName(true, true).test(null, nameField.getValue());
			}
		};
		namePanel.add(guiUtil.lblProp(SourceSinkElement.NAME), "growx");
		namePanel.add(nameField, "growx, wrap");

		guiDialog dlg = new guiDialog(this, Intl.intl("New Source/Sink Element"), 9);
		dlg.setDialogComponent(namePanel);
		if (dlg.doModal() == 1) {
			// A result of 1 is taken as confirmation. The new element gets the first species, and
			// root.add registers its name with the root's name generator.
			root.add(new SourceSinkElement(nameField.getValue(), getFirstSpecies()));
			getList().updateModelView(d_manager);
		}
	}

	/**
	 * Returns null when the species tree is empty, in which case the new element is created
	 * without a species.
	 */
	private Species getFirstSpecies() {
		SpeciesRoot root = d_vd.getComponentData(SpeciesData.GUID);
		Collection<Species> speciesList = root.flatten(Species.class);
		if (speciesList.size() > 0) {
			return speciesList.iterator().next(); // return the first species
		}
		return null;
	}

	public void duplicate(java.awt.event.ActionEvent event) {
		preSave();

		SourceSinkElementRoot root = d_manager.getRoot();

		SourceSinkElement selected = getList().getSelectedItem();

		guiComboBox<SourceSinkElement> basedOnComboBox = new guiComboBox<>(d_manager.getSorted());
		basedOnComboBox.setSelectedItem(selected);

		guiTextField nameField = new guiTextField();
		// Falls back to the default base name if nothing is selected in the list.
		nameField.setText(root.getNameGenerator().generateValidName(
			selected != null ? selected.getName() : Intl.intl("SourceSinkElement")));
		// Changing the base re-suggests a name from it, unless the user has already edited the
		// name field.
		basedOnComboBox.addItemListener(evt -> {
			if (evt.getStateChange() != ItemEvent.SELECTED || nameField.isModified())
				return;
			SourceSinkElement item = (SourceSinkElement) evt.getItem();
			nameField.setText(root.getNameGenerator().generateValidName(item.getName()));
		});

		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify)) {
					return false;
				}
				return SourceSinkElementMgrDlg.this.validateName(true, true).test(null, nameField.getValue());
			}
		};

		namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
		namePanel.add(nameField, "growx, wrap");

		namePanel.add(new guiLabel(Intl.intl("Based On:")), "growx");
		namePanel.add(basedOnComboBox, "growx, wrap");

		guiDialog dlg = new guiDialog(this, Intl.intl("Duplicate Source/Sink Element"), 9);
		dlg.setDialogComponent(namePanel);
		if (dlg.doModal() == 1) {
			String name = nameField.getValue();
			// With a base selected, its clone is renamed and added. With none, a fresh element
			// with the first species is created instead.
			SourceSinkElement element = (basedOnComboBox.getSelectedItem() != null)
				? basedOnComboBox.getSelectedItem().clone()	// if non-null, clone the base
				: new SourceSinkElement(name, getFirstSpecies());  // if null, create a new element
			element.setName(name);
			root.add(element);
			getList().updateModelView(d_manager);
		}
	}
}
