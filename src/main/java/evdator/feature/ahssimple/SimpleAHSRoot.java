/*
 * Holds the tree of SimpleAHS systems, with nested groups of the same kind, and a name generator.
 * The generator records each name added directly to the root and hands out suggested new names.
 * Construction and clear both add the defaults, so a fresh or cleared root holds the single
 * "<global>" system. restoreFrom copies the source's state and then takes over its generator.
 */
package evdator.feature.ahssimple;

import java.util.Collection;
import java.util.function.Function;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.util.MerlinUtil;

public class SimpleAHSRoot extends Composite<SimpleAHS> {
    static final long serialVersionUID = 1L;

    private NameGenerator d_nameGen = new NameGenerator(Intl.intl("SimpleAHS"));

    /**
     * Each constant carries a factory that receives the constant itself; GLOBAL builds a system
     * named "<global>" and passes GLOBAL to it.
     */
    public enum Default {
        GLOBAL(type -> {
            SimpleAHS global = new SimpleAHS("<global>", type);

            return global;
        });

        public final Function<Default, SimpleAHS> create;

        Default(Function<Default, SimpleAHS> create) {
            this.create = create;
        }
    }

    public SimpleAHSRoot() {
        super(Intl.intl("Air Handling Systems"));
        addDefaults();
    }

    public String getSuggestedName() {
        return d_nameGen.generateName();
    }

    @Override
    public void restoreFrom(Object obj) {
        super.restoreFrom(obj);
        if(!(obj instanceof SimpleAHSRoot))
            return;

        SimpleAHSRoot root = (SimpleAHSRoot)obj;

        // The generator object itself is now shared with the source, not copied.
        d_nameGen = root.d_nameGen;
    }

    @Override
    public Composite<SimpleAHS> newGroup(String name) {
        return new SimpleAHSNode(name);
    }

    @Override
    public void clear() {
        super.clear();
        // The generator is reset before the defaults are re-added, so their names are registered
        // afresh through add.
        d_nameGen.reset();
        addDefaults();
    }

    @Override
    public void add(IMerlinObj obj) {
        super.add(obj);

        d_nameGen.registerName(MerlinUtil.getName(obj));
    }

    private void addDefaults() {
        // Batch the adds between pauseUpdates and resumeUpdates.
        pauseUpdates();
        for(Default def: Default.values()) {
            add(def.create.apply(def));
        }
        resumeUpdates();
    }

    /**
     * Retrieve the first system which has a default type, otherwise the first system.
     *
     * @param systems The available choice options.
     * @return The default system, or null if there are no systems.
     */
    public SimpleAHS getDefault(Collection<SimpleAHS> systems) {
        // The first system in iteration order with a non-null DEFAULT_TYPE wins; otherwise the
        // first system of any kind is returned.
        SimpleAHS defSystem = systems.stream().filter(e -> e.get(SimpleAHS.DEFAULT_TYPE) != null).findFirst().orElse(null);
        if (defSystem != null)
            return defSystem;

        if (systems.size() > 0)
            return systems.iterator().next();
        // An empty collection fails here when assertions are on, and null is returned otherwise.
        assert false;
        return null;
    }

    public SimpleAHS getDefault() {
        return getDefault(getDeepMembers(SimpleAHS.class));
    }

    static class SimpleAHSNode extends Composite<SimpleAHS> {
        public SimpleAHSNode(String name) {
            super(name);
        }

        @Override
        public Composite<SimpleAHS> newGroup(String name) {
            return new SimpleAHSNode(name);
        }

        @Override
        public String getNewGroupName() {
            return Intl.intl("Air Handling System Group");
        }
    }
}
