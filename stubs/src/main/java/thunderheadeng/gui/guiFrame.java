package thunderheadeng.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/** Top-level window; closing it goes through {@link #close()}. */
public class guiFrame extends JFrame
{
    private static final long serialVersionUID = 1L;

    public guiFrame(String title)
    {
        super(title);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });
    }

    /** Closes the window; returns false if it stays open. */
    public boolean close()
    {
        setVisible(false);
        dispose();
        return true;
    }
}
