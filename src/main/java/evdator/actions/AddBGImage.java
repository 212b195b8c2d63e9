/*
 * Adds a background image to the model, or edits one, through the background-image dialog. run
 * gets the image info from the dialog on the UI thread through md.ui and builds a BGImage from it.
 * Under the write lock it then inserts the image into the scene's image group as one undo step.
 * Inside the dialog, ImageLoader picks a file and loads it, trying a PDF conversion first. It
 * gives the image a starting transform anchored at the default height. applyBGInfo and addBGImage
 * are public static and can be called apart from run.
 */
package evdator.actions;

import static evdator.actions.Undo.insertUndoEntry_delete;
import static evdator.geom.Geometry.ANGLE_UNIT;
import static evdator.geom.Geometry.LENGTH_UNIT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.stage.FileChooser;

import javax.swing.Icon;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.image.PDFConverter;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.scene3d.gui.BGImageDlg.Colors;
import thunderheadeng.scene3d.gui.BGImageDlg.IImageLoader;
import thunderheadeng.scene3d.gui.BGImageDlg.ImageInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.EvdatorData.WriteLock;
import evdator.data.image.BGImage;
import evdator.data.image.ImageGroup;
import evdator.data.image.RasterImage;
import evdator.mv.MerlinColors;

/**
 * Provides the menu options and action for adding a new image to the model.
 */
