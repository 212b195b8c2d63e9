/*
 * Produces status text for a group of objects: implementers fill a map keyed by NAME, RESULTS or
 * other keys, and the static helpers format property values that all the objects support.
 */
package evdator.feature.comps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;

public interface ItemStatusInfoProvider {
    /**
     * These are plain objects, so they match as map keys only by identity.
     */
    Object NAME = new Object();
    Object RESULTS = new Object();

    Map<Object, String> getInfo(EvdatorData vd, Collection<IMerlinObj> obj);

    /**
     * Print multiple properties (applicable to all objects, with uniform values).
     */
    static String getMulti(List<DisplayProp<?>> props, Collection<IMerlinObj> objs) {
        // This is a set of typed props.
        Set<TypedProp<?>> supportedByAllObjs = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION, objs);

        // Keeps a property only if every object supports it and all objects hold the same value,
        // then joins the parts. With two such properties this gives "A: 1; B: 2", and an empty
        // string when none qualify.
        return props.stream()
                .filter(prop -> supportedByAllObjs.contains(prop))
                .map(prop -> new Pair<>(prop, CompositePropertyUtil.getValue(prop, objs)))
                .filter(pair -> pair.v2.isUniform())
                .map(pair -> {
                    String dispName = pair.v1.getDisplayName();
                    String dispValue = pair.v1.formatValueLostType(pair.v2.get());

                    return String.format("%s: %s", dispName, dispValue);
                })
            .collect(Collectors.joining("; "));
    }

    static String getPropValue(DisplayProp<?> prop, Collection<IMerlinObj> objs) {
        Set<TypedProp<?>> supported = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION, objs);

        if (!supported.contains(prop)) {
            return "";
        }

        PropValue<?> value = CompositePropertyUtil.getValue(prop, objs);

        // An empty string is returned both for unsupported properties and for absent values.
        if (value.isPresent()) {
            return prop.formatValueLostType(value.get());
        }

        return "";
    }
}
