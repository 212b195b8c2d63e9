/*
 * Adds every enabled Source/Sink to the project data, linking each to its zone, its element and
 * its multiplier schedule; disabled ones are skipped and get no number.
 */
package evdator.feature.sourcesink;

import java.util.Map;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

public class SourceSinkPrjWriter implements IPrjDataWriter{
	@Override
	public Order getOrder(){
		return Order.AFTER_NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData){
		SourceSinkRoot root = md.getComponentData(SourceSinkFeature.GUID);
		for(SourceSink in : root.flatten(SourceSink.class)){
			if(!in.isEnabled()){
				continue;
			}
			// From the returned pair, the first value is used for ps and the second for mult.
			Pair<Integer, Double> multiplier = PrjUtil.maybeWriteSchedule(prjData, in.get(SourceSink.MULTIPLIER), Unit.ONE);
			PrjData.SourceSink out = new PrjData.SourceSink(in);

			prjData.sourceSinkList.add(out);
			// Numbers are 1-based: ncss is read after the add, so the first enabled Source/Sink
			// gets nr 1 and ncss ends equal to the count written.
			prjData.ncss = prjData.sourceSinkList.size();
			out.nr = prjData.ncss;

			out.pz = prjData.findZone(in.get(SourceSink.ROOM)).nr;
			out.pe = prjData.findSourceSinkElem(in.get(SourceSink.ELEMENT)).nr;
			out.ps = multiplier.v1;
			out.pc = 0;
			out.mult = multiplier.v2;
			out.CC0 = 0.0;
			out.Xmin = 0.0;
			out.Ymin = 0.0;
			out.Hmin = 0.0;
			out.Xmax = 0.0;
			out.Ymax = 0.0;
			out.Hmax = 0.0;
			out.u_XYZ = -1;
			out.vf_type = 0;
			out.vf_node_name = "0";
			out.cfd = 0;
			out.name = "";
		}
	}
}
