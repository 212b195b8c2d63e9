package thunderheadeng.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/** Marks a text control modified on typing and tells its panels on focus loss. */
final class TextEdits
{
    private TextEdits() {}

    interface Target
    {
        boolean isSetting();

        void markModified();
    }

    static void install(JTextComponent comp, Target target)
    {
        comp.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override public void insertUpdate(DocumentEvent e) { edited(); }
            @Override public void removeUpdate(DocumentEvent e) { edited(); }
            @Override public void changedUpdate(DocumentEvent e) {}

            private void edited()
            {
                if (!target.isSetting())
                    target.markModified();
            }
        });
        comp.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                if (!e.isTemporary() && ((Modifiable) comp).isModified())
                    Forms.fireChanged(comp);
            }
        });
    }
}
