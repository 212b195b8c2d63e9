/*
 * Describes a typed property for display: its group, name and description, optional editor
 * factories, and how its values are turned into text. Each field is final and set only in the
 * constructor, so every getter returns what was passed there. When no custom formatter is given,
 * formatting falls back to the interface's shared rule.
 */
package evdator.feature.props;

import java.util.Set;
import java.util.function.Function;

import thunderheadeng.util.TypedProp;

public class DisplayProp<T> extends TypedProp<T> implements IDisplayProp<T> {
    public final String groupName;
    public final String name;
    public final String desc;
    public final ValEditorSupplier<T> valEditorSupplier;
    public final ComparisonEditorSupplier<T> comparisonEditorSupplier;
    /**
     * May be null, in which case formatValue uses IDisplayProp.format, giving toString or the
     * localized "<undefined>" for a null value.
     */
    public final Function<T, String> formatValue;

    public DisplayProp(Object key, String groupName, String name, String desc, Class<T> type, T defVal,
                       ValEditorSupplier<T> valEditorSupplier, ComparisonEditorSupplier<T> comparisonEditorSupplier,
                       Function<T, String> formatValue, Set<Object> markers) {
        super(key, type, defVal, markers);
        this.groupName = groupName;
        this.name = name;
        this.desc = desc;
        this.valEditorSupplier = valEditorSupplier;
        this.comparisonEditorSupplier = comparisonEditorSupplier;
        this.formatValue = formatValue;
    }

    @Override
    public String formatValue(T value) {
        return this.formatValue != null ? this.formatValue.apply(value) : IDisplayProp.super.formatValue(value);
    }

    /**
     * The cast is unchecked, so a value of the wrong type is not caught here and may only fail
     * inside the formatter.
     */
    @SuppressWarnings("unchecked")
    public String formatValueLostType(Object obj) {
        return formatValue((T)obj);
    }

    @Override
    public String getGroupDisplayName() {
        return this.groupName;
    }

    @Override
    public String getDisplayName() {
        return this.name;
    }

    @Override
    public String getDisplayDesc() {
        return this.desc;
    }

    @Override
    public ValEditorSupplier<T> getValEditorSupplier() {
        return this.valEditorSupplier;
    }

    @Override
    public ComparisonEditorSupplier<T> getComparisonEditorSupplier() {
        return this.comparisonEditorSupplier;
    }
}
