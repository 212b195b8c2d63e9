/*
 * Declares the application's typed preference keys with their defaults and sends every read and
 * write through one preference store. That store is an alternate one if installed and otherwise
 * the running application's preferences. Each static getter and setter calls instance() on every
 * use, so installing an alternate store redirects all later calls at once. A version enum stamps
 * the store in save() and is read back by getVersion() for compatibility checks. Several defaults
 * are computed while the class initializes, so the unit system, backup and application classes
 * they call are loaded then.
 */
package evdator;

import java.awt.Color;
import java.io.File;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.mv.displays.MerlinDispProps;
import evdator.unitsystem.SIUS;

public class MerlinPrefs
{

    /**
     * Constants are stored by ordinal, so new versions must be appended at the end and existing
     * ones never reordered, or stored numbers would map to the wrong constant.
     */
    public enum Version
    {
        VER_0000, VER_0001, VER_0002, VER_0003, VER_0004, VER_0005;

        /**
         * Returns the last declared constant, currently VER_0005 with ordinal 5, so appending a
         * constant makes it current with no other change.
         */
        static Version curr()
        {
            return Version.values()[Version.values().length - 1];
        }
    }

    /**
     * Defaults to ordinal 0, so a store that was never stamped by save() reads as VER_0000.
     */
    public static final TypedProp<Integer> VERSION
        = TypedProps.newProp("Evdator.version", Version.VER_0000.ordinal());

    public static final TypedProp<String> KEY_UNITSYSTEM_PROP = TypedProps.newProp("KEY_UNITSYSTEM_PROP",
                                                                                   SIUS.getInstance().getSystemName());

    public static final TypedProp<Boolean> BACKUP_AUTOSAVE = TypedProps.newProp("Backup.autosave", true);

    public static final TypedProp<Boolean> BACKUP_BACKUPONOPEN = TypedProps.newProp("Backup.backupOnOpen", true);

