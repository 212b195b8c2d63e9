/*
 * Builds the main window of the Evdator application on top of the shared Application base. The
 * constructor gathers a fixed list of Feature plug-ins, creates the model data, colour manager,
 * tree view and 3D model view, and lays them out with a toolbar, a menu bar and a split pane. The
 * menus, the toolbar and the context menu are built as GroupedSequence trees whose numbered groups
 * set their order. Features add their own entries through getComponents before each tree is
 * traversed into Swing components. After construction, a deferred event-thread task checks the
 * licence, runs the update check, scans materials, loads hotkeys, registers headless hooks and
 * opens a command-line file. Static helpers reach the running instance through getApp to change
 * preferences and fire the matching data events, and quit is routed through an operation that
 * offers to save first.
 */
package evdator;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ResourcePaths;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.ThemeChooserMenu;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.license3.LicensePrompt;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.VersionUtil;
import thunderheadeng.util.theUtil;

import evdator.actions.AMerlinOp;
import evdator.actions.AboutAction;
import evdator.actions.AddBGImage;
import evdator.actions.AddBackgroundQuad;
import evdator.actions.CaptureCamera;
import evdator.actions.ChangeGroupAction;
import evdator.actions.CheckForUpdatesAction;
import evdator.actions.ClearSelection;
import evdator.actions.CloseGapsAction;
import evdator.actions.Delete;
import evdator.actions.EditPreferences;
import evdator.actions.EditProps;
import evdator.actions.EnableAction;
import evdator.actions.Exit;
import evdator.actions.ExportObj;
import evdator.actions.FilterVisible;
import evdator.actions.FindAction;
import evdator.actions.Hide;
import evdator.actions.IgnoreImportedGeom;
import evdator.actions.License;
import evdator.actions.ManageMaterials;
import evdator.actions.MergeImportedGeomAction;
import evdator.actions.MerlinActionMap;
import evdator.actions.New;
import evdator.actions.NewFloor;
import evdator.actions.NewGroup;
import evdator.actions.NewViewFromCamera;
import evdator.actions.Open;
import evdator.actions.RecentFilesAction;
import evdator.actions.RemoveImportedUVAction;
import evdator.actions.RenameAction;
import evdator.actions.Save;
import evdator.actions.SaveAs;
import evdator.actions.SaveOutputLogAction;
import evdator.actions.Screenshot;
import evdator.actions.SelectByColor;
import evdator.actions.SelectByMaterial;
import evdator.actions.SelectConflictingComps;
import evdator.actions.SelectInvalidObjs;
import evdator.actions.SelectNonGroupDescendents;
import evdator.actions.SelectReferencing;
import evdator.actions.SelectSchematicCompsForLevel;
import evdator.actions.SelectSchematicCompsForZone;
import evdator.actions.SelectSubitems;
import evdator.actions.SetActiveFloor;
import evdator.actions.SetZAction;
import evdator.actions.Show;
import evdator.actions.ShowAll;
import evdator.actions.ShowAllFloors;
import evdator.actions.ShowLowerActiveLevel;
import evdator.actions.ShowReferencingObjects;
import evdator.actions.ShowView;
import evdator.actions.SortAlphaAction;
import evdator.actions.SortByFloor;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.UnitsAction;
import evdator.actions.WriteViews;
import evdator.actions.WriteVis;
import evdator.actions.copypaste.Copy;
import evdator.actions.copypaste.Paste;
import evdator.actions.geomops.CleanupRooms;
import evdator.actions.geomops.MergeGeom;
import evdator.actions.geomops.SeparateGeom;
import evdator.actions.importgeom.Import;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.Feature;
import evdator.feature.ahs.AHSFeature;
import evdator.feature.ahssimple.SimpleAHSFeature;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IAppToolbarButton;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDataModel;
import evdator.feature.comps.IHotkey;
import evdator.feature.coreextensions.ExtendCoreFeature;
import evdator.feature.export.ExportFeature;
import evdator.feature.find.FindAdvancedFeature;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.help.ContamDocsFeature;
import evdator.feature.help.SupportSiteFeature;
import evdator.feature.help.UserManualFeature;
import evdator.feature.levels.LevelFeature;
import evdator.feature.model.NewGroupFeature;
import evdator.feature.model.NewViewFeature;
import evdator.feature.plot.PlotFeature;
import evdator.feature.results.ResultsFeature;
import evdator.feature.runsim.RunSimFeature;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.sourcesink.SourceSinkFeature;
import evdator.feature.species.SpeciesFeature;
import evdator.feature.tags.TagFeature;
import evdator.feature.weather.WeatherFeature;
import evdator.feature.windprofiles.WindProfileFeature;
import evdator.feature.zone.ZoneFeature;
import evdator.gui.ActivationDlg;
import evdator.gui.CheckForUpdatesDlg;
import evdator.gui.ContextMenuUtils;
import evdator.gui.FloorComboBox;
import evdator.gui.guiUtil;
import evdator.mv.MerlinColors;
import evdator.mv.ModelView;
import evdator.treeview.TreeView;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;

/**
 * Evdator app main.
 *
 */
@SuppressWarnings("serial")
public class EvdatorApp extends Application
{
    /**
     * JNI entry points; like any native method they can only run once a loaded library provides
     * them, which is what loadLibraries arranges with Evdator_jni.
     */
    private static native void setNativeInstallDir(String installPath);
    private static native void addNativeResourceDir(String path);

    /**
     * The single model this window edits; menus, views, undo actions and the static preference
     * helpers all reach it, the helpers through getApp().getData().
     */
    private final EvdatorData d_data;
    /**
     * Fixed at construction and never changed afterwards; getComponents and getComponent search it
     * to collect menu items, toolbar buttons, hotkeys, observers and data models.
     */
    private final Collection<Feature> d_features;
    private final MerlinColors d_colorMgr;
    private final TreeView d_tv;
    private final ModelView d_mv;
    private final RecentFilesAction d_recentFilesAction;
    /**
     * Kept only as a field so the observer built from this app stays referenced for the app's
     * lifetime.
     */
    private final Undo.StackSizePrefObserver d_undoStackSize;
    private final Undo.RecentUndosAction d_recentUndosAction;
    private final Undo.RecentRedosAction d_recentRedosAction;
    private final MerlinActionMap d_hotkeys;

    private final ResourcePaths d_docPaths;

    private final JToolBar d_toolbar;
    
    /**
     * Registered on the data's event bus in the constructor, so any data event rewrites the frame
     * title.
     */
    private final TitleUpdater d_titleUpdater = new TitleUpdater();

    public static final Object EVDATOR_INIT = "MerlinApp.EVDATOR_INIT";
    
    /**
     * Ctrl+Alt+F6 is bound on the root pane in createMainMenuBar to AWT_CRASH_EVDATOR, which
     * throws on the event thread.
     */
    public static final KeyStroke AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
    private static final AWTCrashAction AWT_CRASH_EVDATOR = new AWTCrashAction();

