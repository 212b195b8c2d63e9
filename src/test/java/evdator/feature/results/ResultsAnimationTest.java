package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.text.JTextComponent;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.TestModels;
import evdator.actions.Open;
import evdator.actions.Save;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.mv.EvdatorToolStatusMessage;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.IMerlinDispMgr;

class ResultsAnimationTest
{
    /** J63: the view's time slider spans the run's times and shows a time's values in the status line, arrows and ribbon; play steps to the end, leaving a saved model unmodified and its results current, as display settings and opening it do; Toggle Vectors hides and shows a path's vectors. */
    @Test
    void animateAndToggleVectors(@TempDir File dir)
    {
        ResultsFixtures.house(dir);
        EvdatorData md = TestApp.data();
        TestApp.edt(() -> {
            SimParamsProps params = md.getComponentData(SimParamsFeature.GUID);
            // Transient methods give the results a series of times rather than a single one.
            params.set(SimParamsProps.airflowSimMethod, SimParamsProps.AirflowSimMethod.TRANSIENT);
            params.set(SimParamsProps.contaminantSimMethod, SimParamsProps.ContaminantSimMethod.TRANSIENT);
            // a room's temperature follows a schedule, so the results change over the hour
            SchematicRoom room = md.floors.getDeepMembers(SchematicRoom.class).iterator().next();
            room.setTempDefinedLocally(true);
            // The temperature starts at 20 °C with an entry of 35 °C at 3600 s, so the first and
            // last times give different values.
            room.setTemperatureSchedule(Schedule.newTrapezoidal(new UnitDouble(20, SI.CELSIUS),
                    new Schedule.Entry[] { new Schedule.Entry(new UnitDouble(3600, SI.SECOND), new UnitDouble(35, SI.CELSIUS)) }));
        });
        ResultsFixtures.runSim();
        // a second run replaces the results of the first
        ResultsFixtures.runSim();
        // Fetched after the second run, so these are the nodes of the results that replaced the
        // first run's.
        DataNode.VisLeaf leaf = ResultsFixtures.nodes(DataNode.VisLeaf.class).get(0);
        DataNode.ZoneVisLeaf zone = ResultsFixtures.nodes(DataNode.ZoneVisLeaf.class).get(0);
        double[] times = leaf.getTimes();
        // Assumes the run gave at least one time.
        int last = times.length - 1;
        // the view's player spans the run's times; its slider at the last time shows that time's values
        JSlider slider = TestApp.call(() -> TestApp.all(TestApp.app().getModelView().getMainPanel(), JSlider.class).stream().filter(JSlider::isShowing).findFirst().orElseThrow());
        // The slider holds ints, so times are truncated: a last time of 3600.0 becomes 3600.
        assertEquals(List.of((int) times[0], (int) times[last]), TestApp.call(() -> List.of(slider.getMinimum(), slider.getMaximum())));
        Object path = TestApp.call(() -> md.getComponentData(ResultsDataComp.GUID).getFlowpathForVisleaf(leaf));
        TestModels.select(path);
        // Status text and arrow points are captured here, before the slider moves, to compare
        // against afterwards.
        String status = statusLine();
        List<Point3d> arrow = arrow(leaf);
        TestApp.edt(() -> slider.setValue(slider.getMaximum()));
        // Lets the updates queued by the slider change run before the values are read.
        TestApp.flush();
        // The leaf's current value must be its series' last entry, within 1e-9.
        assertEquals(leaf.getDifferentialPressures()[last], leaf.getDifferentialPressure().getRawValue(), 1e-9);
        assertEquals(zone.getTemperatures()[last], zone.getTemperature().getRawValue(), 1e-9);
        assertNotEquals(status, statusLine());
        assertNotEquals(arrow, arrow(leaf));
        // the ribbon's readouts of a selected path and zone follow the slider
        TestModels.select(leaf);
        List<String> pathReadout = ribbon();
        TestApp.edt(() -> slider.setValue(slider.getMinimum()));
        // Moving from the last time to the first must change the readout, which needs the
        // scheduled temperature change.
        assertNotEquals(pathReadout, ribbon());
        TestModels.select(zone);
        List<String> zoneReadout = ribbon();
        TestApp.edt(() -> slider.setValue(slider.getMaximum()));
        assertNotEquals(zoneReadout, ribbon());
        // play starts again from the first time and steps through the times
        TestApp.edt(() -> TestApp.button(TestApp.app().getModelView().getMainPanel(), "Play").doClick());
        // The slider was left at its maximum, so a value below it shows play restarted from the
        // first time.
        assertTrue(TestApp.call(() -> slider.getValue() < slider.getMaximum()));
        // Waits for play to reach the last time, giving up after two minutes.
        ResultsFixtures.waitFor(() -> TestApp.call(() -> slider.getValue() == slider.getMaximum()));

        TestModels.select(path);
        assertTrue(leaf.isVisible() && vector(leaf).isVisible());
        ResultsFixtures.contextItem("Toggle Vectors");
        assertFalse(leaf.isVisible() || vector(leaf).isVisible());
        ResultsFixtures.contextItem("Toggle Vectors");
        // The second toggle shows the vector again.
        assertTrue(leaf.isVisible());
        TestApp.edt(() -> Undo.undo(md));
        // Undo reverses only the last toggle, so the leaf is hidden again.
        assertFalse(leaf.isVisible());

        // showing results at another time leaves a saved model unmodified, and so does opening it
        TestApp.fire(Save.UI_HOOK);
        TestApp.edt(() -> slider.setValue(slider.getMinimum()));
        TestApp.edt(() -> TestApp.button(TestApp.app().getModelView().getMainPanel(), "Play").doClick());
        ResultsFixtures.waitFor(() -> TestApp.call(() -> slider.getValue() == slider.getMaximum()));
        // nor do display settings, which leave the results up to date
        for (String setting : List.of("Show Outlines", "Show Outlines"))
            TestApp.edt(() -> TestApp.item((JMenu) TestApp.app().getModelView().getMainMenu().data, setting).doClick());
        TestApp.flush();
        assertFalse(md.modified || leaf.isStale() || zone.isStale());
        TestApp.newModel();
        TestApp.edt(() -> Open.open(TestApp.app(), md, new File(dir, "house.vnts").getPath()));
        TestApp.flush();
        // The reopened model brings its results back, so the same slider shows again.
        assertTrue(TestApp.call(slider::isShowing));
        assertFalse(md.modified);

        // a new model has no results: the player hides
        TestApp.newModel();
        TestApp.flush();
        assertFalse(TestApp.call(slider::isShowing));
    }

