/*
 * Previews a PlanarGeomBuilder's outline as edge geometry on a horizontal plane at the builder's Z
 * location, along with a label text source that the builder supplies. The outline and the label
 * use the same colour, green unless a subclass overrides getColor. No geometry is built while the
 * builder has no shape. No changes are listed as interesting.
 */
package evdator.mv.displays;

import java.awt.Color;
import java.awt.Shape;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

import evdator.builders.PlanarGeomBuilder;
import evdator.data.ImportedGeom;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;

public class PlanarGeomBuilderDisplay extends APropsDisplay<PlanarGeomBuilder> {
	public PlanarGeomBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() { return new Object[] { }; }
	
	@Override
	protected IMerlinGeomSrc constructGeom(PlanarGeomBuilder props) {
		Shape outline = props.getShape();
		if(outline == null) { return null; }
		
		ShapeGeom geom = new ShapeGeom(outline, getPlane(props));
		// Edge properties use the shared colour and the default stipple pattern.
		IPrimProps prp = new IPrimProps.Edge(
				getColor(),
				3,
				IPrimProps.DEF_STIPPLE,
				0);
		
		// The geometry is wrapped in an ImportedGeom with an empty name.
		return new ImportedGeom("", new DisplayGeom(GeomNodeUtil.newNode(geom), prp));
	}
	
	protected Shape getOutline(PlanarGeomBuilder props) { return props.getShape(); }
	protected Plane3d getPlane(PlanarGeomBuilder props) {
		// The Z location is read in the geometry length unit, so the plane lies in the same units
		// as the shape.
		double z = props.getZLoc().getValue(Geometry.LENGTH_UNIT);
		// With coefficients (0, 0, 1, -z) in the form ax+by+cz+d=0, a Z location of 2.5 gives z -
		// 2.5 = 0, the plane z = 2.5.
		return new Plane3d(0, 0, 1, -z);
	}
	protected Color getColor() { return Color.GREEN; }
	
	@Override
	protected IDisplayableTextSrc constructText(PlanarGeomBuilder props) {
		// The label uses the second of the view's length units and the outline colour.
		return props.getLabelTextSrc(getModelView().getLengthUnits()[1], getColor());
	}
	
	private PlanarGeomBuilder d_props;
	
	@Override
	public void setProps(PlanarGeomBuilder props) {
		// The field is set before the base call, so it already holds the new builder while
		// super.setProps runs.
		d_props = props;
		super.setProps(props);
	}
	
}
