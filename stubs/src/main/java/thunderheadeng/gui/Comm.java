package thunderheadeng.gui;

import java.util.Observable;

/** Change notifier of a panel: {@link #touch} tells every observer that something changed. */
@SuppressWarnings("deprecation")
public class Comm extends Observable
{

    public void touch(Object arg)
    {
        setChanged();
        notifyObservers(arg);
    }
}
