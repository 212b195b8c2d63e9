package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import thunderheadeng.geometry.IParametric3D;

/** An edge as a face loop runs along it: with (orient true) or against the edge's direction. */
public class EdgeUse implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Edge edge;
	public final boolean orient;

	public EdgeUse(Edge edge, boolean orient)
	{
		this.edge = edge;
		this.orient = orient;
	}

	/** Start vertex in the loop's direction. */
	public Vertex v1()
	{
		return orient ? edge.v1 : edge.v2;
	}

	/** End vertex in the loop's direction. */
	public Vertex v2()
	{
		return orient ? edge.v2 : edge.v1;
	}

	/** The edge's curve in the loop's direction. */
	public IParametric3D curve()
	{
		return orient ? edge.curve : edge.curve.reverse();
	}
}
