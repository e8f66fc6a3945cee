// Stand-in of the host platform: what a tree shows as focused and checked (node maps id, parentid, text).
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TreeState {
    private final Map<String, Object> focusNode;
    private final List<Map<String, Object>> selectedNodes;

    public TreeState(Map<String, Object> focusNode, List<Map<String, Object>> selectedNodes) {
        this.focusNode = focusNode;
        this.selectedNodes = selectedNodes;
    }

    public String getFocusNodeId() {
        return focusNode == null ? null : (String)focusNode.get("id");
    }

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public List<String> getSelectedNodeId() {
        return selectedNodes.stream().map(n -> (String)n.get("id")).collect(Collectors.toList());
    }

    public List<Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }
}
