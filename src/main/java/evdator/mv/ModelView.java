/*
 * Builds and runs the 3D editing pane. The constructor wires the render surface, its own scenes
 * and the features' scenes, two display managers (one for the model, one for the copies a
 * transform preview moves), the handle manager, the tools with their toolbar, the ribbon, the
 * results player and the View menu, then starts with fitted cameras and the select tool. Each tool
 * lives in a ToolEntry, and setTool is the only place that switches tools: it deactivates the old
 * one and runs its hooks before the new one activates, then refreshes handles, ribbon and status.
 * Model events arrive through update, which refits the cameras on a reset or load, passes the new
 * selection to an active transform tool, re-enables tools and rebuilds the handles. Changes to
 * what is shown go through keepModified so they do not mark the model modified.
 */
package evdator.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.animate.AnimSession;
import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.IAnimator;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.RenderSurface;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PickUtil;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.actions.AMerlinBoolAction;
import evdator.actions.AMerlinOp;
import evdator.actions.SubtractAction;
import evdator.actions.TransformAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.builders.ATwoPointBuilder;
import evdator.builders.PlanarGeomBuilder;
import evdator.builders.PolyBuilder;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.builders.ToolName;
import evdator.builders.WallSubBuilder;
import evdator.builders.WorkingPlane;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.data.ViewProps;
import evdator.data.image.RasterImage;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.events.NonModifyingEvent;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.IFeatureAnimator;
import evdator.feature.comps.ILabelItem;
import evdator.feature.comps.ISceneItem;
import evdator.feature.comps.ITool;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.manip.ATransformManip;
import evdator.manip.MirrorManip;
import evdator.manip.RotateManip;
import evdator.manip.TranslateManip;
import evdator.mv.displays.FloorDispMgr;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.mv.displays.LabelDispMgr;
import evdator.mv.displays.MerlinDispProps;
import evdator.mv.displays.PlanarGeomBuilderDisplay;
import evdator.mv.displays.RasterImageDispMgr;
import evdator.mv.displays.scenefinders.DefSceneProvider;
import evdator.mv.gui.HandleManipPanel;
import evdator.mv.gui.MirrorPanel;
import evdator.mv.gui.RotatePanel;
import evdator.mv.gui.SelectionRibbonEditorPanel;
import evdator.mv.gui.TranslatePanel;
import evdator.mv.snappers.GridSnapper;
import evdator.mv.tools.AEvdatorTool;
import evdator.mv.tools.EvdatorTool;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.IPointPickListener;
import evdator.mv.tools.ThinWallTool;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinProps;
import evdator.util.MerlinUtil;

/**
 * The 3D view pane: the render surface with its cameras and scenes, the tools that navigate,
 * select, create and transform in it, the ribbon of the active tool or of the selection, and the
 * View menu.
 */
public class ModelView implements IEventObserver
{
	/** Fired on the model to fit the cameras to it again. */
	public static final Object EVT_RESET_CAMERAS = new NonModifyingEvent("ModelView.EVT_RESET_CAMERAS");

	/** The cameras, by the index {@link #getCamera(int)} takes. */
	private static final int TOP = 0, FRONT = 1, LEFT = 2, PERSPECTIVE = 3;

	private final EvdatorData d_md;
	private final MerlinColors d_colors;
	/**
	 * The order must match the TOP, FRONT, LEFT and PERSPECTIVE constants: three orthographic
	 * cameras, then the perspective one.
	 */
	private final Camera[] d_cameras = { new OrthoCamera(), new OrthoCamera(), new OrthoCamera(), new PerspectiveCamera() };
	private final View d_view;
	private final RenderSurface d_surface;
	/**
	 * The constructor adds these scenes to the view in this order: import, main, the features'
	 * scenes, labels, transform, handles, tool.
	 */
	private final ModelScene d_importScene = new ModelScene();
	private final ModelScene d_mainScene = new ModelScene();
	private final ModelScene d_xformScene = new ModelScene();
	private final ModelScene d_toolScene = new ModelScene();
	private final ModelScene d_handleScene = new ModelScene();
	private final MerlinDispProps d_dispProps = new MerlinDispProps();
	private final GlobalDisplayMgr d_dispMgr;
	private final GlobalDisplayMgr d_xformDispMgr;
	private final HandleMgr d_handleMgr;
	private final HandleManipPanel d_handlePanel;
	private final List<IDisplayable> d_handleDisps = new ArrayList<>();
	private final WorkingPlane d_workingPlane;
	/**
	 * Types hidden through setVisible. isVisible also hides every subclass of a listed type, and
	 * update applies the model types to the model filter again after a reset.
	 */
	private final Set<Class<?>> d_hiddenTypes = new LinkedHashSet<>();
	private final List<ToolEntry> d_tools = new ArrayList<>();
	private final List<CameraAction> d_cameraActions = new ArrayList<>();
	private final List<ToolEntry> d_navTools = new ArrayList<>();
	private final ButtonGroup d_toolButtons = new ButtonGroup();
	private final ToolEntry d_selectTool;
	/**
	 * Null only until the constructor's setTool call. Later code still checks for null.
	 */
	private ToolEntry d_current = null;
	/**
	 * The tool to return to when point picking stops. It never holds a pick tool.
	 */
	private ToolEntry d_beforePick = null;
	private final SelectionRibbonEditorPanel d_selRibbon;
	private final JPanel d_ribbonHolder = new JPanel(new BorderLayout());
	private final EvdatorToolStatusMessage d_status = new EvdatorToolStatusMessage();
	private final JPanel d_player = new JPanel(new BorderLayout());
	private final JSlider d_timeSlider = new JSlider(0, 0);
	private final JLabel d_timeLabel = new JLabel();
	private final JToggleButton d_playBtn = new JToggleButton(Intl.intl("Play"));
	/**
	 * Each tick, every 100 ms, runs one play step.
	 */
	private final Timer d_playTimer = new Timer(100, e -> playStep());
	private final AnimSession d_animSession = new AnimSession();
	private final JPanel d_mainPanel = new JPanel(new BorderLayout());
	private final JToolBar d_toolbar = new JToolBar(JToolBar.HORIZONTAL);
	private final GroupedSequence d_menu;
	private final List<Runnable> d_menuUpdaters = new ArrayList<>();
	/**
	 * Read from the preferences here and written back by savePreferences.
	 */
	private boolean d_showGuides = MerlinPrefs.get(MerlinPrefs.ShowGuidesProp);

