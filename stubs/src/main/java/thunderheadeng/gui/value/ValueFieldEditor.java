package thunderheadeng.gui.value;

import java.awt.BorderLayout;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;

/** Live value editor made of one value field. */
public class ValueFieldEditor<T> extends AValEditor<T>
{
    private static final long serialVersionUID = 1L;

    private final ValueField<T> d_field;

    public ValueFieldEditor(Class<T> type, ValueField<T> field)
    {
        super(type);
        d_field = field;
        setLayout(new BorderLayout());
        add(registerEd(field), BorderLayout.CENTER);
        setValue(field.getValue());
    }

    @Override
    protected void loadValue(T value)
    {
        d_field.setValue(value);
    }

    @Override
    protected T saveValue(Mediator md)
    {
        return d_field.getValue();
    }

    @Override
    public boolean isLive()
    {
        return true;
    }

    @Override
    public String formatNonLiveValue()
    {
        return "";
    }
}