    private static String statusLine()
    {
        return TestApp.call(() -> TestApp.find(TestApp.app().getModelView().getMainPanel(), EvdatorToolStatusMessage.class).getText());
    }

    /** The texts of the ribbon's fields. */
    private static List<String> ribbon()
    {
        return TestApp.call(() -> TestApp.all(TestApp.app().getModelView().getMainPanel(), JTextComponent.class).stream().filter(JTextComponent::isShowing).map(JTextComponent::getText).toList());
    }

    /** The points of the leaf's arrows as the view draws them. */
    private static List<Point3d> arrow(DataNode.VisLeaf leaf)
    {
        // Copies of every point of every primitive; the copies keep the captured list apart from
        // the view's own points.
        return TestApp.call(() -> vector(leaf).getPrims().stream().flatMap(p -> Arrays.stream(p.points)).flatMap(Arrays::stream).map(Point3d::new).toList());
    }

    /** The leaf's vector in the 3D view. */
    @SuppressWarnings("unchecked")
    private static GeomDispMgr.Display vector(DataNode.VisLeaf leaf)
    {
        return TestApp.call(() -> {
            // Finds the display manager for VisLeaf; if there is none the result is null and
            // callers fail on it.
            for (IMerlinDispMgr<?> mgr : TestApp.app().getModelView().getDisplayManager().getManagers())
                if (mgr.getType() == DataNode.VisLeaf.class)
                    return ((GeomDispMgr<DataNode.VisLeaf>) mgr).getDisplay(leaf);
            return null;
        });
    }
}
