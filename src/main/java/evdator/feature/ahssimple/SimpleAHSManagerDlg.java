package evdator.feature.ahssimple;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;

/**
 * Manager dialog that lists simple AHS objects beside a SimpleAHSEditor, with actions to create,
 * load from the library, rename and delete. The constructor only builds the actions. init must
 * then be called with the data, manager and an optional node to select, because createNew uses the
 * manager stored there.
 */
public class SimpleAHSManagerDlg extends ManagerDlg<SimpleAHS, SimpleAHSManager> {

	private static final long serialVersionUID = 1L;

	private final SimpleAHSEditor d_editor = new SimpleAHSEditor();
	private SimpleAHSManager d_manager;
	
	@SuppressWarnings("synthetic-access")
	protected SimpleAHSManagerDlg(JFrame owner) {
		super(owner, Intl.intl("Edit Air Handling Systems"), SimpleAHS.class);
		createActions();
		updateActions();
	}
	
	private void createActions(){
		addAction(new guiAction(Intl.intl("New..."), (event) -> createNew(event)));
		addAction(new LibraryAction(Intl.intl("Air Handling System"), vd -> vd.getComponentData(SimpleAHSFeature.GUID), "lib/simpleahs", "simpleahs"));
		// Rename and delete are enabled per node by the base class checks canRename and canDelete.
		addAction(new ManagerDlg.RenameAction(SimpleAHS.NAME), node -> super.canRename(node));
		addAction(new ManagerDlg.DeleteAction(), node -> super.canDelete(node));
	}

	public void init(EvdatorData data, SimpleAHSManager manager, SimpleAHS node) {
		super.init(data, manager, d_editor, SimpleAHSFeature.ICON);
		d_manager = manager;
		updateActions();
		getList().select(node);
		ManagerDlg.defaultInit(d_editor, node, dataObj -> {});
	}
	
	@SuppressWarnings("synthetic-access")
	public void createNew(ActionEvent event) {
		
		preSave();
		
		final SimpleAHSRoot root = d_manager.getRoot();
		final guiTextField nameField = new guiTextField(root.getSuggestedName());
		// The prompt fails validation when either the base checks or validateName reject the typed
		// name.
		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;
			
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify)) return false;
				return SimpleAHSManagerDlg.this.validateName(true, true).test(null, nameField.getValue());
			}
		};
		namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
		namePanel.add(nameField, "growx, wrap");

		final guiDialog dlg = new guiDialog(this, Intl.intl("New Air Handling System"), 9);
		dlg.setDialogComponent(namePanel);

		// Only result 1 adds a new SimpleAHS with the entered name to the root and refreshes the
		// list. Any other result discards the name.
		if (dlg.doModal() == 1) {
			root.add(new SimpleAHS(nameField.getValue()));
			getList().updateModelView(d_manager);
		}
	}
}
