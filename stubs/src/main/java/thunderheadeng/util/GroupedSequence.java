package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A tree of items (menus, menu items, toolbar buttons, ...) kept in order: each node's children
 * are sorted by their sequence number (the group they belong to), and by the order they were added
 * within a group. Named children can be looked up by id.
 */
public class GroupedSequence
{
    /** A node visited by {@link #traverse}: the node and its parent (null for the root). */
    public static class Triplet
    {
        public final GroupedSequence parent;
        public final GroupedSequence current;

        Triplet(GroupedSequence parent, GroupedSequence current)
        {
            this.parent = parent;
            this.current = current;
        }
    }

    public final String id;
    public final int seq;
    public final Object data;
    private final List<GroupedSequence> d_children = new ArrayList<>();

    public GroupedSequence(String id, int seq, Object data)
    {
        this.id = id;
        this.seq = seq;
        this.data = data;
    }

    /** Inserts the node after the children with the same or a lower sequence number. */
    private GroupedSequence insert(GroupedSequence node)
    {
        int i = d_children.size();
        while (i > 0 && d_children.get(i - 1).seq > node.seq)
            i--;
        d_children.add(i, node);
        return node;
    }

    /** The sequence number of the last group (where an item given without one goes). */
    private int lastSeq()
    {
        return d_children.isEmpty() ? 0 : d_children.get(d_children.size() - 1).seq;
    }

    /** Adds a named child node in the given group; returns the new node. */
    public GroupedSequence add(String id, int seq, Object data)
    {
        return insert(new GroupedSequence(id, seq, data));
    }

    /** Adds a named child node at the end; returns the new node. */
    public GroupedSequence add(String id, Object data)
    {
        return add(id, lastSeq(), data);
    }

    /** Adds the node as a child in its own group; returns the node. */
    public GroupedSequence add(GroupedSequence node)
    {
        return insert(node);
    }

    /** Adds an item (an unnamed node, id "") in the given group; returns this node. */
    public GroupedSequence add(int seq, Object item)
    {
        if (item instanceof GroupedSequence node)
            insert(node);
        else
            insert(new GroupedSequence("", seq, item));
        return this;
    }

    /** Adds an item at the end; returns this node. */
    public GroupedSequence add(Object item)
    {
        return add(lastSeq(), item);
    }

    /** Adds the items in the given group, in order; returns this node. */
    public GroupedSequence addAll(int seq, Object... items)
    {
        for (Object item : items)
            add(seq, item);
        return this;
    }

    /** Adds the nodes, each in its own group; returns this node. */
    public GroupedSequence addAll(GroupedSequence... nodes)
    {
        for (GroupedSequence node : nodes)
            insert(node);
        return this;
    }

    /** The child with the given id, or null. */
    public GroupedSequence getNode(String id)
    {
        for (GroupedSequence child : d_children)
            if (id.equals(child.id))
                return child;
        return null;
    }

    /** The child with the node's id if there is one, else the node, added. */
    public GroupedSequence getOrAdd(GroupedSequence node)
    {
        GroupedSequence existing = getNode(node.id);
        return existing != null ? existing : insert(node);
    }

    public List<GroupedSequence> getChildNodes()
    {
        return Collections.unmodifiableList(d_children);
    }

    /** Visits this node, then each child's subtree in order (parents before their children). */
    public void traverse(Consumer<Triplet> visitor)
    {
        traverse(null, visitor);
    }

    private void traverse(GroupedSequence parent, Consumer<Triplet> visitor)
    {
        visitor.accept(new Triplet(parent, this));
        for (GroupedSequence child : new ArrayList<>(d_children))
            child.traverse(this, visitor);
    }

    @Override
    public String toString()
    {
        return id + "[" + seq + "]";
    }
}
