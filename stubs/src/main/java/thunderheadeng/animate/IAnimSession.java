package thunderheadeng.animate;

import thunderheadeng.util.IPropertySet;

/** A running animation; its values (such as the current time) are read by key. */
public interface IAnimSession
{
    /** The animation time, in seconds. */
    IPropertySet.Prop<Double> TIME = new IPropertySet.Prop<>("IAnimSession.TIME", 0.0);

    <T> T get(IPropertySet.Prop<T> key);
}