    /**
     * Ctrl+Alt+F7 and Ctrl+Alt+F8 trigger the two worker crash operations through their UIHooks;
     * the bindings are also made in createMainMenuBar.
     */
    public static final KeyStroke WORKER_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
    public static final KeyStroke WORKER_AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F8, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);

    public EvdatorApp(String[] cmdLineArgs, boolean minimalStartupForTesting)
    {
        // The trailing argument goes to the base Application constructor unchanged; its meaning is
        // defined there.
        super("Evdator", cmdLineArgs, EvdatorApp.class.getResource("evdator-splash.png"), 1);

        // Arrays.asList gives a fixed-size list, so features cannot be added or removed after this
        // point, and getComponents walks them in this order.
        d_features = Arrays.asList(
                ResultsFeature.create(),
                RunSimFeature.create(),
                FlowPathsFeature.create(),
                UserManualFeature.create(),
                ContamDocsFeature.create(),
                SupportSiteFeature.create(),
                NewGroupFeature.create(),
                NewViewFeature.create(),
                WeatherFeature.create(),
                SimParamsFeature.create(),
                ZoneFeature.create(),
                WindProfileFeature.create(),
                LevelFeature.create(),
                SimpleAHSFeature.create(),
                AHSFeature.create(),
                TagFeature.create(),
                ExtendCoreFeature.create(),
                SpeciesFeature.create(),
                SourceSinkFeature.create(),
                ExportFeature.create(),
                PlotFeature.create(),
                FindAdvancedFeature.create());

        // Documentation lookups get their own ResourcePaths with a single empty-string entry,
        // separate from the application's resource paths extended just below.
        d_docPaths = new ResourcePaths(this, new String[]{ "" });
        // Each relative library directory is registered twice, once with the Java-side resource
        // paths and once with the native side, so both layers search the same places.
        for(String s : new String[]{ "../Results/lib", "../thunderheadeng/lib" })
        {
            getResourcePaths().addDir(s);
            addNativeResourceDir(s);
        }

        // Forces popups to be heavyweight windows so they can draw over any heavyweight component
        // in the frame; the tooltip manager is set the same way just below.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        // configure tooltip behavior
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        // setDismissDelay takes milliseconds, so 20 * 1000 keeps a tooltip visible for 20 seconds.
        ToolTipManager.sharedInstance().setDismissDelay(20 * 1000);

        // C++/jni code needs to know where our installDir is
        setNativeInstallDir(getInstallDir() + "\\");
        // Sets the bare title; once the data emits its first event, TitleUpdater replaces it with
        // the file name appended.
        getMainFrame().setTitle("Evdator 2025.1.0728");

        /* Start enabling  crash catching when out of dev mode. */
        if (!isDev()) {
            // Crash reporting is installed only outside dev mode, so in dev mode uncaught failures
            // reach the console unchanged.
            CrashCatcher.install("Evdator", "2025.1.0728", CrashHandler.INSTANCE, AdditionalLogParams.INSTANCE, 
                    3);
        }

        // Reset the theme for older prefs versions
        try {
            // Preference sets at version 4 or lower get the light theme. If the stored value is
            // not an Integer, the cast throws, and the catch below logs the failure without
            // stopping startup.
            if (((Integer) getPrefs().get(MerlinPrefs.VERSION)) <= 4) {
                CrashCatcher.logAction("Changing theme to default Light theme");

                // The order matters: install the look-and-feel, refresh the theme keys, let
                // FlatLaf refresh its defaults, then repaint the already built main frame with the
                // new UI delegates.
                UIManager.setLookAndFeel(FlatLightLaf.class.getName());
                ThemeChooserMenu.updateUIKeys(FlatLightLaf.class.getName());
                FlatLaf.updateUI();
                SwingUtilities.updateComponentTreeUI(getMainFrame());

                // If there is already a persisted preference for Theme, reset it to FlatLightLaf
                setPreference("Theme.LaFPackageName", FlatLightLaf.class.getName());
            }
        } catch (Exception e) {
            // Any failure during the theme reset is only logged, so a broken theme never prevents
            // the window from opening.
            CrashCatcher.logAction(e.toString());
        }
        

        // set frame icon
        try {
            // Both icon sizes are offered and the platform chooses. If a resource is missing or
            // unreadable, the Throwable is printed and the frame keeps its default icon.
            getMainFrame().setIconImages(Arrays.asList(
                    ImageIO.read(getClass().getResource("/evdator/icons/evdator_16x16.png")),
                    ImageIO.read(getClass().getResource("/evdator/icons/evdator_40x40.png"))));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Register the entry point data of all data models
        getComponents(IDataModel.class).forEach(IDataModel::registerEntryPointData);

        // initialize
        d_colorMgr = new MerlinColors();
        // Colours are loaded from the stored properties before the data exists; the listener added
        // just below then keeps room colours in sync with later changes.
        d_colorMgr.load(d_props);
        d_data = new EvdatorData(true);
        // On every colour change, each SchematicRoom found anywhere under the floors is told its
        // colour properties changed, so rooms redraw with the new palette.
        d_colorMgr.addColorChangedListener(c -> d_data.floors.getDeepMembers(SchematicRoom.class)
                .forEach(SchematicRoom::colorPropsChanged));

        // Load the UnitSystem from the prefs, if any
        String unitSystemPref = getPrefs().getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
        // Only an exact match with the English system's name selects English units; a missing
        // preference or any other string falls back to SI.
        if (unitSystemPref != null && unitSystemPref.equals(EnglishUS.getInstance().getSystemName()))
            d_data.setInitialUnitSystem(EnglishUS.getInstance());
        else
            d_data.setInitialUnitSystem(SIUS.getInstance());

        // These helpers all depend on d_data, which is why they are built only after the data and
        // its unit system exist.
        d_undoStackSize = new Undo.StackSizePrefObserver(this);
        d_recentFilesAction = new RecentFilesAction(d_data);
        d_recentFilesAction.init(d_props);

        d_recentUndosAction = new Undo.RecentUndosAction(d_data);
        d_recentRedosAction = new Undo.RecentRedosAction(d_data);

        // The toolbar is built here because its undo and redo buttons need d_data, and it comes
        // before the menu bar.
        this.d_toolbar = createMainToolbar();

        // The model view must exist before MerlinActionMap, which takes it, and before
        // createMainMenuBar, which adds d_mv.getMainMenu() to the menu tree.
        d_mv = new ModelView(d_data, d_colorMgr);
        d_hotkeys = new MerlinActionMap(this, d_mv);
        d_tv = new TreeView(d_data);

        // add components

        // add tree view to window
        JScrollPane tvSP = new JScrollPane(d_tv);
        // The horizontal scrollbar is always shown, so the tree keeps its full row width instead
        // of squeezing long names.
        tvSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        
        // create treePanel
        JPanel treePanel = new JPanel(new BorderLayout());
        // Component names are given to the panels here and below, which lets them be looked up by
        // name later.
        treePanel.setName("MerlinApp.treePanel");
        {
            JPanel northPanel = new JPanel(new BorderLayout());
            JPanel activeFloorPanel = new JPanel(new GridBagLayout());
            {
                // Lays out the active-floor row: a 1/6/1/6 border and a "Level:" label next to a
                // FloorComboBox bound to the same data. Weight 1.0 with fill NONE keeps the combo
                // box at its preferred size.
                GridBagHelper gb = new GridBagHelper(activeFloorPanel);
        
                // initialize layout
                gb.addBorder(1, 6, 1, 6);
        
                // populate gui
                gb.add(Intl.intl("Level:"), new FloorComboBox(d_data), 1.0, GridBagConstraints.NONE);
            }

            registerHorizontalViewToolbar(activeFloorPanel);

            // Holds the tree's auto-expand, collapse-all and expand-all buttons;
            // setFloatable(false) keeps it fixed in the panel.
            JToolBar tbTree = new JToolBar(JToolBar.HORIZONTAL);
            tbTree.add(d_tv.getAutoExpandButton());
            tbTree.addSeparator();
            tbTree.add(d_tv.getCollapseAllButton());
            tbTree.add(d_tv.getExpandAllButton());
            tbTree.setFloatable(false);
            
            // make toolbar clickable without stealing focus
            Utils.noToolBarFocus(tbTree);
            
            // Stacks the floor selector, a separator and the tree toolbar above the scrolling
            // tree.
            northPanel.add(activeFloorPanel, BorderLayout.NORTH);
            northPanel.add(new JSeparator(SwingUtilities.HORIZONTAL), BorderLayout.CENTER);
            northPanel.add(tbTree, BorderLayout.SOUTH);
            
            treePanel.add(northPanel, BorderLayout.NORTH);
            treePanel.add(tvSP, BorderLayout.CENTER);
        }

        // create the menu bar
        createMainMenuBar();

        // The 3D view's panel is wrapped in panel3dCont, which later receives the headless UI hook
        // registrations.
        Component panel3d = d_mv.getMainPanel();

        // configure main frame
        JFrame frm = getMainFrame();
        Container pane = frm.getContentPane();
        
        JPanel panel3dCont = new JPanel(new BorderLayout());
        panel3dCont.setName("MerlinApp.panel3dCont");
        panel3dCont.add(panel3d, BorderLayout.CENTER);

        JSplitPane splitPane;
        // SwingUtilities.VERTICAL has the value 1, which JSplitPane reads as HORIZONTAL_SPLIT. The
        // tree panel therefore sits left of the 3D panel, the divider starts 200 pixels from the
        // left edge and is 9 pixels wide, and continuous layout is on.
        splitPane = new JSplitPane(SwingUtilities.VERTICAL, true, treePanel, panel3dCont);
        splitPane.setName("MerlinApp.splitPane");
        splitPane.setDividerLocation(200);
        splitPane.setDividerSize(9);

        // The toolbar spans the top of the content pane, and the split pane fills the rest.
        pane.add(d_toolbar, BorderLayout.NORTH);
        pane.add(splitPane, BorderLayout.CENTER);

        // register entities to receive events
        d_data.getEvents().addObserver(d_titleUpdater);

        // register all application components that are IEventObservers
        getComponents(IEventObserver.class).forEach(obj -> d_data.getEvents().addObserver(obj));

        /* Unit tests do not need all the splash or initialization.  Return now. */
        if (minimalStartupForTesting) {
            // Returning here skips everything in the deferred block below: no licence check,
            // update check, material scan, hotkey load, headless hook registration or command-line
            // file opening.
            return;
        }
        
        // check for a valid license
        //  this can take a split second to perform
        //  so allow interface to initialize
        //  before validating license

        SwingUtilities.invokeLater(() -> 
        {
            // allow dialogs to load now that we're fully initialized
            checkLicense();

            /* Prep the version check */
            MerlinPrefs.instance();
            // Wires the startup update check to preferences. The dialog factory wraps the found
            // version in an already completed future, and the callback stores the user's "check on
            // startup" choice back into preferences.
            VersionUtil.checkForUpdatesOnStartup("Evdator", getPrefs(), 
                    MerlinPrefs.CHECK_VERSION_STARTUP, MerlinPrefs.SKIP_UPDATE, MerlinPrefs.SKIP_UPDATE_VERSION, 
                    VersionUtil.getVersionSupplier(EvdatorLM.getInstance()),
                    (versionSource) -> new CheckForUpdatesDlg(this, true, CompletableFuture.completedFuture(versionSource)),
                    (checkOnStartup) -> getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, checkOnStartup));
            
            // Scan the material database to load other information, such as materials.
            AMerlinOp matdbOp = new AMerlinOp()
            {
                @Override
                public void run(EvdatorApp app, EvdatorData md)
                {
                    // The material scan runs under the data write lock. Afterwards, modified is
                    // cleared and MODIFIED_CHANGED is fired, so a freshly opened window is not
                    // flagged as unsaved and the title carries no asterisk.
                    try(EvdatorData.WriteLock writeLock = md.lockWrite())
                    {
                        md.materials.scan();
                        md.modified = false;
                        md.getEvents().changed(md, EvdatorData.MODIFIED_CHANGED);
                        md.reset();
                    }
                }
            };
            // Runs the scan as a UIHook operation. Later operations in this block, such as opening
            // the initial file, are queued after it through the same call.
            UIHook.run(null, String.format("Scanning material database"), matdbOp, 0);
            
            // Load the Hotkeys
            KeyboardAcceleratorIO.loadHotKeys(getHotkeys().getIoHelper(this));

            // Register the headless UIHooks for hotkeys and context menus.
            registerHeadlessUIHooks(panel3dCont);

            // process command-line args
            File initFile = procArgs(cmdLineArgs);

            // Prep the GUI to open a file if requested via the command line
            if (initFile != null) 
            {
                AMerlinOp op = new AMerlinOp()
                {
                    @Override
                    public void run(EvdatorApp app, EvdatorData md)
                    {
                        // Opens the file and remembers its absolute path under the open-directory
                        // preference, so file dialogs later start from it.
                        Open.open(EvdatorApp.this, getData(), initFile.getPath());
                        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, initFile.getAbsolutePath());
                    }
                };
                
                // Scheduled only when procArgs found an existing, readable file argument.
                UIHook.run(null, String.format("Open initial file: %s", initFile.getAbsolutePath()), op, 0);
            }

            // show Intel warning
            AMerlinOp showIntelWarning = new AMerlinOp()
            {
                @Override
                public void run(EvdatorApp app, EvdatorData md)
                {
                    d_mv.showIntelWarning();
                }
            };
            // Shows the model view's warning as its own queued operation, after any initial file
            // has been opened.
            UIHook.run(null, "Showing Intel warning", showIntelWarning, 0);
        });
    }

    /**
     * Reads the stored preferences under the application name before any window exists.
     */
    public static TeciProps loadAppPreferences() throws IOException
    {
        return Application.loadPreferences("Evdator");
    }

    /**
     * Writes the current key bindings out through the same IO helper that loadHotKeys reads from
     * at startup.
     */
    public void saveKeyboardAccelerators()
    {
        KeyboardAcceleratorIO.exportHotKeys(getHotkeys().getIoHelper(this));
    }

    /**
     * Does nothing when the preference was never defined. Otherwise it removes it and fires the
     * per-property event followed by PREFS_CHANGED on the running app's data.
     */
    public static <T> void removePref(TypedProp<T> prop)
    {
        TeciProps prefs = getApp().getPrefs();
        if (prefs.isDefined(prop))
        {
            prefs.remove(prop);

            EvdatorData mod = getApp().getData();
            mod.getEvents().changed(mod, prop);
            mod.getEvents().changed(mod, EvdatorData.PREFS_CHANGED);
        }
    }

    /**
     * Writes a preference only when the new value differs, compared with Objects.equals. Equal
     * values, including two nulls, fire no events at all.
     */
    public static <T> void setPref(TypedProp<T> prop, T val)
    {
        TeciProps prefs = getApp().getPrefs();
        // Unchecked cast; it only serves the equality test, so a stored value of another type
        // simply compares unequal.
        T existing = (T) prefs.get(prop);
        if (Objects.equals(val, existing))
            return;

        // The per-property event is fired before PREFS_CHANGED, so observers of a specific
        // property see the change before the general notice.
        MerlinPrefs.set(prop, val);

        EvdatorData mod = getApp().getData();
        mod.getEvents().changed(mod, prop);
        mod.getEvents().changed(mod, EvdatorData.PREFS_CHANGED);
    }

    /**
     * Copies every entry of srcPrefs into the live preferences. It fires a per-property event for
     * each value that actually changed and one PREFS_CHANGED at the end if anything changed.
     */
    public static void setPrefs(TeciProps srcPrefs)
    {
        // Keyed by identity, so a source key finds its declared property only if it is the same
        // object as that property's key. Changes to other keys still count toward PREFS_CHANGED.
        Map<Object,IPropertySet.Prop<?>> keyPropMap = new IdentityHashMap<>();
        for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(MerlinPrefs.class))
            keyPropMap.put(prop.key, prop);

        EvdatorData mod = getApp().getData();
        TeciProps prefs = getApp().getPrefs();
        boolean modified = false;
        for (Map.Entry<Object,Object> entry : srcPrefs.entrySet())
        {
            // put returns the previous value, which is null for a key not present before, so a
            // newly added key counts as a change.
            Object existing = prefs.put(entry.getKey(), entry.getValue());
            if (!Objects.equals(existing, entry.getValue()))
            {
                modified = true;
                IPropertySet.Prop<?> prop = keyPropMap.get(entry.getKey());
                if (prop != null)
                    mod.getEvents().changed(mod, prop);
            }
        }
        // Fires once, after the loop, however many entries changed; copying an identical set fires
        // nothing.
        if (modified)
            mod.getEvents().changed(mod, EvdatorData.PREFS_CHANGED);
    }

    /**
     * Treats a folder as the install folder only when it contains all three listed entries.
     */
    public boolean isInstallFolder(File folder)
    {
        return IOUtil.testFolderContainsAll(folder,
                new String[]{ "lib",
                              "third-party",
                              "contam-3.4.0.5-win32" });
    }

    /**
     * Safe mode first takes the base defaults, then turns off both hardware skinning paths and
     * caps the vertex buffer setting at 32*1024*1024 = 33554432.
     */
    @Override
    protected void loadSafeModeProps(TeciProps props)
    {
        super.loadSafeModeProps(props);

        props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
        props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false);
        props.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 32L*1024*1024);

        // Also disable opengl-engine specific safe-mode settings
        RenderPrefs.loadSafeModeProps(props);
    }

    /** load libraries */
    protected void loadLibraries()
    {
        // load FreeImaged.dll first
        // FreeImage.dll depends on FreeImaged.dll in debug builds
        if(theUtil.testSystemProp("developer_debug_build"))
            loadLib("FreeImaged");

        // FreeImaged is loaded above only for developer debug builds; the second argument passed
        // to loadLib here is interpreted by loadLib.
        loadLib("FreeImage", "FreeImaged");

        // load Evdator_jni.dll
        loadLib("Evdator_jni");
    }

    /**
     * Starts the licence manager from stored preferences and shows the activation dialog when that
     * fails. The app continues only if the manager then reports it is authorized; otherwise it
     * quits without allowing cancel.
     */
    private void checkLicense()
    {
        EvdatorLM licenseMgr = null;
        try {
            licenseMgr = EvdatorLM.getInstance();
            // This check runs only when assertions are enabled.
            assert (licenseMgr != null);

            // status is false when the stored licence directory or server does not yield a
            // licence, and that is what triggers the modal activation dialog below.
            boolean status = licenseMgr.startFromPrefs(getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, 
                    MerlinPrefs.KEY_LICENSEDSERVER_PROP);

            // print warnings and capabilities
            System.out.println(licenseMgr.getDescription());

            if(!status)
            {
                // show the activation wizard
                ActivationDlg rlmdlg = new ActivationDlg(getMainFrame(), licenseMgr);
                rlmdlg.doModal();
            }
        }
        catch(Throwable everything) {
            // Any failure while starting or activating the licence ends the process at once with
            // exit code -1, skipping the normal quit path.
            everything.printStackTrace();
            System.exit(-1);
        }

        // Checked after the dialog closes, so a successful activation in the dialog lets startup
        // continue. The else branch calls quit(false), which still runs the quit operation but
        // cannot be cancelled.
        boolean authorized = (licenseMgr != null && licenseMgr.isAuthorized());
        if(authorized)
        {
            // ensure prefs are saved when first bootstrapped
            MerlinPrefs.save();
            super.savePreferences();

            // Preferences are saved first, so a newly bootstrapped install writes its settings.
            // The renew prompt is then checked against the active frame.
            LicensePrompt.checkRenewPrompt(getActiveFrame(), licenseMgr, "Evdator", "www.vendor.example/evdator", 
                    null, License.UI_HOOK, 30, null);
        }
        else
        {
            // quit the application
            quit(false);
        }
    }

    /** 
     * process application command line args.
     * 
     * Inspects 'args' for known arguments.
     * Returns the first argument not starting with '-'
     * as a File if it is an existing, readable file,
     * else returns null.
     * 
     * Unused arguments are dumped to console.
     */
    public File procArgs(String[] args)
    {
        // Only the first existing, readable non-dash argument is kept. A non-dash argument that
        // does not exist leaves initFile null, so a later one can still be picked.
        File initFile = null;

        for(String arg: args)
        {
            // Window size option, for example "-sz1280x720": the prefix is cut, the rest split on
            // "x" into 1280 and 720, the frame is resized and then centred on screen.
            if(arg.startsWith("-sz"))
            {                                
                try {
                    String[] sz = arg.substring(3).split("x");
                    getActiveFrame().setSize(Integer.parseInt(sz[0]), Integer.parseInt(sz[1]));
                    getActiveFrame().setLocationRelativeTo(null);
                } catch(NumberFormatException t) {
                    t.printStackTrace();
                }
            }
            else if(initFile == null &&
                    !arg.startsWith("-"))
            {
                File f = new File(arg);
                if(f.exists() &&
                   f.canRead())
                {
                    initFile = f;
                }
            }
            else
            {
                // Reached for any dash argument other than -sz and for every non-dash argument
                // after initFile is set.
                System.out.println("Unused Parameter: " + arg);
            }
        }

        return initFile;
    }

    /**
     * Builds the menu bar as a GroupedSequence tree whose group numbers set menu order: File 0,
     * Edit 10, Model 20, Analysis 30, Results 40, and Help at 60 from createHelpMenu. Features add
     * items, and a traversal then attaches each node's Swing component to its parent's.
     */
    private JMenuBar createMainMenuBar()
    {
        // The root's data is the JMenuBar itself, which the traversal fills and which is returned
        // at the end.
        GroupedSequence root = new GroupedSequence("", 0, new JMenuBar());

        // file >>>>>>>>>>>>>>>>>>>>>
        // Add a place for Export
        root.add("file", 0, new guiMenu(Intl.intl("&File")))
            .addAll(0, new Object[] { New.UI_HOOK.getMenuItem(),
                                      Open.UI_HOOK.getMenuItem() })    //new - start
            .addAll(10, new Object[] { new JPopupMenu.Separator(),
                                       Save.UI_HOOK.getMenuItem(),
                                       SaveAs.UI_HOOK.getMenuItem() })
            .addAll(20, new Object[] { new JPopupMenu.Separator(),
                                       EditPreferences.UI_HOOK.getMenuItem() })
            .addAll(30, new Object[] { new JPopupMenu.Separator(),
                                       Import.UI_HOOK.getMenuItem() });

        // Export is added as an empty submenu, so features can hang exporters under it; the
        // traversal skips it if nothing was added.
        root.getNode("file").add("export", new guiMenu(Intl.intl("Export")));
        // In File, groups 0 to 30 hold new/open, save, preferences and import, then the screenshot
        // entry. Group 40 holds the recent-files menu and group 50 holds Exit, each preceded by a
        // separator.
        root.getNode("file").addAll(root.seq, new Object[] { Screenshot.UI_HOOK.getMenuItem() })
            .addAll(40, new Object[] { new JPopupMenu.Separator(),
                                       d_recentFilesAction.getMenu() })    //recent - middle
            .addAll(50, new Object[] { new JPopupMenu.Separator(),
                                        Exit.UI_HOOK.getMenuItem()   });   //exit - end

        // edit >>>>>>>>>>>>>>>>>>>>>
        root.add("edit", 10, new guiMenu(Intl.intl("&Edit")))
            .addAll(0, new Object[]{
                    d_recentUndosAction.getMenu(),
                    Undo.UI_HOOK_UNDO_MAJOR.getMenuItem(),
                    d_recentRedosAction.getMenu(),
                    Undo.UI_HOOK_REDO_MAJOR.getMenuItem() })
            .addAll(10, new Object[]{ new JPopupMenu.Separator(),
                    Copy.UI_HOOK.getMenuItem(),
                    Paste.UI_HOOK.getMenuItem() })
            .addAll(20, new Object[]{ new JPopupMenu.Separator(), Delete.UI_HOOK.getMenuItem() })
            .addAll(30, new Object[]{ new JPopupMenu.Separator(), FindAction.UI_HOOK.getMenuItem() })
            .addAll(40, new Object[]{ new JPopupMenu.Separator(),
                                      Hide.UI_HOOK.getMenuItem(),
                                      Show.UI_HOOK.getMenuItem(),
                                      FilterVisible.UI_HOOK.getMenuItem(),
                                      ShowAll.UI_HOOK.getMenuItem() });

        // model >>>>>>>>>>>>>>>>>>>>>
        root.add("model", 20, new guiMenu(Intl.intl("&Model")))
            .addAll(0, new Object[] { ManageMaterials.UI_HOOK.getMenuItem(),  
                                      new JPopupMenu.Separator() })
            .addAll(35, new Object[] { new JPopupMenu.Separator() })
            .addAll(60, new Object[] { AddBGImage.UI_HOOK.getMenuItem() })
            .addAll(70, new Object[]{ new JPopupMenu.Separator(), MergeGeom.UI_HOOK.getMenuItem(),
                                                                  SeparateGeom.UI_HOOK.getMenuItem() });

        // simulation >>>>>>>>>>>>>>>>>>>>>>>
        root.add("simulation", 30, new guiMenu(Intl.intl("&Analysis")));

        // results >>>>>>>>>>>>>>>>>>>>>>>
        root.add("results", 40, new guiMenu(Intl.intl("&Results")))
            .addAll(60, new Object[] { new JPopupMenu.Separator(),
                                       WriteViews.UI_HOOK.getMenuItem(),
                                       WriteVis.UI_HOOK.getMenuItem() });

        // view >>>>>>>>>>>>>>>>>>>>>>>
        root.add(d_mv.getMainMenu());

        // help >>>>>>>>>>>>>>>>>>>>>>>
        root.add(createHelpMenu());

        // In dev mode only, an OBJ export item goes into File at group 35, between import and
        // recent files.
        if (isDev()) {
            root.getNode("file").add(35, ExportObj.UI_HOOK.getMenuItem()); //obj Export	--> dev mode
        }

        // Feature menu items are added after all core groups exist, so a feature can address nodes
        // such as "file", "export" or "simulation" by id.
        getComponents(IAppMenuItem.class).forEach(obj -> obj.addMenuItems(root));

        // Traverse the tree and prep the GUI component
        {
            // register awt crash action
            JFrame frame = getMainFrame();
            // The crash accelerators are bound on the root pane with
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they work whenever focus is anywhere inside
            // the frame.
            frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(AWT_CRASH_ACCEL, AWT_CRASH_EVDATOR);
            frame.getRootPane().getActionMap().put(AWT_CRASH_EVDATOR, AWT_CRASH_EVDATOR);
            
            // worker crash accelerators
            frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(WORKER_CRASH_ACCEL, WorkerCrashAction.UI_HOOK);
            frame.getRootPane().getActionMap().put(WorkerCrashAction.UI_HOOK, WorkerCrashAction.UI_HOOK);

            // worker awt crash
            frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(WORKER_AWT_CRASH_ACCEL, WorkerAWTCrashAction.UI_HOOK);
            frame.getRootPane().getActionMap().put(WorkerAWTCrashAction.UI_HOOK, WorkerAWTCrashAction.UI_HOOK);

            // Each non-root node's component is added to its parent's. The root is skipped because
            // it has no parent; its JMenuBar is the container itself.
            root.traverse(obj -> {
                // Skips the export node only when no feature gave it children, so an empty Export
                // submenu never appears under File.
                if (obj.current.id.equals("export") && obj.current.getChildNodes().isEmpty()) return; //skip empty export node
                if (obj.parent != null)
                    guiUtil.add(obj.parent.data, obj.current.data);
            });
            JMenuBar menuBar = (JMenuBar) root.data;
            frame.setJMenuBar(menuBar);

            return menuBar;
        }
    }

    /**
     * Throws an unchecked exception from actionPerformed, which runs on the event thread when
     * Ctrl+Alt+F6 is pressed.
     */
    private static class AWTCrashAction extends guiAction
    {
        private static final long serialVersionUID = -2960229483197444995L;

        public AWTCrashAction()
        {
            super("x_x");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Throws an unchecked exception inside the operation run by its UIHook when Ctrl+Alt+F7 is
     * pressed.
     */
    private static class WorkerCrashAction extends AMerlinOp
    {
        private static final UIHook UI_HOOK = new UIHook(new WorkerCrashAction(), "Worker Crash Test");

        @Override
        public void run(EvdatorApp app, EvdatorData md)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Same behaviour as WorkerCrashAction, bound to Ctrl+Alt+F8 under its own UIHook.
     */
    private static class WorkerAWTCrashAction extends AMerlinOp
    {
        private static final UIHook UI_HOOK = new UIHook(new WorkerAWTCrashAction(), "Worker AWT Crash Test");

        @Override
        public void run(EvdatorApp app, EvdatorData md)
        {
            throw new RuntimeException();
        }
    }

    public ResourcePaths getDocPaths()
    {
        return d_docPaths;
    }

    /**
     * Returns the Help menu as a GroupedSequence at group 60, with licence and update check in
     * group 10 and output log and About in group 20. Each group starts with a separator, so
     * features can place items in group 0 ahead of them.
     */
    public GroupedSequence createHelpMenu()
    {
        GroupedSequence helpGroup = new GroupedSequence("help", 60,  new guiMenu(Intl.intl("&Help")));
        helpGroup.addAll(10, new Object[] { new JPopupMenu.Separator(),
                License.UI_HOOK.getMenuItem() ,
                CheckForUpdatesAction.UI_HOOK.getMenuItem() })
        .addAll(20, new Object[]{ new JPopupMenu.Separator(), 
                SaveOutputLogAction.UI_HOOK.getMenuItem(), 
                AboutAction.UI_HOOK.getMenuItem()});

        return helpGroup;
    }

    /**
     * Builds the main toolbar the same way as the menu bar: a GroupedSequence tree whose root data
     * is the toolbar, filled by traversal after features add their buttons.
     */
    private JToolBar createMainToolbar()
    {
        // toolbar
        JToolBar toolbar = new guiToolBar();
        toolbar.setFloatable(false);
        toolbar.setMinimumSize(new Dimension(0, 0)); // Do not want the toolbar to block resize via split pane
        
        GroupedSequence root = new GroupedSequence("", 0, toolbar); 
        // Group 0 holds the file buttons and group 10 the undo and redo dropdowns; both dropdowns
        // are bound to d_data, which must already exist.
        root.addAll(0, new Object[]{ New.UI_HOOK,
                                     Open.UI_HOOK,
                                     Save.UI_HOOK,
                                     Import.UI_HOOK})
        .addAll(10, new Object[]{ new JToolBar.Separator(null),     
                                    new Undo.UndoDropdownButton(d_data),  
                                    new Undo.RedoDropdownButton(d_data)}); 
                        
        // The separator at group 20 marks where the unit-system toggle buttons go; those are added
        // without a group number right after it.
        root.add(20, new JToolBar.Separator(null));
        
        List<?> buttons = guiUtil.createMEToolbarItems(new SelectableAction[]{ UnitsAction.SI_ACTION,
                                                                               UnitsAction.ENGLISH_ACTION });
       
        buttons.forEach(obj -> root.add((Object) obj));
        // Features add their buttons last, after every core group is in place.
        getComponents(IAppToolbarButton.class).forEach(obj -> obj.addToolbarButtons(root));
        
        // Traverse the tree and prep the GUI component
        root.traverse((GroupedSequence.Triplet obj) -> {
            if (obj.parent != null) 
                guiUtil.add(obj.parent.data, obj.current.data);
        });
      
        // make toolbar clickable without stealing focus
        Utils.noToolBarFocus(toolbar);
        
        // The root's data is the same toolbar created above, now filled by the traversal.
        return (JToolBar) root.data;
    }

    /** add hook if enabled.*/
    private static void addHook(List<UIHook> hooks, UIHook hook)
    {
        // Skips hooks that are currently disabled, so only usable actions reach the list.
        if(hook.isEnabled())
            hooks.add(hook);
    }

    /** add a separator */
    private static void addSeparatorHook(List<UIHook> hooks)
    {
        // Adds a null separator marker only after a non-separator entry, so the list never starts
        // with a separator or holds two in a row.
        if(hooks.size() > 0 &&
           hooks.get(hooks.size() -1) != null)
        {
            hooks.add(null);
        }
    }

    /** factory method for creating a context menu */
    public JPopupMenu getContextMenu()
    {
        // root node
        GroupedSequence root = new GroupedSequence ("", 0, null); 
        
        // Add in the nodes we know exist
        Function<ContextMenuUtils.ContextMenuNode, GroupedSequence> addToRoot = node -> 
        {
            // Uses the node's own sequence number when it has one, otherwise adds the node without
            // one.
            if (node.seq != null)
                return root.add(node.id, node.seq, node.initData);
            else
                return root.add(node.id, node.initData);
        };
        
        // Add in the nodes 
        // add place for metrics
        addToRoot.apply(ContextMenuUtils.ContextMenuNode.RESULTS);

        // The select group also holds two submenus, select-within-level and select-within-zone,
        // each created as a JMenu titled by its node's initData.
        addToRoot.apply(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT)
            .addAll(0, new Object[] { EnableAction.UI_ENABLE_HOOK,
                                      EnableAction.UI_DISABLE_HOOK,
                                      AddBackgroundQuad.UI_HOOK,
                                      SelectSubitems.UI_HOOK,
                                      SelectInvalidObjs.CRITICAL_HOOK,
                                      SelectInvalidObjs.MODERATE_HOOK,
                                      SelectConflictingComps.UI_HOOK,
                                      SelectReferencing.UI_HOOK,
                                      ShowReferencingObjects.UI_HOOK })
                .addAll(new GroupedSequence[] {                                     
                                        new GroupedSequence(ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL.id, 
                                                                ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL.seq, 
                                                                new JMenu((String)ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL.initData)),
                                        new GroupedSequence(ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE.id, 
                                                                ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE.seq, 
                                                                new JMenu((String)ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE.initData)),
                               });
        
        // Add the additional sub-menu items to the correct groups
        root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id).getNode(ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE.id)
            .add(SelectSchematicCompsForZone.UI_HOOK);
        // Puts the level- and zone-scoped selection hooks inside those two submenus, under the
        // enable/select group.
        root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id).getNode(ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL.id)
            .add(SelectSchematicCompsForLevel.UI_HOOK);
        
        addToRoot.apply(ContextMenuUtils.ContextMenuNode.ADMIN)
            .addAll(0, new Object[] {     SetActiveFloor.UI_HOOK,
                                          ChangeGroupAction.UI_HOOK,
                                          Delete.UI_HOOK,
                                          RenameAction.UI_HOOK,
                                          SortAlphaAction.UI_HOOK,
                                          SortByFloor.UI_HOOK });
        
        // copy / paste group
        addToRoot.apply(ContextMenuUtils.ContextMenuNode.COPY_PASTE)
            .addAll(0, new Object[] {     Copy.UI_HOOK,
                                          Paste.UI_HOOK
                                             });

        // select by
        addToRoot.apply(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY)      
        .addAll(0, new Object[]  {    ShowView.CONTEXT_HOOK,
                                      CaptureCamera.CONTEXT_HOOK,
                                      SelectByColor.UI_HOOK,
                                      SelectByMaterial.UI_HOOK,
                                      SelectNonGroupDescendents.UI_HOOK,
                                      RemoveImportedUVAction.UI_HOOK});
        
        // Add create and modify group
        addToRoot.apply(ContextMenuUtils.ContextMenuNode.CREATE);
        addToRoot.apply(ContextMenuUtils.ContextMenuNode.MODIFY)
            .addAll(0, new Object[] {     MergeGeom.UI_HOOK,
                                          MergeImportedGeomAction.UI_HOOK,
                                          IgnoreImportedGeom.UI_HOOK,
                                          SeparateGeom.UI_HOOK,
                                          CloseGapsAction.UI_HOOK,
                                          CleanupRooms.UI_HOOK,
                                          SetZAction.UI_HOOK
                                       });

        addToRoot.apply(ContextMenuUtils.ContextMenuNode.VISIBILITY)
            .addAll(0, new Object[] {     Hide.UI_HOOK,
                                          Show.UI_HOOK,
                                          FilterVisible.UI_HOOK,
                                          ShowAll.UI_HOOK
                                    });
                                              
        addToRoot.apply(ContextMenuUtils.ContextMenuNode.EDIT)
            .addAll(0, new Object[] {     EditProps.UI_HOOK});

        // Add additional Items that were not explicitly defined above
        getComponents(IContextMenuItem.class).forEach(obj -> obj.addContextMenuItem(root));
        
        // Traverse the tree and prep the GUI component
        List<Object> items = new ArrayList<Object>();
        // Flattening fills items with the top-level entries in visit order and adds nested entries
        // straight into their parent JMenu.
        root.traverse((GroupedSequence.Triplet obj) -> traverseSequence(obj, items));

        // remove trailing separator
        if (items.get(items.size()-1) == null)
            items.remove(items.size() - 1);

        // build the popup menu
        JPopupMenu menu = new JPopupMenu();
        // UIHooks and plain menu items are added as they are, and each null becomes a popup
        // separator.
        for (Object item : items)
        {
            if (item instanceof UIHook)
            {
                UIHook uiHook = (UIHook) item;
                menu.add(uiHook);
            }
            else if (item instanceof JMenu)
            {
                JMenu submenu = (JMenu) item;
                // A submenu whose entries were all disabled is left out rather than shown empty.
                if (submenu.getItemCount() > 0)
                    menu.add(submenu);
            }
            else if (item instanceof JMenuItem)
            {
                JMenuItem submenu = (JMenuItem) item;
                menu.add(submenu);
            }
            else if (item == null)
            {
                menu.addSeparator();
            }
            else
            {
                // With assertions disabled, an item of any other type is skipped silently.
                assert(false): "Unexpected type: " + item.getClass().getName();
            }
        }

        return menu;
    }
    
    /**
     * Handles one visited node. When its parent is a JMenu, it is added straight into that
     * submenu; otherwise it is appended to the flat list. A node whose data is null, such as a
     * group holding no component, becomes a separator. Disabled hooks and menu items are dropped
     * in both branches.
     */
    public void traverseSequence (GroupedSequence.Triplet obj, List<Object> items)
    {
        if (obj.parent != null && obj.parent.data instanceof JMenu)
        {
            JMenu parentMenu = (JMenu) obj.parent.data;
            
            // Inside a submenu a separator is a real JSeparator; whether to add one is decided
            // from the last entry of the flat list.
            if (obj.current.data == null)
            {
                if (!items.isEmpty() && items.getLast() != null)
                    parentMenu.add(new JSeparator());
            }
            else if (obj.current.data instanceof UIHook)
            {
                UIHook hook = (UIHook) obj.current.data;
                if (hook.isEnabled())
                    parentMenu.add(hook);
            }
            else if (obj.current.data instanceof JMenuItem)
            {
                JMenuItem submenu = (JMenuItem) obj.current.data;
                if (submenu.isEnabled())
                    parentMenu.add(submenu);
            }
        }
        else 
        {
            // At top level a separator is a null marker, which the popup builder turns into
            // addSeparator.
            if (obj.current.data == null)
            {
                // Don't allow multiple separators to build up
                if (!items.isEmpty() && items.getLast() != null)
                    items.add(null);
            }
            else if (obj.current.data instanceof UIHook)
            {
                UIHook hook = (UIHook) obj.current.data;
                // Because disabled entries are dropped here, a group whose hooks are all disabled
                // adds only its separator, and the next separator check removes the duplicate.
                if (hook.isEnabled())
                    items.add(hook);
            }
            else if (obj.current.data instanceof JMenuItem)
            {
                JMenuItem submenu = (JMenuItem) obj.current.data;
                if (submenu.isEnabled())
                    items.add(submenu);
            }
        }
    }

    /** Everything headless with hotkeys or context menu items
     * needs this!.*/
    public void registerHeadlessUIHooks(JPanel comp)
    {
        // Core items
        Stream.of(EnableAction.UI_ENABLE_HOOK,
                  EnableAction.UI_DISABLE_HOOK,
                  AddBackgroundQuad.UI_HOOK,
                  SelectSubitems.UI_HOOK,
                  SelectInvalidObjs.CRITICAL_HOOK,
                  SelectInvalidObjs.MODERATE_HOOK,
                  SelectConflictingComps.UI_HOOK,
                  SelectReferencing.UI_HOOK,
                  ShowReferencingObjects.UI_HOOK,
                  NewViewFromCamera.CONTEXT_HOOK,
                  SetActiveFloor.UI_HOOK,
                  NewGroup.CONTEXT_HOOK,
                  ChangeGroupAction.UI_HOOK,
                  Delete.UI_HOOK,
                  RenameAction.UI_HOOK,
                  SelectNonGroupDescendents.UI_HOOK,
                  SortAlphaAction.UI_HOOK,
                  SortByFloor.UI_HOOK,
                  ShowView.CONTEXT_HOOK,
                  CaptureCamera.CONTEXT_HOOK,
                  SelectByColor.UI_HOOK,
                  SelectByMaterial.UI_HOOK,
                  SelectSchematicCompsForLevel.UI_HOOK,
                  SelectSchematicCompsForZone.UI_HOOK,
                  RemoveImportedUVAction.UI_HOOK,
                  MergeGeom.UI_HOOK,
                  SeparateGeom.UI_HOOK,
                  CloseGapsAction.UI_HOOK,
                  CleanupRooms.UI_HOOK,
                  SetZAction.UI_HOOK,
                  MergeImportedGeomAction.UI_HOOK,
                  IgnoreImportedGeom.UI_HOOK,
                  Hide.UI_HOOK,
                  Show.UI_HOOK,
                  FilterVisible.UI_HOOK,
                  ShowAll.UI_HOOK,
                  EditProps.UI_HOOK,
                  NewFloor.UI_HOOK,
                  ShowAllFloors.UI_HOOK,
                  ShowLowerActiveLevel.UI_HOOK,
                  ClearSelection.UI_HOOK)
                .forEach(hook -> hook.registerUIComponent(comp));
        
        // Hot-keys
        getApp().getComponents(IHotkey.class).stream()
                .filter(IHotkey::isHeadless)
                .map(IHotkey::getKeyboardShortcut)
                .filter(shortcut -> shortcut.getOperator() instanceof UIHook)
                .map(shortcut -> (UIHook) shortcut.getOperator())
                .forEach(hook -> hook.registerUIComponent(comp));
    }
    
    /** repackage and throw Throwable t.*/
    public static void crash(Throwable t)
    {
        // Errors and unchecked exceptions are rethrown unchanged.
        if(t instanceof Error)
            throw (Error)t;
        
        if(t instanceof RuntimeException)
            throw (RuntimeException)t;

        // Any other throwable is unwound to its innermost cause, which is then wrapped. For
        // example, an IOException caused by a FileNotFoundException is thrown as a
        // RuntimeException wrapping the FileNotFoundException.
        while(t.getCause() != null)
            t = t.getCause();

        throw new RuntimeException(t);
    }

    /** waits on the current application instance. returns false if interrupted.*/
    public static boolean waitOn()
    {
        // wait() must be called while holding the monitor of the same instance that notifyAwaiting
        // locks, or it throws IllegalMonitorStateException. This throws NullPointerException if no
        // EvdatorApp is running.
        synchronized(getApp())
        {
            try
            {
                // Blocks until notifyAwaiting calls notifyAll on the same instance, or until a
                // spurious wakeup; either way it returns true.
                getApp().wait();
                return true;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // Interruption is printed and reported as false; the thread's interrupt flag is
                // left cleared.
                return false;
            }
        }
    }

    /** notifies all threads awaiting the current application instance to wake.*/
    public static void notifyAwaiting()
    {
        // Wakes every thread blocked in waitOn, and it must hold the same monitor for notifyAll to
        // be legal.
        synchronized(getApp())
        {
            getApp().notifyAll();
        }
    }

    /** returns the running EvdatorApp, or null.*/
    public static EvdatorApp getApp()
    {
        Application app = Application.getApp();
        // This returns null when the running Application is missing or is not a EvdatorApp.
        return (app instanceof EvdatorApp) ? (EvdatorApp) app : null;
    }
    
    /** optional accessor for the running EvdatorApp.*/
    public static Optional<EvdatorApp> getAppOpt()
    {
        // Empty when no Application is running or the running one is not an EvdatorApp.
        return Optional.ofNullable(getApp());
    }
    
    public static EvdatorData getAppData()
    {
        EvdatorApp app = EvdatorApp.getApp();
        // This returns null when no EvdatorApp is running.
        return (app != null) ? app.getData() : null;
    }

    /** model data accessor.*/
    public EvdatorData getData()
    {
        return d_data;
    }
    
    public ModelView getModelView()
    {
        return d_mv;
    }

    public TreeView getTreeView()
    {
        return d_tv;
    }

    public AMerlinOp getQuitOp(boolean allowCancel)
    {
        // The quit operation first offers to save, then stores the recent-files list. It hands
        // final shutdown to md.ui only when the user did not cancel or cancelling is not allowed.
        return (new AMerlinOp() {

            @Override
            public void run(EvdatorApp app, EvdatorData md)
            {
                int numSims = 0;
                if (numSims > 0) {
                    if (!allowCancel) {
                        /* cancel not allowed - tough luck */
                        String msg = String.format(Intl.intl("%d simulation(s) will terminate."), numSims);
                        JOptionPane.showMessageDialog(getMainFrame(), msg, Intl.intl("Simulation(s) in Progress"), JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        /* Give the user a chance to cancel */
                        int sel = JOptionPane.showConfirmDialog(getMainFrame(), 
                                String.format(Intl.intl("Exit and terminate %d simulation(s)?"), numSims),
                                Intl.intl("Simulation(s) in Progress"), JOptionPane.OK_CANCEL_OPTION);
                        // if it returns anything but OK, then cancel quit
                        if (sel != JOptionPane.OK_OPTION && allowCancel)
                            return;
                    }
                }
                // promptSaveIfModified returns false for Cancel, a closed dialog or a failed save,
                // which counts as cancelled here.
                boolean cancelled = !promptSaveIfModified();
                // Runs before the cancel check, so the recent-files list is stored even when the
                // quit is then abandoned.
                d_recentFilesAction.store(d_props);

                // With allowCancel false the app exits even if the user chose Cancel at the save
                // prompt; with allowCancel true, Cancel keeps it running.
                if(!cancelled || !allowCancel)
                {
                    // Shuts down the licence manager, then calls the base class quit directly,
                    // which avoids re-entering this class's override and building another quit
                    // operation.
                    md.ui(() -> {
                        // clean up license manager
                        EvdatorLM.getInstance().closeLM();
                    
                        // finish exiting
                        EvdatorApp.super.quit(allowCancel);
                    });
                }
            }
        });
    }
    
    /**
     * Every quit request, including the one from a failed licence check, runs through the quit
     * operation, so the save prompt is always offered.
     */
    @Override
    public void quit(boolean allowCancel)
    {
        AMerlinOp op = getQuitOp(allowCancel);
        UIHook.run(null, "quit", op, 0);
    }

    /**
     * Returns true when it is fine to proceed. That is the case when nothing changed, the user
     * declined to save, or the save succeeded.
     */
    public boolean promptSaveIfModified()
    {
        if(d_data.modified)
        {
            String msg = Intl.intl("Save changes to current model?");
            String title = Intl.intl("Save Changes");
            int opts = JOptionPane.YES_NO_CANCEL_OPTION;
            int result = JOptionPane.showConfirmDialog(getActiveFrame(), msg, title, opts);
            
            switch(result)
            {
            case JOptionPane.YES_OPTION:
                // The result follows the save itself, so a failed or aborted save stops the caller
                // just as Cancel does.
                return Save.saveToFile(this, d_data, false);
            case JOptionPane.NO_OPTION:
                return true;
            case JOptionPane.CANCEL_OPTION:
                return false;
            // Covers the dialog being closed without a choice, which is treated like Cancel.
            default:
                return false;
            }
        }
        else
            return true;
    }

    /**
     * Pushes app-specific state into the preferences in groups: the MerlinPrefs values, the model
     * view settings, the current unit system's name and the colours. It calls the base class last,
     * so every value set here is in place before the base class handles them.
     */
    @Override
    public void savePreferences()
    {
        // Save Preferences in groups
        MerlinPrefs.save();
        d_mv.savePreferences();

        // save unitSystem pref
        getPrefs().set(MerlinPrefs.KEY_UNITSYSTEM_PROP, d_data.getUnitSystem().getSystemName());
        
        d_colorMgr.store(d_props);
        super.savePreferences();
    }

    /**
     * After the base class reads preferences, older preference versions are migrated: before
     * VER_0004, an anisotropic filtering value of exactly 16.0 is reset to the property's default.
     * Other values are kept.
     */
    @Override
    public void readPreferences()
    {
        super.readPreferences();

        MerlinPrefs.Version ver = MerlinPrefs.getVersion();
        
        // Checks for all priors to Version.0004
        if (ver.ordinal() < MerlinPrefs.Version.VER_0004.ordinal() && 
                (double) d_props.get(RenderPrefs.PREF_ANISOTROPIC_FILTERING) == 16.0)
            d_props.set(RenderPrefs.PREF_ANISOTROPIC_FILTERING, RenderPrefs.PREF_ANISOTROPIC_FILTERING.defVal);
    }
 
    public UnitSystem getUnitSystem()
    {
        return d_data.getUnitSystem();
    }

    public MerlinColors getColorManager()
    {
        return d_colorMgr;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //IEventObserver implementation - called by the emitter of the specific events
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private class TitleUpdater implements IEventObserver
    {
        @Override
        public void update(Events e)
        {
            // Recomputed on every data event, not only on file changes, so the asterisk tracks the
            // modified flag as it flips.
            String filename = d_data.filename;
            // A missing file name, or the literal text "null", shows as "untitled".
            if(filename == null || filename.compareTo("null") == 0)
            {
                filename = "untitled";
            }
            else
            {
                // The scan starts at length-2, so a trailing separator is skipped and the cut is
                // made at the one before it. For example "C:\\models\\a.prj" becomes "a.prj".
                for(int i = filename.length() - 2; i >= 0; i--)
                {
                    // Both a backslash and the platform separator end the name, so Windows-style
                    // paths are cut correctly on any platform.
                    if(filename.charAt(i) == '\\' || filename.charAt(i) == File.separatorChar)
                    {
                        filename = filename.substring(i + 1);
                        break;
                    }
                }
            }

            // An asterisk before the name marks unsaved changes, giving a title such as "<product>
            // - *a.prj".
            if(d_data.modified)
                filename = "*" + filename;

            filename = " - " + filename;
            filename = "Evdator 2025.1.0728" + filename;

            getMainFrame().setTitle(filename);
        }
    }

    public MerlinActionMap getHotkeys()
    {
        return d_hotkeys;
    }
    
    /**
     * Merges the matching components of every feature into a Set, so a component reported twice
     * appears once and no order is kept.
     */
    public <T> Collection<T> getComponents(Class<T> type)
    {
        return d_features.stream()
                         .flatMap(f -> f.getComponents(type).stream())
                         .collect(Collectors.toSet());
    }
    
    /**
     * Returns any one matching component from any feature. With no match, the assert fails when
     * assertions are enabled; otherwise get throws NoSuchElementException.
     */
    public <T> T getComponent(Class<T> type) 
    {
        Optional<T> comp = d_features.stream()
                                     .flatMap(f -> f.getComponents(type).stream())
                                     .findAny();
        
        assert(comp.isPresent());
        return comp.get();
    }
}
