package evdator.data;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jscience.physics.units.NonSI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

import evdator.BackupHandler;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.camera.CameraList;
import evdator.data.material.Material;
import evdator.data.material.MaterialDB;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.SchematicTopology;
import evdator.events.EventUtil;
import evdator.events.NonModifyingEvent;
import evdator.feature.FeatureGuid;
import evdator.feature.comps.IDataModel;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.IDisplayProp;
import evdator.feature.props.PropComparisons;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagFeature;
import evdator.geom.GeomLocation;
import evdator.gui.guiUtil;
import evdator.io.FileUtil;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;
import evdator.util.EvdatorDepSnapshot;

/**
 * Highest level data structure.. kind of a grab-bag, designed to contain all
 * types of data that could possibly be needed for evdator functionality.
 *
 */
public class EvdatorData extends Mediator implements Serializable, IMerlinObj {
	private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(EvdatorData.class.getSimpleName());

    /** Emitted when model is completely reset. */
	public static final Object MODEL_RESET = "MODEL_RESET";
    /** Emitted when a model is newly loaded. */
    public static final Object MODEL_LOADED = "MODEL_LOADED";
    /** Emitted when model backup is restored. */
    public static final Object MODEL_BACKUP_RESTORED = "MODEL_BACKUP_RESTORED";
    /** Emitted when model was newly saved. */
    public static final Object MODEL_SAVED = "MODEL_SAVED";
    /** Emitted when modifications change. */
    public static final Object MODIFIED_CHANGED = "MODIFIED_CHANGED";
    /** Emitted when the selected items changes. */
	public static final Object SELECTION_CHANGED = new NonModifyingEvent("SELECTION_CHANGED");

    /** Emitted when the supported properties set changes. */
    public static final Object SUPPORTED_PROPS_CHANGED = "SUPPORTED_PROPS_CHANGED";
    /** Emitted with the parent object owner is a mesh when the mesh resource changes. */
    public static final Object MESH_CHANGED = "MESH_CHANGED";
    public static final Object VISIBILITY_MARKER = "VISIBILITY";

	/** Used for export filter and GUI to indicate the global visibility of an obj. */
    @SuppressWarnings("deprecation")
    public static final DisplayProp<Boolean> VISIBILITY = DisplayProps.<Boolean>build("VISIBILITY", true, Intl.intl("Visible"), Intl.intl("Whether the object is visible."))
            .attrMarkers(VISIBILITY_MARKER)
            .attrComparisonEditor(PropComparisons.booleanCustom(Intl.intl("is visible"), Intl.intl("is hidden")))
            .attrToProp();
    /** Used for export filter and GUI to indicate the global level of an obj. */
    public static final DisplayProp<Floor> LEVEL = DisplayProps.<Floor>build("IMerlinObj.LEVEL", Floor.class, null, Intl.intl("Level"), Intl.intl("Gets the object's associated level."))
            .attrComparisonEditor(PropComparisons.singleObj(PropComparisons.<Floor>getFloorSrc(Intl.intl("<none>"))))
            .attrToProp();

    /** Emitted when a child is removed from container. */
    public static final Object CHILD_REMOVED = "CHILD_REMOVED";
    /** Emitted when a set of children changes. */
    public static final Object CHILDREN_CHANGED = "CHILDREN_CHANGED";
    /** Emitted when a child is added to container. */
    public static final Object CHILD_ADDED = "CHILD_ADDED";
    /** Emitted when object's parent changes. */
    public static final Object PARENT_CHANGED = "PARENT_CHANGED";

    /** Emitted when the unit system has changed. */
    public static final Object UNITSYSTEM_CHANGED = new NonModifyingEvent("UNITSYSTEM_CHANGED");
    /** Emitted when simulation parameters changed. */
	public static final Object SIM_PARAMS_CHANGED = "SIM_PARAMS_CHANGED";
	/** Emitted when a global pref stored by MerlinPrefs has changed. */
	public static final Object PREFS_CHANGED = new NonModifyingEvent("PREFS_CHANGED");

