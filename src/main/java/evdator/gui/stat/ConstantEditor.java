/*
 * Edits a constant distribution through a single unit-aware field. loadValue puts the curve's
 * getMax into the field, and saveValue wraps the field's current value in a new ConstantCurve.
 */
package evdator.gui.stat;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;

import evdator.gui.MerlinValueFields;

/**
 * Panel for editing a constant distribution.
 *
 */
public class ConstantEditor extends AValEditor<ConstantCurve>
{
	private static final long serialVersionUID = -5712127524943573756L;

	private final ValueField<UnitDouble> d_fldConst;

	public ConstantEditor(int unit, UnitDoubleVR range)
	{
		super(ConstantCurve.class);

        // The field's limits come from the caller's range, and the field is registered with the
        // base editor.
        d_fldConst = registerEd(MerlinValueFields.udFld(range, unit));

        GridBagHelper constantGB = new GridBagHelper(this, false);
        constantGB.addRow(d_fldConst, 1.0);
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
		gb.add(d_fldConst, GridBagHelper.Fill.HORIZONTAL);
    }

	@Override
	protected ConstantCurve saveValue(Mediator mediator)
	{
		return new ConstantCurve(d_fldConst.getValue());
	}

	@Override
	public void loadValue(ConstantCurve value)
	{
		// The value must be non-null. The constant is read back through getMax.
		d_fldConst.setValue(value.getMax());
	}
}
