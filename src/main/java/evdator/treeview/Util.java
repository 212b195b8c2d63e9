package evdator.treeview;

import evdator.EntryPointFactory;

/**
 * Helpers of the model tree.
 */
public class Util
{
	private Util() { }

	/** The tree entry point of obj's type. */
	public static TVEntryPoint<Object> getEP(Object obj)
	{
		// Looked up for every node, the root model data included.
		return EntryPointFactory.get(obj).tvEntryPoint;
	}
}
