/*
 * Keeps, per object type, a table from each TypedProp key to a PropertySet of attributes: getter,
 * setter, options, serialize mode, clone and restore functions, dependency callback, linked props,
 * event firing, undo restore and comparison editor. Props are registered through newProp or a
 * storeAs* method, which returns an AttributeBuilder seeded with per-value-class defaults;
 * attrFinish then stores the attributes. getValue and setValue use a custom getter or setter when
 * one is defined, and otherwise use the serialized or transient IPropertySet that the IStorage
 * returns for the object. changedEvt uses the reverse index d_linkedProps to fire events for props
 * whose getters depend on a changed prop. Bulk operations (restore, clone, surrogate equality,
 * dependency snapshots, delayed serialization) walk the table and filter each entry by its
 * attributes.
 */
package evdator.feature.props;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/** Defines the properties exposed by this type */
@SuppressWarnings("unchecked")
public final class PropertyDefs<ObjT extends IMerlinObj> implements Cloneable {
    private static final Logger LOGGER = Logger.getLogger(PropertyDefs.class.getSimpleName());
    private final Class<ObjT> d_type;

    // attributes and default attributes
    private static final List<Attribute<?>> ALL_ATTRS = new ArrayList<>();
    /**
     * The single AttributeDefs instance whose Attribute fields act as attribute keys. Constructing
     * it adds each field to ALL_ATTRS, so ALL_ATTRS must be declared and initialized above this
     * line; otherwise the Attribute constructor would hit a null list during static
     * initialization.
     */
    private static final AttributeDefs ATTRIBUTES_DEFS = new AttributeDefs<>();

    // storage control; values are retrieved from the object through the storage callbacks
    private IStorage<? super ObjT> d_storage;

    /**
     * Maps each registered prop to its attribute wrapper. Registering the same prop again replaces
     * the stored attributes.
     */
    private Map<TypedProp<?>, PropAttributes<? super ObjT, ?, ? extends TypedProp<?>>> d_props = new LinkedIdentityHashMap();
    /**
     * Default attribute builders keyed by value class. newProp merges them into each new builder;
     * copyFrom does not copy them.
     */
    private Map<Class, DefaultAttributes<?>> d_defaultAttrs = new HashMap<>();
    /**
     * Reverse dependency index: the key is a prop named in some prop's linkedProps, and the list
     * holds the props whose events must fire when the key changes. Entries are only appended,
     * never removed.
     */
    private Map<TypedProp<?>, List<TypedProp<?>>> d_linkedProps = new IdentityHashMap<>();

    /**
     * Supplies the two per-object property sets used when a prop has no custom getter or setter; a
     * null set means that kind of storage is unsupported for the object.
     */
    public interface IStorage<ObjT extends IMerlinObj> {
        public void initStorage(ObjT obj);
        public IPropertySet getSerializedValues(ObjT obj);
        public IPropertySet getTransientValues(ObjT obj);
        
        /**
         * A true flag selects the serialized set and false selects the transient set; getValues
         * below passes the negation of the prop's isTransient.
         */
        public default <T,PropT extends TypedProp<T>> IPropertySet getValues(boolean serialized, ObjT obj) {
            return serialized ? getSerializedValues(obj) : getTransientValues(obj); 
        }
    }

    /**
     * Adapts three functions to IStorage; each accessor simply calls its function with the object.
     */
    public static record Storage<ObjT extends IMerlinObj>(
            Function<? super ObjT, IPropertySet> getSerializedValues,
            Function<? super ObjT, IPropertySet> getTransientValues,
            Consumer<? super ObjT> initStorage) implements IStorage<ObjT> {
        
        /**
         * Rejects null functions, which is why the factory methods below pass obj -> null or no-op
         * lambdas instead of null.
         */
        public Storage {
            Objects.requireNonNull(getSerializedValues);
            Objects.requireNonNull(getTransientValues); 
            Objects.requireNonNull(initStorage);
        }
        
        @Override
        public IPropertySet getSerializedValues(ObjT obj) {
            return getSerializedValues.apply(obj);
        }

        @Override
        public IPropertySet getTransientValues(ObjT obj) {
            return getTransientValues.apply(obj);
        }

        @Override
        public void initStorage(ObjT obj) {
            initStorage.accept(obj);
        }
    }

    /**
     * Transient lookups return null, so a transient prop without a getter reads as unsupported,
     * and setValue returns false for it when it has no setter.
     */
    public static <ObjT extends IMerlinObj> IStorage<ObjT> serializedOnly(Function<? super ObjT, IPropertySet> getSerializedValues, 
            Consumer<? super ObjT> initStorage) {
        return new Storage<>(getSerializedValues, obj -> null, initStorage);
    }

    /**
     * The mirror of serializedOnly: serialized lookups return null, so props using the ALWAYS mode
     * need a getter and setter.
     */
    public static <ObjT extends IMerlinObj> IStorage<ObjT> transientOnly(Function<? super ObjT, IPropertySet> getTransientValues,
            Consumer<? super ObjT> initStorage) {
        return new Storage<>(obj -> null, getTransientValues, initStorage);
    }

    public static <ObjT extends IMerlinObj> IStorage<ObjT> storage(Function<ObjT, PropertyValues> getValues,
            BiConsumer<ObjT, PropertyValues> setValues
    ) {
        return PropertyValues.storage(getValues, setValues);
    }

    /**
     * No value sets and an initStorage that does nothing.
     */
    public static <ObjT extends IMerlinObj> IStorage<ObjT> none() {
        return legacy(null);
    }

    /**
     * For objects that keep their values outside any property set; only the init callback runs,
     * and a null callback becomes a no-op so the Storage null checks pass.
     */
    public static <ObjT extends IMerlinObj> IStorage<ObjT> legacy(Consumer<? super ObjT> initLegacyValues) {
        return new Storage<ObjT>(obj -> null,
                obj -> null,
                initLegacyValues != null ? initLegacyValues : obj -> {});
    }

    public PropertyDefs(Class<ObjT> objType, IStorage<? super ObjT> storage) {
        d_type = objType;
        d_storage = storage;
    }

