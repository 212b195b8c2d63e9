package evdator.feature.results;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

import thunderheadeng.geometry.Ray3d;
import thunderheadeng.geometry.Util3D;

import evdator.feature.flowpaths.FlowPath;
import evdator.io.contamx.PrjData;

/**
 * The purpose of this class is solely for visualizing, the data values read in
 * can be biased and poorly scaled for other use.
 *
 */
class OutputDataReaderVis {
    
    /**
     * Per-path time series read from the results database; the four arrays are parallel, one entry
     * per result row, and the scale factors only record how to scale them, the raw values are
     * never changed.
     */
    static public class LineSegData {
        public final PrjData.AirFlowPath refObj;
        public final String refObjDesc;
        public final Ray3d baseGeom;
        public final double[] times, dps, flow0s, flow1s;
        public final double scaleFactorDp, scaleFactorFlow0;
        
        public LineSegData(PrjData.AirFlowPath refObj, String refObjDesc, Ray3d baseGeom,
                double[] times, double[] dps, double[] flow0s, double[] flow1s) {
            this.refObj = refObj;
            this.refObjDesc = refObjDesc;
            this.baseGeom = baseGeom;
            this.times = times;
            this.dps = dps;
            this.flow0s = flow0s;
            this.flow1s = flow1s;
            
            // at this level we have nothing to go by to auto scale the data, leave it to caller
            scaleFactorDp = 1;
            scaleFactorFlow0 = 1;
        }
        
