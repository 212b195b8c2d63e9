package thunderheadeng.util;

import java.util.concurrent.Semaphore;

/**
 * Takes a permit of a semaphore without waiting, if one is free, and gives it back on close.
 */
public class SemaphoreLock implements AutoCloseable
{
    private final Semaphore d_sem;
    private boolean d_held;

    public SemaphoreLock(Semaphore sem)
    {
        d_sem = sem;
        d_held = sem.tryAcquire();
    }

    /** Whether the permit was taken. */
    public boolean isValid()
    {
        return d_held;
    }

    @Override
    public void close()
    {
        if (d_held)
        {
            d_held = false;
            d_sem.release();
        }
    }

    /** Runs the task while holding a permit; does nothing if none is free. */
    public static void whileHeld(Semaphore sem, Runnable task)
    {
        try (SemaphoreLock lock = new SemaphoreLock(sem))
        {
            if (lock.isValid())
                task.run();
        }
    }
}
