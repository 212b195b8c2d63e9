package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Placement of a background image: an anchor point in image and model space, and a calibration
 * line A-B in the image with its length in the model and its angle.
 */
public class BGImageXform implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point2d anchorImage;
	public final Point3d anchorModel;
	public final Point2d aImage;
	public final Point2d bImage;
	public final double distABModel;
	public final double abAngle;

	public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage, double distABModel,
			double abAngle)
	{
		this.anchorImage = anchorImage;
		this.anchorModel = anchorModel;
		this.aImage = aImage;
		this.bImage = bImage;
		this.distABModel = distABModel;
		this.abAngle = abAngle;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof BGImageXform x && Objects.equals(anchorImage, x.anchorImage)
				&& Objects.equals(anchorModel, x.anchorModel) && Objects.equals(aImage, x.aImage)
				&& Objects.equals(bImage, x.bImage) && distABModel == x.distABModel && abAngle == x.abAngle;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(anchorImage, anchorModel, aImage, bImage, distABModel, abAngle);
	}
}
