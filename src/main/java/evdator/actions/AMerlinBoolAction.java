package evdator.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JToggleButton;

import evdator.data.EvdatorData;

/**
 * A toggle (check box) action: its state is kept under {@link #SELECTED_KEY}, and each toggle is
 * applied to the model by {@link #work(EvdatorData, boolean)}, run as an op.
 */
public abstract class AMerlinBoolAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    public AMerlinBoolAction(String label, boolean selected, Icon icon)
    {
        super(label, icon);
        // Toggle buttons and check box items bound to this action follow the value stored under
        // this key.
        putValue(SELECTED_KEY, selected);
    }

    /** Applies the new state. */
    protected abstract void work(EvdatorData data, boolean selected);

    public boolean isSelected()
    {
        // A missing or non-Boolean value counts as not selected.
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A toggle button or check box item has already switched the state; any other source
        // (a key binding, a plain button) toggles it here.
        boolean selected = e != null && e.getSource() instanceof AbstractButton b && b.getModel() instanceof JToggleButton.ToggleButtonModel
                ? b.isSelected() : !isSelected();
        // Stored before the op runs, so bound buttons show the new state at once.
        putValue(SELECTED_KEY, selected);
        // The op is named after the action, and work gets the state captured here.
        UIHook.run(UIHook.getComponent(e), (String) getValue(NAME), new MerlinOpImpl((app, md) -> work(md, selected)), 0);
    }
}
