// Stand-in for the native 3D renderer (framework scene3d): a builder whose dimensions are labelled in the view.
package thunderheadeng.scene3d.text;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.Pair;

public interface IDimensionLabelSrc
{
    /** Lengths (model units) to label, each at a location. */
    List<Pair<Point3d, Double>> getDimensions();

    /** Labels for this builder's dimensions, in the given unit and color. */
    default IDisplayableTextSrc getLabelTextSrc(Unit<?> unit, Color color)
    {
        return getLabelTextSrc(getDimensions(), unit, color);
    }

    /** Labels for dims (lengths in the unit's system unit): each length in unit, at its location. */
    static IDisplayableTextSrc getLabelTextSrc(List<Pair<Point3d, Double>> dims, Unit<?> unit, Color color)
    {
        List<IDisplayableTextSrc.Label> labels = new ArrayList<>(dims.size());
        for (Pair<Point3d, Double> d : dims)
        {
            double v = unit.getSystemUnit().getConverterTo(unit).convert(d.v2);
            labels.add(new IDisplayableTextSrc.Label(new Point3d(d.v1), String.format("%.2f %s", v, unit), color));
        }
        return () -> labels;
    }
}