	/** Display color. */
	public static final DisplayProp<Color> COLOR = DisplayProps.<Color>build("MerlinData.COLOR", Color.class, null, Intl.intl("Color"), Intl.intl("The color of the object.")).attrToProp();
	/** Color used for search result highlighting. */
    public static final DisplayProp<Color> SEARCH_COLOR = DisplayProps.<Color>build("MerlinData.SEARCH_COLOR", Color.class, null, COLOR.name, COLOR.desc)
        .attrComparisonEditor(PropComparisons.color(true))
        .attrToProp();
	/** Opacity amount */
    public static final DisplayProp<IOpacity> OPACITY = DisplayProps.<IOpacity>build("MerlinData.OPACITY", IOpacity.class, new Opacity(1.0f), Intl.intl("Opacity"), Intl.intl("The opacity of the object."))
            .attrComparisonEditor(PropComparisons.convert((IOpacity opac) -> new UnitDouble(opac.getValue() * 100.0, NonSI.PERCENT), PropComparisons.unitdouble(9)))
            .attrToProp();
	/** Tags that can be applied to quickly find/coordinate with like items. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final DisplayProp<Set<Tag>> TAGS = DisplayProps.build("EvdatorData.TAGS", Set.class, Collections.emptySet(), Intl.intl("Tags"), Intl.intl("Defines labels that can be applied to the object to quickly find it later and group with like items."))
            .attrComparisonEditor((IDisplayProp.ComparisonEditorSupplier) PropComparisons.multiObj(PropComparisons.getFeatureSrc(TagFeature.GUID, null)))
            .attrToProp();
    /** Description, catch-all textual info for user. */
	public static final DisplayProp<String> DESCRIPTION = DisplayProps.<String>build("EvdatorData.DESCRIPTION", "", Intl.intl("Description"), "")
	        .attrComparisonEditor(PropComparisons.string())
	        .attrToProp();
	/** Visual material associated with object. May hold multiple materials. */
	public static final DisplayProp<IMaterial[]> MATERIAL = DisplayProps.<IMaterial[]>build("MATERIAL", IMaterial[].class, new IMaterial[0], Intl.intl("Material"), Intl.intl("Visual material applied to the object."))
	        .attrComparisonEditor(getMatComparisonEd())
	        .attrToProp();
	/** Emitted when the topology changes, typically indicating the topology graph needs to be regenerated. */
    public static final Object TOPOLOGY = "TOPOLOGY";
    public static final Object CONNECTION = "CONNECTION";

    /** Whether the object is enabled. */
    public static final DisplayProp<Boolean> ENABLED = DisplayProps.<Boolean>build("ENABLED", true, Intl.intl("Enabled"), Intl.intl("Whether or not the object is enabled."))
            .attrComparisonEditor(PropComparisons.booleanCustom(Intl.intl("is enabled"), Intl.intl("is disabled")))
            .attrToProp();


    /* OBJ STUFF: */

    /** Path + filename of model. */
	public transient String filename = null;
	/** Describes whether or not the model has been modified since last save. */
    public transient boolean modified = false;

    private final transient IEventObserver d_modifiedListener = new ModifiedListener();

    // Geometry (also includes levels/samples)
    /** Skeleton geometry imported from a source file. */
    public GeomComposite<IMerlinObj> sceneGeom = new GeomComposite<>(Intl.intl("Imported Geometry"));
    /** Floor list. */
	public FloorComposite floors = new FloorComposite();
    /** Cameras/views. */
	public CameraList cameras = new CameraList(Intl.intl("Views"));

    /** A map of data managed by other component classes. */
    private final Map<String, IMerlinObj> d_managedData;

    @Deprecated
    private FloorOptions floorSortOptions;
    public final FloorOptions floorOptions;
    /** Settings for the view. */
    public final ViewProps viewProps;


	// N A M E   G E N E R A T O R S
	// =============================

    /** Room name generator. */
    public INameGenerator roomNameGen;
    /** Wall name generator. */
    public INameGenerator wallNameGen;
	/** Camera name generator. */
    public INameGenerator cameraNameGen;


    /** All models have a selection model built right in. */
    public MerlinSelectionModel selection = new MerlinSelectionModel();
	/** This stores the hierarchy of structural objects that comprise this model. */
	public transient MerlinHierarchy hierarchy = new MerlinHierarchy();
	/** Proxies represent data from other programs that is representative of components in the model. */
	public Proxies proxies = new Proxies();

    /** Stores main simulation params for analyses in the project. */
    public SimParams simParams = new SimParams();
    /** Materials library. */
    public MaterialDB materials;

