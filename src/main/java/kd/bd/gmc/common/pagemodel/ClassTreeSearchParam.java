/*
 * Carries the inputs of one class tree search, unchanged after construction: the text, the view
 * whose page cache keeps the search state, the tree to expand and focus, the cache key of that
 * tree's root node and the class standard id.
 */
package kd.bd.gmc.common.pagemodel;

import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

/**
 * 分类树搜索参数
 */
public class ClassTreeSearchParam {
    private final String searchText;
    private final IFormView view;
    private final TreeView tree;
    /**
     * The material class key also selects the entity that is searched.
     */
    private final String rootNodeCacheKey;
    private final long standardId;

    public ClassTreeSearchParam(String searchText, IFormView view, TreeView tree, String rootNodeCacheKey,
            long standardId) {
        this.searchText = searchText;
        this.view = view;
        this.tree = tree;
        this.rootNodeCacheKey = rootNodeCacheKey;
        this.standardId = standardId;
    }

    public String getSearchText() {
        return searchText;
    }

    public IFormView getView() {
        return view;
    }

    public TreeView getTree() {
        return tree;
    }

    public String getRootNodeCacheKey() {
        return rootNodeCacheKey;
    }

    public long getStandardId() {
        return standardId;
    }
}
