/*
 * Serializes an in-memory PrjData project into the text layout of a PRJ project file. writePrjFile
 * sets the shared Global locale to US for the write and then calls writePrjFileImpl, which walks
 * the project's fields and lists in a fixed section order. Each row is built by printRow into one
 * TableBuilder, and its accumulated rows are flushed as a text block and printed. Later sections
 * are separated by "-999" lines, and the file ends with an end marker. Names pass through unsafe
 * before output, so they stay within 15 characters of a restricted character set.
 */
package evdator.io.contamx;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import thunderheadeng.io.TableBuilder;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;

/**
 * Holds only static helpers. Callers use writePrjFile with a PrintWriter they already opened.
 */
public class PrjWriter {
	/**
	 * Sanitizes a string, and truncates it to 15 characters. Characters other than
	 * letters, digits, '-' and '_' are replaced by '_'.
	 */
	private static String unsafe(String s) {
		// Truncation runs before replacement, and each replaced character becomes exactly one '_',
		// so the result never exceeds 15 characters: "Supply Air.Zone-1 East" becomes
		// "Supply_Air_Zone". The (?U) flag makes the class Unicode-aware, so accented letters are
		// kept. For null, truncate returns null and replaceAll then throws, so callers must pass
		// non-null text.
		return StringUtils.truncate(s, 15).replaceAll("(?U)[^\\p{IsAlphabetic}\\-_0-9]", "_");
	}

	/**
	 * Helper method that prints a table row, formatting doubles with a precision
	 * of 6.
	 */
	private static void printRow(TableBuilder tb, Object... objs) {
		// Each argument becomes one cell, in order. Doubles go through Global.format with
		// precision 6, Integers through toString, and Strings are added as they are.
		for (int i = 0; i < objs.length; i++) {
			Object obj = objs[i];
			if (obj instanceof Double) {
				tb.add(Global.format((Double) obj, 6));
			} else if (obj instanceof Integer) {
				tb.add(((Integer) obj).toString());
			} else if (obj instanceof String) {
				tb.add((String) obj);
			} else {
				// Any other type, including null, Boolean or Long, trips this assertion. With
				// assertions disabled the value adds no cell, so every later cell in the row
				// shifts one column left.
				assert false : "Invalid output object type.";
			}
		}
		// nextRow runs even when no objects are given, which is how a call with no arguments
		// produces a blank row.
		tb.nextRow();
	}

	/**
	 * Writes the in-memory PRJ data to file. Ownership of the stream is not taken.
	 */
	public static void writePrjFile(PrintWriter wrtr, PrjData prj) {
		// Ensures decimal separator is a '.', regardless of system locale.
		try {
			Global.setLocale(Locale.US);
			writePrjFileImpl(wrtr, prj);
		} finally {
			// The finally block runs even if writing throws, and it sets Global to the JVM default
			// locale, not to whatever locale Global held before the call.
			Global.setLocale(Locale.getDefault());
		}
	}

