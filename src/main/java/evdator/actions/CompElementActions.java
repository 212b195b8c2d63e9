package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;

import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Helpers for getting and setting properties on groups of objects.
 */
public class CompElementActions
{
    /**
     * Logic for getting/setting a property on a given object.
     *
     * @param <ObjT>
     *            type of the object
     * @param <PropT>
     *            type of the property itself
     */
    public static interface IObjectProp<ObjT, PropT>
    {
        /** Set a property on a group of objects. */
        public void set(EvdatorData md, Collection<? extends ObjT> objs, PropT newVal);

        /** Get a property on a group of objects. */
        public PropValue<PropT> get(EvdatorData md, Collection<? extends ObjT> objs);
    }

    /**
     * Generic property handler that uses the default get/set methods.
     *
     * @param <ObjT>
     *            type of the object
     * @param <PropT>
     *            type of the property itself
     */
    public static class DefProp<ObjT extends IMerlinObj, PropT> implements IObjectProp<ObjT, PropT>
    {
        private final TypedProp<PropT> d_prop;

        public DefProp(TypedProp<PropT> prop)
        {
            d_prop = prop;
        }

        public TypedProp<PropT> getProp()
        {
            return d_prop;
        }

        /** Store the given state for the current property. */
        protected void saveState(EvdatorData md, TypedProp<PropT> prop, Collection<? extends ObjT> objs, PropT newVal)
        {
            // Undo entries go on the objects that actually hold the value, so a composite that
            // doesn't define the property locally records its descendants instead. The saved value
            // is always that of d_prop, not the prop argument's.
            List<IMerlinObj> modObjs = flattenToLocallyDefined(d_prop, objs);
            modObjs.forEach(obj -> obj.insertUndoEntry_propRestore(prop));
        }

        /** Set the value of the property for one object. */
        protected void set(EvdatorData md, TypedProp<PropT> prop, ObjT obj, PropT newVal)
        {
            // Writes d_prop, not the prop argument. Subclasses that override this and use prop get
            // whatever saveState was passed.
            obj.set(d_prop, newVal);
        }

        /** Get the value of the property for one object. */
        protected PropValue<PropT> get(EvdatorData md, TypedProp<PropT> prop, ObjT obj)
        {
            return obj.getWithDetails(d_prop);
        }

        /**
         * Equality used when merging values from several objects in get. Subclasses can relax it,
         * for example to compare with a tolerance.
         */
        protected boolean equal(EvdatorData md, PropT obj1, PropT obj2)
        {
            return Objects.equals(obj1, obj2);
        }

        @Override
        public void set(EvdatorData md, Collection<? extends ObjT> objs, PropT newVal)
        {
            // The restore entries must be recorded before any value changes, or undo would capture
            // the new value instead of the old one.
            saveState(md, d_prop, objs, newVal);
            for (ObjT obj : objs)
                set(md, d_prop, obj, newVal);
        }

        @Override
        public PropValue<PropT> get(EvdatorData md, Collection<? extends ObjT> objs)
        {
            BiPredicate<? super PropT, ? super PropT> compare = (v1, v2) -> equal(md, v1, v2);
            // Each object is read on its own, and the results are merged by getValue using this
            // handler's equal.
            return getValue(md, objs, obj -> get(md, d_prop, obj), compare);
        }
    }

    /**
     * Handler for a base property that maps the properties from one type to another.
     *
     * @param <ObjT>
     *            type of the object
     * @param <PropT>
     *            type of the property itself
     * @param <BaseT>
     *            type of the base property
     */
    public static class MappedProp<ObjT extends IMerlinObj, PropT, BaseT> implements IObjectProp<ObjT, PropT>
    {
        /** Handler for the base property. */
        public final IObjectProp<ObjT, BaseT> wrappedProp;

        /** Map the base property to the current property (for get). */
        public final BiFunction<? super ObjT, ? super BaseT, ? extends PropT> fromBase;
        /** Map the current property to the base property (for set). */
        public final BiFunction<? super ObjT, ? super PropT, ? extends BaseT> toBase;

        public MappedProp(IObjectProp<ObjT, BaseT> prop, BiFunction<? super ObjT, ? super BaseT, ? extends PropT> fromBase,
                BiFunction<? super ObjT, ? super PropT, ? extends BaseT> toBase)
        {
            wrappedProp = prop;
            this.fromBase = fromBase;
            this.toBase = toBase;
        }

