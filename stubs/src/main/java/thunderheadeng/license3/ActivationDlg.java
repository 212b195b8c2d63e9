// Part of the licence stand-in: the activation dialog. It shows that the product can not be
// activated in this build; it makes no key and contacts nothing.
package thunderheadeng.license3;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** Licensing and activation dialog. */
public class ActivationDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;

    public ActivationDlg(JFrame owner, LicenseManager lm, String title, String product, String productVersion,
            TopBanner banner, TeciProps prefs, TypedProp<String> licenseDirProp, TypedProp<String> serverProp)
    {
        super(owner, title, CLOSE);
        getContentPane().add(banner, BorderLayout.NORTH);
        guiPanel p = new guiPanel();
        GridBagHelper gb = new GridBagHelper(p, true);
        gb.addFilledRow(new JLabel("<html><body style='width: 360px'>" + lm.getDescription() + "</body></html>"));
        gb.addRowSpace(8);
        gb.addRow("Licence folder:", String.valueOf(prefs.get(licenseDirProp)));
        gb.addRow("Licence server:", String.valueOf(prefs.get(serverProp)));
        gb.addRowSpace(8);
        gb.addFilledRow(String.format("%s can not be activated.", productVersion));
        gb.finalizeRows();
        getDialogPane().add(p, BorderLayout.CENTER);
    }
}
