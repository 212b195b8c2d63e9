package evdator;

import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** What the editing tests share: selecting as the user does, and answering dialogs. */
final class EditingFixtures
{
    private EditingFixtures()
    {
    }

    static void select(Object... objs)
    {
        TestApp.edt(() -> TestApp.data().selection.set(List.of(objs)));
        TestApp.flush();
    }

    /** Presses a button of a JOptionPane dialog (e.g. JOptionPane.YES_OPTION). */
    static Consumer<JDialog> option(int value)
    {
        return d -> find(d, JOptionPane.class).setValue(value);
    }

    /** Answers this dialog, then the next modal one that opens. */
    static Consumer<JDialog> then(Consumer<JDialog> first, Consumer<JDialog> next)
    {
        return d -> {
            Thread t = new Thread(() -> TestApp.withDialog(() -> {}, next));
            t.setDaemon(true);
            // the next dialog opens on the Swing thread once this one is answered; watch for it
            t.start();
            first.accept(d);
        };
    }

    static javax.swing.AbstractButton button(Container c, String text)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof javax.swing.AbstractButton b && text.equals(b.getText()))
                return b;
            if (child instanceof Container cc && button(cc, text) != null)
                return button(cc, text);
        }
        return null;
    }

    static <T> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container cc)
            {
                T found = find(cc, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
