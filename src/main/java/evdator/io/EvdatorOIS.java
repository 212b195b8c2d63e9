/*
 * Reads an Evdator model from a serialization stream and brings it up to the current format. The
 * constructor consumes the header written by MerlinOOS (format number, TECI version, revision
 * string) and builds a legacy class dictionary. During readObject, resolveClass maps old class
 * names through that dictionary and TeciIO, and resolveObject lets one feature handler or TeciIO
 * swap objects. readModel then runs the handlers' update passes, collecting warnings in a report
 * shared with them, while the static helpers let serialization code ask which format the stream in
 * hand carries.
 */
package evdator.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.TeciIO;
import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.legacy.v0000.data.schematics.FloorSort;
import evdator.legacy.v0201.feature.flowpaths.FlowElementRoot;
import evdator.legacy.v214.data.RestorableProperties;
import evdator.legacy.v214.data.schematics.elevators.ElevatorRoot;
import evdator.legacy.v218.data.value.PiecewiseFunction1d;

public class EvdatorOIS extends ObjectInputStream {
	private final static Logger LOGGER = Logger.getLogger(EvdatorOIS.class.getName());
	private final int d_version;
	private String d_revision;
	private final TeciIO d_teciio;
	private final LegacyDictionary d_classLookup;
	private final WarningReport<Warning> d_warnings;
	private final Collection<IInputStreamFeatureHandler> d_featureHandlers;
	private final boolean d_resetResultsIds;
	public static final DecisionMaker DM_DEFAULT = new DecisionMaker();

	public EvdatorOIS(InputStream in, boolean resetResultsIds, Collection<IInputStreamFeatureHandler> helpers) throws IOException {
		super(in);
		d_featureHandlers = helpers;
		d_resetResultsIds = resetResultsIds;

		// These reads must stay in the same order as the writes in the MerlinOOS constructor.
		int version = readInt();
		d_version = version;
		d_warnings = new WarningReport<Warning>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);

		int teciver = readInt();
		d_teciio = new TeciIO(teciver);

		try { d_revision = (String) readObject(); } catch (ClassNotFoundException e) { assert false; d_revision = ""; }

