/*
 * Builds one simulation's results subtree from the files a run leaves beside its input, each named
 * after the input's base name. loadSimulationOutput always adds a log node. Only when the database
 * file exists does it add path vectors from OutputDataReaderVis and zone series from readZones,
 * and append their rows to the shared merged tables. A text node is added for each extension whose
 * file exists. Read errors become empty text and database errors are printed, so a partial run
 * still yields a tree.
 */
package evdator.feature.results;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util3D;

import evdator.Intl;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.contamx.PrjData;

/**
 * Reads the outputs of one simulation run, found beside its input file by the input's base name, into
 * a results subtree: the engine's log (.xlog), the path flows (through {@link OutputDataReaderVis}),
 * the zone temperatures, pressures, densities and concentrations of the engine's database (.sqlite3),
 * and the text outputs of the output reader. The path and zone rows are also appended to the merged
 * tables.
 */
public class OutputDataReader
{
    /** The engine's database, named after the input by RunUtil.fixSqlite3OutputFilename. */
    static final String DB_EXTN = ".sqlite3";

    /** The text outputs of the output reader (simread). */
    private static final String[] TEXT_EXTNS = { ".conc.csv", ".zone.csv", ".path.csv" };

    /**
     * Flows are in kg/s and densities in kg/m³; pressures in pascals and temperatures in kelvins
     * are given at the call sites.
     */
    private static final Unit FLOW_UNIT = SI.KILOGRAM.divide(SI.SECOND);
    private static final Unit DENSITY_UNIT = SI.KILOGRAM.divide(SI.METER.pow(3));

    /**
     * Six columns, in the same order as each path row built in loadSimulationOutput.
     */
    private static final List<String> PATH_COLUMNS = List.of(
        Intl.intl("Simulation"), Intl.intl("Path"), Intl.intl("Time"), Intl.intl("dP"), Intl.intl("Flow0"), Intl.intl("Flow1"));

    public static DataNode loadSimulationOutput(PrjData prjData, File prjFile, int code,
            DataNode.MergedData linkPathData, DataNode.MergedData nodeZoneData)
    {
        final String baseName = FilenameUtils.getBaseName(prjFile.getPath());
        final File folder = prjFile.getParentFile();
        final DataNode.SimulationRoot simRoot = new DataNode.SimulationRoot(baseName, prjFile.getPath(), prjData);

        File xlog = new File(folder, baseName + ".xlog");
        // The log node is added even when the file is missing, in which case read gives empty
        // text; code is stored with it as given.
        simRoot.add(new DataNode.XLogData(xlog.getName(), xlog.getPath(), read(xlog), code));

        // a run that wrote no database has no values
        File db = new File(folder, baseName + DB_EXTN);
        if (db.isFile())
        {
            List<Object[]> pathRows = new ArrayList<>();
            DataNode.VisRoot visRoot = new DataNode.VisRoot(Intl.intl("Path Data"));
            for (OutputDataReaderVis.LineSegData seg : OutputDataReaderVis.getLineSegsResults(prjData, prjFile, DB_EXTN))
            {
                // A path with no time steps gets neither a vector leaf nor table rows.
                if (seg.times.length == 0)
                    continue;
                // Both vectors start at the segment origin. The dP vector is the segment direction
                // scaled by scaleFactorDp, the flow vector the same direction scaled by
                // scaleFactorFlow0, and each leaf gets its own Point3d copy of the origin.
                Point3d root = new Point3d(seg.baseGeom.origin);
                visRoot.addLeaf((FlowPath) seg.refObj.refObj, new DataNode.VisLeaf(seg.refObjDesc,
                    seg.times, seg.dps, seg.flow0s, seg.flow1s,
                    SI.PASCAL, root, Util3D.scale(seg.baseGeom.dir, seg.scaleFactorDp),
                    FLOW_UNIT, new Point3d(root), Util3D.scale(seg.baseGeom.dir, seg.scaleFactorFlow0)));
                // One row per time step: a segment with 3 times adds 3 rows, each tagged with
                // baseName so rows of several runs stay apart in the merged table.
                for (int i = 0; i < seg.times.length; i++)
                    pathRows.add(new Object[] { baseName, seg.refObjDesc, seg.times[i], seg.dps[i], seg.flow0s[i], seg.flow1s[i] });
            }
            if (!visRoot.isEmpty())
                simRoot.add(visRoot);
            linkPathData.appendData(new DataTable(PATH_COLUMNS, pathRows));

            readZones(prjData, db, baseName, simRoot, nodeZoneData);
        }

        // Text outputs do not depend on the database, so they are also read for runs without one.
        for (String extn : TEXT_EXTNS)
        {
            File text = new File(folder, baseName + extn);
            if (text.isFile())
                simRoot.add(new DataNode.TextData(text.getName(), text.getPath(), read(text)));
        }
        return simRoot;
    }

