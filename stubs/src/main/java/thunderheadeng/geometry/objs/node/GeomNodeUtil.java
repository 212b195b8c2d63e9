package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** Geometry node factories and tree walks. */
public final class GeomNodeUtil
{
	public static final IGeomNode EMPTY_NODE = new GeomNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE,
			Elements.newElements(), List.of());

	private GeomNodeUtil()
	{
	}

	public static IGeomNode newNode(IGeom geom)
	{
		return newNode(geom, Elements.newElements());
	}

	public static IGeomNode newNode(IGeom geom, IPropertySet elements)
	{
		return new GeomNode(TransformUtil.IDENTITY, geom, elements, List.of());
	}

	/** A node with no geometry of its own over the given children. */
	public static IGeomNode newNode(Collection<? extends IGeomNode> children)
	{
		return new GeomNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.newElements(), children);
	}

	/** Adds to out every node under node (node first), with parent transform and its own applied
	 *  to its geometry. */
	static void flatten(IGeomNode node, ITransform parent, List<IGeomNode> out)
	{
		ITransform world = parent.concatenate(node.getLocalTransform());
		IGeom geom = node.getLocalGeom();
		if( !world.isIdentity() )
			geom = geom.transform(world.getInfo(), 0);
		out.add(newNode(geom, node.getLocalElements()));
		for( IGeomNode child : node.getChildren() )
			flatten(child, world, out);
	}

	static IGeomNode applyUV(IGeomNode node, IGeomNode.IUVMapper mapper, int[] nodeIx)
	{
		IPropertySet elements = node.getLocalElements();
		IElemSource<Point2d> old = Elements.getSource(elements, Elements.UV);
		IElemSource<Point2d> uv = mapper.apply(0, nodeIx[0]++, old);
		if( uv != old ) {
			elements = elements instanceof PropertySet ps ? ps.clone() : elements;
			elements.set(Elements.UV, uv);
		}
		List<IGeomNode> children = new ArrayList<>();
		boolean changed = elements != node.getLocalElements();
		for( IGeomNode child : node.getChildren() ) {
			IGeomNode c = applyUV(child, mapper, nodeIx);
			changed |= c != child;
			children.add(c);
		}
		return changed ? node.newNode(node.getLocalTransform(), node.getLocalGeom(), elements, children) : node;
	}
}
