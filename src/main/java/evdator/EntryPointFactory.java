/*
 * Gives every object class a bundle of callbacks covering deletion, visibility, naming, grouping,
 * icons and tree-view display, and builds that bundle on first use. Registration stores each
 * callback under a class and function kind, and the static block loads the default callbacks and
 * the per-class ones. When get is called for a class, each function kind is resolved by walking
 * the class hierarchy, falling back to the defaults, and the resulting EntryPoint is cached for
 * that class. Many callbacks call get again for related objects, such as children, proxies or
 * superclasses, so results build on one another across the tree.
 */
package evdator;

import java.awt.Font;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;

import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.theUtil;

import evdator.actions.RenameAction;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.ImportedGeom;
import evdator.data.MerlinSelectionModel;
import evdator.data.NamedMerlinObj;
import evdator.data.Proxy;
import evdator.data.SequentialNameGen;
import evdator.data.EvdatorData;
import evdator.data.ViewProps;
import evdator.data.camera.Camera;
import evdator.data.camera.CameraList;
import evdator.data.camera.ICameraObj;
import evdator.data.image.BGImage;
import evdator.data.image.ImageGroup;
import evdator.data.image.RasterImage;
import evdator.data.material.Material;
import evdator.data.material.MaterialDB;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.SimError;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.props.PropertyDefs;
import evdator.geom.Geometry;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.treeview.TVEntryPoint;

/**
 * EntryPointFactory maps object classes to the functions that apply to those classes.
 * Lookups fall back to the superclass, then to the interfaces, and finally to the
 * registered defaults.
 */
public class EntryPointFactory {
	/**
	 * Each constant names one slot of an EntryPoint, and get fills every slot, so a new constant
	 * only takes effect once get passes a func for it to the EntryPoint or TVEntryPoint
	 * constructor and a default exists for classes without their own.
	 */
	public static enum FuncType {
		// Composite and data footprint related
		GetDeletionErr, GetConflict, Delete, IsAutoDeleteGroup,
		IsDelUndoable, // Whether a deletion interacts with undo at all
		DomainRequiredType,

		// Editor and Hidden View related
		IsVisible, SetVisible,

		GetCompositeRoot, // Composite which this object either lives in or is directly derived from
		GetNameGenerator, // INameGenerator used to get the initial name for a new member of the group
		GetUniqueNameGroup,
		GetNameFormatRules,
		IsIndexed,

		IsMovable,

		CategoryName,
		CanShowInReferencingLists,
		GetPropertyDefs,
		IsSearchType,

		// TreeViewEntryPoint funcs
		TV_GetErrors, TV_GetRuntimeErrors, TV_GetName, TV_SetName, TV_CanRename, TV_GetIcon,
		TV_GetType, TV_GetBaseFont, TV_IsVisible, TV_IsEnabled, TV_GetForcedAutoexpand, TV_IsLeaf,
		TV_GetChildren, TV_GetParent,
	}


	/**
	 * Small overlay badge that getManagerIcon draws onto an item icon.
	 */
	public static final Icon mgrIcon = guiUtil.loadMerlinIcon("manager8.png");
	/**
	 * Returns null for a null item icon, so items without an icon get no badge; otherwise it wraps
	 * the item icon with the manager overlay.
	 */
	public static Icon getManagerIcon(Icon itemIcon) {
		return (itemIcon == null) ? null : new DecoratedIcon(itemIcon, mgrIcon, 3);
	}

	public static final Icon materialsIcon = guiUtil.loadIcon("evdator/icons/surfacedb16.gif", 16);

