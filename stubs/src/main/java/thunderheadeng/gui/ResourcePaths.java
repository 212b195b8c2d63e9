package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;

/** Folders, relative to the install folder of the application, that hold its resources. */
public class ResourcePaths
{
    private final List<String> d_dirs = new ArrayList<>();

    public ResourcePaths(Application app, String[] dirs)
    {
        for (String d : dirs)
            addDir(d);
    }

    public void addDir(String dir)
    {
        if (!d_dirs.contains(dir))
            d_dirs.add(dir);
    }
}
