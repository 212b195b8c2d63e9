package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ISearchable;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * Node of a geometry tree: local geometry with its element values, child nodes, and a local
 * transform that places both in the parent's frame. Nodes are not changed; operations give new
 * nodes. Primitives are numbered in traversal order (node's own geometry, then the children).
 */
public interface IGeomNode extends ISearchable, Serializable
{
	Collection<? extends IGeomNode> getChildren();

	ITransform getLocalTransform();

	IGeom getLocalGeom();

	IPropertySet getLocalElements();

	/** A node like this one built from the given parts. */
	IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children);

	/** This node moved by ti (applied after the local transform). */
	default IGeomNode transform(TransformInfo ti)
	{
		if( ti.isIdentity() )
			return this;
		return newNode(ti.xform.concatenate(getLocalTransform()), getLocalGeom(), getLocalElements(), getChildren());
	}

	/** Every node of the tree in traversal order, each with its transforms applied to its geometry
	 *  and without children. */
	default Iterator<IGeomNode> flatIterator()
	{
		List<IGeomNode> out = new ArrayList<>();
		GeomNodeUtil.flatten(this, TransformUtil.IDENTITY, out);
		return out.iterator();
	}

	/** One node holding the geometry of the whole tree, transforms applied. */
	default IGeomNode flatten()
	{
		List<IGeomNode> flat = new ArrayList<>();
		GeomNodeUtil.flatten(this, TransformUtil.IDENTITY, flat);
		List<IGeomNode> withGeom = new ArrayList<>();
		for( IGeomNode n : flat )
			if( n.getLocalGeom() != EmptyGeom.INSTANCE )
				withGeom.add(n);
		if( withGeom.size() == 1 )
			return withGeom.get(0);
		if( withGeom.isEmpty() )
			return GeomNodeUtil.newNode(EmptyGeom.INSTANCE, getLocalElements());
		List<IGeom> geoms = new ArrayList<>();
		for( IGeomNode n : withGeom )
			geoms.add(n.getLocalGeom());
		return GeomNodeUtil.newNode(new GeomGroup(geoms), withGeom.get(0).getLocalElements());
	}

	@Override
	default int getNumPrims(int types)
	{
		int count = getLocalGeom().getNumPrims(types);
		for( IGeomNode child : getChildren() )
			count += child.getNumPrims(types);
		return count;
	}

	@Override
	default AABox getBoundingBox(AABox box)
	{
		for( Iterator<IGeomNode> it = flatIterator(); it.hasNext(); )
			it.next().getLocalGeom().getBoundingBox(box);
		return box;
	}

	@Override
	default void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		int offset = 0;
		for( Iterator<IGeomNode> it = flatIterator(); it.hasNext(); ) {
			IGeomNode node = it.next();
			IGeom geom = node.getLocalGeom();
			IPropertySet elements = node.getLocalElements();
			int base = offset;
			geom.find(test, (fp, c) -> result.mark(
					new FoundPrimitive(base + fp.primIx, fp.prim, new Elements.PrimElements(elements, fp.primIx)), c));
			offset += geom.getNumPrims(ALL);
		}
	}

	/** The node to pick against. */
	default IGeomNode getPickable(Runnable validateProgress, boolean wireframe)
	{
		return this;
	}

	/** The node in a form quicker to draw, when that is worth it. */
	default IGeomNode bakeIfRecommended()
	{
		return this;
	}

	/** The transforms the whole tree accepts. */
	default IDOF getDOF()
	{
		Set<IDOF> dofs = new LinkedHashSet<>();
		dofs.add(getLocalGeom().getDOF());
		for( IGeomNode child : getChildren() )
			dofs.add(child.getDOF());
		return IDOF.group(dofs);
	}

	/** Replaces the texture coordinates of every node by mapper's result. */
	default IGeomNode applyUVElements(IUVMapper mapper)
	{
		return GeomNodeUtil.applyUV(this, mapper, new int[] { 0 });
	}

	/** Sets def as the texture coordinates of every node that has none. */
	default IGeomNode applyDefaultUVElements(IElemSource<Point2d> def)
	{
		return applyUVElements((uvSet, nodeIx, old) -> old == Elements.NO_UV ? def : old);
	}

	/** Gives the handles of the tree's geometry. */
	default void generateManipHandles(Consumer<? super IHandle> handles)
	{
		generateLocalHandles(this, handles);
		for( IGeomNode child : getChildren() )
			child.generateManipHandles(handles);
	}

	/** Gives the handles of node's own geometry, each wrapped so that it edits node. */
	static void generateLocalHandles(IGeomNode node, Consumer<? super IHandle> handles)
	{
		node.getLocalGeom().generateManipHandles(h -> handles.accept(new Handle(node, h)));
	}

	/** Maps the texture coordinates of a node (set uvSet of the nodeIx-th node in traversal order). */
	@FunctionalInterface
	public interface IUVMapper
	{
		IElemSource<Point2d> apply(int uvSet, int nodeIx, IElemSource<Point2d> old);
	}

	/** Handle of a node's geometry: edits the geometry and gives back the node rebuilt with it. */
	public static class Handle implements IHandle
	{
		public final IGeomNode node;
		public final IHandle base;

		public Handle(IGeomNode node, IHandle base)
		{
			this.node = node;
			this.base = base;
		}

		@Override
		public IGeomNode getGeom()
		{
			IGeomNode geom = base.getGeom();
			return geom == null ? null : geom.transform(node.getLocalTransform().getInfo());
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return base.getPickFilter();
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return base.getConstraint(toLocal(handleLoc));
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			base.begin(toLocal(handleLoc), constraint);
		}

		@Override
		public IGeomNode modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException
		{
			return rebuild(base.modify(constraintInfo, toLocal(newLoc)));
		}

		@Override
		public IGeomNode end()
		{
			return rebuild(base.end());
		}

		private Point3d toLocal(Point3d p)
		{
			if( p == null || node.getLocalTransform().isIdentity() )
				return p;
			Matrix4d inv = node.getLocalTransform().toMatrix(true);
			Point3d q = new Point3d(p);
			inv.transform(q);
			return q;
		}

		private IGeomNode rebuild(Object result)
		{
			if( result instanceof IGeomNode n )
				return n;
			if( result instanceof IGeom g )
				return node.newNode(node.getLocalTransform(), g, node.getLocalElements(), node.getChildren());
			return node;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Handle h && h.node == node && h.base.equals(base);
		}

		@Override
		public int hashCode()
		{
			return base.hashCode();
		}
	}
}
