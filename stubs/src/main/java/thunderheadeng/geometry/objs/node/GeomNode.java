package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

/** A plain geometry node with any number of children. */
public class GeomNode extends AGeomNode
{
	private static final long serialVersionUID = 1L;

	private final List<IGeomNode> d_children;

	public GeomNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
	{
		super(xform, geom, elements);
		d_children = Collections.unmodifiableList(new ArrayList<>(children));
	}

	@Override
	public Collection<? extends IGeomNode> getChildren()
	{
		return d_children;
	}
}