	public static final Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
	public static final Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
	public static final Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
	public static final Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
	public static final Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
	public static final Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
	public static final Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
	public static final Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
	public static final Icon resumePriorIcon = guiUtil.loadMerlinIcon("return16.png", 16);
	public static final Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
	public static final Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
	public static final Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);
	public static final Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
	public static final Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);
	
	/**
	 * Null on purpose, so TV_GetIcon callbacks that return it show no icon.
	 */
	public static final Icon blankIcon = null;
	public static final Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
	/**
	 * Shares the same icon instance as waitIcon rather than loading a second copy.
	 */
	public static final Icon waitUntilEndIcon = waitIcon;

	/**
	 * Base tree fonts: plain is the default TV_GetBaseFont, and the Floor and GeomComposite
	 * getters pick bold, italic or both to mark the active level and the working geometry group.
	 */
	private static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
	private static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
	private static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
	private static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);

	/**
	 * Cache of built entry points per concrete class, filled by get. Once a class is in here,
	 * later registrations for it or its ancestors no longer reach its cached EntryPoint.
	 */
	private static final Map<Class<?>, EntryPoint> s_entryPoints = new LinkedHashMap<>();
	
	/**
	 * Registered callbacks keyed by (class, function kind); registering the same pair again
	 * replaces the earlier callback while keeping its first insertion position, which getAll
	 * relies on for ordering.
	 */
	private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<>();
	/**
	 * Last-resort callbacks used by findFunc when no class, superclass or interface has a
	 * registration for the kind.
	 */
	private static final Map<FuncType, EntryPoint.Func> s_defaults = new HashMap<>();
	
	private static void registerDefault(FuncType funcType, EntryPoint.Func<?> func) {
		s_defaults.put(funcType, func);
	}

	/**
	 * Matches runs of one or more spaces so makeValidType can collapse each run to a single
	 * underscore.
	 */
	private static final Pattern FIND_MULTI_SPACES = Pattern.compile("[ ]+");

	/**
	 * Copies each non-null callback of the helper into the registry under the helper's type; null
	 * fields leave those kinds to the usual superclass, interface and default lookup. Call this
	 * before the type's entry point is first fetched, since get caches it.
	 */
	public static void register(EntryPointHelper helper) {
		registerIfPresent(helper.type, FuncType.TV_GetErrors, helper.getErrors);
		registerIfPresent(helper.type, FuncType.TV_GetRuntimeErrors, helper.getRuntimeErrors);
		registerIfPresent(helper.type, FuncType.TV_GetName, helper.getName);
		registerIfPresent(helper.type, FuncType.TV_SetName, helper.setName);
		registerIfPresent(helper.type, FuncType.TV_CanRename, helper.canRename);
		registerIfPresent(helper.type, FuncType.TV_GetIcon, helper.getIcon);
		registerIfPresent(helper.type, FuncType.TV_GetType, helper.getType);
		registerIfPresent(helper.type, FuncType.TV_GetBaseFont, helper.getBaseFont);
		registerIfPresent(helper.type, FuncType.TV_IsVisible, helper.isVisible);
		registerIfPresent(helper.type, FuncType.TV_IsEnabled, helper.isVisible);
		registerIfPresent(helper.type, FuncType.TV_GetForcedAutoexpand, helper.getForcedAutoexpand);
		registerIfPresent(helper.type, FuncType.TV_IsLeaf, helper.isLeaf);
		registerIfPresent(helper.type, FuncType.TV_GetChildren, helper.getChildren);
		registerIfPresent(helper.type, FuncType.TV_GetParent, helper.getParent);
		registerIfPresent(helper.type, FuncType.CategoryName, helper.getCategoryName);
		registerIfPresent(helper.type, FuncType.GetDeletionErr, helper.canDelete);
		registerIfPresent(helper.type, FuncType.IsDelUndoable, helper.isDelUndoable);
		registerIfPresent(helper.type, FuncType.DomainRequiredType, helper.getDomainRequiredType);
		registerIfPresent(helper.type, FuncType.GetConflict, helper.getConflict);
		registerIfPresent(helper.type, FuncType.Delete, helper.delete);
		registerIfPresent(helper.type, FuncType.IsAutoDeleteGroup, helper.isAutoDeleteGroup);
		registerIfPresent(helper.type, FuncType.IsVisible, helper.isVisible);
		registerIfPresent(helper.type, FuncType.SetVisible, helper.setVisible);
		registerIfPresent(helper.type, FuncType.GetCompositeRoot, helper.getRootComposite);
		registerIfPresent(helper.type, FuncType.GetNameGenerator, helper.getNameGenerator);
		registerIfPresent(helper.type, FuncType.GetUniqueNameGroup, helper.getNameGroup);
		registerIfPresent(helper.type, FuncType.GetNameFormatRules, helper.getNameFormat);
		registerIfPresent(helper.type, FuncType.IsIndexed, helper.isIndexed);
		registerIfPresent(helper.type, FuncType.IsMovable, helper.isMovable);
		registerIfPresent(helper.type, FuncType.CanShowInReferencingLists, helper.canShowInReferencingLists);
		registerIfPresent(helper.type, FuncType.GetPropertyDefs, helper.getPropertyDefs);
		registerIfPresent(helper.type, FuncType.IsSearchType, helper.isSearchType);
	}

	/**
	 * Lets register(EntryPointHelper) skip fields the helper leaves null instead of storing null
	 * callbacks.
	 */
	private static <T> void registerIfPresent(Class<T> type, FuncType funcType, EntryPoint.Func<?> func) {
		if (func != null) {
			register(type, funcType, func);
		}
	}

	/**
	 * Base registration that every typed overload ends in; it only stores the callback and does
	 * not touch entry points that are already cached.
	 */
	public static <T> void register(Class<T> type, FuncType funcType, EntryPoint.Func<?> func) {
		s_funcs.put(new Pair(type, funcType), func);
	}

	/**
	 * The typed overloads exist so a bare lambda gets a target interface, chosen by its parameter
	 * count; for example md -> md.floors binds as a Supplier. All of them store the same untyped
	 * Func.
	 */
	public static <T, ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Getter<T, ReturnT> getter) {
		register(type, funcType, (EntryPoint.Func) getter);
	}

	public static <T, ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Supplier<T, ReturnT> supplier) {
		register(type, funcType, (EntryPoint.Func) supplier);
	}

	public static <T, ReturnT, ArgT> void register(Class<T> type, FuncType funcType, EntryPoint.Action<T, ReturnT, ArgT> action) {
		register(type, funcType, (EntryPoint.Func) action);
	}

	public static <T, ArgT> void register(Class<T> type, FuncType funcType, EntryPoint.Setter<T, ArgT> setter) {
		register(type, funcType, (EntryPoint.Func) setter);
	}

	/**
	 * Icons registered here ignore the async callback and return the icon at once.
	 */
	public static void registerIcon(Class<?> type, Icon icon) {
		register(type, FuncType.TV_GetIcon, new ConstantAsyncGetter(icon));
	}

	/**
	 * Derives the tree type string from the category, so a category of "Floor Group" gives the
	 * type "Floor_Group".
	 */
	private static <T extends IMerlinObj> void registerType(Class<T> type, PropertyDefs<? super T> propertyDefs, String category, boolean searchable) {
		registerType(type, propertyDefs, category, makeValidType(category), searchable);
	}

	/**
	 * Sets the four fixed descriptors of a class in one go: its property definitions, tree type
	 * string, category name and whether it is a search type.
	 */
	private static <T extends IMerlinObj> void registerType(Class<T> type, PropertyDefs<? super T> propertyDefs, String categoryName, String typeString, boolean searchable) {
		register(type, FuncType.GetPropertyDefs, new ConstantSupplier(propertyDefs));
		register(type, FuncType.TV_GetType, new ConstantGetter(typeString));
		register(type, FuncType.CategoryName, new ConstantGetter(categoryName));
		register(type, FuncType.IsSearchType, new ConstantSupplier(searchable));
	}
	
	static {
		// Default minimum entry point registration, used when no other options are available for a type
		registerDefault(FuncType.GetDeletionErr, always(null));
		// Defaults reply with neutral values: no deletion error, no conflict, deletion not
		// performed, visible, movable, unnamed, one plain leaf with no children, and so on.
		registerDefault(FuncType.GetConflict, new ConstantGetter<>(null));
		registerDefault(FuncType.Delete, new NullAction<>(false));
		registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter<>(false));
		registerDefault(FuncType.IsDelUndoable, always(true));
		registerDefault(FuncType.DomainRequiredType, always(null));
		registerDefault(FuncType.IsVisible, new ConstantGetter<>(true));
		registerDefault(FuncType.SetVisible, new NullSetter<>());
		registerDefault(FuncType.GetCompositeRoot, new ConstantSupplier<>(null));
		registerDefault(FuncType.GetNameFormatRules, new ConstantGetter<>(Predicates.alwaysTrue()));
		registerDefault(FuncType.GetNameGenerator, new ConstantGetter<>(null));
		registerDefault(FuncType.GetUniqueNameGroup, new ConstantGetter<>(null));
		registerDefault(FuncType.IsIndexed, new ConstantGetter<>(false));
		registerDefault(FuncType.IsMovable, new ConstantGetter<>(true));
		registerDefault(FuncType.CategoryName, new ConstantGetter<>(""));
		registerDefault(FuncType.CanShowInReferencingLists, always(true));
		registerDefault(FuncType.GetPropertyDefs, new ConstantSupplier<>(null));
		registerDefault(FuncType.IsSearchType, new ConstantSupplier<>(true));

		registerDefault(FuncType.TV_GetErrors, new ConstantGetter<>(Collections.EMPTY_LIST));
		registerDefault(FuncType.TV_GetName, new ConstantGetter<>(""));
		registerDefault(FuncType.TV_SetName, new NullSetter<>());
		registerDefault(FuncType.TV_CanRename, new ConstantGetter<>(false));
		registerDefault(FuncType.TV_GetIcon, new ConstantAsyncGetter<>(null));
		// Derives the type from whatever category the object's own entry point reports; a class
		// with only the default empty category gets an empty type string.
		registerDefault(FuncType.TV_GetType, new EntryPoint.Getter<Object, String>() {
			@Override
			public String get(EvdatorData md, Object obj) {
				return makeValidType(EntryPointFactory.get(obj).getCategoryName(md, obj));
			}
		});
		registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter<>(s_plain));
		registerDefault(FuncType.TV_IsVisible, new ConstantGetter<>(true));
		registerDefault(FuncType.TV_IsEnabled, new ConstantGetter<>(true));
		registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(false));
		registerDefault(FuncType.TV_IsLeaf, new ConstantGetter<>(true));
		registerDefault(FuncType.TV_GetChildren, new ConstantGetter<>(Collections.EMPTY_LIST));
		registerDefault(FuncType.TV_GetParent, new ConstantGetter<>(null));
		registerDefault(FuncType.TV_GetRuntimeErrors, new ConstantGetter<>(Collections.EMPTY_LIST));

		
		// GENERAL UTILITY ENTRY POINTS
		register(EvdatorData.class, FuncType.TV_GetErrors, (EntryPoint.Getter<EvdatorData, Collection<? extends SimError>>) (md, obj) -> {
			// Gathers the errors of every direct child of the document into one flat list, so each
			// child's getter decides how much of its subtree it reports.
			List<SimError> errors = new ArrayList<>();
			for (IMerlinObj child : md.getChildren()) {
				errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
			}
			return errors;
		});
		// Lists as top-level tree nodes only those children whose tree parent is the document
		// itself. Objects whose TV_GetParent returns null, such as the selection model or material
		// database below, are left out.
		register(EvdatorData.class, FuncType.TV_GetChildren, (EntryPoint.Getter<EvdatorData, Collection<? extends IMerlinObj>>) (md, obj) -> {
			Predicate<IMerlinObj> filter = (o) -> EntryPointFactory.get(o).tvEntryPoint.getParent(md, o) == md;
			return obj.getChildren().stream().filter(filter).collect(Collectors.toList());
		});

		// NAMED MERLIN OBJ
		register(INamed.class, FuncType.TV_GetName, new EntryPoint.Getter<INamed, String>() {
			@Override
			public String get(EvdatorData md, INamed obj) {
				return obj.getName();
			}
		});
		// Renaming from the tree goes through RenameAction so its checks and dialogs apply. The
		// active frame is used as the dialog parent, or null when no app instance exists.
		register(INamed.class, FuncType.TV_SetName, new EntryPoint.Setter<INamed, String>(){
			@Override
			public void set(EvdatorData md, INamed obj, String arg) {
				EvdatorApp app = EvdatorApp.getApp();
				Window parent = (app != null) ? app.getActiveFrame() : null;
				RenameAction.rename(md, parent, Arrays.asList(obj), arg);
			}
		});
		register(INamed.class, FuncType.TV_CanRename, new EntryPoint.Getter<INamed, Boolean>() {
			@Override
			public Boolean get(EvdatorData md, INamed obj) {
				return obj.isSetNameSupported();
			}
		});

		// Marked as not a search type, unlike most concrete data classes below.
		registerType(NamedMerlinObj.class, NamedMerlinObj.PROP_TYPES, Intl.intl("Named Object"), false);


		// IMerlinObj
		register(IMerlinObj.class, FuncType.TV_GetChildren, (EntryPoint.Getter<IMerlinObj, Collection<? extends IMerlinObj>>) (md, obj) -> obj.getChildren());
		// Parent comes from the document hierarchy, not from the object, so it stays consistent
		// with the document's parent/child records.
		register(IMerlinObj.class, FuncType.TV_GetParent, (md, obj) -> md.hierarchy.getParent(obj));
		register(IMerlinObj.class, FuncType.TV_IsLeaf, (EntryPoint.Getter<IMerlinObj, Boolean>) (md, obj) -> obj.getChildren().isEmpty());
		// By default every object belongs under the floors composite; subclasses such as cameras,
		// imported geometry and materials register their own root.
		register(IMerlinObj.class, FuncType.GetCompositeRoot, md -> md.floors);
		register(IMerlinObj.class, FuncType.GetNameGenerator, new ConstantGetter(new SequentialNameGen("Geom", 2)));
		// Deletes by removing the object from its hierarchy parent. It returns false without
		// changing anything when the parent is not a Composite, for example when it is the
		// document itself or absent.
		register(IMerlinObj.class, FuncType.Delete, new EntryPoint.Action<IMerlinObj, Boolean, Object>() {
			@Override
			public Boolean perform(EvdatorData md, IMerlinObj obj, Object arg) {
				Object parentObj = md.hierarchy.getParent(obj);
				if (!(parentObj instanceof Composite)) {
					return false;
				}
				Composite<? super IMerlinObj> parent = (Composite<? super IMerlinObj>) parentObj;
				return parent.remove(obj);
			}
		});
		// Scene visibility: the visibility property, treated as true when unset, and the object
		// must also not be hidden by the document's display filter.
		register(IMerlinObj.class, FuncType.IsVisible, new EntryPoint.Getter() {
			@Override
			public Boolean get(EvdatorData md, Object obj) {
				PropValue<Boolean> value = ((IMerlinObj) obj).getWithDetails(EvdatorData.VISIBILITY);
				boolean basevis = value.orElse(Boolean.TRUE);
				return basevis && !md.displayFilter.filter((IMerlinObj) obj);
			}
		});
		register(IMerlinObj.class, FuncType.TV_IsEnabled, new EntryPoint.Getter() {
			@Override
			public Boolean get(EvdatorData md, Object obj) {
				PropValue<Boolean> value = ((IMerlinObj) obj).getWithDetails(EvdatorData.ENABLED);
				return value.orElse(Boolean.TRUE);
			}
		});
		// Hiding an object also removes it from the selection, so hidden objects are not left
		// selected; making it visible does not reselect it.
		register(IMerlinObj.class, FuncType.SetVisible, new EntryPoint.Setter<IMerlinObj, Boolean>() {
			@Override
			public void set(EvdatorData md, IMerlinObj obj, Boolean arg) {
				obj.set(EvdatorData.VISIBILITY, arg);
				if (!arg) {
					md.selection.deselect(obj);
				}
			}
		});
		// Tree visibility reads only the visibility property and, unlike IsVisible, ignores the
		// display filter.
		register(IMerlinObj.class, FuncType.TV_IsVisible, new EntryPoint.Getter<IMerlinObj, Boolean>() {
			@Override
			public Boolean get(EvdatorData md, IMerlinObj obj) {
				PropValue<Boolean> value = obj.getWithDetails(EvdatorData.VISIBILITY);
				return value.orElse(Boolean.TRUE);
			}
		});
		
		// COMPOSITE
		registerType(Composite.class, Composite.PROP_TYPES, Intl.intl("Group"), false);
		// Groups directly under the document are roots and cannot be deleted. Otherwise each child
		// is asked through its own entry point, and the first exception thrown by a child's
		// testDelete is returned as the error instead of propagating.
		register(Composite.class, FuncType.GetDeletionErr, new EntryPoint.Getter<Composite<?>, Exception>() {
			@Override
			public Exception get(EvdatorData md, Composite<?> obj) {
				if (md.hierarchy.getParent(obj) == md) {
					return new Exception(Intl.intl("Cannot delete a root object."));
				}

				for (Object child : obj.getChildren()) {
					EntryPoint ep = EntryPointFactory.get(child);
					try {
						ep.testDelete(md, child);
					} catch (Exception e) {
						return e;
					}
				}

				return null;
			}
		});
		// Folds all member errors into at most two summary errors, one moderate and one critical.
		// For example, members reporting a plain moderate error and a nested group summary
		// counting three moderate errors give one moderate summary with a count of four.
		register(Composite.class, FuncType.TV_GetErrors, new EntryPoint.Getter<Composite<?>, Collection<? extends SimError>>() {
			@Override
			public Collection<? extends SimError> get(EvdatorData md, Composite<?> obj) {
				int moderateErrors = 0;
				int criticalErrors = 0;
				List<IMerlinObj> moderateObjs = new ArrayList<>();
				List<IMerlinObj> criticalObjs = new ArrayList<>();

				// The summary type starts as RESULTS and switches to DATA if any member error has
				// the DATA type.
				SimError.Type type = SimError.Type.RESULTS;

				for (IMerlinObj eobj : obj.getMembers(IMerlinObj.class)) {
					for (SimError se : EntryPointFactory.get(eobj).tvEntryPoint.getErrors(md, eobj)) {
						if (se.type.equals(SimError.Type.DATA)) {
							type = SimError.Type.DATA;
						}

						// A nested group's summary adds its stored count rather than 1, so counts
						// roll up through nested groups.
						int numErrors = (se instanceof CompositeSimError) ? ((CompositeSimError) se).errorCount : 1;
						if (se.level == SimError.Level.CRITICAL) {
							criticalErrors += numErrors;
							criticalObjs.addAll(se.causeObjs);
						} else {
							moderateErrors += numErrors;
							moderateObjs.addAll(se.causeObjs);
						}
					}
				}

				// No errors gives the shared empty list rather than a new list.
				if (moderateErrors <= 0 && criticalErrors <= 0) {
					return Collections.EMPTY_LIST;
				}

				List<SimError> errors = new ArrayList<>(2);
				if (moderateErrors > 0) {
					errors.add(new CompositeSimError(SimError.Level.MODERATE, moderateErrors, moderateObjs, type));
				}
				if (criticalErrors > 0) {
					errors.add(new CompositeSimError(SimError.Level.CRITICAL, criticalErrors, criticalObjs, type));
				}
				return errors;
			}
		});
		register(Composite.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter(true));

		// GEOM Composite
		registerType(GeomComposite.class, GeomComposite.PROP_TYPES,Intl.intl("Group"),true);
		// Italic marks the geometry group that the active floor is currently working in; any other
		// group uses whatever font the Composite superclass entry point gives.
		register(GeomComposite.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<GeomComposite<?>, Font>() {
			@Override
			public Font get(EvdatorData md, GeomComposite<?> obj) {
				if (md.floors.getActive().getWorkingGeomGroup() == obj) {
					return s_italic;
				}
				return EntryPointFactory.get(GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
			}
		});

		// The icon depends on where the group sits: anywhere under the scene geometry it is the
		// imported group icon, otherwise anywhere under the floors it is the floor group icon, and
		// elsewhere no icon. The scene geometry check is made first.
		register(GeomComposite.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<GeomComposite<?>, Icon>() {
			@Override
			public Icon get(EvdatorData md, GeomComposite<?> obj, Consumer<Icon> whenReady) {
				if (md.hierarchy.isDescendent(md.sceneGeom, obj)) {
					return importedGeometryGroupIcon;
				}

				if (md.hierarchy.isDescendent(md.floors, obj)) {
					return floorGroupIcon;
				}

				return blankIcon;
			}
		});
		register(GeomComposite.class, FuncType.CategoryName, new EntryPoint.Getter<GeomComposite<?>, String>() {
			@Override
			public String get(EvdatorData md, GeomComposite<?> obj) {
				return Intl.intl("Geometry Group");
			}
		});

		// CameraList
		register(CameraList.class, FuncType.GetCompositeRoot, md -> md.cameras);
		register(CameraList.class, FuncType.GetNameGenerator, (md, obj) -> md.cameraNameGen);
		registerIcon(CameraList.class, cameraListIcon);
		registerType(CameraList.class, CameraList.PROP_TYPES, Intl.intl("View Group"), true);
		// Every camera list except the document's root list counts as an auto-delete group.
		register(CameraList.class, FuncType.IsAutoDeleteGroup, new EntryPoint.Getter<CameraList, Boolean>() {
			@Override
			public Boolean get(EvdatorData md, CameraList obj) {
				return md.cameras != obj;
			}
		});

		// Camera
		registerIcon(Camera.class, cameraIcon);
		registerType(Camera.class, Camera.PROP_TYPES, Intl.intl("View"), true);

		register(ICameraObj.class, FuncType.GetCompositeRoot, md -> md.cameras);
		register(ICameraObj.class, FuncType.GetNameGenerator, (md, obj) -> md.cameraNameGen);
		register(ICameraObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter(true));

		// Floor
		register(Floor.class, FuncType.GetCompositeRoot, md -> md.floors);
		// Each class registration holds one name generator instance for all floors.
		register(Floor.class, FuncType.GetNameGenerator, new ConstantGetter(new SequentialNameGen("Level", 2)));
		register(Floor.class, FuncType.IsMovable, new ConstantGetter(false));
		register(Floor.class, FuncType.IsIndexed, new ConstantGetter(true));
		registerIcon(Floor.class, floorIcon);
		registerType(Floor.class, Floor.PROP_TYPES, Intl.intl("Floor"), true);

		// Bold marks the active floor and italic marks the floor that is also the active floor's
		// working geometry group; both together give bold italic. Any other floor falls through to
		// its superclass's font.
		register(Floor.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<Floor, Font>() {
			@Override
			public Font get(EvdatorData md, Floor obj) {
				boolean active = md.floors.getActive() == obj;
				boolean working = md.floors.getActive().getWorkingGeomGroup() == obj;

				if (active && working) {
					return s_italicBold;
				}

				if (active) {
					return s_bold;
				}

				if (working) {
					return s_italic;
				}

				return EntryPointFactory.get(Floor.class.getSuperclass()).tvEntryPoint.getFont(md, obj);
			}
		});
		// Only the active floor is blocked from deletion; any other floor reports no error.
		register(Floor.class, FuncType.GetDeletionErr, new EntryPoint.Getter<Floor, Exception>() {
			@Override
			public Exception get(EvdatorData md, Floor obj) {
				if (obj == md.activeFloor()) {
					return new Exception(Intl.intl("The active level cannot be deleted."));
				}
				return null;
			}
		});
		// Checks whether this floor's height reaches into the nearest floor above it. Example:
		// working z 0 m with height 4 m against a next floor at 3 m gives a top of 4 m, which
		// exceeds 3 m, so one moderate warning is returned.
		register(Floor.class, FuncType.TV_GetErrors, new EntryPoint.Getter<Floor, Collection<? extends SimError>>() {
			@Override
			public Collection<? extends SimError> get(EvdatorData md, Floor obj) {
				// The floors are sorted by working z in the geometry length unit before filtering,
				// so findFirst yields the lowest floor strictly above this one rather than any
				// floor above it.
				Optional<Floor> floorAbove = md.floors.flatten(Floor.class).stream()
						.sorted(Comparator.<Floor>comparingDouble(floor -> floor.getWorkingZ().get(Geometry.LENGTH_UNIT)))
						.filter((Floor floor) -> floor.getWorkingZ().gt(obj.getWorkingZ(), 0)).findFirst();

				// The topmost floor has nothing above it and never reports an overlap.
				if (floorAbove.isEmpty()) {
					return Collections.emptyList();
				}
				Floor above = floorAbove.get();
				UnitDouble zMax = obj.getWorkingZ().add(obj.getHeight());

				if (zMax.gt(above.getWorkingZ(), 0)) {
					String msg = Intl.intl("Height causes overlap into next floor.");
					String action = Intl.intl("Please Review");
					return List.of(new SimError(SimError.Level.MODERATE, msg, action, obj));
				}
				return Collections.emptyList();
			}
		});
		
		// FloorGroup
		registerIcon(FloorComposite.class, floorIcon);
		registerType(FloorComposite.class, FloorComposite.PROP_TYPES, Intl.intl("Floor Group"), true);
		
		// ISchematicRoom
		registerIcon(ISchematicRoom.class, roomIcon);
		register(ISchematicRoom.class, FuncType.GetConflict, (EntryPoint.Getter<ISchematicRoom, ISchematicRoom>) (md, comparable) -> null);

		// SchematicRoom
		registerType(SchematicRoom.class, SchematicRoom.PROP_TYPES, Intl.intl("Zone"), true);
		register(SchematicRoom.class, FuncType.GetConflict, getStandardConflictGetter(SchematicRoom.class));
		
		register(ISchematicRoom.class, FuncType.TV_GetErrors, new EntryPoint.Getter<ISchematicRoom, Collection<? extends SimError>>() {
			@Override
			public Collection<? extends SimError> get(EvdatorData md, ISchematicRoom obj) {
				// Starts with the immutable empty list and only allocates when a warning is found;
				// see lazyAdd.
				Collection<SimError> warnings = Collections.emptyList();
				Collection<Pair<ISchematicComp, ISchematicComp.ConflictType>> conflicts = obj.getConflicts();

				for (Pair<ISchematicComp, ISchematicComp.ConflictType> conflict: conflicts) {
					// Only LEVEL_MISMATCH_Z conflicts produce warnings, one moderate warning per
					// such conflict; any other conflict type is ignored here.
					if (Objects.equals(conflict.v2, ISchematicComp.ConflictType.LEVEL_MISMATCH_Z)) {
						String msg = String.format(Intl.intl("Vertical position of zone outside level working-z and height"), obj.getName());
						String fix = Intl.intl("Set Z for zone, update level, or ignore.");
						warnings = lazyAdd(warnings, new SimError(SimError.Level.MODERATE, msg, fix, obj));
					}

				}
                return warnings;
            }
        });
		
		// Room
		registerType(ISchematicRoom.class, ISchematicRoom.PROP_TYPES, Intl.intl("Room"), false);
		registerIcon(ISchematicRoom.class, roomIcon);
		register(ISchematicRoom.class, FuncType.GetConflict, (EntryPoint.Getter<ISchematicRoom, ISchematicRoom>) (md, comparable) -> null);

		// SchematicRoom
		registerType(SchematicRoom.class, SchematicRoom.PROP_TYPES, Intl.intl("Zone"), true);
		register(SchematicRoom.class, FuncType.GetConflict, getStandardConflictGetter(SchematicRoom.class));
		// Runtime check, kept apart from the editing errors: a zone that is not a ceiling and has
		// no connection to ambient gets one critical error.
		register(SchematicRoom.class, FuncType.TV_GetRuntimeErrors, new EntryPoint.Getter<SchematicRoom, Collection<SimError>>() {
			@Override
			public Collection<SimError> get(EvdatorData md, SchematicRoom room) {
				Collection<SimError> errors = Collections.emptyList();

				if (!room.isCeiling() && !room.connectedToAmbient()) {
					errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL, String.format(Intl.intl("%s has no connection to Ambient."), room.getName()), Intl.intl("Add Flow Path connections to the Zone or remove it."), room));
				}

				return errors;
			}
		});

		
		// ImportedGeom
		registerType(ImportedGeom.class, ImportedGeom.PROP_TYPES, Intl.intl("Imported Geometry"), Intl.intl("Imported"), true);
		register(ImportedGeom.class, FuncType.GetCompositeRoot, md -> md.sceneGeom);
		register(ImportedGeom.class, FuncType.GetNameGenerator, new ConstantGetter(new SequentialNameGen("Imported", 2)));
		// Geometry with at least one primitive counted by getNumPrims(1) shows the 3D icon; any
		// other geometry shows the 2D icon.
		register(ImportedGeom.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<ImportedGeom, Icon>() {
			@Override
			public Icon get(EvdatorData md, ImportedGeom obj, Consumer<Icon> whenReady) {
				if (obj.getGeom().getNumPrims(1) > 0) {
					return importedGeometry3DIcon;
				} else {
					return importedGeometry2DIcon;
				}

			}
		});
		
		// ImageGroup
		registerType(ImageGroup.class, ImageGroup.PROP_TYPES, Intl.intl("Image Group"), false);

		// RasterImage
		registerIcon(RasterImage.class, backgroundImageIcon);
		registerType(RasterImage.class, RasterImage.PROP_TYPES, Intl.intl("Image"), false);

		// BGImage
		registerType(BGImage.class, BGImage.PROP_TYPES, Intl.intl("Background Image"), true);	
		
		//PROXY	
		register(Proxy.class, FuncType.TV_GetForcedAutoexpand, new EntryPoint.Getter<Proxy<? extends IMerlinObj>, Boolean>() {
			@Override
			public Boolean get(EvdatorData md, Proxy<? extends IMerlinObj> obj) {
				// A proxy node auto-expands in the tree exactly while the proxy itself is
				// selected.
				return md.selection.isSelected(obj);
			}
		});
		// Shows the wrapped object's icon by resolving the icon function for that object's class
		// and passing the same callback through, so an icon that loads late still reaches the
		// caller.
		register(Proxy.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Proxy<? extends IMerlinObj>, Icon>() {
			@Override
			public Icon get(EvdatorData md, Proxy<? extends IMerlinObj> proxy, Consumer<Icon> whenReady) {
				IMerlinObj obj = proxy.getObj();
				return (Icon) ((EntryPoint.AsyncGetter) findFunc(obj.getClass(), FuncType.TV_GetIcon, obj)).get(md, obj, whenReady);
			}
		});

		register(Proxy.class, FuncType.TV_GetErrors, new EntryPoint.Getter<Proxy, Collection<? extends SimError>>() {
			@Override
			public Collection<? extends SimError> get(EvdatorData md, Proxy obj) {
				// Errors come from the entry point of the proxy class's superclass, so a proxy
				// reports what that superclass's getter reports for it.
				EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
				List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
                return errors;
            }
        });
		
        // OTHER OBJS
        register(MerlinSelectionModel.class, FuncType.TV_GetParent, (EntryPoint.Getter<MerlinSelectionModel, IMerlinObj>) (md, obj) -> null);
		// A null tree parent keeps these document-level objects out of the root children list
		// built for the document.
		register(ViewProps.class, FuncType.TV_GetParent, (EntryPoint.Getter<ViewProps, IMerlinObj>) (md, obj) -> null);
		register(FloorOptions.class, FuncType.TV_GetParent, (EntryPoint.Getter<FloorOptions, IMerlinObj>) (md, obj) -> null);
		register(MaterialDB.class, FuncType.TV_GetParent, (EntryPoint.Getter<MaterialDB, IMerlinObj>) (md, obj) -> null);

		
		registerIcon(MaterialDB.class, materialsIcon);

		registerType(MaterialDB.class, MaterialDB.PROP_TYPES, Intl.intl("Material Database"), false);

		// Deleting a permanent material cannot be undone; deleting any other material can.
		register(Material.class, FuncType.IsDelUndoable, (EntryPoint.Getter<Material, Boolean>) (md, obj) -> !md.materials.isPermanent(obj));
		registerType(Material.class, Material.PROP_TYPES, Intl.intl("Material"), false);
		register(Material.class, FuncType.GetCompositeRoot, md -> md.materials);
		// Materials are removed through the material database rather than through a hierarchy
		// parent as in the general IMerlinObj delete.
		register(Material.class, FuncType.Delete, new EntryPoint.Action<Material, Boolean, Object>() {
			@Override
			public Boolean perform(EvdatorData md, Material obj, Object arg) {
				MaterialDB db = md.materials;
				return db.remove(obj, true);
			}
		});
		register(Material.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Material, Icon>() {
			@Override
			public Icon get(EvdatorData md, Material obj, Consumer<Icon> whenReady) {
				// Returns the first icon that getIconsAsync hands back now, and forwards the first
				// icon of the later batch to whenReady once it is ready.
				return guiUtil.getIconsAsync(icons -> whenReady.accept(icons[0]), obj, 16, 16, 0, thunderheadeng.gui.guiUtil.ImageFilter.NORMAL)[0];
			}
		});
		// Conflicts are found among all materials under the material root returned by
		// GetCompositeRoot.
		register(Material.class, FuncType.GetConflict, getStandardConflictGetter(Material.class));

		// Build the entry point of every registered class up front.
		for (Pair<Class<?>, FuncType> funcEntry: s_funcs.keySet()) {
			get(funcEntry.v1);
		}
	}

	/**
	 * Uses the object's runtime class, so the object must not be null; the object is passed along
	 * only so findFunc receives it while the entry point is being built.
	 */
	public static <T> EntryPoint<T> get(T obj) {
		return get(obj.getClass(), obj);
	}

	/**
	 * Returns the cached entry point for the class, building it on first request.
	 */
	public static synchronized <T> EntryPoint<T> get(Class clazz) {
		return get(clazz, null);
	}

	/**
	 * Synchronized so two threads cannot build and cache different entry points for the same
	 * class. After the first build the same instance is always returned, whatever later
	 * registrations have been made.
	 */
	private static synchronized <T> EntryPoint<T> get(Class clazz, T obj) {
		EntryPoint<T> ep = s_entryPoints.get(clazz);
		if (ep != null) {
			return ep;
		}
		// Each tree slot is resolved on its own, so a class may take its name from an interface,
		// its icon from itself and its parent getter from a superclass.
		TVEntryPoint<T> tvep = new TVEntryPoint<T>(
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetErrors, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetRuntimeErrors, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetName, obj),
				(EntryPoint.Setter) findFunc(clazz, FuncType.TV_SetName, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_CanRename, obj),
				(EntryPoint.AsyncGetter) findFunc(clazz, FuncType.TV_GetIcon, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetBaseFont, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_IsVisible, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_IsEnabled, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetForcedAutoexpand, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_IsLeaf, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetChildren, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetParent, obj));
		ep = new EntryPoint(clazz, tvep,
				(EntryPoint.Getter) findFunc(clazz, FuncType.GetDeletionErr, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.GetConflict, obj),
				(EntryPoint.Action) findFunc(clazz, FuncType.Delete, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.IsAutoDeleteGroup, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.IsDelUndoable, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.IsVisible, obj),
				(EntryPoint.Setter) findFunc(clazz, FuncType.SetVisible, obj),
				(EntryPoint.Supplier) findFunc(clazz, FuncType.GetCompositeRoot, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.GetNameFormatRules, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.GetNameGenerator, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.GetUniqueNameGroup, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.IsIndexed, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.IsMovable, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetType, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.CategoryName, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.DomainRequiredType, obj),
				(EntryPoint.Getter) findFunc(clazz, FuncType.CanShowInReferencingLists, obj),
				(EntryPoint.Supplier) findFunc(clazz, FuncType.GetPropertyDefs, obj),
				(EntryPoint.Supplier) findFunc(clazz, FuncType.IsSearchType, obj));
		// Cached under the exact class asked for, so subclasses without registrations of their own
		// still get their own cache entry.
		s_entryPoints.put(clazz, ep);
		return ep;
	}

	/**
	 * Replaces an empty collection with a new ArrayDeque before adding, so callers can start from
	 * the immutable Collections.emptyList() and allocate only on the first error. Callers must
	 * keep the returned collection, because the one they passed may not be the one that was added
	 * to.
	 */
	private static Collection<SimError> lazyAdd(Collection<SimError> coll, SimError err) {
		if (coll.isEmpty()) {
            coll = new ArrayDeque<>();
        }
        coll.add(err);
		return coll;
	}

	/**
	 * Convenience wrappers for callbacks that ignore their input and always return the given
	 * value.
	 */
	public static <T, RetT> EntryPoint.Getter<T, RetT> always(RetT value) {
		return new ConstantGetter<>(value);
	}

	public static <T, RetT> EntryPoint.Supplier<T, RetT> alwaysSupp(RetT value) {
		return new ConstantSupplier<>(value);
	}
	
	/**
	 * Returns the registered callback found through the class hierarchy, or the default for the
	 * kind; it only returns null when neither exists.
	 */
	private static <T extends IMerlinObj> EntryPoint.Func<T> findFunc(Class<?> clazz, FuncType funcType, Object obj) {
		EntryPoint.Func<T> func = findFuncHelper(clazz, funcType);
		return (func != null) ? func : s_defaults.get(funcType);
	}
	
	/**
	 * Search order is depth first: the exact class, then its whole superclass chain including the
	 * interfaces of those superclasses, and only then the class's own interfaces in declaration
	 * order. Example: for C extends B implements I, where B implements J, the order is C, B, B's
	 * ancestors, J, then I.
	 */
	private static <T extends IMerlinObj> EntryPoint.Func<T> findFuncHelper(Class<?> clazz, FuncType funcType) {
		if (clazz == null) {
			return null;
		}

		// Only an exact match on this class and kind counts here; no subtype matching happens at
		// this step.
		EntryPoint.Func func = s_funcs.get(new Pair(clazz, funcType));
		if (func != null) {
			return func;
		}

		func = findFuncHelper(clazz.getSuperclass(), funcType);
		if (func != null) {
			return func;
		}

		for (Class<?> ifaceClass : clazz.getInterfaces()) {
			func = findFuncHelper(ifaceClass, funcType);
			if (func != null) {
				return func;
			}
		}
		return null;
	}

	/**
	 * One entry point per distinct class that has at least one registration, in first-registration
	 * order. Classes that only inherit callbacks are not listed.
	 */
	public synchronized static List<EntryPoint> getAll() {
		return s_funcs.keySet().stream()
				.map(key -> key.v1)
				.distinct()
				.<EntryPoint>map(EntryPointFactory::get)
				.toList();
	}

	/**
	 * Returns the same stored value for every object and document.
	 */
	private static class ConstantGetter<T, ReturnT> implements EntryPoint.Getter<T, ReturnT> {
		private final ReturnT d_value;

		public ConstantGetter(ReturnT value) {
			d_value = value;
		}
		@Override
		public ReturnT get(EvdatorData md, T obj) {
			return d_value;
		}
	}

	private static class ConstantSupplier<T, ReturnT> implements EntryPoint.Supplier<T, ReturnT> {
		private final ReturnT d_value;

		public ConstantSupplier(ReturnT value) {
			d_value = value;
		}

		@Override
		public ReturnT get(EvdatorData md) {
			return d_value;
		}
	}

	/**
	 * Returns its value straight away and never calls whenReady.
	 */
	private static class ConstantAsyncGetter<T, ReturnT> implements EntryPoint.AsyncGetter<T, ReturnT> {
		private final ReturnT d_value;

		public ConstantAsyncGetter(ReturnT value) {
			d_value = value;
		}

		@Override
		public ReturnT get(EvdatorData md, T obj, Consumer<ReturnT> whenReady) {
			return d_value;
		}
	}

	/**
	 * Accepts the value and changes nothing; used where a setter is required but there is nothing
	 * to set.
	 */
	private static class NullSetter<T, ArgT> implements EntryPoint.Setter<T, ArgT> {
		@Override
		public void set(EvdatorData md, T obj, ArgT arg) {
			// Do nothing
		}
	}

	/**
	 * Ignores its inputs and returns the value given at construction, such as false for the
	 * default Delete.
	 */
	private static class NullAction<T, ReturnT, ArgT> implements EntryPoint.Action<T, ReturnT, ArgT> {
		private final ReturnT d_value;

		public NullAction(ReturnT defReturn) {
			d_value = defReturn;
		}

		@Override
		public ReturnT perform(EvdatorData md, T obj, ArgT arg) {
			return d_value;
		}
	}

	/**
	 * Builds the managers on the first perform call and returns that same collection on every
	 * later call, whatever object or view is then passed.
	 */
	private static abstract class MVMgrConstructor<T> implements
			EntryPoint.Action<T, Collection<? extends IMerlinDispMgr<?>>,
					ModelView> {
		private Collection<? extends IMerlinDispMgr<?>> d_managers;

		@Override
		public Collection<? extends IMerlinDispMgr<?>> perform(EvdatorData md, T obj, ModelView mv) {
			if (d_managers != null) {
				return d_managers;
			}

			d_managers = create(md, obj, mv);
			return d_managers;
		}

		protected abstract Collection<? extends IMerlinDispMgr<?>> create(EvdatorData md, T obj,
																	  ModelView mv);

	}

	/**
	 * Searches every object of the given class under the object's composite root and returns the
	 * first one that theUtil.equal matches with it, or null when none does.
	 */
	public static <T> EntryPoint.Getter<T, T> getStandardConflictGetter(Class<T> clazz) {
		return new EntryPoint.Getter<T, T>() {
			@Override
			public T get(EvdatorData md, T obj) {
				Collection<T> members = EntryPointFactory.get(obj).getRootComposite(md).flatten(clazz);
				for (T conflict: members) {
					if (theUtil.equal(obj, conflict)) {
						return conflict;
					}
				}

				return null;
			}
		};
	}

	/**
	 * True when every object of the type under root is itself in delObjs or has an ancestor in
	 * delObjs, found by walking hierarchy parents until null. A root holding no objects of the
	 * type also gives true.
	 */
	public static <T> boolean deletingAllOfType(EvdatorData vd, Set<? extends IMerlinObj> delObjs, Class<T> type, Composite<? super T> root) {
		return root.flatten(type).stream().allMatch(obj -> {
			Object mobj = obj;

			while (mobj != null) {
				if (delObjs.contains(mobj)) {
					return true;
				}
				mobj = vd.hierarchy.getParent(mobj);
			}

			return false;
		});
	}

	/**
	 * Summary error for a group: the message is the count written as text and the action is empty.
	 */
	public static class CompositeSimError extends SimError {
		public final int errorCount;

		/**
		 * Without an explicit type, the summary is a DATA error.
		 */
		public CompositeSimError(SimError.Level level, int errorCount, Collection<? extends IMerlinObj> causeObjs) {
			this(level, errorCount, causeObjs, SimError.Type.DATA);
		}

		public CompositeSimError(SimError.Level level, int errorCount, Collection<? extends IMerlinObj> causeObjs, SimError.Type type) {
			super(level, Integer.toString(errorCount), "", causeObjs, type);
			this.errorCount = errorCount;
		}
	}

	/**
	 * Each call of the group's function evaluates the getter again for the document it is given,
	 * so the group reflects the current contents rather than a snapshot.
	 */
	public static <T> EntryPoint.Getter<T, EntryPoint.INameGroup> nameGroup(Function<EvdatorData, ? extends Collection<?>> getter) {
		EntryPoint.INameGroup group = (vd) -> getter.apply(vd);
		return new ConstantGetter<>(group);
	}

	/**
	 * Example: "a/b - c" first becomes "a_b   c" once the slash is swapped and the dash turned
	 * into a space, then each run of spaces becomes one underscore, giving "a_b_c".
	 */
	public static String makeValidType(String name) {
		String result = name.replace('/', '_').replace('\\', '_').replace("-", " ");
		// Replace all sequential spaces with a single underscore
		String noSpaces = FIND_MULTI_SPACES.matcher(result).replaceAll(m -> "_");
		return noSpaces;
	}
}
