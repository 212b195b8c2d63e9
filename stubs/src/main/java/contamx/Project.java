package contamx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain stand-in for the simulation engine (a host program that is not rebuilt): the project file
 * as evdator.io.contamx.PrjWriter writes it, read into the parts the stand-in computes from
 * (weather, run times, levels, schedules, wind profiles, species, flow elements, zones, paths,
 * sources). A file that does not read gives a {@link PrjException} naming the line.
 */
final class Project
{
    static final class PrjException extends Exception
    {
        private static final long serialVersionUID = 1L;

        PrjException(String msg)
        {
            super(msg);
        }
    }

    record Level(int nr, double refHt, String name) {}

    record Zone(int nr, int ps, int pl, double relHt, double vol, double T0, double P0, String name) {}

    record Path(int nr, int pzn, int pzm, int pe, int pw, int ps, int pld, double relHt, double mult,
            double wPset, double wPmod, double wazm, double fahs, String name) {}

    /** A flow element: its type, the numbers of its parameter rows and its curve points. */
    record Element(int nr, String type, String name, double[] params, double[] params2, List<double[]> points) {}

    record Species(int nr, String name, double decay, double ccdef) {}

    /** A day schedule: shape 0 holds each value until the next point, 1 interpolates. */
    record DaySchedule(int nr, int shape, List<double[]> points) {}

    record SourceElem(int nr, String species, String type, double G, double D) {}

    record Source(int nr, int zone, int elem, int ps, double mult) {}

    double Ta, Pb, Ws, Wd, grav;
    int simAf, simMf;
    double time0, time1, tStep, tList;
    final Map<Integer, Level> levels = new LinkedHashMap<>();
    final Map<Integer, DaySchedule> daySchedules = new LinkedHashMap<>();
    final Map<Integer, int[]> weekSchedules = new LinkedHashMap<>();
    final Map<Integer, List<double[]>> windProfiles = new LinkedHashMap<>();
    final Map<Integer, Species> species = new LinkedHashMap<>();
    final Map<Integer, SourceElem> sourceElems = new LinkedHashMap<>();
    final Map<Integer, Element> elements = new LinkedHashMap<>();
    final Map<Integer, Zone> zones = new LinkedHashMap<>();
    final Map<Integer, Path> paths = new LinkedHashMap<>();
    final List<Source> sources = new ArrayList<>();
    /** Initial concentrations by zone number, one for each species in species order. */
    final Map<Integer, double[]> initConc = new LinkedHashMap<>();
    /** Count of initial zone concentrations as the file gives it. */
    int nn;

    private static final Pattern TITLE = Pattern.compile("^\\s*(-?\\d+)\\s+!\\s*(.*?):\\s*$");
    /** The flow element types that have a parameter row (after a row of names). */
    private static final Set<String> PARAM_TYPES = Set.of("plr_orfc", "plr_leak1", "plr_leak2", "plr_leak3", "plr_shaft",
            "plr_stair", "srv_jwa", "csf_qsp", "dor_door", "dor_pl2", "fan_cmf", "fan_cvf", "fan_fan");
    private static final Pattern TIME = Pattern.compile("^(\\d+):(\\d\\d):(\\d\\d)$");

    private final List<String> d_lines;
    /** Line index of each section title ("zones", "flow paths", ...). */
    private final Map<String, Integer> d_titles = new LinkedHashMap<>();
    private int d_ix, d_end;

    private Project(List<String> lines)
    {
        d_lines = lines;
    }

    static Project read(File file) throws IOException, PrjException
    {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Project prj = new Project(lines);
        prj.parse();
        return prj;
    }