    /**
     * With a local init, the storage is a composite whose primary is the inherited storage, so
     * value lookups still go to the inherited sets while initStorage runs the inherited init and
     * then the local one. All inherited definitions are then copied.
     */
    public PropertyDefs(Class<ObjT> objType, PropertyDefs<? super ObjT> inherited, Consumer<ObjT> initLocalStorage) {
        this(objType, initLocalStorage != null ?
                combineStorage(Stream.of(inherited.getStorage(), legacy(initLocalStorage))) :
                inherited.getStorage()
            );
        copyFrom(inherited);
    }

    public PropertyDefs(Class<ObjT> objType, IStorage<? super ObjT> storage, PropertyDefs<? super ObjT>... inherited) {
        // reduce folds left, so for (s, a, b) the result is Composite(Composite(s, a), b): value
        // lookups always come from s, and initStorage runs s, a and b in that order.
        this(objType, combineStorage(
                Stream.concat(Stream.of(storage), Stream.of(inherited).map(defs -> defs.getStorage())))
            );
        // Copied in argument order, so when two inherited sets define the same prop, the later
        // one's attributes win.
        Stream.of(inherited).forEach(this::copyFrom);
    }
    
    private static <ObjT extends IMerlinObj> IStorage<? super ObjT> combineStorage(Stream<IStorage<? super ObjT>> storages) {
        // An empty stream yields storage with no sets and a no-op init; the constructors always
        // pass at least one element.
        return storages.reduce(CompositeStorage::new).orElse(legacy(null));
    }
 
    /**
     * Value lookups use only the primary storage; the secondary contributes only its initStorage,
     * which runs after the primary's.
     */
    private static class CompositeStorage<ObjT extends IMerlinObj> implements IStorage<ObjT> {
        public final IStorage<? super ObjT> primary;
        public final IStorage<? super ObjT> second;
        
        public CompositeStorage(IStorage<? super ObjT> primary, IStorage<? super ObjT> secondary) {
            this.primary = primary;
            this.second = secondary;
        }
        
        @Override
        public IPropertySet getSerializedValues(ObjT obj) {
            return primary.getSerializedValues(obj);
        }

        @Override
        public IPropertySet getTransientValues(ObjT obj) {
            return primary.getTransientValues(obj);
        }

        @Override
        public void initStorage(ObjT obj) {
            primary.initStorage(obj);
            second.initStorage(obj);
        }
    }

    /** Returns the actual (non-erased) type for this object */
    public Class<ObjT> getObjType() { return d_type; }

    /** Copies property definitions from a set of inherited properties.
     * This is typically done on a subclass to inherit previously defined properties from its superclass.
     * @param props Reference to the inherited properties.
     * @return Reference to the local property definitions, for easy chaining
     */
    public PropertyDefs<ObjT> copyFrom(PropertyDefs<? super ObjT> props) {
        // Attribute wrappers are shared by reference rather than copied. Each one goes through
        // addProperty so its linked props are indexed here too.
        for (Map.Entry<TypedProp<?>,? extends PropAttributes<? super ObjT, ?, ? extends TypedProp<?>>> entry : props.d_props.entrySet()) {
            addProperty((TypedProp) entry.getKey(), (PropAttributes) entry.getValue());
        }

        return this;
    }

    public IStorage<? super ObjT> getStorage() {
        return d_storage;
    }

    /** Creates a copy of the property definitions */
    @Override
    public PropertyDefs<ObjT> clone() {
        try {
            // super.clone shares d_type and d_storage; the three maps are rebuilt below so that
            // registering props on the clone leaves this instance unchanged.
            PropertyDefs<ObjT> clone = (PropertyDefs<ObjT>) super.clone();
            clone.d_props = new LinkedIdentityHashMap(d_props);
            clone.d_defaultAttrs = new HashMap<>(d_defaultAttrs);
            // Default builders are cloned individually, because attrDefaults modifies them in
            // place.
            clone.d_defaultAttrs.replaceAll((type, defAttrs) -> defAttrs.clone());
            clone.d_linkedProps = new IdentityHashMap<>(d_linkedProps);
            // The dependent lists are copied because linkProperties appends to them.
            clone.d_linkedProps.replaceAll((prop, linked) -> new ArrayList<>(linked));

            return clone;
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable.
            assert false;
            return this;
        }
    }

    /** Copies a single property definition from another property set.
     * @param props The property set to copy from
     * @param prop The property to copy
     * @return A reference to the copied property, which is also passed in
     */
    public <T,PropT extends TypedProp<T>> PropT copyFrom(PropertyDefs<? super ObjT> props, PropT prop) {
        // Overwrites any existing definition of prop in this set.
        return copyFrom(props, prop, true);
    }

    private <T, PropT extends TypedProp<T>> PropT copyFrom(PropertyDefs<? super ObjT> props, PropT prop, boolean overwriteIfExists) {
        // Used for linked props, so that a local definition already present is not replaced by the
        // source's.
        if (!overwriteIfExists && d_props.containsKey(prop))
            return prop;

        PropAttributes<? super ObjT, T, PropT> info = (PropAttributes<? super ObjT,T,PropT>) props.d_props.get(prop);
        // The assert reports the problem in debug runs; the exception below covers runs with
        // assertions disabled.
        assert info != null : String.format(
                "Trying to copy attributes for property, %s, from another set that doesn't define the property",
                prop.key);

        if (info == null)
            throw new IllegalArgumentException();

        // copy the definitions of the linked properties as well, without overwriting existing ones
        for (TypedProp<?> prop2 : info.get(ad -> ad.linkedProps))
            copyFrom(props, prop2, false);

        // now add the prop itself
        addProperty(prop, info);
        // The linked props' definitions are copied before the prop itself, so the prop is
        // registered after its inputs.
        return prop;
    }

    // stores a property definition and registers its linked properties
    private <ValT, PropT extends TypedProp<ValT>> void addProperty(
            PropT prop, PropAttributes<? super ObjT, ValT, PropT> attrs) {
        // Stores or replaces the definition, then records prop as the dependent of each prop its
        // getter reads.
        d_props.put(prop, attrs);
        linkProperties(prop, prop /* initially link to the prop itself */);
    }