		// Without this, the stream would not call resolveObject below.
		this.enableResolveObject(true);
		d_classLookup = initLegDictionary(version);
	}

	// helpers for version management 
	public static int getVersion(ObjectInputStream is) {
		// A stream that is not an EvdatorOIS counts as newest: with Integer.MAX_VALUE, isPrior is
		// false and isLater and isSameOrLater are true for every version.
		return is instanceof EvdatorOIS ? ((EvdatorOIS)is).getVersion() : Integer.MAX_VALUE;
	}

	public static boolean isPrior(ObjectInputStream is, EvdatorIO.Version version) { return getVersion(is) < version.num; }
	public static boolean isVersion(ObjectInputStream is, EvdatorIO.Version version) { return getVersion(is) == version.num; }
	public static boolean isLater(ObjectInputStream is, EvdatorIO.Version version) { return getVersion(is) > version.num; }
	public static boolean isSameOrLater(ObjectInputStream is, EvdatorIO.Version version) { return getVersion(is) >= version.num; }
	/**
	 * Lower bound inclusive, upper exclusive: a stream at 215 is between VER_214 and VER_216 but
	 * not between VER_214 and VER_215.
	 */
	public static boolean isBetween(ObjectInputStream is, EvdatorIO.Version version1Inc, EvdatorIO.Version version2NInc) {
		int version = getVersion(is);
		return (version1Inc.num <= version && version < version2NInc.num);
	}
	
	public boolean getResetResultsIds() { return d_resetResultsIds; }
	public WarningReport<Warning> getWarnings() { return d_warnings; }

	// version functions
	public boolean canOpenVersion() { return true; }
	public boolean isNewer() { return d_version > EvdatorIO.Version.curr().num; }
	public int getVersion() { return d_version; }
	public String getRevision() { return d_revision; }

	public EvdatorData readModel(DecisionMaker decisionMaker) throws IOException, ClassNotFoundException {
		LOGGER.log(Level.FINE, "Loading model (v " + d_version + ") " + d_revision + "...");
		if (!canOpenVersion()) throw new IOException(String.format(Intl.intl("[%s] Unsupported model version."), getClass().getName()));

		EvdatorData vd = (EvdatorData)readObject();
		// Updates run in three stages: each handler's first updates, then for every Version in
		// declaration order each handler's version updates, then each handler's post updates.
		// Using |= rather than || keeps every handler running after one reports a change. For a
		// file at 214, each handler is called with update numbers 0, 1, 200 and so on up to 221,
		// each paired with stream number 214, sharing one ChangeTracker.
		boolean modified = false;
		for (IInputStreamFeatureHandler handler : d_featureHandlers) {
			modified |= handler.applyAlwaysFirstUpdates(decisionMaker, getWarnings(), vd);
		}
		ChangeTracker changes = new ChangeTracker();
		for (EvdatorIO.Version version : EvdatorIO.Version.values()) {
			for (IInputStreamFeatureHandler handler : d_featureHandlers) {
				modified |= handler.applyVersionUpdates(version.num, d_version, decisionMaker, changes, getWarnings(), vd);
			}
		}
		for (IInputStreamFeatureHandler handler : d_featureHandlers) {
			modified |= handler.applyAlwaysPostUpdates(decisionMaker, getWarnings(), vd, d_version);
		}
		// The model is flagged as modified when any handler returned true at any stage.
		vd.modified = modified;
		return vd;
	}
	
	private void addWarning(String warning, String actionTaken) {
		d_warnings.addWarning(new Warning(warning, actionTaken));
	}

	//---------- legacy rename/remap -------------------------------

	/////// renames/remaps
	private LegacyDictionary initLegDictionary(int version) {
		// Handlers register their entries before the fixed remaps; each fixed entry maps a class
		// name that may appear in older files to a class in a legacy package, tagged with the
		// format in which that class changed.
		LegacyDictionary ld = new LegacyDictionary(version);

		// add classes to feature components
		d_featureHandlers.forEach(handler -> handler.registerLegacyClass(ld));

		TriConsumer<EvdatorIO.Version, String, Class<?>> add = (versionOfChange, legClass, newClass) -> ld.addLegClass(versionOfChange.num, legClass, newClass);
		add.accept(EvdatorIO.Version.VER_ALPHA,	"evdator.data.schematics.FloorSort", FloorSort.class);
		add.accept(EvdatorIO.Version.VER_0201, "evdator.feature.flowpaths.FlowElementRoot$Default", FlowElementRoot.class);
		add.accept(EvdatorIO.Version.VER_215, "evdator.data.schematics.elevators.ElevatorRoot", ElevatorRoot.class);
		add.accept(EvdatorIO.Version.VER_215, "evdator.data.RestorableProperties", RestorableProperties.class);
		add.accept(EvdatorIO.Version.VER_218, "evdator.data.value.PiecewiseFunction1d", PiecewiseFunction1d.class);
		add.accept(EvdatorIO.Version.VER_218, "evdator.data.value.PiecewiseFunction1d$Entry", PiecewiseFunction1d.Entry.class);
		
		return ld;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
		String name = osc.getName();
		// Lookup order: legacy dictionary first, then TeciIO, then the standard resolution by
		// name.
		Class<?> clazz = d_classLookup.resolveClass(name);
		if (clazz != null) return clazz;
		clazz = d_teciio.resolveClass(osc);
		if (clazz != null) return clazz;
		return super.resolveClass(osc);
	}

	@Override
	protected Object resolveObject(Object obj) {
		// At most one handler is expected to claim an object; when none does, TeciIO decides.
		List<IInputStreamFeatureHandler> resolver = d_featureHandlers.stream().filter(handler -> handler.isResolveObject(getVersion(), obj)).toList();
		assert resolver.size() <= 1;
		if (!resolver.isEmpty()) return resolver.get(0).getResolveObject(obj);
		else return d_teciio.resolveObject(obj);
	}
	

	// legacy remap helper
	public static <T extends IMerlinObj> void findAndReplaceComposites(Composite<T> root, Function<String, Composite<T>> compFactory) {
		// Replacements are collected and applied after the loop so that root's children are not
		// changed while being iterated. Each composite child is rebuilt by compFactory from its
		// name and given the old members, then searched recursively so nested composites are
		// replaced too; other children are left as they are.
		Collection<Composite<?>> removeList = new ArrayList<>();
		Collection<Composite<T>> addList = new ArrayList<>();
		for (IMerlinObj child : root.getChildren()) {
			if (child instanceof Composite<?> childComp) {
				Composite<T> newNode = compFactory.apply(childComp.getName());
				newNode.addAll((Collection)childComp.getMembers());
				removeList.add(childComp);
				addList.add(newNode);
				// loop for composites of composites
				findAndReplaceComposites(newNode, compFactory);
			}
		}
		root.removeAll(removeList);
		root.addAll(addList);
	}


	//-------convenience types--------------------
	public static class DecisionMaker {}

	/**
	 * Holds one map shared by every version-update call in one readModel run, so entries recorded
	 * at one step are still there at later steps.
	 */
	public static class ChangeTracker {
		public final Map<Integer, Collection<IMerlinObj>> changeObjs = new HashMap<>();
	}
}
