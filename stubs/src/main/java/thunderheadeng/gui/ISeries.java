package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;

/** A data series of a {@link Graph}: x and y values by point index. */
public interface ISeries
{
    IntToDoubleFunction getX();

    IntToDoubleFunction getY();

    Color getColor();
}
