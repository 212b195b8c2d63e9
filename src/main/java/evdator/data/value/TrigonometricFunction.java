/*
 * Builds a smooth function of angle in degrees from the input values at 0, 90, 180 and 270,
 * treating any missing one as 0. It samples this function at 361 points across the input angle
 * range.
 */
package evdator.data.value;

import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import evdator.data.property.Function1dProp;
import evdator.unitsystem.SIUS;

public class TrigonometricFunction extends APiecewiseFunction1d {
    private final Entry[] d_input;
    private final Entry[] d_output;

    private final double p0,p90,p180,p270;

    public TrigonometricFunction(Function1dProp prop, Entry[] input) {
        d_input = input;

        // Keys are raw values in each entry's own unit. A repeated x overwrites the earlier y.
        Map<Double, Double> vals = new HashMap<>();
        for (Entry e : d_input) {
            vals.put(e.x.get(e.x.getUnit()), e.y.get(e.y.getUnit()));
        }

        // computeIfAbsent also inserts 0.0 into vals, so missing cardinal angles join the key set.
        p0 = vals.computeIfAbsent(0.0, (d)->0.0);
        p90 = vals.computeIfAbsent(90.0, (d)->0.0);
        p180 = vals.computeIfAbsent(180.0, (d)->0.0);
        p270 = vals.computeIfAbsent(270.0, (d)->0.0);

        input = new Entry[vals.size()];
        SortedSet<Double> keys = new TreeSet<>(vals.keySet());
        int i = 0;
        for (Double key : keys) {
            input[i] = new Entry(SIUS.newud(key, prop.x.unitType),SIUS.newud(vals.get(key), prop.y.unitType));
            i++;
        }

        // Over an input range of 0 to 360, the 361 samples fall 1 degree apart.
        d_output = generateOutputPoints(361);
    }

    @Override
    public Entry[] getInput() {
        return d_input;
    }

    @Override
    public Entry[] getOutput() {
        return d_output;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TrigonometricFunction && super.equals(obj);
    }

    @Override
    protected double calculateYValue(double angle) {
        var r = Math.toRadians(angle);
        var cosr = cos(r);
        var sinr = sin(r);
        // At 0 degrees only cos terms survive: 0.5*((p0+p180)+(p0-p180)) = p0. At 180 the sign
        // flip gives p180. At 90, sin=1 gives p90, and at 270, sin=-1 gives p270, up to
        // floating-point error in cos.
        var val = 0.5 *
            ( (p0+p180)*pow(cosr*cosr, 0.25)
            + (angle > 90 && angle <= 270 ? -(p0-p180)*pow(cosr*cosr, 0.375) : (p0-p180)*pow(cosr*cosr, 0.375))
            + (p90+p270)*pow(sinr, 4)
            + (p90-p270)*sinr
            );
        return val;
    }
}
