package thunderheadeng.geometry.objs.node;

import java.util.Collection;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

/** Base of geometry nodes: holds the local transform, geometry and elements. */
public abstract class AGeomNode implements IGeomNode
{
	private static final long serialVersionUID = 1L;

	private final ITransform d_xform;
	private final IGeom d_geom;
	private final IPropertySet d_elements;

	protected AGeomNode(ITransform xform, IGeom geom, IPropertySet elements)
	{
		d_xform = xform;
		d_geom = geom;
		d_elements = elements;
	}

	@Override
	public ITransform getLocalTransform()
	{
		return d_xform;
	}

	@Override
	public IGeom getLocalGeom()
	{
		return d_geom;
	}

	@Override
	public IPropertySet getLocalElements()
	{
		return d_elements;
	}

	@Override
	public Collection<? extends IGeomNode> getChildren()
	{
		return List.of();
	}

	@Override
	public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
	{
		return new GeomNode(xform, geom, elements, children);
	}
}
