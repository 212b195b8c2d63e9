/*
 * Edits a lognormal curve through four unit-aware fields: min, max, location (μ) and scale (σ).
 * All four come from one factory with the same zero default, range and registration. loadValue
 * fills them from getMin, getMax, getAvg and getStdDev. saveValue passes them to the LogNormCurve
 * constructor in the same order. validateData runs the base checks, then requires min <= max and a
 * scale that is not negative.
 */
package evdator.gui.stat;

import java.util.function.Supplier;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.LogNormCurve;

import evdator.Intl;
import evdator.gui.MerlinValueFields;
import evdator.unitsystem.SIUS;

/**
 * A GUI editor for a lognormal curve.
 */
public class LogNormEditor extends AValEditor<LogNormCurve>
{
    private static final long serialVersionUID = 4544543790625726703L;
    private final ValueField<UnitDouble> d_min;
    private final ValueField<UnitDouble> d_max;
    private final ValueField<UnitDouble> d_logMean;
    private final ValueField<UnitDouble> d_logStDev;

    public LogNormEditor(int unitType)
    {
        // The default range accepts values above 0.0 in the SI unit for the given unit type.
        this(unitType, UnitDoubleVR.above(0.0, SIUS.unit(unitType), true));
    }

    public LogNormEditor(int unitType, UnitDoubleVR range)
    {
        super(LogNormCurve.class);

        // Each get call builds and registers a new field, so all four fields share the default 0.0
        // and the caller's range.
        Supplier<ValueField<UnitDouble>> fieldFactory=()->registerEd(MerlinValueFields.udFld(SIUS.newud(0.0, unitType), range, unitType));

        d_min = fieldFactory.get();
        d_max = fieldFactory.get();
        d_logMean = fieldFactory.get();
        d_logStDev = fieldFactory.get();

        guiLabel location=new guiLabel(Intl.intl("Location (μ):"));
        location.setToolTipText(Intl.intl("Location parameter (μ) is the normal mean of this lognormal distribution."));

        guiLabel scale=new guiLabel(Intl.intl("Scale (σ):"));
        scale.setToolTipText(Intl.intl("Scale parameter (σ) is the normal std. dev. of this lognormal distribution - it must be positive or zero."));

        GridBagHelper gb = new GridBagHelper(this, false);
        gb.addRow(Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max);
        gb.addRow(location, d_logMean, scale, d_logStDev);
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
    public void loadValue(LogNormCurve curve)
    {
        d_min.setValue(curve.getMin());
        d_max.setValue(curve.getMax());
        // The location field is filled from the curve's getAvg and the scale field from getStdDev.
        d_logMean.setValue(curve.getAvg());
        d_logStDev.setValue(curve.getStdDev());
    }

    @Override
    public LogNormCurve saveValue(Mediator mediator)
    {
        // The argument order min, max, location, scale must match the fields loadValue fills.
        return new LogNormCurve(
                d_min.getValue(),
                d_max.getValue(),
                d_logMean.getValue(),
                d_logStDev.getValue());
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify)) return false;

        UnitDouble min=d_min.getValue();
        UnitDouble max=d_max.getValue();

        // A positive difference means min is above max, so equal bounds pass. For example, min 5
        // and max 3 give 2, which is rejected.
        if (min.sub(max).getValueNoUnit()>0)
        {
            if (showWarn) guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
            return false;
        }

        UnitDouble stdDev=d_logStDev.getValue();

        // A scale of zero is accepted. A negative scale can only reach this check when the
        // caller's range allows values below zero.
        if (stdDev.getValueNoUnit() < 0)
        {
            if (showWarn) guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Scale parameter >= 0"));
            return false;
        }

        return true;
    }
}