    /**
     * target is the prop to fire; prop is only used to look up which linked props to index. For
     * example, a prop whose getter was declared with affecting props width and height ends up in
     * the lists for both width and height, so a change to either fires its events.
     */
    private void linkProperties(TypedProp<?> target, TypedProp<?> prop) {
        // check for additional properties that might be affected with this function
        // this will happen if this property is defined as an input to another function that can
        // change subsequent properties in the list
        PropAttributes<? super ObjT,?, ? extends TypedProp<?>> attrs = d_props.get(prop);
        // Props without a definition contribute no links.
        if (attrs == null)
            return;

        // The lists are created on first use.
        for (TypedProp<?> linkedProp : attrs.get(ad -> ad.linkedProps))
            d_linkedProps.computeIfAbsent(linkedProp, p -> new ArrayList<>())
                    .add(target);
    }

    /**
     * A builder that has only the collected defaults and any display-prop comparison editor.
     */
    public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsPlainOldData(PropT prop) {
        return newProp(prop);
    }

    /**
     * Topology props are skipped by restoreFrom, have no clone or restore function (so cloneValues
     * and getRestoreObj skip them) and are serialized through delayWriteObj.
     */
    public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsTopology(PropT prop) {
        return newProp(prop)
                .attrMarkAsTopology();
    }

    public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsWrapper(PropT prop) {
        return newProp(prop)
                .attrMarkAsWrapper();
    }

    /**
     * The getter reads wrapped and is linked to it, so changes to wrapped fire this prop's events.
     * The setter writes to wrapped. The undo restore targets wrapped, replacing the whole-object
     * restore that attrMarkAsWrapper set, so this call has to come after storeAsWrapper.
     */
    public <T, PropT extends TypedProp<T>, WrappedPropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeDirectWrapper(
            PropT prop, WrappedPropT wrapped
    ) {
        return storeAsWrapper(prop)
                .attrGetter(obj -> obj.get(wrapped), wrapped, wrapped)
                .attrSetter((obj, val) -> obj.set(wrapped, val))
                .attrUndoPropRestore(wrapped)
                ;
    }

    /**
     * Read-only props are refused by setValue and skipped by restore, cloning and surrogate
     * equality.
     */
    public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> storeAsReadOnly(PropT prop) {
        return newProp(prop).attrMarkReadOnly();
    }

    /** Tests whether a property has already been defined  */
    public <T> boolean has(TypedProp<T> key) {
        return d_props.containsKey(key);
    }

    /** Insert an undo entry directed to the prop defined by this entry
     * @param vd
     * @param src The object that should be restored from this entry
     * @param prop The property type to restore
     */
    public <T, PropT extends TypedProp<T>> void insertUndoEntry_propRestore(EvdatorData vd, ObjT src, PropT prop) {
        // Uses the prop's restoreProp attribute, whose default records a plain prop restore;
        // undefined props fall back to that same plain restore.
        PropAttributes<ObjT, T, PropT> info = (PropAttributes<ObjT, T, PropT>) d_props.get(prop);
        if (info != null)
            info.get(ad -> ad.restoreProp).insertUndoEntry(vd, src, prop);
        else
            Undo.insertUndoEntry_propRestore(vd, src, prop);
    }

    /** Tries to retrieve the prop with the specified key from the set of properties defined here. */
    public <T,PropT extends TypedProp<T>> PropT get(PropT key) {
        // Returns the given key itself when it is registered; no other instance is looked up.
        if (!has(key))
            return null;

        return key;
    }

    public Set<TypedProp<?>> props() { return d_props.keySet(); }
    
    /** Set the value of a property by the prop key
     * @return Whether the value was set (i.e. if the value exists) 
     */
    public <T, PropT extends TypedProp<T>> boolean setValue(ObjT obj, PropT prop, T value) {
        // Order of checks: undefined prop, then the SKIP_SET option, then a custom setter, then
        // storage. A custom setter always yields true and is responsible for its own change
        // detection; this method fires no events on that path.
        PropAttributes<ObjT, T, PropT> info = (PropAttributes<ObjT, T, PropT>) d_props.get(prop);
        if (info == null)
            return false;

        if (info.test(Options.SKIP_SET)) {
            LOGGER.log(Level.WARNING, "Trying to set a read-only value: " + prop.key.toString());
            return false;
        }

        TriConsumer<PropT, ObjT, ? super T> setter = info.get(ad -> ad.setter);
        if (setter != null) {
            setter.accept(prop, obj, value);
            return true;
        }

        // The storage path returns true even when the value was unchanged, because compareAndSet's
        // result is ignored.
        IPropertySet props = getValues(info, obj);
        if (props == null)
            return false;

        compareAndSet(obj, props, prop, info, value);
        return true;
    }
    
    /**
     * The ALWAYS mode reads the serialized set; NEVER and DELAY are transient and read the
     * transient set.
     */
    private <T,PropT extends TypedProp<T>> IPropertySet getValues(PropAttributes<ObjT, T, PropT> info, ObjT obj) {
        return d_storage.getValues(!info.isTransient(), obj);
    }

    /**
     * A custom getter takes priority over storage. The result is unsupported when the prop is
     * undefined or the storage set for its mode is null.
     */
    public <T, PropT extends TypedProp<T>> PropValue<T> getValue(ObjT obj, PropT prop) {
        PropAttributes<ObjT, T, PropT> info = (PropAttributes<ObjT, T, PropT>) d_props.get(prop);
        if (info == null) {
            return PropValue.unsupported();
        }

        BiFunction<PropT, ObjT, T> getter = info.get(ad -> ad.getter);
        if (getter != null) {
            return PropValue.of(getter.apply(prop, obj));
        }

        IPropertySet props = getValues(info, obj);
        if (props == null)
            return PropValue.unsupported();

        return PropValue.of(props.get(prop));
    }