    /**
     * Stored as a plain number of minutes, converted from the backup class's default period when
     * this class initializes.
     */
    public static final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL
        = TypedProps.newProp("Backup.autosave.interval", ModelBackup.DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE));

    public static final TypedProp<Boolean> CHECK_VERSION_STARTUP = TypedProps.newProp("CHECK_VERSION_STARTUP", true);

    public static final TypedProp<Boolean> BACKUP_CUSTOMDIR = TypedProps.newProp("Backup.customdir", false);

    public static final TypedProp<String> BACKUP_CUSTOMDIR_PATH = TypedProps.newProp("Backup.customdir.path", "");
    public static final TypedProp<Boolean> LIST_EDITORS_PROMPT_TO_SAVE = TypedProps.newProp("listEditorsPromptToSave",
                                                                                             true);
    public static final TypedProp<Boolean> KEY_ANNOTATE = TypedProps.newProp("AnnotateLevelNames", false);

    public static final TypedProp<Integer> UNDO_STACK_SIZE = TypedProps.newProp("UndoStackSize", 50);

    public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_VP10
        = TypedProps.newProp("ModelView.useHardwareSkinning", false);

    public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_GLSL140
        = TypedProps.newProp("ModelView.useHardwareSkinningGLSL140", false);

    /**
     * The product 16 * 1024 * 1024 is 16,777,216 in int arithmetic, and the final 16L widens it to
     * long, giving 268,435,456.
     */
    public static final TypedProp<Long> KEY_RFIXED_MAX_VB_SIZE = TypedProps.newProp("ModelView.rfixed.maxVBSize",
                                                                                    16 * 1024 * 1024 * 16L);

    /**
     * Default path is computed once, at class initialization, from the environment; see
     * getDefaultLicenseDir.
     */
    public static final TypedProp<String> KEY_LICENSEDIR_PROP = TypedProps.newProp("LicenseDir", getDefaultLicenseDir());

    public static final TypedProp<String> KEY_LICENSEDSERVER_PROP = TypedProps.newProp("LicenseServer", "");

    public static final TypedProp<String> LastScreenShotAbsoluteProp = TypedProps.newProp("File.lastAbs.ScreenShot",
                                                                                          "");

    public static final TypedProp<Integer> LastScreenShotWidth = TypedProps.newProp("File.screenShot.width", 1024);

    public static final TypedProp<Integer> LastScreenShotHeight = TypedProps.newProp("File.screenShot.height", 768);

    public static final TypedProp<Boolean> LastScreenShotPyroButton
        = TypedProps.newProp("File.screenShot.pyroButton", true);

    public static final TypedProp<Boolean> POVScreenShotPOVFile = TypedProps.newProp("File.screenShot.POVFile", false);

    public static final TypedProp<Boolean> POVScreenShotAntiAlias
        = TypedProps.newProp("File.screenShot.AntiAlias", true);

    public static final TypedProp<Boolean> POVScreenShotShadows = TypedProps.newProp("File.screenShot.Shadows", true);

    public static final TypedProp<Boolean> ShowCustomProfilesWarning
        = TypedProps.newProp("ProfilesPanel.showProfilesWarning", true);

    public static final TypedProp<Boolean> ShowGuidesProp = TypedProps.newProp("ModelView.showGuides", true);

    public static final TypedProp<Boolean> ShowSystemMouseProp = TypedProps.newProp("ModelView.showSystemMouse", true);

    public static final TypedProp<Boolean> ShowTexturesProp3d = TypedProps.newProp("ModelView.3d.showTextures", true);
    public static final TypedProp<Boolean> ShowOutlinesProp3d = TypedProps.newProp("ModelView.3d.showOutlines", true);
    public static final TypedProp<Boolean> DrawWireframeProp3d = TypedProps.newProp("ModelView.3d.drawWireframe",
                                                                                    false);
    public static final TypedProp<Boolean> UseSmoothLightingProp3d
        = TypedProps.newProp("ModelView.3d.useSmoothLighting", true);
    public static final TypedProp<Float> OpacityProp3d = TypedProps.newProp("ModelView.3d.opacity", 1f);

    public static final TypedProp<Boolean> ShowTexturesProp2d = TypedProps.newProp("ModelView.2d.showTextures", true);
    public static final TypedProp<Boolean> ShowOutlinesProp2d = TypedProps.newProp("ModelView.2d.showOutlines", true);
    public static final TypedProp<Boolean> DrawWireframeProp2d = TypedProps.newProp("ModelView.2d.drawWireframe",
                                                                                    false);
    public static final TypedProp<Boolean> UseSmoothLightingProp2d
        = TypedProps.newProp("ModelView.2d.useSmoothLighting", false);
    public static final TypedProp<Float> OpacityProp2d = TypedProps.newProp("ModelView.2d.opacity", 1f);

    /**
     * Stores the prefId number of the enum constant rather than the constant itself.
     */
    public static final TypedProp<Integer> ColorRoomsByProp
        = TypedProps.newProp("ModelView.colorBy", MerlinDispProps.ColorRoomsBy.SET_COLOR.prefId);

    @SuppressWarnings("hiding")
    @Deprecated
    public static final TypedProp<Boolean> KEY_USEVERTEXBUFFERS = TypedProps.newProp("ModelView.useVertexBuffers",
                                                                                     false);

    @Deprecated
    public static final TypedProp<Boolean> SCENE_SHADERS = TypedProps.newProp("ModelView.scene.shaders", true);

    @Deprecated
    public static final TypedProp<Double> SCENE_ANISOTROPIC_FILTERING = TypedProps.newProp("ModelView.scene.anisotropicFilter",
                                                                                           4.0);

    @Deprecated
    public static final TypedProp<Integer> SCENE_MULTISAMPLES = TypedProps.newProp("ModelView.scene.multisamples", 4);

    public static final TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET
        = TypedProps.newProp("Results.openThroughSocket", true);

    public static final TypedProp<Double> DISPLAY_EDGE_ERROR = TypedProps.newProp("Display.edgeError", 0.01);
    public static final TypedProp<Double> DISPLAY_FACE_ERROR = TypedProps.newProp("Display.faceError", 0.1);

    public static final TypedProp<Boolean> LABEL_AUTO_COLOR = TypedProps.newProp("Labels.autoColor", true);
    public static final TypedProp<Color> LABEL_CUSTOM_COLOR = TypedProps.newProp("Labels.customColor", Color.class,
                                                                                 Color.WHITE);
    public static final TypedProp<Integer> LABEL_ALPHA = TypedProps.newProp("Labels.alpha", 255);
    public static final TypedProp<Integer> LABEL_FONT_SIZE = TypedProps.newProp("Labels.fontSize", 12);

    /**
     * Created with only a value type and no explicit default, unlike most keys here.
     */
    public static final TypedProp<String> OPEN_DIR_PREF = TypedProps.newProp("LastDir.Open", String.class);

    public static final TypedProp<String> LIB_DLG_LAST_LIB = TypedProps.newProp("LastLib.LibraryDlg", String.class);

    /**
     * Default is looked up from the application's data directory when this class initializes.
     */
    public static final TypedProp<String> LIB_DLG_OPEN_DIR_PREF = TypedProps.newProp("LastDir.LibraryDlg",
                                                                                     EvdatorApp.getAppDataDir("Evdator"));

    public static final TypedProp<String> AVATAR_IMPORT_DIR_PREF = TypedProps.newProp("LastDir.AvatarImport",
                                                                                      String.class);

    public static final TypedProp<Boolean> MESH_OPTIMIZATION = TypedProps.newProp("Mesh.optimize", true);

    public static final TypedProp<Boolean> SKIP_UPDATE = TypedProps.newProp("Update.skip", false);
    public static final TypedProp<String> SKIP_UPDATE_VERSION = TypedProps.newProp("Update.skipVersion", "");

    /**
     * When non-null, replaces the application's preferences for every getter and setter; stays
     * null until installAlternate is called.
     */
    private static TeciProps s_installedPrefs = null;

    /**
     * Passing null restores the fallback to the running application's preferences; the given store
     * is kept by reference.
     */
    public static void installAlternate(TeciProps prefs)
    {
        s_installedPrefs = prefs;
    }

    /**
     * Joins the ALLUSERSPROFILE environment variable with Application Data, Evdator and license
     * using the platform separator; for example a value of C:\ProgramData on Windows yields
     * C:\ProgramData\Application Data\Evdator\license.
     */
    private static String getDefaultLicenseDir()
    {
        String dirSep = File.separator;
        String programData = System.getenv("ALLUSERSPROFILE");
        return programData + dirSep + "Application Data" + dirSep + "Evdator" + dirSep + "license";
    }

    /**
     * Resolved on every call rather than cached, so the choice follows the latest installAlternate
     * and the current application's preferences.
     */
    public static TeciProps instance()
    {
        if (s_installedPrefs != null)
            return s_installedPrefs;
        else
            return Application.getApp().getPrefs();
    }

    public static double getDouble(TypedProp<Double> prop)
    {
        return instance().getDouble(prop);
    }

    /**
     * Wraps the raw stored number in storeUnit; this must be the same unit the matching set call
     * converted to, or the value is read in the wrong unit.
     */
    public static UnitDouble getUnitDouble(TypedProp<Double> prop, Unit storeUnit)
    {
        return new UnitDouble(instance().getDouble(prop), storeUnit);
    }

    public static float getFloat(TypedProp<Float> prop)
    {
        return instance().getFloat(prop);
    }

    public static String getString(TypedProp<String> prop)
    {
        return instance().getString(prop);
    }

    public static int getInt(TypedProp<Integer> prop)
    {
        return instance().getInt(prop);
    }

    public static boolean getBoolean(TypedProp<Boolean> prop)
    {
        return instance().getBoolean(prop);
    }

    public static long getLong(TypedProp<Long> prop)
    {
        return instance().getLong(prop);
    }

    public static <T> T get(TypedProp<T> prop)
    {
        return instance().get(prop);
    }

    public static <T> void set(TypedProp<T> prop, T val)
    {
        instance().set(prop, val);
    }

    /**
     * Converts val into storeUnit before storing the plain double; for example 120 seconds stored
     * with minutes as the unit saves 2.0, which getUnitDouble later wraps back as 2 minutes.
     */
    public static void set(TypedProp<Double> prop, UnitDouble val, Unit storeUnit)
    {
        MerlinPrefs.set(prop, val.getValue(storeUnit));
    }

    /**
     * Code to support backward / forward compatibility concerns.
     */
    public static Version getVersion()
    {
        // Raw ordinal as written by save(), or the VER_0000 ordinal when never written.
        int ver = instance().getInt(VERSION);
        // Any number outside 0 to the last ordinal falls back to VER_0000; for example a stored 3
        // gives VER_0003 while 7 or -1 gives VER_0000, so a store stamped by a build with more
        // constants is treated as the oldest version.
        return ver < Version.values().length && ver >= 0 ? Version.values()[ver] : Version.VER_0000;
    }

    public static void save()
    {
        // Only stamps the current version ordinal into the store; other keys are written by their
        // own set calls.
        instance().set(VERSION, Version.curr().ordinal());
    }

}
