/*
 * Builds a two-tab modal editor for the weather data: one panel for temperature, pressure,
 * humidity and wind, and one for the inputs of the wind speed modifier. load and store pass the
 * call to every panel in tab order, so a caller loads a WeatherProps, shows the dialog, then
 * stores into the same object. Each panel recomputes its read-only fields from its editable ones:
 * humidity ratio and mass fraction from temperature, pressure and relative humidity, and the wind
 * speed modifier from height, terrain constant and profile exponent.
 */
package evdator.feature.weather;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

import evdator.Intl;
import evdator.unitsystem.UnitSystem;

public class EditWeatherDlg extends guiDialog {

  private static final long serialVersionUID = 1L;
  /**
   * The various editor panels
   */
  private final Map<String, EditorPanel> d_tabs = new LinkedHashMap<>();

  public EditWeatherDlg(JFrame owner, UnitSystem usys) {
    super(owner, Intl.intl("Weather and Wind"), 9);

    // create the tabs
    d_tabs.put(Intl.intl("Weather"), new WeatherEditor(usys));
    d_tabs.put(Intl.intl("Wind"), new WindEditor(usys));

    final JTabbedPane jtp = new JTabbedPane();
    for( Map.Entry<String, EditorPanel> entry: d_tabs.entrySet() ) {
      jtp.addTab(entry.getKey(), entry.getValue());
    }

    guiPanel _dlgPanel = getDialogPane();   
    _dlgPanel.setLayout(new BorderLayout());
    _dlgPanel.add(jtp, BorderLayout.CENTER);
  }

  /**
   * Loads the values of the given data model into the editors.
   *
   * @param dm The data model
   */
  public void load(final WeatherProps dm) {

    for( Map.Entry<String, EditorPanel> entry: d_tabs.entrySet() ) {
      entry.getValue().load(dm);
    }

    // reset modified status
    setModified(false);
  }

  /**
   * Writes every panel's current values into dm, the read-only derived ones included;
   * EditWeatherAction calls this inside the data's write lock.
   */
  public void store(final WeatherProps dm) {
    for( Map.Entry<String, EditorPanel> entry: d_tabs.entrySet() ) {
      entry.getValue().store(dm);
    }
  }

  /**
   * Contract for each tab: load copies props into fields and store copies fields back, both on the
   * one WeatherProps the dialog was given.
   */
  private static abstract class EditorPanel extends guiPanel {
    private static final long serialVersionUID = 1L;

    public abstract void load(WeatherProps dm);

    public abstract void store(WeatherProps dm);
  }

  private static class WindEditor extends EditorPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Roof or wall height for the current setup
     */
    private final ValueField<UnitDouble> roofWallHeight;
    /**
     * The local terrain constant of friction at the site.
     */
    private final ValueField<Double> localTerrainConst;   
    /**
     * The exponent of the velocity profile. A constant used with localTerrainConst in calculation to determine the velocity profile.
     */
    private final ValueField<Double> velocityProfileExpo;
    /**
     * Wind speed modifier. Based on roofWallHeight, localTerrainConst, and velocityProfileExpo.
     */
    private final guiDoubleField windSpeedModifier;

    public WindEditor(UnitSystem usys) {
      // The 10 m default is converted into the user's length unit for display; updateWindSpeedMod
      // converts the value back to metres.
      roofWallHeight = ValueFields.udFld(UnitDouble.convert(10, SI.METER, usys.getLength()), DoubleVR.UNBOUNDED, usys.getLength());
      localTerrainConst = ValueFields.doubleFld(0.6);
      velocityProfileExpo = ValueFields.doubleFld(0.28);
      // Output only: the user cannot type here, and its value is set by updateWindSpeedMod.
      windSpeedModifier = new guiDoubleField(0.0);
      windSpeedModifier.setEditable(false);


      final GridBagHelper gb = new GridBagHelper(this, true);
      gb.addTitle(Intl.intl("Wind Speed Modifier Calculation Data"));
      gb.addRowSpace(8);
      gb.addRow(Intl.intl("Roof or Wall Height:"), roofWallHeight);
      gb.addRow(Intl.intl("Local Terrain Constant:"), localTerrainConst);
      gb.addRow(Intl.intl("Velocity Profile Exponent:"), velocityProfileExpo);
      gb.addRow(Intl.intl("Wind Speed Modifier:"), windSpeedModifier);
      gb.finalizeRows();

      //Action listeners for wind speed mod param changes
      roofWallHeight.addActionListener(e -> updateWindSpeedMod());
      // An action on any of the three inputs recomputes the modifier, so the read-only field
      // follows the inputs.
      localTerrainConst.addActionListener(e -> updateWindSpeedMod());
      velocityProfileExpo.addActionListener(e -> updateWindSpeedMod());

    }

