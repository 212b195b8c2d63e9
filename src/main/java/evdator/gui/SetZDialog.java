/*
 * Asks how to move objects in Z. Three exclusive radio buttons choose the move option; each makes
 * its own length fields editable, and a flatten box is enabled only when some object has height.
 * load and save convert between the controls and a property set keyed by the public TypedProps,
 * whose defaults fill in anything the set lacks. The constructor loads an empty set, so the dialog
 * opens on those defaults. validateData adds one check after the base checks.
 */
package evdator.gui;

import java.awt.Window;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.geom.Geometry;
import evdator.unitsystem.UnitSystem;

/**
 * Asks how to move objects in Z: to a height, by an offset, or to the nearest level of a regular
 * spacing; optionally flattened. A point picked in the view while it is open sets the height.
 */
public class SetZDialog extends guiDialog
{
	private static final long serialVersionUID = 1L;

	public enum MoveOption
	{
		MOVE_ABS, MOVE_REL, MOVE_TO_MULTIPLE
	}

	/**
	 * The zero default of the three length props, in the geometry's length unit.
	 */
	private static final UnitDouble ZERO = new UnitDouble(0, Geometry.LENGTH_UNIT);

	public static final TypedProp<MoveOption> PROP_MOVE_OPTION = TypedProps.newProp("SetZDialog.moveOption", MoveOption.MOVE_ABS);
	public static final TypedProp<UnitDouble> PROP_MOVE_TO_LOCATION = TypedProps.newProp("SetZDialog.moveTo", ZERO);
	public static final TypedProp<UnitDouble> PROP_OFFSET_LOCATION = TypedProps.newProp("SetZDialog.offset", ZERO);
	public static final TypedProp<UnitDouble> PROP_MULTIPLE_OFFSET = TypedProps.newProp("SetZDialog.multipleOffset", ZERO);
	/**
	 * The default spacing of 1 passes the spacing check in validateData.
	 */
	public static final TypedProp<UnitDouble> PROP_MULTIPLE_SCALE = TypedProps.newProp("SetZDialog.multipleScale",
			new UnitDouble(1, Geometry.LENGTH_UNIT));
	public static final TypedProp<Boolean> PROP_FLATTEN = TypedProps.newProp("SetZDialog.flatten", false);

	private final guiRadioButton d_absBtn = new guiRadioButton(Intl.intl("Move to Z:"));
	private final guiRadioButton d_relBtn = new guiRadioButton(Intl.intl("Move by:"));
	private final guiRadioButton d_multBtn = new guiRadioButton(Intl.intl("Move to nearest multiple:"));
	private final MerlinUDF d_absFld = new MerlinUDF(UnitSystem.LENGTH);
	private final MerlinUDF d_relFld = new MerlinUDF(UnitSystem.LENGTH);
	private final MerlinUDF d_multOffsetFld = new MerlinUDF(UnitSystem.LENGTH);
	private final MerlinUDF d_multScaleFld = new MerlinUDF(UnitSystem.LENGTH);
	private final guiCheckBox d_flatten = new guiCheckBox(Intl.intl("Flatten"));

	/**
	 * @param minZ the lowest Z of the objects
	 * @param maxZ the highest Z of the objects
	 * @param anyHasHeight whether any object is not flat, so flattening means something
	 */
	public SetZDialog(Window owner, UnitDouble minZ, UnitDouble maxZ, boolean anyHasHeight)
	{
		super(owner, Intl.intl("Set Z"), 9);

		// Makes the three buttons mutually exclusive; the group object is not kept.
		new guiButtonGroup(d_absBtn, d_relBtn, d_multBtn);
		// Every button listens, so a switch refreshes the fields on both the deselect and the
		// select event.
		d_absBtn.addItemListener(e -> updateEnabled());
		d_relBtn.addItemListener(e -> updateEnabled());
		d_multBtn.addItemListener(e -> updateEnabled());
		// While flattening is disabled, save writes false whatever the box shows.
		d_flatten.setEnabled(anyHasHeight);

		GridBagHelper gb = new GridBagHelper(getDialogPane(), true);
		gb.addRow(new guiLabel(String.format(Intl.intl("Selection Z: %s to %s"), guiUtil.format(minZ), guiUtil.format(maxZ))));
		gb.addRowSpace(6);
		gb.addRow(d_absBtn, d_absFld);
		gb.addRow(d_relBtn, d_relFld);
		gb.addRow(d_multBtn);
		gb.indent();
		gb.addRow(Intl.intl("Offset:"), d_multOffsetFld);
		gb.addRow(Intl.intl("Spacing:"), d_multScaleFld);
		gb.unindent();
		gb.addRowSpace(6);
		gb.addRow(d_flatten);
		gb.addRow(new guiLabel(Intl.intl("Click in the model view to pick a Z.")));
		gb.finalizeRows();

		load(new PropertySet());
	}

