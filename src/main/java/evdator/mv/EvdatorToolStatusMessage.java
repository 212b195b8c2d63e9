/*
 * Picks the text shown in the status bar from two sources: a message set by the active tool, and a
 * summary of the current selection merged from every ItemStatusInfoProvider component. setMessage
 * stores the tool text, while updateModelInfoMessage records the tool and rebuilds the selection
 * summary. Both end in update, which shows the summary only when the current tool is a CursorTool
 * whose function allows an override, and otherwise shows the tool text.
 */
package evdator.mv;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.navtools.CursorTool;

import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.ItemStatusInfoProvider;

public class EvdatorToolStatusMessage extends guiStatusMessage {

  private static final long serialVersionUID = 1L;
  private String d_toolMessage = null;
  private Optional<String> d_modelMessage = Optional.empty();
  private Tool d_currentTool = null;

  @Override
  public void setMessage(String message) {
    d_toolMessage = message;
    update();
  }

  /**
   * Providers are merged in turn, so a later provider's entry replaces an earlier one under the
   * same key. The tool is recorded only when an app exists; otherwise the summary is cleared and
   * the previous tool still decides what update shows.
   */
  public void updateModelInfoMessage(EvdatorData data, Tool t) {
    if (EvdatorApp.getAppOpt().isEmpty()) {
      this.clearAndUpdate();
      return;
    }
    
    d_currentTool = t;
    Collection<IMerlinObj> objs = data.selection.flatten(IMerlinObj.class);
    Map<Object, String> info = new HashMap<>();
    Collection<ItemStatusInfoProvider> providers =
        EvdatorApp.getApp().getComponents(ItemStatusInfoProvider.class);
    for (ItemStatusInfoProvider provider : providers)
      info.putAll(provider.getInfo(data, objs));
    
    String name = info.get(ItemStatusInfoProvider.NAME);
    String results = info.get(ItemStatusInfoProvider.RESULTS);

    // Without results nothing is summarized, even when a name exists.
    if (StringUtils.isEmpty(results)) {
      this.clearAndUpdate();
      return;
    }

    // Empty parts are dropped before joining, so name "Wall A" with results "ok" gives "Wall A;
    // ok", and an empty name gives just "ok".
    String fullMsg = Stream.of(name, results).filter(obj -> !StringUtils.isEmpty(obj))
        .collect(Collectors.joining("; "));

    if (!StringUtils.isEmpty(fullMsg)) {
      d_modelMessage = Optional.of(fullMsg);
    }

    else {
      this.clearAndUpdate();
      return;
    }

    this.update();
  }

  private void clearAndUpdate() {
    d_modelMessage = Optional.empty();
    this.update();
  }

  private void update() {
    if (d_currentTool != null && d_currentTool instanceof CursorTool ct
        && ct.getFunction().getStatusMessageAllowOverride(ct)) {
      // With no selection summary, the tool text is shown instead, which may still be null.
      super.setMessage(d_modelMessage.orElse(d_toolMessage));
    } else {
      super.setMessage(d_toolMessage);
    }
  }
}
