package evdator.data;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

import evdator.util.Hierarchy;
import evdator.util.MerlinUtil;

/** This class is responsible for managing the parent/child relationships between objects in Evdator.
 * Parents and children are tracked by identity. */
public class MerlinHierarchy implements Serializable
{
	/**
	 * Serialized form version; saved hierarchies depend on it staying stable.
	 */
	public static final long serialVersionUID = 1L;
	
	/** Child -> parent */
	private final Map<Object, Object> d_childParentMap = new IdentityHashMap<>();

	/** Parent -> children */
	private final Map<Object, Set<Object>> d_parentChildMap = new IdentityHashMap<>();

	/** Associates an object with a parent. The child is automatically removed from its
	 * existing parent and added to the specified parent.
	 * @param parent The parent object to associate a child with.
	 * @param child The child object.
	 * @return Always true.
	 */
	public boolean addToHierarchy(Object parent, Object child)
	{
		// A single put both reads the old parent and installs the new one.
		Object replaced = d_childParentMap.put(child, parent);
		// Re-adding to the same parent leaves the child's position in the ordered child set
		// unchanged.
		if(replaced == parent)
			return true;
		if(replaced != null)
		{
			// Restore the old mapping so the child is detached from its previous parent
			d_childParentMap.put(child, replaced);
			// removeFromHierarchy looks up the parent through d_childParentMap, which is why the
			// old mapping is put back first.
			removeFromHierarchy(child);
			// Removal deleted the child entry, so the new parent is installed again.
			d_childParentMap.put(child, parent);
		}

		Set<Object> children = d_parentChildMap.get(parent);
		if(children == null)
		{
			// Identity-based and insertion-ordered, so children keep the order they were added and
			// equal-but-distinct objects both remain.
			children = new LinkedIdentityHashSet();
			d_parentChildMap.put(parent, children);
		}
		children.add(child);

		return true;
	}
	
	/** Adds all of the specified objects to the parent */
	public boolean addAllToHierarchy(Object parent, Collection<?> children)
	{
		boolean success = true;
		for(Object obj : children)
			if(!addToHierarchy(parent, obj))
				success = false;		
		return success;
	}

	/** Disassociates a child from its parent.
	 * @param child The child object to disassociate from its parent.
	 * @return True if the child object was associated with a valid parent.
	 */
	public boolean removeFromHierarchy(Object child)
	{
		// A null result means the child had no parent; a null parent can never be stored
		// meaningfully since it reads as absent.
		Object parent = d_childParentMap.remove(child);
		if(parent == null)
			return false;

		Set<Object> children = d_parentChildMap.get(parent);
		assert(children != null);
		boolean removed = children.remove(child);
		assert(removed);

		// Empty child sets are dropped so parents with no children have no entry, matching
		// getChildren's empty result.
		if(children.isEmpty())
			d_parentChildMap.remove(parent);
		return true;
	}
	
	/** Removes all of the specified objects from the hierarchy */
	public boolean removeAllFromHierarchy(Collection<?> objs)
	{
		boolean success = true;
		for(Object obj : objs)
			if(!removeFromHierarchy(obj))
				success = false;
		return success;
	}
	
	/** Returns an iterator of all the parents of the specified type for the given child
	 * @param parentType The type of the parent(s) to be iterated
	 * @param child The child object that parent information is desired for
	 * @return An iterator of the given parent type modeled after the provided child
	 */
	public <T> Iterator<T> iterateParents(Class<T> parentType, Object child)
	{
		return Hierarchy.iterateParents(parentType, child, this::getParent);
	}

	/** Returns the nearest ancestor object of a given type that matches a given predicate
	 * @param obj Object to find ancestor of
	 * @param includeObj If true, the object itself is tested as one of the ancestors
	 * @param type Type of the ancestor to look for
	 * @param filter Filter to find a specific ancestor
	 */
	public <T> T getAncestor(Object obj, boolean includeObj, Class<T> type, Predicate<? super T> filter)
	{
		Object testObj = includeObj ? obj : getParent(obj);
		while(testObj != null)
		{
			if(type.isInstance(testObj) && filter.test(type.cast(testObj)))
				return type.cast(testObj);
			testObj = getParent(testObj);
		}
		return null;
	}

