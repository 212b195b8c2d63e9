package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.Pair;

/** Static helpers for labels, icons, cursors, combo boxes, menus and message boxes. */
public class guiUtil
{
    /** How an icon made from an image is drawn. */
    public enum ImageFilter
    {
        NORMAL, GRAY
    }

    private static final Map<String, Cursor> s_cursors = new HashMap<>();

    protected guiUtil()
    {
    }

    // ---- labels and text ------------------------------------------------------------------------

    public static guiLabel lbl(String text, String tooltip)
    {
        guiLabel l = new guiLabel(text);
        l.setToolTipText(tooltip);
        return l;
    }

    public static guiLabel lblHtml(String text, String tooltip)
    {
        return lbl("<html>" + text + "</html>", tooltip == null ? null : "<html>" + tooltip + "</html>");
    }

    /** Label of a property: its name followed by a colon, its description as tooltip. */
    public static guiLabel lblProp(String name, String desc)
    {
        return lbl(name.endsWith(":") ? name : name + ":", desc);
    }

    public static guiLabel lblPropHtml(String name, String desc)
    {
        return lblHtml(name.endsWith(":") ? name : name + ":", desc);
    }

    public static String escapeHTML(String s)
    {
        if (s == null)
            return null;
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    /** A name and a description as HTML label text (line breaks kept). */
    public static Pair<String, String> encodeToHtmlLabel(String name, String desc)
    {
        return new Pair<>(name == null || name.isEmpty() ? name : "<html>" + name.replace("\n", "<br>"),
                desc == null || desc.isEmpty() ? desc : "<html>" + desc.replace("\n", "<br>"));
    }

    /** A read-only HTML text whose links run onLink. */
    public static JEditorPane getHtmlLabel(String html, Consumer<HyperlinkEvent> onLink)
    {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                onLink.accept(e);
        });
        return pane;
    }

    // ---- icons and cursors ------------------------------------------------------------------------

    /** An icon from the class path, shrunk to maxDimension when larger (-1: as it is); null if missing. */
    public static ImageIcon loadIcon(String path, int maxDimension)
    {
        URL url = guiUtil.class.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
        if (url == null)
            return null;
        ImageIcon icon = new ImageIcon(url);
        int w = icon.getIconWidth(), h = icon.getIconHeight();
        if (maxDimension > 0 && Math.max(w, h) > maxDimension)
        {
            double s = (double) maxDimension / Math.max(w, h);
            icon = new ImageIcon(icon.getImage().getScaledInstance(Math.max(1, (int) (w * s)),
                    Math.max(1, (int) (h * s)), Image.SCALE_SMOOTH));
        }
        return icon;
    }

    /** An icon of the framework's own graphics. */
    public static ImageIcon loadTeciIcon(String name)
    {
        return loadIcon("thunderheadeng/gui/graphics/" + name, -1);
    }

    public static ImageIcon loadIconSvg(URL url, int size)
    {
        return new FlatSVGIcon(url).derive(size, size);
    }

    /** An SVG icon drawn in one color (its transparency kept). */
    public static ImageIcon loadIconSvg(URL url, Color color, int size)
    {
        FlatSVGIcon icon = new FlatSVGIcon(url).derive(size, size);
        if (color != null)
            icon.setColorFilter(new FlatSVGIcon.ColorFilter(c -> new Color(color.getRed(), color.getGreen(),
                    color.getBlue(), c.getAlpha() * color.getAlpha() / 255)));
        return icon;
    }

    /** A cursor from an image on the class path; the default cursor when the image is missing. */
    public static Cursor createCursor(String key, String path, int hotspotX, int hotspotY)
    {
        synchronized (s_cursors)
        {
            Cursor c = s_cursors.get(key);
            if (c == null)
            {
                ImageIcon icon = loadIcon(path, -1);
                c = icon == null ? Cursor.getDefaultCursor()
                        : Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(hotspotX, hotspotY), key);
                s_cursors.put(key, c);
            }
            return c;
        }
    }

    /**
     * The icons of a material, enabled and disabled: its diffuse texture, else its diffuse color.
     * They are made at once, so whenReady is not needed.
     */
    public static Icon[] getIconsAsync(Consumer<Icon[]> whenReady, IAdvancedMaterial mat, int width, int height,
            int border, ImageFilter filter)
    {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        IMatAttrs attrs = mat != null ? mat.getAttributes() : null;
        Texture tex = attrs != null ? attrs.getTexture(MatChannel.DIFFUSE) : null;
        IImage img = tex != null ? tex.image : null;
        if (border > 0)
        {
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, width, height);
        }
        if (img instanceof thunderheadeng.image.Image raster)
            g.drawImage(raster.getImage(), border, border, width - 2 * border, height - 2 * border, null);
        else
        {
            Color c = attrs != null ? attrs.getColor(MatChannel.DIFFUSE) : null;
            g.setColor(c != null ? c : Color.LIGHT_GRAY);
            g.fillRect(border, border, width - 2 * border, height - 2 * border);
        }
        g.dispose();
        Image normal = filter == ImageFilter.GRAY ? GrayFilter.createDisabledImage(bi) : bi;
        return new Icon[] { new ImageIcon(normal), new ImageIcon(GrayFilter.createDisabledImage(bi)) };
    }

    // ---- controls ---------------------------------------------------------------------------------

    public static ColorButton newColorButton()
    {
        return new ColorButton();
    }

    /** A combo box of the items; fmt gives each item's text and tooltip. */
    @SafeVarargs
    public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> fmt, T... items)
    {
        return newCombo(fmt, Arrays.asList(items));
    }

    public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> fmt, Collection<? extends T> items)
    {
        guiComboBox<T> cb = new guiComboBox<>(items);
        cb.setRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            @SuppressWarnings("unchecked")
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Pair<String, String> p = value == null ? null : fmt.apply((T) value);
                setText(p == null || p.v1 == null ? " " : p.v1);
                setToolTipText(p == null ? null : p.v2);
                return this;
            }
        });
        return cb;
    }

    /** Puts the buttons in one group: one of them selected at a time. */
    public static ButtonGroup group(AbstractButton... buttons)
    {
        ButtonGroup g = new ButtonGroup();
        for (AbstractButton b : buttons)
            g.add(b);
        return g;
    }

    /** Enables the controls while the button is selected. */
    public static void link(AbstractButton ctrl, Component... comps)
    {
        LinkStatus.link(ctrl, comps);
    }

    /** Binds a menu item to a selectable action within a group of exclusive items. */
    public static JMenuItem initMenuItem(JMenuItem item, SelectableAction action, ButtonGroup group)
    {
        item.setSelected(action.isSelected());
        item.addItemListener(action);
        if (group != null)
            group.add(item);
        return item;
    }

    /** Tool bar toggle buttons of the actions, of which one is selected at a time. */
    public static List<JToggleButton> createMEToolbarItems(SelectableAction[] actions)
    {
        List<JToggleButton> result = new ArrayList<>();
        ButtonGroup group = new ButtonGroup();
        for (SelectableAction a : actions)
        {
            JToggleButton b = new JToggleButton(a);
            if (a.getValue(SelectableAction.SMALL_ICON) != null)
            {
                b.setText("");
                if (a.getValue(SelectableAction.SHORT_DESCRIPTION) == null)
                    b.setToolTipText((String) a.getValue(SelectableAction.NAME));
            }
            b.setFocusable(false);
            b.setSelected(a.isSelected());
            b.addItemListener(a);
            group.add(b);
            result.add(b);
        }
        return result;
    }

    /** Takes the item and action listeners off the combo box until restore() puts them back. */
    public static IListenerStripper stripListeners(JComboBox<?> cb)
    {
        IListenerStripper items = stripListeners(cb::addItemListener, cb::getItemListeners, cb::removeItemListener);
        IListenerStripper actions = stripListeners(cb::addActionListener, cb::getActionListeners, cb::removeActionListener);
        return () -> {
            items.restore();
            actions.restore();
        };
    }

    /** Takes the listeners off (through the given accessors) until restore() puts them back. */
    public static <L> IListenerStripper stripListeners(Consumer<L> add, Supplier<L[]> get, Consumer<L> remove)
    {
        L[] listeners = get.get();
        for (L l : listeners)
            remove.accept(l);
        return () -> {
            for (L l : listeners)
                add.accept(l);
        };
    }

    // ---- messages ---------------------------------------------------------------------------------

    public static int showConfirmDialog(Component parent, String msg, String title, int optionType, int messageType)
    {
        return JOptionPane.showConfirmDialog(parent, msg, title, optionType, messageType);
    }

    /** Shows an error with the message of its cause; parent is a component or an {@link Application}. */
    public static void showError(Object parent, String title, String msg, Throwable t)
    {
        if (t != null)
            t.printStackTrace();
        Component c = parent instanceof Component comp ? comp
                : parent instanceof Application app ? app.getActiveFrame() : null;
        String text = t == null || t.getMessage() == null ? msg : msg + "\n" + t.getMessage();
        Runnable show = () -> JOptionPane.showMessageDialog(c, text, title, JOptionPane.ERROR_MESSAGE);
        if (SwingUtilities.isEventDispatchThread())
            show.run();
        else
            SwingUtilities.invokeLater(show);
    }

    /** Hands the URL to the desktop browser where supported, else prints it. */
    static void openURL(String url)
    {
        try
        {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        }
        catch (Exception e)
        {
            System.err.println("Could not open " + url + ": " + e);
        }
        System.out.println("Link: " + url);
    }
}
