/*
 * Converts every FlowPath in the flow-path tree into a PrjData.AirFlowPath record and appends it
 * to the project data. Zones, flow element, wind profile, level and schedule are stored as record
 * numbers already held in PrjData. The zone and level lookups dereference their results directly,
 * and the writer reports Order.AFTER_NORMAL. For each path it multiplies the schedule value by the
 * element-dependent multiplier, and it fills the wind fields only for exterior paths.
 */
package evdator.feature.flowpaths;

import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.weather.WeatherFeature;
import evdator.feature.weather.WeatherProps;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

public class FlowPathPrjWriter implements IPrjDataWriter {
	@Override
	public Order getOrder() {return Order.AFTER_NORMAL;}
	
	/**
	 * The ambient side maps to -1 instead of a zone record. Any other room must already have a
	 * zone in data, because the result of findZone is dereferenced without a check.
	 */
	private int getZoneIndex(PrjData data, ISchematicRoom room) {
		if(room.equals(FlowPath.AMBIENT_ZONE))
			return -1;
		
		PrjData.Zone zone = data.findZone(room);
		return zone.nr;
	}
	
	/**
	 * For leakage-area power-law elements, the stored multiplier is read as dimensionless, metres
	 * or square metres, depending on the leakage area type. Every other model reads it as
	 * dimensionless.
	 */
	private double getMultiplier(FlowElement elem, UnitDouble multiplier) {
		if(elem.get(FlowElement.POWERLAW_MODEL) == FlowElement.PowerlawModel.LEAKAGE_AREA) {
			FlowElement.LeakageAreaType laType = elem.get(FlowElement.LEAKAGE_AREA_TYPE);
			FlowElement.LeakageAreaTypeInfo laTypeInfo = new FlowElement.LeakageAreaTypeInfo(laType);
			// we saved the value as (crack length) or (crack height) or (crack length * width)
			return laTypeInfo.<Double> get(() -> multiplier.get(Unit.ONE), () -> multiplier.get(SI.METER), () -> multiplier.get(SI.METER.pow(2)));
		}
		else {
			return multiplier.get(Unit.ONE);
		}
	}
	
	/**
	 * A path with no flow element gets -1.
	 */
	private int getFlowElementIndex(PrjData data, FlowElement flowElem) {
		if(flowElem != null) {
			return data.findAirFlowElem(flowElem).nr;
		}
		else {
			return -1;
		}
	}
	
	/** calculate wind speed modifier */
	private double getWindSpeedModifier(EvdatorData md) {
		WeatherProps weather = md.getComponentData(WeatherFeature.GUID);
		
		// Computed as localTerrainConst² × (roofWallHeight in m / 10)^(2 × velocityProfileExpo).
		// For example, a constant of 1, a height of 20 m and an exponent of 0.5 give 1 × 2¹ = 2.
		double newmod = Math.pow( weather.get(WeatherProps.localTerrainConst), 2 ) * 
				Math.pow( weather.get(WeatherProps.roofWallHeight).getValue(SI.METER) / 10,
				2.0 * weather.get(WeatherProps.velocityProfileExpo) );
		
		return newmod;
	}
	
	/**
	 * Only bit 1 (exterior) is ever set here.
	 */
	public static int getInferredFlags(FlowPath fp) {
		int flags = 0;
		
		if(fp.isExterior()) {
			// exterior path bit
			flags |= 1;
		}
		
		return flags;
	}
	
	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		FlowPathRoot root = md.getComponentData(FlowPathsFeature.GUID);
		for(FlowPath in : root.flatten(FlowPath.class)) {
			// The schedule is written before the record. v1 is the schedule index and v2 is the
			// value factor used for mult.
			Pair<Integer, Double> multiplierSchedule = PrjUtil.maybeWriteSchedule(prjData, in.get(FlowPath.SCHEDULE_MULTIPLIER), Unit.ONE);
			
			PrjData.AirFlowPath out = new PrjData.AirFlowPath(in);
			
			// Adding the record first keeps npath equal to the list size and makes record numbers
			// 1-based: the first path gets nr 1.
			prjData.airFlowPathList.add(out);
			prjData.npath = prjData.airFlowPathList.size();
			out.nr = prjData.npath;
			out.vntsDesc = in.getName();
			out.flags = getInferredFlags(in);
			
			Pair<ISchematicRoom, ISchematicRoom> zones = in.getZonesByDirection();
			out.pzn = getZoneIndex(prjData, zones.v1);
			out.pzm = getZoneIndex(prjData, zones.v2);
			
			out.pe = getFlowElementIndex(prjData, in.get(FlowPath.FLOW_ELEMENT));
			
			// A value of 0 means no wind profile. It stays 0 for constant pressure, or when the
			// profile is missing or has no record.
			int ixWindPress = 0;
			if(!in.get(FlowPath.CONSTANT_WIND_PRESSURE)) {
				Object windPressProfRefObj = in.get(FlowPath.WIND_PROFILE);
				if(windPressProfRefObj != null) {
					PrjData.WindProfile windProfRec = prjData.findWindProfile(windPressProfRefObj);
					if(windProfRec != null) {
						ixWindPress = windProfRec.nr;
					}
				}

				// Reached only for variable pressure when no profile record resolved, so pw is
				// written as 0.
				if(ixWindPress == 0) {
					System.err.printf("[%s] \"%s\" invalid wind profile [%s] for variable pressure, using constant wind pressure%n",
							getClass().getSimpleName(), in.getName(), in.get(FlowPath.WIND_PROFILE));
				}
			}
			
			out.pw = ixWindPress;
			out.ps = multiplierSchedule.v1;
			
			// lookup elevation record
			out.pld = prjData.findLevel(in.getLevel()).nr;
			
			out.relHt = in.getRelativeElevation().getValue(SI.METER);

			// For example, a schedule value of 0.5 and a leakage crack length of 3 m give mult
			// 1.5.
			out.mult = multiplierSchedule.v2 * getMultiplier(in.getFlowElement(), in.getMultiplier());
			
			boolean exterior = FlowPath.isExterior(zones);
			out.wPset = exterior ? in.<UnitDouble> get(FlowPath.WIND_PRESSURE).getValue(SI.PASCAL) : 0;
			// Interior paths get zero pressure, a zero modifier and azimuth -1. The modifier is
			// also zero when no wind profile index resolved.
			out.wPmod = exterior && out.pw != 0 ? getWindSpeedModifier(md) : 0;
			out.wazm = exterior ? in.getWallAzimuth().getValue(NonSI.DEGREE_ANGLE) : -1.0;
			
			// sensitivities
			out.u_Ht = 0;
			out.u_XY = 0;
			out.u_dp = 0;
			out.u_F = 0;
		}
	}
}
