package evdator.data.property;

import java.awt.Component;
import java.util.Collections;
import java.util.function.Function;
import java.util.function.Predicate;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.data.value.IFunction1d;

/**
 * A property whose value is a function of one variable, such as a fan curve or a wind profile,
 * with what its editors need: the two variables, the texts, the bounds and the functions the user
 * may load.
 */
public class Function1dProp extends TypedProp<IFunction1d>
{
    /** One axis of the function. */
    public static class Var
    {
        /** Name of the variable, shown as the column and axis title. */
        public final String desc;
        /** Unit type of the values, see {@link evdator.unitsystem.UnitSystem}. */
        public final int unitType;
        /** Accepts the valid values. */
        public final Predicate<UnitDouble> filter;

        public Var(String desc, int unitType, Predicate<UnitDouble> filter)
        {
            // desc names the column and axis shown to the user.
            this.desc = desc;
            // The unit type decides how values of this axis are converted and shown.
            this.unitType = unitType;
            // The filter decides which values the editors accept for this axis.
            this.filter = filter;
        }
    }

    /** A function the user can load in place of the current one. */
    public static class PredefFunction
    {
        public final String desc;
        /** Text of the button that loads it. */
        public final String longDesc;
        /** Gives the function, or null if the user cancels; the component is the parent of any dialog. */
        public final Function<Component, IFunction1d> func;

        public PredefFunction(String desc, String longDesc, Function<Component, IFunction1d> func)
        {
            this.desc = desc;
            this.longDesc = longDesc;
            this.func = func;
        }
    }

    public final String desc;
    public final String longDesc;
    public final String displayName;
    public final Var x;
    public final Var y;
    /** Minimum x and y, then maximum x and y, or null. */
    public final UnitDouble[] bounds;
    public final PredefFunction[] predef;

    public Function1dProp(String key, IFunction1d defVal, String desc, String longDesc, String displayName,
            Var x, Var y)
    {
        // No bounds, and no functions to load: predef is an empty array, not null.
        this(key, defVal, desc, longDesc, displayName, x, y, null);
    }

    public Function1dProp(String key, IFunction1d defVal, String desc, String longDesc, String displayName,
            Var x, Var y, UnitDouble[] bounds, PredefFunction... predef)
    {
        // The value type is fixed to IFunction1d.
        super(key, IFunction1d.class, defVal, Collections.emptySet());
        this.desc = desc;
        this.longDesc = longDesc;
        this.displayName = displayName;
        this.x = x;
        this.y = y;
        // The bounds array is kept as given, not copied; when present it is expected to hold
        // minimum x, minimum y, maximum x, maximum y.
        this.bounds = bounds;
        // predef is null only if a caller passes null explicitly.
        this.predef = predef;
    }
}
