package thunderheadeng.geometry.objs;

/** A face lying in one plane. */
public interface IPlanarFace extends IFace
{
	/** The face as a polygon whose edges stray from it by at most edgeError. */
	IPolygon toPoly(double edgeError);
}
