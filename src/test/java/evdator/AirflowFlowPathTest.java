package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import evdator.builders.ToolName;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathsFeature;

class AirflowFlowPathTest
{
    /** J41: the single-point tool joins two rooms on their shared wall, or a room to ambient on an outer wall. */
    @Test
    void singlePointToolConnectsRoomsAndAmbient()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        TestModels.rectRoom(4, 0, 8, 4);
        AirflowFixtures.click(ToolName.NEW_FLOW_PATH.get(), new Point3d(2, 2, 1), new Point3d(4, 2, 1));
        AirflowFixtures.click(ToolName.NEW_FLOW_PATH.get(), new Point3d(2, 2, 1), new Point3d(0, 2, 1));

        List<FlowPath> paths = paths();
        assertEquals(2, paths.size());
        assertTrue(!paths.get(0).isExterior() && paths.get(0).getStartZone() != paths.get(0).getEndZone(), paths.get(0).getZones().toString());
        assertTrue(paths.get(1).isExterior());

        // .prj rows: P# f n# m# e# ... relHt mult wPset wPmod wazm ... name
        String prj = AirflowFixtures.prj();
        String[] inner = row(prj, paths.get(0)), outer = row(prj, paths.get(1));
        assertEquals(List.of("0", zone(prj, 0), zone(prj, 1)), List.of(inner[1], inner[2], inner[3]));
        assertEquals(12, Double.parseDouble(inner[14]), 1e-9, "wall area 4 m x 3 m");
        assertEquals("-1", inner[17]);
        assertEquals("1", outer[1]);
        assertTrue(outer[2].equals("-1") != outer[3].equals("-1"));
        assertEquals(270, Double.parseDouble(outer[17]), 1e-9, "wall facing west");
        assertEquals(1, Double.parseDouble(outer[13]), 0.02);
    }

    /** J41: the wall tool joins two rooms across the gap between their walls. */
    @Test
    void wallToolConnectsAcrossThickWall()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        TestModels.rectRoom(4.3, 0, 8, 4);
        AirflowFixtures.click(ToolName.NEW_FLOW_PATH_MULTI.get(), new Point3d(4.15, 1, 1.5), new Point3d(4, 2, 1.5), new Point3d(4.3, 2, 1.5));

        List<FlowPath> paths = paths();
        assertEquals(1, paths.size());
        assertTrue(!paths.get(0).isExterior(), paths.get(0).getZones().toString());
        String prj = AirflowFixtures.prj();
        String[] r = row(prj, paths.get(0));
        assertEquals(List.of("0", zone(prj, 0), zone(prj, 1)), List.of(r[1], r[2], r[3]));
    }

    static List<FlowPath> paths()
    {
        return TestApp.call(() -> new ArrayList<>(TestApp.data().getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class)));
    }

    /** The .prj row of a flow path: P# f n# m# e# f# w# a# s# c# l# X Y relHt mult wPset wPmod wazm ... name */
    static String[] row(String prj, FlowPath fp)
    {
        return AirflowFixtures.rows(prj, "flow paths").stream().filter(r -> r[r.length - 1].equals(fp.getName())).findFirst().orElseThrow();
    }

    /** The .prj number of the i-th room drawn. */
    static String zone(String prj, int i)
    {
        String name = TestModels.rooms().get(i).getName().replaceAll("[^A-Za-z0-9_-]", "_");
        return AirflowFixtures.rows(prj, "zones").stream().filter(r -> r[10].equals(name)).findFirst().orElseThrow()[0];
    }
}