    /**
     * Null when the prop is undefined or has no comparison editor attribute.
     */
    public <ValT, PropT extends TypedProp<ValT>> IComparisonEditorSupplier<? super ObjT,ValT> getComparisonEditorSupplier(PropT prop) {
        PropAttributes<ObjT, ValT, PropT> info = (PropAttributes<ObjT, ValT, PropT>) d_props.get(prop);
        if (info == null)
            return null;

        return info.get(ad -> ad.comparisonEditor);
    }

    public void forEach(Consumer<? super TypedProp<?>> consumer) {
        d_props.keySet().forEach(consumer);
    }

    /** Set the property value and fire the relevant events */
    private <ValT, PropT extends TypedProp<ValT>> boolean compareAndSet(
            ObjT obj,
            IPropertySet props, PropT prop,
            PropAttributes<ObjT, ValT, PropT> attrs, ValT value) {
        // Compared with Objects.equals, so two nulls count as equal; the value is written and
        // fireEvents is called only when the value differs, and the result tells whether a change
        // happened.
        ValT existing = props.get(prop);
        if (!Objects.equals(existing, value)) {
            props.setIfNotDefault(prop, value);
            attrs.get(ad -> ad.fireEvents).accept(prop, obj);
            return true;
        }
        return false;
    }

    /** Fire change events for any properties dependent on the specified changes */
    public void changedEvt(ObjT src, Object[] changes) {
        // pause updates while the linked events are fired
        src.pauseUpdates();

        // Only direct dependents are looked up here; entries that are not TypedProps are ignored.
        for (Object change : changes) {
            // check for any property with this one as a dependency
            if (change instanceof TypedProp) {
                TypedProp<?> prop = (TypedProp<?>) change;

                List<TypedProp<?>> linkedProps = d_linkedProps.get(prop);
                if (linkedProps != null) {
                    for (TypedProp<?> linkedProp : linkedProps) {
                        PropAttributes<? super ObjT, ?, ?> attrs = d_props.get(linkedProp);
                        // Targets are only indexed after their definition is stored, so a miss is
                        // not expected; release runs skip it.
                        assert attrs != null;
                        if (attrs == null)
                            continue;
                        BiConsumer fireEvts = attrs.get(ad -> ad.fireEvents);
                        // The dependent's own fireEvents is used, so a custom attrFireEvents
                        // applies to changes coming from its inputs too.
                        fireEvts.accept(linkedProp, src);
                    }
                }
            }
        }

        // The matching resume for the pause above.
        src.resumeUpdates();
    }

    /** Sets a property directly in the storage, bypassing any setter; events are fired if the value changed */
    public <T,PropT extends TypedProp<T>> boolean compareAndSetDirect(ObjT obj, PropT prop, T value) {
        // Unlike setValue, this skips the custom setter and the SKIP_SET check and returns false
        // when the value is unchanged. It requires the storage set for the prop's mode to exist.
        PropAttributes<ObjT, T, PropT> info = (PropAttributes<ObjT, T, PropT>) d_props.get(prop);
        if (info == null)
            return false;

        IPropertySet props = getValues(info, obj);
        assert props != null;
        return compareAndSet(obj, props, prop, info, value);
    }

    public void restoreFrom(ObjT from, ObjT to) {
        // Updates are paused while every prop that is neither SKIP_RESTORE nor SKIP_SET is copied
        // through getValue and setValue, so custom getters and setters run.
        to.pauseUpdates();

        d_props.entrySet().stream()
                .filter(e -> !e.getValue().testAny(Options.SKIP_RESTORE, Options.SKIP_SET))
                .map(e -> e.getKey())
                .forEach(e -> {
                    PropValue<?> newVal = getValue(from, e);
                    assert newVal.isUniform();
                    setValue(to, (TypedProp) e, newVal.get());
                });

        to.resumeUpdates();
    }

    public void takeDepSnapshot(ObjT obj, DepList<EvdatorData> deps) {
        // Only props with a dependency callback take part; each non-null value is added to deps
        // together with the object and that callback.
        d_props.entrySet().stream()
                .filter(e -> e.getValue().get(ad -> ad.depCallback) != null)
                .forEach(e -> {
                    PropValue<?> val = getValue(obj, e.getKey());
                    // NOTE: for dependencies, we will check on non-null values only
                    // this allows properties to be defined as dependencies that won't actually impact the object, if the value isn't defined
                    if (val.isUniform() && val.get() != null) {
                        Object v = val.get();

                        PropAttributes<? super ObjT, ?, ? extends TypedProp<?>> info = e.getValue();
                        ((DepList) deps).add(obj, v, info.get(ad -> ad.depCallback));
                    }
                });
    }

    public boolean surrogateEquals(
            ObjT obj1, ObjT obj2,
            HashSet<UnorderedPair<Object, Object>> comparedList
    ) {
        // Props whose surrogateEquals attribute is null (read-only and wrapper props) are left out
        // of the comparison; comparedList is passed unchanged to each comparer.
        for (Map.Entry<TypedProp<?>, PropAttributes<? super ObjT, ?, ? extends TypedProp<?>>> entry : d_props.entrySet()) {
            TypedProp<?> prop = entry.getKey();
            PropAttributes<? super ObjT, ?, ? extends TypedProp<?>> attrs = entry.getValue();
            ISurrogateEquals<? extends IMerlinObj, ?> surrogateEq = attrs.get(ad -> ad.surrogateEquals);
            if (surrogateEq == null)
                continue;

            PropValue<?> val1 = getValue(obj1, prop);
            assert val1.isUniform();

            PropValue<?> val2 = getValue(obj2, prop);
            assert val2.isUniform();

            // first, ensure both values are equal
            if (!((ISurrogateEquals<ObjT, Object>) surrogateEq)
                    .test(obj1, val1.get(), obj2, val2.get(), comparedList)) {
                // Returns at the first prop that differs; when no prop is compared, the result is
                // true.
                return false;
            }
        }

        return true;
    }

    /**
     * SKIP_RESTORE excludes a prop from restoreFrom. SKIP_SET makes setValue refuse it and also
     * excludes it from restoreFrom, cloneValues and getRestoreObj.
     */
    private static enum Options {
        SKIP_RESTORE, SKIP_SET
    }

