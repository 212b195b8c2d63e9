package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/** Action with a name; runs the given handler unless a subclass overrides {@link #actionPerformed}. */
public class guiAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    private final transient Consumer<ActionEvent> d_handler;

    public guiAction(String name)
    {
        this(name, (Consumer<ActionEvent>) null);
    }

    public guiAction(String name, Icon icon)
    {
        super(name, icon);
        d_handler = null;
    }

    public guiAction(String name, Consumer<ActionEvent> handler)
    {
        super(name);
        d_handler = handler;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (d_handler != null)
            d_handler.accept(e);
    }
}
