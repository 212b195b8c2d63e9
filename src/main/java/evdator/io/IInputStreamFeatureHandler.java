package evdator.io;

import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;

// to help out EvdatorOIS should one feature need to import data
public interface IInputStreamFeatureHandler {
	/**
	 * Defaults return false, meaning "no change". All results are ORed into EvdatorData.modified.
	 */
	public default boolean applyAlwaysFirstUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd) { return false; }
	public default boolean applyAlwaysPostUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd, int streamVersion) { return false; }

	// updateVersionNumber == EvdatorIO.Version.curr().num to perform the final updates before the user sees the document
	public boolean applyVersionUpdates(int updateVersionNumber, int streamVersionNumber, 
		EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd);

	// EvdatorOIS stuff
	public default void registerLegacyClass(LegacyDictionary dict) {}
	/**
	 * Returning true makes getResolveObject replace obj in the stream. Only one handler should
	 * return true for any object.
	 */
	public default boolean isResolveObject(int vntsFileVersion, Object obj) { return false; }
	public default Object getResolveObject(Object obj) { return obj; }
}
