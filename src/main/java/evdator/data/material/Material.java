package evdator.data.material;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.NamedMerlinObj;
import evdator.feature.props.PropertyDefs;

/**
 * Represents a material with one or more image channels such as diffuse bump and opacity channels.
 * 
 * The material supports the same properties as the MatAttrs class.
 */
public class Material extends NamedMerlinObj implements IAdvancedMaterial, ISurrogate {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<Material> PROP_TYPES = new PropertyDefs<Material>(Material.class, PropertyDefs.legacy(null), NamedMerlinObj.PROP_TYPES);

	private static final TypedProp<Integer> PROP_VERSION = TypedProps.newProp("version", 0);
	private static final TypedProp<String> PROP_MAT_NAME = TypedProps.newProp("name", String.class);
	private static final TypedProp<UnitDouble> PROP_WIDTH = TypedProps.newProp("width", UnitDouble.class, new UnitDouble(1, SI.METER));
	private static final TypedProp<UnitDouble> PROP_HEIGHT = TypedProps.newProp("height", UnitDouble.class, new UnitDouble(1, SI.METER));
	
	@SuppressWarnings("deprecation")
	@Deprecated private static final TypedProp<String> PROP_UNITS = TypedProps.newProp("length_unit", SI.METER.toString());
	
	private enum PropVersion {
		/**
		 * Ordinals are written to files, so new versions must be added only at the end and never
		 * reordered.
		 */
		VERSION_0000,//original with ordinal 0
		VERSION_0001,//using SI compliant units ordinal 1
		VERSION_0002;//added SPECULAR_COLOR ordinal 2
		/**
		 * The last constant is always the current version that save writes.
		 */
		public static PropVersion curr() {return PropVersion.values()[PropVersion.values().length-1];}
	}

	/** Real-world width and height
	 */
	private UnitDouble d_width, d_height;
	private IMatAttrs d_material;

	public Material(String name, IMatAttrs mat) {
		this(name, mat, PROP_WIDTH.defVal, PROP_HEIGHT.defVal);
	}

	public Material(String name, IMatAttrs mat, UnitDouble width, UnitDouble height) {
		super(name);
		this.d_material = mat;
		this.d_width = width;
		this.d_height = height;
	}

	@Override
	protected PropertyDefs<Material> getPropertyDefs() {
		return PROP_TYPES;
	}

	/**
	 * Provides a copy of this object. It does not clone the images embedded within this material.
	 */
	@Override
	public Material clone() {
		return (Material)super.clone();
	}

	/**
	 * Provides a copy of this material whose images are made hashable.
	 */
	public HashMaterial makeImagesHashable() {
		Material result = this.clone();
		// The result is passed to HashMaterial, so its images are hashable while this material
		// keeps its own attributes.
		result.d_material = MatUtil.makeImagesHashable(this.d_material);
		return new HashMaterial(result);
	}

	/**
	 * Gets a list of images used by this material. The list contains one entry per
	 * textured channel. The list may contain duplicate entries if the same image is supplied
	 * to multiple channels. Use images returned by this method as formal arguments
	 * to the setImages method.
	 * 
	 * @see #setImages(List)
	 */
	public List<IImage> getImages() {
		List<IImage> images = new ArrayList<IImage>();
		for (MatChannel chnl : MatChannel.values()) {
			Texture tex = d_material.getTexture(chnl);
			if (tex != null) {
				images.add(tex.image);
			}
		}
		return images;
	}

	/**
	 * Replaces the images used by this material with the supplied images. The
	 * images list must be ordered like the return value of the getImages method.
	 * 
	 * @see #getImages()
	 */
	public void setImages(List<IImage> images) {
		// Only MatAttrs can have textures applied, so other attribute types are left as they are.
		if (images.isEmpty() || !(d_material instanceof MatAttrs)) {
			return;
		}
		MatAttrs dmat = (MatAttrs) d_material;
		int ix = 0;
		for (MatChannel chnl : MatChannel.values()) {
			Texture tex = d_material.getTexture(chnl);
			if (tex == null) {
				continue;
			}
			// Images are used in channel order, matching getImages; a list shorter than the
			// textured channel count throws.
			IImage newImg = images.get(ix++);
			// Only the image changes; mode, wrapping, border color and uv set are kept from the
			// old texture.
			tex = new Texture(newImg, tex.mode, tex.wrapS, tex.wrapT, tex.borderColor, tex.uvSet);
			dmat = dmat.applyTexture(chnl, tex);
		}
		d_material = dmat;
		changedEvt();
	}

	public void setAttributes(IMatAttrs mat) {
		this.d_material = mat;
		changedEvt();
	}

	@Override
	public IMatAttrs getAttributes() {
		return d_material;
	}

	/**
	 * Gets the 'real-world' image size on the x axis. See {@link #setWidth(UnitDouble) setWidth} for details.
	 */
	public UnitDouble getWidth() {
		return d_width;
	}

