package thunderheadeng.image;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import thunderheadeng.util.CancelledException;

/** Turns a page of a PDF file into an image, with PDFBox; the user picks the page and resolution. */
public final class PDFConverter
{
    private static final byte[] PDF_MAGIC = { '%', 'P', 'D', 'F' };

    private PDFConverter() {}

    /**
     * The chosen page of the file as an image, or null when the file is not a PDF.
     *
     * @throws CancelledException when the user cancels the choice
     */
    public static IImage convertPDFtoImage(File file, Window parent) throws IOException, CancelledException
    {
        if (!isPdf(file))
            return null;
        try (PDDocument doc = Loader.loadPDF(file))
        {
            int pages = doc.getNumberOfPages();
            if (pages == 0)
                throw new IOException("The PDF file has no pages.");
            JSpinner page = new JSpinner(new SpinnerNumberModel(1, 1, pages, 1));
            JSpinner dpi = new JSpinner(new SpinnerNumberModel(150, 36, 600, 1));
            JPanel panel = new JPanel(new java.awt.GridLayout(2, 2, 6, 6));
            panel.add(new JLabel(String.format("Page (1-%d):", pages)));
            panel.add(page);
            panel.add(new JLabel("Resolution (dpi):"));
            panel.add(dpi);
            int opt = JOptionPane.showConfirmDialog(parent, panel, "Convert PDF to Image", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);
            if (opt != JOptionPane.OK_OPTION)
                throw new CancelledException();
            BufferedImage bi = new PDFRenderer(doc).renderImageWithDPI((Integer) page.getValue() - 1,
                    ((Integer) dpi.getValue()).floatValue());
            return new Image(bi, file.getAbsolutePath());
        }
    }

    private static boolean isPdf(File file) throws IOException
    {
        try (InputStream in = Files.newInputStream(file.toPath()))
        {
            return Arrays.equals(in.readNBytes(PDF_MAGIC.length), PDF_MAGIC);
        }
    }
}
