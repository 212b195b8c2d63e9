package thunderheadeng.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;

import thunderheadeng.gui.format.AFormat;

/**
 * Text field of a typed value. The value is the last text that parsed and passed the filter; it is
 * taken over while the user types (value-change listeners hear each one) and on Enter or focus loss
 * (value-commit listeners). Text that does not parse stays until {@link #validateData} reports it.
 */
public class guiFormattedFld<T> extends JFormattedTextField implements Modifiable, Validatable
{
    private static final long serialVersionUID = 1L;

    public static final Object VAL_CHANGE = "VAL_CHANGE";
    public static final Object VAL_COMMIT = "VAL_COMMIT";

    /** Formatter over an {@link AFormat}; empty text reads as null when null is allowed. */
    public static class Formatter<T> extends AbstractFormatter
    {
        private static final long serialVersionUID = 1L;

        private final AFormat<T> d_format;
        private boolean d_nullAllowed;

        public Formatter(AFormat<T> format)
        {
            d_format = format;
        }

        public AFormat<T> getFormat()
        {
            return d_format;
        }

        public void setNullAllowed(boolean allowed)
        {
            d_nullAllowed = allowed;
        }

        @Override
        public Object stringToValue(String text) throws ParseException
        {
            if ((text == null || text.trim().isEmpty()) && d_nullAllowed)
                return null;
            T val = d_format.parseValue(text == null ? "" : text);
            if (val == null && !d_nullAllowed)
                throw new ParseException(String.valueOf(text), 0);
            return val;
        }

        @Override
        @SuppressWarnings("unchecked")
        public String valueToString(Object value)
        {
            return d_format.formatValue((T) value);
        }
    }

    private final transient Map<Object, List<Consumer<PropertyChangeEvent>>> d_listeners = new LinkedHashMap<>();
    private transient Predicate<? super T> d_filter = v -> true;
    private T d_value;
    private boolean d_modified, d_setting, d_emptyAllowed, d_focusOnFail = true;

    protected guiFormattedFld(AFormat<T> format, T value)
    {
        this(new DefaultFormatterFactory(new Formatter<>(format)), value);
    }

    protected guiFormattedFld(AbstractFormatterFactory factory, T value)
    {
        super(factory);
        setValue(value);
        setFocusLostBehavior(PERSIST);
        setColumns(8);
        getDocument().addDocumentListener(new DocumentListener()
        {
            @Override public void insertUpdate(DocumentEvent e) { edited(); }
            @Override public void removeUpdate(DocumentEvent e) { edited(); }
            @Override public void changedUpdate(DocumentEvent e) {}
        });
        addActionListener(e -> commitByUser());
        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                if (!e.isTemporary())
                    commitByUser();
            }
        });
    }

    /** The format of the field, when it was made from one. */
    public AFormat<T> getFormat()
    {
        return getFormatter() instanceof Formatter<?> f ? (AFormat<T>) f.getFormat()
                : getFormatterFactory() instanceof DefaultFormatterFactory d && d.getDefaultFormatter() instanceof Formatter<?> f2
                        ? (AFormat<T>) f2.getFormat() : null;
    }

    @SuppressWarnings("unchecked")
    public Predicate<T> getFilter()
    {
        return (Predicate<T>) d_filter;
    }

    public void setFilter(Predicate<? super T> filter)
    {
        d_filter = filter != null ? filter : v -> true;
    }

    @Override
    public T getValue()
    {
        return d_value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValue(Object value)
    {
        Object old = d_value;
        d_value = (T) value;
        d_setting = true;
        try
        {
            super.setValue(value);
        }
        finally
        {
            d_setting = false;
        }
        fire(VAL_CHANGE, old);
    }

    /** Formatters are swapped on focus changes; the text they set is not a user edit. */
    @Override
    protected void setFormatter(AbstractFormatter format)
    {
        boolean setting = d_setting;
        d_setting = true;
        try
        {
            super.setFormatter(format);
        }
        finally
        {
            d_setting = setting;
        }
    }

    public void setTypedValue(T value)
    {
        setValue(value);
    }

    public void setEmptyAllowed(boolean allowed)
    {
        d_emptyAllowed = allowed;
    }

    public void setNullAllowed(boolean allowed)
    {
        setEmptyAllowed(allowed);
    }

    public void setRequestFocusOnFailedValidate(boolean focus)
    {
        d_focusOnFail = focus;
    }

    public void addValueListener(Object type, Consumer<PropertyChangeEvent> l)
    {
        d_listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(l);
    }

    public void addValueChangeListener(Consumer<PropertyChangeEvent> l)
    {
        addValueListener(VAL_CHANGE, l);
    }

    public void addValueCommitListener(Consumer<PropertyChangeEvent> l)
    {
        addValueListener(VAL_COMMIT, l);
    }

    private void fire(Object type, Object old)
    {
        if (d_listeners == null)
            return;
        List<Consumer<PropertyChangeEvent>> ls = d_listeners.get(type);
        if (ls == null)
            return;
        PropertyChangeEvent evt = new PropertyChangeEvent(this, "value", old, getValue());
        for (Consumer<PropertyChangeEvent> l : new ArrayList<>(ls))
            l.accept(evt);
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }

    /** Reads the text; throws if it does not parse or the filter refuses the value. */
    @SuppressWarnings("unchecked")
    private T parseText() throws ParseException
    {
        String text = getText();
        if (text.trim().isEmpty() && d_emptyAllowed)
            return null;
        AbstractFormatter f = getFormatter();
        T val = (T) (f != null ? f.stringToValue(text) : text);
        if (val != null && !d_filter.test(val))
            throw new ParseException(text, 0);
        return val;
    }

    private void edited()
    {
        if (d_setting)
            return;
        d_modified = true;
        try
        {
            T val = parseText();
            Object old = d_value;
            d_value = val;
            fire(VAL_CHANGE, old);
            Forms.fireChanged(this);
        }
        catch (ParseException e)
        {
            // left for validateData to report
        }
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        try
        {
            T val = parseText();
            d_value = val;
            if (allowModify)
            {
                d_setting = true;
                try
                {
                    super.setValue(val);
                }
                finally
                {
                    d_setting = false;
                }
            }
            return true;
        }
        catch (ParseException e)
        {
            if (showWarn)
            {
                guiDialog.showInvalidEntryMessage(this, String.format("\"%s\" is not a valid entry.", getText()));
                if (d_focusOnFail)
                    SwingUtilities.invokeLater(this::requestFocusInWindow);
            }
            return false;
        }
    }

    private void commitByUser()
    {
        if (!d_modified || !validateData(false, true))
            return;
        fire(VAL_COMMIT, null);
    }

}
