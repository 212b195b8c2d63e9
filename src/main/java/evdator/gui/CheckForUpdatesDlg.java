/*
 * Shows the shared update-check dialog over the main frame; when the user skips a version, it
 * stores the skip flag and that version in the preferences.
 */
package evdator.gui;

import java.util.concurrent.CompletableFuture;

import thunderheadeng.util.VersionUtil;

import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.EvdatorLM;

public class CheckForUpdatesDlg extends VersionUtil.CheckForUpdatesDlg {

    private static final long serialVersionUID = -8682209765937249744L;

    public CheckForUpdatesDlg(EvdatorApp app, boolean isCheckOnStart, CompletableFuture<? extends VersionUtil.IVersionSource> versionSource) {
        // The raw cast lets the wildcard-typed future match the base constructor's parameter.
        super(app.getMainFrame(), (CompletableFuture) versionSource, isCheckOnStart, guiUtil.loadMerlinIcon("evdatorSplash.png"),
              VersionUtil.getVersionSupplier(EvdatorLM.getInstance()), "2025.1.0728",
              skipVersion -> {
                  EvdatorApp.setPref(MerlinPrefs.SKIP_UPDATE, true);
                  EvdatorApp.setPref(MerlinPrefs.SKIP_UPDATE_VERSION, skipVersion);
              });
    }

}
