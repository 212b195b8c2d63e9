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

    /**
     * Holds the change notices until the matching resume; with deliverFirst, the notices recorded
     * so far are delivered before the pause begins.
     */
    public void pauseUpdates(boolean deliverFirst)
    {
        if (deliverFirst)
        {
            d_events.pause();
            d_events.resume();
        }
        d_events.pause();
    }
}