	private void updateEnabled()
	{
		// The fields are made read-only rather than disabled: unchosen options keep their values,
		// and save still reads every field.
		d_absFld.setEditable(d_absBtn.isSelected());
		d_relFld.setEditable(d_relBtn.isSelected());
		d_multOffsetFld.setEditable(d_multBtn.isSelected());
		d_multScaleFld.setEditable(d_multBtn.isSelected());
	}

	/** The choices shown. */
	public IPropertySet save()
	{
		IPropertySet props = new PropertySet();
		// The chain checks rel, then multiple; any other state, including no button selected,
		// saves MOVE_ABS.
		props.set(PROP_MOVE_OPTION, d_relBtn.isSelected() ? MoveOption.MOVE_REL
				: d_multBtn.isSelected() ? MoveOption.MOVE_TO_MULTIPLE : MoveOption.MOVE_ABS);
		props.set(PROP_MOVE_TO_LOCATION, d_absFld.getValue());
		props.set(PROP_OFFSET_LOCATION, d_relFld.getValue());
		props.set(PROP_MULTIPLE_OFFSET, d_multOffsetFld.getValue());
		props.set(PROP_MULTIPLE_SCALE, d_multScaleFld.getValue());
		props.set(PROP_FLATTEN, d_flatten.isEnabled() && d_flatten.isSelected());
		return props;
	}

	/** Shows the choices of props; those it lacks show their defaults. */
	public void load(IPropertySet props)
	{
		MoveOption option = props.get(PROP_MOVE_OPTION);
		// With an empty set, the default MOVE_ABS selects the first button.
		d_absBtn.setSelected(option == MoveOption.MOVE_ABS);
		d_relBtn.setSelected(option == MoveOption.MOVE_REL);
		d_multBtn.setSelected(option == MoveOption.MOVE_TO_MULTIPLE);
		d_absFld.setValue(props.get(PROP_MOVE_TO_LOCATION));
		d_relFld.setValue(props.get(PROP_OFFSET_LOCATION));
		d_multOffsetFld.setValue(props.get(PROP_MULTIPLE_OFFSET));
		d_multScaleFld.setValue(props.get(PROP_MULTIPLE_SCALE));
		d_flatten.setSelected(props.get(PROP_FLATTEN));
		// setSelected fires no item event when a button's state does not change, so editability is
		// refreshed directly here.
		updateEnabled();
	}

	@Override
	public boolean validateData(boolean showMsg, boolean hardValidate)
	{
		if (!super.validateData(showMsg, hardValidate))
			return false;
		UnitDouble scale = d_multScaleFld.getValue();
		// Checked only while the multiple option is selected. The value is converted to the
		// geometry's length unit before the sign test, so the display unit does not matter. For
		// example, a spacing of 0 or -2 fails, and so does an empty field.
		if (d_multBtn.isSelected() && (scale == null || scale.get(Geometry.LENGTH_UNIT) <= 0))
		{
			// With showMsg false, the check fails silently; hardValidate is passed only to the
			// base checks.
			if (showMsg)
				showInvalidEntryMessage(d_multScaleFld, Intl.intl("The spacing must be greater than zero."));
			return false;
		}
		return true;
	}
}
