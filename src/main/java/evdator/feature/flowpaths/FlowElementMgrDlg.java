/*
 * Manages flow elements in a list dialog built on ManagerDlg. The constructor builds the editor
 * and registers the New, Library, Duplicate, Rename and Delete actions. init must run before
 * createNew or duplicate, because both read the root through the manager that init stores. Each of
 * those two methods shows a modal dialog whose panel validates the typed name. On OK, the method
 * adds a new FlowElement to the root and refreshes the list. getModelBox is static and builds a
 * fresh power-law model chooser on every call.
 */
package evdator.feature.flowpaths;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;
import evdator.unitsystem.UnitSystem;

public class FlowElementMgrDlg extends ManagerDlg<FlowElement, FlowElementManager>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Built once in the constructor and passed to super.init on every init call, so the same
	 * editor instance is reused.
	 */
	private final FlowElementEditor d_editor;
	/**
	 * Stays null until init runs, and createNew and duplicate read the root through it.
	 */
	private FlowElementManager d_manager;

	public FlowElementMgrDlg(JFrame owner, UnitSystem us)
	{
		super(owner, Intl.intl("Edit Flow Elements"), FlowElement.class);
		d_editor = new FlowElementEditor(owner, us);
		createActions();
		updateActions();
	}
	
	private void createActions()
	{
		addAction(new guiAction(Intl.intl("New..."), this::createNew));
		addAction(new LibraryAction(Intl.intl("Flow Element"), (EvdatorData vd) -> vd.getComponentData(FlowElementData.GUID), "lib/flowelement", "flowelement"));
		addAction(new guiAction(Intl.intl("Duplicate..."), this::duplicate));
		// Rename and delete are registered with predicates that defer to the base class checks for
		// each node.
		addAction(new RenameAction(FlowElement.NAME), (FlowElement node) -> super.canRename(node));
		addAction(new DeleteAction(), (FlowElement node) -> super.canDelete(node));
	}

	public void init(EvdatorData data, FlowElementManager manager, FlowElement node)
	{
		super.init(data, manager, d_editor, FlowElementData.icon_contrast2_md);
		d_manager = manager;

		// With no node given, the first list entry is selected.
		if (node == null) getList().select(0);
		else getList().select(node);
	}

	public void createNew(ActionEvent event)
	{

		preSave();
		var root = d_manager.getRoot();
		NameGenerator ng = root.getNameGenerator();

		// The new element's model defaults to the selected element's power-law model, or to
		// ORIFICE_AREA when nothing is selected.
		var initPlmFromSelected = getList().getSelectedItem() != null ? getList().getSelectedItem().get(FlowElement.POWERLAW_MODEL) : FlowElement.PowerlawModel.ORIFICE_AREA;
		var modelBox = getModelBox();
		modelBox.setSelectedItem(initPlmFromSelected);

		guiTextField nameField = new guiTextField();
		// The suggested name comes from the root's name generator, seeded with the localized
		// default element name.
		nameField.setText(ng.generateValidName(Intl.intl("FlowElement")));

		guiPanel dlgPanel = new guiPanel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public boolean validateData(boolean showWarn, boolean allowModify)
			{
				if (!super.validateData(showWarn, allowModify)) return false;
				// The name is checked only after the base validation passes; validateName(true,
				// true) yields a predicate that is tested with a null first argument and the typed
				// name.
				return validateName(true, true).test(null, nameField.getValue());
			}
		};
		dlgPanel.setLayout(new MigLayout("insets 0", "[left, grow][right]"));
		dlgPanel.add(new guiLabel(Intl.intl("Name:")), "");
		dlgPanel.add(nameField, "sg 1, wrap");
		dlgPanel.add(new guiLabel(Intl.intl("Model:")), "");
		dlgPanel.add(modelBox, "sg 1, wrap");

		// 9: dialog button set, 1: OK result
		guiDialog dlg = new guiDialog(this, Intl.intl("New Flow Element"), 9);
		dlg.setDialogComponent(dlgPanel);
		// Any result other than 1 leaves the root unchanged.
		if (dlg.doModal() != 1) return;

		String name = nameField.getValue();
		// The element gets a random colour and the model chosen in the box, with null as its
		// second constructor argument.
		FlowElement element = new FlowElement(name, null, theUtil.newRandomColor(), (FlowElement.PowerlawModel)modelBox.getSelectedItem());
		root.add(element);
		// The list is rebuilt from the manager so the added element appears.
		getList().updateModelView(d_manager);
	}
	
	public static guiComboBox<FlowElement.PowerlawModel> getModelBox()
	{
		// Each call creates a new combo box listing every PowerlawModel value, so callers never
		// share a box.
		guiComboBox<FlowElement.PowerlawModel> modelBox = new guiComboBox<>(FlowElement.PowerlawModel.values());
		modelBox.setRenderer(new BasicComboBoxRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) 
			{
				// The default rendering is kept and only a tooltip with the model's description is
				// added; a null value or a non-JLabel component is returned as is.
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (c instanceof JLabel && value != null)
				{
					JLabel label = (JLabel)c;
					if (value instanceof FlowElement.PowerlawModel)
					{
						FlowElement.PowerlawModel model = (FlowElement.PowerlawModel)value;
						label.setToolTipText(model.description);
					}
				}
				return c;
			}
		});
		return modelBox;
	}

	public void duplicate(ActionEvent event)
	{
		preSave();
		var root = d_manager.getRoot();

		// With no selected element, the suggested name falls back to the default element name.
		FlowElement selected = getList().getSelectedItem();
		// Choices are the manager's sorted elements, and the current list selection is
		// preselected.
		guiComboBox<FlowElement> basedOnComboBox = new guiComboBox<>(d_manager.getSorted());
		basedOnComboBox.setSelectedItem(selected);

		guiTextField nameField = new guiTextField();
		nameField.setText(root.getNameGenerator().generateValidName(selected != null ? selected.getName() : Intl.intl("FlowElement")));
		basedOnComboBox.addItemListener(evt ->
		{
			// A new choice regenerates the name only while the name field is unmodified, so a name
			// the user typed is kept.
			if (evt.getStateChange() == ItemEvent.SELECTED && !nameField.isModified())
			{
				FlowElement item = (FlowElement)evt.getItem();
				nameField.setText(root.getNameGenerator().generateValidName(item.getName()));
			}
		});


		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0"))
		{
			private static final long serialVersionUID = 1L;

			@Override
			public boolean validateData(boolean showWarn, boolean allowModify)
			{
				if (!super.validateData(showWarn, allowModify)) return false;
				return validateName(true, true).test(null, nameField.getValue());
			}
		};
		namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
		namePanel.add(nameField, "growx, wrap");
		namePanel.add(new guiLabel(Intl.intl("Based On:")), "growx");
		namePanel.add(basedOnComboBox, "growx, wrap");

		guiDialog dlg = new guiDialog(this, Intl.intl("Duplicate Flow Element"), 9);
		dlg.setDialogComponent(namePanel);
		if (dlg.doModal() != 1) return;

		String name = nameField.getValue();

		// Clones the chosen source; with no source, a fresh FlowElement carrying only the name is
		// used instead.
		FlowElement element = basedOnComboBox.getSelectedItem() != null ? ((FlowElement)basedOnComboBox.getSelectedItem()).clone() : new FlowElement(name);
		element.setName(name);
		// The copy's description is cleared rather than inherited from its source.
		element.set(FlowElement.DESC, "");

		root.add(element);
		getList().updateModelView(d_manager);
	}
}