    private void parse() throws PrjException
    {
        int last = d_lines.size() - 1;
        while (last >= 0 && d_lines.get(last).isBlank())
            last--;
        if (last < 0 || !d_lines.get(last).trim().equals("* end project file."))
            throw new PrjException("the project file does not end with \"* end project file.\"");
        if (d_lines.get(0).isBlank())
            throw new PrjException("line 1: no project file header");
        for (int i = 0; i < last; i++)
        {
            Matcher m = TITLE.matcher(d_lines.get(i));
            if (m.matches())
                d_titles.putIfAbsent(m.group(2), i);
        }

        String[] w = headerRow("Ta");
        Ta = num(w, 0, "Ta");
        Pb = num(w, 1, "Pb");
        Ws = num(w, 2, "Ws");
        Wd = num(w, 3, "Wd");
        simAf = (int) num(headerRow("sim_af"), 0, "sim_af");
        simMf = (int) num(headerRow("sim_mf"), 0, "sim_mf");
        grav = num(headerRow("dens"), 1, "grav");
        List<Double> times = new ArrayList<>();
        for (String s : headerRow("date_st"))
        {
            if (TIME.matcher(s).matches())
                times.add(seconds(s));
        }
        if (times.size() != 6)
            throw new PrjException("line " + (d_ix + 1) + ": expected six times (start, begin, end, step, list, screen)");
        // The dates on this row are dropped and only clock times kept, so the day of the week that
        // CONTAM derives from the start date plays no part here.
        time0 = times.get(1);
        time1 = times.get(2);
        tStep = times.get(3);
        tList = times.get(4);

        int n = section("levels plus icon data");
        next();
        for (int i = 0; i < n; i++)
        {
            String[] r = row(6);
            levels.put(integer(r, 0), new Level(integer(r, 0), num(r, 1, "refHt"), r.length > 6 ? r[6] : ""));
            next();
            int icons = integer(r, 3);
            for (int k = 0; k < icons; k++)
                next();
        }

        n = section("day-schedules");
        if (n > 0)
            next();
        for (int i = 0; i < n; i++)
        {
            String[] r = row(3);
            next();
            List<double[]> pts = new ArrayList<>();
            for (int k = integer(r, 1); k > 0; k--)
            {
                String[] p = row(2);
                if (!TIME.matcher(p[0]).matches())
                    throw new PrjException("line " + d_ix + ": expected a time, found '" + p[0] + "'");
                pts.add(new double[] { seconds(p[0]), num(p, 1, "value") });
            }
            daySchedules.put(integer(r, 0), new DaySchedule(integer(r, 0), integer(r, 2), pts));
        }

        n = section("week-schedules");
        if (n > 0)
            next();
        for (int i = 0; i < n; i++)
        {
            String[] r = row(1);
            next();
            String[] j = row(1);
            int[] days = new int[j.length];
            for (int k = 0; k < j.length; k++)
                days[k] = integer(j, k);
            weekSchedules.put(integer(r, 0), days);
        }

        n = section("wind pressure profiles");
        for (int i = 0; i < n; i++)
        {
            String[] r = row(2);
            next();
            List<double[]> pts = new ArrayList<>();
            for (int k = integer(r, 1); k > 0; k--)
            {
                String[] p = row(2);
                pts.add(new double[] { num(p, 0, "degrees"), num(p, 1, "coefficient") });
            }
            windProfiles.put(integer(r, 0), pts);
        }

        n = section("species");
        if (n > 0)
            next();
        for (int i = 0; i < n; i++)
        {
            String[] r = row(16);
            species.put(integer(r, 0), new Species(integer(r, 0), r.length > 16 ? r[16] : "", num(r, 6, "decay"),
                    num(r, 8, "CCdef")));
            next();
        }

        n = section("source/sink elements");
        for (int i = 0; i < n; i++)
        {
            String[] r = row(3);
            next();
            double G = 0, D = 0;
            if (r[2].equals("ccf"))
            {
                String[] p = row(2);
                G = num(p, 0, "G");
                D = num(p, 1, "D");
            }
            sourceElems.put(integer(r, 0), new SourceElem(integer(r, 0), r[1], r[2], G, D));
        }

        n = section("flow elements");
        for (int i = 0; i < n; i++)
        {
            String[] r = row(3);
            String type = r[2];
            double[] params = {}, params2 = {};
            List<double[]> pts = new ArrayList<>();
            if (PARAM_TYPES.contains(type))
            {
                next();
                params = numbers(row(1));
            }
            if (type.equals("fan_fan"))
                params2 = numbers(row(5));
            if (type.equals("csf_qsp") || type.equals("fan_fan"))
            {
                int npts = (int) (type.equals("csf_qsp") ? params[0] : params2[4]);
                for (int k = 0; k < npts; k++)
                {
                    String[] p = row(type.equals("csf_qsp") ? 2 : 3);
                    pts.add(new double[] { num(p, 0, "x"), num(p, type.equals("csf_qsp") ? 1 : 2, "y") });
                }
            }
            elements.put(integer(r, 0), new Element(integer(r, 0), type, r.length > 3 ? r[3] : "", params, params2, pts));
        }

        n = section("zones");
        if (n > 0)
            next();
        for (int i = 0; i < n; i++)
        {
            String[] r = row(11);
            zones.put(integer(r, 0), new Zone(integer(r, 0), integer(r, 2), integer(r, 5), num(r, 6, "relHt"),
                    num(r, 7, "Vol"), num(r, 8, "T0"), num(r, 9, "P0"), r[10]));
        }

        nn = section("initial zone concentrations");
        if (d_ix < d_end)
            next();
        while (d_ix < d_end)
        {
            String[] r = row(1);
            double[] c = new double[r.length - 1];
            for (int k = 1; k < r.length; k++)
                c[k - 1] = num(r, k, "concentration");
            initConc.put(integer(r, 0), c);
        }

        n = section("flow paths");
        if (n > 0)
            next();
        for (int i = 0; i < n; i++)
        {
            String[] r = row(19);
            String name = String.join(" ", List.of(r).subList(Math.min(r.length, 30), r.length));
            paths.put(integer(r, 0), new Path(integer(r, 0), integer(r, 2), integer(r, 3), integer(r, 4),
                    integer(r, 6), integer(r, 8), integer(r, 10), num(r, 13, "relHt"), num(r, 14, "mult"),
                    num(r, 15, "wPset"), num(r, 16, "wPmod"), num(r, 17, "wazm"), num(r, 18, "Fahs"),
                    name.isEmpty() ? "path " + r[0] : name));
        }

        n = section("source/sinks");
        if (n > 0)
            next();
        for (int i = 0; i < n; i++)
        {
            String[] r = row(6);
            sources.add(new Source(integer(r, 0), integer(r, 1), integer(r, 2), integer(r, 3), num(r, 5, "mult")));
        }

        check();
    }

