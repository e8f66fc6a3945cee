/*
 * Tree list plugin for the product view that prefills the class of new bills from the selected
 * tree node. It orders the list by modify time, create time and number, all descending. A search
 * click stores the customfilter values in the page cache as JSON. setFilter, which runs after the
 * search, reads them back, and when the first useorg.id entry carries an org id it clears the base
 * data default filter cache for this entity and that org.
 */
package kd.bd.gmc.formplugin.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * @description 产品信息视图插件
 */
public class ItemInfoList extends AbstractTreeListPlugin {

    private static final String USEORG_FILEDNAME = "useorg.id";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // 新增的时候增加主产品类目初始化的逻辑。
        Object currNodeId = getTreeModel().getCurrentNodeId();
        // A missing selection is treated as "0", so it falls into the root case below and no class
        // is passed to the new bill.
        if (null == currNodeId) {
            currNodeId = "0";
        }

        // 设置默认主产品类目前，先判断当前选中节点是否为根节点，如果是根节点，则不需要默认主产品类目
        String rootId = getTreeModel().getRoot().getId();
        if ("0".equals(currNodeId) || rootId.equals(currNodeId)) {
            return;
        }

        // 设置默认主产品类目为当前选中节点
        e.getParameter().setCustomParam("current_itemclass", getTreeModel().getCurrentNodeId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Kept for setFilter, which runs after the search.
        getPageCache().put("customfilter",
            SerializationUtils.toJsonString(args.getSearchClickEvent().getFilterValues().get("customfilter")));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 按照修改时间倒序、创建时间倒序、编码倒序的顺序排序
        e.setOrderBy("modifytime desc,createtime desc,number desc");

        // Nothing is cached until a search click has happened, so before that only the order is
        // set.
        String customfilterSer = getPageCache().get("customfilter");
        if (customfilterSer == null) {
            return;
        }

        List<Map<String, List<Object>>> customfilter =
            (List<Map<String, List<Object>>>)SerializationUtils.fromJsonString(customfilterSer, ArrayList.class);

        // 使用组织过滤变更后，清理该组织对应的基础资料缺省过滤缓存
        for (Map<String, List<Object>> customFiter : customfilter) {
            // Only the first entry whose first field name is useorg.id is handled; the loop stops
            // there even when that entry has no usable value.
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0 || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }

            List<Object> orgIds = customFiter.get("Value");
            if (orgIds != null && !orgIds.isEmpty() && orgIds.get(0) != null) {
                this.clearCtrlCache(orgIds.get(0));
            }
            break;
        }
    }

    /**
     * description: 清除基础资料缺省过滤缓存
     */
    private void clearCtrlCache(Object orgId){
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        String entityID = this.getEntityNumber();
        // The key is the bill form id followed directly by the org id. For example, form id X and
        // org 100 give X100.
        String key = entityID + orgId;
        BaseDataCtrlCacheMrg.clearCache(type, key);
    }

    /**
     * description: 基础资料数据包名称
     */
    private String getEntityNumber(){
        // Assumes the view was opened with a ListShowParameter; its bill form id names the entity
        // whose cache is cleared.
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        return listShowParameter.getBillFormId();
    }

    protected IListView getListView() {
        return (IListView) this.getView();
    }

}
