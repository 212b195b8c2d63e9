package evdator;

import javax.swing.SwingUtilities;

/**
 * Starts the program: builds the application and its main window on the Swing thread.
 */
public class Main
{
    public static void main(String[] args)
    {
        // Swing components must be built on the event dispatch thread, not on the main thread.
        SwingUtilities.invokeLater(() -> new EvdatorApp(args, false));
    }
}
