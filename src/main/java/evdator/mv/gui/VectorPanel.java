package evdator.mv.gui;

import javax.vecmath.Vector3d;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;

import evdator.gui.APropEditPanel;
import evdator.util.MerlinProps;

/**
 * Three fields for a direction; subclasses move the value to and from their props.
 */
public abstract class VectorPanel<T extends MerlinProps> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	private final ValueField<Double> d_x = initValueField(ValueFields.doubleFld());
	private final ValueField<Double> d_y = initValueField(ValueFields.doubleFld());
	private final ValueField<Double> d_z = initValueField(ValueFields.doubleFld());

	public VectorPanel(String xLbl, String yLbl, String zLbl, Object... interestingChanges)
	{
		super(interestingChanges);
		GridBagHelper gb = new GridBagHelper(this, false);
		gb.rowSpace = 1;
		gb.addRow(xLbl + ":", d_x);
		gb.addRow(yLbl + ":", d_y);
		gb.addRow(zLbl + ":", d_z);
		gb.finalizeRows();
	}

	/** The direction typed, or null while a field is invalid. */
	public Vector3d getValue()
	{
		// A field that does not validate, or an empty field, gives no direction.
		if (!validateData(false, false) || d_x.getValue() == null || d_y.getValue() == null || d_z.getValue() == null)
			return null;
		// The direction is not normalised and may be zero.
		return new Vector3d(d_x.getValue(), d_y.getValue(), d_z.getValue());
	}

	/** A null direction shows as +Z. */
	public void setValue(Vector3d val)
	{
		// The default direction is +Z.
		if (val == null)
			val = new Vector3d(0, 0, 1);
		d_x.setValue(val.x);
		d_y.setValue(val.y);
		d_z.setValue(val.z);
	}
}
