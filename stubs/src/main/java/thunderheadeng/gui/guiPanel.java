package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.Observer;

import javax.swing.JPanel;

/** Panel that validates its controls, knows whether they were changed and tells observers of changes. */
public class guiPanel extends JPanel implements Modifiable, Validatable
{
    private static final long serialVersionUID = 1L;

    protected final Comm d_comm = new Comm();
    private boolean d_modified;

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
