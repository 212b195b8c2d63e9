package evdator.feature.props;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.function.BiConsumer;
import java.util.function.Function;

import thunderheadeng.util.PropertySet;

import evdator.data.IMerlinObj;

/**
 * Contains all properties. Used to separate property storage from the properties themselves.
 * Also high-level interface for doing operations on IPropertied objects.
 */
public final class PropertyValues implements Serializable
{
    private static final long serialVersionUID = 1L;

    //--------------------------------------------------------------------------------------------------------
    //  static
    //--------------------------------------------------------------------------------------------------------

    public static <ObjT extends IMerlinObj> PropertyDefs.IStorage<ObjT> storage(
        Function<ObjT, PropertyValues> getValues,
        BiConsumer<ObjT, PropertyValues> setValues)
    {
        // Each accessor reads through getValues at call time, so a PropertyValues swapped in by
        // the reset lambda is seen by later reads. The reset always installs a fresh empty
        // instance, dropping both serialized and transient properties.
        return new PropertyDefs.Storage<>(
            obj -> getValues.apply(obj).d_serialized,
            obj -> getValues.apply(obj).d_transient,
            obj -> setValues.accept(obj, new PropertyValues())
        );
    }

    //--------------------------------------------------------------------------------------------------------
    //  fields
    //--------------------------------------------------------------------------------------------------------

    /** Properties that get serialized. */
    private PropertySet d_serialized;

    /** Properties that do not get serialized, eg not saved in a project file. */
    private transient PropertySet d_transient;

    //--------------------------------------------------------------------------------------------------------
    //  .ctor
    //--------------------------------------------------------------------------------------------------------

    /** Creates new empty property set. */
    public PropertyValues()
    {
        // Both sets start empty and distinct, so writes to one never show up in the other.
        this(new PropertySet(), new PropertySet());
    }

    /**
     * The given sets are stored as passed, not copied; later changes by the caller are visible
     * here.
     */
    public PropertyValues(PropertySet serializedProps, PropertySet transientProps)
    {
        // A null set is stored as given; only deserialization replaces d_transient, nothing here
        // checks the arguments.
        d_serialized = serializedProps;
        d_transient = transientProps;
    }

    //--------------------------------------------------------------------------------------------------------
    //  methods
    //--------------------------------------------------------------------------------------------------------

    /** get the serialized properties */
    public PropertySet getSerialized()
    {
        // Returns the live set, so callers modify this object's state directly.
        return d_serialized;
    }

    /** get the transient properties */
    public PropertySet getTransient()
    {
        // Returns the live set; anything put here is lost on serialization and comes back empty
        // after readObject.
        return d_transient;
    }

    //--------------------------------------------------------------------------------------------------------
    //  implementation
    //--------------------------------------------------------------------------------------------------------

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        // serialize normally
        in.defaultReadObject();

        // recreate properties that couldn't be serialized
        d_transient = new PropertySet();
    }
}
