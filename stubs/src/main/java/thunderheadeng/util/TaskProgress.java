package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/**
 * Cancel state shared between a long task and the one that may cancel it.
 */
public class TaskProgress
{
    private volatile boolean d_cancelled;

    public TaskProgress()
    {
    }

    /** Throws a CancellationException when the task was cancelled. */
    public void check()
    {
        if (d_cancelled)
            throw new CancellationException();
    }
}
