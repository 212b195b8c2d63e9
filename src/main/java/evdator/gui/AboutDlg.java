package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

import evdator.Intl;
import evdator.EvdatorLM;

public class AboutDlg extends guiDialog {
    private static final long serialVersionUID = -6241127823308207924L;

    /**
     * Reads the license manager once for its description and hands the render-info supplier to the
     * GPU panel; the dialog keeps neither.
     */
    public AboutDlg(JFrame parent, EvdatorLM licenseMgr, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo) {
        super(parent, "Evdator 2025.1.0728", 1);

        // build panel
        guiPanel overlay = newCanvas(false);
        GridBagHelper overlaygb;
        {
            // Rows sit on a fully transparent layer so the white canvas and its border show
            // through. With rowSpace at 0, the strut rows supply all the vertical spacing.
            guiPanel transparentLayer = new guiPanel();
            transparentLayer.setBackground(new Color(0, 0, 0, 0));

            overlay.add(transparentLayer);
            overlaygb = new GridBagHelper(transparentLayer, true);
            overlaygb.rowSpace = 0;
        }

        // revision
        overlaygb.addRow(new Object[]{String.format("%s: %s",Intl.intl("Revision"),"2025.1.0728"),0});
        addEmptyRow(overlaygb);

        // logo_title
        overlaygb.addRow(new Object[]{new guiLabel(guiUtil.loadMerlinIcon("evdator_logo_title_48.png"))});
        addEmptyRow(overlaygb);

        // info
        {
            String company = Intl.intl("Developed by Thunderhead Engineering Consultants, Inc.");
            Component address = init(new guiURLLabel("http://www.vendor.example"));
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            String copyright = String.format(Intl.intl("Copyright (c) 2008-%d All Rights Reserved."), thisYear);
            String localizationCredit = Intl.intl("Localization Credit");
            String license = licenseMgr.getDescription();
            Runtime rt = Runtime.getRuntime();
            // Each memory figure is bytes divided twice by 1024 with integer division, so it is
            // whole mebibytes rounded down; for example, 268435456 bytes shows as 256. The text is
            // later sent through lbl so its newlines become line breaks.
            String rtLbl = String.format(Intl.intl("Free Java Memory:  %d MB\nJava Memory Limit:  %d MB\nJava Max Memory:  %d MB"),
                                                   rt.freeMemory() / 1024 / 1024, rt.totalMemory() / 1024 / 1024,
                                                   rt.maxMemory() / 1024 / 1024);
            overlaygb.addFilledRow(company);
            overlaygb.addFilledRow(address);
            addEmptyRow(overlaygb);
            overlaygb.addFilledRow(copyright);
            // The credit row appears only when Intl.intl returns something other than its own key,
            // as it does when a translation supplies a credit.
            if (!localizationCredit.equals("Localization Credit")) {
                overlaygb.addFilledRow(localizationCredit);
            }
            overlaygb.addFilledRow(lbl(license));
            addEmptyRow(overlaygb);
            overlaygb.addFilledRow(lbl(rtLbl));
        }
        addEmptyRow(overlaygb);

        // gpu Info
        {
            overlaygb.addTitle(Intl.intl("GPU Information"));
            addEmptyRow(overlaygb);
            // The supplier is passed on uncalled; the dialog never reads the render information
            // itself.
            GPUInfoPnl gpuPnl = new GPUInfoPnl(getRenderInfo, true);
            overlaygb.addIdentRow(new Object[]{gpuPnl, 0, 1.0});
        }
        addEmptyRow(overlaygb);

        // logo_teci
        overlaygb.addRow(new Object[]{new guiLabel(thunderheadeng.gui.guiUtil.loadTeciIcon("teci_logo.png")),0});
        addEmptyRow(overlaygb);
        // Called once, after the last row has been added.
        overlaygb.finalizeRows();

        getDialogPane().add(overlay, BorderLayout.CENTER);

        // OK button
        JButton ok = getButton(1);

        // disclaimer button
        JButton legal = new JButton(Intl.intl("Disclaimer"));
        legal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showDisclaimer();
            }
        });

        // credits button
        JButton credits = new JButton(Intl.intl("Credits"));
        credits.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showCredits();
            }
        });

        // The array order sets the order of the buttons handed to the dialog. Making OK the root
        // pane's default button means Enter triggers it.
        setButtons(new JComponent[]{legal, credits, ok});
        getRootPane().setDefaultButton(ok);
    }

    /**
     * Opens a separate modal dialog owned by this one. Its single label lists the libraries one
     * per line, each after a newline and eight spaces of indent.
     */
    private void showCredits() {
        guiDialog dlg = new guiDialog(this, Intl.intl("Credits"), 1);
        guiPanel canvas = newCanvas(true);
        GridBagHelper gb = new GridBagHelper(canvas, false);
        gb.rowSpace = 0;

        String[] libs = new String[]{
                "FreeImage v3.18.0",
                "FreeType v2.2.1",
                "FTGL v2.15"
        };

        StringBuilder libStr = new StringBuilder(Intl.intl("Evdator uses the following open source libraries:\n"));
        for (String lib : libs) {
            libStr.append('\n').append("        ").append(lib);
        }

        gb.addFilledRow(lbl(libStr.toString()));
        addEmptyRow(gb);
        gb.finalizeRows();

        dlg.getDialogPane().add(canvas, BorderLayout.CENTER);
        dlg.doModal();
    }

    /**
     * The message is fixed English text not passed through Intl.intl; only the title is localized.
     */
    private void showDisclaimer() {
        String msg =
                "Northwind Simulation makes no warranty, expressed or implied, to \n" +
                "users of Evdator, and accepts no responsibility for its use. Users of Evdator\n" +
                "assume sole responsibility under Federal law for determining the appropriateness\n" +
                "of its use in any particular application, for any conclusions drawn from the\n" +
                "results of its use, and for any actions taken or not taken as a result of\n" +
                "analyses performed using these tools.";
        JOptionPane.showMessageDialog(this, msg, Intl.intl("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Each spacer is a 12-pixel vertical strut that forms the gap between row groups.
     */
    private static void addEmptyRow(GridBagHelper gb) {
        gb.addRow(new Object[]{Box.createVerticalStrut(12),0});
    }

    /**
     * The html prefix makes the label render markup, and each newline becomes br, so a two-line
     * string shows on two lines.
     */
    private static JComponent lbl(String msg) {
        msg = "<html>" + msg.replaceAll("[\n]", "<br>");
        return new guiLabel(msg);
    }


    /**
     * Gives the component a white background with zero alpha, so the panel behind it shows
     * through.
     */
    private static<T extends Component> T init(T comp) {
        comp.setBackground(new Color(1f,1f,1f,0f));
        return comp;
    }

    /**
     * With indentBorder true, a 6-pixel empty margin is added inside the black line border.
     */
    private static guiPanel newCanvas(boolean indentBorder) {
        guiPanel overlay = new guiPanel();
        overlay.setBackground(Color.WHITE);
        Border border = BorderFactory.createLineBorder(Color.BLACK);
        if (indentBorder) {
            border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(6, 6, 6, 6));
        }
        overlay.setBorder(border);

        return overlay;
    }
}
