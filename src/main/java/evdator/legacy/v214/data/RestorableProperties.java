/*
 * Wraps a PropertySet so that each change fires a change event: set reports the single property,
 * while clear and merge report the whole object. restoreFrom and replace copy another instance's
 * properties in by clearing and then merging, with updates paused around the pair.
 */
package evdator.legacy.v214.data;

import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.feature.props.PropertyDefs;

/** Common base class for immutable/atomic mutable properties */
public class RestorableProperties extends AMerlinObj implements Cloneable
{
	static final long serialVersionUID = 1L;
	public PropertySet d_props = new PropertySet();
	
	@Override
	public void restoreFrom(Object obj)
	{
		// Objects of any other type are ignored, leaving the current properties untouched.
		if (!(obj instanceof RestorableProperties))
			return;
		RestorableProperties props = (RestorableProperties)obj;
		replace(props);
	}
	
	public void merge(RestorableProperties props)
	{
		d_props.merge(props.d_props);
		changedEvt();
	}
	
	public void replace(RestorableProperties props)
	{
		pauseUpdates();
		clear();
		merge(props);
		resumeUpdates();
	}
	
	@Override
	public RestorableProperties clone()
	{
		RestorableProperties props = (RestorableProperties)super.clone();
		// super.clone() is shallow, so without this the copy and the original would hold the same
		// PropertySet reference.
		props.d_props = d_props.clone();
		return props;
	}
	
	@Override
	protected PropertyDefs<? extends IMerlinObj> getPropertyDefs()
	{
		return null;
	}

	@Override
	public <T> void set(TypedProp<T> prop, T val)
	{
		d_props.set(prop, val);
		changedEvt(prop);
	}
	
	public void clear()
	{
		d_props.clear();
		changedEvt();
	}

	public <T> boolean isDefined(TypedProp<T> prop)
	{
		return d_props.isDefined(prop);
	}

	@Override
	public <T> T get(TypedProp<T> prop)
	{
		return d_props.get(prop);
	}
}