        @Override
        public void set(EvdatorData md, Collection<? extends ObjT> objs, PropT newVal)
        {
            // Group the changes to all objects into a single undo block
            Undo.begin(Intl.intl("Set Property"));
            for (ObjT obj : objs)
            {
                // The mapping is applied per object because toBase may depend on the object, so
                // each object can receive a different base value.
                BaseT wrapped = toBase.apply(obj, newVal);
                // One object at a time, so every base value matches its own object. The enclosing
                // undo block makes all the per-object sets undo as one step.
                wrappedProp.set(md, List.of(obj), wrapped);
            }
            Undo.end(md);
        }

        @Override
        public PropValue<PropT> get(EvdatorData md, Collection<? extends ObjT> objs)
        {
            // Mapped values are compared with Objects.equals, not the wrapped handler's equal.
            BiPredicate<? super PropT, ? super PropT> compare = (v1, v2) -> Objects.equals(v1, v2);
            return getValue(md, objs, obj -> {
                PropValue<BaseT> val = wrappedProp.get(md, List.of(obj));
                // An empty base value (unsupported or non-uniform) is passed through unchanged in
                // kind, without calling fromBase on a missing value.
                if (val.isEmpty())
                    return val.map(null);
                return PropValue.of(fromBase.apply(obj, val.get()));
            }, compare);
        }
    }

    /**
     * Set properties on a group of objects.
     *
     * @param <T>
     *            type of property
     * @param prop
     *            property to set
     * @param objs
     *            objects to modify
     * @param newVal
     *            new value of the property
     */
    public static <T> void setProperty(TypedProp<T> prop, Collection<? extends IMerlinObj> objs, T newVal)
    {
        // The data instance is taken from the objects themselves, so every object passed here is
        // expected to belong to the same domain.
        EvdatorData md = Composite.getDomain(objs);
        new DefProp<>(prop).set(md, objs, newVal);
    }

    /**
     * Get a list of all objects that define the property locally and need the current value stored for undo/redo.
     * Descendants will not be included if the property is locally-defined.
     *
     * @param prop
     *            property to copy values for
     * @param objs
     *            objects to examine - they do not need to support the property.
     * @return list of objects that need a copy
     */
    public static List<IMerlinObj> flattenToLocallyDefined(TypedProp<?> prop, Collection<? extends IMerlinObj> objs)
    {
        List<IMerlinObj> modObjs = new ArrayList<>();
        flattenToLocallyDefined(prop, objs, modObjs);
        return modObjs;
    }

    private static void flattenToLocallyDefined(TypedProp<?> prop, Collection<? extends IMerlinObj> objs, List<IMerlinObj> result)
    {
        for (IMerlinObj obj : objs)
        {
            // Recursion stops at the first object that defines the property locally, so its
            // descendants are never added even if they also define it. A child that supports the
            // property nowhere down its subtree adds nothing.
            if (obj.isSupportedLocally(prop))
                // If it supports the prop locally, add it
                result.add(obj);
            else
                // Otherwise add all direct descendants (note that these may not support the property at all)
                flattenToLocallyDefined(prop, theUtil.filter(obj.getChildren(), IMerlinObj.class), result);
        }
    }

    /**
     * Generic function for getting a property value from a set of objects.
     *
     * @param <ObjT>
     *            type of the objects
     * @param <PropT>
     *            type of the property itself
     * @param md
     *            data instance
     * @param objs
     *            objects to get the value from (may be empty)
     * @param getValue
     *            function that maps the object to the property object
     * @param compare
     *            compare the first dataset to the second
     * @return property value to use, or a non-uniform value
     */
    public static <ObjT, PropT> PropValue<PropT> getValue(EvdatorData md, Collection<? extends ObjT> objs,
            Function<? super ObjT, PropValue<PropT>> getValue, BiPredicate<? super PropT, ? super PropT> compare)
    {
        // With no objects there is nothing to agree on, so the result is unsupported rather than a
        // default value.
        if (objs.isEmpty())
        {
            return PropValue.unsupported();
        }
        PropValue<PropT> val = PropValue.unsupported();
        for (ObjT obj : objs)
        {
            PropValue<PropT> val2 = getValue.apply(obj);
            // One non-uniform object makes the whole set non-uniform, with no need to look at the
            // rest.
            if (val2.isNonUniform())
                return PropValue.nonUniform();
            // Objects that don't support the property are skipped, so a mix of supported and
            // unsupported objects still yields the supported value. Example: unsupported, 5, 5
            // gives 5, while 5, 6 gives non-uniform.
            if (!val2.isUnsupported())
            {
                if (val.isUnsupported())
                    val = val2;
                else if (!compare.test(val.get(), val2.get()))
                    return PropValue.nonUniform();
            }
        }
        // Still unsupported here only if no object supported the property.
        return val;
    }
}
