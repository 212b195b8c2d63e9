package thunderheadeng.geometry.objs;

/** A curve that can be cut into straight segments. */
public interface ICurve extends IGeom
{
	/** The curve as a line-segment mesh whose pieces stray from it by at most edgeError. */
	Mesh getSegments(double edgeError);
}
