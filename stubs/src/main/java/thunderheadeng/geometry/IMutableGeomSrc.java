package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** A source of geometry that can be transformed. */
public interface IMutableGeomSrc
{
	IGeomNode getGeom();
}
