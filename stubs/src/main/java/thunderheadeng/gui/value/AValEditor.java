package thunderheadeng.gui.value;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JTable;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiPanel;

/**
 * Base of value editors: holds the value, shows it with {@link #loadValue} and reads it back with
 * {@link #saveValue}. A live editor takes the edits of its registered controls at once.
 */
public abstract class AValEditor<T> extends guiPanel implements IValEditor<T>
{
    private static final long serialVersionUID = 1L;

    private final Class<?> d_type;
    private final List<Consumer<? super T>> d_listeners = new ArrayList<>();
    private T d_value;
    private boolean d_loading;

    protected AValEditor(Class<?> type)
    {
        d_type = type;
    }

    /** Shows the value in the controls. */
    protected abstract void loadValue(T value);

    /** The value the controls hold. */
    protected abstract T saveValue(Mediator md);

    @Override
    public abstract boolean isLive();

    @Override
    public abstract String formatNonLiveValue();

    @Override
    @SuppressWarnings("unchecked")
    public Class<T> getType()
    {
        return (Class<T>) d_type;
    }

    @Override
    public JComponent getComponent()
    {
        return this;
    }

    @Override
    public T getValue()
    {
        return d_value;
    }

    @Override
    public void setValue(T value)
    {
        d_value = value;
        boolean loading = d_loading;
        d_loading = true;
        try
        {
            loadValue(value);
        }
        finally
        {
            d_loading = loading;
        }
        fire();
    }

    @Override
    public T commit(Mediator md)
    {
        d_value = saveValue(md);
        return d_value;
    }

    /** Takes the value of the controls when they hold a valid one. */
    protected void updateValue()
    {
        if (validateData(false, false))
            setValue(saveValue(null));
    }

    public void addValueListener(Consumer<? super T> l)
    {
        d_listeners.add(l);
    }

    /** Tells the value listeners that a value not yet committed was edited. */
    protected void fireNonLiveValueEdited()
    {
        fire();
    }

    private void fire()
    {
        for (Consumer<? super T> l : new ArrayList<>(d_listeners))
            l.accept(d_value);
    }

    /** Registers a control of the editor: its edits count as edits of the value. */
    protected <F extends Component> F registerEd(F comp)
    {
        if (comp instanceof ValueField<?> vf)
            vf.addValueChangeListener(e -> edited());
        else if (comp instanceof JTable t)
            t.getModel().addTableModelListener(e -> {
                if (!d_loading)
                    setModified(true);
            });
        return comp;
    }

    private void edited()
    {
        if (d_loading)
            return;
        if (isLive())
            updateValue();
        else
            fireNonLiveValueEdited();
    }
}
