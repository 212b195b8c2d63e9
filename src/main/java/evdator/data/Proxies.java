/*
 * Keeps a reverse index from each proxied object to the proxies that wrap it, using an
 * identity-keyed map and identity sets that keep insertion order. Proxy instances add and remove
 * themselves here as their domain changes, and lookups for an object with no proxies fall back to
 * an empty set.
 */
package evdator.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/** All proxies of a EvdatorData, stored there.
 *  Allows reverse lookup of proxies for IMerlinObjs
 */
public class Proxies implements Serializable {
	private static final long serialVersionUID = 8953619384941835754L;

	/** Maps each proxied object to the set of its proxies, by identity */
	private Map<IMerlinObj, Set<Proxy<? extends IMerlinObj>>> proxiesMap;
	
	public Proxies() {
		proxiesMap = new LinkedIdentityHashMap<>();
	}
	
	public Proxies(Map<IMerlinObj,Set<Proxy<? extends IMerlinObj>>> proxiesMap) {
		this.proxiesMap = proxiesMap;
	}

	public void add(Proxy<?> proxy) {
		IMerlinObj obj = proxy.getObj();
		assert obj != null;
		
		// Creates the set on an object's first proxy; any later proxy of the same object joins
		// that set.
		proxiesMap.computeIfAbsent(obj, o -> new LinkedIdentityHashSet<>());
		proxiesMap.get(obj).add(proxy);
	}
	
	public void remove(Proxy<?> proxy) {
		Set<Proxy<? extends IMerlinObj>> set = proxiesMap.get(proxy.getObj());
		
		if (set == null)
			return; //proxy may already have been removed
		
		set.remove(proxy);
		
		// Dropping the key once the last proxy leaves makes getProxies fall back to the empty set
		// and keeps getAllProxies from visiting empty sets.
		if (set.isEmpty())
			proxiesMap.remove(proxy.getObj());
	}
	
	public Set<Proxy<? extends IMerlinObj>> getProxies(IMerlinObj obj) {
		// The fallback Collections.emptySet() is immutable, so callers must not add to the
		// returned set.
		return proxiesMap.getOrDefault(obj, Collections.emptySet());
	}
	
	public <T extends INamedMerlinObj> Proxy<? extends T> findFirstProxy(T obj, Predicate<Proxy<? extends T>> filter) {
		// Returns the first proxy, in insertion order, that passes the filter, or null if none
		// does.
		return (Proxy<T>) (getProxies(obj).stream().map(p -> (Proxy<T>)p).filter(filter).findFirst().orElse(null));
	}
	
	public Set<Proxy<? extends IMerlinObj>> getAllProxies() {
		Set<Proxy<? extends IMerlinObj>> allProxies = new LinkedIdentityHashSet<>();
		
		for (Set<Proxy<? extends IMerlinObj>> proxies : proxiesMap.values())
			allProxies.addAll(proxies);
		
		return allProxies;
	}
}
