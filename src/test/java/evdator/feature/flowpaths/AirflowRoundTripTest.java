/*
 * Builds a two-room model with a flow-path tool, a zone point, a source and a wind profile, then
 * snapshots its exported .prj text. It saves the model to a temporary file, opens it into a fresh
 * model and compares the result with the snapshot. Edits to the model run on the event thread
 * through TestApp.edt, and the snapshot comes only after the last edit.
 */
package evdator.feature.flowpaths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evdator.TestApp;
import evdator.TestModels;
import evdator.actions.Open;
import evdator.actions.Save;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.sourcesink.SourceSinkElementData;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;
import evdator.feature.windprofiles.WindProfile;
import evdator.feature.windprofiles.WindProfileFeature;

class AirflowRoundTripTest
{
    /**
     * Saving and reopening a model keeps its airflow and contaminant network: paths still join
     * the same rooms, zone points and sources stay in theirs, the model opens unmodified, and the
     * .prj is the same.
     */
    @Test
    void networkSurvivesSaveAndOpen(@TempDir File dir)
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        TestModels.rectRoom(4, 0, 8, 4);
        // The first room spans x 0 to 4, so this path runs from inside it to the wall shared at
        // x=4, and the next one runs to the outer wall at x=0.
        TestApp.click(ToolName.NEW_FLOW_PATH, new Point3d(2, 2, 1), new Point3d(4, 2, 1));
        TestApp.click(ToolName.NEW_FLOW_PATH, new Point3d(2, 2, 1), new Point3d(0, 2, 1));
        // The zone point is clicked from above (z=6) down to the floor at x=6, which is inside the
        // second room.
        TestApp.click(ToolName.ADD_AHS_ZONE_POINT, new Point3d(6, 2, 6), new Point3d(6, 2, 0));
        TestApp.edt(() -> {
            EvdatorData md = TestApp.data();
            Species co2 = new Species("CO2");
            md.getComponentData(SpeciesData.GUID).add(co2);
            md.getComponentData(SourceSinkElementData.GUID).add(new SourceSinkElement("Smoker", co2));
            WindProfile wp = new WindProfile("Wall");
            md.getComponentData(WindProfileFeature.GUID).add(wp);
            FlowPath outer = TestModels.flowPaths().stream().filter(FlowPath::isExterior).findFirst().orElseThrow();
            // The lock is released by try-with-resources even if a set throws.
            try (EvdatorData.WriteLock lock = md.lockWrite())
            {
                outer.set(FlowPath.CONSTANT_WIND_PRESSURE, false);
                // The exterior path now refers to wp, so the round trip must also restore a link
                // from a path to a wind profile.
                outer.set(FlowPath.WIND_PROFILE, wp);
            }
        });
        TestApp.click(ToolName.ADD_A_SOURCE_SINK, new Point3d(2, 2, 6), new Point3d(2, 2, 0));
        // The snapshot is taken after every edit, including the Smoker source placed in the first
        // room just above.
        String before = TestModels.prj();
        assertEquals(1, TestModels.rows(before, "source/sinks").size());
        assertEquals(2 + 1 + 3, TestModels.rows(before, "flow paths").size(), "two paths, the zone point, the AHS's three");

        String fn = new File(dir, "net.vnts").getPath();
        TestApp.edt(() -> {
            // The filename is set before saving, so the save writes to the temporary directory.
            TestApp.data().filename = fn;
            assertTrue(Save.saveToFile(TestApp.app(), TestApp.data(), false));
        });
        // A new model discards everything built so far, so the open below must rebuild the whole
        // network from the file.
        TestApp.newModel();
        TestApp.answer(() -> Open.open(TestApp.app(), TestApp.data(), fn));
        assertFalse(TestApp.data().modified);
        List<FlowPath> paths = TestModels.flowPaths();
        // flowPaths() yields only the two drawn paths, not the six .prj rows counted earlier.
        assertEquals(2, paths.size());
        assertTrue(paths.stream().allMatch(FlowPath::isValid));
        // Whole-text equality compares every row, so any element lost or changed by the round trip
        // fails here.
        assertEquals(before, TestModels.prj());
    }
}