    /**
     * isTransient decides which storage set holds the value; DELAY values live in the transient
     * set and are written and read by delayWriteObj and delayReadObj.
     */
    public static enum Serialize {
        /** Always include in the object */ ALWAYS(false),
        /** Never include in the object; instead, set default values or whatever is needed */ NEVER(true),
        /** Store the value separately and read/write is triggered via read/write object function */ DELAY(true);

        Serialize(boolean isTransient) {
            this.isTransient = isTransient;
        }
        private final boolean isTransient;
    }

    public static interface ISurrogateEquals<ObjT,T> {
        boolean test(ObjT obj1, T v1, ObjT obj2, T v2, HashSet<UnorderedPair<Object, Object>> comparedList);
    }

    /**
     * Used for both the clone function and the restore-value function.
     */
    public static interface ICloneValue<ObjT,T> {
        T clone(ObjT src, T value);
    }
    
    public void delayWriteObj(ObjectOutputStream out, ObjT src) throws IOException {
        // Collects the current value of every DELAY prop, read through getValue.
        PropertySet toSerialize = new PropertySet();
        d_props.entrySet().stream()
            .filter(entry -> entry.getValue().get(ad -> ad.serialize) == Serialize.DELAY)
            .forEach(entry -> {
                PropValue<?> val = getValue(src, entry.getKey());
                assert val.isUniform();
                toSerialize.set((TypedProp) entry.getKey(), val.get());
            });
        
        // Exactly one object is written per call (null when no DELAY values exist), so
        // delayReadObj must be called at the same point in the stream.
        if (toSerialize.isEmpty())
            out.writeObject(null);
        else
            out.writeObject(toSerialize);
    }
    
    public void delayReadObj(ObjectInputStream in, ObjT src) throws ClassNotFoundException, IOException {
        PropertySet stored = (PropertySet) in.readObject();
        // A null marks that no delayed values were written.
        if (stored == null)
            return;
        
        d_props.entrySet().stream()
            .filter(entry -> entry.getValue().get(ad -> ad.serialize) == Serialize.DELAY)
            .forEach(entry -> {
                Object val = stored.get(entry.getKey());
                // Applied through setValue, so custom setters run and SKIP_SET props are refused.
                setValue(src, (TypedProp) entry.getKey(), val);
            });
    }

    public static <ObjT, T> boolean defaultSurrogateEquals(
            ObjT obj1, T v1, ObjT obj2, T v2, HashSet<UnorderedPair<Object, Object>> comparedList) {
        // special case: use surrogate equality on sets, maps and lists
        if (v1 instanceof Set && v2 instanceof Set) {
            Set set1 = (Set) v1;
            Set set2 = (Set) v2;
            // A null comparedList selects the overloads without the pair-tracking argument.
            return comparedList == null ?
                    theUtil.surrogateSetsEqual(set1, set2) :
                    theUtil.surrogateSetsEqual(set1, set2, comparedList);
        }
        else if (v1 instanceof Map && v2 instanceof Map) {
            Map map1 = (Map) v1;
            Map map2 = (Map) v2;
            return comparedList == null ?
                    theUtil.surrogateMapsEqual(map1, map2, false) :
                    theUtil.surrogateMapsEqual(map1, map2, comparedList, false);
        }
        else if (v1 instanceof List && v2 instanceof List) {
            List l1 = (List) v1;
            List l2 = (List) v2;
            return comparedList == null ?
                    theUtil.surrogateListsEqual(l1, l2) :
                    theUtil.surrogateListsEqual(l1, l2, comparedList);
        }

        // The fallback for scalars, null values and mixed collection kinds.
        return comparedList == null ?
                theUtil.equal(v1, v2) :
                theUtil.equal(v1, v2, comparedList);
    }

    public ObjT cloneValues(ObjT srcObj, ObjT clonedObj) {
        // Storage is initialized first so that the setValue calls below have sets to write into.
        d_storage.initStorage(clonedObj);

        for (Map.Entry<TypedProp<?>, PropAttributes<? super ObjT, ?, ? extends TypedProp<?>>> entry : d_props.entrySet()) {
            PropAttributes<? super ObjT, ?, ? extends TypedProp<?>> attrs = entry.getValue();
            // SKIP_SET props and props whose clone function is null (topology, wrapper and
            // read-only props) are not copied.
            if (attrs.testAny(Options.SKIP_SET))
                continue;

            ICloneValue<? extends IMerlinObj, ?> cloneValue = attrs.get(ad -> ad.cloneValue);
            if (cloneValue == null)
                continue;

            // execute clone values function
            PropValue<?> val = getValue(srcObj, entry.getKey());
            assert val.isUniform();
            // The default clone function returns the value itself, so by default the clone holds
            // the same value instance as the source.
            Object clonedVal = ((ICloneValue<ObjT, Object>) cloneValue).clone(srcObj, val.get());
            // store result
            setValue(clonedObj, (TypedProp<Object>) entry.getKey(), clonedVal);
        }

        return clonedObj;
    }

    public ObjT getRestoreObj(ObjT srcObj, ObjT restoreObj) {
        // Mirrors cloneValues but uses the getRestoreValue function, which is also identity by
        // default.
        d_storage.initStorage(restoreObj);

        for (Map.Entry<TypedProp<?>, PropAttributes<? super ObjT, ?, ? extends TypedProp<?>>> entry : d_props.entrySet()) {
            PropAttributes<? super ObjT, ?, ? extends TypedProp<?>> attrs = entry.getValue();
            if (attrs.testAny(Options.SKIP_SET))
                continue;

            ICloneValue<? extends IMerlinObj, ?> getRestoreValue = attrs.get(ad -> ad.getRestoreValue);
            if (getRestoreValue == null)
                continue;

            // execute restore value function
            PropValue<?> val = getValue(srcObj, entry.getKey());
            assert val.isUniform();
            Object restoreVal = ((ICloneValue<ObjT, Object>) getRestoreValue).clone(srcObj, val.get());
            // store result
            setValue(restoreObj, (TypedProp<Object>) entry.getKey(), restoreVal);
        }

        return restoreObj;
    }

