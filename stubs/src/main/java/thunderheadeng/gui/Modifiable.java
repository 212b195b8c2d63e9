package thunderheadeng.gui;

/** A control that knows whether the user changed it. */
public interface Modifiable
{
    boolean isModified();

    void setModified(boolean modified);
}
