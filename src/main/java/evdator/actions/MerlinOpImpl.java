package evdator.actions;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * An operation whose work is given as a lambda.
 */
public class MerlinOpImpl extends AMerlinOp
{
    private final MerlinOp d_work;

    public MerlinOpImpl(MerlinOp work)
    {
        d_work = work;
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // All of the work is done by the lambda given at construction.
        d_work.run(app, md);
    }
}
