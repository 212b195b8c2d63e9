/*
 * Copies the weather data into the project-file structure used for export, converting each value
 * to fixed units: kelvin, pascal, metres per second and degrees. Ambient temperature and wind
 * direction are read from the scenario map rather than from the stored props, so each scenario
 * supplies its own value. The other fields come from the current WeatherProps.
 */
package evdator.feature.weather;

import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.DefaultFlatDataModel;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

public class PrjDataWriterWeatherComp implements IPrjDataWriter {
  DefaultFlatDataModel<WeatherProps> d_dm;

  public PrjDataWriterWeatherComp(DefaultFlatDataModel<WeatherProps> dm) {
    d_dm = dm;
  }

  @Override
  public Order getOrder() {
    return Order.NORMAL;
  }

  @Override
  public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
    WeatherProps props = d_dm.getProps(md);

    prjData.steadyStateSim.Ta = getUdScenario(WeatherProps.ambientTemp, scenario).get(SI.KELVIN);

    prjData.steadyStateSim.Pb = props.get(WeatherProps.absPressure).get(SI.PASCAL);

    prjData.steadyStateSim.rh = props.get(WeatherProps.relativeHumidity).doubleValue();
    prjData.steadyStateSim.Ws = props.get(WeatherProps.windSpeed).get(SI.METER.divide(SI.SECOND));
    prjData.steadyStateSim.Wd = getUdScenario(WeatherProps.windDirection, scenario).get(NonSI.DEGREE_ANGLE);
    prjData.steadyStateSim.unitsCollection[0] = 0;
    prjData.steadyStateSim.unitsCollection[1] = 0;
    prjData.steadyStateSim.unitsCollection[2] = 0;
    prjData.steadyStateSim.unitsCollection[3] = 0;

    prjData.wH = props.get(WeatherProps.roofWallHeight).get(SI.METER);
    prjData.u = 0;
    prjData.Ao = props.get(WeatherProps.localTerrainConst).doubleValue();
    prjData.a = props.get(WeatherProps.velocityProfileExpo).doubleValue();
  }

  /**
   * Casts the scenario's entry for prop to a single UnitDouble, so the map must hold one
   * UnitDouble for that prop, not the list kept in WeatherProps.
   */
  private UnitDouble getUdScenario(TypedProp prop, Map<TypedProp, Object> scenario) {
    return (UnitDouble) scenario.get(prop);
  }
}
