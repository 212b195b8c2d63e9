package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Tool bar button with a list of actions under an arrow. The button runs the selected action. With
 * mode bit {@link #FIXED_FIRST} the button always runs the first available action and the list only
 * runs its entries; otherwise an entry picked from the list becomes the selected action.
 */
public class DropDownButton extends JPanel
{
    private static final long serialVersionUID = 1L;

    public static final int FIXED_FIRST = 1;

    private final int d_mode;
    private final List<Action> d_actions = new ArrayList<>();
    private final JButton d_main = new JButton();
    private final JButton d_arrow = new BasicArrowButton(BasicArrowButton.SOUTH);
    private Action d_selected;

    public DropDownButton(Collection<? extends Action> actions, int mode)
    {
        super(new BorderLayout());
        setOpaque(false);
        d_mode = mode;
        d_main.setMargin(new Insets(2, 2, 2, 2));
        d_main.setFocusable(false);
        d_arrow.setFocusable(false);
        d_arrow.addActionListener(this::showList);
        add(d_main, BorderLayout.CENTER);
        add(d_arrow, BorderLayout.EAST);
        setAvailableActions(new ArrayList<>(actions));
    }

    /** Keeps its size in a tool bar. */
    @Override
    public java.awt.Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    public void addAction(Action action)
    {
        List<Action> actions = new ArrayList<>(d_actions);
        actions.add(action);
        setAvailableActions(actions);
    }

    public void setAvailableActions(List<? extends Action> actions)
    {
        d_actions.clear();
        d_actions.addAll(actions);
        if ((d_mode & FIXED_FIRST) != 0 || (d_selected != null && !d_actions.contains(d_selected)))
            setSelectedAction(d_actions.isEmpty() ? null : d_actions.get(0));
        d_arrow.setEnabled(!d_actions.isEmpty());
    }

    public Action getSelectedAction()
    {
        return d_selected;
    }

    public void setSelectedAction(Action action)
    {
        d_selected = action;
        d_main.setAction(action);
        if (action != null && action.getValue(Action.SMALL_ICON) != null)
        {
            d_main.setText("");
            if (action.getValue(Action.SHORT_DESCRIPTION) == null)
                d_main.setToolTipText((String) action.getValue(Action.NAME));
        }
        d_main.setEnabled(action != null && action.isEnabled());
    }

    private void showList(ActionEvent e)
    {
        JPopupMenu menu = new JPopupMenu();
        for (Action a : d_actions)
        {
            JMenuItem item = new JMenuItem(a);
            if ((d_mode & FIXED_FIRST) == 0)
                item.addActionListener(ev -> setSelectedAction(a));
            menu.add(item);
        }
        menu.show(this, 0, getHeight());
    }
}
