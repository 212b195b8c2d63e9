/*
 * Builds a dependency snapshot of EvdatorData by handing the generic DepSnapshot a callback bound
 * to that data. The callback walks only Merlin objects for children. It asks each object's entry
 * point whether the domain requires at least one of it. It skips whole families of unit, geometry
 * and model value classes. The three constructors differ only in how the interesting dependency
 * targets are given: none, a collection, or a predicate.
 */
package evdator.util;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;

import evdator.EntryPointFactory;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Dependency snapshot over EvdatorData that tells the generic snapshot how to walk Merlin objects
 * and which value classes to ignore.
 */
public class EvdatorDepSnapshot extends DepSnapshot<EvdatorData>
{
    public EvdatorDepSnapshot(EvdatorData vd)
    {
        super(vd, new Callback(vd));
    }

    public EvdatorDepSnapshot(EvdatorData vd, Collection<?> interestingDepOns)
    {
        // The cast to the raw Collection type lets a collection of any element type be passed on;
        // no element is checked here.
        super(vd, new Callback(vd), (Collection) interestingDepOns);
    }

    public EvdatorDepSnapshot(EvdatorData vd, Predicate<Object> interestingDepOns)
    {
        super(vd, new Callback(vd), interestingDepOns);
    }

    private static final class Callback implements DepSnapshot.ICallback
    {
        /**
         * Kept so that getDomainRequiresAtLeastOne can query entry points against this data.
         */
        private final EvdatorData d_data;

        private Callback(EvdatorData data)
        {
            d_data = data;
        }

        @Override
        public Iterable<?> getChildren(Object obj)
        {
            // Only Merlin objects are descended into; every other value is treated as a leaf with
            // an empty child list.
            if (obj instanceof IMerlinObj)
            {
                return ((IMerlinObj) obj).getChildren();
            }
            else
            {
                return Collections.emptyList();
            }
        }

        @Override
        public boolean getDomainRequiresAtLeastOne(Object o)
        {
            // An object counts as required when its entry point reports a non-null required type
            // for this data.
            return EntryPointFactory.get(o).getDomainRequiredType(d_data, o) != null;
        }

        @Override
        public boolean isSkippable(Class<?> clazz)
        {
            // isAssignableFrom also matches subclasses and implementors, so a class extending
            // UnitDouble or implementing IGeom is skipped as well.
            return UnitDouble.class.isAssignableFrom(clazz)
                    || Unit.class.isAssignableFrom(clazz)
                    || IGeom.class.isAssignableFrom(clazz)
                    || IGeomNode.class.isAssignableFrom(clazz)
                    || IElemSource.class.isAssignableFrom(clazz)
                    || IPropsSrc.class.isAssignableFrom(clazz)
                    || Model.class.isAssignableFrom(clazz)
                    || AModelObj.class.isAssignableFrom(clazz);
        }
    }
}
