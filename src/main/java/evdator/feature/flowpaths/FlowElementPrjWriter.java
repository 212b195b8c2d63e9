/*
 * Turns every flow element of the model's flow-element root into project airflow records in the
 * given PrjData. Each element gets a base AirFlowElem appended to airFlowList and numbered by its
 * position. Then one model-specific record is put into the map for its powerlaw model, keyed by
 * that same number. Values are converted from their stored units to SI before they are written. A
 * model not matched by any branch of the chain gets only the base record.
 */
package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.property.Function1dProp;
import evdator.data.schematics.FloorOptions;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.IFunction1d;
import evdator.feature.comps.IPrjDataWriter;
import evdator.geom.Geometry;
import evdator.io.contamx.PrjData;
import evdator.unitsystem.SIUS;

public class FlowElementPrjWriter implements IPrjDataWriter {
    @Override
    public Order getOrder() {
        return Order.NORMAL;
    }
    
    /**
     * Returns the minimum automatic floor distance in the geometry length unit. It throws a
     * NullPointerException if the model has no floor options.
     */
    public double getLevelHeight(EvdatorData md) {
        FloorOptions floorSort = Objects.requireNonNull(md.floorOptions);
        return floorSort.get(FloorOptions.MIN_AUTO_FLOOR_DIST).get(Geometry.LENGTH_UNIT);
    }
    
    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md,
                           Map<TypedProp, Object> scenario, PrjData prjData) {
        // The root is looked up by the flow-element component GUID. Elements come out of flatten
        // in the order they are numbered below, so reordering them changes every nr and map key.
        FlowElementRoot root = md.getComponentData(FlowElementData.GUID);
        
        for (FlowElement in : root.flatten(FlowElement.class)) {
            PrjData.AirFlowElem out = new PrjData.AirFlowElem(in);
            prjData.airFlowList.add(out);
            // nafe is reset to the list size on each pass, so after the loop it equals the element
            // count. nr is the 1-based position: the third element gets nr 3.
            prjData.nafe = prjData.airFlowList.size();
            out.nr = prjData.nafe;
            out.type = in.getPowerlawModelType();
            out.name = in.getName();
            out.desc = "";
            
            // Exactly one branch runs per element, chosen by reference equality on the
            // POWERLAW_MODEL enum value.
            if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.ORIFICE_AREA) {
                PrjData.AirFlowTypePlrOrf outPlrOrf = new PrjData.AirFlowTypePlrOrf();
                // Keying by nr ties this record to the base element added above; every branch uses
                // the same key.
                prjData.plrOrfMap.put(out.nr, outPlrOrf);
                outPlrOrf.lam = in.getLaminarFlow();
                outPlrOrf.turb = in.getTurbulentFlow();
                // The casts assume the property holds a Double or UnitDouble. A null or
                // differently typed value throws here and stops the whole write.
                outPlrOrf.expt = (Double)in.get(FlowElement.PRESSURE_EXPONENT);
                outPlrOrf.area = ((UnitDouble) in.get(FlowElement.CROSS_SECTIONAL_AREA)).getValue(SI.METER.pow(2));
                // The diameter is not stored on the element; FlowElement.areaToDiameter derives it
                // from the same cross-sectional area used on the previous line.
                outPlrOrf.dia = FlowElement.areaToDiameter(in.get(FlowElement.CROSS_SECTIONAL_AREA)).getValue(SI.METER);
                outPlrOrf.coef = (Double)in.get(FlowElement.DISCHARGE_COEFFICIENT);
                outPlrOrf.Re = (Double)in.get(FlowElement.REYNOLDS_NUMBER);
                
                // The u-prefixed fields are set to 0 in every branch that has them.
                outPlrOrf.uA = 0;
                outPlrOrf.uD = 0;
            }
            else if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.LEAKAGE_AREA) {
                PrjData.AirFlowTypePlrLeakArea outLeakArea = new PrjData.AirFlowTypePlrLeakArea();
                prjData.plrLeakAreaMap.put(out.nr, outLeakArea);
                outLeakArea.lam = in.getLaminarFlow();
                outLeakArea.turb = in.getTurbulentFlow();
                outLeakArea.expt = (Double)in.get(FlowElement.PRESSURE_EXPONENT);
                outLeakArea.coef = (Double)in.get(FlowElement.DISCHARGE_COEFFICIENT);
                // The reference pressure difference is written in pascals.
                outLeakArea.pres = ((UnitDouble) in.get(FlowElement.PRESSURE_DIFFERENCE)).get(SI.PASCAL);
                Unit unitArea1 = SI.METER.pow(2);
                // Each of the three leakage areas is read, whatever LEAKAGE_AREA_TYPE is set. The
                // per-item value is in m², the per-length value in m (area per metre) and the
                // per-area value is dimensionless.
                outLeakArea.area1 = ((UnitDouble) in.get(FlowElement.LEAKAGE_AREA_PER_ITEM)).get(unitArea1);
                Unit unitArea2 = SI.METER;
                outLeakArea.area2 = ((UnitDouble) in.get(FlowElement.LEAKAGE_AREA_PER_LENGTH)).get(unitArea2);
                Unit unitArea3 = Unit.ONE;
                outLeakArea.area3 = ((UnitDouble) in.get(FlowElement.LEAKAGE_AREA_PER_AREA)).get(unitArea3);
    
                outLeakArea.uA1 = 0;
                outLeakArea.uA2 = 0;
                outLeakArea.uA3 = 0;
                outLeakArea.udP = 0;
            }
            else if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.STAIRWELL) {
                PrjData.AirFlowTypePlrStair outPlrStair = new PrjData.AirFlowTypePlrStair();
                prjData.plrStairMap.put(out.nr, outPlrStair);
                outPlrStair.lam = in.getLaminarFlow();
                outPlrStair.turb = in.getTurbulentFlow();
                outPlrStair.expt = (Double)in.get(FlowElement.PRESSURE_EXPONENT);
                // The stair height comes from STAIR_SHAFT_DZ in metres; the shaft branch reads the
                // same property.
                outPlrStair.Ht = ((UnitDouble) in.get(FlowElement.STAIR_SHAFT_DZ)).get(SI.METER);
                outPlrStair.area = ((UnitDouble) in.get(FlowElement.CROSS_SECTIONAL_AREA)).getValue(SI.METER.pow(2));
                // peo is always written as 0 here, not read from the element.
                outPlrStair.peo = 0;
                // The open-treads flag is written as an integer: true becomes 1, false becomes 0.
                outPlrStair.tread = ((Boolean)in.get(FlowElement.STAIR_TREADS_OPEN)) ? 1 : 0;

                outPlrStair.uA = 0;
                outPlrStair.uD = 0;
            }
            else if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.SHAFT) {
                PrjData.AirFlowTypePlrShaft outPlrShaft = new PrjData.AirFlowTypePlrShaft();
                prjData.plrShaftMap.put(out.nr, outPlrShaft);
                outPlrShaft.lam = in.getLaminarFlow();
                outPlrShaft.turb = in.getTurbulentFlow();
                outPlrShaft.expt = (Double)in.get(FlowElement.PRESSURE_EXPONENT);
                outPlrShaft.Ht = ((UnitDouble) in.get(FlowElement.STAIR_SHAFT_DZ)).get(SI.METER);
                outPlrShaft.area = ((UnitDouble) in.get(FlowElement.CROSS_SECTIONAL_AREA)).getValue(SI.METER.pow(2));
                outPlrShaft.perim = ((UnitDouble) in.get(FlowElement.PERIMETER)).getValue(SI.METER);
                outPlrShaft.rough = ((UnitDouble) in.get(FlowElement.ROUGHNESS)).getValue(SI.METER);

                outPlrShaft.uA = 0;
                outPlrShaft.uD = 0;
                outPlrShaft.uP = 0;
                outPlrShaft.uR = 0;
            }
            else if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.SELF_REG_VENT) {
                PrjData.AirFlowTypeSelfRegulatingVent selfRegulatingVent = new PrjData.AirFlowTypeSelfRegulatingVent();
                prjData.selfRegulatingVentMap.put(out.nr, selfRegulatingVent);
                // The maximum flow is a volume rate in m³/s, and the regulating pressure is in Pa.
                selfRegulatingVent.maxFlowRate = ((UnitDouble) in.get(FlowElement.MAX_FLOW_RATE)).getValue(SI.METER.pow(3).divide(SI.SECOND));
                selfRegulatingVent.regulatingPressure = ((UnitDouble) in.get(FlowElement.REGULATING_PRESSURE)).getValue(SI.PASCAL);
                selfRegulatingVent.reverseFlowFraction = ((UnitDouble) in.get(FlowElement.REVERSE_FLOW_FRACTION)).getValue(Unit.ONE);

                selfRegulatingVent.uF = 0;
                selfRegulatingVent.uP = 0;
            }
            else if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.TWOWAY_ONE) {
                PrjData.AirFlowTypeTwoWayOneOpening oneOpeningDoor = new PrjData.AirFlowTypeTwoWayOneOpening();
                prjData.twOneOpMap.put(out.nr, oneOpeningDoor);
                oneOpeningDoor.lam = in.getLaminarFlow();
                oneOpeningDoor.turb = in.getTurbulentFlow();
                // Both two-way branches write a fixed exponent of 0.5 rather than the element's
                // PRESSURE_EXPONENT. This branch also fixes dTmin at 0.01.
                oneOpeningDoor.expt = 0.5;
                oneOpeningDoor.dTmin = 0.01;
                oneOpeningDoor.ht = ((UnitDouble) in.get(FlowElement.DOOR_HEIGHT)).getValue(SI.METER);
                oneOpeningDoor.wd = ((UnitDouble) in.get(FlowElement.DOOR_WIDTH)).getValue(SI.METER);
                oneOpeningDoor.cd = (Double)in.get(FlowElement.DISCHARGE_COEFFICIENT);

                oneOpeningDoor.u_T = 0;
                oneOpeningDoor.u_H = 0;
                oneOpeningDoor.u_W = 0;
            }
            else if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.TWOWAY_TWO) {
                PrjData.AirFlowTypeTwoWayTwoOpening twoOpeningDoor = new PrjData.AirFlowTypeTwoWayTwoOpening();
                prjData.twTwoOpMap.put(out.nr, twoOpeningDoor);
                twoOpeningDoor.lam = in.getLaminarFlow();
                twoOpeningDoor.turb = in.getTurbulentFlow();
                twoOpeningDoor.expt = 0.5;
                // dH is two-ninths of the door height in metres, computed in double arithmetic.
                // For example, a 2.25 m door gives 2.25 * 2 / 9 = 0.5 m.
                twoOpeningDoor.dH = ((UnitDouble) in.get(FlowElement.DOOR_HEIGHT)).getValue(SI.METER) * 2/ 9 ;
                twoOpeningDoor.ht = ((UnitDouble) in.get(FlowElement.DOOR_HEIGHT)).getValue(SI.METER);
                twoOpeningDoor.wd = ((UnitDouble) in.get(FlowElement.DOOR_WIDTH)).getValue(SI.METER);
                twoOpeningDoor.cd = (Double)in.get(FlowElement.DISCHARGE_COEFFICIENT);

                twoOpeningDoor.u_H = 0;
                twoOpeningDoor.u_W = 0;
            }
            else if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.CONSTANT_MASS_FLOW_FAN) {
                PrjData.AirFlowTypeConstantMassFlowFan constantMassFlowFan = new PrjData.AirFlowTypeConstantMassFlowFan();
                prjData.constantMassFlowFanMap.put(out.nr, constantMassFlowFan);
                // This fan's rate is a mass flow in kg/s, unlike the constant-volume fan below,
                // which uses m³/s.
                constantMassFlowFan.maxFlowRate = ((UnitDouble) in.get(FlowElement.CONSTANT_FAN_MAX_FLOW_RATE)).getValue(SI.KILOGRAM.divide(SI.SECOND));

                constantMassFlowFan.uF = 0;
            }
            else if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.CONSTANT_VOLUME_FLOW_FAN) {
                PrjData.AirFlowTypeConstantVolumeFlowFan constantVolumeFlowFan = new PrjData.AirFlowTypeConstantVolumeFlowFan();
                prjData.constantVolumeFlowFanMap.put(out.nr, constantVolumeFlowFan);
                constantVolumeFlowFan.maxFlowRate = ((UnitDouble) in.get(FlowElement.CONSTANT_FAN_VOLUME_FLOW_RATE)).getValue(SI.METER.pow(3).divide(SI.SECOND));

                constantVolumeFlowFan.uF = 0;
            }
            else if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.PERFORMANCE_CURVE) {
                PrjData.AirFlowTypePerformanceCurve fanCurve = new PrjData.AirFlowTypePerformanceCurve();
                prjData.performanceCurveMap.put(out.nr, fanCurve);
                fanCurve.lam = in.getLaminarFlow();
                fanCurve.turb = in.getTurbulentFlow();
                fanCurve.expt = (Double)in.get(FlowElement.PRESSURE_EXPONENT);
                fanCurve.cutOffRatio = (Double)in.get(FlowElement.PERFORMANCE_CURVE_CUTOFF_RATIO);
                Function1dProp prop = FlowElement.PERFORMANCE_CURVE;
                // The stored curve is converted to its piecewise form so that its entered points
                // can be read. Those points feed both the cubic fit and the raw point list below.
                APiecewiseFunction1d func = ((IFunction1d) in.get(prop)).toPiecewise(Unit.ONE);
                // Fit a cubic fan curve to the entered points
                CubicFanPerformanceCurveUtil.CurveData fanPerfCurve = CubicFanPerformanceCurveUtil.getCurveData(
                        func.getInput(),
                        SI.KILOGRAM.divide(SI.SECOND),
                        SI.PASCAL);
                // The fit treats the points as mass flow in kg/s against pressure in Pa. Its
                // coefficients and free-delivery flow are copied unchanged.
                fanCurve.coefficients = fanPerfCurve.coefficients;
                fanCurve.freeDeliveryFlow = fanPerfCurve.freeDeliveryFlow;
                // The first fitted coefficient doubles as the shut-off pressure, so the
                // coefficient array must be non-empty.
                fanCurve.shutOffPressure = fanCurve.coefficients[0];
                fanCurve.area = ((UnitDouble) in.get(FlowElement.PERFORMANCE_CURVE_ORIFICE_AREA)).getValue(SI.METER.pow(2));

                fanCurve.uA = 0;
                // npts equals the number of pairs added by the loop that follows, since both come
                // from the same input array.
                fanCurve.npts = func.getInput().length;
                fanCurve.points = new ArrayList<>();
                // The raw points are converted to the SI units of the property's own x and y unit
                // types. These need not be the kg/s and Pa used for the fit.
                Unit x_unit = SIUS.unit(prop.x.unitType);
                Unit y_unit = SIUS.unit(prop.y.unitType);
                for (APiecewiseFunction1d.Entry e : func.getInput()) {
                    fanCurve.points.add(new Pair<>(
                            e.x.getValue(x_unit),
                            e.y.getValue(y_unit)));
                }
            }
            else if (in.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.Q_V_P) {
                PrjData.AirFlowTypeQvP qvp = new PrjData.AirFlowTypeQvP();
                prjData.qvpMap.put(out.nr, qvp);
                Function1dProp prop = FlowElement.Q_V_P_CURVE;
                APiecewiseFunction1d func = ((IFunction1d) in.get(prop)).toPiecewise(Unit.ONE);
                // As with the fan curve, npts and the points list are both filled from the same
                // piecewise input, so they always agree.
                qvp.npts = func.getInput().length;
                qvp.u_x = 0;
                qvp.u_y = 0;
                qvp.points = new ArrayList<>();
                // The x and y units are resolved from the Q_V_P_CURVE property definition, and
                // each entry is written as an (x, y) pair in those SI units.
                Unit xu = SIUS.unit(prop.x.unitType);
                Unit yu = SIUS.unit(prop.y.unitType);
                for (APiecewiseFunction1d.Entry entry : func.getInput()) {
                    qvp.points.add(new Pair(entry.x.getValue(xu), entry.y.getValue(yu)));
                }
            }
        }
    }
}
