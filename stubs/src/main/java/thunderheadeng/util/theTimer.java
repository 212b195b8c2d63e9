package thunderheadeng.util;

/**
 * A stopwatch started when made.
 */
public class theTimer
{
    private final long d_start = System.nanoTime();

    public theTimer()
    {
    }

    /** Seconds since the timer was made. */
    public double curr()
    {
        return (System.nanoTime() - d_start) * 1e-9;
    }
}