    /** Provides specialized visibility and location analysis information. */
    public final transient GeomLocation geomLocation;
    /** Provides entity schematic topology cache. */
    public final transient SchematicTopology topology;

    /** Provides handling for global visibility settings. */
    public final transient DisplayFilter displayFilter;
    /** Model autosave backup. */
    public final transient ModelBackup backup = new ModelBackup("Evdator", "vnts", new BackupHandler());


	// Private members
	private transient BackupEvtListener d_backupListener;
	private transient UnitSystem d_unitSystem;
	private int d_unitSystemInt = 0;

    private final transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();


    private static IDisplayProp.ComparisonEditorSupplier<IMaterial[]> getMatComparisonEd() {
        Function<IMaterial[], Collection<? extends Material>> valMapper = (IMaterial[] mats) -> mats == null ? Set.of() : Stream.of(mats).filter(m -> m instanceof Material).map(m -> (Material) m).collect(Collectors.toSet());
        return PropComparisons.convert(valMapper, PropComparisons.multiObj(PropComparisons.getMaterialSrc(Intl.intl("<none>"))));
    }


	public EvdatorData(boolean autosave) {
	    this(autosave, true);
	}

    /** Initializes default data. */
	public EvdatorData(boolean autosave, boolean topologyEnabled) {
        setEvents(new MerlinEvents());
        d_managedData = new LinkedHashMap<>();
        EvdatorApp.getApp().getComponents(IDataModel.class).forEach(obj -> obj.init(this));

		initNameGenerators();
		floorOptions = new FloorOptions();
		viewProps = new ViewProps();

		geomLocation = new GeomLocation(this);
		topology = new SchematicTopology(this, topologyEnabled);
		displayFilter = new DisplayFilter(this);

		File libDir = null;
		if(Application.getApp() != null)
		    libDir = new File(Application.getApp().getInstallDir(), "lib");
		materials = new MaterialDB(libDir, Intl.intl("Materials"));

		setDomain();

		if(autosave) {
		    d_backupListener = new BackupEvtListener();
		    getEvents().addObserver(d_backupListener);
		    updateBackup();
		}
	}

	/**
	 * Does nothing. Cloning not supported.
	 */
    @Override
    public Object clone() {
        assert false;
        return null;
    }

    /**
     * Does nothing. IMerlinObjs do not support undo events.
     */
    @Override
    public Object getRestoreObj() {
        assert false;
        return null;
    }

    /**
     * Does nothing. IMerlinObjs do not support undo events.
     */
    @Override
    public void restoreFrom(Object obj) {
        assert false;
    }

    /**
     * Returns an empty set.
     */
	@Override
    public Set<TypedProp<?>> getSupportedProps(SupportMode mode) {
	    return Set.of();
    }

    /**
     * Does nothing. IMerlinObjs do not support undo events.
     */
    @Override
    public <T, PropT extends TypedProp<T>> void insertUndoEntry_propRestore(PropT prop) {
    }

    /**
     * Does nothing!
     */
    @Override
    public <T> void set(TypedProp<T> prop, T val) {
        assert false;
    }

    /**
     * Always returns unsupported.
     */
    @Override
    public <T> PropValue<T> getWithDetails(TypedProp<T> prop) {
        return PropValue.unsupported();
    }

