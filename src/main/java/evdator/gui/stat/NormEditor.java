/*
 * Edits a normal curve through four unit-aware fields: min, max, mean (μ) and standard deviation
 * (σ). A shared factory gives each field a zero default, the caller's range and registration with
 * the base editor. loadValue and saveValue map the fields to getMin, getMax, getAvg, getStdDev and
 * the StdNormCurve constructor in one fixed order. validateData runs the base checks first and
 * then adds three checks in order: min <= max, min <= mean <= max, and a standard deviation that
 * is not negative.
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
import thunderheadeng.util.stat.StdNormCurve;

import evdator.Intl;
import evdator.gui.MerlinValueFields;
import evdator.unitsystem.SIUS;

public class NormEditor extends AValEditor<StdNormCurve>
{
    private static final long serialVersionUID = -6283225512750292888L;
    private final ValueField<UnitDouble> d_min;
    private final ValueField<UnitDouble> d_max;
    private final ValueField<UnitDouble> d_mean;
    private final ValueField<UnitDouble> d_stdDev;

    public NormEditor(int unitType)
    {
        // The default range accepts values above 0.0 in the SI unit for the given unit type.
        this(unitType, UnitDoubleVR.above(0.0, SIUS.unit(unitType), true));
    }

    public NormEditor(int unitType, UnitDoubleVR range)
    {
        super(StdNormCurve.class);

        // Each get call creates and registers a separate field with a zero default in the SI unit
        // and the caller's range.
        Supplier<ValueField<UnitDouble>> fieldFactory=()->registerEd(MerlinValueFields.udFld(new UnitDouble(0, SIUS.unit(unitType)), range, unitType));

        d_min = fieldFactory.get();
        d_max = fieldFactory.get();
        d_mean = fieldFactory.get();
        d_stdDev = fieldFactory.get();

        guiLabel mean=new guiLabel(Intl.intl("Mean (μ):"));
        mean.setToolTipText("The mean or average of this normal distribution.");

        guiLabel StDev=new guiLabel(Intl.intl("Std. Dev. (σ):"));
        StDev.setToolTipText("The standard deviation of this normal distribution.");

        GridBagHelper gb = new GridBagHelper(this, false);
        gb.addRow(Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max);
        gb.addRow(mean, d_mean, StDev, d_stdDev);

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
    public StdNormCurve saveValue(Mediator mediator)
    {
        // The constructor arguments follow the order min, max, mean, standard deviation that
        // loadValue reads back.
        return new StdNormCurve(
                d_min.getValue(),
                d_max.getValue(),
                d_mean.getValue(),
                d_stdDev.getValue());
    }

    @Override
    public void loadValue(StdNormCurve curve)
    {
        d_min.setValue(curve.getMin());
        d_max.setValue(curve.getMax());
        d_mean.setValue(curve.getAvg());
        d_stdDev.setValue(curve.getStdDev());
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify)) return false;

        UnitDouble min=d_min.getValue();
        UnitDouble max=d_max.getValue();

        // Checked first, so the mean check below runs only against consistent bounds. Equal bounds
        // pass.
        if (min.sub(max).getValueNoUnit()>0)
        {
            if (showWarn) guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
            return false;
        }

        UnitDouble mean=d_mean.getValue();

        // Both ends are inclusive. For example, with min 0, max 10 and mean 12, mean minus max is
        // 2, so the value is rejected.
        if ((min.sub(mean).getValueNoUnit()>0) || (mean.sub(max).getValueNoUnit() > 0))
        {
            if (showWarn) guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Mean <= Max"));
            return false;
        }

        UnitDouble stdDev=d_stdDev.getValue();

        // Zero passes; only a negative value, which the caller's range must allow, is rejected.
        if (stdDev.getValueNoUnit() < 0)
        {
            if (showWarn) guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: StdDev >= 0"));
            return false;
        }

        return true;
    }
}
