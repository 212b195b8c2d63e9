/*
 * Base for model objects that belong to an EvdatorData domain. It routes property reads and
 * writes, cloning, restore, equality checks and topology streaming through the PropertyDefs that
 * each subclass supplies. setDomain controls membership: it detaches through removeFromDomain and
 * attaches through addToDomain, which keep the domain's hierarchy, geometry-location index and
 * topology in step and recurse into children. Composites delegate properties they don't define
 * locally to CompositePropertyUtil over their children. changedEvt passes each change on to parent
 * composites, including proxy parents, and to the domain indexes, with updates paused so the
 * events fire together.
 */
package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

import evdator.data.schematics.ISchematicObj;
import evdator.feature.props.PropertyDefs;
import evdator.geom.IMerlinGeomSrc;
import evdator.util.MerlinUtil;

public abstract class AMerlinObj extends ADomainObject<EvdatorData> implements IMerlinObj, Serializable{

	//MERLIN IMERLINOBJ IMPLEMENTATION
	static final long serialVersionUID = 1L;
	
	public static final Logger LOGGER = Logger.getLogger(AMerlinObj.class.getSimpleName());

	
	@Override
	public boolean isComposite() {return false;}//leafs != composites
	
	@Override
	public Collection<? extends IMerlinObj> getChildren(){return Collections.emptyList();}//leafs have no children

	/**
	 * Uses default field serialization only, with no extra data written or read.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
	    out.defaultWriteObject();
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
	}
	
	@Override
	public AMerlinObj clone(){
		// After the superclass copy, the property definitions copy this object's property values
		// into the clone.
		AMerlinObj clone= (AMerlinObj) super.clone();
		((PropertyDefs) this.getPropertyDefs()).cloneValues(this, clone);
		return clone; 
	}
	
	@Override
	public final int hashCode(){
		return super.hashCode();
	}
	
	@Override
	public final boolean equals(Object obj){
		return super.equals(obj);
	}
	
	protected void removeFromDomain(EvdatorData domain, IMerlinObj parent) {
		// Called before super.setDomain swaps the domain, so getDomain() at the end still returns
		// the old domain. Hierarchy removal stays last so the object is still in the hierarchy
		// while its children detach and the removed event fires.
		if (this instanceof ISchematicObj)          { domain.topology.   remove   ((ISchematicObj) this); }
		if (this instanceof IMerlinGeomSrc)         { domain.geomLocation.remove  ((IMerlinGeomSrc)this); }
		
		for (IMerlinObj child: this.getChildren()){//leafs have no children
			child.setDomain(null,this);
		}
		
		removedEvt(this);
		
		this.getDomain().hierarchy.removeFromHierarchy(this);//VERY LAST orphaning
	}
	
	protected void addToDomain(EvdatorData domain, IMerlinObj parent) {
		// The hierarchy entry comes first, so this object is already placed when its children
		// attach with it as their parent. The index entries are added only after the children.
		domain.hierarchy.addToHierarchy(parent,this);//VERY First -- breeding the structure
		addedEvt(this);
		
		for (IMerlinObj child: this.getChildren()){//leafs have no children
			child.setDomain(domain,this);
		}

		if (this instanceof IMerlinGeomSrc)         { domain.geomLocation.add(   ((IMerlinGeomSrc) this)); }
		if (this instanceof ISchematicObj)          { domain.topology.add   ((ISchematicObj)     this); }
		
	}

	@Override
	public void setDomain(EvdatorData domain, IMerlinObj parent) {

		// Setting the same domain again, including null to null, does nothing, so no events fire.
		// Moving from domain A to domain B removes the object from A while paused, swaps the
		// reference, then adds it to B while paused.
		if (this.getDomain() == domain) {return;}
		if (this.getDomain()!=  null) {
			this.pauseUpdates();
			this.removeFromDomain(getDomain(),parent);
			this.resumeUpdates();
		}
		super.setDomain(domain);

		if (domain != null) {
			this.pauseUpdates();
			this.addToDomain(getDomain(),parent);
			this.resumeUpdates();
		}
	}

	/**
	 * <b>Do not use unless forced to adhere to this base class method. Use the setdomain method</b>
	 * @param owner
	 * @deprecated
	 */
	@Deprecated
	@Override
	public void setDomain(EvdatorData owner) {
		// Only swaps the domain reference. It skips the hierarchy, index and child work that the
		// two-argument form does.
		super.setDomain(owner);
	}

	
	///PROPERTY MAP PORTION
	