        /**
         * Copy that shares the original's arrays rather than duplicating them, so a change to one
         * copy's array shows in the other; only the two scale factors differ.
         */
        public LineSegData(LineSegData original, double dpScale, double flow0Scale) {
            refObj = original.refObj;
            refObjDesc = original.refObjDesc;
            baseGeom = original.baseGeom;
            times = original.times;
            dps = original.dps;
            flow0s = original.flow0s;
            flow1s = original.flow1s;
            
            scaleFactorDp = dpScale;
            scaleFactorFlow0 = flow0Scale;
        }
    }
    
    
    /**
     * Obtain data from CONTAM.
     *
     * @param prjData
     * @param prjFile
     * @param extn
     * @return the normalized line segment data, or an empty list if none was read
     */
    public static List<LineSegData> getLineSegsResults(PrjData prjData, File prjFile, String extn) {
        final List<LineSegData> lineSegs = new ArrayList<>();
        
        String baseFileName = FilenameUtils.getBaseName(prjFile.getPath());
        // Results file sits next to the project file, same base name with the given extension,
        // e.g. "house.prj" with ".sql3" gives "house.sql3" in the same folder.
        File odrFile = new File(prjFile.getParentFile(), baseFileName + extn);
        
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + odrFile.getPath())) {
            Statement stmt = connection.createStatement();
            // One-second timeout per query, so an unreadable or locked results file fails quickly
            // instead of stalling the load.
            stmt.setQueryTimeout(1);
            
            
            for (PrjData.AirFlowPath afp : prjData.airFlowPathList) {
                LineSegData data = getLineSegData(afp, stmt);
                if (data != null) {
                    lineSegs.add(data);
                }
            }
            
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        // An empty result skips normalization, which would otherwise be left with the
        // -Double.MAX_VALUE starting maxima.
        if (lineSegs.isEmpty()) {
            return Collections.emptyList();
        }
        else {
            return normalize(lineSegs);
        }
    }
    
    
    /**
     * Normalize the data in the supplied LineSegData set.
     * 
     * @param unscaled
     * @return a scaled copy of the input list
     */
    private static List<LineSegData> normalize(List<LineSegData> unscaled) {
        // calculate max values so that we can 'normalize' the data so it plays well with
        // the geometry.
        double dpMax = -Double.MAX_VALUE;
        double flow0Max = -Double.MAX_VALUE;
        // flow1Max is computed but gets no scale factor of its own; consumers only get dp and
        // flow0 scales.
        double flow1Max = -Double.MAX_VALUE;
        for (LineSegData lineSeg : unscaled) {
            for (double dp : lineSeg.dps) {
                dpMax = Math.max(dpMax, Math.abs(dp));
            }
            for (double flow0 : lineSeg.flow0s) {
                flow0Max = Math.max(flow0Max, Math.abs(flow0));
            }
            for (double flow1 : lineSeg.flow1s) {
                flow1Max = Math.max(flow1Max, Math.abs(flow1));
            }
        }
        
        // Obviously some data is very broken, but for sake of viz just be careful not
        // to inadvertently zero it out.
        final double dpScale   = dpMax != 0 ? 1.0/dpMax : 1;
        final double flow0Scale = flow0Max != 0 ? 1.0/flow0Max : 1;
        
        // at this point data b/w -1 and +1
        
        final List<LineSegData> scaled = new ArrayList<>(unscaled.size());
        for (LineSegData lineSegData : unscaled) {
            scaled.add(new LineSegData(lineSegData, dpScale, flow0Scale));
        }
        
        return scaled;
    }
    

    /**
     * Returns null for paths whose reference object is not a FlowPath; the caller skips those.
     */
    static private LineSegData getLineSegData(PrjData.AirFlowPath afp, Statement stmt) throws SQLException {
        
        if (afp.refObj instanceof FlowPath) {
            FlowPath fp = (FlowPath)afp.refObj;
            
            final Ray3d baseGeom = getResultsPathBaseGeom(fp);
            final String desc = fp.getName();
            
            // the path number is an int, formatted directly into the query
            final String query =
                    "SELECT T.Time, LP.dP, LP.Flow0, LP.Flow1\n" +
                    "FROM LINKPATHDATA AS LP\n" +
                    "LEFT JOIN TIME AS T ON LP.TimeID = T.TimeID\n" +
                    "WHERE LP.PathNumber == %1$d;\n";

            List<Double> times = new ArrayList<>();
            List<Double> dps = new ArrayList<>();
            List<Double> flow0s = new ArrayList<>();
            List<Double> flow1s = new ArrayList<>();
            
            // afp.nr is substituted into the query for %1$d, so it must be an integral type or the
            // format call throws.
            try (ResultSet rs = stmt.executeQuery(String.format(query, afp.nr))) {
                while (rs.next()) {
                    // A left join can give a null Time; getDouble reads that as 0.
                    times.add(rs.getDouble(1));
                    dps.add(rs.getDouble(2));
                    flow0s.add(rs.getDouble(3));
                    flow1s.add(rs.getDouble(4));
                }
            }

            return new LineSegData(
                    afp, desc, baseGeom,
                    ArrayUtils.toPrimitive(times.toArray(new Double[0])),
                    ArrayUtils.toPrimitive(dps.toArray(new Double[0])),
                    ArrayUtils.toPrimitive(flow0s.toArray(new Double[0])),
                    ArrayUtils.toPrimitive(flow1s.toArray(new Double[0]))
            );
        }
        else {
            return null;
        }
    }
    

    
    /**
     * Picks where the results arrow starts and which way it points; the DIRECTION flag chooses the
     * start side or the end side.
     */
    private static Ray3d getResultsPathBaseGeom(FlowPath fp) {
        // Intent is to have the base/location represent the 'source' and the vector
        // represent the direction of flow for computing results-derived values.
        final Point3d startPt;
        final Vector3d startNorm;
        final Point3d endPt;
        final Vector3d endNorm;
        
        // An exterior path with a start zone has only its start location; both ends sit there and
        // the normals point in opposite directions.
        if (fp.isExterior() && fp.getStartZone() != null) {
            startPt = new Point3d(fp.get(FlowPath.START_LOCATION));
            startNorm = new Vector3d(fp.get(FlowPath.START_NORMAL));
            endPt = new Point3d(fp.get(FlowPath.START_LOCATION));
            endNorm = Util3D.negate(fp.get(FlowPath.START_NORMAL));
        }
        else if (fp.isExterior() && fp.getEndZone() != null) {
            startPt = new Point3d(fp.get(FlowPath.END_LOCATION));
            startNorm = Util3D.negate(fp.get(FlowPath.END_NORMAL));
            endPt = new Point3d(fp.get(FlowPath.END_LOCATION));
            endNorm = new Vector3d(fp.get(FlowPath.END_NORMAL));
        }
        else if (!fp.isExterior() && fp.isVerticalPath()) {
            startPt = new Point3d(fp.get(FlowPath.START_LOCATION));
            startNorm = Util3D.negate(fp.get(FlowPath.START_NORMAL));
            endPt = new Point3d(fp.get(FlowPath.START_LOCATION));
            endNorm = new Vector3d(fp.get(FlowPath.START_NORMAL));
        }
        else {
            assert (!fp.isExterior() && !fp.isVerticalPath());
            startPt = new Point3d(fp.get(FlowPath.START_LOCATION));
            startNorm = new Vector3d(fp.get(FlowPath.START_NORMAL));
            endPt = new Point3d(fp.get(FlowPath.END_LOCATION));
            endNorm = new Vector3d(fp.get(FlowPath.END_NORMAL));
        }
        
        final boolean flipDirection = fp.get(FlowPath.DIRECTION);
        // When the flag is false the ray is anchored at the end side; when it is true, at the
        // start side.
        if (!flipDirection) {
            return new Ray3d(endPt, endNorm, 1);
        }
        else {
            return new Ray3d(startPt, startNorm, 1);
        }
    }
    
}
