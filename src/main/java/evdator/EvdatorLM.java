/*
 * Provides one lazily created license manager for the application, plus a helper that starts any
 * license manager from stored preferences using the license directory and license server keys
 * declared in MerlinPrefs.
 */
package evdator;

import java.util.Collections;

import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

public class EvdatorLM extends LicenseManager
{

    private static EvdatorLM d_instance = null;

    public EvdatorLM()
    {
        super("Evdator", "<>", "2025.07", Collections.emptySet());
    }

    /**
     * Synchronized so two concurrent first calls cannot each create an instance.
     */
    public synchronized static EvdatorLM getInstance()
    {
        if (d_instance == null)
        {
            d_instance = new EvdatorLM();
        }
        return d_instance;
    }

    public static boolean startFromPrefs(LicenseManager instance, TeciProps prefs)
    {
        return instance.startFromPrefs(prefs, MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
    }

}
