/*
 * Supplies the extra name/value lines for a crash log. When the application has model data, it
 * adds the file name, the modified flag and the unit system name. It always adds the memory in use
 * and the maximum heap, in whole megabytes.
 */
package evdator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import evdator.data.EvdatorData;

/**
 * The lines the application adds to a crash log: the model's file and state, and the memory.
 */
public class AdditionalLogParams implements Supplier<Map<String, String>>
{
    public static final AdditionalLogParams INSTANCE = new AdditionalLogParams();

    private AdditionalLogParams()
    {
    }

    @Override
    public Map<String, String> get()
    {
        // A linked map keeps insertion order, so the lines appear in the order they are put.
        Map<String, String> params = new LinkedHashMap<>();
        EvdatorData md = EvdatorApp.getAppData();
        if (md != null)
        {
            params.put("Model file", String.valueOf(md.filename));
            params.put("Model modified", String.valueOf(md.modified));
            params.put("Unit system", md.getUnitSystem() == null ? "" : md.getUnitSystem().getSystemName());
        }
        Runtime rt = Runtime.getRuntime();
        // Shifting right by 20 divides by 1,048,576 and truncates, so 1,610,612,736 bytes used
        // gives 1536.
        params.put("Memory used (MB)", String.valueOf((rt.totalMemory() - rt.freeMemory()) >> 20));
        params.put("Memory max (MB)", String.valueOf(rt.maxMemory() >> 20));
        return params;
    }
}
