/*
 * Adds a visibility flag of the group's own to Composite. The hidden STORED_VISIBILITY property
 * reads and writes d_visible through getLocalVisibility and setLocalVisibility. isVisible and
 * setVisible go through the shared EvdatorData.VISIBILITY property instead, using the defs that
 * getPropertyDefs returns. defineVisibilityLocally lets subclasses wire that shared property onto
 * their own defs, backed by the same field.
 */
package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;

/** Group node with its own local visibility.
 *  <p>
 *  This node type is mainly used for naming groups and flipping visibility.
 */
public class GeomComposite<ObjT extends IMerlinObj> extends Composite<ObjT>
{
    private static final long serialVersionUID = 6410485383956905837L;

    /** We always store Composite PropertyDefs but it's singleton per-class. */
    public static final PropertyDefs<GeomComposite> PROP_TYPES = new PropertyDefs<>(GeomComposite.class,
        Composite.PROP_TYPES, null);

    /**
     * Defaults to true and is backed only by d_visible through the getter and setter given here.
     * Each change to it goes through setLocalVisibility.
     */
    protected static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("GeomComposite.VISIBILITY", true)
        .attrMarkers(EvdatorData.VISIBILITY_MARKER)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrGetter((Function<GeomComposite, Boolean>) GeomComposite::getLocalVisibility, null)
        .attrSetter((BiConsumer<GeomComposite, Boolean>) GeomComposite::setLocalVisibility)
        .attrSurrogateEquals(null)
        .attrFinish();
    
    /** Defines the visibility property locally on the specified composite's PropertyDefs.
     */
    protected static DisplayProp<Boolean> defineVisibilityLocally(PropertyDefs<? extends GeomComposite> defs, boolean includeInSurrogateEquals)
    {
        TypedProp<Boolean> local = defs.copyFrom(PROP_TYPES, STORED_VISIBILITY);
        // Wraps EvdatorData.VISIBILITY on the given defs so that reads come from the copied local
        // property. Undo entries restore STORED_VISIBILITY, so undoing a visibility change resets
        // d_visible.
        final PropertyDefs<? extends GeomComposite>.AttributeBuilder<Boolean, DisplayProp<Boolean>> builder = defs.storeAsWrapper(EvdatorData.VISIBILITY)
                .attrGetter((Function) (Function<GeomComposite, Boolean>) GeomComposite::getLocalVisibility, local)
                .attrSetter((BiConsumer) (BiConsumer<GeomComposite, Boolean>) GeomComposite::setLocalVisibility)
                .attrUndoPropRestore(STORED_VISIBILITY);
        // The wrapper is excluded from surrogate equality only when the caller asks for it.
        if (!includeInSurrogateEquals)
            builder.attrSurrogateEquals(null);
        
        return builder.attrFinish();
    }
    
    private boolean d_visible = true;

    public GeomComposite(String name)
    {
        super(name);
    }
    
    /**
     * Only the default fields of this class, including d_visible, are read here. The children and
     * caches are set up by Composite's own readObject.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }
    
    @Override
    public Composite<?> newGroup(String name)
    {
        return new GeomComposite(name);
    }
    
    @Override
    public Predicate<IMerlinObj> getFilter()
    {
        return Filters.acceptAll();
    }
    /** We always store Composite PropertyDefs but it's singleton per-class. 
     */
    @Override
    protected PropertyDefs<? extends GeomComposite> getPropertyDefs()
    {
        return PROP_TYPES;
    }

    @Override
    public GeomComposite clone()
    {
        return (GeomComposite) super.clone();
    }

    protected final boolean getLocalVisibility()
    {
        return d_visible;
    }
    protected final void setLocalVisibility(boolean visible)
    {
        // Skipping equal values means no change event fires for a no-op set.
        if (visible == d_visible)
            return;
        d_visible = visible;
        changedEvt(STORED_VISIBILITY);
    }

    @Override
    public boolean isVisible()
    {
        // When the property yields no value, the group counts as visible.
        return getWithDetails(EvdatorData.VISIBILITY).orElse(true);
    }
    @Override
    public void setVisible(boolean visible)
    {
        set(EvdatorData.VISIBILITY, visible);
    }
    
    @Override
    public String getNewGroupName()
    {
        return Intl.intl("Geometry Group");
    }
}