    /**
     * Computes localTerrainConst squared times (height in metres / 10) raised to twice the
     * exponent. With the defaults 0.6, 10 m and 0.28 this gives 0.36 * 1 = 0.36; at 20 m it gives
     * 0.36 * 2^0.56 ≈ 0.53.
     */
    private void updateWindSpeedMod() {
      //Calculate wind speed modifier from the current params
      double newmod =
            Math.pow(localTerrainConst.getValue(),2) *
            Math.pow((roofWallHeight.getValue().get(SI.METER)/10.0), 2*velocityProfileExpo.getValue());

      windSpeedModifier.setValue(newmod);
    }

    @Override
    public void load(final WeatherProps dm) {
      roofWallHeight.setValue(dm.get(WeatherProps.roofWallHeight));
      localTerrainConst.setValue(dm.get(WeatherProps.localTerrainConst));
      velocityProfileExpo.setValue(dm.get(WeatherProps.velocityProfileExpo));
      this.windSpeedModifier.setValue(dm.get(WeatherProps.windSpeedModifier));
      // Recomputes after loading, so the stored modifier set just above is replaced by one derived
      // from the loaded inputs.
      updateWindSpeedMod();
    }

    @Override
    public void store(final WeatherProps dm) {
      dm.set(WeatherProps.roofWallHeight, roofWallHeight.getValue());
      dm.set(WeatherProps.localTerrainConst, localTerrainConst.getValue());
      dm.set(WeatherProps.velocityProfileExpo, velocityProfileExpo.getValue());
      // The modifier is stored as last computed, not recalculated here.
      dm.set(WeatherProps.windSpeedModifier, this.windSpeedModifier.getValue());
    }
  }

  private static class WeatherEditor extends EditorPanel {
    private static final long serialVersionUID = 1L;
    /**
     * The ambient temperature.
     */
    private final ListValueEditor ambientTemp;
    /**
     * The wind direction.
     */
    private final ListValueEditor windDirection;
    /**
     * The absolute pressure
     */
    private final ValueField<UnitDouble> absPressure;
    /**
     * The relative humidity.
     */
    private final guiDoubleField relativeHumidity;
    /**
     * The humidity ratio.
     */
    private final guiDoubleField humidityRatio;
    /**
     * The mass fraction.
     */
    private final guiDoubleField massFraction;
    /**
     * The wind speed
     */
    private final ValueField<UnitDouble> windSpeed;

    public WeatherEditor(UnitSystem usys) {
      // ListValueEditor holds a list of values, which is how ambient temperature and wind
      // direction can carry more than one value.
      ambientTemp = new ListValueEditor(Intl.intl("Ambient Temperature"), usys.getTemperature());
      absPressure = ValueFields.udFld(101325.0, DoubleVR.UNBOUNDED, usys.getPressure());
      relativeHumidity = new guiDoubleField(0.0);
      humidityRatio = new guiDoubleField(0.0);
      massFraction = new guiDoubleField(0.0);
      // Humidity ratio and mass fraction are outputs of updateHumidityRatioAndMassFraction, so
      // they are read-only; relative humidity stays editable as an input.
      humidityRatio.setEditable(false);
      massFraction.setEditable(false);
      windDirection = new ListValueEditor(Intl.intl("Wind Direction"), usys.getAngle());
      windSpeed = ValueFields.udFld(0.0, DoubleVR.UNBOUNDED, usys.getVelocity());

      final GridBagHelper gb = new GridBagHelper(this, true);
      gb.addTitle(Intl.intl("Steady State Weather Data"));
      gb.addRowSpace(8);
      gb.addRow(Intl.intl("Ambient Temperature:"), ambientTemp.field, ambientTemp.linkButton);
      gb.addRow(Intl.intl("Absolute Pressure:"), absPressure);
      gb.addRow(Intl.intl("Relative Humidity:"), relativeHumidity, Intl.intl("RH"));
      gb.addRow(Intl.intl("Humidity Ratio:"), humidityRatio, Intl.intl("g(w)/kg (dry)"));
      gb.addRow(Intl.intl("Mass Fraction (H2O):"), massFraction, Intl.intl("kg(w)/kg (air)"));
      gb.addRow(Intl.intl("Wind Speed:"), windSpeed);
      gb.addRow(Intl.intl("Wind Direction:"), windDirection.field, windDirection.linkButton);
      gb.finalizeRows();

      // Derived values are recomputed only when validateData(false, false) passes.
      Runnable updateVals = () -> {
        if( validateData(false, false) ) {
          updateHumidityRatioAndMassFraction();
        }
      };

      // Triggers the recalculation whenever the panel's comm object notifies its observers.
      getComm().addObserver((src, arg) -> updateVals.run());
    }

    private void updateHumidityRatioAndMassFraction() {
      // With more than one temperature there is no single value to use, so the derived fields keep
      // what they last showed.
      if( ambientTemp.getValue().size()>1 ) {
        // when in multi-state mode the value doesn't matter, it's replaced with multiple and we should just bail ...
        return;
      }

      // first calculate the saturated pressure given temperature (the formulas below expect Celsius and Pascal)
      double temp = ambientTemp.getValue().getFirst().get(SI.CELSIUS);

      // calculate saturated vapor pressure
      double C1 = -5674.5359;
      double C2 = 6.3925247;
      double C3 = -0.009677843;
      double C4 = 6.2215701e-7;
      double C5 = 2.0747825e-9;
      double C6 = -9.4840240e-13;
      double C7 = 4.1635019;
      double C8 = -5800.2206;
      double C9 = 1.3914993;
      double C10 = -0.048640239;
      double C11 = 4.1764768e-5;
      double C12 = -1.4452093e-8;
      double C13 = 6.5459673;
      // The fits below take absolute temperature in kelvin, while the range checks use Celsius.
      double absTemp = temp + 273.15;
      // Stays 0 outside -100 °C to below 200 °C, so vapor pressure, humidity ratio and mass
      // fraction all come out 0 there.
      double Pws = 0;

      // Below 0 °C coefficients C1 to C7 give ln(Pws); from 0 °C up to 200 °C coefficients C8 to
      // C13 do.
      if( temp >= -100 && temp < 0 ) {
        double naturalLogOfPws = C1/absTemp + C2 + C3*absTemp + C4*Math.pow(absTemp, 2) +
            C5*Math.pow(absTemp, 3) + C6*Math.pow(absTemp, 4) + C7*Math.log(absTemp);
        Pws = Math.pow(Math.E, naturalLogOfPws);
      } else if( temp >= 0 && temp < 200 ) {
        double naturalLogOfPws = C8/absTemp + C9 + C10*absTemp + C11*Math.pow(absTemp, 2) +
            C12*Math.pow(absTemp, 3) + C13*Math.log(absTemp);
        Pws = Math.pow(Math.E, naturalLogOfPws);
      }

      // calculate vapor pressure
      double rh = relativeHumidity.getValue();
      // rh multiplies the saturation pressure directly, so it is treated as a 0 to 1 fraction.
      double Pw = rh*Pws;

      // calculate humidity ratio
      double pressure = absPressure.getValue().get(SI.PASCAL);
      // Example: Pw = 1000 Pa at a pressure of 101325 Pa gives w = 0.62198*1000/100325 ≈ 0.00620
      // kg water per kg dry air.
      double w = 0.62198*Pw/(pressure - Pw);

      // calculate mass fraction
      double mf = w/(1 + w);
      // display it
      humidityRatio.setValue(w*1000);
      // The ratio is shown times 1000 to match its g/kg label (6.20 in the example), while the
      // mass fraction w/(1+w) ≈ 0.00616 is shown unscaled.
      massFraction.setValue(mf);
    }

    @Override
    public void load(final WeatherProps dm) {
      // Unlike the wind panel, load does not recompute, so the stored humidity ratio and mass
      // fraction appear exactly as saved.
      ambientTemp.setValue(dm.get(WeatherProps.ambientTemp));
      absPressure.setValue(dm.get(WeatherProps.absPressure));
      relativeHumidity.setValue(dm.get(WeatherProps.relativeHumidity));
      humidityRatio.setValue(dm.get(WeatherProps.humidityRatio));
      massFraction.setValue(dm.get(WeatherProps.massFraction));
      windSpeed.setValue(dm.get(WeatherProps.windSpeed));
      windDirection.setValue(dm.get(WeatherProps.windDirection));
    }

    @Override
    public void store(final WeatherProps dm) {
      // The derived humidity values are stored as displayed, so humidityRatio holds the g/kg
      // figure, 1000 times w.
      dm.set(WeatherProps.ambientTemp, ambientTemp.getValue());
      dm.set(WeatherProps.absPressure, absPressure.getValue());
      dm.set(WeatherProps.relativeHumidity, relativeHumidity.getValue());
      dm.set(WeatherProps.humidityRatio, humidityRatio.getValue());
      dm.set(WeatherProps.massFraction, massFraction.getValue());
      dm.set(WeatherProps.windSpeed, windSpeed.getValue());
      dm.set(WeatherProps.windDirection, windDirection.getValue());
    }
  }
}
