// Stand-in for the native 3D renderer (framework scene3d): preference page of the view tools; the stand-in's tools
// have no preferences of their own, so there is nothing to load or save.
package thunderheadeng.scene3d.gui;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.TeciProps;

public class ToolPrefsPnl extends guiPanel
{
    private static final long serialVersionUID = 1L;

    public ToolPrefsPnl()
    {
    }

    public void load(TeciProps prefs)
    {
    }

    public void save(TeciProps prefs)
    {
    }
}
