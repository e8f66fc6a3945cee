package kd.bd.gmc.opplugin.itemclass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gmc.common.util.CommonUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商品分类维护保存：writes the classes added to, moved in and removed from the view tree of
 * bd_itemclass_view into mdr_item_class. A view tree node is either a class loaded from
 * mdr_item_class (node id = its id) or a class taken from the material class tree (node id = the
 * material class id, kept as materialclassid), so a node id finds its class through either column.
 */
public class ItemClassViewSaveOp extends AbstractOperationServicePlugIn {
    private static final String ENTITY = "mdr_item_class";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Map<String, Object> params = (Map<String, Object>) SerializationUtils
                .fromJsonString(getOption().getVariableValue("_itemclass_option_params_"), Map.class);
        // New class ids by node id. The list is sorted by tree level, so parents come before children.
        Map<String, Object> addedIds = new HashMap<>();
        for (Map<String, Object> node : nodeList(params.get("_addNode_"))) {
            DynamicObject itemClass = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            itemClass.set("name", node.get("text"));
            itemClass.set("number", node.get("number"));
            itemClass.set("standard", CommonUtils.stringToLong(node.get("standard")));
            itemClass.set("materialclassid", CommonUtils.stringToLong(node.get("id")));
            saveWithParent(itemClass, (String) node.get("parentid"), addedIds);
            addedIds.put((String) node.get("id"), itemClass.getPkValue());
        }
        for (Map<String, Object> node : nodeList(params.get("_updateNode_"))) {
            DynamicObject[] itemClasses = BusinessDataServiceHelper.load(ENTITY, "id,parent",
                    nodeFilter(List.of(node.get("id"))).toArray());
            if (itemClasses.length > 0) {
                saveWithParent(itemClasses[0], (String) node.get("parentid"), addedIds);
            }
        }
        // The removed nodes: {nodeId: {id, parentid, text, longnumber}}.
        String deleteCache = (String) params.get("_deleteNode_");
        if (StringUtils.isNotBlank(deleteCache)) {
            Map<String, Object> deleteNodes = (Map<String, Object>) SerializationUtils.fromJsonString(deleteCache, Map.class);
            DeleteServiceHelper.delete(ENTITY, nodeFilter(deleteNodes.keySet()).toArray());
        }
    }

    /** The level-sorted node maps (id, level, parentid, text; added ones also standard, number). */
    private static List<Map<String, Object>> nodeList(Object json) {
        return StringUtils.isBlank((String) json) ? new ArrayList<>()
                : (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) json, List.class);
    }

    /**
     * Sets the parent (a class added in this save, an existing class, or none under the root "0") and saves; a
     * refused save stops the operation with the save's message.
     */
    private static void saveWithParent(DynamicObject itemClass, String parentNodeId, Map<String, Object> addedIds) {
        Object parentId = addedIds.get(parentNodeId);
        if (parentId == null && CommonUtils.stringToLong(parentNodeId) != 0) {
            DynamicObject[] parents = BusinessDataServiceHelper.load(ENTITY, "id", nodeFilter(List.of(parentNodeId)).toArray());
            parentId = parents.length > 0 ? parents[0].getPkValue() : null;
        }
        itemClass.set("parent", parentId);
        OperationResult result =
                SaveServiceHelper.saveOperate(ENTITY, new DynamicObject[] {itemClass}, OperateOption.create());
        if (!result.isSuccess()) {
            throw new IllegalStateException(result.getMessage());
        }
    }

    private static QFilter nodeFilter(Collection<?> nodeIds) {
        List<Long> ids = nodeIds.stream().map(CommonUtils::stringToLong).toList();
        return new QFilter("materialclassid", "in", ids).or(new QFilter("id", "in", ids));
    }
}
