package thunderheadeng.gui;

/** An object of a domain (a model): it knows its domain and reports its changes through it. */
public interface IDomainObject<D>
{
    D getDomain();

    void setDomain(D domain);

    /** Records a change of this object under the given keys; true if it was recorded. */
    boolean changedEvt(Object... changes);

    void pauseUpdates();

    boolean resumeUpdates();
}
