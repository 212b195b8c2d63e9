package contamx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Plain stand-in for the engine's output reader simread.exe (a host program that is not rebuilt);
 * its launcher is stubs/engine/contam-3.4.0.5-win32/simread.exe. Run in the project's folder with
 * the project file's name after the engine, it asks on standard input, for concentrations (when the
 * project has initial zone concentrations), zones and paths in turn, whether to write them and which
 * to include (blank: all), and writes the chosen results of NAME.sqlite3 as text: NAME.conc.csv,
 * NAME.zone.csv and NAME.path.csv.
 */
public final class SimRead
{
    private final BufferedReader d_in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

    public static void main(String[] args)
    {
        if (args.length != 1)
        {
            System.out.println("ERROR usage: simread NAME.prj");
            System.exit(2);
        }
        File prjFile = new File(args[0]).getAbsoluteFile();
        String base = prjFile.getName().replaceFirst("\\.[^.]*$", "");
        File dir = prjFile.getParentFile();
        File db = new File(dir, base + ".sqlite3");
        try
        {
            Project prj = Project.read(prjFile);
            if (!db.isFile())
                throw new IOException("no results file " + db.getName());
            new SimRead().run(prj, db, dir, base);
        }
        catch (Project.PrjException e)
        {
            System.out.println("ERROR " + e.getMessage());
            System.exit(1);
        }
        catch (IOException | SQLException e)
        {
            System.out.println("ERROR " + e.getMessage());
            System.exit(1);
        }
    }

    private String ask(String prompt) throws IOException
    {
        System.out.println(prompt);
        String line = d_in.readLine();
        return line == null ? "" : line.trim();
    }

    /** The numbers listed in an answer, or null (all) for a blank one. */
    private static Set<Integer> numbers(String answer)
    {
        if (answer.isEmpty())
            return null;
        Set<Integer> rv = new HashSet<>();
        for (String s : answer.split("[,\\s]+"))
        {
            try
            {
                rv.add(Integer.parseInt(s));
            }
            catch (NumberFormatException e)
            {
                System.out.println("WARNING not a number: " + s);
            }
        }
        return rv;
    }

    private void run(Project prj, File db, File dir, String base) throws IOException, SQLException
    {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()))
        {
            if (prj.nn > 0 && ask("Write zone concentrations (y/n)?").equalsIgnoreCase("y"))
            {
                Set<Integer> species = numbers(ask("Species to include (blank: all)?"));
                Set<Integer> zones = numbers(ask("Zones to include (blank: all)?"));
                String dec = ask("Decimal places (blank: 6)?");
                int places = dec.matches("\\d+") ? Integer.parseInt(dec) : 6;
                StringBuilder head = new StringBuilder("Time,Zone");
                for (Project.Species s : prj.species.values())
                {
                    if (species == null || species.contains(s.nr()))
                        head.append(',').append(s.name()).append(" (kg/kg)");
                }
                write(c, new File(dir, base + ".conc.csv"), head.toString(),
                        "SELECT T.Time, C.ZoneNumber, C.SpeciesNumber, C.Concentration FROM NODECONCDATA AS C "
                                + "LEFT JOIN TIME AS T ON C.TimeID = T.TimeID ORDER BY C.TimeID, C.ZoneNumber, C.SpeciesNumber",
                        zones, species, "%." + places + "e");
            }
            if (prj.zones.size() > 0 && ask("Write zone temperatures, pressures and densities (y/n)?").equalsIgnoreCase("y"))
            {
                write(c, new File(dir, base + ".zone.csv"), "Time,Zone,Temperature (K),Pressure (Pa),Density (kg/m3)",
                        "SELECT T.Time, Z.ZoneNumber, Z.Temperature, Z.Pressure, Z.Density FROM NODEZONEDATA AS Z "
                                + "LEFT JOIN TIME AS T ON Z.TimeID = T.TimeID ORDER BY Z.TimeID, Z.ZoneNumber",
                        numbers(ask("Zones to include (blank: all)?")), null, "%.6g");
            }
            if (prj.paths.size() > 0 && ask("Write path pressure differences and flows (y/n)?").equalsIgnoreCase("y"))
            {
                write(c, new File(dir, base + ".path.csv"), "Time,Path,dP (Pa),Flow0 (kg/s),Flow1 (kg/s)",
                        "SELECT T.Time, P.PathNumber, P.dP, P.Flow0, P.Flow1 FROM LINKPATHDATA AS P "
                                + "LEFT JOIN TIME AS T ON P.TimeID = T.TimeID ORDER BY P.TimeID, P.PathNumber",
                        numbers(ask("Paths to include (blank: all)?")), null, "%.6g");
            }
        }
    }

    /**
     * Writes one line per time and object (second column). With a species filter, the rows are
     * (time, zone, species, value) and a line gathers the chosen species of a zone.
     */
    private static void write(Connection c, File file, String head, String sql, Set<Integer> objs, Set<Integer> species,
            String fmt) throws IOException, SQLException
    {
        boolean bySpecies = sql.contains("SpeciesNumber");
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8);
                PreparedStatement st = c.prepareStatement(sql);
                ResultSet rs = st.executeQuery())
        {
            out.println(head);
            String key = null;
            StringBuilder line = null;
            int cols = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                int obj = rs.getInt(2);
                if (objs != null && !objs.contains(obj))
                    continue;
                if (bySpecies && species != null && !species.contains(rs.getInt(3)))
                    continue;
                String k = rs.getDouble(1) + "," + obj;
                if (!bySpecies || !k.equals(key))
                {
                    if (line != null)
                        out.println(line);
                    line = new StringBuilder(Project.hms(rs.getDouble(1))).append(',').append(obj);
                    key = k;
                }
                for (int i = bySpecies ? 4 : 3; i <= cols; i++)
                    line.append(',').append(String.format(java.util.Locale.ROOT, fmt, rs.getDouble(i)));
            }
            if (line != null)
                out.println(line);
        }
        System.out.println("wrote " + file.getName());
    }
}
