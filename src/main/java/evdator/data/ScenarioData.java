/*
 * Builds the scenarios of a model as the Cartesian product of the values of every parameter, and
 * turns one scenario into simulation input. The constructor starts from one empty scenario. Under
 * a read lock, for each parameter of each source in turn, it replaces the list with every existing
 * scenario extended by every value of that parameter. getScenarioCount and getScenario then read
 * the result by index.
 */
package evdator.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.io.contamx.PrjData;

/**
 * The scenarios of a model: every combination of the values of the parameters that may take
 * several, one value of each parameter a scenario.
 */
public class ScenarioData
{
    private final List<Map<TypedProp, Object>> d_scenarios = new ArrayList<>();

    public ScenarioData(EvdatorData md, Collection<IScenarioParameterSrc> srcs)
    {
        // One empty scenario seeds the product, so a model with no parameters has exactly that one
        // scenario.
        d_scenarios.add(new LinkedHashMap<>());
        try (EvdatorData.ReadLock lock = md.lockRead())
        {
            for (IScenarioParameterSrc src : srcs)
            {
                for (TypedProp param : src.getParameters())
                {
                    List<?> values = src.getParameterValues(md, (TypedProp<List<Object>>) param);
                    List<Map<TypedProp, Object>> expanded = new ArrayList<>();
                    for (Map<TypedProp, Object> scenario : d_scenarios)
                    {
                        for (Object value : values)
                        {
                            Map<TypedProp, Object> next = new LinkedHashMap<>(scenario);
                            next.put(param, value);
                            expanded.add(next);
                        }
                    }
                    // A parameter with no values empties the list and leaves zero scenarios. For
                    // example, parameters with 2 and then 3 values give 1×2×3 = 6 scenarios.
                    d_scenarios.clear();
                    d_scenarios.addAll(expanded);
                }
            }
        }
    }

    public int getScenarioCount()
    {
        return d_scenarios.size();
    }

    /** The parameter values of the scenario. */
    public Map<TypedProp, Object> getScenario(int ix)
    {
        return d_scenarios.get(ix);
    }

    /** The simulation input of one scenario, from every writer in the order they ask for. */
    public static PrjData getScenarioPrjData(Collection<IPrjDataWriter> writers, EvdatorApp app, EvdatorData md,
            Map<TypedProp, Object> scenario)
    {
        List<IPrjDataWriter> sorted = new ArrayList<>(writers);
        // Writers run in ascending getOrder inside a read lock, each adding to the same PrjData.
        sorted.sort(Comparator.comparing(IPrjDataWriter::getOrder));
        PrjData prjData = new PrjData();
        try (EvdatorData.ReadLock lock = md.lockRead())
        {
            for (IPrjDataWriter writer : sorted)
                writer.addPrjData(app, md, scenario, prjData);
        }
        return prjData;
    }
}
