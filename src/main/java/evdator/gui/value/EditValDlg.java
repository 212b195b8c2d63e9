/*
 * Wraps a value editor's component in a dialog pane. When that component is a guiPanel, its own
 * validateData can veto the dialog's validation before the dialog's own checks run.
 */
package evdator.gui.value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
 * Modal OK/Cancel dialog around a value editor; OK is refused while the editor holds an invalid
 * entry.
 */
public class EditValDlg<T> extends guiDialog
{
	private static final long serialVersionUID = 1L;

	private final IValEditor<T> d_editor;

	public EditValDlg(Window parent, String title, IValEditor<T> editor)
	{
		super(parent, title, 9);
		d_editor = editor;
		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout());
		// The cast assumes the editor's component is an AWT Component.
		pane.add((Component) editor.getComponent(), BorderLayout.CENTER);
	}

	@Override
	public boolean validateData(boolean showMsg, boolean hardValidate)
	{
		Object comp = d_editor.getComponent();
		// A component that is not a guiPanel is not checked here; only the dialog's own validation
		// applies.
		if (comp instanceof guiPanel pnl && !pnl.validateData(showMsg, hardValidate))
			return false;
		return super.validateData(showMsg, hardValidate);
	}
}
