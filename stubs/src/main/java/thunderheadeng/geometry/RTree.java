package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * R-tree of objects by bounding box (Guttman, linear split). Objects are told apart by identity.
 * While condensing is paused, removals leave the tree unbalanced; it is rebuilt on resume.
 */
public class RTree<T>
{
	private final int d_minEntries;
	private final int d_maxEntries;
	private Node d_root;
	private final Map<T, Entry> d_entries = new IdentityHashMap<>();
	private int d_pauseCount;
	private boolean d_needsCondense;

	private final class Entry
	{
		final AABox box;
		final T obj;
		final Node child;
		Node owner;

		Entry(AABox box, T obj, Node child)
		{
			this.box = box;
			this.obj = obj;
			this.child = child;
		}
	}

	private final class Node
	{
		final boolean leaf;
		final List<Entry> entries = new ArrayList<>();
		Entry parentEntry;

		Node(boolean leaf)
		{
			this.leaf = leaf;
		}

		AABox bounds()
		{
			AABox box = new AABox();
			for( Entry e : entries )
				box.add(e.box);
			return box;
		}
	}

	public RTree(int minEntries, int maxEntries)
	{
		d_maxEntries = Math.max(maxEntries, 2);
		d_minEntries = Math.max(1, Math.min(minEntries, d_maxEntries / 2));
		d_root = new Node(true);
	}

	public void clear()
	{
		d_root = new Node(true);
		d_entries.clear();
		d_needsCondense = false;
	}

	public AABox getBoundingBox()
	{
		return d_root.bounds();
	}

	/** The box obj was inserted with, or null if it is not in the tree. */
	public AABox getBounds(T obj)
	{
		Entry e = d_entries.get(obj);
		return e == null ? null : new AABox(e.box);
	}

	public void insert(AABox box, T obj)
	{
		remove(obj);
		Entry e = new Entry(new AABox(box), obj, null);
		d_entries.put(obj, e);
		insert(e, chooseLeaf(d_root, e.box));
	}

	public boolean remove(T obj)
	{
		Entry e = d_entries.remove(obj);
		if( e == null )
			return false;
		Node leaf = e.owner;
		leaf.entries.remove(e);
		if( d_pauseCount > 0 ) {
			d_needsCondense = true;
			refit(leaf);
		}
		else
			condense(leaf);
		return true;
	}

	public void pauseCondensing()
	{
		d_pauseCount++;
	}

	public void resumeCondensing()
	{
		if( d_pauseCount > 0 && --d_pauseCount == 0 && d_needsCondense )
			rebuild();
	}

	/** Reports every object whose box passes test. */
	public void find(ITest<AABox> test, IResult<? super T> result)
	{
		find(d_root, test, result);
	}

	private void find(Node node, ITest<AABox> test, IResult<? super T> result)
	{
		for( Entry e : new ArrayList<>(node.entries) ) {
			Containment c = test.test(e.box);
			if( !c.positive )
				continue;
			if( node.leaf )
				result.mark(e.obj, c);
			else if( c == Containment.INSIDE )
				markAll(e.child, result);
			else
				find(e.child, test, result);
		}
	}

	private void markAll(Node node, IResult<? super T> result)
	{
		for( Entry e : new ArrayList<>(node.entries) ) {
			if( node.leaf )
				result.mark(e.obj, Containment.INSIDE);
			else
				markAll(e.child, result);
		}
	}

	private Node chooseLeaf(Node node, AABox box)
	{
		while( !node.leaf ) {
			Entry best = null;
			double bestGrowth = 0, bestVol = 0;
			for( Entry e : node.entries ) {
				double vol = volume(e.box);
				AABox grown = new AABox(e.box);
				grown.add(box);
				double growth = volume(grown) - vol;
				if( best == null || growth < bestGrowth || (growth == bestGrowth && vol < bestVol) ) {
					best = e;
					bestGrowth = growth;
					bestVol = vol;
				}
			}
			node = best.child;
		}
		return node;
	}

