package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Stand-in: a link label. Clicking hands the URL to java.awt.Desktop where that is supported,
 * else prints it; nothing else is contacted.
 */
public class guiURLLabel extends JLabel
{
    private static final long serialVersionUID = 1L;

    public guiURLLabel(String url)
    {
        super("<html><a href=\"" + guiUtil.escapeHTML(url) + "\">" + guiUtil.escapeHTML(url) + "</a></html>");
        setToolTipText(url);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                guiUtil.openURL(url);
            }
        });
    }
}
