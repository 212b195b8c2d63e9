package thunderheadeng.gui;

/** Listener of the buttons of a {@link guiDialog}. */
public interface DlgListener
{
    void okPressed();

    void applyPressed();

    void cancelPressed();

    void closePressed();

    void resetPressed();

    void helpPressed();
}
