/*
 * Declares two options, one String and one Boolean, each given three name strings, a default and a
 * parser from text.
 */
package evdator;

import thunderheadeng.Option;

public class Flags
{
	public static final Option<String> EXAMPLE_FLAG = new Option<>("evdator.example.flag", "EXAMPLE_FLAG", "example_flag", "", String::valueOf);
	public static final Option<Boolean> EXPORT_PRJ_ENABLE = new Option<>("evdator.export.prj.enable", "VNTS_EXPORT_PRJ_ENABLE", "export_prj_enable", false, Boolean::valueOf);
}
