package thunderheadeng.gui;

/** {@link DlgListener} with empty methods. */
public abstract class AbstractDlgListener implements DlgListener
{
    @Override public void okPressed() {}
    @Override public void applyPressed() {}
    @Override public void cancelPressed() {}
    @Override public void closePressed() {}
    @Override public void resetPressed() {}
    @Override public void helpPressed() {}
}
