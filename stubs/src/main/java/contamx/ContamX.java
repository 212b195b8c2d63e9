package contamx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plain stand-in for the simulation engine contamx3.exe (a host program that is not rebuilt); its
 * launcher is stubs/engine/contam-3.4.0.5-win32/contamx3.exe. Run in the project's folder with the
 * project file's name, it reads the project ({@link Project}) and computes plain values from it at
 * each output time: zone temperatures (initial value or schedule), densities from the temperatures
 * and the ambient pressure, zone pressures from the densities and heights (stack), path pressure
 * differences with the stack and the wind, path flows from the pressure difference and the flow
 * element, and zone concentrations from the flows, sources and decay. It writes NAME.sqlite3 (tables
 * TIME, LINKPATHDATA, NODEZONEDATA, NODECONCDATA) and the log NAME.xlog, echoing the log on standard
 * output. A project that does not read gives an "ERROR ..." line and exit code 1.
 */
public final class ContamX
{
    /** Gas constant of dry air, J/(kg K). */
    static final double R = 287.055;

    private final Project d_prj;
    private final List<String> d_log;
    private final Set<String> d_warned = new HashSet<>();
    private final List<Project.Zone> d_zones;
    private final List<Project.Species> d_species;

    /** Values of one time: by zone (list order) and by path (list order). */
    private record State(double[] T, double[] rho, double[] P, double[][] flows, double[] dP) {}

    private ContamX(Project prj, List<String> log)
    {
        d_prj = prj;
        d_log = log;
        d_zones = new ArrayList<>(prj.zones.values());
        d_species = new ArrayList<>(prj.species.values());
    }

