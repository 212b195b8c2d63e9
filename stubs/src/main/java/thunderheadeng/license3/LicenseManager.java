// Stand-in for the licence manager (licence server and activation): it always refuses. It makes no
// key, contacts nothing and lets nothing pass.
package thunderheadeng.license3;

import java.util.Collection;
import java.util.Set;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** Licence of a product: never authorized here. */
public class LicenseManager
{
    private final String d_product;
    private final String d_version;
    private final Set<?> d_features;

    /**
     * @param server the licence server to ask (none is asked)
     * @param features the features the product needs
     */
    public LicenseManager(String product, String server, String version, Collection<?> features)
    {
        d_product = product;
        d_version = version;
        d_features = Set.copyOf(features);
    }

    /** Looks for a licence in the folder and on the server the preferences name; none is ever found. */
    public boolean startFromPrefs(TeciProps prefs, TypedProp<String> licenseDirProp, TypedProp<String> serverProp)
    {
        return false;
    }

    public boolean isAuthorized()
    {
        return false;
    }

    public String getDescription()
    {
        return String.format("%s %s: no licence. This build has no licence service, so it can not be licensed or activated%s.",
                d_product, d_version, d_features.isEmpty() ? "" : " (features: " + d_features + ")");
    }

    /** Releases the licence; none is held. */
    public void closeLM()
    {
    }
}
