package thunderheadeng.gui;

import java.io.Serializable;

import thunderheadeng.util.Events;

/** Root of a domain: owns the event channel its objects report their changes to. */
public class Mediator implements Serializable
{
    private static final long serialVersionUID = 1L;

    private transient Events d_events = new Events();

    public Events getEvents()
    {
        return d_events;
    }

    public void setEvents(Events events)
    {
        d_events = events;
    }
}
