/*
 * Reads objects from the system clipboard, gives each one to the first paste handler that accepts
 * it, settles references those objects hold to things outside the payload, then inserts them into
 * the model under one undo step and selects the result. run fetches the payload, beeps if no item
 * has a handler, and otherwise calls performPaste, which builds a PasteQueue, snapshots the
 * dependencies of queued objects, runs resolvePasteDependencies, and pastes while holding the
 * model write lock. resolvePasteDependencies may queue referenced objects as well, replace
 * references with objects already in the model, or drop dependents from the paste. Warnings from
 * every stage go into one list that is shown in a modal report at the end.
 */
package evdator.actions.copypaste;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.camera.CameraList;
import evdator.data.material.MaterialDB;
import evdator.data.schematics.FloorComposite;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.mv.gui.LocationPanel;
import evdator.util.MerlinUtil;
import evdator.util.EvdatorDepSnapshot;

public class Paste extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Paste16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Paste(), Intl.intl("&Paste...,V,Paste selected objects"), ICON);
	
	/**
	 * True only when the payload has at least one entry that some handler accepts; for example,
	 * one unsupported and one supported entry makes allMatch false, so the result is true, while
	 * an empty payload gives false.
	 */
	public boolean canPaste(Collection<PasteHandler> handlers, Map<IDomainObject, String> payload){
		return !payload.isEmpty() && !payload.entrySet().stream().allMatch(e -> Paste.isUnsupported(handlers, e.getKey(), e.getValue()));
	}
	
	/**
	 * Scans handlers in order and returns false at the first one that accepts the object; with an
	 * empty handler collection every object is unsupported.
	 */
	public static boolean isUnsupported(Collection<PasteHandler> handlers, IDomainObject obj, String mdRootClassName){
		for(var handler : handlers){
			if(handler.isHandlerFor(obj, mdRootClassName))
				return false;
		}
		return true;
	}
	
	/**
	 * Gives an empty map when the binary flavor is missing, when the container's version differs
	 * from the current IO version, or when reading fails; otherwise the container rebuilds objects
	 * using the app's input-stream feature handlers.
	 */
	private Map<IDomainObject, String> getClipboardPayload(EvdatorApp app, EvdatorData md) {
		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
		Clipboard systemClipboard = null;
		try {
			systemClipboard = defaultToolkit.getSystemClipboard();
			if (!systemClipboard.isDataFlavorAvailable(EvdatorCopyDataContainer.DATAFLAVOR_BINARY)) {
				return Collections.emptyMap();
			}
			EvdatorCopyDataContainer pasteData;
			try {
				pasteData = (EvdatorCopyDataContainer) systemClipboard.getData(EvdatorCopyDataContainer.DATAFLAVOR_BINARY);
				if (pasteData.getVersion() != EvdatorIO.Version.curr().num)
					return Collections.emptyMap();
				return pasteData.getObjs(app.getComponents(IInputStreamFeatureHandler.class));
			} catch (UnsupportedFlavorException | IOException e) {
				e.printStackTrace();
				return Collections.emptyMap();
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException with exactly this message returns empty without a stack
			// trace; any other message is printed before returning empty.
			if (!"cannot open system clipboard".equals(e.getMessage()))
				e.printStackTrace();
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Order matters because enqueue picks the first accepting handler, so the four built-in
	 * handlers win over app components. A new list is built on every call.
	 */
	public static Collection<PasteHandler> getPasteHandlers(EvdatorApp app){
		final Collection<PasteHandler> handlers = new ArrayList<>();
		handlers.add(new GeomPasteHandler());
		handlers.add(new FloorPasteHandler());
		handlers.add(new DefaultPasteHandler(CameraList.class));
		handlers.add(new DefaultPasteHandler(MaterialDB.class));
		handlers.addAll(app.getComponents(PasteHandler.class));
		return handlers;
	}
	
	/**
	 * Per-paste work list: maps each object to its handler, hints, root class name and target
	 * location. Keys are compared by identity, and the selection is captured once at construction,
	 * before anything is pasted.
	 */
	private static class PasteQueue{
		private final EvdatorData md;
		private final Consumer<? super Warning> warnings;
		private final Collection<PasteHandler> handlers;
		private final Collection<Composite<IMerlinObj>> selectedComposites;
		private final Collection<IMerlinObj> selectedLeaves;
		private final Map<IDomainObject, ObjPasteInfo> pasteQueue = new LinkedIdentityHashMap<>();
		
		public PasteQueue(EvdatorData md, Collection<PasteHandler> handlers, Consumer<? super Warning> warnings) {
			this.md = md;
			this.warnings = warnings;
			this.handlers = handlers;
			var rawSelectedComposites = md.selection.getSelected(Composite.class);
			//raw cast to get parameterized composites from the selection
			this.selectedComposites = (Collection)rawSelectedComposites;
			this.selectedLeaves = md.selection.getSelected(IMerlinObj.class);
		}
		
		/**
		 * Stores the object and returns true only when a handler accepts it and the handler's
		 * location passes validInsertRoot; otherwise a warning may be emitted and false returned.
		 * Enqueuing the same object again overwrites its earlier entry.
		 */
		public boolean enqueue(IDomainObject obj, String mdRootClassName) {
			if(Paste.isUnsupported(handlers, obj, mdRootClassName)) {
				warnings.accept(CopyPasteUtil.getPasteSupportWarning(obj, false));
				return false;
			}
			//find first handler that will paste the object
			Optional<PasteHandler> result = Optional.empty();
			for(var ph : handlers) {
				if(ph.isHandlerFor(obj, mdRootClassName)) {
					result = Optional.of(ph);
					break;
				}
			}
			if(result.isPresent()) {
				PasteHandler ph = result.get();
				//resolve and validate the insert root
				Composite<IMerlinObj> defaultRoot = CopyPasteUtil.getDefaultRoot(md, obj, mdRootClassName);
				IDomainObject pasteLoc = ph.getPasteLocation(md, defaultRoot, obj, selectedComposites, selectedLeaves);
				if(!CopyPasteUtil.validInsertRoot(ph.getClass(), obj, pasteLoc, warnings))
					return false;
				PasteHints hints = ph.getPasteHints(md, obj);
				pasteQueue.put(obj, new ObjPasteInfo(ph, hints, mdRootClassName, pasteLoc));
				return true;
			} else {
				warnings.accept(CopyPasteUtil.getPasteSupportWarning(obj, false));
				return false;
			}
		}
		
		public void remove(IDomainObject obj) {
			pasteQueue.remove(obj);
		}
		
		/**
		 * Walks every queued object and strips, at any depth, composite members the predicate
		 * rejects; this mutates the queued objects themselves.
		 */
		public void removeNonPasteableFromComposites(Predicate<? super IDomainObject> isPasteable) {
			pasteQueue.keySet().forEach(o -> removeNonPasteableFromComposites(isPasteable, o));
		}
		
		@SuppressWarnings({"rawtypes", "unchecked"})
		private static void removeNonPasteableFromComposites(Predicate<? super IDomainObject> isPasteable, IDomainObject pasteObj) {
			if(pasteObj instanceof Composite){
				var comp = (Composite)pasteObj;
				var toRemove = comp.getMembers().stream().filter(isPasteable.negate()).toList();
				comp.removeAll(toRemove);
			}
			
			if(pasteObj instanceof IMerlinObj){
				var mobj = (IMerlinObj)pasteObj;
				for(var o : mobj.getChildren()) {
					removeNonPasteableFromComposites(isPasteable, o);
				}
			}
		}
		
		/**
		 * Must run under the model write lock, as performPaste does. If any queued object's hints
		 * ask for a transform prompt, the user is asked once and the answer is written into every
		 * queued object's hints, not only those that asked.
		 */
		public void paste(EvdatorApp app) {
			//prompt user for any parameters on the back of handler level, then use hints to communicate those parameters on an object by object level
			boolean shouldPromptForTransform = pasteQueue.values().stream().anyMatch(info -> info.hints.geomTransformShouldPrompt);
			if(shouldPromptForTransform) {
				TransformInfo moveInfo = promptForTransformParameter(app.getActiveFrame(), md);
				pasteQueue.values().forEach(pair -> pair.hints.geomTransform = moveInfo);
			}
			Collection<IDomainObject> pastedObjs = new LinkedIdentityHashSet<>();

			//convert into what pasteApply will expect. in particular gather all objects of a given handler.
			Map<PasteHandler, List<PasteHandler.PasteEntry>> pasteEntries = new LinkedIdentityHashMap<>();
			for(Map.Entry<IDomainObject, ObjPasteInfo> entry : pasteQueue.entrySet()) {
				IDomainObject obj = entry.getKey();
				ObjPasteInfo info = entry.getValue();
				pasteEntries.computeIfAbsent(entry.getValue().handler, handler -> new ArrayList<>()).add(
						new PasteHandler.PasteEntry(obj, info.rootName, info.pasteLoc, info.hints));
			}
			for(Map.Entry<PasteHandler, List<PasteHandler.PasteEntry>> entry : pasteEntries.entrySet()) {
				// Handlers learn what is still pasteable by asking whether the object remains a
				// queue key, and report pasted objects into one shared set.
				entry.getKey().pasteApply(md, app, pasteQueue::containsKey, pastedObjs::add, warnings, entry.getValue());
			}
			//wrap up...
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(pastedObjs);
		}
	}
	
	private static record ObjPasteInfo(PasteHandler handler, PasteHints hints, String rootName, IDomainObject pasteLoc) {}
	
	/**
	 * Nothing pasteable gives a beep and no undo entry; warnings are shown only after the paste
	 * finishes.
	 */
	@Override
	public void run(EvdatorApp app, EvdatorData md) {		
		final Map<IDomainObject, String> payload = getClipboardPayload(app, md);
		if(!canPaste(getPasteHandlers(app), payload)){
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		Collection<Warning> warnings = performPaste(md, app, payload);
		showWarnings(app, warnings);
	}
	
	/**
	 * Only entries that enqueue accepted go into adjustedPayload, in payload order, and only those
	 * are snapshotted. Dependency resolution, including its dialogs and reference replacement,
	 * happens before the write lock; the queue is then pasted inside one Undo.begin/Undo.end pair.
	 * Returns all warnings, possibly none.
	 */
	public Collection<Warning> performPaste(EvdatorData md, EvdatorApp app, Map<IDomainObject, String> payload) {
		final List<Warning> warnings = new ArrayList<>();
		
		final Collection<PasteHandler> handlers = getPasteHandlers(app);
		final PasteQueue pasteObjs = new PasteQueue(md, handlers, warnings::add);
		Set<IDomainObject> adjustedPayload = new LinkedIdentityHashSet<>();
		payload.entrySet().stream()
			.filter(e -> pasteObjs.enqueue(e.getKey(), e.getValue()))
			.map(e -> e.getKey())
			.forEach(adjustedPayload::add);
		EvdatorDepSnapshot pasteDeps = new EvdatorDepSnapshot(md);
		
		adjustedPayload.forEach(obj -> pasteDeps.takeSnapshot(obj));
		resolvePasteDependencies(md, app.getMainFrame(), adjustedPayload, handlers, pasteObjs, pasteDeps, warnings);
		
		try(EvdatorData.WriteLock lock = md.lockWrite()){
			Undo.begin(Intl.intl("Paste"));
			pasteObjs.paste(app);
			Undo.end(md);
		}
		return warnings;
	}
	
	/**
	 * An empty list shows nothing; otherwise every warning goes into one modal report owned by the
	 * main frame.
	 */
	public static void showWarnings(EvdatorApp app, Collection<Warning> warnings) {
		if(warnings.isEmpty())
			return;
		WarningReport<Warning> rpt = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
		warnings.forEach(rpt::addWarning);
		WarningDlg warnDlg = WarningDlg.create(app.getMainFrame(), Intl.intl("Warnings"), "", rpt);
		warnDlg.doModal();
	}
	
	/**
	 * Runs the Yes/No dialog through md.ui; only Yes returns true, so closing the dialog means the
	 * geometry is not pasted.
	 */
	private static boolean promptForPasteFloorDeps(EvdatorData md, Window dlgParent) {
		Callable<Boolean> uiFunc = () -> {
			int option = JOptionPane.showConfirmDialog(dlgParent, 
					Intl.intl("Geometry is referenced by pasted objects. Include the geometry in the paste?\n \"No\" will remove references of the geometry from paste objects."), 
					Intl.intl("Paste Geometry"), JOptionPane.YES_NO_OPTION);
			return (option == JOptionPane.YES_OPTION);
		};
		return md.ui(uiFunc);
	}
	
	/**
	 * Handles every object the snapshot sees as directly depended on: references inside the paste
	 * stay, references to a matching object already in the model are replaced with it, otherwise
	 * the depended-on object is queued too. When none of these works, replaceable weak references
	 * are replaced with null and other dependents are dropped. Dropped objects are then removed
	 * from queued composites and reported.
	 */
	private static void resolvePasteDependencies(EvdatorData md, Window dlgParent, Collection<IDomainObject> payload, Collection<PasteHandler> handlers, PasteQueue pasteObjs, 
			EvdatorDepSnapshot pasteDeps, List<Warning> warnings) {
		Set<IDomainObject> nonPasteable = new LinkedIdentityHashSet<>();
		
		final DepSnapshot.Hierarchy<EvdatorData, IDomainObject, IDomainObject> hierarchy = pasteDeps.getHierarchy(IDomainObject.class, IDomainObject.class);
		final Set<IDomainObject<EvdatorData>> referenced = pasteDeps.getAllDirectDependedOn();

		final List<IDomainObject> sortedReferenced = new ArrayList<>(referenced);
		// Puts r1 before r2 when hierarchy.isReferenced(r1, r2) holds and the reverse does not;
		// mutual or unrelated pairs compare equal.
		sortedReferenced.sort((r1, r2) -> {
			if (r1 == r2) {
				return 0;
			}
			boolean refed1 = hierarchy.isReferenced(r1, r2);
			boolean refed2 = hierarchy.isReferenced(r2, r1);
			if (refed1 && refed2) {
				return 0;
			}
			if (refed1) {
				return -1;
			}
			if (refed2) {
				return 1;
			}
			return 0;
		});
		// Keeps each (dependent, depended-on) pair so the support warning is added once per pair
		// across the whole loop.
		Set<Pair<IDirectDependent, IDomainObject>> closedRemovalNotSupported = new HashSet<>();
		
		// Holds the answer to the floor-geometry prompt, obtained through get with the prompt as
		// supplier, for floor-rooted dependencies in this paste.
		CachedValue<Boolean> pasteFloorDeps = new CachedValue<>();
		// Payload plus nested members, by identity, used to tell references inside the paste from
		// references to outside objects.
		final Set<IDomainObject> flattenedPayload = MerlinUtil.flatten(payload, IDomainObject.class).stream()
				.collect(Collectors.toCollection(IdentityHashSet::new));
		//dependents outside the payload whose depended-on objects must not be replaced
		final Set<IDomainObject> doNotReplace = new IdentityHashSet<>();
		// When the depended-on object is in the paste or already protected, its dependents outside
		// the paste join doNotReplace, so protection spreads along the sorted order. A depended-on
		// object inside the paste needs nothing more.
		for(IDomainObject dependedOn : sortedReferenced) {
			var dependencies = pasteDeps.getDependents(dependedOn);
			//if dependedOn is within copypaste also don't replace dependedOn
			if(flattenedPayload.contains(dependedOn) || doNotReplace.contains(dependedOn)) {
				dependencies.stream()
					.filter(dep -> dep.source instanceof IDomainObject)
					.map(dep -> (IDomainObject)dep.source)
					.filter(Filters.reject(flattenedPayload))
					.forEach(doNotReplace::add);
				if(flattenedPayload.contains(dependedOn)) {
					//copy object depends on a source object that is in the copy
					continue;
				}
			}
			
			// A conflict is looked up only for unprotected objects where at least one dependency
			// supports replacement and each one either supports it or is CONTAINED_BY; getConflict
			// finds a matching object already in the model.
			IDomainObject<EvdatorData> existing = null;
			if(!doNotReplace.contains(dependedOn)){
				if(dependencies.stream().anyMatch(dep -> dep.supportsReplacement())) {
					if(dependencies.stream().allMatch(dep -> dep.supportsReplacement() || dep.link()==DLink.CONTAINED_BY))
						existing = EntryPointFactory.get(dependedOn).getConflict(md, dependedOn);
				}
			}
			//resolve dependencies
			if(existing == null && dependencies.stream().anyMatch(dep -> dep.link() != DLink.CONTAINED_BY)) {
				final String mdRootClassName = CopyPasteUtil.getRootString(md, dependedOn);
				//is dependedOn pasteable
				boolean paste;
				if(isUnsupported(handlers, dependedOn, mdRootClassName)){
					paste = false;
					//proactively add warning
					dependencies.stream()
					.filter(dep -> dep.source instanceof IDirectDependent)
					.map(dep -> dep.source)
					.filter(o -> closedRemovalNotSupported.add(new Pair<>(o, dependedOn)))
					.forEach(o -> warnings.add(CopyPasteUtil.getPasteDependencySupportWarning(o, dependedOn)));
				} else if(mdRootClassName.equals(FloorComposite.class.getName())) {
					paste = pasteFloorDeps.get(() -> promptForPasteFloorDeps(md, dlgParent));
				} else {
					paste = true;									// dependee is pasteable
				}
				//is dependedOn already nonPasteable (we already tried to paste and failed)
				if(!paste || nonPasteable.contains(dependedOn) || !pasteObjs.enqueue(dependedOn, mdRootClassName)) {
					//close / queue removal
					nonPasteable.add(dependedOn);
				} else {
					continue;	//object deps are new, skip deps processing considerations
				}
			}
			//handle deps: link to the existing object where possible, otherwise prune the dependent
			for(Dependency dep : dependencies) {
				if(dep.link() == DLink.CONTAINED_BY)
					continue;
				//replace with the conflicting object, or drop a weak reference
				if(dep.supportsReplacement() && (existing != null || dep.link() == DLink.WEAK)) {
					dep.replaceDependency(md, dependedOn, existing);
				}
				//else prune the dependent
				else if(dep.source instanceof IDomainObject dobj) {
					nonPasteable.add(dobj);
					pasteObjs.remove(dobj);
				}
			}
		}
		// Dropped objects may sit inside queued composites, so every queued composite is pruned of
		// them.
		if(!nonPasteable.isEmpty()) {
			pasteObjs.removeNonPasteableFromComposites(o -> !nonPasteable.contains(o));
		}
		// Only top-level payload objects get this two-part warning; members pruned from composites
		// are removed without one.
		payload.stream()
			.filter(nonPasteable::contains)
			.forEach(o -> {
				String ctgyName = EntryPointFactory.get(o).getCategoryName(md, o);
				warnings.add(new Warning(
						String.format(Intl.intl("%1$s, \"%2$s\", referenced an object that could not be pasted."), ctgyName, MerlinUtil.getName((Object) o)),
						String.format(Intl.intl("%1$s, \"%2$s\", excluded from paste."), ctgyName, MerlinUtil.getName((Object) o))));
			});
	}
	
	/**
	 * Runs through md.ui. No returns the identity transform; Yes opens an offset dialog, where OK
	 * (doModal returning 1) gives a translation and cancel gives the identity.
	 */
	private static TransformInfo promptForTransformParameter(Window dlgParent, EvdatorData md) {
		Callable<TransformInfo> uiFunc = () -> {
			//yes/no intersection prompt
			int option = JOptionPane.showConfirmDialog(dlgParent, 
					Intl.intl("Geometry intersection detected.\nOffset pasted geometry?"), 
					Intl.intl("Paste Offset"), JOptionPane.YES_NO_OPTION);
			if(option != JOptionPane.YES_OPTION)
				return TransformUtil.IDENTITY_INFO;

			//prompt for an offset
			final guiDialog dlg = new guiDialog(dlgParent, Intl.intl("Offset"), 1);

			final LocationPanel panel = new LocationPanel<>();
			dlg.getDialogPane().add(panel, BorderLayout.CENTER);
			if (dlg.doModal() == 1) {
				final UnitPoint3D xformUpt3d = panel.getValue();
				// The panel's unit-aware point is converted to SI meters before the raw x, y, z
				// values build the translation.
				final Point3d xformMeters = xformUpt3d.getValue(SI.METER);
				ITransform xform = TransformUtil.translate(xformMeters.x, xformMeters.y, xformMeters.z);
				return xform.getInfo();
			}
			return TransformUtil.IDENTITY_INFO;
		};
		return md.ui(uiFunc);
	}
}
