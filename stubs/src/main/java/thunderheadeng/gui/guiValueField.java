package thunderheadeng.gui;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/** Field of a number; a null value (empty text when allowed) stands for differing values. */
public class guiValueField<T> extends guiFormattedFld<T>
{
    private static final long serialVersionUID = 1L;

    public guiValueField(AFormat<T> format, T value)
    {
        super(format, value);
    }

    /** Accepts only values in the range (a value with a unit is read as the number shown). */
    @SuppressWarnings("unchecked")
    public void setValueRange(DoubleVR range)
    {
        setFilter(v -> range == null || (v instanceof UnitDouble ud
                ? ValueFields.unitFilter(range, getFormat() instanceof UnitDoubleFormat f ? f.getUnitType() : null).test(ud)
                : range.isValid(((Number) v).doubleValue())));
    }
}
