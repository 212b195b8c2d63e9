package thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

/** Edge of the topology model: a straight curve between two vertices, used by any number of faces. */
public class Edge extends AModelObj
{
	private static final long serialVersionUID = 1L;

	public Vertex v1, v2;
	/** The edge's curve from v1 to v2. */
	public IParametric3D curve;
	/** The faces that use the edge, each once. Not written with the edge (the model that owns the
	 *  faces puts them back), so that writing a model never recurses from face to face. */
	public transient List<Face> faces = new ArrayList<>();

	public Edge(Vertex v1, Vertex v2)
	{
		this.v1 = v1;
		this.v2 = v2;
		this.curve = new LineSeg3D(v1.loc, v2.loc);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		faces = new ArrayList<>();
	}

	@Override
	public String toString()
	{
		return "Edge[" + v1.loc + " - " + v2.loc + "]";
	}
}