	public ModelView(EvdatorData md, MerlinColors colors)
	{
		d_md = md;
		d_colors = colors;

		d_view = new View(d_cameras[PERSPECTIVE]);
		d_surface = new RenderSurface(d_view);
		d_surface.setName("ModelView.surface");
		d_surface.setBackground(colors.getColor(MerlinColors.BACKGROUND_COLOR));
		colors.addColorChangedListener(c -> {
			d_surface.setBackground(c.getColor(MerlinColors.BACKGROUND_COLOR));
			repaint();
		});
		d_surface.addMouseWheelListener(e -> {
			// Each wheel notch multiplies the zoom by 1.1 or by 1/1.1 (about 0.909), depending on
			// direction. Smooth wheels give fractional rotations, which act through the exponent.
			getCamera().zoom(Math.pow(1.1, -e.getPreciseWheelRotation()));
			repaint();
		});
		d_surface.setFocusable(true);
		java.awt.event.MouseAdapter statusAndFocus = new java.awt.event.MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Pressing gives the surface focus, so the Escape binding, which needs a focused
				// component inside the main panel, reaches it.
				d_surface.requestFocusInWindow();
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				updateStatus();
			}
		};
		d_surface.addMouseListener(statusAndFocus);
		d_surface.addMouseMotionListener(statusAndFocus);

		// Display managers: the model, and the copies a transform preview moves, in the same order.
		d_dispMgr = new GlobalDisplayMgr(md, List.of(d_importScene), true);
		// The preview manager gets no import scenes and false as its flag. addManagers gives it
		// the transform scene for both main and imported geometry.
		d_xformDispMgr = new GlobalDisplayMgr(md, List.of(), false);
		d_view.addScene(d_importScene);
		d_view.addScene(d_mainScene);
		EvdatorApp app = EvdatorApp.getApp();
		// The same list feeds both addManagers calls and createMenu, so each scene item makes one
		// display manager per GlobalDisplayMgr and also adds its filter items.
		List<ISceneItem> sceneItems = app != null ? new ArrayList<>(app.getComponents(ISceneItem.class)) : List.of();
		addManagers(d_dispMgr, d_mainScene, d_importScene, sceneItems);
		addManagers(d_xformDispMgr, d_xformScene, d_xformScene, sceneItems);
		if (app != null)
		{
			for (ILabelItem item : app.getComponents(ILabelItem.class))
			{
				// Label managers go only into the model's manager, not the preview's, so previewed
				// copies show no labels.
				Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> mgr = item.createDisplayManager(this, md);
				addScene(mgr.v1);
				d_dispMgr.labelScenes.add(mgr.v1);
				d_dispMgr.addManager(mgr.v2);
			}
		}
		d_view.addScene(d_xformScene);
		d_view.addScene(d_handleScene);
		d_view.addScene(d_toolScene);
		// The model's display manager observes events from here on. The view itself registers only
		// at the end of the constructor, once the tools, ribbon and menu that update touches
		// exist.
		md.getEvents().addObserver(d_dispMgr);

		// A handle drag shows its panel in the ribbon while it is in progress.
		d_handleMgr = new HandleMgr(this::commitHandle)
		{
			@Override
			public void begin(IHandle handle, Point3d loc)
			{
				super.begin(handle, loc);
				// Called after super.begin, so isModifying already reports the drag when
				// showRibbon chooses the handle panel.
				handleStateChanged();
			}

			@Override
			public void manip(IsectInfo isect, Point3d p) throws ManipException
			{
				super.manip(isect, p);
				// The panel's values follow each step of the drag.
				d_handlePanel.update();
			}

			@Override
			public void end(boolean commit)
			{
				super.end(commit);
				handleStateChanged();
			}
		};
		// Built after the handle manager because the panel takes it. The overrides above read
		// d_handlePanel only once a drag happens, by which time it is set.
		d_handlePanel = new HandleManipPanel(d_handleMgr, d_surface);
		d_workingPlane = new WorkingPlane(md);
		// With no active floor, the working plane keeps its default height.
		if (md.activeFloor() != null)
			d_workingPlane.setZLoc(md.activeFloor().getWorkingZ());

		d_selRibbon = new SelectionRibbonEditorPanel(md);

		// Tools
		GroupedSequence toolRoot = new GroupedSequence("", 0, d_toolbar);
		GroupedSequence viewNode = toolRoot.add("view", 0, null);
		// The camera actions are built once and shared by the toolbar and the View menu.
		for (ToolName name : new ToolName[] { ToolName.PERSPECTIVE_VIEW, ToolName.TOP_VIEW, ToolName.FRONT_VIEW, ToolName.LEFT_VIEW })
		{
			CameraAction action = new CameraAction(name);
			d_cameraActions.add(action);
			viewNode.add(action);
		}
		GroupedSequence navNode = toolRoot.add("nav", 10, null);
		// The select tool is kept apart as the fallback whenever the current tool is disabled or
		// picking ends.
		d_selectTool = addTool(navNode, 0, new NavTool(new SelectFunc()), ToolName.SELECT.get(),
				Intl.intl("Select objects; drag to select all objects in a box"), null);
		d_navTools.add(d_selectTool);
		d_navTools.add(addTool(navNode, 0, new NavTool(new OrbitFunc()), ToolName.ORBIT.get(),
				Intl.intl("Turn the view by dragging"), null));
		d_navTools.add(addTool(navNode, 0, new NavTool(new PanFunc()), ToolName.PAN.get(),
				Intl.intl("Move the view by dragging"), null));
		d_navTools.add(addTool(navNode, 0, new NavTool(new ZoomFunc()), ToolName.ZOOM.get(),
				Intl.intl("Zoom by dragging up or down"), null));
		d_navTools.add(addTool(navNode, 0, new NavTool(new ZoomBoxFunc()), ToolName.ZOOM_BOX.get(),
				Intl.intl("Zoom to a box dragged"), null));

		GroupedSequence createNode = toolRoot.add("create", 20, null);
		addBuilderTool(createNode, 0, new PolyBuilder(md, d_workingPlane, roomBuilder(RoomGeomBuilder.BooleanOp.ADD)),
				new PolyFunc(), ToolName.NEW_POLY_ROOM.get(), Intl.intl("Add a room by clicking its corners"), null);
		addBuilderTool(createNode, 1, new RectBuilder(md, d_workingPlane, roomBuilder(RoomGeomBuilder.BooleanOp.ADD)),
				new TwoPointFunc(), ToolName.NEW_RECT_ROOM.get(), Intl.intl("Add a rectangular room by two corners"), null);
		addTool(createNode, 2, new ThinWallTool(this, md), ToolName.ADD_THIN_WALL.get(),
				Intl.intl("Split rooms along a line"), null);
		// The wall panel edits this builder's width and alignment through setProps.
		WallSubBuilder wallBuilder = new WallSubBuilder(md, this::showError, d_workingPlane);
		WallPanel wallPanel = new WallPanel();
		wallPanel.setProps(wallBuilder);
		addBuilderTool(createNode, 3, wallBuilder, new TwoPointFunc(), ToolName.ADD_THICK_WALL.get(),
				Intl.intl("Cut a wall out of rooms along a line"), wallPanel);
		if (app != null)
		{
			// All feature tools are registered with no toolbar node first, and only then does each
			// add its own toolbar items. buildToolbar maps those items to entries by tool
			// identity, so every entry must already be in d_tools.
			for (ITool<?> tool : app.getComponents(ITool.class))
				addITool(tool);
			for (ITool<?> tool : app.getComponents(ITool.class))
				tool.addToolbarItem(toolRoot);
		}

		GroupedSequence manipNode = toolRoot.add("manip", 30, null);
		// The three transform tools share the model manager and the preview manager.
		TranslateManip move = new TranslateManip(this, d_dispMgr, d_xformDispMgr);
		addManipTool(manipNode, move, new TranslatePanel(md), new MoveFunc(), ToolName.MOVE);
		RotateManip rotate = new RotateManip(this, d_dispMgr, d_xformDispMgr);
		addManipTool(manipNode, rotate, new RotatePanel(md), new RotateFunc(), ToolName.ROTATE);
		MirrorManip mirror = new MirrorManip(this, d_dispMgr, d_xformDispMgr);
		addManipTool(manipNode, mirror, new MirrorPanel(md), new MirrorFunc(), ToolName.MIRROR);

		// Runs after every tool is registered, because findEntry sees only entries already in
		// d_tools; an unregistered tool gets no button.
		buildToolbar(toolRoot);

		// Layout: toolbar and ribbon above the surface, status line below.
		d_toolbar.setFloatable(false);
		JPanel north = new JPanel(new BorderLayout());
		north.add(d_toolbar, BorderLayout.NORTH);
		JScrollPane ribbonSP = new JScrollPane(d_ribbonHolder, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)
		{
			private static final long serialVersionUID = 1L;

			// Room for the scroll bar, so it never hides the lowest row of the ribbon.
			@Override
			public java.awt.Dimension getPreferredSize()
			{
				java.awt.Dimension d = super.getPreferredSize();
				d.height += getHorizontalScrollBar().getPreferredSize().height;
				return d;
			}
		};
		ribbonSP.setBorder(null);
		north.add(ribbonSP, BorderLayout.CENTER);
		d_mainPanel.setName("ModelView.mainPanel");
		d_mainPanel.add(north, BorderLayout.NORTH);
		d_mainPanel.add(d_surface, BorderLayout.CENTER);
		// Results over time: the player of the results animators, shown while results are loaded.
		d_timeSlider.setName("ModelView.timeSlider");
		// Each slider change, including those from playStep, shows the results at the new
		// whole-second value.
		d_timeSlider.addChangeListener(e -> animate(d_timeSlider.getValue()));
		d_playBtn.setFocusable(false);
		d_playBtn.addActionListener(e -> play(d_playBtn.isSelected()));
		d_player.add(d_playBtn, BorderLayout.WEST);
		d_player.add(d_timeSlider, BorderLayout.CENTER);
		d_player.add(d_timeLabel, BorderLayout.EAST);
		// Hidden until updatePlayer finds a time range.
		d_player.setVisible(false);
		JPanel south = new JPanel(new BorderLayout());
		south.add(d_player, BorderLayout.NORTH);
		south.add(d_status, BorderLayout.SOUTH);
		d_mainPanel.add(south, BorderLayout.SOUTH);
		d_mainPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ModelView.cancel");
		d_mainPanel.getActionMap().put("ModelView.cancel", new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Escape cancels whatever the active tool has in progress; the view is repainted
				// even if nothing was cancelled.
				if (d_current != null)
					d_current.tool.cancel();
				repaint();
			}
		});

		// Built after the tools, since the menu reuses the camera actions and the navigation
		// tools' actions.
		d_menu = createMenu(sceneItems);

		md.getEvents().addObserver(this);
		// The cameras are fitted before setCamera so the first view already frames the model;
		// setCamera also sets the 2D or 3D display mode.
		resetCameras();
		setCamera(PERSPECTIVE);
		setTool(d_selectTool);
		updateEnabledTools();
	}

	// ------------------------------------------------------------------------------------------
	// Members the program uses

	public EvdatorData getData()
	{
		return d_md;
	}

	public MerlinColors getColors()
	{
		return d_colors;
	}

	/** The pane to show: tools, ribbon, surface and status line. */
	public Component getMainPanel()
	{
		return d_mainPanel;
	}

	/** The component the view is drawn in. */
	public Component getRenderComp()
	{
		return d_surface;
	}

	public View getView()
	{
		return d_view;
	}

	/** The camera of a view: 0 top, 1 front, 2 left, 3 perspective. */
	public Camera getCamera(int index)
	{
		// An index outside 0..3 throws ArrayIndexOutOfBoundsException.
		return d_cameras[index];
	}

	private Camera getCamera()
	{
		return d_view.getCamera();
	}

	public ModelScene getMainScene()
	{
		return d_mainScene;
	}

	/** The scene of the previews of the tools. */
	public ModelScene getToolScene()
	{
		return d_toolScene;
	}

	public MerlinDispProps getDisplayProps()
	{
		return d_dispProps;
	}

	public GlobalDisplayMgr getDisplayManager()
	{
		return d_dispMgr;
	}

	public HandleMgr getHandleMgr()
	{
		return d_handleMgr;
	}

	/** The length unit of the geometry, then the length unit shown. */
	public Unit<?>[] getLengthUnits()
	{
		return new Unit<?>[] { Geometry.LENGTH_UNIT, d_md.getUnitSystem().getLength() };
	}

	public void repaint()
	{
		d_surface.repaint();
	}

	/** Whether objects of type c show in the view. */
	public boolean isVisible(Class<?> c)
	{
		for (Class<?> hidden : d_hiddenTypes)
		{
			// isAssignableFrom means that hiding a supertype also hides every subclass of it.
			if (hidden.isAssignableFrom(c))
				return false;
		}
		return true;
	}

	/** Shows or hides every object of a type; model objects are hidden through the model's filter. */
	public void setVisible(Class<?> type, boolean visible)
	{
		// Set add and remove report whether anything changed, so repeating a call with the same
		// state leaves the model filter alone. Example: hiding a type twice filters it only once.
		boolean changed = visible ? d_hiddenTypes.remove(type) : d_hiddenTypes.add(type);
		if (changed && IMerlinObj.class.isAssignableFrom(type))
			d_md.displayFilter.setFiltered(type, !visible);
		// The handle scene follows the filter state of the handle type on every call, not only
		// when that type changes.
		d_handleScene.setVisible(isVisible(HandleMgr.FILTER_TYPE));
		repaint();
	}

	/** Where picks fall when nothing else is hit: the working plane, on the sketch grid in 2D views with guides. */
	public ISnapConstraint getWorkingPlaneConstraint()
	{
		double z = d_workingPlane.getZLoc().get(Geometry.LENGTH_UNIT);
		// Grid snapping applies only in the top view with guides on; the front and left views, and
		// the 3D view, snap to the plane.
		if (d_showGuides && getCamera() instanceof OrthoCamera && getCamera() == d_cameras[TOP])
			return new GridSnapper(z, d_md.viewProps.get(ViewProps.SKETCH_GRID_SPACING).get(Geometry.LENGTH_UNIT));
		// Normal (0,0,1) with offset -z is the horizontal plane at height z.
		return new PlanarConstraint(new Plane3d(0, 0, 1, -z));
	}

	/** The View menu. */
	public GroupedSequence getMainMenu()
	{
		return d_menu;
	}

	/** Keeps the display settings in the preferences. */
	public void savePreferences()
	{
		d_dispProps.save();
		MerlinPrefs.set(MerlinPrefs.ShowGuidesProp, d_showGuides);
	}

	/** Warns that Intel graphics draw the view poorly, when the view is drawn by them. */
	public void showIntelWarning()
	{
		IRenderSurface.OpenGLInfo info = d_surface.getOpenGLInfo();
		// The vendor string is compared in lower case, and a null info or null vendor shows no
		// warning.
		if (info != null && info.vendor != null && info.vendor.toLowerCase().contains("intel"))
		{
			JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(d_mainPanel),
					Intl.intl("The 3D view is drawn by Intel graphics, which may show it incorrectly.\nUpdating the graphics driver may help."),
					Intl.intl("Intel Graphics"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Hands the points the user picks to listener, until {@link #stopChoosingPoints()}. */
	public void startChoosingPoints(IPointPickListener listener)
	{
		// The pick entry is not added to d_tools, so it gets no toolbar button and
		// updateEnabledTools never disables it.
		ToolEntry pick = new ToolEntry(new PickTool(listener), Intl.intl("Pick a Point"), null, null, null, null, null);
		// If picking is already under way, the saved tool stays the one from before the first
		// pick, so stopping returns there and not to an older pick tool.
		ToolEntry before = d_current != null && d_current.tool instanceof PickTool ? d_beforePick : d_current;
		setTool(pick);
		// Set after setTool, which does not touch d_beforePick.
		d_beforePick = before;
	}

	public void stopChoosingPoints()
	{
		if (d_current != null && d_current.tool instanceof PickTool pick)
		{
			// The listener hears that picking stopped before the tool is switched back; with no
			// saved tool, the select tool is used.
			pick.listener.stopPicking();
			setTool(d_beforePick != null ? d_beforePick : d_selectTool);
		}
		// Cleared even when no pick tool was active, so a stale saved tool cannot be restored
		// later.
		d_beforePick = null;
	}

	// ------------------------------------------------------------------------------------------
	// Events

	@Override
	public void update(Events events)
	{
		// The flags collect changes across every channel of the batch, so each kind of work below
		// runs at most once per batch.
		boolean reset = false, selection = false, animation = false;
		for (EventChannel<?> channel : events.getChannels())
		{
			reset |= channel.containsChange(EVT_RESET_CAMERAS) || channel.containsChange(EvdatorData.MODEL_RESET)
					|| channel.containsChange(EvdatorData.MODEL_LOADED);
			selection |= channel.containsChange(EvdatorData.SELECTION_CHANGED);
			animation |= channel.containsChange(IFeatureAnimator.ANIMATION_CHANGED);
		}
		if (animation || reset)
			SwingUtilities.invokeLater(this::updatePlayer);
		if (reset)
		{
			// A new model starts with nothing filtered; the view's hidden types apply to it too.
			for (Class<?> type : d_hiddenTypes)
			{
				if (IMerlinObj.class.isAssignableFrom(type))
					d_md.displayFilter.setFiltered(type, true);
			}
			resetCameras();
		}
		// An active transform tool gets the new selection, filtered by TransformAction to the
		// objects it can move.
		if (selection && d_current != null && d_current.tool instanceof ManipTool manip)
			manip.manip.setSelection(TransformAction.getValidObjs(d_md));
		updateEnabledTools();
		updateHandles();
		d_status.updateModelInfoMessage(d_md, d_current != null ? d_current.tool : null);
		repaint();
	}

	// ------------------------------------------------------------------------------------------
	// Results over time

	/** Takes the union of the animators' time ranges again; the player shows while there is one. */
	private void updatePlayer()
	{
		// Starting from +infinity and -infinity, no animators leave start > end, which hides the
		// player below.
		double start = Double.POSITIVE_INFINITY, end = Double.NEGATIVE_INFINITY;
		EvdatorApp app = EvdatorApp.getApp();
		if (app != null)
		{
			for (IFeatureAnimator animator : app.getComponents(IFeatureAnimator.class))
			{
				Pair<Double, Double> range = animator.getTimeRange();
				// The range is the union of all ranges. Example: (0, 100) and (50, 300) give 0 to
				// 300.
				start = Math.min(start, range.v1);
				end = Math.max(end, range.v2);
			}
		}
		if (start > end)
		{
			// Unselecting the button does not fire its action listener, so play(false) is called
			// to stop the timer.
			d_playBtn.setSelected(false);
			play(false);
			d_player.setVisible(false);
			return;
		}
		// The slider holds whole numbers; floor and ceil make it cover fractional ends. Example:
		// 0.5 to 99.2 becomes 0 to 100.
		d_timeSlider.setMinimum((int) Math.floor(start));
		d_timeSlider.setMaximum((int) Math.ceil(end));
		d_player.setVisible(true);
		// JSlider keeps its value inside the new bounds, so the time shown here always lies in the
		// range.
		animate(d_timeSlider.getValue());
	}

	/** Shows the results at a time: each animator takes it, then the view is drawn again. */
	private void animate(double time)
	{
		d_animSession.set(IAnimSession.TIME, time);
		d_timeLabel.setText(guiUtil.format(new UnitDouble(time, SI.SECOND)));
		EvdatorApp app = EvdatorApp.getApp();
		// Animators are updated only while the player is visible, that is, while some animator has
		// a range.
		if (app != null && d_player.isVisible())
			keepModified(() -> app.getComponents(IAnimator.class).forEach(animator -> animator.update(d_animSession)));
		repaint();
	}

	/**
	 * Runs a change of what is shown, not of what is saved: the explicit MODIFIED_CHANGED in the
	 * same batch keeps the model's modified flag as it was.
	 */
	private void keepModified(Runnable showChange)
	{
		d_md.pauseUpdates();
		showChange.run();
		d_md.getEvents().changed(d_md, EvdatorData.MODIFIED_CHANGED);
		d_md.resumeUpdates();
	}

	/** The rooms drop their cached display props, taken from the display settings, and every display is drawn again. */
	private void displaySettingsChanged()
	{
		// Every room found under the floors is told that its display props changed, inside the
		// unmodified batch.
		keepModified(() -> d_md.floors.getDeepMembers(SchematicRoom.class).forEach(SchematicRoom::colorPropsChanged));
		d_dispMgr.updateAll();
		repaint();
	}

	private void play(boolean play)
	{
		// Pressing play at the end restarts from the beginning instead of stopping at once.
		if (play && d_timeSlider.getValue() == d_timeSlider.getMaximum())
			d_timeSlider.setValue(d_timeSlider.getMinimum());
		if (play)
			d_playTimer.start();
		else
			d_playTimer.stop();
		d_playBtn.setText(play ? Intl.intl("Pause") : Intl.intl("Play"));
	}

	/** A step of play: a fiftieth of the time range, stopping at its end. */
	private void playStep()
	{
		// Integer division, at least 1. Example: a range of 0 to 300 steps by 6, and 0 to 20
		// (20/50 = 0) steps by 1.
		int step = Math.max(1, (d_timeSlider.getMaximum() - d_timeSlider.getMinimum()) / 50);
		// The value is capped at the maximum, and reaching it stops play below.
		d_timeSlider.setValue(Math.min(d_timeSlider.getMaximum(), d_timeSlider.getValue() + step));
		if (d_timeSlider.getValue() == d_timeSlider.getMaximum())
		{
			d_playBtn.setSelected(false);
			play(false);
		}
	}

	private void updateEnabledTools()
	{
		for (ToolEntry entry : d_tools)
		{
			if (entry.tool instanceof IConditionallyEnabledTool ct)
				entry.action.setEnabled(ct.isEnabled(d_md));
		}
		// If the active tool has just been disabled, the view falls back to the select tool.
		if (d_current != null && !d_current.action.isEnabled())
			setTool(d_selectTool);
	}

	private void updateStatus()
	{
		if (d_current != null)
			d_status.setMessage(d_current.tool.getStatusMessage());
	}

	private void showError(String msg)
	{
		JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(d_mainPanel), msg, Intl.intl("Error"),
				JOptionPane.ERROR_MESSAGE);
	}

	// ------------------------------------------------------------------------------------------
	// Display managers and scenes

	private void addScene(GlobalDisplayMgr.SceneInfo info)
	{
		// The scene options are set before the scene joins the view.
		if (info.props != null)
			info.props.getProps().forEach(info.scene::setOption);
		d_view.addScene(info.scene);
	}

	private void addManagers(GlobalDisplayMgr mgr, ModelScene main, ModelScene imported, List<ISceneItem> sceneItems)
	{
		// Only the model's manager gives its floor manager the import scene; the preview's gets
		// none.
		mgr.addManager(new FloorDispMgr(d_md, mgr == d_dispMgr ? List.of(imported) : List.of()));
		// Rooms and cameras draw in the main scene, and imported geometry and images in the
		// imported one. For the preview manager both are the transform scene.
		mgr.addManager(new GeomDispMgr<>(d_md, this, SchematicRoom.class, new DefSceneProvider<>(main)));
		mgr.addManager(new GeomDispMgr<>(d_md, this, evdator.data.camera.Camera.class, new DefSceneProvider<>(main)));
		mgr.addManager(new GeomDispMgr<>(d_md, this, ImportedGeom.class, new DefSceneProvider<>(imported)));
		mgr.addManager(new RasterImageDispMgr(d_md, this, new DefSceneProvider<RasterImage>(imported)));
		for (ISceneItem item : sceneItems)
		{
			// Each call asks every scene item for a new manager, so the two managers never share
			// one.
			Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> pair = item.createDisplayManager(this, d_md);
			addScene(pair.v1);
			mgr.scenes.add(pair.v1);
			mgr.addManager(pair.v2);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Cameras

	/** Switches to the view of a camera, by the index {@link #getCamera(int)} takes. */
	public void setCamera(int index)
	{
		Camera cam = d_cameras[index];
		d_view.setCamera(cam);
		// Orthographic cameras switch the display props to their 2D settings.
		d_dispProps.set2d(cam instanceof OrthoCamera);
		// The display settings change with the mode, so the rooms are recoloured and every display
		// is redrawn.
		displaySettingsChanged();
		// The check box items are synced to the settings of the mode just chosen.
		for (Runnable r : d_menuUpdaters)
			r.run();
	}

	/** The bounds of the geometry of the model, or a 10 m box when there is none. */
	private AABox getModelBounds()
	{
		AABox bounds = new AABox();
		for (IMerlinGeomSrc src : MerlinUtil.flatten(d_md.getChildren(), IMerlinGeomSrc.class))
		{
			// Camera objects are skipped, so they do not widen the box the cameras are fitted to.
			if (src instanceof evdator.data.camera.Camera)
				continue;
			AABox b = src.getBounds();
			// Null, invalid or infinite boxes are left out of the union.
			if (b != null && b.isValid() && !b.isInfinite())
				bounds.add(b);
		}
		if (!bounds.isValid())
			bounds = new AABox(new Point3d(0, 0, 0), new Point3d(10, 10, 3));
		return bounds;
	}

	/** Fits every camera to the model: the plan from above, the front and left sides, and a view from the front left above. */
	public void resetCameras()
	{
		AABox bounds = getModelBounds();
		Point3d c = new Point3d(bounds.getMin());
		c.add(bounds.getMax());
		c.scale(0.5);
		// Half the box diagonal, at least 1. Example: the default 10 by 10 by 3 box has a diagonal
		// of √209 ≈ 14.46, so r ≈ 7.23.
		double r = Math.max(bounds.getMin().distance(bounds.getMax()) / 2, 1.0);
		// The distance at which 1.2 r subtends half of a 65° angle: d = 1.2 r / tan 32.5° ≈ 1.884
		// r, so r ≈ 7.23 gives d ≈ 13.6.
		double d = 1.2 * r / Math.tan(Math.toRadians(65) / 2);
		setCam(TOP, new Point3d(c.x, c.y, c.z + d), c, new Vector3d(0, 1, 0));
		setCam(FRONT, new Point3d(c.x, c.y - d, c.z), c, new Vector3d(0, 0, 1));
		setCam(LEFT, new Point3d(c.x - d, c.y, c.z), c, new Vector3d(0, 0, 1));
		// s = d/√3 puts the 3D eye at distance d along the (-1, -1, 1) diagonal, since √(3s²) = d.
		double s = d / Math.sqrt(3);
		setCam(PERSPECTIVE, new Point3d(c.x - s, c.y - s, c.z + s), c, new Vector3d(0, 0, 1));
		repaint();
	}

	private void setCam(int index, Point3d loc, Point3d ref, Vector3d up)
	{
		Camera cam = d_cameras[index];
		cam.set(loc, ref, up);
		// The zoom is reset to 1 and centred, undoing any zoom-box or wheel zoom.
		cam.setZoom(1.0, new Point2d());
	}

	/** Switches to one of the views. */
	private class CameraAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		private final int d_index;

		CameraAction(ToolName name)
		{
			super(name.get());
			putValue(SHORT_DESCRIPTION, String.format(Intl.intl("%s View"), name.get()));
			// PERSPECTIVE_VIEW, and any other name, maps to the perspective camera.
			d_index = switch (name)
			{
				case TOP_VIEW -> TOP;
				case FRONT_VIEW -> FRONT;
				case LEFT_VIEW -> LEFT;
				default -> PERSPECTIVE;
			};
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			setCamera(d_index);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Tools

	/** A tool with how it shows in the toolbar and what comes with it while active. */
	private class ToolEntry
	{
		final CursorTool tool;
		final Component panel;
		final Runnable onActivate, onDeactivate;
		final AbstractAction action;

		ToolEntry(CursorTool tool, String name, String tooltip, Icon icon, Component panel, Runnable onActivate,
				Runnable onDeactivate)
		{
			this.tool = tool;
			this.panel = panel;
			this.onActivate = onActivate;
			this.onDeactivate = onDeactivate;
			action = new AbstractAction(name, icon)
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					setTool(ToolEntry.this);
				}
			};
			// A null tooltip falls back to the name.
			action.putValue(Action.SHORT_DESCRIPTION, tooltip != null ? tooltip : name);
		}
	}

	private ToolEntry addTool(GroupedSequence node, int seq, CursorTool tool, String name, String tooltip, Component panel)
	{
		return addTool(node, seq, new ToolEntry(tool, name, tooltip, null, panel, null, null));
	}

	private ToolEntry addTool(GroupedSequence node, int seq, ToolEntry entry)
	{
		d_tools.add(entry);
		// With a null node the entry is registered but gets no toolbar place from this call;
		// feature tools add their own items.
		if (node != null)
			node.add(seq, entry.tool);
		return entry;
	}

	private ToolEntry findEntry(Object tool)
	{
		for (ToolEntry entry : d_tools)
		{
			// Matched by identity; the first entry with this tool wins.
			if (entry.tool == tool)
				return entry;
		}
		return null;
	}

	private <B extends PlanarGeomBuilder> void addBuilderTool(GroupedSequence node, int seq, B builder,
			AToolFunction<? extends CursorTool> func, String name, String tooltip, Component panel)
	{
		EvdatorTool<B> tool = new EvdatorTool<>(this, func);
		tool.setProps(builder);
		PlanarGeomBuilderDisplay display = new PlanarGeomBuilderDisplay(this);
		display.setProps(builder);
		List<IDisplayable> objs = Arrays.asList(display.getDisplay().getDisplayObjs());
		// Activating adds the builder's preview to the tool scene. Deactivating cancels the
		// builder before removing the preview, so a half-drawn shape does not survive a change of
		// tool.
		addTool(node, seq, new ToolEntry(tool, name, tooltip, null, panel, () -> d_toolScene.addObjects(objs), () -> {
			builder.cancel();
			d_toolScene.removeObjects(objs);
		}));
	}

	private RoomGeomBuilder roomBuilder(RoomGeomBuilder.BooleanOp op)
	{
		return new RoomGeomBuilder(op, this::showError);
	}

	/** A tool a feature offers: its builder drives its tool, panel and preview. */
	private <T extends MerlinProps> void addITool(ITool<T> itool)
	{
		// init runs before any getter, because the builder, tool, panel and display may be set up
		// by it.
		itool.init(this);
		T builder = itool.getBuilder();
		itool.getTool().setProps(builder);
		itool.getPanel().setProps(builder);
		itool.getDisplay().setProps(builder);
		List<IDisplayable> objs = Arrays.asList(itool.getDisplay().getDisplay().getDisplayObjs());
		// A feature tool's preview goes into the feature's own scene, and deactivating it only
		// removes the preview; it cancels nothing.
		addTool(null, 0, new ToolEntry(itool.getTool(), itool.getName(), itool.getTooltip(), itool.getIcon(),
				itool.getPanel(), () -> itool.getScene().addObjects(objs), () -> itool.getScene().removeObjects(objs)));
	}

	private <M extends ATransformManip> void addManipTool(GroupedSequence node, M manip, APropEditPanel<M> panel,
			AToolFunction<ManipTool> func, ToolName name)
	{
		panel.setProps(manip);
		addTool(node, 0, new ToolEntry(new ManipTool(manip, func), name.get(), name.get(), null, panel, null, null));
	}

	private void buildToolbar(GroupedSequence root)
	{
		boolean[] first = { true };
		for (GroupedSequence group : root.getChildNodes())
		{
			// Empty groups are skipped, so separators appear only between groups that have items.
			if (group.getChildNodes().isEmpty())
				continue;
			if (!first[0])
				d_toolbar.addSeparator();
			first[0] = false;
			group.traverse(t -> {
				Object data = t.current.data;
				// Plain actions, such as the camera actions, become ordinary buttons; other data
				// is matched to a tool entry, and data with no entry adds nothing.
				if (data instanceof Action action)
				{
					d_toolbar.add(action).setFocusable(false);
				}
				else if (data != null)
				{
					ToolEntry entry = findEntry(data);
					if (entry == null)
						return;
					JToggleButton btn = new JToggleButton(entry.action);
					btn.setFocusable(false);
					if (entry.action.getValue(Action.SMALL_ICON) != null)
						btn.setHideActionText(true);
					// The button group keeps a single tool button selected.
					d_toolButtons.add(btn);
					d_toolbar.add(btn);
				}
			});
		}
	}

	/** Makes entry the active tool, with its panel in the ribbon. */
	private void setTool(ToolEntry entry)
	{
		// Choosing the active tool again does nothing, so its activate hook never runs twice.
		if (entry == d_current)
			return;
		if (d_current != null)
		{
			// The old tool and its hook finish before the new one starts. Example: one builder's
			// preview is removed before the next one's is added.
			d_current.tool.deactivate();
			if (d_current.onDeactivate != null)
				d_current.onDeactivate.run();
		}
		d_current = entry;
		if (entry.onActivate != null)
			entry.onActivate.run();
		// The surface gets the tool before the tool activates.
		d_surface.setTool(entry.tool);
		entry.tool.activate();
		// The pick tool has no button, so while it is active the group's earlier selection stays
		// as it was.
		for (java.util.Enumeration<javax.swing.AbstractButton> e = d_toolButtons.getElements(); e.hasMoreElements();)
		{
			javax.swing.AbstractButton btn = e.nextElement();
			if (btn.getAction() == entry.action)
				btn.setSelected(true);
		}
		updateHandles();
		showRibbon();
		updateStatus();
		repaint();
	}

	/** The ribbon of a handle drag in progress, else of the active tool, else of the selection. */
	private void showRibbon()
	{
		// Precedence: a handle drag in progress, then the active tool's panel, then the selection
		// ribbon.
		Component panel = d_handleMgr.isModifying() ? d_handlePanel : d_current.panel != null ? d_current.panel : d_selRibbon;
		// If the holder already shows that panel, the layout is left untouched.
		if (d_ribbonHolder.getComponentCount() == 1 && d_ribbonHolder.getComponent(0) == panel)
			return;
		d_ribbonHolder.removeAll();
		// WEST keeps the panel at its preferred width instead of stretching it over the ribbon.
		d_ribbonHolder.add(panel, BorderLayout.WEST);
		d_ribbonHolder.revalidate();
		d_ribbonHolder.repaint();
	}

	// ------------------------------------------------------------------------------------------
	// Handles

	private static final IPrimProps HANDLE_PROPS = new IPrimProps.Vertex(Color.CYAN, 7);

	/** The handles of the one selected object, while the select tool is active; shown in the handle scene. */
	private void updateHandles()
	{
		IMerlinGeomSrc source = null;
		List<IHandle> handles = new ArrayList<>();
		// Handles exist only while the select tool is active; any other tool gets an empty list,
		// which clears them.
		if (d_current == d_selectTool)
		{
			// The selection and the geometry are read under the model's read lock.
			try (EvdatorData.ReadLock lock = d_md.lockRead())
			{
				Set<IMerlinObj> sel = d_md.selection.getSelected(IMerlinObj.class);
				// Exactly one selected object, which must be a geometry source with geometry; any
				// other selection shows no handles.
				if (sel.size() == 1 && sel.iterator().next() instanceof IMerlinGeomSrc src && src.getGeom() != null)
				{
					source = src;
					src.getGeom().generateManipHandles(handles::add);
				}
			}
		}
		d_handleMgr.setHandles(source, handles);
		// The old handle displays are removed before the new ones are added, so nothing is drawn
		// twice.
		d_handleScene.removeObjects(d_handleDisps);
		d_handleDisps.clear();
		for (IHandle handle : handles)
			d_handleDisps.add(new GeomDisplay(d_dispProps, new HandleSrc(handle)));
		d_handleScene.addObjects(d_handleDisps);
	}

	private void handleStateChanged()
	{
		d_handlePanel.update();
		showRibbon();
		repaint();
	}

	/** Applies a handle's result to its object: one undoable step; a room cuts itself out of the rooms it now overlaps. */
	private void commitHandle(Object source, Object result)
	{
		// Anything other than a geometry source that is also a model object, with a geometry node
		// as the result, is ignored.
		if (!(source instanceof IMerlinGeomSrc src) || !(source instanceof IMerlinObj obj) || !(result instanceof IGeomNode geom))
			return;
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					Undo.begin(Intl.intl("Edit Geometry"));
					// The undo entry records the object before its geometry changes, so undo
					// restores the old shape.
					Undo.insertUndoEntry_restore(md, obj);
					src.setGeom(geom);
					List<SchematicRoom> toClean = new ArrayList<>();
					if (src instanceof SchematicRoom room)
						SubtractAction.subtract(app, md, 0, toClean::add, List.of(room));
					md.updateTopology();
					SchematicRoom.cleanup(md, toClean);
					Undo.end(md);
				}
			}
		};
		// Runs without a wait cursor, as selection does.
		UIHook.run(d_surface, "ModelView.commitHandle", op, UIHook.NO_WAIT_CURSOR);
	}

	/** A handle as the view shows and picks it: its geometry, hits reported on the handle. */
	private static class HandleSrc implements IDisplayableGeomSrc, IPickable
	{
		final IHandle handle;

		HandleSrc(IHandle handle)
		{
			this.handle = handle;
		}

		@Override
		public DisplayGeom getDisplayGeom(IDisplayProps props)
		{
			IGeomNode geom = handle.getGeom();
			// A handle with no geometry draws nothing.
			return geom == null ? DisplayGeom.EMPTY : new DisplayGeom(geom, HANDLE_PROPS);
		}

		@Override
		public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress)
		{
			return getDisplayGeom(dispProps);
		}

		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
				double maxDist, thunderheadeng.geometry.search.ITest<AABox> tester, IDisplayProps dispProps)
		{
			// Hits are reported on the handle itself, which is how SelectFunc recognises a handle
			// under the cursor.
			PickUtil.pickPoints(handle, getPickGeom(dispProps, isects::validate), isects, filter, rayBegin, rayDirN, maxDist);
		}

		@Override
		public AABox getBounds()
		{
			IGeomNode geom = handle.getGeom();
			// A handle with no geometry has no bounds.
			return geom == null ? null : geom.getBoundingBox(new AABox());
		}

		@Override
		public boolean isVisible()
		{
			// Always true; whether handles show depends on the handle scene's visibility, set in
			// setVisible.
			return true;
		}
	}

	/** The point under the cursor on what the tool snaps to, or on the working plane. */
	private static Point3d getPickLoc(CursorTool tool)
	{
		Point3d p = tool.getP1().getFinalSnapLocation();
		// With no snap, the reference snap is used; it may also be null, and callers return early
		// then.
		return p != null ? p : tool.getP1().referenceSnap;
	}

	/** Makes objs the selection, or with toggle adds or removes each of them; an undoable step. */
	private void select(Component c, Collection<?> objs, boolean toggle)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					Undo.begin(Intl.intl("Select"));
					Undo.insertUndoEntry_restoreSelection(md);
					// A plain select replaces the selection; a toggle flips each object, so one
					// already selected becomes unselected.
					if (!toggle)
						md.selection.set(objs);
					else
					{
						for (Object obj : objs)
						{
							if (md.selection.isSelected(obj))
								md.selection.deselect(obj);
							else
								md.selection.select(obj);
						}
					}
					Undo.end(md);
				}
			}
		};
		UIHook.run(c, "ModelView.select", op, UIHook.NO_WAIT_CURSOR);
	}

	/** A navigation tool: picks with no snapping of its own. */
	private class NavTool extends AEvdatorTool
	{
		NavTool(AToolFunction<NavTool> func)
		{
			super(ModelView.this, func);
		}
	}

	/** A drag of the mouse, as movements since the last event. */
	private abstract class DragFunc extends AToolFunction<NavTool>
	{
		private java.awt.Point d_last;

		@Override
		public void mousePressed(NavTool tool, MouseEvent e)
		{
			d_last = e.getPoint();
		}

		@Override
		public void mouseDragged(NavTool tool, MouseEvent e)
		{
			// A drag with no recorded press starts at the current point, so its first step moves
			// nothing.
			if (d_last == null)
				d_last = e.getPoint();
			// The offset since the last event, not since the press, so the subclasses apply small
			// steps.
			dragged(e.getX() - d_last.x, e.getY() - d_last.y);
			d_last = e.getPoint();
			repaint();
		}

		@Override
		public void mouseReleased(NavTool tool, MouseEvent e)
		{
			d_last = null;
		}

		protected abstract void dragged(int dx, int dy);
	}

	private class OrbitFunc extends DragFunc
	{
		@Override
		protected void dragged(int dx, int dy)
		{
			// Orbiting leaves the plan and side views for the 3D one, from where they looked.
			if (getCamera() != d_cameras[PERSPECTIVE])
			{
				Camera from = getCamera();
				// The 3D camera takes the orthographic camera's location, reference and up, so the
				// turn starts from the same view.
				d_cameras[PERSPECTIVE].set(from.getLocation(), from.getReference(), from.getUp());
				setCamera(PERSPECTIVE);
			}
			// Each pixel of drag is scaled by 0.01; the signs are inverted for the camera's orbit.
			getCamera().orbit(-dx * 0.01, -dy * 0.01);
		}
	}

	private class PanFunc extends DragFunc
	{
		@Override
		protected void dragged(int dx, int dy)
		{
			// The size of a pixel at the reference point converts the drag into model units, so
			// the view follows the cursor. dy is not negated, because screen y grows downward.
			double px = d_view.getPixelSize(getCamera().getReference());
			getCamera().pan(-dx * px, dy * px);
		}
	}

	private class ZoomFunc extends DragFunc
	{
		@Override
		protected void dragged(int dx, int dy)
		{
			// Dragging up (dy < 0) gives a factor above 1. Example: 100 pixels up gives 1.01^100 ≈
			// 2.70.
			getCamera().zoom(Math.pow(1.01, -dy));
		}
	}

	/** Zooms the view so the box dragged fills it. */
	private class ZoomBoxFunc extends AToolFunction<NavTool>
	{
		private java.awt.Point d_start;

		@Override
		public void mousePressed(NavTool tool, MouseEvent e)
		{
			d_start = e.getPoint();
		}

		@Override
		public void mouseReleased(NavTool tool, MouseEvent e)
		{
			// Only a drag beyond the tolerance zooms; a plain click does nothing.
			if (d_start == null || !tool.dragAboveTolerance(0))
				return;
			double w = Math.max(1, d_surface.getWidth()), h = Math.max(1, d_surface.getHeight());
			// Screen pixels map to -1..1 across the view, with y flipped. Example: on an
			// 800-pixel-wide surface, x = 200 gives 200/800·2 - 1 = -0.5.
			double x0 = d_start.x / w * 2 - 1, x1 = e.getX() / w * 2 - 1;
			double y0 = 1 - d_start.y / h * 2, y1 = 1 - e.getY() / h * 2;
			Camera cam = getCamera();
			double zoom = cam.getZoom();
			Point2d loc = cam.getZoomLoc();
			// The box centre in the unzoomed view becomes the centre; its larger side fills the view.
			Point2d centre = new Point2d((x0 + x1) / 2 / zoom + loc.x, (y0 + y1) / 2 / zoom + loc.y);
			// The larger side of the box fills the view. Example: a box 0.5 wide and 0.3 high
			// gives 2/0.5 = 4, so the zoom is multiplied by 4.
			double scale = 2 / Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
			cam.setZoom(zoom * scale, centre);
			d_start = null;
			repaint();
		}
	}

	/**
	 * Selects what is clicked (with Ctrl or Shift, adds or removes it), or all objects in a box
	 * dragged; a right click shows the context menu, a double click runs the default action. A
	 * handle of the selection is dragged; the drag then waits for Commit or Cancel in the ribbon.
	 */
	private class SelectFunc extends AToolFunction<NavTool>
	{
		private java.awt.Point d_start;
		private IHandle d_dragHandle;
		private final IIsectFilter d_handleFilter = new IIsectFilter()
		{
			@Override
			public boolean acceptObject(Object obj)
			{
				// Only handles pass this filter, so the second snapping pass finds handles first.
				return obj instanceof IHandle;
			}
		};

		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(NavTool tool)
		{
			// During a drag, the dragged handle's own filter decides what it snaps to.
			if (d_dragHandle != null)
				return d_dragHandle.getPickFilter();
			// With no handles shown, the tool's default snapping applies.
			return d_handleMgr.getCurrentHandles().isEmpty() ? null : new Pair<>(SnapMode.FILTERED_TWO_PASS, d_handleFilter);
		}

		@Override
		public ISnapConstraint getSnapConstraint(NavTool tool)
		{
			// The handle manager's constraint applies only while a handle is being dragged.
			return d_dragHandle != null ? d_handleMgr.getManipConstraint() : null;
		}

		@Override
		public void mousePressed(NavTool tool, MouseEvent e)
		{
			d_start = e.getPoint();
			// Only a left press can grab a handle; other buttons just record where they pressed.
			if (!SwingUtilities.isLeftMouseButton(e))
				return;
			for (IsectInfo isect : tool.getP1().snaps)
			{
				// The first current handle under the cursor is grabbed; any unfinished handle edit
				// is ended without commit first.
				if (isect.obj instanceof IHandle handle && d_handleMgr.getCurrentHandles().contains(handle))
				{
					d_handleMgr.end(false);
					d_dragHandle = handle;
					d_handleMgr.begin(handle, isect.isectPoint);
					return;
				}
			}
		}

		@Override
		public void mouseDragged(NavTool tool, MouseEvent e)
		{
			IsectInfo snap = tool.getP1().getFinalSnap();
			// Only a handle drag with a snap moves anything.
			if (d_dragHandle == null || snap == null)
				return;
			try
			{
				d_handleMgr.manip(snap, snap.isectPoint);
			}
			catch (ManipException ex)
			{
				// A failed step is logged, and the drag goes on with the next mouse move.
				TeciLogging.logFlowControlException(ex);
			}
			repaint();
		}

		@Override
		public boolean cancel(NavTool tool)
		{
			// Returns false when no handle edit is in progress, leaving the cancel to other
			// handling.
			if (!d_handleMgr.isModifying())
				return false;
			d_handleMgr.end(false);
			return true;
		}

		@Override
		public void mouseReleased(NavTool tool, MouseEvent e)
		{
			if (d_dragHandle != null)
			{
				d_dragHandle = null;
				d_start = null;
				// A drag that changed nothing ends at once; a changed one stays open for Commit or
				// Cancel in the handle panel.
				if (!d_handleMgr.isModified())
					d_handleMgr.end(false);
				return;
			}
			// Either Ctrl or Shift turns the selection into a toggle.
			boolean toggle = (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) != 0;
			List<Object> objs = new ArrayList<>();
			if (SwingUtilities.isLeftMouseButton(e) && d_start != null && tool.dragAboveTolerance(0))
			{
				for (Object obj : PickUtil.pickViewBox(d_view, d_start.x, d_start.y, e.getX(), e.getY(), null))
				{
					// Only model objects in the box are selected; handles and other picks are left
					// out.
					if (obj instanceof IMerlinObj)
						objs.add(obj);
				}
				select(e.getComponent(), objs, toggle);
			}
			else if (!tool.dragAboveTolerance(0))
			{
				// A click selects only the first model object under the cursor.
				for (IsectInfo isect : tool.getP1().snaps)
				{
					if (isect.obj instanceof IMerlinObj)
					{
						objs.add(isect.obj);
						break;
					}
				}
				if (SwingUtilities.isRightMouseButton(e))
				{
					// A right click on an unselected object selects it alone first, so the menu
					// acts on it; on a selected object the selection is kept.
					if (!objs.isEmpty() && !d_md.selection.isSelected(objs.get(0)))
						select(e.getComponent(), objs, false);
					EvdatorApp app = EvdatorApp.getApp();
					if (app != null)
						app.getContextMenu().show(e.getComponent(), e.getX(), e.getY());
				}
				else if (SwingUtilities.isLeftMouseButton(e))
				{
					// A plain click on empty space clears the selection; a toggle click on empty
					// space changes nothing.
					if (!toggle || !objs.isEmpty())
						select(e.getComponent(), objs, toggle);
					// A double click runs the default action only when it hit an object.
					if (e.getClickCount() == 2 && !objs.isEmpty())
						IDefaultAction.runFirst(e.getComponent());
				}
			}
			d_start = null;
		}

		@Override
		public boolean getStatusMessageAllowOverride(CursorTool tool)
		{
			// Allows the tool's status message to be overridden.
			return true;
		}
	}

	/** Draws a polygonal shape by its corners: a click adds one, a double click or a click on the first closes it. */
	private class PolyFunc extends AToolFunction<EvdatorTool<PolyBuilder>>
	{
		/** Pixels within which a click closes the shape on its first corner. */
		private static final double CLOSE_DIST = 6;

		@Override
		public void mouseMoved(EvdatorTool<PolyBuilder> tool, MouseEvent e)
		{
			PolyBuilder b = tool.props();
			Point3d p = getPickLoc(tool);
			if (b == null || p == null)
				return;
			// The test point is cleared on each move and drawn again only once the polygon has
			// begun.
			b.cancelTestPoints();
			if (!b.isReadyToBegin())
				b.addTestPoint(new Point2d(p.x, p.y));
			tool.repaintSurface();
		}

		@Override
		public void mouseReleased(EvdatorTool<PolyBuilder> tool, MouseEvent e)
		{
			PolyBuilder b = tool.props();
			Point3d p = getPickLoc(tool);
			// Drags are ignored, so only clicks place corners.
			if (b == null || p == null || tool.dragAboveTolerance(0))
				return;
			if (SwingUtilities.isRightMouseButton(e))
			{
				// A right click closes the shape if it can, and otherwise drops it.
				if (b.canClosePoly())
					b.closePoly(e.getComponent());
				else
					b.cancel();
			}
			else if (SwingUtilities.isLeftMouseButton(e))
			{
				// A double click, or a click near the first corner, closes the shape when it has
				// enough corners; otherwise the click adds a corner.
				if (b.canClosePoly() && (e.getClickCount() >= 2 || nearFirst(b, e)))
					b.closePoly(e.getComponent());
				else
					b.addPoint(new Point2d(p.x, p.y));
			}
			tool.repaintSurface();
		}

		private boolean nearFirst(PolyBuilder b, MouseEvent e)
		{
			Point2d first = b.getPoints().get(0);
			double z = b.getZLoc().get(Geometry.LENGTH_UNIT);
			// The first corner is projected to the screen at the builder's height, so the distance
			// is measured in pixels.
			Point3d s = d_view.worldToScreen(new Point3d(first.x, first.y, z));
			// Example: a click 4 pixels right and 4 pixels down of the first corner is √32 ≈ 5.66
			// away, within 6, so it closes the shape.
			return Math.hypot(s.x - e.getX(), s.y - e.getY()) <= CLOSE_DIST;
		}

		@Override
		public boolean cancel(EvdatorTool<PolyBuilder> tool)
		{
			// Returns false when there is nothing to cancel.
			if (tool.props() == null || !tool.props().canCancelPoly())
				return false;
			tool.props().cancel();
			return true;
		}
	}

	/** Draws a shape by two points: clicked one after the other, or dragged from one to the other. */
	private class TwoPointFunc extends AToolFunction<EvdatorTool<ATwoPointBuilder>>
	{
		private boolean d_placedOnPress = false;

		private Point2d loc(EvdatorTool<ATwoPointBuilder> tool)
		{
			Point3d p = getPickLoc(tool);
			return p == null ? null : new Point2d(p.x, p.y);
		}

		@Override
		public void mousePressed(EvdatorTool<ATwoPointBuilder> tool, MouseEvent e)
		{
			ATwoPointBuilder b = tool.props();
			Point2d p = loc(tool);
			d_placedOnPress = false;
			// The first point is placed on the press, so a drag can place both points in one
			// gesture.
			if (b != null && p != null && SwingUtilities.isLeftMouseButton(e) && b.isReadyToBegin())
			{
				b.addPoint(p, e.getComponent());
				d_placedOnPress = true;
			}
		}

		@Override
		public void mouseMoved(EvdatorTool<ATwoPointBuilder> tool, MouseEvent e)
		{
			ATwoPointBuilder b = tool.props();
			Point2d p = loc(tool);
			if (b != null && p != null)
				b.setTestPoint(p);
			tool.repaintSurface();
		}

		@Override
		public void mouseDragged(EvdatorTool<ATwoPointBuilder> tool, MouseEvent e)
		{
			mouseMoved(tool, e);
		}

		@Override
		public void mouseReleased(EvdatorTool<ATwoPointBuilder> tool, MouseEvent e)
		{
			ATwoPointBuilder b = tool.props();
			Point2d p = loc(tool);
			if (b == null || p == null)
				return;
			if (SwingUtilities.isRightMouseButton(e))
				b.cancel();
			else if (SwingUtilities.isLeftMouseButton(e) && !b.isReadyToBegin() && (tool.dragAboveTolerance(0) || !d_placedOnPress))
				b.addPoint(p, e.getComponent());
			// Reset on each release, so the next press starts fresh.
			d_placedOnPress = false;
			tool.repaintSurface();
		}

		@Override
		public boolean cancel(EvdatorTool<ATwoPointBuilder> tool)
		{
			// Cancelling before the first point is placed reports that nothing was cancelled.
			if (tool.props() == null || tool.props().isReadyToBegin())
				return false;
			tool.props().cancel();
			return true;
		}
	}

	/** Width and alignment of the thick wall tool. */
	private static class WallPanel extends APropEditPanel<WallSubBuilder>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The width must be strictly above zero.
		 */
		private final MerlinUDF d_width = initValueField(new MerlinUDF(UnitSystem.SHORT_LENGTH,
				thunderheadeng.util.DoubleVR.above(0, false)));
		private final javax.swing.JComboBox<String> d_align = initComboBox(new javax.swing.JComboBox<>(
				new String[] { Intl.intl("Left"), Intl.intl("Center"), Intl.intl("Right") }));

		WallPanel()
		{
			super(WallSubBuilder.WIDTH, WallSubBuilder.ALIGN);
			GridBagHelper gb = new GridBagHelper(this, false);
			gb.rowSpace = 1;
			gb.addRow(Intl.intl("Wall Width:"), d_width);
			gb.addRow(Intl.intl("Alignment:"), d_align);
			gb.finalizeRows();
		}

		@Override
		protected void updateFromProps(WallSubBuilder props)
		{
			d_width.setValue(new UnitDouble(props.getWidth(), Geometry.LENGTH_UNIT));
			d_align.setSelectedIndex(props.getAlignment(0));
		}

		@Override
		protected void updateToProps(WallSubBuilder props)
		{
			// An empty width field keeps the builder's current width.
			if (d_width.getValue() != null)
				props.setWidth(d_width.getValue().get(Geometry.LENGTH_UNIT));
			props.setAlignment(d_align.getSelectedIndex());
		}
	}

	/** A tool that drives a move, rotate or mirror manipulator with the mouse. */
	private class ManipTool extends AEvdatorTool
	{
		final ATransformManip manip;

		ManipTool(ATransformManip manip, AToolFunction<ManipTool> func)
		{
			super(ModelView.this, func);
			this.manip = manip;
		}

		@Override
		public void activate()
		{
			super.activate();
			manip.activate();
		}

		@Override
		public void deactivate()
		{
			// Anything in progress is cancelled before the manipulator and the tool deactivate.
			cancel();
			manip.deactivate();
			super.deactivate();
		}

		@Override
		public boolean cancel()
		{
			boolean picking = super.cancel();
			boolean transforming = manip.isTransforming();
			// Cancelled whether or not a transform was in progress; the result reports whether the
			// pick or the transform had anything going.
			manip.cancel();
			return transforming || picking;
		}

		void commit()
		{
			// Only a valid transform is committed, with a callback that does nothing.
			if (manip.isTransformValid())
				manip.commit(() -> { });
		}
	}

	/** Moves the selection by the vector dragged. */
	private class MoveFunc extends AToolFunction<ManipTool>
	{
		private Point3d d_start;

		@Override
		public void mousePressed(ManipTool tool, MouseEvent e)
		{
			// Only a left press starts a move.
			d_start = SwingUtilities.isLeftMouseButton(e) ? getPickLoc(tool) : null;
		}

		@Override
		public void mouseDragged(ManipTool tool, MouseEvent e)
		{
			Point3d p = getPickLoc(tool);
			if (d_start == null || p == null)
				return;
			Vector3d v = new Vector3d();
			// The move vector runs from the press point to the current point.
			v.sub(p, d_start);
			((TranslateManip) tool.manip).setMoveVec(new UnitPoint3D(v.x, v.y, v.z, Geometry.LENGTH_UNIT));
		}

		@Override
		public void mouseReleased(ManipTool tool, MouseEvent e)
		{
			if (SwingUtilities.isRightMouseButton(e))
				tool.manip.cancel();
			else if (d_start != null && tool.dragAboveTolerance(0))
				tool.commit();
			d_start = null;
		}
	}

	/** A click sets the base of the rotation; a drag turns the selection about the base. */
	private class RotateFunc extends AToolFunction<ManipTool>
	{
		private Point3d d_start;

		private RotateManip rot(ManipTool tool)
		{
			return (RotateManip) tool.manip;
		}

		private Vector3d axis(ManipTool tool)
		{
			Vector3d axis = rot(tool).getAxis();
			// A missing or zero axis falls back to the z axis.
			axis = axis == null || axis.lengthSquared() == 0 ? new Vector3d(0, 0, 1) : new Vector3d(axis);
			axis.normalize();
			return axis;
		}

		@Override
		public void mousePressed(ManipTool tool, MouseEvent e)
		{
			d_start = SwingUtilities.isLeftMouseButton(e) ? getPickLoc(tool) : null;
		}

		@Override
		public void mouseDragged(ManipTool tool, MouseEvent e)
		{
			Point3d p = getPickLoc(tool);
			UnitPoint3D base = rot(tool).getBase();
			if (d_start == null || p == null || base == null)
				return;
			Point3d b = base.getPoint3dValue(Geometry.LENGTH_UNIT);
			Vector3d axis = axis(tool);
			Vector3d v0 = new Vector3d(), v1 = new Vector3d();
			// Both arms are measured from the base of the rotation.
			v0.sub(d_start, b);
			v1.sub(p, b);
			// Both arms are taken in the plane normal to the axis.
			v0.scaleAdd(-v0.dot(axis), axis, v0);
			v1.scaleAdd(-v1.dot(axis), axis, v1);
			// If either arm lies too close to the axis (squared length under 1e-18), the angle is
			// undefined and the current one is kept.
			if (v0.lengthSquared() < 1e-18 || v1.lengthSquared() < 1e-18)
				return;
			Vector3d cross = new Vector3d();
			cross.cross(v0, v1);
			// A signed angle about the axis. Example: v0 = (1,0,0) and v1 = (0,1,0) about z give
			// atan2(1, 0) = π/2.
			double angle = Math.atan2(cross.dot(axis), v0.dot(v1));
			rot(tool).setAngle(new UnitDouble(angle, org.jscience.physics.units.SI.RADIAN).convert(Geometry.ANGLE_UNIT));
		}

		@Override
		public void mouseReleased(ManipTool tool, MouseEvent e)
		{
			if (SwingUtilities.isRightMouseButton(e))
				tool.manip.cancel();
			else if (d_start != null && !tool.dragAboveTolerance(0))
				rot(tool).setBase(new UnitPoint3D(d_start, Geometry.LENGTH_UNIT));
			else if (d_start != null)
				tool.commit();
			d_start = null;
		}
	}

	/** The first click fixes a point of the vertical mirror plane, the second a point giving its direction. */
	private class MirrorFunc extends AToolFunction<ManipTool>
	{
		private Point3d d_first;

		private Plane3d plane(Point3d a, Point3d b)
		{
			Vector3d along = new Vector3d();
			along.sub(b, a);
			Vector3d normal = new Vector3d();
			// along × z is horizontal, so the plane is vertical; two points on the same vertical
			// line give a zero normal and no plane.
			normal.cross(along, new Vector3d(0, 0, 1));
			if (normal.lengthSquared() < 1e-18)
				return null;
			normal.normalize();
			return new Plane3d(normal, a);
		}

		@Override
		public void mouseMoved(ManipTool tool, MouseEvent e)
		{
			Point3d p = getPickLoc(tool);
			// After the first point, moving the mouse previews the mirror.
			Plane3d plane = d_first == null || p == null ? null : plane(d_first, p);
			if (plane != null)
				((MirrorManip) tool.manip).setPlane(plane);
		}

		@Override
		public void mouseReleased(ManipTool tool, MouseEvent e)
		{
			if (SwingUtilities.isRightMouseButton(e))
			{
				d_first = null;
				tool.manip.cancel();
				return;
			}
			Point3d p = getPickLoc(tool);
			// Drags and misses are ignored.
			if (p == null || tool.dragAboveTolerance(0))
				return;
			if (d_first == null)
				d_first = p;
			else
			{
				Plane3d plane = plane(d_first, p);
				if (plane != null)
				{
					((MirrorManip) tool.manip).setPlane(plane);
					// A valid plane is committed; otherwise both points are dropped and picking
					// starts over.
					tool.commit();
				}
				d_first = null;
			}
		}

		@Override
		public boolean cancel(ManipTool tool)
		{
			// Reports whether a first point was waiting, and drops it.
			boolean picking = d_first != null;
			d_first = null;
			return picking;
		}
	}

	/** Hands clicked points to a pick listener. */
	private class PickTool extends AEvdatorTool
	{
		final IPointPickListener listener;

		PickTool(IPointPickListener listener)
		{
			super(ModelView.this, new PickFunc());
			this.listener = listener;
		}
	}

	private static class PickFunc extends AToolFunction<PickTool>
	{
		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(PickTool tool)
		{
			// The listener decides how picks snap.
			return tool.listener.getSnapInfo(tool);
		}

		@Override
		public void mouseReleased(PickTool tool, MouseEvent e)
		{
			Point3d p = getPickLoc(tool);
			if (p == null || tool.dragAboveTolerance(0) || !SwingUtilities.isLeftMouseButton(e))
				return;
			IsectInfo snap = tool.getP1().getFinalSnap();
			// The picked point's source is reported only when it snapped to a geometry source.
			IMerlinGeomSrc source = snap != null && snap.obj instanceof IMerlinGeomSrc src ? src : null;
			tool.listener.pointPicked(source, new UnitPoint3D(p, Geometry.LENGTH_UNIT));
		}
	}

	// ------------------------------------------------------------------------------------------
	// View menu

	/** A display setting shown as a check box item; changing it redraws every display. */
	private JCheckBoxMenuItem settingItem(String label, java.util.function.BooleanSupplier get,
			java.util.function.Consumer<Boolean> set)
	{
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, get.getAsBoolean());
		item.addActionListener(e -> {
			// The setting changes, then every display is redrawn.
			set.accept(item.isSelected());
			displaySettingsChanged();
		});
		// The 2D and 3D views keep their own settings.
		d_menuUpdaters.add(() -> item.setSelected(get.getAsBoolean()));
		return item;
	}

	private GroupedSequence createMenu(List<ISceneItem> sceneItems)
	{
		GroupedSequence menu = new GroupedSequence("view", 50, new guiMenu(Intl.intl("&View")));

		for (CameraAction action : d_cameraActions)
			menu.add(0, new JMenuItem(action));
		menu.add(0, new JMenuItem(new AbstractAction(Intl.intl("Reset View"))
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				resetCameras();
			}
		}));

		menu.add(10, new JPopupMenu.Separator());
		for (ToolEntry entry : d_navTools)
			menu.add(10, new JMenuItem(entry.action));

		menu.add(20, new JPopupMenu.Separator());
		menu.add(20, settingItem(Intl.intl("Show Textures"), d_dispProps::getShowTextures, d_dispProps::setShowTextures));
		menu.add(20, settingItem(Intl.intl("Show Outlines"), d_dispProps::getShowOutlines, d_dispProps::setShowOutlines));
		menu.add(20, settingItem(Intl.intl("Wireframe"), d_dispProps::getWireframe, d_dispProps::setWireframe));
		menu.add(20, settingItem(Intl.intl("Smooth Lighting"), d_dispProps::getSmoothLighting, d_dispProps::setSmoothLighting));
		JMenu colorBy = new JMenu(Intl.intl("Color Rooms By"));
		GroupedSequence colorByNode = menu.add("colorBy", 20, colorBy);
		ButtonGroup colorGroup = new ButtonGroup();
		for (MerlinDispProps.ColorRoomsBy c : MerlinDispProps.ColorRoomsBy.values())
		{
			// SET_COLOR is labelled "Color", and every other value "Material".
			String label = c == MerlinDispProps.ColorRoomsBy.SET_COLOR ? Intl.intl("Color") : Intl.intl("Material");
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(label, d_dispProps.getColorRoomsBy() == c);
			item.addActionListener(e -> {
				d_dispProps.setColorRoomsBy(c);
				displaySettingsChanged();
			});
			colorGroup.add(item);
			colorByNode.add(item);
		}
		menu.add(20, new JCheckBoxMenuItem(new LabelDispMgr.ToggleLabelsAction(this, Intl.intl("Show or hide the labels"),
				Intl.intl("Show Labels"), true)));
		JCheckBoxMenuItem guides = new JCheckBoxMenuItem(Intl.intl("Snap to Sketch Grid in Top View"), d_showGuides);
		// Only the flag changes; it takes effect at the next call to getWorkingPlaneConstraint.
		guides.addActionListener(e -> d_showGuides = guides.isSelected());
		menu.add(20, guides);

		// The features' filters: check box items of their toggles.
		GroupedSequence filters = new GroupedSequence("filters", 0, null);
		for (ISceneItem item : sceneItems)
			item.addFilterItems(this, filters);
		if (!filters.getChildNodes().isEmpty())
		{
			menu.add(30, new JPopupMenu.Separator());
			filters.traverse(t -> {
				Object data = t.current.data;
				// Boolean actions are tested first, so they become check box items rather than
				// plain ones.
				if (data instanceof AMerlinBoolAction action)
					menu.add(30, new JCheckBoxMenuItem(action));
				else if (data instanceof Action action)
					menu.add(30, new JMenuItem(action));
				else if (data instanceof Component comp)
					menu.add(30, comp);
			});
		}

		menu.add(40, new JPopupMenu.Separator());
		menu.add(40, new JMenuItem(new AbstractAction(Intl.intl("Background Color..."))
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				Color c = JColorChooser.showDialog(d_mainPanel, Intl.intl("Background Color"),
						d_colors.getColor(MerlinColors.BACKGROUND_COLOR));
				if (c != null)
					keepModified(() -> d_colors.setColor(MerlinColors.BACKGROUND_COLOR, c));
			}
		}));
		return menu;
	}
}