    /**
     * <strong>WARNING:</strong> not valid, always returns false!
     */
    public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        assert false;
        return false;
    }

    /**
     * <strong>WARNING:</strong> not valid, always returns false!
     */
	public boolean surrogateEquals(Object comparable) {
	    assert false;
	    return false;
	}

	/**
	 * <strong>WARNING:</strong> not supported; does nothing.
	 */
    public void takeDepSnapshot(DepList<EvdatorData> deps) {
        assert false;
    }

    /**
     * <strong>WARNING:</strong> not supported; does nothing.
     */
    public void writeTopology(ObjectOutputStream obs) throws IOException {
        assert false;
    }

    /**
     * <strong>WARNING:</strong> not supported; does nothing.
     */
    public void readTopology(ObjectInputStream obs) throws IOException, ClassNotFoundException {
        assert false;
    }

    /**
     * <strong>WARNING:</strong> not valid at the moment, always returns zero!
     */
    @Override
    public long getResultsId() {
        return 0;
    }


    /**
     * Returns true if the current thread has a read lock active.
     */
    public boolean isReadLockedByCurrentThread() {
        return d_lock.getReadHoldCount() > 0;
    }

    /**
     * Manually acquire the project read lock. Make sure to call close to release the lock.
     * On the event dispatch thread no lock is taken.
     */
    public ReadLock lockRead() {
        // Read locks are only taken off the event dispatch thread, which is where all writes run.
        // A reader on the dispatch thread therefore never blocks against its own writer.
        return new ReadLock(!EventQueue.isDispatchThread());
    }

    /**
     * The read lock for the EvdatorData class.
     */
    public class ReadLock implements AutoCloseable {
        private final boolean d_valid;

        private ReadLock(boolean valid) {
            d_valid = valid;
            if(d_valid)
                d_lock.readLock().lock();
        }

        @Override
        public void close() {
            if(d_valid)
                d_lock.readLock().unlock();
        }
    }

    /**
     * Acquires the project write lock and pauses updates. Must be called on the
     * event dispatch thread; otherwise an invalid lock is returned.
     * @return A WriteLock object. Call close on it to release the lock.
     */
    public WriteLock lockWrite() {
        // Writes are confined to the event dispatch thread. A write lock requested elsewhere is
        // returned invalid: it takes no lock and pauses no updates, so close on it does nothing.
        assert EventQueue.isDispatchThread() : "Writes must be performed on the event dispatch thread";
        if(!EventQueue.isDispatchThread())
            LOGGER.log(Level.SEVERE, "Attempting to acquire a write lock on a non-event dispatch thread, which could lead to deadlock. Restructure code to avoid this condition. Returning an invalid lock.");
        return new WriteLock(EventQueue.isDispatchThread());
    }

    /**
     * The write lock for the EvdatorData class.
     */
    public class WriteLock implements AutoCloseable {
        private final boolean d_valid;

        private WriteLock(boolean valid) {
            d_valid = valid;
            // Updates are paused before the write lock is taken. Observers that wake during the
            // write then cannot fire while the lock is held.
            if(d_valid) {
                pauseUpdates();
                d_lock.writeLock().lock();
            }
        }

        @Override
        public void close() {
            // Release happens in the reverse order of acquisition. The write lock is dropped
            // before updates resume, so resumed notifications run without holding it.
            if(d_valid) {
                d_lock.writeLock().unlock();
                resumeUpdates();
            }
        }
    }

    /**
     * Performs the last step of a manual write lock downgrade to a read lock.
     * After this method returns, the current thread will hold a read lock,
     * and NOT anymore a write lock.
     */
    public void downgradeWriteLock() {
        // The read lock must be taken before the write lock is released. Done the other way round,
        // another writer could slip in between and the caller would briefly hold no lock at all.
        d_lock.readLock().lock();
        d_lock.writeLock().unlock();
    }

    /**
     * Upgrades the read lock into a write lock by releasing the read lock and
     * then acquiring the write lock. Use with caution.
     */
    public void upgradeReadLock() {
        // This is not atomic. Between the unlock and the lock, another writer may take the lock
        // and change the model, so any state read under the read lock must be treated as stale. If
        // the thread still holds other read holds, the write lock can never be granted and the
        // thread waits forever.
        d_lock.readLock().unlock();
        d_lock.writeLock().lock();
    }


    /**
     * Provides a convenience method for invoking a job on the event dispatch thread.
     * @param worker A worker that returns T. If no result is needed, then use the other
     * {@link #ui(Runnable)} method.
     *
     * @see #ui(Runnable)
     */
    public <T> T ui(Callable<T> worker) throws CancellationException {
        // On the dispatch thread the worker runs inline. Calling invokeAndWait from that thread
        // would throw.
        try {
            if(EventQueue.isDispatchThread())
                return worker.call();
            else {
                // A one-element array lets the lambda hand its result back across threads, since a
                // captured local must be effectively final.
                Object[] result = new Object[1];
                EventQueue.invokeAndWait(() -> result[0] = call(worker));
                return (T) result[0];
            }
        } catch (InvocationTargetException ex) { // some other exception happened!
            // A cancellation raised inside the worker reaches this thread wrapped by
            // invokeAndWait. It is unwrapped so callers see the same exception type on either
            // thread.
            if(ex.getCause() instanceof CancellationException)
                throw (CancellationException) ex.getCause();
            else
                EvdatorApp.crash(ex);
        } catch (CancellationException ex) {
            throw ex;
        } catch (Throwable ex) {
            EvdatorApp.crash(ex);
        }
        // This is reached only after EvdatorApp.crash handled a failure. Callers receive null in
        // that case.
        return null;
    }

    /**
     * Provides convenience method for invoking a job on the event dispatch thread. If a
     * result is needed, then consider using a {@link Callable} instead as the first parameter,
     * then use the other {@link #ui(Callable)}.
     * @param worker Does some work that needs to happen on the EDT and does NOT
     * return a value.
     *
     * @see #ui(Callable)
     */
    public void ui(Runnable worker) throws CancellationException {
        // Cancellation passes through to the caller. Every other throwable, including interruption
        // while waiting, goes to EvdatorApp.crash.
        try {
            if(EventQueue.isDispatchThread()) {
                worker.run();
            } else {
                EventQueue.invokeAndWait(worker);
            }
        } catch (CancellationException ex) {
            throw ex;
        } catch (Throwable ex) {
            EvdatorApp.crash(ex);
        }
    }

    /**
     * Posts a runnable to the dispatch thread.
     */
    public void uiLater(Runnable worker) {
        EventQueue.invokeLater(worker);
    }

    /**
     * This wrapper runs inside the dispatch-thread job. Failures are handled there, and only a
     * cancellation travels back through invokeAndWait.
     */
    private <T> T call(Callable<T> worker) throws CancellationException {
        try {
            return worker.call();
        } catch (CancellationException ex) {
            throw ex;
        } catch (Throwable ex) {
            EvdatorApp.crash(ex);
        }
        return null;
    }


	/** Keeps track of the modification status of the model. Also updates
	 * backup control panel correspondingly.
	 */
	private class ModifiedListener implements IEventObserver {
	    /**
	     * Non-modifying events, such as selection or unit system changes, must not mark the model
	     * dirty. Only events that pass the modifying filter count here.
	     */
	    private boolean isModifiedEvt(Events events) {
	        // Only modifying events can trigger modify listener
	        IEventRecord<Object> oevts = events.getEvents(Object.class);
	        return !oevts.filterChanges(EventUtil.acceptOnlyModifying()).isEmpty();
	    }

	    private boolean hasExplicitModify(Events events) {
	        IEventRecord<EvdatorData> mevts = events.getEvents(EvdatorData.class);
	        return mevts.hasChangedObjs(MODIFIED_CHANGED);
	    }

        @Override
        public void update(Events events) {
            // An explicit MODIFIED_CHANGED takes priority and copies the current flag. Without
            // this, the reset and load paths that set modified to false and fire this event would
            // be immediately re-marked as modified.
            if(hasExplicitModify(events))
                backup.setModified(modified);
            else if(isModifiedEvt(events)) {
                modified = true;
                backup.setModified(true);
            }
        }
	}

    public void setDomain() {
        pauseUpdates();
        for(IMerlinObj child : getChildren())
            child.setDomain(this, this);
        resumeUpdates();
    }

	public void initNameGenerators() {
	    if(roomNameGen == null)
	        roomNameGen = new SequentialNameGen(Intl.intl("Zone"), 2);
        if(wallNameGen == null)
            wallNameGen = new SequentialNameGen(Intl.intl("Wall"), 2);
        if(cameraNameGen == null)
            cameraNameGen = new SequentialNameGen(Intl.intl("View"), 2);
	}


	/**
	 * Resets this model into starting default state.
	 */
	public void reset() {
	    // The reset is bracketed by pause and resume, so observers see a single batch that
	    // contains MODIFIED_CHANGED and MODEL_RESET.
	    pauseUpdates();
	    EvdatorApp.getApp().getComponents(IDataModel.class).forEach(obj -> obj.reset(this));
		floors.reset();
		sceneGeom.clear();
		selection.clear();
		roomNameGen.reset();
		wallNameGen.reset();
		simParams.reset();
		displayFilter.reset();
		floorOptions.reset();
		viewProps.reset();
		materials.reset();
		cameras.clear();
		cameraNameGen.reset();
		modified = false;
		// Cleared before the listeners run, so the backup refresh on MODEL_RESET drops the old name.
		filename = null;
		getEvents().changed(this, MODIFIED_CHANGED);
		getEvents().changed(this, MODEL_RESET);
		resumeUpdates();

		// The modified flag is cleared again after resume. Notifications fired during resume could
		// otherwise leave it set.
		modified = false;

		// Go ahead and clean up any excessive memory garbage now that we've allocated all the
		// memory in the world
		System.gc();
	}

	/**
	 * Only an object that was selected gets replaced. If old is not selected, the selection stays
	 * unchanged.
	 */
	public void replaceInSel(Object old, Object repl) {
	    if(selection.isSelected(old)) {
            selection.deselect(old);
            selection.select(repl);
	    }
	}

	/**
	 * Copies data contents of another merlin data to this one. This makes data
	 * specific modifications and does {@link #pauseUpdates()} and
	 * {@link #resumeUpdates()}.
	 */
	public void loadFrom(evdator.data.EvdatorData md) {
	    // Filter and locator caches are reset first so they do not keep references to objects from
	    // the replaced model.
	    pauseUpdates();
	    displayFilter.reset();
	    geomLocation.getLocator().reset();

        sceneGeom.restoreFrom(md.sceneGeom);
        floors.restoreFrom(md.floors);
        cameras.restoreFrom(md.cameras);
        selection.restoreFrom(md.selection);
        EvdatorApp.getApp().getComponents(IDataModel.class).forEach(obj -> obj.loadFrom(md, this));

        // Reconnect any current selections from loaded data
        replaceInSel(md.sceneGeom, sceneGeom);
        replaceInSel(md.floors, floors);
        replaceInSel(md.cameras, cameras);

        simParams.restoreFrom(md.simParams);

        // The name generators are shared with md rather than copied, so both models advance the
        // same counters.
        roomNameGen = md.roomNameGen;
        wallNameGen = md.wallNameGen;
        cameraNameGen = md.cameraNameGen;

        floorOptions.restoreFrom(md.floorOptions);
        viewProps.restoreFrom(md.viewProps);

        materials.loadFrom(md.materials);
        // This goes through setUnitSystem, not setInitialUnitSystem, so both the serialized flag
        // is updated and UNITSYSTEM_CHANGED is fired.
        setUnitSystem(md.getUnitSystem());

        // The modified state is taken from the source model, and MODIFIED_CHANGED makes the
        // modified listener adopt it instead of setting it to true.
        modified = md.modified;
        getEvents().changed(this, MODIFIED_CHANGED);
        getEvents().changed(this, MODEL_LOADED);

        resumeUpdates();
        // The filename is cleared after resume: the backup listener handling MODEL_LOADED still
        // sees the previous filename.
        filename = null;

        // Go ahead and clean up any excessive memory garbage now that we've allocated all the
        // memory in the world
        System.gc();

	}


	/**
	 * Gets a file name that's based off the current project filename. Returns
	 * project filename with different extension is current project has a filename,
	 * and returns the default untitled filename plus extension if title ain't gots one.
	 * @param ftype File type.
	 * @return New file name.
	 */
	public String getNewFilename(FileUtil.Types ftype) {
	    // A filename such as "a/b/proj.vnts" becomes "a/b/proj" plus the type's tail. With no
	    // filename, the result is the localized "untitled" plus the tail.
	    return filename == null ? (Intl.intl("untitled") + ftype.tail) : (guiUtil.getFileNameNoExt(filename) + ftype.tail);
	}

    public void updateSearches() {
        geomLocation.updateDirty();
    }

    public void updateTopology() {
        topology.update();
    }


    /** The internal events manager for this data. */
    private class MerlinEvents extends Events {
        /**
         * The order of steps matters here. The topology is rebuilt under the write lock first.
         * Selection cleanup then runs in a separately paused batch, and only after that do the
         * modified listener and the normal observers run, so observers always see an updated
         * topology and a selection with no removed objects.
         */
        private void fireNotice() {
            Application app = Application.getApp();
            if(app != null)
                app.beginWaitCursor();
            try {
                d_lock.writeLock().lock();
                try {
                    updateTopology();
                } finally {
                    d_lock.writeLock().unlock();
                }
                // Updates are paused while removed objects are deselected. The deselect events are
                // then batched instead of re-entering notification mid-loop.
                pauseUpdates(false);
                d_lock.writeLock().lock();
                try {
                    // Remove any deleted (nonsensical) items from selection
                    for(EventChannel<?> channel : getAffectedChannels(Object.class))
                        selection.deselectAll(channel.getRemovedObjs());
                } finally {
                    d_lock.writeLock().unlock();
                }
                resumeUpdates();
                // The modified listener is called directly rather than registered, so it always
                // runs before the other observers.
                d_modifiedListener.update(this);
                super.fireNotification();
            } finally {
                if(app != null)
                    app.endWaitCursor();
            }
        }

        @Override
        protected void fireNotification() {
            // Notification always runs on the dispatch thread, so observers may touch the model
            // and GUI without locking.
            Runnable noticer = new Runnable() {
                @Override
                public void run() {
                    fireNotice();
                }
            };
            ui(noticer);
        }
    }


	public Floor activeFloor() {
		return floors.getActive();
	}

    @Override
    public boolean isComposite() {
        return true;
    }

	/** Returns the main child objects as a collection. */
	@Override
	public Collection<? extends IMerlinObj> getChildren() {
	    // The numbers are sort keys that fix the order of the tree roots. Components add their own
	    // roots through addTreeRoots between or after these keys, so spacing them apart leaves
	    // room to insert.
	    GroupedSequence root = new GroupedSequence("", 0, null);
	    root.add(3, materials);
	    root.add(13, cameras);
	    root.add(23, sceneGeom);
	    root.add(83, floors);
	    root.add(100000, viewProps);
	    root.add(200000, floorOptions);
	    root.add(300000, selection);
	    EvdatorApp.getApp().getComponents(IDataModel.class).forEach(obj -> obj.addTreeRoots(this, root));
	    List<IMerlinObj> objs = root.getChildNodes().stream().map(node -> (IMerlinObj) node.data).collect(Collectors.toList());
	    return objs;
	}

    @Override
    public evdator.data.EvdatorData getDomain() {
        return this;
    }

    @Override
    public void setDomain(EvdatorData domain, IMerlinObj parent) {
        // Do nothing; we are the domain object!
    }

    @Override
    public void setDomain(EvdatorData owner) {
        // Do nothing; we are the domain object!
    }

    @Override
    public boolean changedEvt(Object ...objs) {
        return false;
    }

    @Override
    public void pauseUpdates() {
        getEvents().pause();
    }

    @Override
    public boolean resumeUpdates() {
        return getEvents().resume();
    }

    public boolean isVisible(Object obj) {
        if(obj instanceof IMerlinObj)
            return isVisible((IMerlinObj) obj);
        else if(obj instanceof IDisplayableGeomSrc) {
            // Geometry sources must be visible on their own and must also pass the display filter.
            boolean basevis = ((IDisplayableGeomSrc) obj).isVisible();
            return basevis && !displayFilter.filter(obj);
        } else
            return !displayFilter.filter(obj);
    }

    public boolean isVisible(IMerlinObj obj) {
        return EntryPointFactory.get(obj).isVisible(this, obj);
    }


    /**
     * Sets the unit system to be used for this data without emitting a change event.
     * @param us
     */
    public void setInitialUnitSystem(UnitSystem us) {
        // This does not update d_unitSystemInt, so serialization keeps the previous flag. Use
        // setUnitSystem when the choice must survive saving.
        d_unitSystem = us;
    }

    /** Emits unit system changed event. Default initial unit system is SI/metric. */
    public void setUnitSystem(UnitSystem us) {
        d_unitSystem = us;
        // The unit system is serialized only as a flag: 0 means SI, and any other value means
        // EnglishUS on read.
        d_unitSystemInt = (us == SIUS.getInstance()) ? 0 : 1;
        getEvents().changed(this, UNITSYSTEM_CHANGED);
    }

    public UnitSystem getUnitSystem() {
        return d_unitSystem;
    }

    public EvdatorDepSnapshot takeFullDependencySnapshot() {
        return takeDependencySnapshot(Collections.emptySet());
    }

    /**
     * <p>Returns a dependency snapshot. Traces all dependencies down the entire tree!
     * @param interestingTargets
     * Acts as a filter on the results. If empty, the graph will be fully traversed
     * and no objects will be filtered out. Beware!
     * @return
     * A dependency snapshot computed at the time of invocation, starting from the
     * children of this data model.
     */
    public EvdatorDepSnapshot takeDependencySnapshot(Collection<?> interestingTargets) {
        EvdatorDepSnapshot deps = new EvdatorDepSnapshot(this, interestingTargets);
        deps.start(this, getChildren());
        return deps;
    }

    /**
     * Returns a possibly empty set of library materials
     * that are used in this EvdatorData model.
     */
    public Set<Material> getMaterialsInUse() {
        // Only library materials are passed as targets. Limiting the snapshot to them keeps the
        // result to materials that something in the model directly depends on.
        EvdatorDepSnapshot deps = this.takeDependencySnapshot(materials.flatten(Material.class));
        Set<Material> result = new LinkedIdentityHashSet<>();
        result.addAll(theUtil.filter(deps.getAllDirectDependedOn(), Material.class));
        return result;
    }


    // M A N A G E D   D A T A
    // =======================

    /**
     * Gets managed data that is registed onto the coordinating root with the given id. The data is
     * not guaranteed to be in the data model tree.
     * @param guid root id that uniquely identifies an object like what to expect.
     * @return The desired registed root object.
     * @deprecated Use {@link #getComponentData(FeatureGuid)}
     */
    @Deprecated
    public IMerlinObj getComponentData(String guid) {
        return d_managedData.get(guid);
    }

    /**
     * Gets managed data that is registed with the given guid. The data is
     * not guaranteed to be in the data model tree.
     * @param guid Feature guid that uniquely identifies the parent feature object, as well as the block in question, like what to expect.
     * @return The desired registed root object.
     */
    public <RootT> RootT getComponentData(FeatureGuid<RootT> guid) {
        IMerlinObj data = getComponentData(guid.id);
        // A guid id whose stored data has a different type fails the assertion. With assertions
        // off, cast throws ClassCastException instead.
        assert data == null || guid.rootType.isInstance(data);
        return guid.rootType.cast(data);
    }

    private void setComponentData(String guid, IMerlinObj obj) {
        d_managedData.put(guid, obj);
    }

    public <RootT extends IMerlinObj> void setComponentData(FeatureGuid<RootT> guid, RootT root) {
        setComponentData(guid.id, root);
    }



    /**
     * The unit system object is transient, so it is rebuilt from the serialized flag. Transient
     * finals such as geomLocation, topology, displayFilter and backup are not re-created here,
     * because deserialization skips constructors.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
	    if (d_unitSystemInt == 0)
	        d_unitSystem = SIUS.getInstance();
	    else
	        d_unitSystem = EnglishUS.getInstance();

	    // Migrate the deprecated floor options field into the final one
	    if(floorSortOptions != null) {
	        try {
	            theUtil.assignFinalField(this, "floorOptions", floorSortOptions);
	        } catch (Throwable t) {
	            assert false;
	            t.printStackTrace();
	        }
	        floorSortOptions = null;
	    }
	}

    // B A C K U P   E V E N T   L I S T E N E R
	// =========================================

    /**
	 * Listens to changes to the file and updates backup data accordingly.
	 *
	 */
	private class BackupEvtListener implements IEventObserver {
		@Override
		public void update(Events events) {
			IEventRecord<EvdatorData> mevts = events.getEvents(EvdatorData.class);
			// The backup settings are refreshed only when the model is reset, loaded or saved, or
			// when preferences change.
			if(mevts.hasChangedObjs(MODEL_RESET, MODEL_LOADED, MODEL_SAVED, PREFS_CHANGED))
				updateBackup();
		}
	}


	/** Updates backup data according to new global app preferences. */
	private void updateBackup() {
		
		// The autosave interval preference is read in minutes.
		UnitDouble autosavePeriod = MerlinPrefs
				.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE);
		backup.setAutosavePeriod(autosavePeriod);

		backup.setFilename(filename);


		boolean autosaveEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE);
		backup.setAutosaveEnabled(autosaveEnabled);

    	boolean backupEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN);
    	backup.setBackupEnabled(backupEnabled);
    	
    	boolean customBackDirEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_CUSTOMDIR);
        backup.setUseCustomBackupDir(customBackDirEnabled);
        // The custom directory path is only applied when the option is enabled. Otherwise the
        // previously set path is left untouched.
        if(customBackDirEnabled) {
            String customBackupDir = MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
            backup.setCustomBackupDir(customBackupDir);
        }
	}
}
