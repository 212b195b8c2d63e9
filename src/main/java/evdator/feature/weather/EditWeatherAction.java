/*
 * Opens the weather dialog, fills it from the weather feature's data and, only when doModal
 * returns 1, writes the edits back into that same object while holding the data's write lock.
 */
package evdator.feature.weather;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;

public class EditWeatherAction extends AMerlinOp {

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        EditWeatherDlg d_dlg = new EditWeatherDlg(app.getMainFrame(), md.getUnitSystem());

        WeatherProps dm = md.getComponentData(WeatherFeature.GUID);
        d_dlg.load(dm);

        final int showResult = d_dlg.doModal();
        if( showResult==1 ) {
            try( final EvdatorData.WriteLock lock = md.lockWrite() ) {
                d_dlg.store(dm);
            }
        }
    }

    /**
     * WeatherFeature uses this one hook for both the menu item and the hotkey.
     */
    public static final UIHook UI_HOOK = new UIHook(
            new EditWeatherAction(),
            Intl.intl("Weather and Wind...,-,Edit Weather Data"));
}
