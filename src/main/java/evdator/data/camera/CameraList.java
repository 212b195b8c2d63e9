/*
 * A camera composite that accepts only Camera and CameraList members, so lists can nest. Creating
 * a subgroup yields another CameraList named with the localized "View Group" text.
 */
package evdator.data.camera;

import java.util.function.Predicate;

import thunderheadeng.util.TypeFilter;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;

/**
 * A list of cameras or of other camera lists.
 * @see Camera
 */
public class CameraList extends Composite<ICameraObj>
{
    static final long serialVersionUID = 1L;

    public CameraList(String name) {
        super(name);
    }

    private static final Predicate<IMerlinObj> s_filter =
        new TypeFilter(CameraList.class, Camera.class);

    @Override
    public Predicate<IMerlinObj> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return new CameraList(name);
    }

    @Override
    public void add(IMerlinObj obj) {
        // Objects that fail the filter are dropped silently rather than reported, so adding, say,
        // an image leaves the list unchanged.
        if (!getFilter().test(obj)) { return; }
        super.add(obj);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("View Group");
    }
}
