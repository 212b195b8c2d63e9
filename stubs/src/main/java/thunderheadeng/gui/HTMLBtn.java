package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/** A button drawn as a link; its text is HTML (entities and tags allowed). */
public class HTMLBtn extends JButton
{
    private static final long serialVersionUID = 1L;

    public HTMLBtn(String text)
    {
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
        setHorizontalAlignment(LEADING);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setText(text);
    }

    @Override
    public void setText(String text)
    {
        String t = text == null ? "" : text;
        if (t.regionMatches(true, 0, "<html>", 0, 6))
            super.setText(t);
        else
            super.setText("<html><a href=\"\">" + t + "</a></html>");
    }

    /** The HTML text's baseline; none while the button is smaller than its insets (not laid out yet). */
    @Override
    public int getBaseline(int width, int height)
    {
        Insets in = getInsets();
        if (width < in.left + in.right || height < in.top + in.bottom)
            return -1;
        return super.getBaseline(width, height);
    }

    /** Tells the action listeners in the order they were added (a plain button tells the last first). */
    @Override
    protected void fireActionPerformed(ActionEvent event)
    {
        String cmd = event.getActionCommand() != null ? event.getActionCommand() : getActionCommand();
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd, event.getWhen(), event.getModifiers());
        ActionListener[] listeners = getActionListeners();
        for (int i = listeners.length - 1; i >= 0; i--)
            listeners[i].actionPerformed(e);
    }

    /** Removes every action listener. */
    public void clearListeners()
    {
        for (ActionListener l : getActionListeners())
            removeActionListener(l);
    }
}