    /** The references between the records: each must name a record the file defines. */
    private void check() throws PrjException
    {
        for (Zone z : zones.values())
        {
            if (!levels.containsKey(z.pl()))
                throw new PrjException("zone " + z.nr() + ": level " + z.pl() + " is not defined");
            if (z.ps() > 0 && !weekSchedules.containsKey(z.ps()))
                throw new PrjException("zone " + z.nr() + ": schedule " + z.ps() + " is not defined");
            if (z.T0() <= 0)
                throw new PrjException("zone " + z.nr() + ": temperature " + z.T0() + " K is not above zero");
        }
        for (Path p : paths.values())
        {
            for (int z : new int[] { p.pzn(), p.pzm() })
            {
                if (z != -1 && !zones.containsKey(z))
                    throw new PrjException("path " + p.nr() + ": zone " + z + " is not defined");
            }
            if (p.pe() > 0 && !elements.containsKey(p.pe()))
                throw new PrjException("path " + p.nr() + ": flow element " + p.pe() + " is not defined");
            if (p.pw() > 0 && !windProfiles.containsKey(p.pw()))
                throw new PrjException("path " + p.nr() + ": wind profile " + p.pw() + " is not defined");
            if (p.ps() > 0 && !weekSchedules.containsKey(p.ps()))
                throw new PrjException("path " + p.nr() + ": schedule " + p.ps() + " is not defined");
            if (!levels.containsKey(p.pld()))
                throw new PrjException("path " + p.nr() + ": level " + p.pld() + " is not defined");
        }
        for (int[] days : weekSchedules.values())
        {
            for (int d : days)
            {
                if (!daySchedules.containsKey(d))
                    throw new PrjException("week schedule: day schedule " + d + " is not defined");
            }
        }
        for (Source s : sources)
        {
            if (!zones.containsKey(s.zone()) || !sourceElems.containsKey(s.elem()))
                throw new PrjException("source/sink " + s.nr() + ": zone or element is not defined");
        }
        if (Ta <= 0 || Pb <= 0)
            throw new PrjException("ambient temperature and pressure must be above zero");
        if (tList <= 0 && tStep <= 0)
            throw new PrjException("the time step is zero");
    }