	/**
	* Obtain an instance-specific propertydefs registry. 
	* Returns only local props. Superclass implements supported props from children.
	* Note: Avoid modifications to output, implement listener instead.
	* @see IMerlinObj::getSupportedProps
	* @return {@link PropertyDefs} class responsible for grokking IMerlinObj props
	*/
	protected abstract PropertyDefs<? extends IMerlinObj> getPropertyDefs();
	
	
	@Override
	public Set<TypedProp<?>> getSupportedProps(SupportMode mode) {
		// Leaves ignore the mode and return only their local definitions.
		if(!isComposite()) {
			return getPropertyDefs().props();
		}
		
		switch (mode) {
		case LOCAL_ONLY:// return props that are locally useable
			return getPropertyDefs().props();
			
		case UNION:
			
		case INTERSECTION:

			///combine props from local defs and from the children
			Set<TypedProp<?>> inherited = CompositePropertyUtil.getSupportedProps(mode, getChildren());
			Set<TypedProp<?>> local = this.getPropertyDefs().props();
			
			if(local.isEmpty() || inherited.isEmpty()) {//inherit partial or local partial(includes both empty cases).
				if(!local.isEmpty()) {return local;}
				if(!inherited.isEmpty()) {return inherited;}
				return Collections.emptySet();//no local and no inherit
			}
			
			// inherited not empty, local not empty: return the union
			Set<TypedProp<?>> result = new LinkedHashSet<>(inherited);
			result.addAll(local);
			return result;
			
		default:
			return Collections.emptySet();//should be dead code
		}
		
	}
	
	@Override
	public <T> void set(TypedProp<T> prop, T val) {
		PropertyDefs props= getPropertyDefs();
		// A composite forwards a property that its own definitions lack to its IMerlinObj
		// children, then raises a single change for that property. Otherwise the definitions store
		// the value on this object.
		if(this.isComposite() && !props.has(prop)) {
			this.pauseUpdates();
			CompositePropertyUtil.setValue(prop, val, theUtil.filter(this.getChildren(), IMerlinObj.class));
			changedEvt(prop);
			this.resumeUpdates();
			return;
		}
		props.setValue(this, prop, val);
	}
	
	/** Abstracted EDT command for synchronous setting from within object.
	 * @return true if value changed
	 */
	protected final <T> boolean setToPropertySet(TypedProp<T> prop, T value) {
		PropertyDefs props = getPropertyDefs();
		// Writes straight through compareAndSetDirect; the result reports whether the stored value
		// differed.
		return props.compareAndSetDirect(this, prop, value);
	}
	
	@Override
	public <T> PropValue<T> getWithDetails(TypedProp<T> prop) {
		PropertyDefs props = getPropertyDefs();
		
		// Same rule as set: a composite reads a property it doesn't define from its children.
		if(this.isComposite() && !props.has(prop)) {
			return CompositePropertyUtil.getValue(prop,this.getChildren());
		}else {
			return props.getValue(this, prop);			
		}
		
	}
	
	@Override
	public AMerlinObj getRestoreObj() {
		// Seeds the restore object with a bare superclass copy, not this class's clone(), so
		// cloneValues is not run and the definitions decide what gets captured.
		return (AMerlinObj) ((PropertyDefs) getPropertyDefs()).getRestoreObj(this, (AMerlinObj) super.clone());
	}
	
	@Override
	public void restoreFrom(Object obj) {
		if(obj == null) {return;}

		// Only the exact same class is accepted; a mismatch is logged at WARNING level and
		// ignored.
		if(!this.getClass().equals(obj.getClass())) {
			LOGGER.log(Level.WARNING, () -> String.format("Restore failed. Trying to restore from the wrong " +
					"type. Expected to restore from %s; found %s", this.getClass().getSimpleName(),
					obj.getClass().getSimpleName()));
			return;
		}
		AMerlinObj merlinObj = (AMerlinObj)obj;
		((PropertyDefs) getPropertyDefs()).restoreFrom(merlinObj, this);
	}
	
