/*
 * Holds one fixed set of callbacks for a data model class T and exposes each as an ordinary method
 * that passes the EvdatorData, and usually the object, to the stored function and returns its
 * result. The nested interfaces share the empty Func marker and differ only by their arguments:
 * Supplier gets the data alone, Getter adds the object, Setter and Action add a value, and
 * AsyncGetter adds a completion consumer. Every callback is set once in the constructor and never
 * changes. The three deletion checks all go through the single canDelete callback, where a null
 * exception means the object may be deleted.
 */
package evdator;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.INameGenerator;
import evdator.data.EvdatorData;
import evdator.feature.props.PropertyDefs;
import evdator.treeview.TVEntryPoint;

/**
 * A class to interface a data model item 
 *
 */
public class EntryPoint<T>
{
    /**
     * Marker with no methods, so every callback kind shares one common supertype.
     */
    public interface Func<T> { }
    
    public interface Supplier<T, ReturnT> extends Func<T>
	{
	    public ReturnT get(EvdatorData vd);
	}
    
    public interface Getter<T, ReturnT> extends Func<T>
	{
	    public ReturnT get(EvdatorData vd, T obj);
	}
    
    public interface Setter<T, ArgT> extends Func<T>
	{
	    public void set(EvdatorData vd, T obj, ArgT val);
	}
    
    public interface Action<T, ReturnT, ArgT> extends Func<T>
	{
    	public ReturnT perform(EvdatorData vd, T obj, ArgT val);
	}
    
    public interface AsyncGetter<T, ReturnT> extends Func<T>
    {
	    /**
	     * The result is returned directly as well as offered through whenDone, so an
	     * implementation may return at once and ignore the consumer, as the fixed-icon getters in
	     * EntryPointHelper do.
	     */
	    public ReturnT get(EvdatorData vd, T obj, Consumer<ReturnT> whenDone);
    }
    
    public interface INameGroup
    {
    	public Collection<?> getSharedNameGroupObjs(EvdatorData vd);
    }
    
	/**
	 * These two are public and final and are read directly by callers; every other behaviour goes
	 * through a private callback.
	 */
	public final Class<T> clazz;
	public final TVEntryPoint<T> tvEntryPoint;
	
	private final Getter<T, T> getConflict;
	private final Action<T, Boolean, Object> delete;
	/**
	 * Returns an Exception instead of a boolean: null means deletable, and a non-null value
	 * carries the reason.
	 */
	private final Getter<T, Exception> canDelete;
	private final Getter<T, Boolean> isAutoDeleteGroup;
	private final Getter<T, Boolean> isDelUndoable;
	private final Getter<T, Boolean> isVisible;
	private final Setter<T, Boolean> setVisible;
	private final Supplier<T, Composite<? extends IMerlinObj>> getRootComposite;
	private final Getter<T, INameGenerator> getNameGenerator;
	private final Getter<T, Predicate<String>> getNameFormat;
	private final Getter<T, INameGroup> getUniqueNameGroup;
	private final Getter<T, Boolean> isIndexed;
	private final Getter<T, Boolean> isMovable;
	private final Getter<T, String> typeString;
	private final Getter<T, String> categoryName;
	private final Getter<T, Class<? super T>> getDomainRequiredType;
	private final Getter<T, Boolean> showInReferencingLists;
	
	private final Supplier<T, PropertyDefs<? super T>> getPropertyDefs;
	private final Supplier<T, Boolean> isSearchType;

