/*
 * Top-level composite for wind profiles and their groups. Every object added through the root's
 * `add` has its name registered with a `NameGenerator`. `getSuggestedName` draws from that
 * generator, and `clear` resets it. New groups are `WindProfileNode` instances, which create
 * further nodes of the same type.
 */
package evdator.feature.windprofiles;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.util.MerlinUtil;

public class WindProfileRoot extends Composite<WindProfile>
{
    static final long serialVersionUID = 1L;

    private final NameGenerator d_nameGen;

    public WindProfileRoot( String name ) {
        super( name );
        // The generator is seeded with the localized text for "windprofile".
        d_nameGen = new NameGenerator( Intl.intl("windprofile") );
    }

    public String  getSuggestedName() {
        return d_nameGen.generateName();
    }

    @Override
    public void add( IMerlinObj wp )
    {
        // Names are registered only for objects added through this method. `WindProfileNode` does
        // not override `add`, so objects added directly to a group are not registered here.
        super.add( wp );
        d_nameGen.registerName(MerlinUtil.getName(wp));
    }

    @Override
    public void clear()
    {
        super.clear();
        // Resetting with the contents means names from before the clear no longer feed into
        // suggestions.
        d_nameGen.reset();
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Wind Profile Group");
    }

    @Override
    public Composite<WindProfile> newGroup( String name ) {
        return new WindProfileNode(name);
    }

    /**
     * Group type inside the root. Its `newGroup` returns another node, so nested groups keep this
     * type. The stream handler also uses it to replace old composites.
     */
    static class WindProfileNode extends Composite<WindProfile>
    {
        public WindProfileNode( String name ) {
            super(name);
        }

        @Override
        public String getNewGroupName() {
            return Intl.intl("Wind Profile Group");
        }

        @Override
        public Composite<WindProfile> newGroup( String name ) {
            return new WindProfileNode(name);
        }
    }

}
