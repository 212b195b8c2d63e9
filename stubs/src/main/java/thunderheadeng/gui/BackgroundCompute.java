package thunderheadeng.gui;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A computation on a background thread: it starts after a delay, its result is shown on the Swing
 * thread, and the waiting state is shown when it takes longer than a second delay. A cancelled one
 * shows nothing.
 */
public class BackgroundCompute<T>
{
    private static final ExecutorService s_exec = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "BackgroundCompute");
        t.setDaemon(true);
        return t;
    });

    private final Timer d_waitTimer;
    private volatile boolean d_cancelled, d_done;
    private Future<?> d_future;

    private BackgroundCompute(long waitDelayMs, Runnable showWaiting)
    {
        d_waitTimer = new Timer((int) waitDelayMs, e -> {
            if (!d_cancelled && !d_done)
                showWaiting.run();
        });
        d_waitTimer.setRepeats(false);
    }

    /**
     * Starts compute after startDelayMs; showResult gets its result on the Swing thread; showWaiting
     * runs there if no result came within waitDelayMs.
     */
    public static <T> BackgroundCompute<T> start(long startDelayMs, Callable<T> compute, Consumer<T> showResult,
            long waitDelayMs, Runnable showWaiting)
    {
        BackgroundCompute<T> bc = new BackgroundCompute<>(waitDelayMs, showWaiting);
        bc.d_waitTimer.start();
        bc.d_future = s_exec.submit(() -> {
            try
            {
                TimeUnit.MILLISECONDS.sleep(startDelayMs);
                T result = compute.call();
                SwingUtilities.invokeLater(() -> {
                    bc.d_done = true;
                    bc.d_waitTimer.stop();
                    if (!bc.d_cancelled)
                        showResult.accept(result);
                });
            }
            catch (InterruptedException e)
            {
                // cancelled
            }
            catch (Exception e)
            {
                if (!bc.d_cancelled && !(e.getCause() instanceof InterruptedException))
                    e.printStackTrace();
            }
            return null;
        });
        return bc;
    }

    /** Stops the computation; its result is not shown. */
    public void cancel()
    {
        d_cancelled = true;
        d_waitTimer.stop();
        if (d_future != null)
            d_future.cancel(true);
    }
}
