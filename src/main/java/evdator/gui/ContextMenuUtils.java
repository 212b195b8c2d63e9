/*
 * Lists the context menu sections, each with a string id, an ordering number and optional initial
 * data.
 */
package evdator.gui;

import evdator.Intl;

public class ContextMenuUtils {

    public enum ContextMenuNode {
        RESULTS("results", -10, null),
        ENABLE_SELECT("enable-select", 0, null),
        ADMIN("admin", 10, null),
        COPY_PASTE("copy-paste", 20, null),
        VIEWS_SELECT_BY("views-selectby", 30, null),
        CREATE("create", 40, null),
        MODIFY("modify", 50, null),
        VISIBILITY("visibility", 60, null),
        EDIT("edit", null, null),
        SELECT_WITHIN_LEVEL("select-within-level", 50, Intl.intl("Select within Level")),
        SELECT_WITHIN_ZONE("select-within-zone", 60, Intl.intl("Select Connected"));

        /**
         * Values of seq run from -10 to 60, and EDIT has none; MODIFY and SELECT_WITHIN_LEVEL
         * share 50, and VISIBILITY and SELECT_WITHIN_ZONE share 60. Only the two select-within
         * entries carry initData, a localized label.
         */
        public final Integer seq;
        public final String id;
        public final Object initData;

        private ContextMenuNode(String id, Integer seq, Object initData) {
            this.id = id;
            this.seq = seq;
            this.initData = initData;
        }
    }
}
