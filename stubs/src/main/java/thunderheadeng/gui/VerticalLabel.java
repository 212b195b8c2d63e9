package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;

/** Text drawn bottom to top. */
public class VerticalLabel extends JComponent
{
    private static final long serialVersionUID = 1L;

    private final String d_text;

    public VerticalLabel(String text)
    {
        d_text = text;
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }

    @Override
    public Dimension getPreferredSize()
    {
        FontMetrics fm = getFontMetrics(getFont());
        Insets in = getInsets();
        return new Dimension(fm.getHeight() + in.left + in.right, fm.stringWidth(d_text) + in.top + in.bottom + 4);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setFont(getFont());
        g2.setColor(isEnabled() ? getForeground() : UIManager.getColor("Label.disabledForeground"));
        FontMetrics fm = g2.getFontMetrics();
        int w = fm.stringWidth(d_text);
        g2.translate(getWidth() / 2 + (fm.getAscent() - fm.getDescent()) / 2, (getHeight() + w) / 2);
        g2.rotate(-Math.PI / 2);
        g2.drawString(d_text, 0, 0);
        g2.dispose();
    }
}
