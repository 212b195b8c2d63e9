/*
 * Builds the callback set for one type T through public, mutable fields, then hands it to
 * EntryPointFactory.register. The static factories create the helper through the private
 * constructor and fill a subset of fields for root, object or group types. helperEP fills none of
 * them. Fields a factory leaves unset stay null unless the caller assigns them before calling
 * register.
 */
package evdator;

import java.awt.Font;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.Icon;

import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.INameGenerator;
import evdator.data.schematics.SimError;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.FeatureGuid;
import evdator.feature.props.PropertyDefs;

public class EntryPointHelper<T> 
{
	/**
	 * Public and non-final, so callers may overwrite any callback a factory set, or fill one it
	 * left null.
	 */
	public EntryPoint.Getter<T, Collection<? extends SimError>> getErrors;
	public EntryPoint.Getter<T, Collection<? extends SimError>> getRuntimeErrors;
	public EntryPoint.Getter<T, String> getName;
	public EntryPoint.Setter<T, String> setName;
	public EntryPoint.Getter<T, Boolean> canRename;
	public EntryPoint.AsyncGetter<T, Icon> getIcon;
	public EntryPoint.Getter<T, String> getType;
	public EntryPoint.Getter<T, Font> getBaseFont;
	
	public EntryPoint.Getter<T, Boolean> isVisible;
	public EntryPoint.Getter<T, Boolean> isEnabled;
	public EntryPoint.Getter<T, Boolean> getForcedAutoexpand;
	public EntryPoint.Getter<T, Boolean> isLeaf;
	public EntryPoint.Getter<T, Collection<?>> getChildren;
	public EntryPoint.Getter<T, Object> getParent;
	public EntryPoint.Getter<T, String> getCategoryName;
	public EntryPoint.Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs;
	public EntryPoint.Getter<T, Boolean> isDelUndoable;
	public EntryPoint.Getter<T, Class<? super T>> getDomainRequiredType;
	public EntryPoint.Getter<T, T> getConflict;
	public EntryPoint.Action<T, Boolean, Object> delete;
	public EntryPoint.Getter<T, Exception> canDelete;
	public EntryPoint.Getter<T, Boolean> isAutoDeleteGroup;
	public EntryPoint.Setter<T, Boolean> setVisible;
	public EntryPoint.Supplier<T, Composite<? extends IMerlinObj>> getRootComposite;
	public EntryPoint.Getter<T, INameGenerator> getNameGenerator;
	public EntryPoint.Getter<T, EntryPoint.INameGroup> getNameGroup;
	public EntryPoint.Getter<T, Predicate<String>> getNameFormat;
	public EntryPoint.Getter<T, Boolean> isIndexed;
	public EntryPoint.Getter<T, Boolean> isMovable;
	public EntryPoint.Getter<T, Boolean> canShowInReferencingLists;
	public EntryPoint.Supplier<T, PropertyDefs<? super T>> getPropertyDefs;
	public EntryPoint.Supplier<T, Boolean> isSearchType;

	public final Class<T> type;
	
	/**
	 * Private, so instances come only from the static factories.
	 */
	private EntryPointHelper(Class<T> type) 
	{
		this.type = type;
	}

	
	
	public static <T> EntryPointHelper<T> rootEP(Class<T> type, Icon rootIcon, String rootCategory)
	{
		EntryPointHelper<T> ret = new EntryPointHelper<>(type);
		
		// The completion consumer f is ignored and the fixed icon is returned at once.
		ret.getIcon = (d, o, f) -> rootIcon;
		ret.getCategoryName = EntryPointFactory.always(rootCategory);
		ret.isSearchType = EntryPointFactory.alwaysSupp(true);
		
		return ret;
	}
	
	public static <RootT extends Composite<ObjT>, ObjT extends IMerlinObj, V extends IMerlinObj> EntryPointHelper<V> objectEP(
			CompositeFeatureGuid<RootT, ObjT> guid,
			Class<V> clazz, 
			PropertyDefs<? super V> props,
			Icon icon,
			String categoryName)
	{
		// Wraps the fixed icon and category in callbacks that ignore the data and the object, then
		// delegates to the general overload.
		return objectEP(guid, clazz, props, (d, o, f) -> icon, (d, o) -> categoryName);
	}
	
	@SuppressWarnings("unchecked")
	public static <RootT extends Composite<ObjT>, ObjT extends IMerlinObj, V extends IMerlinObj> EntryPointHelper<V> objectEP(
			CompositeFeatureGuid<RootT, ObjT> guid,
			Class<V> clazz, 
			PropertyDefs<? super V> props,
			EntryPoint.AsyncGetter<V, Icon> getIcon,
			EntryPoint.Getter<V, String> getCategoryName)
	{
		EntryPointHelper<V> ret = new EntryPointHelper<>(clazz);
		
		
		ret.getPropertyDefs = d -> props;
		ret.getIcon = getIcon;
		ret.getCategoryName = getCategoryName;
		// Worked out on every call from the category callback, so a category that varies per
		// object also gives a type that varies per object.
		ret.getType = (md, obj) -> EntryPointFactory.makeValidType(getCategoryName.get(md, obj));
		ret.getConflict = EntryPointFactory.getStandardConflictGetter(clazz);
		// Because of erasure this cast is not checked at runtime here; a component of another type
		// only fails with ClassCastException where RootT is used.
		ret.getRootComposite = md -> (RootT) md.getComponentData(guid);
		ret.isSearchType = EntryPointFactory.alwaysSupp(true);
		
		return ret;
	}
	
	/**
	 * Unlike objectEP, the category is fixed and the root composite comes from getComponentData
	 * without a cast.
	 */
	public static <RootT extends Composite<V>, V extends IMerlinObj, CompV extends Composite<V>> EntryPointHelper<CompV> groupEP(
			FeatureGuid<RootT> guid,
			Class<CompV> clazz, 
			PropertyDefs<? super CompV> props,
			Icon rootIcon,
			String rootCategory)
	{
		EntryPointHelper<CompV> ret = new EntryPointHelper<>(clazz);
		
		ret.getIcon = (d, o, f) -> rootIcon;
		ret.getType = (vd, o) -> EntryPointFactory.makeValidType(rootCategory);
		ret.getConflict = EntryPointFactory.getStandardConflictGetter(clazz);
		ret.getRootComposite = vd -> vd.getComponentData(guid);
		ret.getCategoryName = EntryPointFactory.always(rootCategory);
		ret.getPropertyDefs = d -> props;
		ret.isSearchType = EntryPointFactory.alwaysSupp(true);
		
		return ret;
	}
	
	/**
	 * Sets only type; every callback field starts as null.
	 */
	public static <V extends IMerlinObj> EntryPointHelper<V> helperEP(Class<V> clazz)
	{
		return new EntryPointHelper<V>(clazz);
	}
	
	public void register()
	{
		// Passes this helper to EntryPointFactory.register with whatever fields are assigned at
		// this point.
		EntryPointFactory.register(this);
	}
}
