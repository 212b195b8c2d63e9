/*
 * Copies every wind profile into the project data, including profiles nested in groups, since the
 * root is flattened. The order is `BEFORE_NORMAL`. For each profile it creates a
 * `PrjData.WindProfile` and sets its number, line type, name and description. It then fills the
 * degree and coefficient lists from the profile's function, converted to piecewise form.
 */
package evdator.feature.windprofiles;

import java.util.Map;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.value.APiecewiseFunction1d;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

public class WindProfilePrjDataWriter implements IPrjDataWriter
{
    @Override
    public Order getOrder() {
        return Order.BEFORE_NORMAL;
    }

    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
        final WindProfileRoot root = md.getComponentData(WindProfileFeature.GUID);
        for( WindProfile in: root.flatten(WindProfile.class)) {
            final PrjData.WindProfile out = new PrjData.WindProfile(in);
            prjData.windProfileList.add(out);
            // Both values equal the list size just after the add. The first profile gets `nr` 1
            // and the second 2, and `nwpf` ends at the total count.
            prjData.nwpf =              prjData.windProfileList.size();
            out.nr =                    prjData.windProfileList.size();
            // `GRAPH_TYPE` is cast to `CurveType` and mapped to its `prjLineType`.
            out.graphLineType =         ((WindProfile.CurveType)in.get(WindProfile.GRAPH_TYPE)).prjLineType;
            out.name =                  in.getName();
            out.description =           in.get(WindProfile.DESC);

            // `npts` equals the number of piecewise entries. Each entry adds its x to `degrees`
            // and its y to `coefficient`, both read with `Unit.ONE`, so each list gains `npts`
            // values per profile.
            final APiecewiseFunction1d func = in.get(WindProfile.FUNC).toPiecewise(Unit.ONE);
            out.npts = func.getInput().length;
            for( APiecewiseFunction1d.Entry entry: func.getInput() ) {
                out.degrees.add(       entry.x.getValue(Unit.ONE));
                out.coefficient.add(   entry.y.getValue(Unit.ONE));
            }
        }
    }
}