    /**
     * The attribute set is held by reference; the builder passes its own set in attrFinish, so
     * later calls on that builder change the registered attributes.
     */
    private static class PropAttributes<ObjT extends IMerlinObj, ValT, PropT extends TypedProp<ValT>> {
        protected final PropertySet attrs;

        public PropAttributes(PropertySet attrs) {
            this.attrs = attrs;
        }

        /** Gets a reference to the attribute definitions */
        public AttributeDefs<ObjT, ValT, PropT> defined() {
            // An unchecked cast of the shared keys; the type parameters only type the attribute
            // values.
            return (AttributeDefs<ObjT, ValT, PropT>) ATTRIBUTES_DEFS;
        }

        public boolean test(Options option) {
            return attrs.get(defined().options).contains(option);
        }

        public boolean testAny(Options... options) {
            EnumSet<Options> opts = attrs.get(defined().options);
            return Stream.of(options).anyMatch(o -> opts.contains(o));
        }

        /**
         * Lets callers select an attribute by a lambda such as ad -> ad.getter.
         */
        public <T> T get(Function<? super AttributeDefs<ObjT,ValT,PropT>, Attribute<T>> getAttr) {
            return get(getAttr.apply(defined()));
        }

        public <T> T get(Attribute<T> attr) {
            return attrs.get(attr);
        }
        
        public boolean isTransient() {
            return attrs.get(defined().serialize).isTransient;
        }

        /**
         * Gives getter, setter, both joined by one backslash, or none.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();

            AttributeDefs<ObjT,ValT,PropT> dattrs = defined();
            if (attrs.get(dattrs.getter) != null)
                sb.append("getter");
            if (attrs.get(dattrs.setter) !=null) {
                if (sb.length() != 0)
                    sb.append("\\");
                sb.append("setter");
            }

            if (sb.length() == 0)
                return "none";

            return sb.toString();
        }
    }

    public <ValT> PropertyDefs<ObjT> attrDefaults(Class<ValT> valType, Consumer<? super DefaultAttributes<ValT>> modify) {
        // One builder per value class: the first call creates it and later calls modify it. Only
        // props created by newProp afterwards see the change.
        DefaultAttributes<ValT> defaults = (DefaultAttributes<ValT>) d_defaultAttrs.computeIfAbsent(
                valType, type -> new DefaultAttributes<>(type));
        modify.accept(defaults);

        return this;
    }

    /**
     * Each field is an attribute key with its default value and a flag saying whether value-class
     * defaults apply only to props of exactly that class. The getter, clone and restore-value
     * attributes have the flag set because they depend on the value type.
     */
    private static class AttributeDefs<ObjT extends IMerlinObj, ValT, PropT extends TypedProp<ValT>> {
        // setter/getter
        protected final Attribute<TriConsumer<PropT, ObjT, ? super ValT>> setter = new Attribute<>("setter", null, false);
        protected final Attribute<BiFunction<PropT, ObjT, ValT>> getter = new Attribute<>("getter", null, true);

        // prop options
        protected final Attribute<EnumSet<Options>> options = new Attribute<>("options", EnumSet.noneOf(Options.class), false);
        protected final Attribute<DepCallback<EvdatorData, ObjT, ?, ?>> depCallback = new Attribute<>("depCallback", null, false);
        /**
         * Null disables comparison of the prop; the default uses defaultSurrogateEquals.
         */
        protected final Attribute<ISurrogateEquals<ObjT, ? super ValT>> surrogateEquals = 
                new Attribute<>(
                        "surrogateEquals", 
                        (ISurrogateEquals) (ISurrogateEquals<IMerlinObj, Object>) PropertyDefs::defaultSurrogateEquals, 
                        false);
        
        /**
         * The identity defaults mean values are shared rather than copied, unless a prop supplies
         * its own function.
         */
        protected final Attribute<ICloneValue<ObjT, ValT>> cloneValue = new Attribute<>("cloneValue", (ICloneValue) (ICloneValue<IMerlinObj, Object>) (obj,value) -> value, true);
        protected final Attribute<ICloneValue<ObjT, ValT>> getRestoreValue = new Attribute<>("getRestoreValue", (ICloneValue) (ICloneValue<IMerlinObj, Object>) (obj, value) -> value, true);
        protected final Attribute<Serialize> serialize = new Attribute<Serialize>("serialize", Serialize.ALWAYS, false);

        /**
         * By default a change is reported through the object's own changedEvt.
         */
        protected final Attribute<BiConsumer<PropT, ObjT>> fireEvents = new Attribute<>("fireEvents", (prop, obj) -> obj.changedEvt(new Object[]{prop}), false);
        /**
         * The empty default set is shared by every prop, so attrGetter replaces it before adding
         * to it.
         */
        protected final Attribute<Set<TypedProp<?>>> linkedProps = new Attribute<>("linkedProps", Collections.emptySet(), false);
        protected final Attribute<IRestoreProp<ObjT, ValT, PropT>> restoreProp = new Attribute<>("restoreProp",
                (vd, obj, prop) -> Undo.insertUndoEntry_propRestore(vd, obj, prop), false);
        protected final Attribute<IComparisonEditorSupplier<? super ObjT, ValT>> comparisonEditor =
                new Attribute<>("comparisonEditor", null, false);
    }

    /** Stores Undo entries for an object's property */
    public static interface IRestoreProp<ObjT extends IMerlinObj, ValT, PropT extends TypedProp<ValT>> {
        public void insertUndoEntry(EvdatorData vd, ObjT obj, PropT prop);
    }

    /**
     * Each instance adds itself to ALL_ATTRS when constructed; DefaultAttributes.collectDefined
     * walks that list.
     */
    private static class Attribute<ValT> extends IPropertySet.Prop<ValT> {
        protected final boolean requiresExactValMatch;

        protected Attribute(Object key, ValT defVal, boolean requiresExactValMatch) {
            super(key, defVal);
            this.requiresExactValMatch = requiresExactValMatch;

            ALL_ATTRS.add(this);
        }
    }

