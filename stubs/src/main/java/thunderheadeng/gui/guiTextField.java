package thunderheadeng.gui;

import javax.swing.JTextField;

/** Text field whose value is its text; typing marks it modified. */
public class guiTextField extends JTextField implements Modifiable, Validatable
{
    private static final long serialVersionUID = 1L;

    private boolean d_modified, d_setting;

    public guiTextField()
    {
        this("");
    }

    public guiTextField(String text)
    {
        super(text, 12);
        TextEdits.install(this, new TextEdits.Target()
        {
            @Override public boolean isSetting() { return d_setting; }
            @Override public void markModified() { d_modified = true; }
        });
        addActionListener(e -> Forms.fireChanged(this));
    }

    public String getValue()
    {
        return getText();
    }

    /** Sets the text as a loaded value, not as an edit. */
    public void setValue(String value)
    {
        d_setting = true;
        try
        {
            setText(value);
        }
        finally
        {
            d_setting = false;
        }
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        return true;
    }
}