    private static void readZones(PrjData prjData, File db, String baseName, DataNode.SimulationRoot simRoot,
            DataNode.MergedData nodeZoneData)
    {
        // Six fixed columns plus one per species, in speciesList order; the index 6 + s used below
        // relies on this order.
        List<String> columns = new ArrayList<>(List.of(Intl.intl("Simulation"), Intl.intl("Zone"), Intl.intl("Time"),
            Intl.intl("Temperature"), Intl.intl("Pressure"), Intl.intl("Density")));
        prjData.speciesList.forEach(spec -> columns.add(spec.name));
        List<Object[]> zoneRows = new ArrayList<>();
        DataNode.ZoneVisRoot zoneRoot = new DataNode.ZoneVisRoot(Intl.intl("Zone Data"));

        // One connection and both prepared statements are reused for every zone and species, and
        // try-with-resources closes them even when a query fails.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
             PreparedStatement zoneQuery = connection.prepareStatement(
                 "SELECT T.Time, Z.Temperature, Z.Pressure, Z.Density FROM NODEZONEDATA AS Z " +
                 "LEFT JOIN TIME AS T ON Z.TimeID = T.TimeID WHERE Z.ZoneNumber = ? ORDER BY Z.TimeID");
             PreparedStatement concQuery = connection.prepareStatement(
                 "SELECT C.Concentration FROM NODECONCDATA AS C WHERE C.ZoneNumber = ? AND C.SpeciesNumber = ? " +
                 "ORDER BY C.TimeID"))
        {
            for (PrjData.Zone zone : prjData.zoneList)
            {
                // only zones of rooms have a place in the model
                if (!(zone.refObj instanceof SchematicRoom room))
                    continue;

                // Each element holds time, temperature, pressure and density, in the column order
                // of the SELECT.
                List<double[]> values = new ArrayList<>();
                zoneQuery.setInt(1, zone.nr);
                try (ResultSet rs = zoneQuery.executeQuery())
                {
                    while (rs.next())
                        values.add(new double[] { rs.getDouble(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4) });
                }
                // A zone with no rows in the database gets neither a leaf nor table rows.
                if (values.isEmpty())
                    continue;

                // Transposes rows into one array per quantity. For 2 steps,
                // [[t0,T0,p0,d0],[t1,T1,p1,d1]] becomes byColumn[0] = [t0,t1], byColumn[1] =
                // [T0,T1], and so on.
                double[][] byColumn = new double[4][values.size()];
                for (int i = 0; i < values.size(); i++)
                {
                    for (int c = 0; c < 4; c++)
                        byColumn[c][i] = values.get(i)[c];
                }

                Map<String, double[]> concentrations = new LinkedHashMap<>();
                for (PrjData.Species spec : prjData.speciesList)
                {
                    List<Double> conc = new ArrayList<>();
                    concQuery.setInt(1, zone.nr);
                    concQuery.setInt(2, spec.nr);
                    try (ResultSet rs = concQuery.executeQuery())
                    {
                        while (rs.next())
                            conc.add(rs.getDouble(1));
                    }
                    // A species series is kept only when it has one value per zone time step, so
                    // that conc[i] below lines up with values.get(i).
                    if (conc.size() == values.size())
                        concentrations.put(spec.name, ArrayUtils.toPrimitive(conc.toArray(new Double[0])));
                }

                // byColumn[0] is the time axis; the other three arrays are paired with kelvin,
                // pascal and density units.
                zoneRoot.addLeaf(room, new DataNode.ZoneVisLeaf(zone.name, byColumn[0],
                    SI.KELVIN, byColumn[1], SI.PASCAL, byColumn[2], DENSITY_UNIT, byColumn[3], concentrations));
                for (int i = 0; i < values.size(); i++)
                {
                    Object[] row = new Object[columns.size()];
                    row[0] = baseName;
                    row[1] = zone.name;
                    for (int c = 0; c < 4; c++)
                        row[2 + c] = values.get(i)[c];
                    for (int s = 0; s < prjData.speciesList.size(); s++)
                    {
                        double[] conc = concentrations.get(prjData.speciesList.get(s).name);
                        // A species dropped by the length check leaves null cells in its column.
                        row[6 + s] = conc == null ? null : conc[i];
                    }
                    zoneRows.add(row);
                }
            }
        }
        catch (SQLException e)
        {
            // On a database error, the zones read so far are still added to the tree and appended
            // below.
            e.printStackTrace();
        }

        if (!zoneRoot.isEmpty())
            simRoot.add(zoneRoot);
        nodeZoneData.appendData(new DataTable(columns, zoneRows));
    }

    private static String read(File file)
    {
        try
        {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return "";
        }
    }
}