    public static void main(String[] args)
    {
        if (args.length != 1)
        {
            System.out.println("ERROR usage: contamx3 NAME.prj");
            System.exit(2);
        }
        File prjFile = new File(args[0]).getAbsoluteFile();
        String base = prjFile.getName().replaceFirst("\\.[^.]*$", "");
        File db = new File(prjFile.getParentFile(), base + ".sqlite3");
        File xlog = new File(prjFile.getParentFile(), base + ".xlog");
        List<String> log = new ArrayList<>();
        int code = 0;
        try
        {
            Files.deleteIfExists(db.toPath());
            say(log, "Simulation of " + prjFile.getName() + " (engine stand-in)");
            Project prj = Project.read(prjFile);
            new ContamX(prj, log).run(db);
            say(log, "Simulation complete.");
        }
        catch (Project.PrjException e)
        {
            say(log, "ERROR " + e.getMessage());
            code = 1;
        }
        catch (NoSuchFileException e)
        {
            say(log, "ERROR cannot read " + e.getFile());
            code = 1;
        }
        catch (IOException | SQLException e)
        {
            say(log, "ERROR " + e.getMessage());
            code = 1;
        }
        try
        {
            Files.write(xlog.toPath(), log, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            System.out.println("ERROR cannot write " + xlog + ": " + e.getMessage());
            code = 1;
        }
        System.exit(code);
    }

    private static void say(List<String> log, String line)
    {
        log.add(line);
        System.out.println(line);
    }

    private void warn(String line)
    {
        if (d_warned.add(line))
            say(d_log, "WARNING " + line);
    }

    private void run(File db) throws SQLException
    {
        Project p = d_prj;
        say(d_log, String.format("%d zones, %d flow paths, %d flow elements, %d species, %d sources/sinks",
                p.zones.size(), p.paths.size(), p.elements.size(), p.species.size(), p.sources.size()));
        say(d_log, String.format("ambient %.2f K, %.0f Pa, wind %.2f m/s from %.0f deg", p.Ta, p.Pb, p.Ws, p.Wd));

        List<Double> times = new ArrayList<>();
        double dt = p.tList > 0 ? p.tList : p.tStep;
        times.add(p.time0);
        if (p.simAf != 0 || p.simMf == 2)
        {
            for (double t = p.time0 + dt; t <= p.time1 + 1e-6; t += dt)
                times.add(t);
        }
        say(d_log, String.format("%s airflow, %d output times from %s to %s", p.simAf != 0 ? "transient" : "steady",
                times.size(), Project.hms(times.get(0)), Project.hms(times.get(times.size() - 1))));

        double[][] conc = new double[d_zones.size()][d_species.size()];
        for (int i = 0; i < d_zones.size(); i++)
        {
            double[] init = p.initConc.get(d_zones.get(i).nr());
            for (int k = 0; k < d_species.size(); k++)
                conc[i][k] = init != null && k < init.length ? init[k] : d_species.get(k).ccdef();
        }

        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()))
        {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement())
            {
                st.executeUpdate("CREATE TABLE TIME (TimeID INTEGER PRIMARY KEY, Time REAL)");
                st.executeUpdate("CREATE TABLE LINKPATHDATA (TimeID INTEGER, PathNumber INTEGER, dP REAL, Flow0 REAL, Flow1 REAL)");
                st.executeUpdate("CREATE TABLE NODEZONEDATA (TimeID INTEGER, ZoneNumber INTEGER, Temperature REAL, Pressure REAL, Density REAL)");
                st.executeUpdate("CREATE TABLE NODECONCDATA (TimeID INTEGER, ZoneNumber INTEGER, SpeciesNumber INTEGER, Concentration REAL)");
            }
            try (PreparedStatement time = c.prepareStatement("INSERT INTO TIME (TimeID, Time) VALUES (?, ?)");
                    PreparedStatement path = c.prepareStatement("INSERT INTO LINKPATHDATA VALUES (?, ?, ?, ?, ?)");
                    PreparedStatement zone = c.prepareStatement("INSERT INTO NODEZONEDATA VALUES (?, ?, ?, ?, ?)");
                    PreparedStatement cc = c.prepareStatement("INSERT INTO NODECONCDATA VALUES (?, ?, ?, ?)"))
            {
                int every = Math.max(1, times.size() / 24);
                List<Project.Path> paths = new ArrayList<>(p.paths.values());
                for (int id = 1; id <= times.size(); id++)
                {
                    double t = times.get(id - 1);
                    State s = state(t);
                    if (id > 1)
                        advance(conc, state(times.get(id - 2)), t - times.get(id - 2), times.get(id - 2));
                    if ((id - 1) % every == 0 || id == times.size())
                        say(d_log, "time " + Project.hms(t));

                    time.setInt(1, id);
                    time.setDouble(2, t);
                    time.executeUpdate();
                    for (int j = 0; j < paths.size(); j++)
                    {
                        path.setInt(1, id);
                        path.setInt(2, paths.get(j).nr());
                        path.setDouble(3, s.dP()[j]);
                        path.setDouble(4, s.flows()[j][0]);
                        path.setDouble(5, s.flows()[j][1]);
                        path.addBatch();
                    }
                    for (int i = 0; i < d_zones.size(); i++)
                    {
                        zone.setInt(1, id);
                        zone.setInt(2, d_zones.get(i).nr());
                        zone.setDouble(3, s.T()[i]);
                        zone.setDouble(4, s.P()[i]);
                        zone.setDouble(5, s.rho()[i]);
                        zone.addBatch();
                        for (int k = 0; k < d_species.size(); k++)
                        {
                            cc.setInt(1, id);
                            cc.setInt(2, d_zones.get(i).nr());
                            cc.setInt(3, d_species.get(k).nr());
                            cc.setDouble(4, conc[i][k]);
                            cc.addBatch();
                        }
                    }
                }
                path.executeBatch();
                zone.executeBatch();
                cc.executeBatch();
            }
            c.commit();
        }
    }

    /** Zone and path values at a time. */
    private State state(double t)
    {
        Project p = d_prj;
        double rhoA = p.Pb / (R * p.Ta);
        int n = d_zones.size();
        double[] T = new double[n], rho = new double[n], P = new double[n], z = new double[n];
        for (int i = 0; i < n; i++)
        {
            Project.Zone zn = d_zones.get(i);
            T[i] = zn.ps() > 0 ? p.schedule(zn.ps(), t) : zn.T0();
            rho[i] = p.Pb / (R * T[i]);
            z[i] = p.levels.get(zn.pl()).refHt() + zn.relHt();
            // pressure relative to the ambient air at the zone's height
            P[i] = zn.P0() + (rhoA - rho[i]) * p.grav * z[i];
        }

        List<Project.Path> paths = new ArrayList<>(p.paths.values());
        double[][] flows = new double[paths.size()][];
        double[] dP = new double[paths.size()];
        for (int j = 0; j < paths.size(); j++)
        {
            Project.Path pa = paths.get(j);
            double h = p.levels.get(pa.pld()).refHt() + pa.relHt();
            int in = index(pa.pzn()), im = index(pa.pzm());
            double wind = 0;
            if (in < 0 || im < 0)
                wind = pa.pw() > 0 ? 0.5 * rhoA * p.Ws * p.Ws * pa.wPmod() * cp(p.windProfiles.get(pa.pw()), p.Wd - pa.wazm())
                        : pa.wPset();
            double sideN = in < 0 ? -rhoA * p.grav * h + wind : -rhoA * p.grav * z[in] + P[in] - rho[in] * p.grav * (h - z[in]);
            double sideM = im < 0 ? -rhoA * p.grav * h + wind : -rhoA * p.grav * z[im] + P[im] - rho[im] * p.grav * (h - z[im]);
            dP[j] = sideN - sideM;
            double mult = pa.ps() > 0 ? pa.mult() * p.schedule(pa.ps(), t) : pa.mult();
            flows[j] = flow(pa, dP[j], in < 0 ? rhoA : rho[in], im < 0 ? rhoA : rho[im], mult);
        }
        return new State(T, rho, P, flows, dP);
    }

    private int index(int zoneNr)
    {
        for (int i = 0; i < d_zones.size(); i++)
        {
            if (d_zones.get(i).nr() == zoneNr)
                return i;
        }
        return -1;
    }

    /** Wind pressure coefficient at an angle to the wall, from the profile's points. */
    private static double cp(List<double[]> pts, double angle)
    {
        double a = ((angle % 360) + 360) % 360;
        return interp(pts, a);
    }

    private static double interp(List<double[]> pts, double x)
    {
        if (pts.isEmpty())
            return 0;
        if (x <= pts.get(0)[0])
            return pts.get(0)[1];
        for (int i = 1; i < pts.size(); i++)
        {
            double[] a = pts.get(i - 1), b = pts.get(i);
            if (x <= b[0])
                return b[0] == a[0] ? b[1] : a[1] + (b[1] - a[1]) * (x - a[0]) / (b[0] - a[0]);
        }
        return pts.get(pts.size() - 1)[1];
    }

    private static double power(double turb, double expt, double dP)
    {
        return turb * Math.signum(dP) * Math.pow(Math.abs(dP), expt);
    }

    /** Primary and secondary mass flow (kg/s) of a path, positive from zone n to zone m. */
    private double[] flow(Project.Path pa, double dP, double rhoN, double rhoM, double mult)
    {
        Project.Element e = d_prj.elements.get(pa.pe());
        if (e == null)
            return new double[] { mult * pa.fahs(), 0 };
        double[] v = e.params();
        double rhoFrom = dP >= 0 ? rhoN : rhoM;
        switch (e.type())
        {
            case "plr_orfc", "plr_leak1", "plr_leak2", "plr_leak3", "plr_shaft", "plr_stair":
                return new double[] { mult * power(v[1], v[2], dP), 0 };
            case "dor_door", "dor_pl2":
            {
                // the two halves of the opening see the stack difference of the two sides
                double stack = (rhoN - rhoM) * d_prj.grav * v[4] / 4;
                double top = 0.5 * mult * power(v[1], v[2], dP - stack);
                double bottom = 0.5 * mult * power(v[1], v[2], dP + stack);
                return new double[] { Math.max(top, 0) + Math.max(bottom, 0), Math.min(top, 0) + Math.min(bottom, 0) };
            }
            case "fan_cmf":
                return new double[] { mult * v[0], 0 };
            case "fan_cvf":
                return new double[] { mult * v[0] * rhoN, 0 };
            case "srv_jwa":
            {
                double q = v[0] * (v[1] > 0 ? Math.min(1, Math.abs(dP) / v[1]) : 1);
                return new double[] { mult * rhoFrom * (dP >= 0 ? q : -v[2] * q), 0 };
            }
            case "csf_qsp":
                return new double[] { mult * rhoFrom * interp(e.points(), dP), 0 };
            // The curve points read for this element go unused: flow falls in a straight line from
            // v[4] to zero as dP goes from 0 to -v[5] (v[4] = 2, v[5] = 100, dP = -50 gives q =
            // 1), where CONTAM works from the fan's fitted performance curve.
            case "fan_fan":
            {
                // v: lam turb expt rdens fdf sop off; the fan raises the pressure from n to m
                double q = v[5] > 0 ? v[4] * Math.max(0, Math.min(1, 1 + dP / v[5])) : v[4];
                return new double[] { mult * v[3] * q, 0 };
            }
            // Any type not listed above carries zero flow here, with one warning per message,
            // where CONTAM computes a flow for its other element types.
            default:
                warn("flow element " + e.nr() + " of type " + e.type() + " is not modeled; its paths carry no flow");
                return new double[] { 0, 0 };
        }
    }

    /** Advances the zone concentrations over an interval with the flows at its start. */
    private void advance(double[][] conc, State s, double interval, double t0)
    {
        Project p = d_prj;
        int n = d_zones.size(), ns = d_species.size();
        if (ns == 0)
            return;
        List<Project.Path> paths = new ArrayList<>(p.paths.values());
        double[] mass = new double[n], out = new double[n], in = new double[n];
        for (int i = 0; i < n; i++)
            mass[i] = s.rho()[i] * d_zones.get(i).vol();
        for (int j = 0; j < paths.size(); j++)
        {
            int a = index(paths.get(j).pzn()), b = index(paths.get(j).pzm());
            for (double f : s.flows()[j])
            {
                int from = f >= 0 ? a : b, to = f >= 0 ? b : a;
                if (from >= 0)
                    out[from] += Math.abs(f);
                if (to >= 0)
                    in[to] += Math.abs(f);
            }
        }
        double h = p.tStep > 0 ? Math.min(p.tStep, interval) : interval;
        for (int i = 0; i < n; i++)
        {
            if (mass[i] > 0 && Math.max(out[i], in[i]) > 0)
                h = Math.min(h, 0.5 * mass[i] / Math.max(out[i], in[i]));
        }
        int steps = (int) Math.ceil(interval / h - 1e-9);
        h = interval / steps;
        for (int step = 0; step < steps; step++)
        {
            double t = t0 + step * h;
            double[][] carried = new double[n][ns];
            for (int j = 0; j < paths.size(); j++)
            {
                int a = index(paths.get(j).pzn()), b = index(paths.get(j).pzm());
                for (double f : s.flows()[j])
                {
                    int from = f >= 0 ? a : b, to = f >= 0 ? b : a;
                    if (to < 0)
                        continue;
                    for (int k = 0; k < ns; k++)
                        carried[to][k] += Math.abs(f) * (from < 0 ? d_species.get(k).ccdef() : conc[from][k]);
                }
            }
            double[][] gen = new double[n][ns];
            for (Project.Source src : p.sources)
            {
                Project.SourceElem e = p.sourceElems.get(src.elem());
                int i = index(src.zone()), k = speciesIndex(e.species());
                if (k < 0)
                {
                    warn("source/sink " + src.nr() + ": species " + e.species() + " is not defined");
                    continue;
                }
                // Only constant-coefficient sources act here; the other source/sink types, which
                // CONTAM models, are skipped with a one-time warning.
                if (!e.type().equals("ccf"))
                {
                    warn("source/sink element " + e.nr() + " of type " + e.type() + " is not modeled");
                    continue;
                }
                double sched = src.ps() > 0 ? p.schedule(src.ps(), t) : 1;
                gen[i][k] += src.mult() * (sched * e.G() - e.D() * conc[i][k]);
            }
            for (int i = 0; i < n; i++)
            {
                for (int k = 0; k < ns; k++)
                {
                    if (mass[i] > 0)
                    {
                        // what the paths leave unbalanced is made up by outdoor air, or leaves
                        double rate = carried[i][k] + Math.max(0, out[i] - in[i]) * d_species.get(k).ccdef()
                                - Math.max(out[i], in[i]) * conc[i][k] + gen[i][k]
                                - d_species.get(k).decay() * conc[i][k] * mass[i];
                        conc[i][k] = Math.max(0, conc[i][k] + h * rate / mass[i]);
                    }
                    else if (in[i] > 0)
                        conc[i][k] = carried[i][k] / in[i];
                }
            }
        }
    }

    private int speciesIndex(String name)
    {
        for (int k = 0; k < d_species.size(); k++)
        {
            if (d_species.get(k).name().equals(name))
                return k;
        }
        return -1;
    }
}
