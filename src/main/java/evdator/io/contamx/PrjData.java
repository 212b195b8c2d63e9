/*
 * Holds one mutable, serializable record of a project file: header and run-control settings as
 * public fields with defaults, and one nested record class per kind of row. Each section has a
 * count field next to its list. The extra data of flow and source/sink element types is kept in
 * maps keyed by an int. Rows that come from model objects hold that object in a final refObj, and
 * the find helpers look rows up by object identity, not by equals.
 */
package evdator.io.contamx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import thunderheadeng.util.Pair;

import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.sourcesink.SourceSinkElement;

/**
 * The contents of a PRJ project file, section by section, as {@link PrjWriter} prints them. Counts
 * and rows are filled by the feature writers; everything else starts at the values of a new,
 * steady, SI project. Rows made from model objects keep the object, so later writers and the
 * results can find the row of an object.
 */
public class PrjData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Weather of a steady simulation or of the wind pressure test. */
	public static class Weather implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Pb defaults to 101325.0, one standard atmosphere in pascals. The other doubles start at
		 * zero unless a constructor sets them.
		 */
		public double Ta, Pb = 101325.0, Ws, Wd, rh;
		public int day = 1;
		/**
		 * Four unit codes, all zero by default.
		 */
		public int[] unitsCollection = new int[4];

		/**
		 * The constructor is package-private, so Weather records are built here and only their
		 * fields are edited elsewhere.
		 */
		Weather(double Ta, double Ws) {
			this.Ta = Ta;
			this.Ws = Ws;
		}
	}

	/** Settings of one contaminant solver. */
	public static class Solver implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * rs defaults to 1. The constructor sets maxi, relax and ucc, because these differ between
		 * the four solvers the run control holds.
		 */
		public int sim_mf, slae, rs = 1, maxi, ucc;
		public double relcnvg = 1e-4, abscnvg = 1e-15, relax, gamma = 1.0;

		Solver(int maxi, double relax, int ucc) {
			this.maxi = maxi;
			this.relax = relax;
			this.ucc = ucc;
		}
	}

	public static class Species implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Identity key for lookup. It is final, so a row cannot be moved to another object after
		 * it is made.
		 */
		public final evdator.feature.species.Species refObj;
		public int nr, sflag, ntflag, ucc, umd, ued, udm, ucp;
		public double molwt, mdiam, edens, decay, Dm, ccdef, Cp, Kuv;
		public String name = "", description = "";

		public Species(evdator.feature.species.Species refObj) {
			this.refObj = refObj;
		}
	}

	public static class Icon implements Serializable {
		private static final long serialVersionUID = 1L;
		public int iconType, colPos, rowPos, nrNum;
	}

	public static class Level implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Floor refObj;
		public int nr, ni, u_rfht, u_dlht;
		public double refHt, delHt;
		public String levelName = "";
		/**
		 * Starts as an empty array, not null, so code that reads it needs no null check.
		 */
		public Icon[] icons = new Icon[0];

		public Level(Floor refObj) {
			this.refObj = refObj;
		}
	}

	public static class SchedulePoint implements Serializable {
		private static final long serialVersionUID = 1L;
		public String time;
		public double ctrl;

		public SchedulePoint(String time, double ctrl) {
			this.time = time;
			this.ctrl = ctrl;
		}
	}

	public static class DaySchedule implements Serializable {
		private static final long serialVersionUID = 1L;
		public int nr, npts, shape, utyp, ucnv;
		public String name = "", desc = "";
		/**
		 * npts is a separate field. Nothing here keeps it equal to pts.size(); the writers must
		 * set both.
		 */
		public List<SchedulePoint> pts = new ArrayList<>();
	}

	public static class WeekSchedule implements Serializable {
		private static final long serialVersionUID = 1L;
		public int nr, utyp, ucnv;
		public String name = "", desc = "";
		/** Day schedule of each day type: Sunday to Saturday, holiday and four special days. */
		public int[] j = new int[12];
	}

	public static class WindProfile implements Serializable {
		private static final long serialVersionUID = 1L;
		public final evdator.feature.windprofiles.WindProfile refObj;
		public int nr, npts, graphLineType;
		public String name = "", description = "";
		/**
		 * degrees and coefficient are parallel lists: entry i of each belongs to the same point.
		 * npts is set apart from them.
		 */
		public List<Double> degrees = new ArrayList<>(), coefficient = new ArrayList<>();

		public WindProfile(evdator.feature.windprofiles.WindProfile refObj) {
			this.refObj = refObj;
		}
	}

	public static class SourceSinkElem implements Serializable {
		private static final long serialVersionUID = 1L;
		public final SourceSinkElement refObj;
		public int nr;
		public String spcs = "", ctype = "", name = "", desc = "";

		public SourceSinkElem(SourceSinkElement refObj) {
			this.refObj = refObj;
		}
	}

	/** Constant coefficient source/sink element. */
	public static class SourceSinkTypeCsCcf implements Serializable {
		private static final long serialVersionUID = 1L;
		public double G, D;
		public int u_G, u_D;
	}

	public static class AirFlowElem implements Serializable {
		private static final long serialVersionUID = 1L;
		public final FlowElement refObj;
		public int nr, icon;
		public String type = "", name = "", desc = "";

		public AirFlowElem(FlowElement refObj) {
			this.refObj = refObj;
		}
	}

	public static class AirFlowTypePlrOrf implements Serializable {
		private static final long serialVersionUID = 1L;
		public double lam, turb, expt, area, dia, coef, Re;
		public int uA, uD;
	}

	public static class AirFlowTypePlrLeakArea implements Serializable {
		private static final long serialVersionUID = 1L;
		public double lam, turb, expt, coef, pres, area1, area2, area3;
		public int uA1, uA2, uA3, udP;
	}

	public static class AirFlowTypePlrShaft implements Serializable {
		private static final long serialVersionUID = 1L;
		public double lam, turb, expt, Ht, area, perim, rough;
		public int uA, uD, uP, uR;
	}

	public static class AirFlowTypePlrStair implements Serializable {
		private static final long serialVersionUID = 1L;
		public double lam, turb, expt, Ht, area;
		public int peo, tread, uA, uD;
	}

	public static class AirFlowTypeSelfRegulatingVent implements Serializable {
		private static final long serialVersionUID = 1L;
		public double maxFlowRate, regulatingPressure, reverseFlowFraction;
		public int uF, uP;
	}

	/** Fan or other flow given by points of flow against pressure difference. */
	public static class AirFlowTypeQvP implements Serializable {
		private static final long serialVersionUID = 1L;
		public int npts, u_x, u_y;
		/**
		 * The points are pairs of doubles. npts is not derived from this list.
		 */
		public ArrayList<Pair<Double, Double>> points = new ArrayList<>();
	}

	public static class AirFlowTypeTwoWayOneOpening implements Serializable {
		private static final long serialVersionUID = 1L;
		public double lam, turb, expt, dTmin, ht, wd, cd;
		public int u_T, u_H, u_W;
	}

	public static class AirFlowTypeTwoWayTwoOpening implements Serializable {
		private static final long serialVersionUID = 1L;
		public double lam, turb, expt, dH, ht, wd, cd;
		public int u_H, u_W;
	}

	public static class AirFlowTypeConstantMassFlowFan implements Serializable {
		private static final long serialVersionUID = 1L;
		public double maxFlowRate;
		public int uF;
	}

	public static class AirFlowTypeConstantVolumeFlowFan implements Serializable {
		private static final long serialVersionUID = 1L;
		public double maxFlowRate;
		public int uF;
	}

	/** Fan given by a cubic fit of its performance curve and by the points it was fitted to. */
	public static class AirFlowTypePerformanceCurve implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * refFluidDensity starts at 1.2041, the same value as the project-wide dens default below.
		 */
		public double lam, turb, expt, refFluidDensity = 1.2041, freeDeliveryFlow, shutOffPressure,
				cutOffRatio, area;
		/**
		 * Four coefficients, one for each term of the cubic fit.
		 */
		public double[] coefficients = new double[4];
		public int npts, uA, u_x, u_y;
		public ArrayList<Pair<Double, Double>> points = new ArrayList<>();
	}

	/** Simple air handling system. */
	public static class AHS implements Serializable {
		private static final long serialVersionUID = 1L;
		public final SimpleAHS refObj;
		/**
		 * color starts at -1 while every other int starts at 0. The same holds for Zone and
		 * AirFlowPath.
		 */
		public int nr, zoneR, zoneS, pathR, pathS, pathX, color = -1;
		public String name = "", desc = "";

		public AHS(SimpleAHS refObj) {
			this.refObj = refObj;
		}
	}

	public static class Zone implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ISchematicRoom refObj;
		public int nr, flags, ps, pc, pk, pl, P0, color = -1, u_Ht, uT, uP, uV, cdaxis, cdvf, cfd;
		public double relHt, vol, T0;
		public String name = "";

		/** @param room the room of the zone, null for a zone of no room */
		public Zone(ISchematicRoom room) {
			// With a null room, findZone can never return this row, because find answers null for
			// a null object before it scans.
			this.refObj = room;
		}
	}

	/** Initial concentrations of one zone, one for each contaminant. */
	public static class ZoneConcentration implements Serializable {
		private static final long serialVersionUID = 1L;
		public int nr;
		public List<Double> concentrations = new ArrayList<>();
	}

	public static class AirFlowPath implements Serializable {
		private static final long serialVersionUID = 1L;
		public final IMerlinObj refObj;
		public int nr, flags, pzn, pzm, pe, pf, pw, pa, ps, pc, pld, icon, dir, color = -1, u_Ht, u_XY, u_dp, u_F,
				cdvf, cfd;
		/**
		 * mult starts at 1.0 and wazm at -1.0; the other doubles start at 0.
		 */
		public double X, Y, relHt, mult = 1.0, wPset, wPmod, wazm = -1.0, Fahs, xmax, xmin;
		public String vntsDesc = "";

		/** @param refObj the model object of the path, null for a path of no object */
		public AirFlowPath(IMerlinObj refObj) {
			// A row with a null refObj has no lookup method here; the writers must track it by
			// list position or by nr.
			this.refObj = refObj;
		}
	}

	public static class SourceSink implements Serializable {
		private static final long serialVersionUID = 1L;
		public final evdator.feature.sourcesink.SourceSink refObj;
		/**
		 * u_XYZ starts at -1, unlike the other unit codes, which start at 0.
		 */
		public int nr, pz, pe, ps, pc, u_XYZ = -1, vf_type, cfd;
		public double mult = 1.0, CC0, Xmin, Ymin, Hmin, Xmax, Ymax, Hmax;
		/**
		 * vf_node_name defaults to the string "0", not to an empty string.
		 */
		public String vf_node_name = "0", name = "";

		public SourceSink(evdator.feature.sourcesink.SourceSink refObj) {
			this.refObj = refObj;
		}
	}

	// header
	public String name = "ContamW", version = "3.4.0.5";
	/**
	 * The header fields below are written in declaration order, section by section, and keep these
	 * defaults unless a writer changes them.
	 */
	public int echo = 0;
	public int rows = 58, cols = 66, ud = 0, uf = 0, uT = 0, N = 0, u = 0;
	public double T = 293.15, wH = 10.0, Ao = 0.6, a = 0.28;
	public double scale = 1.0;
	public int us = 0, orgRow = 56, orgCol = 1, invYaxis = 0, showGeom = 0;
	/**
	 * The two Weather records differ only in the Ta and Ws they are built with: 293.15 with Ws 0.0
	 * for the steady simulation, and 271.15 with Ws 4.0 for the wind pressure test.
	 */
	public Weather steadyStateSim = new Weather(293.15, 0.0);
	public Weather windPresTest = new Weather(271.15, 4.0);
	public double Xref, Yref, Zref, angle;
	public double epsP = 0.01, epsS = 0.01;
	/**
	 * Times and dates are held as the strings they are printed as; nothing here parses or checks
	 * them.
	 */
	public String tShift = "00:00:00", dStart = "1/1", dEnd = "12/31";
	public int wp = 0, mf = 0, wpctrig = 0;
	public double latd = 40.0, longtd = -90.0, altd = 0.0, Tgrnd = 283.15;
	public int tznr = -6, utg = 0, u_a = 0;

	// run control
	public int sim_af = 0, afcalc = 1, afmaxi = 100, uac = 0, uPb = 0;
	public double afrcnvg = 1e-5, afacnvg = 1e-6, afrelax = 0.75, Pbldg = 50.0;
	public int slae = 0, rs = 1, aflmaxi = 100, aflinit = 1, Tadj = 0;
	public double aflcnvg = 1e-6;
	/**
	 * The four solvers are built as (maxi, relax, ucc): cyclic is (30, 1.25, 0), nonTrace and
	 * cvodeSolver are (100, 1.1, 0), and trace is (100, 1.1, 1).
	 */
	public Solver cyclic = new Solver(30, 1.25, 0);
	public Solver nonTrace = new Solver(100, 1.1, 0);
	public Solver trace = new Solver(100, 1.1, 1);
	public Solver cvodeSolver = new Solver(100, 1.1, 0);
	public int mfSolver = 0, sim1dz = 1, sim1dd = 0, simVjt = 0, udx = 0;
	public double celldx = 0.1;
	public int cvode = 0;
	public double rcnvg = 1e-6, acnvg = 1e-13, dtmax = 0.0;
	public int tsdens = 0, tsmaxi = 20, cnvgSS = 1, densZP = 0, stackD = 0, dodMdt = 0;
	public double relax = 0.75;
	/**
	 * Times use an hh:mm:ss string; time1 is "24:00:00", so the default day runs to its end.
	 */
	public String dateSt = "Jan01", timeSt = "00:00:00", date0 = "Jan01", time0 = "00:00:00", date1 = "Jan01",
			time1 = "24:00:00", tStep = "00:05:00", tList = "01:00:00", tScrn = "01:00:00";
	public int restart = 0;
	public String date = "Jan01", time = "00:00:00";
	public int list = 1, doDlg = 1, pfsave = 1, zfsave = 1, zcsave = 1;
	public int achvol = 0, achsave = 0, abwsave = 0, cbwsave = 0, expsave = 0, ebwsave = 0, zaasave = 0, zbwsave = 0;
	public int rzf = 0, rzm = 0, rz1 = 0, csm = 1, srf = 1, log = 1;
	public int bcx = 0, dcx = 0, pfq = 0, zfq = 0, zcq = 0;
	public double dens = 1.2041, grav = 9.8055;
	/**
	 * Sixteen zero tokens kept as one string and printed as they stand.
	 */
	public String extra = "0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0";
	public int nrvals = 0;
	public int valZ = 0, valD = 0, valC = 0;
	public int cfd = 0, var = 0, zref = 0, maxi = 1000, dtcmo = 1, solv = 1, smooth = 1;
	public double cfdcnvg = 1e-2, cnvgUVW = 1e-3, cnvgT = 1e-3;

	// sections
	public int nctm;
	public List<Integer> contaminantsList = new ArrayList<>();
	public int nspcs;
	public List<Species> speciesList = new ArrayList<>();
	public int nlev;
	public List<Level> levelList = new ArrayList<>();
	public int ndsch;
	public List<DaySchedule> dayScheduleList = new ArrayList<>();
	public int nwsch;
	public List<WeekSchedule> weekScheduleList = new ArrayList<>();
	public int nwpf;
	public List<WindProfile> windProfileList = new ArrayList<>();
	public int nkinr, nflte, nfilt;
	public int ncse;
	public List<SourceSinkElem> sourceSinkElementList = new ArrayList<>();
	/**
	 * The map is keyed by an int. A second put with the same key replaces the first entry.
	 */
	public Map<Integer, SourceSinkTypeCsCcf> csCcfMap = new HashMap<>();
	public int nafe;
	public List<AirFlowElem> airFlowList = new ArrayList<>();
	public Map<Integer, AirFlowTypePlrOrf> plrOrfMap = new HashMap<>();
	public Map<Integer, AirFlowTypePlrLeakArea> plrLeakAreaMap = new HashMap<>();
	public Map<Integer, AirFlowTypePlrShaft> plrShaftMap = new HashMap<>();
	public Map<Integer, AirFlowTypePlrStair> plrStairMap = new HashMap<>();
	public Map<Integer, AirFlowTypeSelfRegulatingVent> selfRegulatingVentMap = new HashMap<>();
	public Map<Integer, AirFlowTypeQvP> qvpMap = new HashMap<>();
	public Map<Integer, AirFlowTypeTwoWayOneOpening> twOneOpMap = new HashMap<>();
	public Map<Integer, AirFlowTypeTwoWayTwoOpening> twTwoOpMap = new HashMap<>();
	public Map<Integer, AirFlowTypeConstantMassFlowFan> constantMassFlowFanMap = new HashMap<>();
	public Map<Integer, AirFlowTypeConstantVolumeFlowFan> constantVolumeFlowFanMap = new HashMap<>();
	public Map<Integer, AirFlowTypePerformanceCurve> performanceCurveMap = new HashMap<>();
	/**
	 * These counts have no list in this class, so their sections carry only the count.
	 */
	public int ndfe, nselmt, nctrl;
	public int nahs;
	public List<AHS> ahsList = new ArrayList<>();
	public int nzone;
	public List<Zone> zoneList = new ArrayList<>();
	/** Number of initial zone concentrations: one for each zone and contaminant. */
	public int nn;
	/**
	 * The header strings and zoneConcentrationList are separate lists. Each ZoneConcentration
	 * holds one value per contaminant.
	 */
	public List<String> zoneConcentrationHeaders = new ArrayList<>();
	public List<ZoneConcentration> zoneConcentrationList = new ArrayList<>();
	public int npath;
	public List<AirFlowPath> airFlowPathList = new ArrayList<>();
	public int njct, numOfMassFractions, ndct;
	public int ncss;
	public List<SourceSink> sourceSinkList = new ArrayList<>();
	public int nosch, npexp, nnote;

	/** The row of the object among the rows, or null (also for a null object). */
	private static <T> T find(List<T> rows, Function<T, Object> refObj, Object obj) {
		// An early return for null, so rows whose refObj is null are never matched.
		if (obj == null)
			return null;
		for (T row : rows) {
			if (refObj.apply(row) == obj)
				return row;
		}
		return null;
	}

	/** The zone of the room, or null. */
	public Zone findZone(Object room) {
		// The parameter is an Object so callers need no cast; a value that is not one of the
		// stored rooms simply finds nothing.
		return find(zoneList, z -> z.refObj, room);
	}

	/** The simple air handling system record of the system, or null. */
	public AHS findAHS(Object system) {
		return find(ahsList, ahs -> ahs.refObj, system);
	}

	/** The level of the floor, or null. */
	public Level findLevel(Floor floor) {
		return find(levelList, lev -> lev.refObj, floor);
	}

	/** The flow element record of the element, or null. */
	public AirFlowElem findAirFlowElem(FlowElement elem) {
		// Like the other lookups, this is a linear scan, so the time grows with the number of
		// rows.
		return find(airFlowList, afe -> afe.refObj, elem);
	}

	/** The wind pressure profile of the profile, or null. */
	public WindProfile findWindProfile(Object profile) {
		return find(windProfileList, wp -> wp.refObj, profile);
	}

	/** The source/sink element record of the element, or null. */
	public SourceSinkElem findSourceSinkElem(Object elem) {
		return find(sourceSinkElementList, e -> e.refObj, elem);
	}
}
