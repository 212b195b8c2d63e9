/*
 * Edits a uniform curve through two unit-aware fields, min and max, made by one factory with a
 * zero default and the caller's range. loadValue and saveValue map the fields to getMin, getMax
 * and the UniformCurve constructor. validateData runs the base checks and then requires min <=
 * max, comparing both in min's unit.
 */
package evdator.gui.stat;

import java.util.function.Supplier;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.UniformCurve;

import evdator.Intl;
import evdator.gui.MerlinValueFields;
import evdator.gui.value.EditValDlg;
import evdator.unitsystem.SIUS;

public class UniformEditor extends AValEditor<UniformCurve>
{
    private static final long serialVersionUID = -1890725361403928839L;
    public ValueField<UnitDouble> d_min;
    public ValueField<UnitDouble> d_max;

    public UniformEditor(int unitType)
    {
        // The default range accepts values above 0.0 in the SI unit for the given unit type.
        this(unitType, UnitDoubleVR.above(0.0, SIUS.unit(unitType), true));
    }

    public UniformEditor(int unitType, UnitDoubleVR range)
    {
        super(UniformCurve.class);
        // Each get call builds and registers a new field, so both bounds share the same default
        // and range.
        Supplier<ValueField<UnitDouble>> fieldFactory=()->registerEd(MerlinValueFields.udFld(SIUS.newud(0.0, unitType), range, unitType));

        d_min = fieldFactory.get();
        d_max = fieldFactory.get();

        GridBagHelper gb = new GridBagHelper(this, false);
        gb.addRow(Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max);

        gb.finalizeRows();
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

    public void add(GridBagHelper gb)
    {
        gb.add(this, 1.0);
    }

    @Override
    public UniformCurve saveValue(Mediator mediator)
    {
        return new UniformCurve(
                d_min.getValue(),
                d_max.getValue());
    }

    @Override
    public void loadValue(UniformCurve curve)
    {
        d_min.setValue(curve.getMin());
        d_max.setValue(curve.getMax());
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify)) return false;

        UnitDouble min=d_min.getValue();
        UnitDouble max=d_max.getValue();

        // Both bounds are read in min's unit so the comparison uses one scale. For example, with
        // min 1 km and max 500 m, v1 is 1 and v2 is 0.5.
        Unit unit=min.getUnit();

        double v1=min.getValue(unit);
        double v2=max.getValue(unit);

        // Only a strictly larger min fails, so a zero-width interval with min equal to max is
        // accepted.
        if (v1>v2)
        {
            if (showWarn) EditValDlg.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
            return false;
        }

        return true;
    }
}
