/*
 * Flat model object whose property values all live in one PropertySet, which the property
 * definitions reach through the shared PROPDEFS_STORAGE accessor pair. Subclasses build their
 * definitions with newPropertyDefs. reset sets every locally supported property back to its
 * default while updates are paused. merge copies in the values of another object of the same class
 * and then fires a change.
 */
package evdator.data;

import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.feature.props.PropertyDefs;

public abstract class AFlatModelData extends AMerlinObj{
	
	static final long serialVersionUID = 1L;

	//PropertyDefs superclass implementation
	protected static <T extends AFlatModelData> PropertyDefs<T> newPropertyDefs(
			Class<T> objType, 
			PropertyDefs<? super T>... props
			){
		// Each definition set built here shares PROPDEFS_STORAGE, so values are read from and
		// written to the object's d_properties.
		return new PropertyDefs<>(objType, PROPDEFS_STORAGE, props);
	}

	///storage backing the property defs: values live in d_properties
	protected static final PropertyDefs.IStorage<AFlatModelData> PROPDEFS_STORAGE = 
			PropertyDefs.serializedOnly(
					obj -> obj.d_properties, 
					(obj -> obj.d_properties = new PropertySet())
					);
	
	private PropertySet d_properties= new PropertySet();
	
	
	public void reset() {
		pauseUpdates();
		this.d_properties.clear();
		for(TypedProp prop : this.getSupportedProps(IMerlinObj.SupportMode.LOCAL_ONLY)) {
			this.set(prop 
						, prop.defVal
					);
		}
		resumeUpdates();//fire any changes
	}
	
	
	public boolean merge(AFlatModelData props) {
		// The classes must match exactly; an instance of a subclass or superclass is rejected and
		// nothing changes.
		if(!this.getClass().equals(props.getClass())) {return false;}
		this.d_properties.merge(props.d_properties);
		changedEvt();
		return true;
	}
	
	
	@SuppressWarnings("unlikely-arg-type")
	@Override
	public AFlatModelData clone() {
		return (AFlatModelData) super.clone();
		
	}

}