    public <T, PropT extends TypedProp<T>> AttributeBuilder<T, PropT> newProp(PropT prop) {
        // Default attributes for the prop's value type are merged here; collectDefined never
        // overwrites an attribute that is already set, so the first defaults visited win.
        PropertySet defAttrs = new PropertySet();
        theUtil.findObjectsForClass2(d_defaultAttrs, prop.type,
                (DefaultAttributes<?> defaults) -> defaults.collectDefined(prop.type, defAttrs));

        return new AttributeBuilder<>(prop, defAttrs);
    }

    /**
     * An inner class, so attrFinish registers into the enclosing PropertyDefs.
     */
    public class AttributeBuilder<ValT, PropT extends TypedProp<ValT>> implements Cloneable {
        protected final PropT prop;

        protected PropertySet attrs;

        /**
         * Starts with an empty attribute set and no value-class defaults.
         */
        public AttributeBuilder(PropT prop) {
            this(prop, new PropertySet());
        }

        protected AttributeBuilder(PropT prop, PropertySet attrs) {
            this.prop = prop;
            this.attrs = attrs;
            
            // define the comparison editor by default, if it exists
            if (prop instanceof IDisplayProp) {
                IDisplayProp<ValT> vdprop = (IDisplayProp<ValT>) prop;
                if (vdprop.getComparisonEditorSupplier() != null) {
                    // The supplier is fetched again each time an editor is requested; it overrides
                    // any editor from the collected defaults.
                    attrComparisonEditor((parent, vd) -> vdprop.getComparisonEditorSupplier().get(parent, vd));
                }
            }
        }

        @Override
        protected AttributeBuilder<ValT,PropT> clone() {
            try {
                AttributeBuilder<ValT, PropT> result = (AttributeBuilder<ValT, PropT>) super.clone();
                // Copies the attribute set so that changes to the copy do not reach this builder.
                result.attrs = attrs.clone();
                return result;
            } catch (CloneNotSupportedException e) {
                assert false;
                return null;
            }
        }

        private AttributeDefs<ObjT, ValT, PropT> defined() {
            return (AttributeDefs<ObjT, ValT, PropT>) ATTRIBUTES_DEFS;
        }

        public AttributeBuilder<ValT, PropT> attrSetter(TriConsumer<PropT, ObjT, ? super ValT> setter) {
            this.attrs.set(defined().setter, setter);
            return this;
        }

        public AttributeBuilder<ValT, PropT> attrSetter(BiConsumer<ObjT, ? super ValT> setter) {
            // Adapts a setter that ignores the prop argument.
            return attrSetter((prop, obj, val) -> setter.accept(obj, val));
        }

        public AttributeBuilder<ValT, PropT> attrGetter(BiFunction<PropT, ObjT, ValT> getter, TypedProp<?> affectingProp, TypedProp<?>... additionalAffectingProps) {
            this.attrs.set(defined().getter, getter);
            // When called with a null affectingProp and no extras, the existing links are left
            // unchanged. Repeated calls add to the same set, so attrGetter(g, width, height) links
            // both width and height.
            if (affectingProp != null || additionalAffectingProps.length > 0) {
                Set<TypedProp<?>> linkedProps = this.attrs.get(defined().linkedProps);
                // An empty set means the shared default, so a fresh set is stored before anything
                // is added.
                if (linkedProps.isEmpty()) {
                    linkedProps = new LinkedIdentityHashSet();
                    this.attrs.set(defined().linkedProps, linkedProps);
                }
                if (affectingProp != null)
                    linkedProps.add(affectingProp);
                linkedProps.addAll(Arrays.asList(additionalAffectingProps));
            }
            return this;
        }

        public AttributeBuilder<ValT, PropT> attrGetter(Function<ObjT, ValT> getter, TypedProp<?> affectingProp, TypedProp<?>... additionalAffectingProps) {
            return attrGetter((prop, obj) -> getter.apply(obj), affectingProp, additionalAffectingProps);
        }

        /**
         * Replaces all options; attrAddOptions merges instead.
         */
        protected AttributeBuilder<ValT, PropT> attrOptions(Options... options) {
            attrs.set(defined().options, theUtil.toEnumSet(Options.class, options));

            return this;
        }

        protected AttributeBuilder<ValT, PropT> attrAddOptions(Options... options) {
            // Copied before adding so that the stored set, which may be the shared default, is not
            // changed.
            EnumSet<Options> opts = EnumSet.copyOf(attrs.get(defined().options));
            opts.addAll(theUtil.toEnumSet(Options.class, options));
            attrs.set(defined().options, opts);

            return this;
        }

        public AttributeBuilder<ValT, PropT> attrUndoPropRestore(IRestoreProp<ObjT, ValT, PropT> restore) {
            attrs.set(defined().restoreProp, restore);
            return this;
        }

        /**
         * The undo entries restore each listed prop instead of this prop; the prop being restored
         * is ignored.
         */
        public AttributeBuilder<ValT, PropT> attrUndoPropRestore(TypedProp<?>... props) {
            attrUndoPropRestore((md, obj, thisProp) -> Stream.of(props)
                    .forEach(p -> Undo.insertUndoEntry_propRestore(md, obj, p)));

            return this;
        }

        public AttributeBuilder<ValT, PropT> attrSerialize(Serialize mode) {
            attrs.set(defined().serialize, mode);
            return this;
        }
        
        /**
         * Also clears the clone, restore and surrogate-equality functions, so cloning,
         * getRestoreObj and surrogateEquals skip the prop.
         */
        public AttributeBuilder<ValT, PropT> attrMarkReadOnly() {
            attrAddOptions(Options.SKIP_RESTORE, Options.SKIP_SET);

            attrCloneAndRestoreValue(null);
            attrSurrogateEquals(null);
            return this;
        }

        /**
         * Keeps surrogate equality and switches to delayed serialization.
         */
        public AttributeBuilder<ValT, PropT> attrMarkAsTopology() {
            attrAddOptions(Options.SKIP_RESTORE);
            attrCloneAndRestoreValue(null);
            attrSerialize(Serialize.DELAY);
            return this;
        }

