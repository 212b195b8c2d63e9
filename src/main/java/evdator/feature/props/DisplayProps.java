/*
 * Fluent builders for DisplayProp, plus static build overloads that fill in the type, default
 * value, name and description. Each attr method stores one setting and returns the builder, so
 * calls can be chained before attrToProp creates the property. The overloads for boxed primitives,
 * String and UnitDouble pick the value class and, for String and UnitDouble, preset an editor or a
 * formatter.
 */
package evdator.feature.props;

import java.util.function.Function;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.StringFormat;
import thunderheadeng.gui.value.ValueFieldEditor;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

import evdator.unitsystem.MerlinUnitType;

public class DisplayProps {
    /**
     * The self-referential BuilderT parameter lets each attr method return the concrete builder
     * type, so chained calls keep subclass methods visible.
     */
    public static class TBuilder<T, PropT extends DisplayProp<T>, BuilderT extends TBuilder<T, PropT, BuilderT>>
            extends TypedProps.TBuilder<T, PropT, TBuilder<T, PropT, BuilderT>> {
        protected String groupName;
        protected String name;
        protected String desc;
        protected IDisplayProp.ValEditorSupplier<T> valEditorSupplier;
        protected IDisplayProp.ComparisonEditorSupplier<T> comparisonEditorSupplier;
        /**
         * Defaults to the shared format rule, so a built property has a non-null formatter unless
         * attrFormatValue(null) is called.
         */
        protected Function<T, String> formatValue = IDisplayProp::format;

        /**
         * Must run before attrToProp, because key, type and default value are set only here via
         * the parent init.
         */
        protected BuilderT init(Object key, Class<T> type, T defVal, String name, String desc) {
            super.init(key, type, defVal);
            this.name = name;
            this.desc = desc;

            return (BuilderT) this;
        }

        public BuilderT attrGroupName(String name) {
            groupName = name;
            return (BuilderT) this;
        }

        public BuilderT attrFormatValue(Function<T, String> format) {
            formatValue = format;
            return (BuilderT) this;
        }

        public BuilderT attrValEditor(IDisplayProp.ValEditorSupplier<T> valEditor) {
            valEditorSupplier = valEditor;
            return (BuilderT) this;
        }

        public BuilderT attrComparisonEditor(IDisplayProp.ComparisonEditorSupplier<T> comparisonEditor) {
            comparisonEditorSupplier = comparisonEditor;
            return (BuilderT) this;
        }

        /**
         * Always creates a DisplayProp<T> and casts it to PropT. Group name and editor suppliers
         * stay null unless their attr methods were called.
         */
        @Override
        public PropT attrToProp() {
            return (PropT)new DisplayProp<T>(key, groupName, name, desc, type, defVal,
                valEditorSupplier, comparisonEditorSupplier, formatValue, markers);
        }
    }

    /**
     * Closes the recursive generic so callers can write Builder<T> without naming BuilderT.
     */
    public static class Builder<T> extends TBuilder<T, DisplayProp<T>, Builder<T>> {}

    public static <T> Builder<T> build(Object key, Class<T> type, T defVal, String name, String desc) {
        Builder<T> builder = new Builder<T>();
        builder.init(key, type, defVal, name, desc);
        return builder;
    }

    /**
     * Takes a raw Class so generic types such as List<String> can be passed; the cast to Class<T>
     * is unchecked.
     */
    public static <T> Builder<T> buildGeneric(Object key, Class type, T defVal, String name, String desc) {
        return DisplayProps.build(key, (Class<T>)type, defVal, name, desc);
    }

    /**
     * The primitive default value is boxed, for example 2.5 becomes a Double and the class is
     * Double.class.
     */
    public static Builder<Double> build(Object key, double defVal, String name, String desc) {
        return DisplayProps.build(key, Double.class, defVal, name, desc);
    }

    public static Builder<Float> build(Object key, float defVal, String name, String desc) {
        return DisplayProps.build(key, Float.class, defVal, name, desc);
    }

    public static Builder<Integer> build(Object key, int defVal, String name, String desc) {
        return DisplayProps.build(key, Integer.class, defVal, name, desc);
    }

    public static Builder<Long> build(Object key, long defVal, String name, String desc) {
        return DisplayProps.build(key, Long.class, defVal, name, desc);
    }

    public static Builder<Short> build(Object key, short defVal, String name, String desc) {
        return DisplayProps.build(key, Short.class, defVal, name, desc);
    }

    public static Builder<Byte> build(Object key, byte defVal, String name, String desc) {
        return DisplayProps.build(key, Byte.class, defVal, name, desc);
    }

    public static Builder<Character> build(Object key, char defVal, String name, String desc) {
        return DisplayProps.build(key, Character.class, defVal, name, desc);
    }

    public static Builder<Boolean> build(Object key, boolean defVal, String name, String desc) {
        return DisplayProps.build(key, Boolean.class, defVal, name, desc);
    }

    /**
     * Presets a text field editor seeded with defVal; the supplier ignores both md and inline.
     */
    public static Builder<String> build(Object key, String defVal, String name, String desc) {
        return DisplayProps.build(key, String.class, defVal, name, desc)
            .attrValEditor((md, inline) -> new ValueFieldEditor<String>(String.class, new ValueField(new StringFormat(), defVal)));
    }

    /**
     * usrc.getUnit() is read each time a value is formatted, not once here, so a unit change in
     * usrc shows up in later output.
     */
    public static Builder<UnitDouble> build(Object key, UnitDouble defVal, String name, String desc, IUnitSrc usrc) {
        Builder<UnitDouble> builder = DisplayProps.build(key, UnitDouble.class, defVal, name, desc)
            .attrFormatValue(ud -> Global.format(ud, usrc.getUnit()));
        return builder;
    }

    /**
     * Wraps the numeric unit type in a MerlinUnitType and uses it as the unit source for the
     * overload above.
     */
    public static Builder<UnitDouble> build(Object key, UnitDouble defVal, String name, String desc, int unitType) {
        return build(key, defVal, name, desc, new MerlinUnitType(unitType));
    }
}
