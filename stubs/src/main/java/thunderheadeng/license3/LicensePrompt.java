// Part of the licence stand-in: the renewal reminder. No licence exists here, so it never shows.
package thunderheadeng.license3;

import java.awt.Component;

import javax.swing.Action;

/** Reminder to renew a licence that runs out soon. */
public final class LicensePrompt
{
    private LicensePrompt() {}

    /** Reminds the user when the licence expires within the given days; a refused one has no expiry to remind of. */
    public static void checkRenewPrompt(Component parent, LicenseManager lm, String product, String url, Object renewInfo,
            Action licenseAction, int days, Object options)
    {
    }
}
