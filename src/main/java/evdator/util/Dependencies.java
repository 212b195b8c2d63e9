/*
 * Finds which model objects in an EvdatorData reference which others, and builds DepCallback
 * descriptors that read, stream, replace and undo references held in a property. The
 * getObjReferences overloads reduce their class and object filters to one predicate via
 * toPredicate. They then snapshot either the whole tree or chosen sources, and pass each matching
 * source, link and target to a consumer. The newDependency variants differ in how a property value
 * yields references and how a replacement is written back, using replaceSetValue or
 * replaceUrnValue for set- and urn-valued properties.
 */
package evdator.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

public class Dependencies {
	
	public static void getObjReferences(EvdatorData md, Predicate<? super IMerlinObj> referencedTest,
			DepSnapshot.RefConsumer<? super IMerlinObj, ? super IMerlinObj> references) 
	{
		getObjReferences(md, Predicates.alwaysTrue(), referencedTest, references);
	}
	
	
	/**
	 * Collects each referenced object of the given class or a subclass, ignoring source and link.
	 * The identity-based linked set keeps one entry per object in first-found order, so an object
	 * referenced by several sources appears once.
	 */
	public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences(EvdatorData md, 
			Class<T> type, Predicate<? super T> referencedTest) 
	{
		LinkedIdentityHashSet<T> result = new LinkedIdentityHashSet<>();
		getObjReferences(md, t -> type.isAssignableFrom(t), o -> referencedTest.test((T) o), (s,l,t) -> result.add((T) t));
		return result;
	}
	
	public static <T> void getObjReferences(EvdatorData md, 
			Class<T> type, Predicate<? super T> referencedTest,
			DepSnapshot.RefConsumer<? super IMerlinObj, ? super T> references) 
	{
		getObjReferences(md, t -> type.isAssignableFrom(t), o -> referencedTest.test((T) o), (s,l,t) -> references.accept(s, l, (T) t));
	}
	
	public static void getObjReferences(EvdatorData md, Predicate<Class<? extends IMerlinObj>> types,
			Predicate<? super IMerlinObj> referencedTest,
			DepSnapshot.RefConsumer<? super IMerlinObj, ? super IMerlinObj> references) 
	{
		// The same combined test both configures the snapshot and filters the reported references.
		Predicate<Object> test = toPredicate(types, referencedTest);
		EvdatorDepSnapshot deps = new EvdatorDepSnapshot(md, test);
		deps.start(md, md.getChildren());
		deps.getObjReferences(IMerlinObj.class, IMerlinObj.class, test, references);
	}
	
	/**
	 * Recognizes the library's always-true and always-false predicates so common cases skip
	 * per-object class checks. For example, an always-true types predicate reduces the type test
	 * to an instanceof check. The object test casts to IMerlinObj and is combined after the type
	 * test.
	 */
	private static Predicate<Object> toPredicate(Predicate<Class<? extends IMerlinObj>> types,
			Predicate<? super IMerlinObj> referencedTest) 
	{
		Predicate<Object> typeTest = Predicates.alwaysTrue(types) ? (o -> o instanceof IMerlinObj) :
			Predicates.alwaysFalse(types) ? Predicates.alwaysFalse() :
			(o -> o instanceof IMerlinObj && types.test(((IMerlinObj)o).getClass()));
		Predicate<Object> objTest = Predicates.alwaysTrue(referencedTest) ? Predicates.alwaysTrue() :
			Predicates.alwaysFalse(referencedTest) ? Predicates.alwaysFalse() :
			(o -> referencedTest.test((IMerlinObj)o));
		return Predicates.and(typeTest, objTest);
	}
	
