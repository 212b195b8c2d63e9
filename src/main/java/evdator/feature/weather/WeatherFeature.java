/*
 * Assembles the weather feature from its parts: a flat data model keyed by GUID, a stream handler
 * for upgrading old saves, a project-data writer reading that same model, a menu entry and hotkey
 * for the edit action, and a scenario source.
 */
package evdator.feature.weather;

import java.util.Arrays;

import thunderheadeng.util.TypedProp;

import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.feature.Feature;
import evdator.feature.FeatureGuid;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.DefaultFlatDataModel;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.feature.comps.ScenarioParameterSrcProps;

public class WeatherFeature {

    public static final FeatureGuid<WeatherProps> GUID = new FeatureGuid<>("Weather.data", WeatherProps.class);

    public static Feature create() {
        DefaultFlatDataModel<WeatherProps> dataModel = new DefaultFlatDataModel<>(GUID, WeatherProps::new);
        WeatherOISHandler oisHandler = new WeatherOISHandler();
        PrjDataWriterWeatherComp dataWriter = new PrjDataWriterWeatherComp(dataModel);
        IAppMenuItem menuItem = root -> root.getNode("model").add(10, EditWeatherAction.UI_HOOK.getMenuItem());
        BasicHotkey<UIHook> hotkey = new BasicHotkey<>("editWeather", ShortcutInfo.Category.MODEL, EditWeatherAction.UI_HOOK, false);
        // Ambient temperature and wind direction are the scenario parameters, the same two props
        // that PrjDataWriterWeatherComp reads from the scenario map.
        IScenarioParameterSrc scenariosComp = new ScenarioParameterSrcProps<>(dataModel, Arrays.asList(
                new TypedProp[]{WeatherProps.ambientTemp, WeatherProps.windDirection}
        ));
        return new Feature(menuItem, hotkey, dataModel, oisHandler, dataWriter, scenariosComp);
    }

}
