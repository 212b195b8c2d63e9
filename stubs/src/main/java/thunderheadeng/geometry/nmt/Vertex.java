package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

/** Vertex of the topology model. */
public class Vertex extends AModelObj
{
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Vertex(Point3d loc)
	{
		this.loc = loc;
	}

	/** True when the vertex bounds face. */
	public boolean isAdjacent(Face face)
	{
		for( FaceLoop loop : face.edgeLoops ) {
			if( loop.vert == this )
				return true;
			for( EdgeUse eu : loop.edges )
				if( eu.edge.v1 == this || eu.edge.v2 == this )
					return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "Vertex" + loc;
	}
}