	/** Returns the parent object of the specified child. Returns {@code null} if the specified
	 * child was never associated with a parent or has since been disassociated.
	 * @param child The child object to retrieve the parent object of.
	 * @return The parent object, or {@code null} if the child was never associated or has since
	 * been disassociated.
	 */
	public Object getParent(Object child)
	{
		return d_childParentMap.get(child);
	}

	/** Returns the children of the specified parent. Returns an empty set if the specified
	 * parent has never had any children assigned to it or all children have been disassociated.
	 * @param parent The parent object to retrieve the children of.
	 * @return A linked set containing the children of this parent.
	 */
	public Set<Object> getChildren(Object parent)
	{
		Set<Object> children = d_parentChildMap.get(parent);
		if(children == null)
			children = Collections.emptySet();
		return children;
	}

	/** Recursive.
	 * Get the number of total children and grandchildren for a given node. */
	public int getNumChildren(Object parent)
	{
		int numChildren = 0;
		Set<Object> children = getChildren(parent);
		for(Object i : children)
			numChildren += (1 + getNumChildren(i));
		return numChildren;
	}

	/** For a set of objects, returns an identity set of
	 * their parents */
	public Set<Object> getParents(Collection<?> objs)
	{
		return Hierarchy.getParents(objs, this::getParent);
	}

	/** Checks if a given obj is a descendent of a given parent
	 * @param parent Potential parent to check for
	 * @param child Object to test if it has the given parent
	 * @return True if the object's ancestor path contains the given parent */
	public boolean isDescendent(Object parent, Object child)
	{
		return Hierarchy.isDescendent(parent, child, this::getParent);
	}
	
	/** Test whether any of the ancestors of a given descendant are of a given type */
	public boolean isDescendentOfType(Object child, Class<?> parentClass)
	{
		// The path excludes the child itself, so the child's own type is not tested.
		Object[] ancestryChain = Hierarchy.getPath(child, this::getParent);
		for(Object ancestor : ancestryChain)
			if(parentClass.isInstance(ancestor))
				return true;
		return false;
	}
	
	/** Returns the common parent of a set of objects
	 * @param objs The child objects that are to be compared for a common parent
	 * @return The shared parent object of the given children. If the set
	 *         members have no common parent, this returns null
	 */
	public Object getCommonParent(Collection<?> objs)
	{
		return Hierarchy.getCommonParent(objs, this::getParent);
	}

	/** Returns and array containing the parent path all the way from the
	 * root object to the given object.
	 * @param child The leaf child object that path is being constructed
	 * @return A path of parent objects going from root-most to parent of
	 *         {@code object}, with {@code object} itself not included.
	 */
	public Object[] getPath(Object child)
	{
		return Hierarchy.getPath(child, this::getParent);
	}

	/** Returns a ancestor path for a given child up to but
	 * not including a provided grandparent
	 * @param child The object from which its parents are returned
	 * @param stopParent The grandparent node which the path should stop at
	 * @param includeStopParent If true, the provided grandparent
	 *        will also be included in the returned path
	 * @return An array of parents from root-most to one node up from {@code grandparent}
	 */
	public Object[] getPath(Object child, Object stopParent, boolean includeStopParent)
	{
		return Hierarchy.getPath(child, stopParent, includeStopParent, this::getParent);
	}

	/** Appends the ancestor path of a child to the given list, as in {@link #getPath(Object, Object, boolean)} */
	private void getPath(List<Object> path, Object child, Object stopParent, boolean includeStopParent)
	{
		Hierarchy.getPath(path, child, stopParent, includeStopParent, this::getParent);
	}

	/** Generates a flattened list, all objects with the same ancestor group are
	 * compared against each other before their parents. Comparison ordering
	 * defaults alphabetical as defined by {@link String#compareToIgnoreCase(String)}
	 * between members of a common group, with all composite objects prioritized
	 * above models within the same common groups. */
	public static class FlattenedComparator<T extends IMerlinObj> implements Comparator<T>
	{
		private final MerlinHierarchy d_hierarchy;
		private final Function<T,String> d_formatter;

		/** Constructor
		 * @param hierarchy An object hierarchy reference used when determining ancestry for comparisons
		 * @param formatter Produces the name used to compare objects */
		public FlattenedComparator(MerlinHierarchy hierarchy, Function<T,String> formatter)
		{
			d_hierarchy = hierarchy;
			d_formatter = formatter;
		}