    /** The value of a week schedule at a time (seconds), read from its first day schedule. */
    double schedule(int nr, double t)
    {
        // Always uses the week's first day schedule, where CONTAM picks the day schedule for the
        // simulated day of the week, so a week whose days differ gives other values here.
        DaySchedule day = daySchedules.get(weekSchedules.get(nr)[0]);
        double tod = t % 86400;
        List<double[]> pts = day.points();
        for (int i = pts.size() - 1; i >= 0; i--)
        {
            double[] p = pts.get(i);
            if (tod >= p[0])
            {
                if (day.shape() == 1 && i + 1 < pts.size() && pts.get(i + 1)[0] > p[0])
                {
                    double[] q = pts.get(i + 1);
                    return p[1] + (q[1] - p[1]) * (tod - p[0]) / (q[0] - p[0]);
                }
                return p[1];
            }
        }
        return pts.isEmpty() ? 1 : pts.get(0)[1];
    }

    static double seconds(String hms)
    {
        Matcher m = TIME.matcher(hms);
        m.matches();
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
    }

    static String hms(double seconds)
    {
        long s = Math.round(seconds);
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    // -----  reading   -----

    /** The values row under the header row whose first name is the key. */
    private String[] headerRow(String key) throws PrjException
    {
        for (int i = 0; i + 1 < d_lines.size(); i++)
        {
            String[] w = words(d_lines.get(i));
            if (w.length > 1 && w[0].equals("!") && w[1].equals(key))
            {
                d_ix = i + 1;
                return words(d_lines.get(i + 1));
            }
        }
        throw new PrjException("no \"" + key + "\" row");
    }

    /** Moves to the line after a section title and returns the section's count. */
    private int section(String title) throws PrjException
    {
        Integer at = d_titles.get(title);
        if (at == null)
            throw new PrjException("no \"" + title + "\" section");
        d_ix = at + 1;
        d_end = d_ix;
        while (d_end < d_lines.size() && !d_lines.get(d_end).trim().equals("-999")
                && !TITLE.matcher(d_lines.get(d_end)).matches())
            d_end++;
        int count = Integer.parseInt(TITLE.matcher(d_lines.get(at)).replaceFirst("$1"));
        if (count < 0)
            throw new PrjException("line " + (at + 1) + ": negative count");
        return count;
    }

    private void next() throws PrjException
    {
        if (d_ix >= d_end)
            throw new PrjException("line " + (d_ix + 1) + ": the section ends early");
        d_ix++;
    }

    /** The words of the next line of the section, at least the given count. */
    private String[] row(int min) throws PrjException
    {
        if (d_ix >= d_end)
            throw new PrjException("line " + (d_ix + 1) + ": the section ends early");
        String[] w = words(d_lines.get(d_ix));
        if (w.length < min)
            throw new PrjException("line " + (d_ix + 1) + ": expected " + min + " values, found " + w.length);
        d_ix++;
        return w;
    }

    private static String[] words(String line)
    {
        String t = line.trim();
        return t.isEmpty() ? new String[0] : t.split("\\s+");
    }

    private double num(String[] w, int i, String what) throws PrjException
    {
        try
        {
            return Double.parseDouble(w[i]);
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            throw new PrjException("line " + d_ix + ": " + what + " is not a number: '" + (i < w.length ? w[i] : "") + "'");
        }
    }

    private int integer(String[] w, int i) throws PrjException
    {
        try
        {
            return Integer.parseInt(w[i]);
        }
        catch (NumberFormatException e)
        {
            throw new PrjException("line " + d_ix + ": not a whole number: '" + w[i] + "'");
        }
    }

    private double[] numbers(String[] w) throws PrjException
    {
        List<Double> v = new ArrayList<>();
        for (String s : w)
        {
            try
            {
                v.add(Double.parseDouble(s));
            }
            catch (NumberFormatException e)
            {
                break;
            }
        }
        if (v.isEmpty())
            throw new PrjException("line " + d_ix + ": expected numbers, found '" + String.join(" ", w) + "'");
        double[] rv = new double[v.size()];
        for (int i = 0; i < rv.length; i++)
            rv[i] = v.get(i);
        return rv;
    }
}
