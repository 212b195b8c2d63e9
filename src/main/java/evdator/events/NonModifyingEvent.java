package evdator.events;

/**
 * A change key whose events do not modify the model, so they never mark it dirty.
 */
public class NonModifyingEvent
{
    private final String d_name;

    public NonModifyingEvent(String name)
    {
        d_name = name;
    }

    @Override
    public String toString()
    {
        // toString gives the name, e.g. "SimulationComplete".
        return d_name;
    }
}
