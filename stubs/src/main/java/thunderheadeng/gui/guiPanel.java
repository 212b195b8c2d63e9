package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import javax.swing.JPanel;

/**
 * Panel that validates its controls, knows whether they were changed and tells observers of changes; disabling it
 * disables its controls.
 */
public class guiPanel extends JPanel implements Modifiable, Validatable
{
    private static final long serialVersionUID = 1L;

    protected final Comm d_comm = new Comm();
    private boolean d_modified;
    /** The controls below the panel, with their own states, while the panel disables them. */
    private final Map<Component, Boolean> d_childStates = new LinkedHashMap<>();

    public guiPanel()
    {
        this(new BorderLayout());
    }

    public guiPanel(LayoutManager layout)
    {
        super(layout);
    }

    public Comm getComm()
    {
        return d_comm;
    }

    public void addObserver(Observer o)
    {
        d_comm.addObserver(o);
    }

    public void removeObserver(Observer o)
    {
        d_comm.deleteObserver(o);
    }

    /**
     * Disables the controls below the panel with it (a panel of this class takes care of its own); enabling it
     * gives them back the states they had, the last first, so that a control that enables those after it (see
     * {@link LinkStatus}) has the last word.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        if (enabled != isEnabled())
        {
            if (!enabled)
                below(this, d_childStates);
            List<Map.Entry<Component, Boolean>> states = new ArrayList<>(d_childStates.entrySet());
            Collections.reverse(states);
            for (Map.Entry<Component, Boolean> e : states)
                e.getKey().setEnabled(enabled && e.getValue());
            if (enabled)
                d_childStates.clear();
        }
        super.setEnabled(enabled);
    }

    private static void below(Container c, Map<Component, Boolean> states)
    {
        for (Component child : c.getComponents())
        {
            states.put(child, child.isEnabled());
            if (!(child instanceof guiPanel) && child instanceof Container cc)
                below(cc, states);
        }
    }

    @Override
    public boolean isModified()
    {
        return d_modified || Forms.isModified(this);
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
        Forms.setModified(this, modified);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        return Forms.validate(this, showWarn, allowModify);
    }
}
