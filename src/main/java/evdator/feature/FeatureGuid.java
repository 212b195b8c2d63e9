package evdator.feature;

/**
 * used to look up {@link Feature}s in the {@link FeatureService}
 */
public class FeatureGuid<RootT> {
    public final String id;

    // This is the TOP-LEVEL type. For complex data, it will probably not reflect interior data structures.
    public final Class<RootT> rootType;

    /**
     * Both fields are final, so a guid never changes after it is built; id and rootType are stored
     * as given.
     */
    public FeatureGuid(final String id,final Class<RootT> rootType) {
        this.id=id;
        this.rootType=rootType;
    }
}
