/*
 * Folds property data across a collection of hierarchy objects, as Composite does for its direct
 * children. getSupportedProps merges each object's supported property set, by intersection or by
 * union depending on the mode. setValue pushes one value to every object. getValue reduces the
 * per-object values to a single PropValue that is either one shared value, non-uniform or
 * unsupported. Nothing is cached here, so each call queries every object again.
 */
package evdator.data;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/**
 * @see Composite
 */
public class CompositePropertyUtil
{
    /** Get property types supported by children in the given mode. See {@link IMerlinObj.SupportMode}.
     */
    public static Set<TypedProp<?>> getSupportedProps(IMerlinObj.SupportMode mode, Collection<? extends IMerlinObj> objs)
    {
        switch (mode)
        {
            // The result is what all non-empty members support, plus the local properties of every
            // composite member. Example: a group G with local {name} and leaves with {x,y} and
            // {y,z} gives {y,name}.
            case INTERSECTION:
            {
                if (objs.isEmpty())
                    return Collections.emptySet();
                
                final Set<TypedProp<?>> groupTypes = new LinkedHashSet<>();
                for (IMerlinObj group : theUtil.filter(objs, IMerlinObj.class, IMerlinObj::isComposite))
                {
                    groupTypes.addAll(group.getSupportedProps(IMerlinObj.SupportMode.LOCAL_ONLY));
                }
                
                //retrieve root types
                Set<TypedProp<?>> types = null;
                for (IMerlinObj obj : objs)
                {
                    // An empty group contributes nothing to the intersection, so it cannot shrink
                    // the result to empty.
                    if (obj.isComposite() && obj.getChildren().isEmpty())
                        continue; //skip groups with no member objects
                        
                    if (types == null)
                        types = new LinkedHashSet<>(obj.getSupportedProps(mode));
                    else types.retainAll(obj.getSupportedProps(mode));
                    
                    // Once nothing is shared, the remaining members cannot add anything back, so
                    // the loop stops early with only the groups' local types.
                    if (types.isEmpty())
                        return groupTypes;
                }
                // When every member is an empty group, no intersection was started, and only the
                // group types are returned.
                if (types == null)
                    return groupTypes;
                types.addAll(groupTypes);
                return types;
            }
            // UNION and LOCAL_ONLY both reach this branch, collecting every property any member
            // reports for the same mode.
            default:
            {
                final Set<TypedProp<?>> types = new LinkedHashSet<>();
                for (IMerlinObj member : objs)
                    types.addAll(member.getSupportedProps(mode));
                return types;
            }
        }
    }
    
    public static <T> void setValue(TypedProp<T> property, T value, Collection<? extends IMerlinObj> objs)
    {
        for (IMerlinObj member : objs)
        {
            member.set(property, value);
        }
    }
    
    public static <T> PropValue<T> getValue(TypedProp<T> property, Collection<? extends IMerlinObj> objs)
    {
        // An empty collection is reported as unsupported, not as an empty value.
        if (objs.isEmpty())
            return PropValue.unsupported();
        
        PropValue<T> val = PropValue.unsupported();
        for (IMerlinObj obj : objs)
        {
            final PropValue<T> val2 = obj.getWithDetails(property);
            // One non-uniform member makes the whole result non-uniform, and the remaining members
            // are not queried.
            if (val2.isNonUniform())
                return PropValue.nonUniform();
            else if (!val2.isUnsupported()) //unsupported values are skipped
            {
                // The first supported value becomes the reference value. Later ones must match it
                // under Objects.equals, so two nulls count as equal. Example: 3, unsupported, 3
                // gives 3, while 3 and 4 give non-uniform.
                if (val.isUnsupported())
                    val = val2;
                else if (!Objects.equals(val.get(), val2.get()))
                    return PropValue.nonUniform();
            }
        }
        return val;
    }
}