	public static <T extends IMerlinObj> void getObjReferences(EvdatorData vd, Collection<? extends IMerlinObj> sourceObjs, 
			Class<T> type, Predicate<? super T> referencedTest,
			DepSnapshot.RefConsumer<? super IMerlinObj, ? super T> references) 
	{
		getObjReferences(vd, sourceObjs, t -> type.isAssignableFrom(t), 
				o -> referencedTest.test((T) o), (s,l,t) -> references.accept(s, l, (T) t));
	}
	
	
	public static void getObjReferences(EvdatorData vd, Collection<? extends IMerlinObj> sourceObjs, 
			Predicate<Class<? extends IMerlinObj>> types,
			Predicate<? super IMerlinObj> referencedTest,
			DepSnapshot.RefConsumer<? super IMerlinObj, ? super IMerlinObj> references) {
		Predicate<Object> test = toPredicate(types, referencedTest);
		EvdatorDepSnapshot deps = new EvdatorDepSnapshot(vd, test);
		// Snapshots from the given sources, where the overload without sourceObjs starts from the
		// data's children instead.
		deps.takeSnapshot(sourceObjs);
		deps.getObjReferences(IMerlinObj.class, IMerlinObj.class, test, references);
	}
	
	/**
	 * @param replFilter a preconfigured filter for determining whether a given reference object can be replaced. May be null if replacement is not allowed 
	 * @see #newDependencyAsValue
	 * @see #newDependencyInSet
	 * @see #newDependencyInUrn
	 * @see #newDependencyGeneric
	 * @see #newDependencyContainedBy
	 * @see #newDependencyNoReplace
	 */
	public static <SrcT extends IMerlinObj,ValT,RefT> DepCallback<EvdatorData,SrcT,ValT,RefT> newDependency(
			TypedProp<ValT> prop, DLink link, Class<RefT> refType,
			DepCallback.StreamRefs<EvdatorData, SrcT, ValT, RefT> streamRefs,
			Predicate<? super RefT> replFilter,
			DepCallback.ReplaceDependencyVal<EvdatorData, SrcT, ValT, RefT> replaceRef) 
	{
		
		// Wraps the fixed filter as a GetReplacementFilter that ignores context and source; a null
		// filter stays null, which the parameter doc says disables replacement.
		return newDependency(prop, link, refType, streamRefs, (replFilter != null) ? (cx,src) -> replFilter : null, replaceRef);
	}
	
	/** Generic call for {@link #newDependency(TypedProp, DLink, Class, DepCallback.StreamRefs, DepCallback.GetReplacementFilter, DepCallback.ReplaceDependencyVal)} */
	public static <SrcT extends IMerlinObj,ValT,RefT> DepCallback<EvdatorData,SrcT,ValT,RefT> newDependencyGeneric(
			TypedProp<ValT> prop, DLink link, Class refType, // none type constraint on dependency object.
			RefT checkType,
			DepCallback.StreamRefs<EvdatorData, SrcT, ValT, RefT> streamRefs,
			DepCallback.GetReplacementFilter<EvdatorData, SrcT, RefT> getReplFilter,
			DepCallback.ReplaceDependencyVal<EvdatorData, SrcT, ValT, RefT> replaceRef) 
	{
		return newDependency(prop, link, refType, streamRefs, getReplFilter, replaceRef);
	}
	
	/**
	 * @param getReplFilter may be null if replacement is not allowed
	 * @see #newDependencyAsValue
	 * @see #newDependencyInSet
	 * @see #newDependencyInUrn
	 * @see #newDependencyGeneric
	 * @see #newDependencyContainedBy
	 * @see #newDependencyNoReplace
	 */
	public static <SrcT extends IMerlinObj,ValT,RefT> DepCallback<EvdatorData,SrcT,ValT,RefT> newDependency(
			TypedProp<ValT> prop, DLink link, Class<RefT> refType,
			DepCallback.StreamRefs<EvdatorData, SrcT, ValT, RefT> streamRefs,
			DepCallback.GetReplacementFilter<EvdatorData, SrcT, RefT> getReplFilter,
			DepCallback.ReplaceDependencyVal<EvdatorData, SrcT, ValT, RefT> replaceRef) 
	{
		// Pairs the caller's stream and replace callbacks with three property accessors: one reads
		// the current value, one inserts an undo entry restoring the property, and one writes the
		// new value with set.
		return new DepCallback<EvdatorData,SrcT,ValT,RefT>(link, refType, streamRefs, getReplFilter,
				new DepCallback.ReplaceDep<>(
						(cx,src) -> {
							PropValue<ValT> oval = ((IMerlinObj)src).getWithDetails(prop);
							assert oval.isUniform();
							return oval.orElse(null);
						},
						(cx,src,ref) -> {
							((IMerlinObj)src).insertUndoEntry_propRestore(prop);
						},
						(cx,src,val) -> {
							((IMerlinObj)src).set(prop, (ValT)val);
						},
						replaceRef
				));
	}
	
