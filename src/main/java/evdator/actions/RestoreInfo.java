package evdator.actions;

import thunderheadeng.dependencies.DepCallback;

/**
 * Record-type used to restore a dependency.
 */
record RestoreInfo(Object src, DepCallback callback, Object ref)
{}
