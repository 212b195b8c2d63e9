package thunderheadeng.gui;

import javax.swing.JLabel;

/** One line of status text. */
public class guiStatusMessage extends JLabel
{
    private static final long serialVersionUID = 1L;

    public guiStatusMessage()
    {
        super(" ");
    }

    public void setMessage(String msg)
    {
        setText(msg == null || msg.isEmpty() ? " " : msg);
    }
}
