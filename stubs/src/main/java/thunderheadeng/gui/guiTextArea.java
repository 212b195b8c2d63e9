package thunderheadeng.gui;

import javax.swing.JTextArea;

/** Text area whose value is its text; typing marks it modified. */
public class guiTextArea extends JTextArea implements Modifiable, Validatable
{
    private static final long serialVersionUID = 1L;

    private boolean d_modified, d_setting;

    public guiTextArea()
    {
        setLineWrap(true);
        setWrapStyleWord(true);
        TextEdits.install(this, new TextEdits.Target()
        {
            @Override public boolean isSetting() { return d_setting; }
            @Override public void markModified() { d_modified = true; }
        });
    }

    public String getValue()
    {
        return getText();
    }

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
