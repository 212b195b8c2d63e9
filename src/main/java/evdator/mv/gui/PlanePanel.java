/*
 * Edits a plane as three point coordinates, which carry length units, and three plain normal
 * components, laid out in rows under a bold title. getValue turns the fields into a Plane3d with a
 * unit normal, with the point in the geometry length unit. setValue fills the fields from a plane,
 * using its normal and its point nearest the origin. Reading and writing the props is left to
 * subclasses through the usual panel update methods.
 */
package evdator.mv.gui;

import java.awt.Font;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;

import evdator.Intl;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinProps;

/**
 * A plane as a point on it and its normal; subclasses move the value to and from their props.
 */
public abstract class PlanePanel<T extends MerlinProps> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Point fields carry units, so a length can be typed in any length unit; it is converted to
	 * Geometry.LENGTH_UNIT when the plane is built.
	 */
	private final MerlinUDF d_px = initValueField(new MerlinUDF(UnitSystem.LENGTH));
	private final MerlinUDF d_py = initValueField(new MerlinUDF(UnitSystem.LENGTH));
	private final MerlinUDF d_pz = initValueField(new MerlinUDF(UnitSystem.LENGTH));
	/**
	 * Normal components have no units; only their direction matters, because getValue normalizes
	 * them.
	 */
	private final ValueField<Double> d_nx = initValueField(ValueFields.doubleFld());
	private final ValueField<Double> d_ny = initValueField(ValueFields.doubleFld());
	private final ValueField<Double> d_nz = initValueField(ValueFields.doubleFld());

	public PlanePanel(String title, Object... interestingChanges)
	{
		super(interestingChanges);
		guiLabel titleLbl = new guiLabel(title);
		titleLbl.setFont(titleLbl.getFont().deriveFont(Font.BOLD));
		GridBagHelper gb = new GridBagHelper(this, false);
		gb.rowSpace = 1;
		gb.addRow(titleLbl);
		gb.addRow(Intl.intl("Point X:"), d_px, Intl.intl("Normal X:"), d_nx);
		gb.addRow(Intl.intl("Point Y:"), d_py, Intl.intl("Normal Y:"), d_ny);
		gb.addRow(Intl.intl("Point Z:"), d_pz, Intl.intl("Normal Z:"), d_nz);
		gb.finalizeRows();
	}

	/** The plane typed, or null while a field is invalid or the normal is zero. */
	public Plane3d getValue()
	{
		if (!validateData(false, false))
			return null;
		UnitDouble x = d_px.getValue(), y = d_py.getValue(), z = d_pz.getValue();
		Double nx = d_nx.getValue(), ny = d_ny.getValue(), nz = d_nz.getValue();
		// An empty field also yields null, even when validation passes.
		if (x == null || y == null || z == null || nx == null || ny == null || nz == null)
			return null;
		Vector3d normal = new Vector3d(nx, ny, nz);
		if (normal.lengthSquared() == 0)
			return null;
		// For example, a typed normal of (0, 0, 2) becomes (0, 0, 1).
		normal.normalize();
		return new Plane3d(normal, new Point3d(x.get(Geometry.LENGTH_UNIT), y.get(Geometry.LENGTH_UNIT),
				z.get(Geometry.LENGTH_UNIT)));
	}

	/** A null plane shows as the plane x = 0. */
	public void setValue(Plane3d plane)
	{
		if (plane == null)
			plane = new Plane3d(new Vector3d(1, 0, 0), new Point3d());
		Vector3d n = new Vector3d(plane.getNormal());
		// The point shown is the projection of the origin, not the point that was typed: a plane
		// with normal (0, 0, 1) through (3, 4, 5) shows as point (0, 0, 5).
		Point3d p = plane.projectOntoPlane(new Point3d());
		d_px.setValue(new UnitDouble(p.x, Geometry.LENGTH_UNIT));
		d_py.setValue(new UnitDouble(p.y, Geometry.LENGTH_UNIT));
		d_pz.setValue(new UnitDouble(p.z, Geometry.LENGTH_UNIT));
		d_nx.setValue(n.x);
		d_ny.setValue(n.y);
		d_nz.setValue(n.z);
	}
}