        public AttributeBuilder<ValT, PropT> attrMarkAsWrapper() {
            attrAddOptions(Options.SKIP_RESTORE);
            attrCloneAndRestoreValue(null);
            attrSurrogateEquals(null);
            // Undo records a restore of the whole object rather than of one prop.
            attrUndoPropRestore((md, obj, prop) -> Undo.insertUndoEntry_restore(md, obj));
            return this;
        }

        /**
         * Values go to transient storage and are not written by delayWriteObj.
         */
        public AttributeBuilder<ValT, PropT> attrMarkTransient() {
            attrSerialize(Serialize.NEVER);
            return this;
        }

        public <RefT> AttributeBuilder<ValT, PropT> attrDependency(
                Function<TypedProp<ValT>, DepCallback<EvdatorData, ObjT, ValT, ? extends RefT>> getCallback) {
            // The callback is built once, now, from this builder's prop.
            attrs.set(defined().depCallback, getCallback.apply(prop));
            return this;
        }

        public AttributeBuilder<ValT,PropT> attrSurrogateEquals(ISurrogateEquals<ObjT,? super ValT> equals) {
            attrs.set(defined().surrogateEquals, equals);
            return this;
        }

        public AttributeBuilder<ValT, PropT> attrCloneValue(ICloneValue<ObjT, ValT> clone) {
            attrs.set(defined().cloneValue, clone);
            return this;
        }

        public AttributeBuilder<ValT, PropT> attrRestoreValue(ICloneValue<ObjT, ValT> getRestoreVal) {
            attrs.set(defined().getRestoreValue, getRestoreVal);
            return this;
        }

        /**
         * A null argument makes cloneValues and getRestoreObj skip the prop.
         */
        public AttributeBuilder<ValT, PropT> attrCloneAndRestoreValue(ICloneValue<ObjT, ValT> function) {
            attrCloneValue(function);
            attrRestoreValue(function);
            return this;
        }

        public AttributeBuilder<ValT, PropT> attrFireEvents(BiConsumer<PropT, ObjT> fireEvents) {
            attrs.set(defined().fireEvents, fireEvents);
            return this;
        }
        
        public AttributeBuilder<ValT,PropT> attrComparisonEditor(IComparisonEditorSupplier<? super ObjT,ValT> comparisonEditor) {
            attrs.set(defined().comparisonEditor, comparisonEditor);
            return this;
        }

        public PropT attrFinish() {
            AttributeDefs<ObjT, ValT, PropT> dattrs = defined();
            // The warning applies only to storage-backed props whose value type is an IMerlinObj
            // and that have no dependency callback; the message is built only when the warning is
            // logged.
            if (attrs.get(dattrs.getter) == null && attrs.get(dattrs.setter) == null) {
                if (IMerlinObj.class.isAssignableFrom(prop.type) && attrs.get(dattrs.depCallback) == null) {
                    LOGGER.log(Level.WARNING, () -> String.format(
                            "High-level object property added to %s without specifying a dependency. If this isn't a topological property, double-check that you aren't missing a call to attrDependency. Property: id=%s, type=%s",
                            PropertyDefs.this.getClass().getSimpleName(), prop.key, prop.type.getSimpleName()
                    ));
                }
            }
            // Replaces any earlier definition of the prop and indexes its linked props.
            addProperty(prop, new PropAttributes<>(this.attrs));
            return prop;
        }
    }

    /**
     * Holds defaults for one value class, keyed by a placeholder TypedProp whose type is that
     * class; newProp copies its attributes through collectDefined.
     */
    public class DefaultAttributes<ValT> extends AttributeBuilder<ValT, TypedProp<ValT>> {

        public DefaultAttributes(Class<ValT> type) {
            super(new TypedProp("", type, Set.of()));
        }

        @Override
        protected DefaultAttributes<ValT> clone() {
            return (DefaultAttributes<ValT>) super.clone();
        }

        /**
         * Returns null and registers nothing; defaults take effect only through newProp.
         */
        @Deprecated
        @Override
        public TypedProp<ValT> attrFinish() {
            return null;
        }

        @Override
        public AttributeBuilder<ValT, TypedProp<ValT>> attrGetter(
            BiFunction<TypedProp<ValT>, ObjT, ValT> getter, TypedProp<?> affectingProp, TypedProp<?>... additionalAffectingProps) {
            return super.attrGetter(getter, affectingProp, additionalAffectingProps);
        }

        @Override
        public AttributeBuilder<ValT, TypedProp<ValT>> attrGetter(
                Function<ObjT, ValT> getter, TypedProp<?> affectingProp, TypedProp<?>... additionalAffectingProps) {
            return super.attrGetter(getter, affectingProp, additionalAffectingProps);
        }

        @Override
        public AttributeBuilder<ValT, TypedProp<ValT>> attrCloneValue(ICloneValue<ObjT, ValT> clone) {
            return super.attrCloneValue(clone);
        }

        protected <DestValT> void collectDefined(Class<DestValT> destValType, PropertySet dest) {
            // An exact Class match, not a subtype test: defaults for Number with a cloneValue and
            // a serialize mode give an Integer prop only the serialize mode, while a Number prop
            // gets both.
            boolean isValTypeMatch = destValType.equals(prop.type);

            // Here the loop variable prop is an attribute key, shadowing the builder's prop used
            // in the line above.
            for (PropertyDefs.Attribute prop : ALL_ATTRS) {
                // if the destination type is the same as the default type, or the property value isn't affected by the
                // destination, then collect it
                // also never collect value if it's already set at the destination
                if ((isValTypeMatch || !prop.requiresExactValMatch)
                        && this.attrs.isDefined(prop)
                        && !dest.isDefined(prop))
                    dest.set(prop, this.attrs.get(prop));
            }
        }
    }
    
    /**
     * Creates the comparison editor for a prop, given the parent component and the data.
     */
    public static interface IComparisonEditorSupplier<ObjT extends IMerlinObj,ValT> {
        IPropComparisonEd<? super ObjT,ValT> get(Component parent, EvdatorData vd);
    }
}
