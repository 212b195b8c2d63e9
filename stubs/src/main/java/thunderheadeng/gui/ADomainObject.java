package thunderheadeng.gui;

import java.io.Serializable;

import thunderheadeng.util.Events;

/**
 * Base of domain objects: holds the domain (not saved with the object) and reports additions,
 * removals and changes to the domain's events.
 */
public abstract class ADomainObject<D> implements IDomainObject<D>, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private transient D d_domain;
    private boolean d_visible = true;

    protected ADomainObject()
    {
    }

    @Override
    public D getDomain()
    {
        return d_domain;
    }

    @Override
    public void setDomain(D domain)
    {
        d_domain = domain;
    }

    private Events events()
    {
        return d_domain instanceof Mediator m ? m.getEvents() : null;
    }

    @Override
    public boolean changedEvt(Object... changes)
    {
        Events e = events();
        if (e == null)
            return false;
        e.changed(this, changes);
        return true;
    }

    /** Reports obj as added to the domain. */
    protected void addedEvt(Object obj)
    {
        Events e = events();
        if (e != null)
            e.added(obj);
    }

    /** Reports obj as removed from the domain. */
    protected void removedEvt(Object obj)
    {
        Events e = events();
        if (e != null)
            e.removed(obj);
    }

    @Override
    public void pauseUpdates()
    {
        Events e = events();
        if (e != null)
            e.pause();
    }

    @Override
    public boolean resumeUpdates()
    {
        Events e = events();
        return e != null && e.resume();
    }

    public boolean isVisible()
    {
        return d_visible;
    }

    public void setVisible(boolean visible)
    {
        if (d_visible == visible)
            return;
        d_visible = visible;
        changedEvt();
    }

    /** A copy outside any domain. */
    @Override
    @SuppressWarnings("unchecked")
    public ADomainObject<D> clone()
    {
        try
        {
            ADomainObject<D> copy = (ADomainObject<D>) super.clone();
            copy.d_domain = null;
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
