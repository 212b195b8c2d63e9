package thunderheadeng.geometry.manip;

/** A handle manipulation was rejected. */
public class ManipException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ManipException()
	{
	}

	public ManipException(String msg)
	{
		super(msg);
	}
}
