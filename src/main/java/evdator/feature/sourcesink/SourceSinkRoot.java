/*
 * Top of the source/sink tree, pairing the composite with a name generator so that generated names
 * do not clash with names already in use. Adding a member registers its name, clearing resets the
 * generator, and restoring from another root adopts that root's generator. Custom serialization
 * writes the default fields and then each deep schematic member's topology, and reads them back in
 * the same order. The nested group class repeats these hooks for its own level.
 */
package evdator.feature.sourcesink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.schematics.ISchematicObj;
import evdator.util.MerlinUtil;

/**
 * Root of the placed sources/sinks. Their rooms are topology, written after them as in the flow
 * path root.
 */
public class SourceSinkRoot extends Composite<SourceSink>
{
    private static final long serialVersionUID = 1L;

    /**
     * The field is not final because restoreFrom swaps in the restored root's generator.
     */
    private NameGenerator d_nameGen = new NameGenerator(Intl.intl("SourceSink"));

    public SourceSinkRoot()
    {
        super(Intl.intl("Sources/Sinks"));
    }

    /** Creates and registers the next generated name. */
    public String nextName()
    {
        // The name is registered right after it is generated, so the next call does not return it
        // again even before an object using it is added.
        String name = d_nameGen.generateName();
        d_nameGen.registerName(name);
        return name;
    }

    @Override
    public void add(IMerlinObj obj)
    {
        super.add(obj);
        // Names of added objects are registered too, so later generated names skip them.
        d_nameGen.registerName(MerlinUtil.getName(obj));
    }

    @Override
    public void clear()
    {
        super.clear();
        d_nameGen.reset();
    }

    @Override
    public void restoreFrom(Object obj)
    {
        super.restoreFrom(obj);
        // Only another SourceSinkRoot carries a generator; for any other object the current
        // generator is kept.
        if (obj instanceof SourceSinkRoot root)
            d_nameGen = root.d_nameGen;
    }

    @Override
    public Composite<SourceSink> newGroup(String name)
    {
        return new SourceSinkNode(name);
    }

    @Override
    public String getNewGroupName()
    {
        return Intl.intl("Source/Sink Group");
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // This must mirror writeObject: the topology is read per member, in the same
        // getDeepMembers order, after the default fields.
        for (ISchematicObj obj : getDeepMembers(ISchematicObj.class))
            obj.readTopology(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        // The topology follows the default fields, one member at a time, in the order readObject
        // expects.
        for (ISchematicObj obj : getDeepMembers(ISchematicObj.class))
            obj.writeTopology(out);
    }

    /** Group of sources/sinks. */
    static class SourceSinkNode extends Composite<SourceSink>
    {
        private static final long serialVersionUID = 1L;

        public SourceSinkNode(String name)
        {
            super(name);
        }

        @Override
        public Composite<SourceSink> newGroup(String name)
        {
            return new SourceSinkNode(name);
        }

        @Override
        public String getNewGroupName()
        {
            return Intl.intl("Source/Sink Group");
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            for (ISchematicObj obj : getDeepMembers(ISchematicObj.class))
                obj.readTopology(in);
        }

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
            for (ISchematicObj obj : getDeepMembers(ISchematicObj.class))
                obj.writeTopology(out);
        }
    }
}
