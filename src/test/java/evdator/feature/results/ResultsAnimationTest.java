package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.util.Pair;

import evdator.TestApp;
import evdator.TestModels;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.comps.IFeatureAnimator;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.IMerlinDispMgr;

class ResultsAnimationTest
{
    /** J63: the animators span the run's times and set each leaf to its values at a time; Toggle Vectors hides and shows a path's vectors. */
    @Test
    void animateAndToggleVectors(@TempDir File dir)
    {
        ResultsFixtures.house(dir);
        EvdatorData md = TestApp.data();
        TestApp.edt(() -> {
            SimParamsProps params = md.getComponentData(SimParamsFeature.GUID);
            params.set(SimParamsProps.airflowSimMethod, SimParamsProps.AirflowSimMethod.TRANSIENT);
            params.set(SimParamsProps.contaminantSimMethod, SimParamsProps.ContaminantSimMethod.TRANSIENT);
        });
        ResultsFixtures.runSim();
        // a second run replaces the results of the first
        ResultsFixtures.runSim();
        DataNode.VisLeaf leaf = ResultsFixtures.nodes(DataNode.VisLeaf.class).get(0);
        double[] times = leaf.getTimes();
        for (IFeatureAnimator animator : TestApp.app().getComponents(IFeatureAnimator.class))
        {
            Pair<Double, Double> range = animator.getTimeRange();
            assertEquals(times[0], range.v1);
            assertEquals(times[times.length - 1], range.v2);
            TestApp.edt(() -> ((thunderheadeng.animate.IAnimator) animator).update(session(times[times.length - 1])));
        }
        assertEquals(leaf.getDifferentialPressures()[times.length - 1], leaf.getDifferentialPressure().getRawValue(), 1e-9);
        DataNode.ZoneVisLeaf zone = ResultsFixtures.nodes(DataNode.ZoneVisLeaf.class).get(0);
        assertEquals(zone.getTemperatures()[times.length - 1], zone.getTemperature().getRawValue(), 1e-9);

        Object path = TestApp.call(() -> md.getComponentData(ResultsDataComp.GUID).getFlowpathForVisleaf(leaf));
        TestModels.select(path);
        assertTrue(leaf.isVisible() && vector(leaf).isVisible());
        ResultsFixtures.contextItem("Toggle Vectors");
        assertFalse(leaf.isVisible() || vector(leaf).isVisible());
        ResultsFixtures.contextItem("Toggle Vectors");
        assertTrue(leaf.isVisible());
        TestApp.edt(() -> Undo.undo(md));
        assertFalse(leaf.isVisible());
    }

    /** The leaf's vector in the 3D view. */
    @SuppressWarnings("unchecked")
    private static GeomDispMgr.Display vector(DataNode.VisLeaf leaf)
    {
        return TestApp.call(() -> {
            for (IMerlinDispMgr<?> mgr : TestApp.app().getModelView().getDisplayManager().getManagers())
                if (mgr.getType() == DataNode.VisLeaf.class)
                    return ((GeomDispMgr<DataNode.VisLeaf>) mgr).getDisplay(leaf);
            return null;
        });
    }

    private static IAnimSession session(double time)
    {
        return new IAnimSession()
        {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(thunderheadeng.util.IPropertySet.Prop<T> key)
            {
                return (T) Double.valueOf(time);
            }
        };
    }
}
