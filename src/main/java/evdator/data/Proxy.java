/*
 * Wraps a named object so it can appear elsewhere in the hierarchy while delegating name,
 * children, composite status, supported props and rename support to it. The proxy's own state is
 * its enabled flag; property writes go to the proxy when its defs contain the prop and always to
 * the wrapped object, while reads prefer the proxy's own definition. On every domain change the
 * proxy moves its registration in the domain's Proxies index before the base class records the new
 * domain, and it declares a dependency on the wrapped object.
 */
package evdator.data;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.feature.props.DisplayProp;
import evdator.feature.props.PropertyDefs;
import evdator.util.Dependencies;

public class Proxy<T extends INamedMerlinObj> extends AMerlinObj implements INamedMerlinObj, IDirectDependent<EvdatorData> {
	static final long serialVersionUID = -3893471045648835311L;
	
	public static final PropertyDefs<Proxy> PROP_TYPES = new PropertyDefs<>(Proxy.class, PropertyDefs.legacy(null));
	/**
	 * Stored as plain data under EvdatorData.ENABLED and backed by d_enabled; the setter goes
	 * through setEnabled(val), which also notifies the wrapped object.
	 */
	public static final DisplayProp<Boolean> ENABLED = (DisplayProp) PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED)
			.attrGetter((Function) (Function<Proxy, Boolean>) Proxy::isEnabled, null)
			.attrSetter((BiConsumer) (BiConsumer<Proxy, Boolean>) (proxy,val) -> proxy.setEnabled(val))
			.attrSurrogateEquals(null)
			.attrFinish();
	
	private final T d_obj;
	private boolean d_enabled = true;
	
	public Proxy(T obj) {
		d_obj = obj;
	}
	
	//Wrapper functions delegating to the proxied object
	@Override
	public String getName() {
		return d_obj.getName();
	}
	
	@Override
	public void setName(String name) {
		d_obj.setName(name);
	}
	
	@Override
	public boolean isComposite() {
		return d_obj.isComposite();
	}
	
	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return d_obj.getChildren();
	}
	
	@Override
	public PropertyDefs<Proxy> getPropertyDefs() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<TypedProp<?>> getSupportedProps(SupportMode mode) {
		return d_obj.getSupportedProps(mode);
	}
	
	/** Adds proxy only property support to proxy and propagates value to proxied object
	 */
	@Override
	public <U> void set(TypedProp<U> prop, U val) {
		pauseUpdates();
		
		PropertyDefs props = getPropertyDefs();
		// Only props in the proxy's own defs, such as ENABLED, are stored on the proxy; every
		// prop, ENABLED included, is then also pushed to the wrapped object, all between
		// pauseUpdates and resumeUpdates.
		if (props.has(prop))
			props.setValue(this, prop, val);
		d_obj.set(prop, val);//pushes to proxied underlying object
		changedEvt(prop);
		
		resumeUpdates();
	}
	
	@Override
	public <U> PropValue<U> getWithDetails(TypedProp<U> prop) {
		PropertyDefs props = getPropertyDefs();
		// ENABLED is read from the proxy and everything else from the wrapped object, so two
		// proxies of the same object can differ in enabled state.
		if (props.has(prop)) {
			return props.getValue(this, prop);
		} else {
			return d_obj.getWithDetails(prop);
		}
	}
	
	//Proxy specific functions
	public boolean isEnabled() {
		return d_enabled;
	}
	
	public void setEnabled(boolean enabled) {
		setEnabled(enabled,true);
	}
	
	public void setEnabled(boolean enabled, boolean setToWrapped) {
		// An unchanged value returns at once, so no events fire.
		if(enabled != d_enabled) {
			d_enabled = enabled;
			pauseUpdates();
			// Raises visibility, enabled, general and ENABLED changes on the proxy; with
			// setToWrapped false the wrapped object gets no event.
			changedEvt(EvdatorData.VISIBILITY,EvdatorData.ENABLED, EventChannel.EVT_GENERAL, ENABLED);//notify abstract visibility updates as well
			if (setToWrapped)
				d_obj.changedEvt(EvdatorData.VISIBILITY,EvdatorData.ENABLED, EventChannel.EVT_GENERAL);//tell proxied object that its visibility may have changed
			resumeUpdates();
		}
	}
	
	/** Gets the proxied object */
	public T getObj() {
		return d_obj;
	}
	
	@Override
	public void setDomain(EvdatorData domain, IMerlinObj parent) {
		updateDomainProxy(domain);
		super.setDomain(domain, parent);
	}
	
	@Override
	public void setDomain(EvdatorData owner) {
		updateDomainProxy(owner);
		super.setDomain(owner);
	}

	/** Keeps domain proxy registration up to date */
	private void updateDomainProxy(EvdatorData domain) {
		// Must run before super.setDomain, because getDomain still returns the old domain here;
		// swapping the order would leave the proxy registered in the old domain's index.
		EvdatorData curDomain = (EvdatorData) getDomain();
		if(curDomain != null) {
			curDomain.proxies.remove(this);
		}
		
		if (domain != null)
			domain.proxies.add(this);
	}
	
	/** Given an IMerlinObj obj, retrieve all parents of all proxies that are bound to obj with set<Object> or null if none
	 */
	public static Collection<Object> getProxyParents(IMerlinObj obj, boolean includeDisabledProxies) {
		EvdatorData md = (EvdatorData) obj.getDomain();
		
		// Returns null rather than an empty collection both when the object has no domain and when
		// it has no proxies.
		if (md == null)
			return null;
		
		Set<Proxy<? extends IMerlinObj>> allProxies = md.proxies != null ? md.proxies.getProxies(obj) : Collections.emptySet();
		
		if (allProxies.isEmpty())
			return null;
		
		Collection<Object> allParents = new LinkedIdentityHashSet<>();
		
		for(Proxy<? extends IMerlinObj> p : allProxies) {
			// With two proxies, one disabled, and includeDisabledProxies false, only the enabled
			// proxy's parent is collected; parents are deduplicated by identity and parentless
			// proxies are skipped.
			if (includeDisabledProxies || p.isEnabled()) {
				Object parent = ((EvdatorData)obj.getDomain()).hierarchy.getParent(p);
				
				if (parent != null)
					allParents.add(parent);
			}
		}
		
		return allParents;
	}
	
	private static final DepCallback<EvdatorData,Proxy,IMerlinObj,IMerlinObj> OBJ_CALLBACK = Dependencies.newDependencyNoReplace(IMerlinObj.class);
	@Override
	public void takeDepSnapshot(DepList deps) {
		// Registers this proxy as depending on the wrapped object through OBJ_CALLBACK.
		deps.add(this, d_obj, OBJ_CALLBACK);
	}
	
	@Override
	public boolean isSetNameSupported() {
		return d_obj.isSetNameSupported();
	}
}