	/**
	 * @param replacementFilter may be null if replacement is not allowed
	 * @see #newDependency
	 * @see #newDependencyInSet
	 * @see #newDependencyInUrn
	 * @see #newDependencyGeneric
	 * @see #newDependencyContainedBy
	 * @see #newDependencyNoReplace
	 */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<EvdatorData, SrcT, RefT, RefT> newDependencyAsValue(
			TypedProp<RefT> prop, DLink link, Class<RefT> refType,
			Predicate<? super RefT> replacementFilter)
	{
		// Handles a property whose value is itself the single reference: the stream has one
		// element, and the replacement is returned unchanged as the new property value.
		return newDependency(prop,
				link, refType,
				(cx,src,val)->Stream.of(val),
				replacementFilter,
				(cx,src,ref,val,repl)->{
					assert ref == val;
					return repl;
				}
		);
	}
	
	/**
	 * @param replacementFilter may be null if replacement is not allowed
	 * @see #newDependency
	 * @see #newDependencyAsValue
	 * @see #newDependencyInUrn
	 * @see #newDependencyGeneric
	 * @see #newDependencyContainedBy
	 * @see #newDependencyNoReplace
	 */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<EvdatorData, SrcT, Set<RefT>, RefT> newDependencyInSet(
			TypedProp<Set<RefT>> prop, DLink link, Class<RefT> refType,
			Predicate<? super RefT> replacementFilter)
	{
		return newDependency(prop,
				link, refType,
				(cx,src,val)->val.stream(),
				replacementFilter,
				(cx,src,val,ref,repl)->replaceSetValue(val, ref, repl)
		);
	}
	
	public static <RefT> boolean replaceSetValue(TypedProp<Set<RefT>> prop, IMerlinObj src, RefT old, RefT replacement) {
		// Only a uniform value that contains old is rewritten; otherwise the property is left
		// alone and false is returned.
		PropValue<Set<RefT>> val = src.getWithDetails(prop);
		if(val.isUniform() && val.get().contains(old)) {
			Set<RefT> objs = replaceSetValue(val.get(), old, replacement);
			src.set(prop, objs);
			return true;
		}
		return false;
	}
	
	public static<RefT> Set<RefT> replaceSetValue(Set<RefT> val, RefT old, RefT replacement) {
		Set<RefT> objs = new LinkedIdentityHashSet<>(val);
		if(!objs.remove(old)) {
			if(replacement == null) {
				// Returns the very same instance, so callers can detect no change by identity. If
				// old is absent but a replacement is given, the replacement is still added below.
				return val; // no change.
			}
		}
		// Either old was removed or a replacement is given.
		if(replacement != null) {
			objs.add(replacement);
		}
		// Small results become immutable JDK sets, so callers must not mutate the returned set.
		// Example: {a, b} with old a and no replacement gives singleton {b}; with replacement c it
		// gives {b, c}.
		if(objs.isEmpty()) {
			objs = Collections.emptySet();
		} else if(objs.size() == 1) {
			objs = Collections.singleton(objs.iterator().next());
		}
		return objs;
	}
	
	
	/**
	 * @param replacementFilter may be null if replacement is not allowed
	 * @see #newDependency
	 * @see #newDependencyAsValue
	 * @see #newDependencyInSet
	 * @see #newDependencyGeneric
	 * @see #newDependencyContainedBy
	 * @see #newDependencyNoReplace
	 */
	public static <SrcT extends IMerlinObj, RefT> DepCallback<EvdatorData, SrcT, IUrn<RefT>, RefT> newDependencyInUrn(
			TypedProp<IUrn<RefT>> prop, DLink link, Class<RefT> refType,
			Predicate<? super RefT> replacementFilter)
	{
		return newDependency(prop,
				link, refType,
				(cx,src,val)->val.stream(),
				replacementFilter,
				(cx,src,val,ref,repl)->replaceUrnValue(val, ref, repl)
		);
	}
	
