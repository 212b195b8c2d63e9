/*
 * Converts weather data saved before version 214 when the 214 update step is applied.
 */
package evdator.feature.weather;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;
import evdator.legacy.v214.data.RestorableProperties;

public class WeatherOISHandler implements IInputStreamFeatureHandler {

    @SuppressWarnings("unchecked")
    @Override
    public boolean applyVersionUpdates(int updateVer, int streamVer,
                                       EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns,
                                       EvdatorData vd) {
        // Replaces the legacy property bag, read under the raw GUID id, with a new WeatherProps;
        // props never defined in the old data keep their defaults. Returns true only when this
        // conversion ran.
        if( updateVer==214 && streamVer<214 ) {
            // copy every defined legacy prop over to the new data
            RestorableProperties legacyData = (RestorableProperties) vd.getComponentData(WeatherFeature.GUID.id);
            WeatherProps data = new WeatherProps();
            for( TypedProp prop: WeatherProps.PROP_TYPES.props() ) {
                if( legacyData.isDefined(prop) ) {
                    data.set(prop, legacyData.get(prop));
                }
            }
            // Stored under the typed GUID, the key the rest of the feature reads it by.
            vd.setComponentData(WeatherFeature.GUID, data);

            return true;
        }

        return false;
    }

}
