// Stand-in for the native 3D renderer (framework scene3d): no texts.
package thunderheadeng.scene3d.text;

import java.util.List;

public class EmptyTextSrc implements IDisplayableTextSrc
{
    public EmptyTextSrc()
    {
    }

    @Override
    public List<Label> getLabels()
    {
        return List.of();
    }
}