		/** {@inheritDoc} */
		@Override
		public int compare(T o1, T o2)
		{
			//0. Short-circuit: if o1 equals o2, they are trivially equal.
			if(Objects.equals(o1, o2))
				return 0;
			// Null sorts before any object.
			if(o1 == null)
				return -1;
			if(o2 == null)
				return 1;

			//1. Get complete ancestry paths from root to leaf (child object)
			Object[] o1Parents = d_hierarchy.getPath(o1);
			Object[] o2Parents = d_hierarchy.getPath(o2);

			int minPathLength = Math.min(o1Parents.length, o2Parents.length);

			//2. Iterate through common ancestors until a common ancestor divergence point is found
			for(int i=0; i<minPathLength; i++)
			{
				// Ancestors are compared by identity, matching how the hierarchy tracks objects.
				if(o1Parents[i] != o2Parents[i])
				{
					//3. Divergence found:
					if(i != 0 && o1Parents[i-1] instanceof Composite)
						//3a. If the first common ancestor is a Composite, compare within the Composite
						return commonParentCompare((T)o1Parents[i], (T)o2Parents[i], (Composite)o1Parents[i-1]);
					else
						//3b. Not a Composite or the objects within the Composite have no common ancestor
						return commonParentCompare(o1, o2, null);
				}
			}

			//4. If the object(s) and (partial lists of) their parents have a direct line, its an ancestor
			return directAncestorCompare(o1, o2);
		}

		/**
		 * Compares two objects where one is an ancestor of the other; the ancestor is ordered first.
		 * Falls back to identity ordering if neither is an ancestor of the other.
		 */
		private int directAncestorCompare(T o1, T o2)
		{
			if(d_hierarchy.isDescendent(o1, o2))
				return -1;
			if(d_hierarchy.isDescendent(o2, o1))
				return 1;
			assert false;
			// Reached only if the paths agree but neither is an ancestor, which the assertion
			// treats as impossible; identity hashes still give a deterministic result within a
			// run.
			return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
		}

		/**
		 * Compares two objects that share a common parent: composites first, then by name
		 * @param commonParent The composite shared between o1 and o2, or null if there is none.
		 */
		private int commonParentCompare(T o1, T o2, Composite<? super T> commonParent)
		{
			// Composites sort before non-composite siblings.
			if(!(o1 instanceof Composite) && (o2 instanceof Composite))
				return 1;
			if((o1 instanceof Composite) && !(o2 instanceof Composite))
				return -1;

			//Compare two objects up to case
			int nameComp = d_formatter.apply(o1).compareToIgnoreCase(d_formatter.apply(o2));
			if(nameComp != 0)
				return nameComp;

			//Names are equal: fall back to identity, or to the order within the common parent
			if(commonParent == null)
				return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
			// Within a composite, equal names fall back to the composite's stored order.
			return Integer.compare(commonParent.indexOf(o1), commonParent.indexOf(o2));
		}
	}
	
	/** Searches below {@code dstRoot} for an object of the given type whose name path matches
	 * the path of {@code srcObject} below {@code srcRoot}.
	 * @return The matching object, or an empty Optional if none was found
	 */
	public <T> Optional<T> findExistingGroup(EvdatorData md,
		Class<T> searchType, Object dstRoot, Object srcObject, Object srcRoot)
	{
		// Path from srcRoot downward, excluding srcRoot itself and ending with srcObject.
		Object[] igPath = getPath(srcObject, srcRoot, false);
		
		Deque<FindNode> open = new ArrayDeque<>();
		open.addLast(new FindNode(dstRoot, 0));
		while(!open.isEmpty())
		{
			// Depth-first search: siblings with the same name are all explored, and the first full
			// match found wins.
			FindNode node = open.removeLast();
			// pathIx selects the name the children at this depth must match.
			String name = MerlinUtil.getName(igPath[node.pathIx]);
			
			for(T group : theUtil.filter(getChildren(node.parent), searchType))
			{
				if(MerlinUtil.getName(group).equals(name))
				{
					// A match at the last path index is the result; otherwise the search descends
					// one level.
					if(node.pathIx == igPath.length -1)
						return Optional.of(group);
					else
						open.addLast(new FindNode(group, node.pathIx+1));
				}
			}
		}
		return Optional.empty();
	}
	/**
	 * One search frame: the object whose children are examined and the path index they must match.
	 */
	private static class FindNode
	{
		public final Object parent;
		public final int pathIx;
		
		public FindNode(Object parent, int pathIx)
		{
			this.parent = parent;
			this.pathIx = pathIx;
		}
	}
}
