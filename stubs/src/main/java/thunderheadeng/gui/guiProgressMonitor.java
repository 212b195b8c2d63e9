package thunderheadeng.gui;

/** Progress monitor of long tasks; the task it runs is a {@link PMRunnable}. */
public class guiProgressMonitor
{
    /** A task run under a progress monitor: it checks the progress for cancellation. */
    public interface PMRunnable
    {
    }
}
