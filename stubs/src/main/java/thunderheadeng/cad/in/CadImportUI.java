// Stand-in for the CAD import component: reading CAD drawings and BIM models needs a CAD system (a
// host program), which this build does not have. What remains is the warnings of an import.
package thunderheadeng.cad.in;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.WarningReport;

/** Settings of a CAD import. */
public final class CadImportUI
{
    /** The warnings of the import (a {@link WarningReport}). */
    @SuppressWarnings("rawtypes")
    public static final TypedProp<WarningReport> WARNINGS = TypedProps.newProp("CadImportUI.WARNINGS", WarningReport.class);

    private CadImportUI() {}
}
