package evdator.feature.comps;

import java.util.Collection;
import java.util.List;

import thunderheadeng.util.TypedProp;

import evdator.data.EvdatorData;

/**
 * A feature component whose parameters may take several values, one scenario each.
 */
public interface IScenarioParameterSrc
{
    /**
     * The props that vary between scenarios, each a TypedProp of a list.
     */
    Collection<TypedProp> getParameters();

    <T> List<T> getParameterValues(EvdatorData vd, TypedProp<List<T>> param);
}