	private void insert(Entry e, Node node)
	{
		add(node, e);
		Node split = node.entries.size() > d_maxEntries ? split(node) : null;
		while( node != d_root ) {
			Entry pe = node.parentEntry;
			Node parent = pe.owner;
			setBox(pe, node.bounds());
			if( split != null ) {
				add(parent, newParentEntry(split));
				split = parent.entries.size() > d_maxEntries ? split(parent) : null;
			}
			node = parent;
		}
		if( split != null ) {
			Node root = new Node(false);
			add(root, newParentEntry(d_root));
			add(root, newParentEntry(split));
			d_root = root;
		}
	}

	private Entry newParentEntry(Node child)
	{
		Entry e = new Entry(child.bounds(), null, child);
		child.parentEntry = e;
		return e;
	}

	private void add(Node node, Entry e)
	{
		node.entries.add(e);
		e.owner = node;
	}

	private void setBox(Entry e, AABox box)
	{
		e.box.set(box);
	}

	/** Linear split: the two entries farthest apart seed two nodes, the rest go where they grow the
	 *  box least. Gives the new node; node keeps the other half. */
	private Node split(Node node)
	{
		List<Entry> all = new ArrayList<>(node.entries);
		node.entries.clear();
		int seedA = 0, seedB = 1;
		double bestSep = -1;
		for( int m = 0; m < all.size(); m++ )
			for( int n = m + 1; n < all.size(); n++ ) {
				AABox both = new AABox(all.get(m).box);
				both.add(all.get(n).box);
				double sep = volume(both) - volume(all.get(m).box) - volume(all.get(n).box);
				if( sep > bestSep ) {
					bestSep = sep;
					seedA = m;
					seedB = n;
				}
			}
		Node other = new Node(node.leaf);
		AABox boxA = new AABox(all.get(seedA).box), boxB = new AABox(all.get(seedB).box);
		add(node, all.get(seedA));
		add(other, all.get(seedB));
		for( int m = 0; m < all.size(); m++ ) {
			if( m == seedA || m == seedB )
				continue;
			Entry e = all.get(m);
			int left = all.size() - m;
			Node target;
			if( node.entries.size() + left <= d_minEntries )
				target = node;
			else if( other.entries.size() + left <= d_minEntries )
				target = other;
			else {
				AABox ga = new AABox(boxA);
				ga.add(e.box);
				AABox gb = new AABox(boxB);
				gb.add(e.box);
				target = volume(ga) - volume(boxA) <= volume(gb) - volume(boxB) ? node : other;
			}
			add(target, e);
			(target == node ? boxA : boxB).add(e.box);
		}
		return other;
	}

	/** Removes underfull nodes on the way up from leaf and reinserts their objects. */
	private void condense(Node node)
	{
		List<Entry> orphans = new ArrayList<>();
		while( node != d_root ) {
			Entry pe = node.parentEntry;
			Node parent = pe.owner;
			if( node.entries.size() < d_minEntries ) {
				parent.entries.remove(pe);
				collectLeaves(node, orphans);
			}
			else
				setBox(pe, node.bounds());
			node = parent;
		}
		if( !d_root.leaf && d_root.entries.size() == 1 ) {
			d_root = d_root.entries.get(0).child;
			d_root.parentEntry = null;
		}
		else if( !d_root.leaf && d_root.entries.isEmpty() )
			d_root = new Node(true);
		for( Entry e : orphans )
			insert(e, chooseLeaf(d_root, e.box));
	}

	private void refit(Node node)
	{
		while( node != d_root ) {
			Entry pe = node.parentEntry;
			setBox(pe, node.bounds());
			node = pe.owner;
		}
	}

	private void collectLeaves(Node node, List<Entry> out)
	{
		for( Entry e : node.entries ) {
			if( node.leaf )
				out.add(e);
			else
				collectLeaves(e.child, out);
		}
	}

	private void rebuild()
	{
		d_needsCondense = false;
		List<Entry> all = new ArrayList<>(d_entries.values());
		d_root = new Node(true);
		for( Entry e : all )
			insert(e, chooseLeaf(d_root, e.box));
	}

	/** Sum of the box's extents, a measure that stays useful for flat boxes. */
	private static double volume(AABox box)
	{
		if( !box.isValid() )
			return 0;
		double dx = box.getMaxX() - box.getMinX(), dy = box.getMaxY() - box.getMinY(), dz = box.getMaxZ() - box.getMinZ();
		return (dx + 1e-9) * (dy + 1e-9) * (dz + 1e-9) + dx + dy + dz;
	}
}