	/**
	 * This property represents the desired 'real-world' size of the image on the x
	 * axis.
	 */
	protected void setWidth(UnitDouble width) {
		d_width = width;
		changedEvt();
	}

	/**
	 * Gets the 'real-world' image size on the y axis. See {@link #setHeight(UnitDouble) setHeight} for details.
	 */
	public UnitDouble getHeight() {
		return d_height;
	}

	/**
	 * This property represents the desired 'real-world' size of the image on the y
	 * axis.
	 */
	protected void setHeight(UnitDouble height) {
		d_height = height;
		changedEvt();
	}

	/**
	 * Sets the 'real-world' size of this material's image.
	 */
	public void setSize(UnitDouble width, UnitDouble height) {
		// Equal sizes are skipped so no change event is raised; a null current width or height
		// throws.
		if (d_width.equals(width) && d_height.equals(height)) {
			return;
		}
		d_width = width;
		d_height = height;
		changedEvt();
	}

	/**
	 * Returns whether every texture of this material refers to a valid image.
	 */
	public boolean isValid() {
		for (MatChannel chnl : MatChannel.values()) {
			Texture tex = d_material.getTexture(chnl);
			if (tex != null && !tex.image.isValid())
				return false;
		}

		return true;
	}

	/**
	 * Produces a copy of the image as a TYPE_INT_RGB image, which Java2D
	 * Graphics2D can draw into.
	 * 
	 * @param img
	 *            BufferedImage to be copied, may be null
	 * @return the RGB copy, or null if the image provided is null
	 */
	public static BufferedImage makeSafe(BufferedImage img) {
		if (img == null) {
			return null;
		}
		// TYPE_INT_RGB has no alpha, so transparent pixels come out with the alpha removed.
		BufferedImage compat = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = compat.createGraphics();
		g2d.drawImage(img, null, 0, 0);
		g2d.dispose();
		return compat;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[[Texture]");
		sb.append("name=");
		sb.append(getName());
		sb.append(" ");
		for (MatChannel chnl : MatChannel.values()) {
			if (!MatUtil.isSupported(d_material, chnl)) {
				continue;
			}
			Color c = d_material.getColor(chnl);
			Texture tex = d_material.getTexture(chnl);
			// Write a channel descriptor: its name followed by a colon
			sb.append(chnl.name());
			sb.append(": ");
			// Write the color if available
			if (c != null) {
				sb.append("color=");
				sb.append(c.toString());
				sb.append(" ");
			}
			if (tex != null) {
				// Write the file name of the image
				sb.append("tex=");
				sb.append(new File(tex.image.getFilename()).getName());
				sb.append(" ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	//*******************************************************************************
	//* Evdator file I/O
	//*******************************************************************************
	/**
	 * Writes a version number followed by the material attributes and size.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// The version is written so readObject can read it, but readObject does not act on it.
		final int VERSION = 1;
		oos.writeInt(VERSION);
		// When the stream is an IPropertySet, texture images are cached in the stream; otherwise
		// they are not saved.
		if (oos instanceof IPropertySet) {
			IPropertySet ips = (IPropertySet) oos;
			ips.set(Texture.PROP_CACHE_IN_STREAM, true);
		} else {
			System.err.println("Texture not saved with material: ObjectOutputStream was not an IPropertySet.");
		}
		// Field order here must match readObject exactly.
		oos.writeObject(d_material);
		oos.writeObject(d_width);
		oos.writeObject(d_height);
	}

	/**
	 * Reads the data written by writeObject.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// version, currently unused
		ois.readInt();
		d_material = (IMatAttrs)ois.readObject(); 
		d_width = (UnitDouble)ois.readObject();
		d_height = (UnitDouble)ois.readObject();
	}

	//*******************************************************************************
	//* Material I/O
	//* Stores the material as XML properties; image file names are stored
	//* relative to the given directory.
	//*******************************************************************************

	public void save(File dir, String filename) throws IOException {
		TeciProps tp = new TeciProps();
		tp.set(PROP_MAT_NAME, getName());
		tp.set(PROP_VERSION, PropVersion.curr().ordinal());

		tp.set(PROP_WIDTH, getWidth());
		tp.set(PROP_HEIGHT, getHeight());
		getAttributes().save(tp, img -> {
			File file = new File(img.getFilename());
			// Image paths are stored relative to dir so the saved material can be moved together
			// with its images.
			return FilenameManager.getRelativeFilename(dir, file, false);
		});

		File f = new File(dir, filename);
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(f);
			tp.storeToXML(os, null);
		} 
		catch (Throwable e) {
			// IOExceptions pass through unchanged; any other throwable is wrapped so callers see
			// only IOException.
			if (e instanceof IOException) {
				throw ((IOException) e);
			}
			throw new IOException(e);
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}
	
	public static Material load(File dir, String filename) throws IOException {
		File propsFile = new File(dir, filename);
		TeciProps tp = loadProps(propsFile);

		// Fall back to the file name when no name is stored
		String name = tp.getString(PROP_MAT_NAME);
		if (name == null) {
			// With no stored name, the file name without its extension is used.
			name = FilenameManager.splitFilename(filename)[0];
		}

		UnitDouble width = tp.getUnitDouble(PROP_WIDTH);
		UnitDouble height = tp.getUnitDouble(PROP_HEIGHT);

		IMatAttrs matAttrs = IMatAttrs.load(tp, fn -> {
			// resolve image file names relative to the material directory
			File file = FilenameManager.resolveFile(dir, fn, false);
			// Relative names are resolved against the directory that holds the material file, the
			// same one save used.
			return ImageManager.getImage(file.getAbsolutePath(), 3, 0);
		});
		return new Material(name, matAttrs, width, height);
	}

	private static TeciProps loadProps(File infoFile) throws IOException {
		InputStream is = null;
		try {
			is = new FileInputStream(infoFile);

			TeciProps tp = new TeciProps();
			tp.loadFromXML(is);

			int version = tp.getInt(PROP_VERSION);

			// Files older than VERSION_0001 are converted in memory to the current layout before
			// anything reads them.
			if (version < PropVersion.VERSION_0001.ordinal()) {
				// Old files store no name; derive it from the file name.
				String name = FilenameManager.splitFilename(infoFile.getName())[0];
				tp.set(PROP_MAT_NAME, name);

				// Parse underlying double as SI or imperial, as indicated by old unit enum.
				Unit lenUnit = getLenUnit(tp);
				// Old files store plain numbers in the unit from length_unit; defaults are given
				// in that unit too.
				double width = tp.getDouble((String) PROP_WIDTH.key, PROP_WIDTH.defVal.getValue(lenUnit));
				double height = tp.getDouble((String) PROP_HEIGHT.key, PROP_HEIGHT.defVal.getValue(lenUnit));

				// Construct a unit double, possibly converting to meters in the process
				tp.set(PROP_WIDTH, new UnitDouble(width, lenUnit));
				tp.set(PROP_HEIGHT, new UnitDouble(height, lenUnit));

				// Remove the backwards compatibility prop
				tp.remove(PROP_UNITS);
				// Mark it as converted
				tp.set(PROP_VERSION, PropVersion.curr().ordinal());

				String imgName = infoFile.getName();
				imgName = FilenameManager.splitFilename(imgName)[0];
				// The diffuse texture name is the properties file name without its extension.
				tp.set("diffuse.tex", imgName);
				// Old files use the image of the same name as diffuse texture with a white diffuse color
				IMatAttrs.DIFFUSE_COLOR.save(tp, i -> "", Color.WHITE);
			}

			// Runs on its own check, so a converted VERSION_0000 file and a VERSION_0001 file both
			// receive the specular default.
			if (version < PropVersion.VERSION_0002.ordinal()) {
				// Older files predate the specular color; store its default
				IMatAttrs.SPECULAR_COLOR.save(tp, i -> "", IMatAttrs.SPECULAR_COLOR.defVal);
			}

			return tp;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static Unit getLenUnit(TeciProps props) {
		String prop = props.getString(PROP_UNITS);
		if (prop == null) {
			// When no unit is stored, or it is unknown or not a length, meters are used.
			return SI.METER;
		}

		int UNIT_METERS = 0;
		int UNIT_FEET = 1;

		// Old files store the unit as an index, 0 for meters and 1 for feet; other values are
		// parsed as unit names.
		if (prop.equals(Integer.toString(UNIT_METERS))) {
			return SI.METER;
		} else if (prop.equals(Integer.toString(UNIT_FEET))) {
			return NonSI.FOOT;
		} else {
			try {
				Unit u = Unit.valueOf(prop);
				// Only units that convert to meters are accepted; for example a mass unit is
				// reported and meters are used instead.
				if (UnitDouble.areCompatible(u, SI.METER)) {
					return u;
				} else {
					String msg = String.format(Intl.intl("Incompatible unit: %s"), prop);
					System.err.println(msg);
				}
			} catch (IllegalArgumentException e) {
				String txt = String.format(Intl.intl("Unrecognized unit: %s"), prop);
				System.err.println(txt);
			}
		}
		return SI.METER;
	}
	
	
	@Override
	public boolean surrogateEquals(Object comparable) {
		if (comparable == this) {
			return true;
		}
		// Exact class equality, so a subclass never equals a Material.
		if (comparable == null || !comparable.getClass().equals(getClass())) {
			return false;
		}
		Material mat = (Material)comparable;
		boolean propsEqual = super.surrogateEquals(comparable);
		return propsEqual && d_width.epsilonEquals(mat.d_width, 1.0e-12)
		   && d_height.epsilonEquals(mat.d_height, 1.0e-12)
		   && MatUtil.makeImagesHashable(d_material).equals(MatUtil.makeImagesHashable(mat.d_material));
	}
}
