package kd.bd.gmc.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.gmc.common.pagemodel.ClassTreeSearchParam;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分类树工具
 */
public class ClassTreeUtils {

    /** The node with the id, depth-first from the root (included); null for a null root. */
    public static TreeNode getNode(TreeNode root, String id) {
        if (root == null || Objects.equals(root.getId(), id)) {
            return root;
        }
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                TreeNode node = getNode(child, id);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Searches the classes of the tree's standard whose name or number contains the text. The first
     * Enter finds the matches, each further Enter with the same text moves to the next one (wrapping);
     * the match's ancestors are loaded and expanded the way the tree loads them, and the match is
     * focused. The state is kept in the page cache under keys prefixed with the page id.
     */
    public static void searchFromLazyOrgTree(ClassTreeSearchParam param) {
        IFormView view = param.getView();
        IPageCache pageCache = view.getService(IPageCache.class);
        String prefix = view.getPageId();
        // The text with the tree and standard it was searched in, so another tree or standard searches anew.
        String searchKey = param.getRootNodeCacheKey() + "|" + param.getStandardId() + "|" + param.getSearchText();
        List<List<String>> paths;
        int index = 0;
        if (searchKey.equals(pageCache.get(prefix + "_oldSearchText"))) {
            paths = (List<List<String>>) SerializationUtils.fromJsonString(pageCache.get(prefix + "_searchNodes"), List.class);
            index = Integer.parseInt(pageCache.get(prefix + "_searchIndex")) + 1;
        } else {
            paths = findMatchPaths(param);
            List<String> matchIds = new ArrayList<>(paths.size());
            paths.forEach(path -> matchIds.add(path.get(path.size() - 1)));
            pageCache.put(prefix + "_oldSearchText", searchKey);
            pageCache.put(prefix + "_searchNodes", SerializationUtils.toJsonString(paths));
            pageCache.put(prefix + "_matchNodes", SerializationUtils.toJsonString(matchIds));
        }
        if (paths.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未找到匹配的分类。", "ClassTreeUtils_0", "bd-gmc-common"));
            return;
        }
        index = index % paths.size();
        pageCache.put(prefix + "_searchIndex", String.valueOf(index));
        List<String> path = paths.get(index);
        TreeView tree = param.getTree();
        // Load (if not yet loaded) and expand each ancestor from the top down, then focus the match.
        for (String id : path.subList(0, path.size() - 1)) {
            TreeNode node = getCachedNode(pageCache, param.getRootNodeCacheKey(), id);
            if (node == null) {
                break;
            }
            if (node.getChildren() != null && node.getChildren().isEmpty()) {
                tree.queryTreeNodeChildren(node.getParentid(), node.getId());
            }
            tree.expand(node.getId());
        }
        TreeNode match = getCachedNode(pageCache, param.getRootNodeCacheKey(), path.get(path.size() - 1));
        if (match != null) {
            tree.focusNode(match);
        }
    }

    /** The id paths (top class first, the match last) of the matching classes, in tree order. */
    private static List<List<String>> findMatchPaths(ClassTreeSearchParam param) {
        // The material class tree caches its root under the material key; the other tree is the item class tree.
        String entity = "CACHE_MATERIALCLASS_TREE_ROOTNODE".equals(param.getRootNodeCacheKey()) ? "bd_materialgroup"
                : "mdr_item_class";
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("standard", "=", param.getStandardId()));
        if ("bd_materialgroup".equals(entity)) {
            // As the material class tree: only the classes created by the current org's group orgs.
            filter.and(new QFilter("createorg", "in",
                    GroupStandardUtils.getGroupOrgId("bd_material", Set.of(RequestContext.get().getOrgId()))));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,parent,number,name", filter.toArray(), "longnumber");
        Map<String, String> parentIds = new HashMap<>(rows.size());
        rows.forEach(row -> parentIds.put(row.getString("id"), row.getString("parent")));
        List<List<String>> paths = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (!row.getString("name").contains(param.getSearchText())
                    && !row.getString("number").contains(param.getSearchText())) {
                continue;
            }
            LinkedList<String> path = new LinkedList<>();
            for (String id = row.getString("id"); parentIds.containsKey(id); id = parentIds.get(id)) {
                path.addFirst(id);
            }
            paths.add(path);
        }
        return paths;
    }

    /** The node of the cached tree; the material tree marks classes already in use with the suffix "_1". */
    private static TreeNode getCachedNode(IPageCache pageCache, String rootNodeCacheKey, String id) {
        String rootCache = pageCache.get(rootNodeCacheKey);
        TreeNode root = rootCache == null ? null : (TreeNode) SerializationUtils.fromJsonString(rootCache, TreeNode.class);
        TreeNode node = getNode(root, id);
        return node != null ? node : getNode(root, id + "_1");
    }
}