	@Override
	public <T,PropT extends TypedProp<T>> void insertUndoEntry_propRestore(PropT prop) {
		EvdatorData session = this.getDomain();
		// With no session there is nowhere to record an undo entry.
		if(session == null) {return;}

		PropertyDefs propertyDefs = getPropertyDefs();
		propertyDefs.insertUndoEntry_propRestore(session, this, prop);
	}
	
	
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		// Requires the exact class. comparedSet is passed to the definitions so that pairs already
		// compared can be tracked across the comparison.
		if (this==comparable){//Memory equals
			return true;
		}
		if(comparable ==null || !this.getClass().equals(comparable.getClass())) {//no cross comparisons allowed.
			return false;
		}
		var merlinObj = (AMerlinObj) comparable;
		return ((PropertyDefs) getPropertyDefs()).surrogateEquals(this, merlinObj,comparedSet);
	}
	
	public boolean surrogateEquals(Object comparable) {
		if (this==comparable){//Memory equals
			return true;
		}
		// isInstance also accepts subclasses of this object's class, unlike cyclicEquals. A null
		// comparable fails the check. No comparedSet is passed.
		if(!this.getClass().isInstance(comparable)) {
			return false;
		}
		var merlinObj = (AMerlinObj) comparable;
		return ((PropertyDefs) getPropertyDefs()).surrogateEquals(this, merlinObj,null);
	}
	
	
	public void takeDepSnapshot(DepList<EvdatorData> deps) {
		((PropertyDefs) getPropertyDefs()).takeDepSnapshot(this, deps);
	}
	
	public void writeTopology(ObjectOutputStream oos) throws IOException {
        ((PropertyDefs) getPropertyDefs()).delayWriteObj((ObjectOutputStream)oos, this);
        for(ISchematicObj child : theUtil.filter(this.getChildren(),ISchematicObj.class)) {
        	child.writeTopology(oos);
        }
	}
    
	public void readTopology(ObjectInputStream ois) throws IOException,ClassNotFoundException {
        ((PropertyDefs) getPropertyDefs()).delayReadObj(ois, this);
        
        for(ISchematicObj child : theUtil.filter(this.getChildren(),ISchematicObj.class)) {
        	child.readTopology(ois);
        }
	}
	
	protected <T extends IMerlinObj> void addChild(T child) {
		// Attaching through setDomain with this object as parent does the hierarchy and index
		// work. The child takes this object's current domain, which may be null.
		child.setDomain(this.getDomain(), this);
		changedEvt(EvdatorData.CHILD_ADDED);
	}

	 
	protected <T extends IMerlinObj> void addChildren(T... children) {
		addChildren(Arrays.asList(children));
	}
	
	protected <T extends IMerlinObj> void addChildren(Collection<T> children) {
		// Pausing makes a batch of additions fire together when updates resume.
		pauseUpdates();
		for(T child : children) {
			addChild(child);
		}
		resumeUpdates();
	}
	
	protected <T extends IMerlinObj> void removeChild(T child) {
		child.setDomain(null, this);
		changedEvt(EvdatorData.CHILD_REMOVED);
	}
	
	protected <T extends IMerlinObj> void removeChildren(T... children) {
		removeChildren(Arrays.asList(children));
	}

	protected <T extends IMerlinObj> void removeChildren(Collection<T> children) {
		pauseUpdates();
		for(T child : children) {
			removeChild(child);
		}
		resumeUpdates();
	}

	///DISPLAY PORTION
	
	/**
	 * Checks that the change list is not empty, and all of the changes match a given condition
	 * @param changeList
	 * @param changeTest
	 * @return
	 */
	protected static boolean allChangesMatch(Object[] changeList, Predicate<Object> changeTest) {
		// An empty list returns false, because allMatch is true on an empty stream. A bare
		// changedEvt() therefore counts as a general change instead of matching every filter.
		if(changeList.length == 0) {return false;}
		return Stream.of(changeList)
	        	.allMatch(changeTest);                
	}
	
	@Override
	public boolean changedEvt(Object... changes) {
		this.pauseUpdates();
		((PropertyDefs) this.getPropertyDefs()).changedEvt(this, changes);
	    ///Bubbling Changes applicable to PARENT COMPOSITE
		if(!allChangesMatch(changes,Filters.accept(EvdatorData.SELECTION_CHANGED))) {
			///getParent() doesn't correspond to real parent if moved by proxy
			Set<Object> parents = new LinkedIdentityHashSet<>();
			// The identity set combines the recorded parent with any proxy parents and drops
			// duplicates.
			parents.add(this.getParent());
			Collection<Object> proxyParents = Proxy.getProxyParents(this, true);
			if(proxyParents != null) {
				parents.addAll(proxyParents);
			}
			
			Predicate<Object> isVisibilityEvent = MerlinUtil::isVisibilityEvent;

            for(Object parent : parents) {
                // A composite parent receives the original changes only if all of them are
                // visibility events; otherwise it gets a bare change. Its property cache is marked
                // dirty in both cases.
                if (parent instanceof Composite) {
                        if(allChangesMatch(changes,isVisibilityEvent)) {
                            ((Composite) parent).changedEvt(changes);
                        }else {
                            ((Composite) parent).changedEvt();
                        }

                        ((Composite) parent).markPropsCacheDirty();
                }
            }
		}
        

		if (this.getDomain() != null) {

			if (this instanceof IMerlinGeomSrc) {
				// Geometry is re-indexed unless every change is a selection, connection or
				// visibility event.
				if(!allChangesMatch(changes,Filters.accept(
						EvdatorData.SELECTION_CHANGED,
						EvdatorData.CONNECTION
						).or(
								MerlinUtil::isVisibilityEvent
						))) {
														///skip the update if only selection, connection or visibility changed
					this.getDomain().geomLocation.update((IMerlinGeomSrc) this);
				}
			}
			if (this instanceof ISchematicObj) {
				// The topology is refreshed only when TOPOLOGY is among the changes.
				if(theUtil.contains(EvdatorData.TOPOLOGY,changes)) {
					this.getDomain().topology.changed((ISchematicObj) this);
				}
			}
		}

		// The superclass event runs last, still inside the pause, so all the notifications above
		// are released together.
		boolean result =super.changedEvt(changes);
		this.resumeUpdates();
		return result;
	}
	



}
