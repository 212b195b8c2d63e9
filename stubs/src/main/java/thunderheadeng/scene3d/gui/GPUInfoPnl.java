// Stand-in for the native 3D renderer (framework scene3d): shows what draws the 3D view.
package thunderheadeng.scene3d.gui;

import java.util.function.Supplier;

import javax.swing.JLabel;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

public class GPUInfoPnl extends guiPanel
{
    private static final long serialVersionUID = 1L;

    /** getInfo: the renderer's information; detailed: also show the version. */
    public GPUInfoPnl(Supplier<IRenderSurface.OpenGLInfo> getInfo, boolean detailed)
    {
        IRenderSurface.OpenGLInfo info = getInfo == null ? null : getInfo.get();
        GridBagHelper gb = new GridBagHelper(this);
        if (info == null)
        {
            gb.addRow(new JLabel(Intl.intl("Not available")));
        }
        else
        {
            gb.addRow(new JLabel(Intl.intl("Vendor:")), new JLabel(info.vendor));
            gb.addRow(new JLabel(Intl.intl("Renderer:")), new JLabel(info.renderer));
            if (detailed) gb.addRow(new JLabel(Intl.intl("Version:")), new JLabel(info.version));
        }
        gb.finalizeRows();
    }
}