	public static <T> boolean replaceUrnValue(TypedProp<IUrn<T>> prop, IMerlinObj src, T old, T repl) {
		IUrn<T> prev = src.get(prop);
		IUrn<T> result = replaceUrnValue(prev, old, repl);
		// Relies on the urn overload returning the same instance when old has no weight entry; any
		// other result is written back.
		if(result == prev) {
			return false;
		}
		src.set(prop, result);
		return true;
	}
	
	/**
	 * Removes old from the weight map and moves its weight to repl if repl is given, or else
	 * spreads it evenly over the remaining entries; zero weights are dropped throughout. Example
	 * with a=2, b=1, c=1 and old a: repl null gives b=2, c=2; repl b gives b=3, c=1; a new repl d
	 * takes a's place as d=2, b=1, c=1.
	 */
	public static <T> IUrn<T> replaceUrnValue(IUrn<T> urn, T old, T repl) {
		Map<T, Double> oldDists = urn.getWeights();
		if(!oldDists.containsKey(old)) {
			return urn;
		}
		Map<T, Double> dists = new LinkedIdentityHashMap<>(oldDists.size());
		{
			Double toDistribute = null;
			// A repl present only with zero weight counts as absent, so it is put at old's
			// position rather than merged, and its own zero entry is skipped.
			boolean containsRepl = (repl != null && oldDists.containsKey(repl) && oldDists.get(repl) != 0);
			for(Map.Entry<T, Double> entry : oldDists.entrySet()) {
				// If old itself has zero weight, nothing is redistributed and repl is not added.
				if(entry.getValue() == 0) {
					continue;
				}
				if(entry.getKey() == old) {
					if(repl == null || containsRepl) {
						toDistribute = entry.getValue();
					} else {
						dists.put(repl, entry.getValue());
					}
					
				} else {
					dists.put(entry.getKey(), entry.getValue());
				}
			}
			// Reached when no nonzero weight remains, for instance when old was the only weighted
			// entry and repl is null.
			if(dists.isEmpty()) {
				return new Urn<>();
			} else if(containsRepl && toDistribute != null) {
				dists.merge(repl, toDistribute, Double::sum);
			} else if(toDistribute != null) {
				// Only a null repl gets here, and dists is nonempty, so the division is by at
				// least one.
				double toDist = (toDistribute / dists.size());
				dists.replaceAll((v,d) -> d + toDist);
			}
		}
		return new InfiniteUrn<>(dists);
	}
	
	/**
	 * @see #newDependency
	 * @see #newDependencyAsValue
	 * @see #newDependencyInSet
	 * @see #newDependencyInUrn
	 * @see #newDependencyGeneric
	 * @see #newDependencyNoReplace
	 */
	public static final <SrcT,RefT> DepCallback<EvdatorData, SrcT, RefT, RefT> newDependencyContainedBy(
			Class<RefT> refType
		) {
		// Builds a containment link whose value is the reference; the null filter and null
		// replacer mean it cannot be replaced, and the cast chooses which constructor receives the
		// null.
		return new DepCallback<>(DLink.CONTAINED_BY,
				refType,
				(cx,src,val)->Stream.of(val),
				(Predicate) null,
				null
		);
	}
	
	/**
	 * @see #newDependency
	 * @see #newDependencyAsValue
	 * @see #newDependencyInSet
	 * @see #newDependencyInUrn
	 * @see #newDependencyGeneric
	 * @see #newDependencyContainedBy
	 */
	public static final <SrcT,RefT> DepCallback<EvdatorData, SrcT, RefT, RefT> newDependencyNoReplace(
			Class<RefT> refType
		) {
		// Same shape as the containment variant, but with a STRONG link.
		return new DepCallback<>(DLink.STRONG,
				refType,
				(cx,src,val)->Stream.of(val),
				(Predicate) null,
				null
		);
	}
	
}
