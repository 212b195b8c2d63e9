/*
 * Contract for properties shown in the UI: display texts, an optional value editor factory, an
 * optional comparison editor factory, and value formatting. The default methods turn a missing
 * supplier into an empty Optional and format values through the static format helper.
 */
package evdator.feature.props;

import java.awt.Component;
import java.util.Optional;

import thunderheadeng.gui.value.IValEditor;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

public interface IDisplayProp<T> {
    public String getGroupDisplayName();

    public String getDisplayName();

    public String getDisplayDesc();

    public static interface ValEditorSupplier<T> {
        public IValEditor<T> get(EvdatorData md, boolean inline);
    }
    public ValEditorSupplier<T> getValEditorSupplier();

    /**
     * Returns empty when no supplier is set. Optional.of throws NullPointerException if the
     * supplier itself returns null.
     */
    public default Optional<IValEditor<T>> newValueEditor(EvdatorData md, boolean inline) {
        ValEditorSupplier<T> supplier =  getValEditorSupplier();
        if (supplier == null) {
            return Optional.empty();
        }
        return Optional.of(supplier.get(md, inline));
    }

    public static interface ComparisonEditorSupplier<ValT> extends PropertyDefs.IComparisonEditorSupplier<IMerlinObj, ValT> {
        @Override
        public ISimplePropComparisonEd<ValT> get(Component parent, EvdatorData md);
    }
    public ComparisonEditorSupplier<T> getComparisonEditorSupplier();

    public default String formatValue(T value) {
        return format(value);
    }

    /**
     * A null value becomes the localized "<undefined>" text; any other value uses its toString.
     */
    public static String format(Object value) {
        return value != null ? value.toString() : Intl.intl("<undefined>");
    }
}
