package evdator.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/** Base interface for objects in the data hierarchy.
 * <p>
 * 
 * Provides:
 * <ul>
 * <li>Direct support for clone();
 * <li>Direct support for equals() and hashCode();
 * <li>Direct support for restoreFrom(), to re-initialize an object from another instance;
 * <li>Direct support for properties.
 * </ul>
 * 
 */
public interface IMerlinObj extends IDomainObject<EvdatorData>, Serializable, Cloneable
{
    //<editor-fold defaultstate="collapsed" desc="Hierarchy">
    public boolean isComposite();
    public Collection<? extends IMerlinObj> getChildren();
    /** Assigns the domain and parent of this object. */
    public void setDomain(EvdatorData domain, IMerlinObj parent);
    /** Returns parent for this object in its domain. */
    public default Object getParent()
    {
        return getDomain()!=null ? getDomain().hierarchy.getParent(this) : null;
    }
    //</editor-fold>

    /** Clone is allowed to be shallow or deep.
     *  <p>
     *  It is advised that implementers declare return type as subclass for type safety.
     * 
     *  @return the cloned (usually, shallow-cloned) object. */
    public Object clone();
    
    /** Objects with "placeholder" status stand in the hierarchy for a node which is actually a separate "tree".
     * <p>
     * NOTE: very few internal things need to query this.
     * @return "true" if the object is a placeholder hierarchy object, "false" otherwise. */
    public default boolean isPlaceholder() { return false; }
    
    /** Gets an ID to be stored with results files that allows this object to be associated with its computed results.
     * <p>
     * Note the default behavior returns -1 and tells any caller "no results association."
     * <p>
     * Note: Implementers returning values other than -1 must make sure that clone() copies this result.
     * @return A unique node result ID, or -1 if none can be obtained.
     */
    public default long getResultsId() { return -1; }
    
    /** Object is required to implement object equality.
     * <p>
     * Implementers must make sure the result is consistent with {@link #hashCode()}.
     */
    @Override
    public boolean equals(Object obj);
    @Override
    public int hashCode();
    
    /** Restores object to state of another instance given as restoreState.
     * <p>
     * restoreState is the same type of object this IMerlinObj is.
     * <p>
     * 
     * Generally speaking, this method is not responsible for restoring hierarchy relations, except in cases
     * where those do not involve adding new child members (such as restoring a composite's name).
     * <p>
     * 
     * Hierarchy changes must be handled by the Undo or Redo handler.
     */
    public void restoreFrom(Object restoreState);
    /** Gets an object used for restoring the state of this object. In most cases it will be a deep-copy (full, or partially shallow-cloned),
     *  but it can be a shallow-copy when that suffices to restore the state.
     */
    public Object getRestoreObj();
    
    //----------------------------------------------
    //             PROPERTY HANDLING
    //----------------------------------------------
    
    /** Describes how properties from child objects are retrieved.
     */
    public static enum SupportMode
    {
        LOCAL_ONLY,
        INTERSECTION,
        UNION;
    }
    /** Gets the properties supported in the given mode. */
    public Set<TypedProp<?>> getSupportedProps(SupportMode mode);
    /** Check if local property is supported.
     *  Only properties specifically supported by *this object*
     *  are reported as supported; so, a property supported by all children but not this node will be reported
     *  as unsupported.
     */
    default boolean isSupportedLocally(TypedProp<?> prop)
    {
        return getSupportedProps(SupportMode.LOCAL_ONLY).contains(prop);
    }
    
    /** Inserts an "undo" entry that restores the current value of the specified property.
     * <p>
     * No checking is done to verify property should be allowed for the actual type of object, this is the responsibility of the caller.
     */
    public <T, PropT extends TypedProp<T>> void insertUndoEntry_propRestore(PropT prop);
    
    public <T> void set(TypedProp<T> prop, T val);
    
    /** Gets property value for the node, including details on how it is set in the hierarchy of the given object. */
    public <T> PropValue<T> getWithDetails(TypedProp<T> prop);
    
    /** Gets property value for a given property, or null if it has no value. */
    public default <T> T get(TypedProp<T> prop)
    {
        PropValue<T> propVal = getWithDetails(prop);
        
        //the property must be supported; with assertions disabled an unsupported property yields 'null'
        assert (propVal.isSupported());
        return propVal.orElse(null);
    }
}