	/**
	 * The sequence of printRow and flush calls here is the file layout, so reordering lines
	 * changes the output format.
	 */
	private static void writePrjFileImpl(PrintWriter wrtr, PrjData prj) {
		// One TableBuilder serves the whole file. The rows added since the last flush are rendered
		// by flush and printed as one block, so each flush ends a group.
		TableBuilder tb = new TableBuilder();

		// Comment cells, meaning those starting with '!' and the 'null !' placeholder rows, are
		// left-aligned. Other cells keep the builder's default alignment.
		tb.setLeftAlignRule(x -> x.startsWith("!") || x.startsWith("null !"));

		// The first line holds name, version and echo, followed by a blank row.
		printRow(tb, prj.name, prj.version, prj.echo);
		printRow(tb);
		wrtr.println(tb.flush());
		// Each group below is a '!' header row naming the fields, followed by the matching value
		// rows. Header and values must keep the same count and order for the columns to line up.
		printRow(tb, "! rows", "cols", "ud", "uf", "T", "uT", "N", "wH", "u", "Ao", "a");
		printRow(tb, prj.rows, prj.cols, prj.ud, prj.uf, prj.T, prj.uT, prj.N, prj.wH, prj.u, prj.Ao, prj.a);
		printRow(tb, "! scale", "us", "orgRow", "orgCol", "invYaxis", "showGeom");
		printRow(tb, prj.scale, prj.us, prj.orgRow, prj.orgCol, prj.invYaxis, prj.showGeom);
		wrtr.println(tb.flush());
		printRow(tb, "! Ta", "Pb", "Ws", "Wd", "rh", "day", "u..");
		// unitsCollection must hold at least four entries. They fill the 'u..' header cell and the
		// three cells after it, and a trailing comment cell labels the row. The wind pressure test
		// row uses the same layout.
		printRow(tb, prj.steadyStateSim.Ta, prj.steadyStateSim.Pb, prj.steadyStateSim.Ws, prj.steadyStateSim.Wd,
				prj.steadyStateSim.rh, prj.steadyStateSim.day, prj.steadyStateSim.unitsCollection[0],
				prj.steadyStateSim.unitsCollection[1], prj.steadyStateSim.unitsCollection[2],
				prj.steadyStateSim.unitsCollection[3], "! steady simulation");
		printRow(tb, prj.windPresTest.Ta, prj.windPresTest.Pb, prj.windPresTest.Ws, prj.windPresTest.Wd,
				prj.windPresTest.rh, prj.windPresTest.day, prj.windPresTest.unitsCollection[0],
				prj.windPresTest.unitsCollection[1], prj.windPresTest.unitsCollection[2],
				prj.windPresTest.unitsCollection[3], "! wind pressure test");
		wrtr.println(tb.flush());
		// Each external file reference is written as a literal 'null' with a comment cell.
		printRow(tb, "null ! no weather file");
		printRow(tb, "null ! no contaminant file");
		printRow(tb, "null ! no continuous values file");
		printRow(tb, "null ! no discrete values file");
		printRow(tb, "null ! no WPC file");
		printRow(tb, "null ! no EWC file");
		wrtr.println(tb.flush());
		printRow(tb, "WPC description");
		wrtr.println(tb.flush());
		printRow(tb, "! Xref", "Yref", "Zref", "angle", "u");
		printRow(tb, prj.Xref, prj.Yref, prj.Zref, prj.angle, prj.u);
		wrtr.println(tb.flush());
		printRow(tb, "! epsP", "epsS", "tShift", "dStart", "dEnd", "wp", "mf", "wpctrig");
		printRow(tb, prj.epsP, prj.epsS, prj.tShift, prj.dStart, prj.dEnd, prj.wp, prj.mf, prj.wpctrig);
		wrtr.println(tb.flush());
		printRow(tb, "! latd", "longtd", "tznr", "altd", "Tgrnd", "u..");
		printRow(tb, prj.latd, prj.longtd, prj.tznr, prj.altd, prj.Tgrnd, prj.utg, prj.u_a);
		wrtr.println(tb.flush());
		printRow(tb, "! sim_af", "afcalc", "afmaxi", "afrcnvg", "afacnvg", "afrelax", "uac", "Pbldg", "uPb");
		printRow(tb, prj.sim_af, prj.afcalc, prj.afmaxi, prj.afrcnvg, prj.afacnvg, prj.afrelax, prj.uac, prj.Pbldg,
				prj.uPb);
		wrtr.println(tb.flush());
		printRow(tb, "! slae", "rs", "aflmaxi", "aflcnvg", "aflinit", "Tadj");
		printRow(tb, prj.slae, prj.rs, prj.aflmaxi, prj.aflcnvg, prj.aflinit, prj.Tadj);
		wrtr.println(tb.flush());
		printRow(tb, "! sim_mf", "slae", "rs", "maxi", "relcnvg", "abscnvg", "relax", "gamma", "ucc");
		// Empty strings fill the slae, rs and gamma columns for the cyclic row, and the gamma
		// column for the cvode row, so the values stay under their headers.
		printRow(tb, prj.cyclic.sim_mf, "", "", prj.cyclic.maxi, prj.cyclic.relcnvg, prj.cyclic.abscnvg,
				prj.cyclic.relax, "", prj.cyclic.ucc, "! (cyclic)");
		printRow(tb, "", prj.nonTrace.slae, prj.nonTrace.rs, prj.nonTrace.maxi, prj.nonTrace.relcnvg,
				prj.nonTrace.abscnvg, prj.nonTrace.relax, prj.nonTrace.gamma, prj.nonTrace.ucc, "! (non-trace)");
		printRow(tb, "", prj.trace.slae, prj.trace.rs, prj.trace.maxi, prj.trace.relcnvg, prj.trace.abscnvg,
				prj.trace.relax, prj.trace.gamma, prj.trace.ucc, "! (trace)");
		printRow(tb, "", prj.cvodeSolver.slae, prj.cvodeSolver.rs, prj.cvodeSolver.maxi, prj.cvodeSolver.relcnvg,
				prj.cvodeSolver.abscnvg, prj.cvodeSolver.relax, "", prj.cvodeSolver.ucc, "! (cvode)");
		wrtr.println(tb.flush());
		printRow(tb, "! mf_solver", "sim_1dz", "sim_1dd", "celldx", "sim_vjt", "udx");
		printRow(tb, prj.mfSolver, prj.sim1dz, prj.sim1dd, prj.celldx, prj.simVjt, prj.udx);
		wrtr.println(tb.flush());
		printRow(tb, "! cvode", "rcnvg", "acnvg", "dtmax");
		printRow(tb, prj.cvode, prj.rcnvg, prj.acnvg, prj.dtmax);
		wrtr.println(tb.flush());
		printRow(tb, "! tsdens", "relax", "tsmaxi", "cnvgSS", "densZP", "stackD", "dodMdt");
		printRow(tb, prj.tsdens, prj.relax, prj.tsmaxi, prj.cnvgSS, prj.densZP, prj.stackD, prj.dodMdt);
		wrtr.println(tb.flush());
		printRow(tb, "! date_st", "time_st", "date_0", "time_0", "date_1", "time_1", "t_step", "t_list", "t_scrn");
		printRow(tb, prj.dateSt, prj.timeSt, prj.date0, prj.time0, prj.date1, prj.time1, prj.tStep, prj.tList,
				prj.tScrn);
		wrtr.println(tb.flush());
		printRow(tb, "! restart", "date", "time");
		printRow(tb, prj.restart, prj.date, prj.time);
		wrtr.println(tb.flush());
		printRow(tb, "! list", "doDlg", "pfsave", "zfsave", "zcsave");
		printRow(tb, prj.list, prj.doDlg, prj.pfsave, prj.zfsave, prj.zcsave);
		wrtr.println(tb.flush());
		printRow(tb, "! vol", "ach", "-bw", "cbw", "exp", "-bw", "age", "-bw");
		printRow(tb, prj.achvol, prj.achsave, prj.abwsave, prj.cbwsave, prj.expsave, prj.ebwsave, prj.zaasave,
				prj.zbwsave);
		wrtr.println(tb.flush());
		printRow(tb, "! rzf", "rzm", "rz1", "csm", "srf", "log");
		printRow(tb, prj.rzf, prj.rzm, prj.rz1, prj.csm, prj.srf, prj.log);
		wrtr.println(tb.flush());
		printRow(tb, "! bcx", "dcx", "pfq", "zfq", "zcq");
		printRow(tb, prj.bcx, prj.dcx, prj.pfq, prj.zfq, prj.zcq);
		wrtr.println(tb.flush());
		printRow(tb, "! dens", "grav");
		printRow(tb, prj.dens, prj.grav);
		wrtr.println(tb.flush());
		// The extra[] index ruler is written directly, bypassing the table, and prj.extra is then
		// printed in its string form.
		wrtr.println("! 0  1  2  3  4  5  6  7  8  9  10 11 12 13 14 15 <- extra[]");
		wrtr.println(prj.extra);
		printRow(tb, prj.nrvals, "! rvals:");
		// TODO: print the 'rvals[]'.
		wrtr.println(tb.flush());
		printRow(tb, "! valZ", "valD", "valC");
		printRow(tb, prj.valZ, prj.valD, prj.valC);
		wrtr.println(tb.flush());
		printRow(tb, "! cfd", "cfdcnvg", "var", "zref", "maxi", "dtcmo", "solv", "smooth", "cnvgUVW", "cnvgT");
		printRow(tb, prj.cfd, prj.cfdcnvg, prj.var, prj.zref, prj.maxi, prj.dtcmo, prj.solv, prj.smooth, prj.cnvgUVW,
				prj.cnvgT);
		wrtr.println(tb.flush());
		// From here each section starts with a count row and is closed by a "-999" line.
		wrtr.println("-999");
		printRow(tb, prj.nctm, "! contaminants:");
		wrtr.println(tb.flush());
		// Contaminant numbers are written one per row, and only when nctm is positive. With a
		// count of zero the list is not read.
		if (prj.nctm > 0) {
			for (Integer i : prj.contaminantsList) {
				printRow(tb, i);
			}
			wrtr.println(tb.flush());
		}
		printRow(tb, prj.nspcs, "! species:");
		wrtr.println(tb.flush());
		if (prj.nspcs > 0) {
			// The header has 17 cells to match the 17 data cells. 'u[5]' and the four empty
			// strings sit over the five unit fields ucc, umd, ued, udm and ucp.
			printRow(tb, "! #", "s", "t", "molwt", "mdiam", "edens", "decay", "Dm", "CCdef", "Cp", "Kuv", "u[5]", "",
					"", "", "", "name");
			for (PrjData.Species spec : prj.speciesList) {
				printRow(tb, spec.nr, spec.sflag, spec.ntflag, spec.molwt, spec.mdiam, spec.edens, spec.decay, spec.Dm,
						spec.ccdef, spec.Cp, spec.Kuv, spec.ucc, spec.umd, spec.ued, spec.udm, spec.ucp,
						unsafe(spec.name));
				// The description goes on its own row and, unlike the name, is not passed through
				// unsafe.
				printRow(tb, spec.description);
			}
			wrtr.println(tb.flush());
		}
		wrtr.println("-999");
		printRow(tb, prj.nlev, "! levels plus icon data:");
		wrtr.println(tb.flush());
		// This column header is printed even when nlev is zero.
		printRow(tb, "! #", "refHt", "delHt", "nicon", "u_rfht", "u_dlht", "name");
		// Levels are read by index up to nlev, and icons up to each level's ni. So levelList must
		// hold at least nlev entries, and each icons array at least ni.
		for (int j = 0; j < prj.nlev; j++) {
			PrjData.Level lev = prj.levelList.get(j);
			printRow(tb, lev.nr, lev.refHt, lev.delHt, lev.ni, lev.u_rfht, lev.u_dlht, unsafe(lev.levelName));
			// The icon sub-header is repeated under every level row.
			printRow(tb, "!", "icn", "col", "row", "#");
			for (int ni = 0; ni < lev.ni; ni++) {
				PrjData.Icon icn = lev.icons[ni];
				printRow(tb, icn.iconType, icn.colPos, icn.rowPos, icn.nrNum);
			}
		}
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.ndsch, "! day-schedules:");
		wrtr.println(tb.flush());
		if (prj.ndsch > 0) {
			printRow(tb, "! #", "npts", "shap", "utyp", "ucnv", "name");
			for (PrjData.DaySchedule sch : prj.dayScheduleList) {
				// The description also goes through unsafe, so it is cut to 15 characters like the
				// name.
				printRow(tb, sch.nr, sch.npts, sch.shape, sch.utyp, sch.ucnv, unsafe(sch.name));
				printRow(tb, unsafe(sch.desc));
				for (PrjData.SchedulePoint p : sch.pts) {
					printRow(tb, p.time, p.ctrl);
				}
			}
			wrtr.println(tb.flush());
		}
		wrtr.println("-999");
		printRow(tb, prj.nwsch, "! week-schedules:");
		wrtr.println(tb.flush());
		if (prj.nwsch > 0) {
			printRow(tb, "! #", "utyp", "ucnv", "name");
			for (PrjData.WeekSchedule sch : prj.weekScheduleList) {
				printRow(tb, sch.nr, sch.utyp, sch.ucnv, unsafe(sch.name));
				printRow(tb, unsafe(sch.desc));
				// Each entry of j is copied into an Object array so that the varargs call spreads
				// the entries over one cell each.
				Object[] os = new Object[sch.j.length];
				for (int k = 0; k < sch.j.length; k++) {
					os[k] = sch.j[k];
				}
				printRow(tb, os);
				// Unlike most sections, the table is flushed after every week schedule rather than
				// once at the end.
				wrtr.println(tb.flush());
			}
		}
		wrtr.println("-999");
		printRow(tb, prj.nwpf, "! wind pressure profiles:");
		wrtr.println(tb.flush());
		// Profiles are written from the list whatever nwpf says. degrees and coefficient are read
		// by index up to npts, so both lists need at least npts entries.
		for (PrjData.WindProfile p : prj.windProfileList) {
			printRow(tb, p.nr, p.npts, p.graphLineType, unsafe(p.name));
			printRow(tb, unsafe(p.description));
			for (int i = 0; i < p.npts; i++) {
				printRow(tb, p.degrees.get(i), p.coefficient.get(i));
			}
			wrtr.println(tb.flush());
		}
		wrtr.println("-999");
		printRow(tb, prj.nkinr, "! kinetic reactions:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.nflte, "! filter elements:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.nfilt, "! filters:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.ncse, "! source/sink elements:");
		wrtr.println(tb.flush());
		for (PrjData.SourceSinkElem e : prj.sourceSinkElementList) {
			printRow(tb, e.nr, unsafe(e.spcs), e.ctype, unsafe(e.name));
			printRow(tb, e.desc);
			// Only 'ccf' elements get a parameter row, looked up in csCcfMap by element number.
			// With no entry, p is null and reading its fields throws.
			if (e.ctype.equals("ccf")) {
				PrjData.SourceSinkTypeCsCcf p = prj.csCcfMap.get(e.nr);
				printRow(tb, p.G, p.D, p.u_G, p.u_D);
			}
			wrtr.println(tb.flush());
		}
		wrtr.println("-999");
		printRow(tb, prj.nafe, "! flow elements:");
		wrtr.println(tb.flush());

		// Each flow element writes a number, icon, type and name row. It then writes a header and
		// values chosen by its type string, with parameters fetched from that type's map by
		// element number. Types not matched below get only the first row.
		for (PrjData.AirFlowElem afe : prj.airFlowList) {
			printRow(tb, afe.nr, afe.icon, afe.type, unsafe(afe.name));

			if (afe.type.equals("plr_orfc")) {
				PrjData.AirFlowTypePlrOrf p = prj.plrOrfMap.get(afe.nr);
				printRow(tb, "lam", "turb", "expt", "area", "dia", "coef", "Re", "u_A", "u_D");
				printRow(tb, p.lam, p.turb, p.expt, p.area, p.dia, p.coef, p.Re, p.uA, p.uD);
			} else if (afe.type.equals("plr_leak1")
					|| afe.type.equals("plr_leak2")
					|| afe.type.equals("plr_leak3")) {
				PrjData.AirFlowTypePlrLeakArea p = prj.plrLeakAreaMap.get(afe.nr);
				printRow(tb, "lam", "turb", "expt", "coef", "pres", "area1", "area2", "area3", "u_A1", "u_A2", "u_A3",
						"u_dP");
				printRow(tb, p.lam, p.turb, p.expt, p.coef, p.pres, p.area1, p.area2, p.area3, p.uA1, p.uA2, p.uA3,
						p.udP);
			} else if (afe.type.equals("plr_shaft")) {
				PrjData.AirFlowTypePlrShaft p = prj.plrShaftMap.get(afe.nr);
				printRow(tb, "lam", "turb", "expt", "Ht", "area", "perim", "rough", "u_A", "u_D", "u_P", "u_R");
				printRow(tb, p.lam, p.turb, p.expt, p.Ht, p.area, p.perim, p.rough, p.uA, p.uD, p.uP, p.uR);
			} else if (afe.type.equals("plr_stair")) {
				PrjData.AirFlowTypePlrStair p = prj.plrStairMap.get(afe.nr);
				printRow(tb, "lam", "turb", "expt", "Ht", "Area", "peo", "tread", "u_A", "u_D");
				printRow(tb, p.lam, p.turb, p.expt, p.Ht, p.area, p.peo, p.tread, p.uA, p.uD);
			} else if (afe.type.equals("srv_jwa")) {
				printRow(tb, "Flow", "dP", "f");
				PrjData.AirFlowTypeSelfRegulatingVent p = prj.selfRegulatingVentMap.get(afe.nr);
				printRow(tb, p.maxFlowRate, p.regulatingPressure, p.reverseFlowFraction, p.uF, p.uP);
			} else if (afe.type.equals("csf_qsp")) {
				printRow(tb, "npts", "u_x", "u_y");
				PrjData.AirFlowTypeQvP p = prj.qvpMap.get(afe.nr);
				printRow(tb, p.npts, p.u_x, p.u_y);
				// Each curve point becomes one row holding its v1 and v2 values.
				for (Pair<Double, Double> pt : p.points) {
					printRow(tb, pt.v1, pt.v2);
				}
				wrtr.println(tb.flush());
			} else if (afe.type.equals("dor_door")) {
				PrjData.AirFlowTypeTwoWayOneOpening p = prj.twOneOpMap.get(afe.nr);
				printRow(tb, "lam", "turb", "expt", "dTmin", "ht", "wd", "cd", "u_T", "u_H", "u_W");
				printRow(tb, p.lam, p.turb, p.expt, p.dTmin, p.ht, p.wd, p.cd, p.u_T, p.u_H, p.u_W);
			} else if (afe.type.equals("dor_pl2")) {
				PrjData.AirFlowTypeTwoWayTwoOpening p = prj.twTwoOpMap.get(afe.nr);
				printRow(tb, "lam", "turb", "expt", "dH", "ht", "wd", "cd", "u_H", "u_W");
				printRow(tb, p.lam, p.turb, p.expt, p.dH, p.ht, p.wd, p.cd, p.u_H, p.u_W);
			} else if (afe.type.equals("fan_cmf")) {
				PrjData.AirFlowTypeConstantMassFlowFan p = prj.constantMassFlowFanMap.get(afe.nr);
				printRow(tb, "Flow", "u_F");
				printRow(tb, p.maxFlowRate, p.uF);
			} else if (afe.type.equals("fan_cvf")) {
				PrjData.AirFlowTypeConstantVolumeFlowFan p = prj.constantVolumeFlowFanMap.get(afe.nr);
				printRow(tb, "Flow", "u_F");
				printRow(tb, p.maxFlowRate, p.uF);
			} else if (afe.type.equals("fan_fan")) {
				PrjData.AirFlowTypePerformanceCurve p = prj.performanceCurveMap.get(afe.nr);
				printRow(tb, "lam", "turb", "expt", "rdens", "fdf", "sop", "off");
				printRow(tb, p.lam, p.turb, p.expt, p.refFluidDensity, p.freeDeliveryFlow, p.shutOffPressure,
						p.cutOffRatio);
				// coefficients must hold at least four entries, which are written before npts,
				// area and uA.
				printRow(tb, p.coefficients[0], p.coefficients[1], p.coefficients[2], p.coefficients[3], p.npts, p.area,
						p.uA);
				for (Pair<Double, Double> pt : p.points) {
					printRow(tb, pt.v1, p.u_x, pt.v2, p.u_y, pt.v2, p.u_y);
				}
			}
		}
		// The closing flush runs only when the list had elements, since an empty list added no
		// rows here.
		if (!prj.airFlowList.isEmpty()) {
			wrtr.println(tb.flush());
		}
		wrtr.println("-999");
		printRow(tb, prj.ndfe, "! duct elements:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.nselmt, "! control super elements:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.nctrl, "! control nodes:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.nahs, "! simple AHS:");
		wrtr.println(tb.flush());
		if (prj.nahs > 0) {
			printRow(tb, "! #", "zr#", "zs#", "pr#", "ps#", "px#", "color", "name");
			// Each AHS writes its numbered row, then its sanitized description on a separate row.
			for (PrjData.AHS ahs : prj.ahsList) {
				printRow(tb, ahs.nr, ahs.zoneR, ahs.zoneS, ahs.pathR, ahs.pathS, ahs.pathX, ahs.color,
						unsafe(ahs.name));
				printRow(tb, unsafe(ahs.desc));
			}
			wrtr.println(tb.flush());
		}
		wrtr.println("-999");
		printRow(tb, prj.zoneList.size(), "! zones:");
		wrtr.println(tb.flush());
		if (prj.nzone > 0) {
			printRow(tb, "! Z#", "f", "s#", "c#", "k#", "l#", "relHt", "Vol", "T0", "P0", "name", "clr", "uH", "uT",
					"uP", "uV", "axs", "vf_type", "vf_name");
			for (PrjData.Zone z : prj.zoneList) {
				printRow(tb, z.nr, z.flags, z.ps, z.pc, z.pk, z.pl, z.relHt, z.vol, z.T0, z.P0, unsafe(z.name), z.color,
						z.u_Ht, z.uT, z.uP, z.uV, z.cdaxis, z.cdvf, z.cfd);
			}
			wrtr.println(tb.flush());
		}
		wrtr.println("-999");
		printRow(tb, prj.nn, "! initial zone concentrations:");
		wrtr.println(tb.flush());
		if (prj.nzone > 0 && prj.nctm > 0) {
			// rowCols is reused for every row. The header is '! Z#' plus each sanitized header, so
			// headers "CO2" and "NO x" give '! Z#', 'CO2', 'NO_x'. Each data row is the zone
			// number followed by its concentrations. Reuse works because toArray returns a new
			// array before the list is cleared.
			List<Object> rowCols = new ArrayList<Object>();
			rowCols.add("! Z#");
			for (String conc : prj.zoneConcentrationHeaders) {
				rowCols.add(unsafe(conc));
			}
			printRow(tb, rowCols.toArray());
			for (PrjData.ZoneConcentration u : prj.zoneConcentrationList) {
				rowCols.clear();
				rowCols.add(u.nr);
				rowCols.addAll(u.concentrations);
				printRow(tb, rowCols.toArray());
			}
			wrtr.println(tb.flush());
		}
		wrtr.println("-999");
		printRow(tb, prj.npath, "! flow paths:");
		wrtr.println(tb.flush());
		if (prj.npath > 0) {
			// The 31 header cells pair with the 31 values written per path below, so a field added
			// to one must be added to the other at the same position.
			printRow(tb, "! P#", "f", "n#", "m#", "e#", "f#", "w#", "a#", "s#", "c#", "l#", "X", "Y", "relHt", "mult",
					"wPset", "wPmod", "wazm", "Fahs", "Xmax", "Xmin", "icn", "dir", "color", "u_HT", "u_XY", "u_dp",
					"u_F", "vf_type", "cfd", "fp_name");
			for (PrjData.AirFlowPath p : prj.airFlowPathList) {
				printRow(tb, p.nr, p.flags, p.pzn, p.pzm, p.pe, p.pf, p.pw, p.pa, p.ps, p.pc, p.pld, p.X, p.Y, p.relHt,
						p.mult, p.wPset, p.wPmod, p.wazm, p.Fahs, p.xmax, p.xmin, p.icon, p.dir, p.color, p.u_Ht, p.u_XY,
						p.u_dp, p.u_F, p.cdvf, p.cfd, p.vntsDesc);
			}
			wrtr.println(tb.flush());
		}
		wrtr.println("-999");
		printRow(tb, prj.njct, "! duct junctions:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.numOfMassFractions, "! initial junction concentrations:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.ndct, "! duct segments:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.ncss, "! source/sinks:");
		wrtr.println(tb.flush());
		if (prj.ncss > 0) {
			// The min and max coordinate headers each span three cells by means of two empty
			// strings, lining up over Xmin, Ymin, Hmin and Xmax, Ymax, Hmax.
			printRow(tb, "! #", "Z#", "e#", "s#", "c#", "mult", "CC0", "(X, Y, H)min", "", "", "(X, Y, H)max", "", "",
					"u[1]", "cdvf", "<cdvf name>", "cfd", "<cfd name>");
			for (PrjData.SourceSink p : prj.sourceSinkList) {
				printRow(tb, p.nr, p.pz, p.pe, p.ps, p.pc, p.mult, p.CC0, p.Xmin, p.Ymin, p.Hmin, p.Xmax, p.Ymax, p.Hmax,
						p.u_XYZ, p.vf_type, p.vf_node_name, p.cfd, p.name);
			}
			wrtr.println(tb.flush());
		}
		wrtr.println("-999");
		printRow(tb, prj.nosch, "! occupancy schedules:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.npexp, "! exposures:");
		wrtr.println(tb.flush());
		wrtr.println("-999");
		printRow(tb, prj.nnote, "! annotations:");
		wrtr.println(tb.flush());
		wrtr.println("-999");

		// The last section's separator is followed by this end marker, which closes the file text.
		// The stream itself is left open for the caller.
		wrtr.println("* end project file.");
	}
}
