package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box whose list can be narrowed by typing: the items whose label contains the typed text
 * stay. The items are asked for again each time, so they follow their source.
 */
public class SearchableComboBox<T> extends JComboBox<T>
{
    private static final long serialVersionUID = 1L;

    private final transient Supplier<Stream<T>> d_items;
    private final transient Function<? super T, String> d_label;
    private boolean d_filtering;

    public SearchableComboBox(Supplier<Stream<T>> items, Function<? super T, String> label)
    {
        d_items = items;
        d_label = label;
        setRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            @SuppressWarnings("unchecked")
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setText(value == null ? "" : d_label.apply((T) value));
                return this;
            }
        });
        List<T> all = d_items.get().collect(Collectors.toList());
        setModel(new DefaultComboBoxModel<>(new Vector<>(all)));
        if (!all.isEmpty())
            setSelectedIndex(0);
        setEditable(false);
        addKeyListener(new KeyAdapter()
        {
            private final StringBuilder d_typed = new StringBuilder();

            @Override
            public void keyTyped(KeyEvent e)
            {
                char c = e.getKeyChar();
                if (c == KeyEvent.VK_BACK_SPACE && d_typed.length() > 0)
                    d_typed.setLength(d_typed.length() - 1);
                else if (c == KeyEvent.VK_ESCAPE)
                    d_typed.setLength(0);
                else if (!Character.isISOControl(c))
                    d_typed.append(c);
                else
                    return;
                e.consume();
                filter(d_typed.toString());
            }
        });
        setKeySelectionManager((key, model) -> -1);
    }

    private void filter(String text)
    {
        if (d_filtering)
            return;
        d_filtering = true;
        try
        {
            String t = text.toLowerCase(Locale.ROOT);
            Object sel = getSelectedItem();
            List<T> items = d_items.get()
                    .filter(item -> d_label.apply(item).toLowerCase(Locale.ROOT).contains(t))
                    .collect(Collectors.toList());
            setModel(new DefaultComboBoxModel<>(new Vector<>(items)));
            if (items.contains(sel))
                setSelectedItem(sel);
            else if (!items.isEmpty())
                setSelectedIndex(0);
            setToolTipText(t.isEmpty() ? null : "Search: " + text);
            if (isShowing())
                showPopup();
        }
        finally
        {
            d_filtering = false;
        }
    }
}
