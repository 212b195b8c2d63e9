/*
 * Edits a 3D point as three unit-aware number fields for X, Y and Z, read and written together as
 * a UnitPoint3D. The defaults are labels X, Y and Z from Intl and a row spacing of 6. getValue
 * returns null when any field fails validation, and setValue shows the origin in metres for null.
 * Subclasses supply updateToProps and updateFromProps. When ATransformManip.INPUT_CHANGED is among
 * the changed properties, the fields are pushed into the props.
 */
package evdator.mv.gui;

import java.util.Observable;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.manip.ATransformManip;
import evdator.util.MerlinProps;

public class LocationPanel<T extends MerlinProps> extends APropEditPanel<T> {
	public LocationPanel() { this(6); }
	public LocationPanel(String xLbl, String yLbl, String zLbl, Object... interestingChanges) {
		this(6, xLbl, yLbl, zLbl, interestingChanges);
	}
	public LocationPanel(int rowSpacing, Object... interestingChanges) {
		this(rowSpacing, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), interestingChanges);
	}
	public LocationPanel(int rowSpacing, String xLbl, String yLbl, String zLbl, Object... interestingChanges) {
		// The interesting changes go to the base panel, which decides when update sees a property
		// as changed.
		super(interestingChanges);
		GridBagHelper gb = new GridBagHelper(this, false);
		gb.rowSpace = rowSpacing;
		gb.addRow(xLbl + ":", d_x);
		gb.addRow(yLbl + ":", d_y);
		gb.addRow(zLbl + ":", d_z);
	}

	public guiUnitDoubleField getXFld() { return d_x; }
	public guiUnitDoubleField getYFld() { return d_y; }
	public guiUnitDoubleField getZFld() { return d_z; }
	public UnitPoint3D getValue() {
		// Uses non-hard validation; any field that fails it makes the whole point null.
		if(!validateData(false, false)) { return null; }
		// The casts assume each field holds a UnitDouble.
		UnitDouble x = (UnitDouble) d_x.getValue();
		UnitDouble y = (UnitDouble) d_y.getValue();
		UnitDouble z = (UnitDouble) d_z.getValue();
		return new UnitPoint3D(x, y, z);
	}
	public void setValue(UnitPoint3D val) {
		// Nothing is written when the fields already show an equal point.
		if(theUtil.equal(getValue(), val)) { return; }
		if(val == null) {
			// null is shown as the origin in metres.
			val = new UnitPoint3D(0,0,0,SI.METER); 
		}
		d_x.setValue(val.xu());
		d_y.setValue(val.yu());
		d_z.setValue(val.zu());
	}
	
	@Override
	public void update(Observable o, Object arg) {
		super.update(o, arg);
		if(aPropChanged(ATransformManip.INPUT_CHANGED)) {
			// Runs after the base update, so the fields are written into the current props.
			updateToProps(props());
		}
	}
	
	private final guiUnitDoubleField d_x = initValueField(new MerlinUDF(0));
	private final guiUnitDoubleField d_y = initValueField(new MerlinUDF(0));
	private final guiUnitDoubleField d_z = initValueField(new MerlinUDF(0));
	
	private static final long serialVersionUID = 8578646035380369441L;
}
