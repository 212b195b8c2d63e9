package thunderheadeng.util;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * File-chooser filters by extension.
 */
public final class FileFilters
{
    private FileFilters() {}

    public static final ExtensionFilter EXT_FILTER_BMP = new ExtensionFilter("Bitmap Images (*.bmp)", "*.bmp");
    public static final ExtensionFilter EXT_FILTER_GIF = new ExtensionFilter("GIF Images (*.gif)", "*.gif");
    public static final ExtensionFilter EXT_FILTER_JPEG_ALL = new ExtensionFilter("JPEG Images (*.jpg, *.jpeg)", "*.jpg", "*.jpeg");
    public static final ExtensionFilter EXT_FILTER_PNG = new ExtensionFilter("PNG Images (*.png)", "*.png");
    public static final ExtensionFilter EXT_FILTER_TARGA = new ExtensionFilter("Targa Images (*.tga)", "*.tga");
    public static final ExtensionFilter EXT_FILTER_TIFF = new ExtensionFilter("TIFF Images (*.tif, *.tiff)", "*.tif", "*.tiff");
    public static final ExtensionFilter EXT_FILTER_PDF = new ExtensionFilter("PDF Documents (*.pdf)", "*.pdf");
    public static final ExtensionFilter EXT_FILTER_JSON = new ExtensionFilter("JSON Files (*.json)", "*.json");
    public static final ExtensionFilter EXT_FILTER_GEOM = new ExtensionFilter("Geometry Files (*.geom)", "*.geom");
    public static final ExtensionFilter EXT_FILTER_CONTAM = new ExtensionFilter("CONTAM Project Files (*.prj)", "*.prj");
}
