package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A boundary loop of a face: edge uses in order, or a single vertex (vert) for a point loop. */
public class FaceLoop implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final List<EdgeUse> edges;
	public Vertex vert;

	public FaceLoop(List<EdgeUse> edges)
	{
		this.edges = new ArrayList<>(edges);
	}
}