	/**
	 * The arguments are positional and in a different order from the fields, for example canDelete
	 * before getConflict and getNameFormat before getNameGenerator. Many share a type, such as
	 * isIndexed and isMovable, both Getter<T, Boolean>, so swapping them still compiles. No
	 * argument is checked for null, so a null callback only fails with NullPointerException when
	 * its method is called.
	 */
	public EntryPoint(Class<T> clazz, 
					  TVEntryPoint<T> tvEntryPoint, 
					  Getter<T, Exception> canDelete,
					  Getter<T, T> getConflict,
					  Action<T, Boolean, Object> delete,
					  Getter<T, Boolean> isAutoDeleteGroup,
					  Getter<T, Boolean> isDelUndoable,
					  Getter<T, Boolean> isVisible,
					  Setter<T, Boolean> setVisible,
					  Supplier<T, Composite<? extends IMerlinObj>> getRootComposite,
					  Getter<T, Predicate<String>> getNameFormat,
					  Getter<T, INameGenerator> getNameGenerator,
					  Getter<T, INameGroup> getUniqueNameGroup,
					  Getter<T, Boolean> isIndexed,
					  Getter<T, Boolean> isMovable,
					  Getter<T, String> typeString,
					  Getter<T, String> categoryName,
					  Getter<T, Class<? super T>> getDomainRequiredType,
					  Getter<T, Boolean> showInReferencingLists,
					  Supplier<T, PropertyDefs<? super T>> getPropertyDefs,
					  Supplier<T, Boolean> isSearchType
					  )
	{
		this.clazz = clazz;
		this.tvEntryPoint = tvEntryPoint;
		this.canDelete = canDelete;
		this.isDelUndoable = isDelUndoable;
		this.getConflict = getConflict;
		this.delete = delete;
		this.isAutoDeleteGroup = isAutoDeleteGroup;
		this.isVisible = isVisible;
		this.setVisible = setVisible;
		this.getRootComposite = getRootComposite;
		this.getNameGenerator = getNameGenerator;
		
		this.isIndexed = isIndexed;
		this.isMovable = isMovable;
		this.typeString = typeString;
		this.getUniqueNameGroup = getUniqueNameGroup;
		this.getNameFormat = getNameFormat;
		this.categoryName = categoryName;
		this.getDomainRequiredType = getDomainRequiredType;
		this.showInReferencingLists = showInReferencingLists;
		this.getPropertyDefs = getPropertyDefs;
		this.isSearchType = isSearchType;
	}
	
	public boolean isSearchType(EvdatorData vd) 
	{
		// The Boolean from the callback is unboxed, so a callback returning null throws
		// NullPointerException here and in every other boolean method of this class.
		return isSearchType.get(vd);
	}
	
	public PropertyDefs<? super T> getPropertyDefs(EvdatorData md)
	{
		return getPropertyDefs.get(md);
	}

	/**
	 * The callback runs once and its result is kept in exp, so the returned exception itself is
	 * thrown rather than a new one.
	 */
	public void testDelete(EvdatorData md, T obj) throws Exception 
	{
		Exception exp;
		if ((exp = canDelete.get(md, obj)) != null) 
			throw exp; 
	}
	
	/**
	 * True exactly when the callback returns null; each call runs the callback again and nothing
	 * is cached.
	 */
	public boolean canDelete(EvdatorData md, T obj) 
	{
		return canDelete.get(md, obj) == null;
	}
	
	/**
	 * Returns null when the object can be deleted.
	 */
	public Exception getDeletionErr(EvdatorData md, T obj) 
	{
		return canDelete.get(md, obj);
	}
	
	public boolean isDeleteUndoable(EvdatorData md, T obj)
	{
		return isDelUndoable.get(md, obj);
	}
	
	public T getConflict(EvdatorData md, T comparable)
	{
		return getConflict.get(md, comparable);
	}
	
	/**
	 * The Action's third argument is always null from this method, and its Boolean result is
	 * unboxed.
	 */
	public boolean delete(EvdatorData md, T obj) 
	{
		return delete.perform(md, obj, null);
	}
	
	public boolean isAutoDeleteGroup(EvdatorData md, T obj)
	{
		return isAutoDeleteGroup.get(md, obj);
	}
	
	public Class<? super T> getDomainRequiredType(EvdatorData md, T obj)
	{
		return getDomainRequiredType.get(md, obj);
	}
	
	public boolean isIndexed(EvdatorData md, T obj)
	{
		return isIndexed.get(md, obj);
	}

	public boolean isMovable(EvdatorData md, T obj)
	{
		return isMovable.get(md, obj);
	}

	public String getTypeString(EvdatorData md, T obj)
	{
		return typeString.get(md, obj);
	}

	public String getCategoryName(EvdatorData md, T obj)
	{
		return categoryName.get(md, obj);
	}

	public INameGroup getUniqueNameGroup(EvdatorData vd, T obj)
	{
		return getUniqueNameGroup.get(vd, obj);
	}

	public Predicate<String> getNameFormat(EvdatorData vd, T obj)
	{
		return getNameFormat.get(vd, obj);
	}

	public boolean canShowInReferencingLists(EvdatorData md, T obj)
	{
		return showInReferencingLists.get(md, obj);
	}

	public boolean isVisible(EvdatorData md, T obj)
	{
		return isVisible.get(md, obj);
	}

	public void setVisible(EvdatorData md, T obj, boolean visible)
	{
		setVisible.set(md, obj, visible);
	}

	/**
	 * Takes no object: the root composite depends only on the data.
	 */
	public Composite<? extends IMerlinObj> getRootComposite(EvdatorData md) 
	{
		return getRootComposite.get(md);
	}

	public INameGenerator getNameGenerator(EvdatorData md, T obj)
	{
		return getNameGenerator.get(md, obj);
	}
}
