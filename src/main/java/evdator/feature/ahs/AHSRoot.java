/*
 * Keeps the AHS zone points in a tree of groups, with a name generator kept in step with the
 * members through add, clear and restore. On serialization each schematic member's topology
 * follows the default fields. AHSNode builds the subgroups and serializes the same way.
 */
package evdator.feature.ahs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.gui.ILabeled;
import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.schematics.ISchematicObj;
import evdator.util.MerlinUtil;

/**
 * Root of the AHS zone points; new points are named after their type. The rooms of the points are
 * topology, written after the points as in the flow path root.
 */
public class AHSRoot extends Composite<AHSPoint>
{
    private static final long serialVersionUID = 1L;

    /**
     * Not final because restoreFrom swaps in another root's generator.
     */
    private NameGenerator d_nameGen = new NameGenerator(Intl.intl("AHSPoint"));

    public AHSRoot()
    {
        super(Intl.intl("AHS Zone Points"));
    }

    /** Creates and registers the next name for a point of the type, e.g. "Supply3". */
    public String nextName(Object type)
    {
        String stem = type instanceof ILabeled labeled ? labeled.getName() : String.valueOf(type);
        // The candidate is the stem with 1 appended, so a Supply type gives "Supply1" to start
        // from. The result is registered so the generator counts it as taken.
        String name = d_nameGen.generateValidName(stem + 1);
        d_nameGen.registerName(name);
        return name;
    }

    @Override
    public void add(IMerlinObj obj)
    {
        super.add(obj);
        // Registers the names of points added from elsewhere too, so generated names avoid them.
        d_nameGen.registerName(MerlinUtil.getName(obj));
    }

    @Override
    public void clear()
    {
        super.clear();
        // Resetting with the members keeps old names from staying taken after the root is emptied.
        d_nameGen.reset();
    }

    @Override
    public void restoreFrom(Object obj)
    {
        super.restoreFrom(obj);
        // Takes over the other root's generator object itself, so both roots then share it.
        if (obj instanceof AHSRoot root)
            d_nameGen = root.d_nameGen;
    }

    @Override
    public Composite<AHSPoint> newGroup(String name)
    {
        return new AHSNode(name);
    }

    @Override
    public String getNewGroupName()
    {
        return Intl.intl("AHS Zone Point Group");
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Reads topology in getDeepMembers order, so this order must match the one writeObject
        // used.
        for (ISchematicObj obj : getDeepMembers(ISchematicObj.class))
            obj.readTopology(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        // Topology goes after all default fields, member by member, which is the layout readObject
        // expects.
        for (ISchematicObj obj : getDeepMembers(ISchematicObj.class))
            obj.writeTopology(out);
    }

    /** Group of AHS zone points. */
    static class AHSNode extends Composite<AHSPoint>
    {
        private static final long serialVersionUID = 1L;

        public AHSNode(String name)
        {
            super(name);
        }

        @Override
        public Composite<AHSPoint> newGroup(String name)
        {
            return new AHSNode(name);
        }

        @Override
        public String getNewGroupName()
        {
            return Intl.intl("AHS Zone Point Group");
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            // Must mirror writeObject below member for member, or the stream goes out of step.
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
