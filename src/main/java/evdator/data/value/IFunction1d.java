/*
 * Declares conversion of a one-dimensional function to an APiecewiseFunction1d for an x unit.
 */
package evdator.data.value;

import org.jscience.physics.units.Unit;

public interface IFunction1d {
    APiecewiseFunction1d toPiecewise(Unit sampleX);

}
