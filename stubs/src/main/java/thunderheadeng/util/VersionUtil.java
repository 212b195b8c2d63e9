// Plain stand-in for the update check: it uses no network, and the version source it gives knows
// of no newer version, so no update is ever found.
package thunderheadeng.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class VersionUtil
{
    private VersionUtil() {}

    /** Where the latest released version is read from. */
    public interface IVersionSource
    {
        /** The latest released version, or null when none is known. */
        String getLatestVersion();
    }

    /** A source of the latest version for the licensed product; offline, it knows none. */
    public static Supplier<IVersionSource> getVersionSupplier(Object licenseManager)
    {
        return () -> () -> null;
    }

    /**
     * Checks for an update at start-up when the preference asks for it and shows the dialog only
     * when a newer version (not skipped by the user) is found.
     */
    public static void checkForUpdatesOnStartup(String product, TeciProps prefs, TypedProp<Boolean> checkOnStartup,
            TypedProp<Boolean> skipUpdate, TypedProp<String> skipVersion, Supplier<IVersionSource> versionSupplier,
            Consumer<IVersionSource> showDialog, Consumer<Boolean> setCheckOnStartup)
    {
        if (!Boolean.TRUE.equals(prefs.get(checkOnStartup)))
            return;
        IVersionSource source = versionSupplier.get();
        String latest = source.getLatestVersion();
        if (latest == null)
            return;
        if (Boolean.TRUE.equals(prefs.get(skipUpdate)) && latest.equals(prefs.get(skipVersion)))
            return;
        showDialog.accept(source);
    }

    /** Tells the user whether a newer version than the running one is available. */
    public static class CheckForUpdatesDlg extends JDialog
    {
        private static final long serialVersionUID = 1L;

        public CheckForUpdatesDlg(Window owner, CompletableFuture<IVersionSource> versionSource, boolean isCheckOnStart,
                Icon icon, Supplier<IVersionSource> versionSupplier, String currentVersion, Consumer<String> skipVersion)
        {
            super(owner, "Check for Updates", ModalityType.APPLICATION_MODAL);
            JLabel msg = new JLabel("Checking for updates...", icon, JLabel.LEADING);
            JButton ok = new JButton("OK");
            ok.addActionListener(e -> dispose());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            JPanel pane = new JPanel(new BorderLayout(8, 8));
            pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            pane.add(msg, BorderLayout.CENTER);
            pane.add(buttons, BorderLayout.SOUTH);
            setContentPane(pane);
            versionSource.thenAccept(src -> SwingUtilities.invokeLater(() -> {
                String latest = src == null ? null : src.getLatestVersion();
                msg.setText(latest == null || latest.equals(currentVersion)
                        ? "No update is available. You are running version " + currentVersion + "."
                        : "Version " + latest + " is available. You are running version " + currentVersion + ".");
                pack();
            }));
            pack();
            setLocationRelativeTo(owner);
        }
    }
}
