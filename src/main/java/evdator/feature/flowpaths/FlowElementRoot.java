package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Function;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.util.MerlinUtil;

/**
 * Collection of flow paths.
 */
public class FlowElementRoot extends Composite<FlowElement> {
    /**
     * Root of the flow element tree; it always starts with the default elements, and every added
     * element's name is registered so that generated names do not repeat it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Flow path name generator.
     */
    private NameGenerator d_nameGen = new NameGenerator(Intl.intl("flowelement"));

    /**
     * Creators for default flow paths. These populate the flow paths when the root is created or reset.
     */
    public enum Default {
        /**
         * Each creator receives its own constant, which the element stores as its default type;
         * getDefault depends on that marker.
         */
        AREA_AREA(type -> {
            FlowElement areaArea = new FlowElement(Intl.intl("AREA/Area"), type, new Color(50, 175, 50),
                    FlowElement.PowerlawModel.LEAKAGE_AREA);
            areaArea.set(FlowElement.LEAKAGE_AREA_TYPE, FlowElement.LeakageAreaType.AREA);
            return areaArea;
        }),
        AREA_ITEM(type -> {
            FlowElement areaItem = new FlowElement(Intl.intl("AREA/Item"), type, new Color(175, 50, 50),
                    FlowElement.PowerlawModel.LEAKAGE_AREA);
            areaItem.set(FlowElement.LEAKAGE_AREA_TYPE, FlowElement.LeakageAreaType.ITEM);
            return areaItem;
        }),
        STAIRWELL(type -> {
            FlowElement stairwell = new FlowElement(Intl.intl("STAIRWELL"), type, new Color(50, 50, 175),
                    FlowElement.PowerlawModel.STAIRWELL);
            stairwell.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble(12.5, SI.METER.pow(2)));
            stairwell.set(FlowElement.PRESSURE_EXPONENT, 0.5);
            return stairwell;
        }),
        SHAFT(type -> {
            FlowElement shaft = new FlowElement(Intl.intl("SHAFT"), type, new Color(142, 50, 175),
                    FlowElement.PowerlawModel.SHAFT);
            shaft.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble(6.0, SI.METER.pow(2)));
            shaft.set(FlowElement.REYNOLDS_NUMBER, 1000.0);
            return shaft;
        }),
        ORIFICE(type -> {
            FlowElement orifice = new FlowElement(Intl.intl("ORIFICE"), type, new Color(33, 45, 39),
                    FlowElement.PowerlawModel.ORIFICE_AREA);
            orifice.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble(0.1, SI.METER.pow(2)));
            orifice.set(FlowElement.PRESSURE_EXPONENT, 0.5);
            return orifice;
        });
        
        /** Creates the flow element for this default. */
        public final Function<Default, FlowElement> create;
        
        /**
         * Each constant holds the function used to build a fresh element, so every reset yields
         * new instances.
         */
        Default(Function<Default, FlowElement> create) {
            this.create = create;
        }
    }
    
    public FlowElementRoot() {
        super(Intl.intl("Flow Elements"));
        addDefaults();
    }
    
    /**
     * Clearing also resets the name generator, so defaults are added against a fresh naming state.
     */
    public void reset() {
        clear();
        addDefaults();
    }
    
    @Override
    public void clear() {
        super.clear();
        d_nameGen.reset();
    }
    
    @Override
    public void restoreFrom(Object obj) {
        // The name generator is taken over only when the source is also a flow element root;
        // otherwise the current one is kept.
        super.restoreFrom(obj);
        if (!(obj instanceof FlowElementRoot)) { return; }
        // The generator instance itself is shared, not copied, so names produced afterwards affect
        // both roots.
        d_nameGen = ((FlowElementRoot)obj).d_nameGen;
    }
    
    @Override
    public void add(IMerlinObj elem) {
        super.add(elem);
        // Registering after the add keeps names of both added defaults and user elements out of
        // later generated names.
        d_nameGen.registerName(MerlinUtil.getName(elem));
    }
    
    private void addDefaults() {
        // Updates are paused so the defaults are added as one batch instead of triggering one
        // update per element.
        pauseUpdates();
        for (Default def : Default.values()) {
           this.add(def.create.apply(def));
        }
        resumeUpdates();
    }
    
    /**
     * Prefers the first element that carries a default-type marker, then any element at all;
     * returns null (tripping the assertion when assertions are enabled) only for an empty
     * collection.
     */
    public FlowElement getDefault(Collection<FlowElement> elements) {
        // Try to get the default flow paths
        FlowElement defElement = elements.stream().filter(e -> e.get(FlowElement.DEFAULT_TYPE) != null).findFirst().orElse(null);
        if (defElement != null) { return defElement; }
        // Fall back to any flow path
        if (elements.size() > 0) {
            return elements.iterator().next();
        }
        // Reached only when there are no flow paths at all
        assert false;
        return null;
    }
    
    /**
     * Returns the default flow path. Will return a 'default' flow path if possible.
     *
     * @return Default flow path, or <code>null</code> if none was found.
     */
    public FlowElement getDefault() {
        // Searches nested groups too, not just direct children.
        return getDefault(getDeepMembers(FlowElement.class));
    }
    
    /**
     * Generates a new unique name for a flow path.
     *
     * @return Generated flow path name. The name generator state will be updated to prevent the same
     * name from being produced twice.
     */
    public String nextName() {
        // The name is registered right away so two calls in a row never return the same name.
        String name = getNameGenerator().generateName();
        getNameGenerator().registerName(name);
        return name;
    }
    
    /**
     * Retrieves the flow path name generator.
     *
     * @return Name generator instance.
     */
    public NameGenerator getNameGenerator() {
        return d_nameGen;
    }
    
    @Override
    public Composite<FlowElement> newGroup(String name) {
        return new FlowElementNode(name);
    }
    
    @Override
    public String getNewGroupName() {
        return Intl.intl("Flow Element Group");
    }
    
    /**
     * Group node of flow paths.
     */
    static class FlowElementNode extends Composite<FlowElement> {
        /**
         * Group nodes create further group nodes of the same kind, so groups can nest to any
         * depth.
         */
        public FlowElementNode(String name) {
            super(name);
        }
        
        @Override
        public String getNewGroupName() {
            return Intl.intl("Flow Element Group");
        }
        
        @Override
        public Composite<FlowElement> newGroup(String name) {
            return new FlowElementNode(name);
        }
    }
    
}
