// Part of the licence stand-in: the banner of the licence dialogs.
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Colored banner with an icon, a title and a subtitle. */
public class TopBanner extends JPanel
{
    private static final long serialVersionUID = 1L;

    public TopBanner(String title, String subtitle, Color color, ImageIcon icon)
    {
        super(new BorderLayout(10, 0));
        setBackground(color);
        setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        if (icon != null)
            add(new JLabel(icon), BorderLayout.WEST);
        JLabel t = new JLabel("<html>" + title + (subtitle == null || subtitle.isEmpty() ? "" : "<br>" + subtitle) + "</html>");
        t.setFont(t.getFont().deriveFont(Font.BOLD, t.getFont().getSize2D() + 2f));
        t.setForeground(Color.WHITE);
        add(t, BorderLayout.CENTER);
    }
}