public class AddBGImage extends AMerlinOp
{
	public static final Icon ICON =
			UIHook.loadIcon("evdator/icons/backgroundImage16.gif");
	public static final UIHook UI_HOOK = new UIHook(new AddBGImage(),
			Intl.intl("New Background Image..."), ICON);

	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		// Shared with the dialog and released in the finally block, so it is freed on cancel and
		// on any exception from the insertion.
		IntermediateGraphicsXfer<String> igx =
				new IntermediateGraphicsXfer<String>();
		try
		{
			// The active floor's working height becomes the starting z of the new image's anchor.
			UnitDouble defZ = md.activeFloor().getWorkingZ();
			ImageInfo info = md
					.ui(() -> newBGImage(app.getMainFrame(), defZ, igx));
			// A null result means the dialog was cancelled, so the model stays untouched.
			if ( info == null ) return;

			// new image needed
			BGImage newImg = new BGImage(info.image.getFilename(), info.image);
			applyBGInfo(newImg, info);

			// put the image into the model
			try (WriteLock lock = md.lockWrite())
			{
				// The undo bracket sits inside the write lock, so creating the group, inserting
				// the image and changing the selection are undone together as "New Image".
				Undo.begin(Intl.intl("New Image"));
				addBGImage(md, newImg);
				Undo.end(md);
			}
		}
		finally
		{
			igx.release();
		}
	}
	
	public static ImageInfo newBGImage(Window parent, UnitDouble defZ, IntermediateGraphicsXfer<String> igx)
	{
		// With no existing image, the dialog starts with nothing loaded.
		return showBGImageDlg(parent, null, igx, defZ);
	}
	
	public static ImageInfo editBGImage(Window parent, BGImage img, IntermediateGraphicsXfer<String> igx)
	{
		// The anchor's current model z, read as a LENGTH_UNIT value, is the default height while
		// editing.
		double defZ = img.getAnchorModel().z();
		return showBGImageDlg(parent, img, igx,
				new UnitDouble(defZ, LENGTH_UNIT));
	}
	
	private static ImageInfo showBGImageDlg(Window parent, BGImage img,
			IntermediateGraphicsXfer<String> igx, UnitDouble defZ)
	{
		EvdatorApp app = EvdatorApp.getApp();
		// Maps each dialog color role to the application's color property for it.
		Map<Colors, Prop<Color>> colorMap = new HashMap<>();
		colorMap.put(Colors.AXIS, MerlinColors.AXIS_COLOR);
		colorMap.put(Colors.AXIS_BOX, MerlinColors.AXIS_BOX_COLOR);
		colorMap.put(Colors.AXIS_TEXT, MerlinColors.AXIS_TEXT_COLOR);
		colorMap.put(Colors.BACKGROUND, MerlinColors.BACKGROUND_COLOR);
		colorMap.put(Colors.ORIGIN, MerlinColors.ORIGIN2D_COLOR);
		ImageLoader imgLoader = new ImageLoader(parent, defZ);
		ImageInfo existing = null;
		// Existing image, transform and opacity seed the dialog so editing starts from the current
		// state.
		if ( img != null )
			existing = new ImageInfo(img.getImage(), img.getTransformInfo(),
					img.getOpacity());
		return BGImageDlg.editImage(parent, app.getModelView().getRenderComp(),
				app.getColorManager(), colorMap, imgLoader,
				app.getUnitSystem().getLength(), igx, existing);
	}
	
	/**
	 * Apply the transform information to the image.
	 * 
	 * @param img
	 * @param info
	 */
	public static void applyBGInfo(BGImage img, ImageInfo info)
	{
		img.setImage(info.image);
		img.setFilename(info.image.getFilename());
		// The anchor and A–B distance from the transform are wrapped as LENGTH_UNIT values and the
		// angle as an ANGLE_UNIT value.
		img.setTransformInfo(info.xform.anchorImage, new UnitPoint3D(
				info.xform.anchorModel, LENGTH_UNIT), info.xform.aImage,
				info.xform.bImage,
				new UnitDouble(info.xform.distABModel, LENGTH_UNIT),
				new UnitDouble(info.xform.abAngle, ANGLE_UNIT));
		img.setOpacity(info.opacity);
	}

	/**
	 * Add the image into the ImageGroup, creating it if needed.
	 * 
	 * @param md
	 * @param image
	 */
	public static void addBGImage(EvdatorData md, RasterImage image)
	{
		ImageGroup ig = getBGGroup(md);
		// The delete entry is recorded before the add, so undo removes the image again.
		insertUndoEntry_delete(md, ig, image);

		ig.add(image);

		// The prior selection is recorded before it is replaced, so undo restores it.
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.set(image);
	}

	/**
	 * Returns the first ImageGroup in the scene if one exists. Otherwise it inserts a new group at
	 * index 0 and records a delete entry for it, so undo also removes the created group.
	 */
	private static ImageGroup getBGGroup(EvdatorData md)
	{
		Collection<ImageGroup> igroups =
				md.sceneGeom.getMembers(ImageGroup.class);
		if ( !igroups.isEmpty() )
			return igroups.iterator().next();

		// No ImageGroup currently exists, so we'll create one.
		ImageGroup ig = new ImageGroup();
		insertUndoEntry_delete(md, md.sceneGeom, ig);
		md.sceneGeom.insert(Arrays.asList(ig), 0);

		return ig;
	}

	private static class ImageLoader implements IImageLoader
	{
		public final UnitDouble d_defZ;

		@Override
		public File choose(Component parent, File currFile)
		{
			// Starts at the current file's path when there is one, in the stored open directory,
			// and offers only the listed raster formats and PDF.
			guiJFXFileChooser chooser = new guiJFXFileChooser(
					(currFile != null ? currFile.getAbsolutePath() : null),
					MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
					null,
					true,
					true,
					false,
					new FileChooser.ExtensionFilter[] {
					FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_GIF,
					FileFilters.EXT_FILTER_JPEG_ALL, FileFilters.EXT_FILTER_PNG,
					FileFilters.EXT_FILTER_PDF, FileFilters.EXT_FILTER_TIFF,
					FileFilters.EXT_FILTER_TARGA });

			File f = chooser.showOpenDialog();
			// The stored directory changes only when a file is chosen. Cancelling leaves it as it
			// was.
			if ( f != null )
				MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
			return f;
		
		}

		/**
		 * Loads the file as an image, trying a PDF conversion first.
		 * Returns null if the conversion was cancelled.
		 */
		@Override
		public Pair<Image, BGImageXform> load(File file) throws IOException
		{
			try
			{
				// A null result from the PDF conversion sends the file to ImageManager by its
				// absolute path.
				IImage image = PDFConverter.convertPDFtoImage(file, d_dlgParent);
				if(image == null) {
					String filename = file.getAbsolutePath();
					image = ImageManager.getImage(filename);
				}
				//downcast
				if(!(image instanceof Image)) {
					throw new IOException(Intl.intl("Could not load image."));
				}

				// The starting transform anchors the model point at (0, 0, defZ), leaves the other
				// points null, and sets the distance to NaN and the angle to 0.
				BGImageXform xform =
						new BGImageXform(null, new Point3d(0, 0,
								d_defZ.getValue(LENGTH_UNIT)), null, null,
								Double.NaN,
								0);
				
				return new Pair<Image, BGImageXform>((Image) image, xform);
			}
			catch (OutOfMemoryError e)
			{
				// Running out of memory is reported as an IOException carrying a size message.
				throw new IOException(Intl.intl("Unable to load image file, the file is too large."));
			}
			catch (CancelledException e)
			{
				// A cancelled conversion yields null instead of an error.
				return null;
			}
		}

		private final Window d_dlgParent;

		public ImageLoader(Window dlgParent, UnitDouble defZ)
		{
			d_dlgParent = dlgParent;
			d_defZ = defZ;
		}
	}
}
