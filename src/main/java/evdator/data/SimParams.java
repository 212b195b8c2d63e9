package evdator.data;

import java.io.Serializable;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/**
 * Main simulation parameters of the model, saved with it.
 */
public class SimParams implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * A 20-minute default, shared by new parameters and reset.
     */
    private static final UnitDouble DEF_RUN_TIME_MAX = new UnitDouble(20.0, NonSI.MINUTE);

    /** End time of a simulation run. */
    public UnitDouble runTimeMax = DEF_RUN_TIME_MAX;

    public void reset()
    {
        runTimeMax = DEF_RUN_TIME_MAX;
    }

    public void restoreFrom(SimParams params)
    {
        // Takes the other's value object itself, not a copy.
        runTimeMax = params.runTimeMax;
    }
}
