package thunderheadeng.dependencies;

/**
 * A model object that holds references to other objects of its domain and reports them.
 */
public interface IDirectDependent<D>
{
    /** Adds this object's references to the list. */
    void takeDepSnapshot(DepList<D> deps);
}
