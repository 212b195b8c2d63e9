package evdator.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.CompositeFeatureGuid;
import evdator.util.MerlinUtil;

/**
 * getObjs returns a fresh stream on each call; a stream can be consumed only once, so callers
 * fetch it again rather than keep it.
 */
public record ObjSource<ObjT extends IMerlinObj>(
	Class<ObjT> type,
	Function<ObjT, String> format,
	Supplier<? extends Stream<? extends ObjT>> getObjs
){
	
	/** Generates a list of null (if {@code nullName} is non-null) followed by all features in {@code getNonNullObjs}, sorted by name */
	public static <ObjT extends IMerlinObj> ObjSource<ObjT> includeNull(Class<ObjT> type, String nullName, Function<ObjT, String> nonNullFormat, Supplier<? extends Stream<? extends ObjT>> getNonNullObjs){
		// Ordering here follows MerlinUtil.sortByName applied to the formatted names.
		return includeNull(type, nullName, nonNullFormat, MerlinUtil.sortByName(nonNullFormat), getNonNullObjs);
	}
	
	/** Generates a list of null (if {@code nullName} is non-null) followed by all features in {@code getNonNullObjs}, sorted by {@code nonNullComparator} */
	public static <ObjT extends IMerlinObj> ObjSource<ObjT> includeNull(Class<ObjT> type, String nullName, Function<ObjT, String> nonNullFormat, Comparator<ObjT> nonNullComparator, Supplier<? extends Stream<? extends ObjT>> getNonNullObjs){
		// With nullName set, the formatter maps null to nullName and a null element is put before
		// the sorted objects; without it, nonNullFormat is used as is and no null is added.
		return new ObjSource<ObjT>(type,
			nullName != null ? obj -> obj == null ? nullName : nonNullFormat.apply(obj) : nonNullFormat,
			nullName != null
				? () ->
					(Stream<? extends ObjT>)Stream.concat(
						Stream.of((IMerlinObj)null),
						getNonNullObjs.get().sorted(nonNullComparator)
					)
				: () ->
					getNonNullObjs.get().sorted(nonNullComparator)
		);
	}
	
	/** Does not check if {@code elem} is null, always inserts it to the front of model */
	public static <ObjT extends IMerlinObj> ObjSource<ObjT> concat(ObjSource<ObjT> source, ObjT elem){
		// elem is put before the elements of source without sorting, and type and format are
		// shared with source.
		return new ObjSource<ObjT>(
			source.type,
			source.format,
			() -> Stream.concat(Stream.of(elem), source.getObjs.get())
		);
	}
	
	public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(EvdatorData data, Class<T> type, String nullName){
		return fromModelRobust(data, type, nullName, Predicates.alwaysTrue());
	}
	
	public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(EvdatorData data, Class<T> type, String nullName, Predicate<? super T> filter){
		return fromModelRobust(data, type, nullName, filter, null);
	}
	
	/**
	* Creates a model from {@code vd}. If {@code nonNullSorter} is non-null, uses it to sort values
	* before putting them in the model. Otherwise, sorts the values with
	* {@code MerlinUtil#getSorter}.
	*/
	public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(EvdatorData vd, Class<T> type, String nullName, Predicate<? super T> filter, Comparator<T> nonNullSorter, T... specialValues){
		// This runs on every call of getObjs, so each fetch reflects the current contents of vd
		// rather than a snapshot.
		Supplier<Stream<? extends T>> getBaseObjs = () -> {
			Stream<? extends T> stream;
			// Materials are read from vd.materials; every other type is gathered from the
			// Composite children of vd.
			if(type.equals(Material.class)){
				stream = vd.materials.flatten(type, filter).stream();
			}else{
				stream = (Stream<? extends T>)
					vd.getChildren().stream()
						.filter(f -> f instanceof Composite<?>)
						// TODO doesn't throw exceptions when object of incorrect type was created
						.map(f -> (Composite<? extends T>)f)
						.flatMap(comp -> comp.flatten(type, filter).stream())
				;
			}
			if(nonNullSorter == null){
				// getSorter is given the collected values themselves, so the stream must be
				// collected into a list before the comparator can be built.
				var values = stream.collect(Collectors.toCollection(ArrayList::new));
				var sort = MerlinUtil.<T>getSorter(vd, values);
				
				
				Collections.sort(values, sort);
				return values.stream();
			}else{
				return stream.sorted(nonNullSorter);
			}
		};
		
		Supplier<Stream<? extends T>> getObjs = () -> {
			Stream<? extends T> result = Stream.empty();
			// Null goes first only when nullName is set and specialValues holds no null yet, so
			// the list never shows two null entries.
			if(nullName != null && Stream.of(specialValues).noneMatch(v -> v == null)){
				result = Stream.of((T)null);
			}
			// Order is fixed: optional null, then specialValues as given (unsorted), then the
			// sorted base objects.
			result = Stream.concat(result, Stream.of(specialValues));
			
			return Stream.concat(result, getBaseObjs.get());
		};
		
		// The null check is only needed when nullName is set, because only then can a null entry
		// appear.
		Function<T, String> format = nullName == null ? MerlinUtil::getName : (T v) -> v == null ? nullName : MerlinUtil.getName(v);
		
		return new ObjSource<T>(type, format, getObjs);
	}
	
	
	public static <T extends IMerlinObj> ObjSource<T> fromRoot(EvdatorData vd, Composite<? extends IMerlinObj> root, Class<T> clazz, Predicate<? super T> availFilter){
		return fromRoot(vd, root, clazz, availFilter, null);
	}
	
	/**
	* Creates a model from {@code root}. If {@code sorter} is non-null, uses it to sort values
	* before putting them in the model. Otherwise, sorts the values with
	* {@code MerlinUtil#getSorter}.
	*/
	public static <T extends IMerlinObj> ObjSource<T> fromRoot(EvdatorData vd, Composite<? extends IMerlinObj> root, Class<T> clazz, Predicate<? super T> availFilter, /** @nullable */ Comparator<T> sorter){
		// A null availFilter accepts every object of clazz.
		Predicate<? super T> filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;
		
		return new ObjSource<T>(clazz, MerlinUtil::getName, () -> {
			Stream<T> stream = root.flatten(clazz, filter).stream();
			
			// Without a sorter the values are collected first, because getSorter takes the full
			// list.
			if(sorter == null){
				var objs = stream.collect(Collectors.toCollection(ArrayList::new));
				var sort = MerlinUtil.getSorter(vd, objs);
				
				
				Collections.sort(objs, sort);
				return objs.stream();
			}else{
				return stream.sorted(sorter);
			}
		});
	}
	
	public static ObjSource<Floor> getFloors(EvdatorData vd, String nullName){
		// No null entry is added here. Floors are ordered by ascending working Z.
		return includeNull(
			Floor.class, null, MerlinUtil::getName,
			(f1, f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ()),
			() -> vd.floors.flatten(Floor.class).stream()
		);
	}
	
	public static ObjSource<ISchematicRoom> getZones(EvdatorData vd, String nullName){
		return includeNull(
			ISchematicRoom.class, nullName, MerlinUtil::getName,
			() -> vd.floors.flatten(ISchematicRoom.class).stream()
		);
	}
	
	public static ObjSource<Material> getMaterials(EvdatorData vd, String nullName){
		return includeNull(
			Material.class, nullName, MerlinUtil::getName,
			() -> vd.materials.flatten(Material.class).stream()
		);
	}
	
	public static<RootT extends Composite<ObjT>, ObjT extends IMerlinObj> ObjSource<ObjT> getFeature(EvdatorData vd, CompositeFeatureGuid<RootT, ObjT> guid, String nullName){
		return includeNull(
			guid.objType, nullName, MerlinUtil::getName,
			() -> vd.getComponentData(guid).flatten(guid.objType).stream()
		);
	}
}
