/*
 * Keeps a tree list of items restricted to one sales channel and builds new item records from
 * selected materials. A mandatory sales-channel filter column is added when the filter panel is
 * set up, and search clicks record the chosen channel in the page cache under "owner.id".
 * setFilter then reads that value to narrow the rows. The material import runs over several
 * events: beforeDoOperation checks permissions against the use org cached under "createOrg", and
 * afterDoOperation opens a material picker. The picker's close callback then creates and saves one
 * "mdr_item_info" record per selected material. The channel and the use org are shared through the
 * page cache, so they must be cached before the import reaches those steps.
 */
package kd.bd.gmc.formplugin.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gmc.common.enums.EnableStatusEnum;
import kd.bd.gmc.common.enums.GoodsBelongEnum;
import kd.bd.gmc.common.enums.GoodsTypeEnum;
import kd.bd.gmc.common.enums.StatusEnum;
import kd.bd.gmc.common.util.CommonUtils;
import kd.bd.gmc.common.util.QueryUtil;
import kd.bd.gmc.common.util.UserUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class MdrItemInfoList extends AbstractTreeListPlugin {

    /**
     * Used only as a page cache key: the channel combo items are built only while no value is
     * cached under it.
     */
    private static final String CUORG_FILEDNAME = "createorg.id";

    /**
     * Serves both as the list field the channel filter applies to and as the page cache key
     * holding the selected channel id.
     */
    private static final String SALECHANNEL_FILEDNAME = "owner.id";

    /**
     * Used as the operation key and as the close callback action id, so beforeDoOperation,
     * afterDoOperation and closedCallBack all recognise the same import flow.
     */
    private static final String IMPORT_FROM_MATERIAL = "importfrommaterial";

    public static final String OP_SAVE = "save";

    /**
     * Boolean field on "mdr_customer" that decides whether imported items are marked as inner or
     * outer goods.
     */
    public static final String ISINNERORG = "isinnerorg";

    /**
     * Adds a channel condition to the list query: equality with the cached channel, or else
     * membership in the channels the current user owns. When the user owns none, it falls back to
     * an equality test with the empty cached value.
     */
    @Override
    public void setFilter(SetFilterEvent se) {

        super.setFilter(se);

        ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
        // The channel restriction applies only when the caller passed no "isFromPos" parameter or
        // passed "0"; any other value lists items of every channel.
        if (param.getCustomParam("isFromPos") == null || "0".equals(param.getCustomParam("isFromPos").toString())) {

            List<QFilter> filters = se.getQFilters();

            String channelId = getPageCache().get(SALECHANNEL_FILEDNAME);
            if (StringUtils.isNotEmpty(channelId)) {

                QFilter qFilter = new QFilter(SALECHANNEL_FILEDNAME, "=", channelId);
                filters.add(qFilter);
            } else {

                // 当界面上未选择销售渠道时，仅能查看用户有权归属的销售渠道的品项
                DynamicObjectCollection channelColl = QueryServiceHelper.query("mdr_customer", "id",
                        UserUtil.getOwnerIdsQFilter("id").toArray());

                QFilter qFilter = null;
                if (!CommonUtils.isNull(channelColl)) {

                    // Collecting into a set drops duplicate ids before they are turned into the
                    // "in" condition.
                    Set<Long> channelIdSet = channelColl.stream().map(dynObj -> dynObj.getLong("id"))
                            .collect(Collectors.toSet());
                    qFilter = new QFilter(SALECHANNEL_FILEDNAME, "in", channelIdSet.toArray());
                } else {

                    qFilter = new QFilter(SALECHANNEL_FILEDNAME, "=", channelId);
                }

                filters.add(qFilter);
            }
        }

    }

    /**
     * Outside lookup mode, adds a required, non-entity channel column. Its combo lists an
     * "unlimited" item with an empty value, then one item per customer the user owns. For example,
     * customers A (id 10) and B (id 20) give ["不限":"", A:"10", B:"20"], with "10" both as the
     * default and cached, so the first setFilter call already shows A's items.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        super.filterContainerInit(args);

        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        LocaleString channelCaption = new LocaleString(
                ResManager.loadKDString("销售渠道", "MdrItemInfoList_0", "bd-gmc-formplugin"));
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (!listShowParameter.isLookUp()) {

            CommonFilterColumn channelColumn = new CommonFilterColumn();
            channelColumn.setCaption(channelCaption);
            channelColumn.setFieldName(SALECHANNEL_FILEDNAME);
            channelColumn.setMustInput(true);
            channelColumn.setEntityField(false);
            if (!filterColumnList.contains(channelColumn)) {

                String createOrg = this.getPageCache().get(CUORG_FILEDNAME);
                if (StringUtils.isEmpty(createOrg)) {

                    List<ComboItem> combos = new ArrayList<>();

                    DynamicObject[] customerDynObjs = BusinessDataServiceHelper.load("mdr_customer",
                            String.join(",", "name"), UserUtil.getOwnerIdsQFilter("id").toArray());
                    if (!CommonUtils.isNull(customerDynObjs)) {

                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(
                                ResManager.loadKDString("不限", "MdrItemInfoList_1", "bd-gmc-formplugin")));
                        item.setValue("");
                        combos.add(item);

                        for (DynamicObject custDynObj : customerDynObjs) {

                            item = new ComboItem();
                            item.setCaption(new LocaleString(custDynObj.getString("name")));
                            item.setValue(String.valueOf(custDynObj.get("id")));

                            combos.add(item);
                        }

                        channelColumn.setComboItems(combos);
                        channelColumn.setType("enum");

                        // Defaulting to the first loaded customer and caching it keeps the combo
                        // display and the query filter in step before any search click.
                        String channelId = customerDynObjs[0].getPkValue().toString();
                        getPageCache().put(SALECHANNEL_FILEDNAME, channelId);
                        channelColumn.setDefaultValue(channelId);
                    }
                }

                // Inserting at index 1 requires the common filter list to already hold at least
                // one column, or add throws IndexOutOfBoundsException.
                filterColumnList.add(1, channelColumn);
            }
        }

    }

    /**
     * Copies the channel chosen in the custom filter into the page cache, where setFilter reads
     * it. If "unlimited" is chosen, its empty value is cached, so setFilter switches to the user's
     * owned channels.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }

        String channelId = null;
        for (Map<String, List<Object>> customFiter : customFiterList) {

            // Entries without a field name are skipped, and the continue statements below move on
            // to the next entry of the loop.
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0) {

                continue;
            }

            switch (fieldNames.get(0).toString()) {

            case SALECHANNEL_FILEDNAME:
                List<Object> channelIds = customFiter.get("Value");
                // An entry for the channel field with no value leaves the previously cached
                // channel untouched.
                if (channelIds == null || channelIds.size() == 0) {

                    continue;
                }

                channelId = String.valueOf(channelIds.get(0));
                getPageCache().put(SALECHANNEL_FILEDNAME, channelId);

                break;
            }
        }
    }

    /**
     * Guards only the material import; every other operation key passes through after the
     * createOrg check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();

        String entity = listShowParameter.getBillFormId();
        // Without a cached createOrg value the material import asks for a use org and is cancelled;
        // every other operation proceeds unchecked.
        if (StringUtils.isEmpty(getPageCache().get("createOrg"))) {
            if (IMPORT_FROM_MATERIAL.equalsIgnoreCase(op.getOperateKey())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择使用组织", "MdrItemInfoList_4", "bd-gmc-formplugin"));
                e.cancel = true;
            }
            return;
        }

        String userId = RequestContext.get().getUserId();
        // The cached use org must be a numeric id, since Long.parseLong throws on any other text.
        long useOrgId = Long.parseLong(getPageCache().get("createOrg"));
        if (IMPORT_FROM_MATERIAL.equalsIgnoreCase(op.getOperateKey())) {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
            // 获取单据应用ID
            String appNumber = getView().getFormShowParameter().getAppId();
            String appid = null;
            if (!StringUtils.isBlank(appNumber)) {
                // 获取应用Id
                try {
                    appid = AppMetadataCache.getAppInfo(appNumber).getId();
                } catch (Exception ex) {
                    appid = met.getAppId();
                }
            }
            // Only a result of exactly 1 counts as permission; any other value cancels the
            // operation with a tip.
            int checkPermission = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", useOrgId,
                    appid, entity, "47156aff000000ac");

            if (checkPermission != 1) {
                e.cancel = true;
                this.getView().showTipNotification(ResManager.loadKDString("没有当前组织下的操作权限，禁止操作",
                        "MdrItemInfoList_2", "bd-gmc-formplugin"));
                return;
            }

            // 检查业务单元是否有创建权限
            List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appid);
            if (createOrgs.isEmpty()) {
                e.cancel = true;
                this.getView().showTipNotification(
                        ResManager.loadKDString("找不到有权创建", "MdrItemInfoList_3", "bd-gmc-formplugin"));
                return;
            } else if (getPageCache().get("createOrg") == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择使用组织", "MdrItemInfoList_4", "bd-gmc-formplugin"));
                e.cancel = true;
                return;
            } else if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许创建基础数据",
                        "MdrItemInfoList_5", "bd-gmc-formplugin"));
                e.cancel = true;
                return;
            }
        }
    }

    /**
     * After the import operation passes its checks, opens the material picker only if a sales
     * channel is cached. The new items need a channel as their owner, so without one a message is
     * shown instead.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        final String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case IMPORT_FROM_MATERIAL:
                // 销售渠道
                String channelId = getPageCache().get(SALECHANNEL_FILEDNAME);
                if (StringUtils.isEmpty(channelId)) {
                    this.getView().showMessage(
                            ResManager.loadKDString("请选择销售渠道。", "MdrItemInfoList_6", "bd-gmc-formplugin"));
                    return;
                }
                showImportFromMaterialPage();

                break;
            default:
                break;
        }
    }

    /**
     * Routes the picker's close. An empty or missing selection does nothing; otherwise the
     * selected materials' primary keys go to importItemFromMaterial. The "billlistap" list is
     * refreshed afterwards so the new items appear.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String key = evt.getActionId();
        ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
        if (rows == null || rows.size() == 0) {
            return;
        }

        List<Object> ids = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        switch (key) {
            case IMPORT_FROM_MATERIAL:
                importItemFromMaterial(ids);

                BillList billList = (BillList) this.getView().getControl("billlistap");
                billList.refresh();
                break;
            default:
                break;
        }

    }

    /**
     * Opens a bd_material list whose close callback carries the import action id, so
     * closedCallBack knows which flow returned.
     */
    private void showImportFromMaterialPage() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_material", true, 0, true);
        parameter.setCloseCallBack(new CloseCallBack(this, IMPORT_FROM_MATERIAL));
        ListFilterParameter listFilterParameter = new ListFilterParameter();

        // 已生成商品信息的物料不再显示，防止重复生成
        Set<Object> existBdMaterialIds = QueryUtil.querySingleCol("mdr_item_info", "material.id",
                new QFilter("material.id", ">", 0L).toArray());

        // The "not in" condition is added only when there is something to exclude.
        if (!existBdMaterialIds.isEmpty()) {
            listFilterParameter.getQFilters().add(new QFilter("id", "not in", existBdMaterialIds));
        }
        // 权限过滤条件
        listFilterParameter.getQFilters()
                .add(BaseDataServiceHelper.getBaseDataFilter("bd_material",
                        Long.parseLong(getPageCache().get("createOrg"))));
        // 只返回已审核且可用的数据
        listFilterParameter.getQFilters().add(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        listFilterParameter.getQFilters().add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    /**
     * Reads the selected materials and their inventory units, then maps each material to a new
     * draft item owned by the cached channel and use org. All items are saved in one save
     * operation.
     */
    private void importItemFromMaterial(List<Object> materialIds) {

        if (CollectionUtils.isEmpty(materialIds)) {
            return;
        }

        // 物料批量查询
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", materialIds) };

        List<String> selectFields = new ArrayList<>();
        selectFields.add("id");
        selectFields.add("name");
        selectFields.add("number");
        selectFields.add("modelnum");
        selectFields.add("baseunit");
        selectFields.add("isuseauxpty");
        selectFields.add("enablelot");
        selectFields.add("enableserial");
        selectFields.add("serialmu");
        selectFields.add("isoutputrequest");
        selectFields.add("unitconvertdir");
        selectFields.add("auxptyunit");

        DynamicObjectCollection materialDynObjColl = QueryServiceHelper.query("bd_material",
                selectFields.stream().collect(Collectors.joining(",")), filters);

        // Both the use org and the channel are read from the page cache, which beforeDoOperation
        // and afterDoOperation checked before the picker was shown.
        long createOrgId = Long.parseLong(getPageCache().get("createOrg"));
        String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("mdr_item_info",
                String.valueOf(createOrgId));

        // A strategy holding several comma-separated parts is reduced to its first non-empty part;
        // for example ",a,b" yields "a". A single part is kept as it is.
        if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
            String[] ctrlStrgys = ctrlStrgy.split(",");
            if (ctrlStrgys.length > 1) {
                for (String ctr : ctrlStrgys) {
                    if (StringUtils.isNotEmpty(ctr)) {
                        ctrlStrgy = ctr;
                        break;
                    }
                }
            }
        }

        // 查询库存组织信息中的计量单位字段
        DynamicObjectCollection materialStockObjs = QueryServiceHelper.query("bd_materialinventoryinfo",
                String.join(",", "masterid", "inventoryunit"),
                new QFilter[] { new QFilter("masterid", "in", materialIds) });

        // 按物料分组库存信息
        Map<Object, List<DynamicObject>> materialStockObjMap = materialStockObjs.stream()
                .collect(Collectors.groupingBy(materialStockObj -> materialStockObj.get("masterid")));

        // The lambda below needs an effectively final variable, and ctrlStrgy is reassigned above,
        // so its value is copied here.
        String defalutCtrlStrgy = ctrlStrgy;
        // One timestamp and creator are shared by every item created in this batch.
        Date createDate = TimeServiceHelper.now();
        Object creatorId = UserUtil.getUserID();
        String channelId = getPageCache().get(SALECHANNEL_FILEDNAME);

        // The channel's inner-org flag is read once for the whole batch. A missing customer or a
        // true flag gives INNER; false gives OUTER.
        DynamicObject customerDynObj = BusinessDataServiceHelper.loadSingle("mdr_customer",
                String.join(",", ISINNERORG), new QFilter[] { new QFilter("id", "=", channelId) });

        String goodsBelong = (customerDynObj == null || customerDynObj.getBoolean(ISINNERORG)) ? GoodsBelongEnum.INNER.getValue()
                : GoodsBelongEnum.OUTER.getValue();

        // Each item takes its number, name, model and unit settings from the material. Sale,
        // order, retail and base units all default to the material's base unit.
        List<DynamicObject> itemDynObjList = materialDynObjColl.stream().map(material -> {
            // 新建商品信息
            DynamicObject itemDynObj = BusinessDataServiceHelper
                    .newDynamicObject("mdr_item_info");

            itemDynObj.set("createorg_id", createOrgId);
            itemDynObj.set("org_id", createOrgId);
            itemDynObj.set("ctrlstrategy", defalutCtrlStrgy);
            itemDynObj.set("owner_id", channelId);

            itemDynObj.set("material_id", material.get("id"));
            itemDynObj.set("number", material.get("number"));
            itemDynObj.set("name", material.get("name"));
            itemDynObj.set("modelnum", material.get("modelnum"));
            itemDynObj.set("saleunit_id", material.get("baseunit"));
            itemDynObj.set("baseunit_id", material.get("baseunit"));
            // 物料辅助属性
            itemDynObj.set("hasattr", material.get("isuseauxpty"));

            // 获取库存组织信息中的计量单位
            DynamicObject materialStockObj = null;
            if (materialStockObjMap.containsKey(material.get("id"))) {
                materialStockObj = materialStockObjMap.get(material.get("id")).get(0);
            }

            // 辅助计量单位
            itemDynObj.set("assistunit_id", material.get("auxptyunit"));
            itemDynObj.set("conversionfor", getItemUnitconvertdir(material.getString("unitconvertdir")));

            itemDynObj.set("enablelot", material.get("enablelot"));
            itemDynObj.set("enableserial", material.get("enableserial"));
            itemDynObj.set("serialunit_id", material.get("serialmu"));
            itemDynObj.set("onlyoutandinrequest", material.get("isoutputrequest"));

            itemDynObj.set("orderunit_id", material.get("baseunit"));
            itemDynObj.set("retailunit_id", material.get("baseunit"));
            // The stock unit prefers the inventory unit of the first inventory row and falls back
            // to the base unit when the material has no inventory info.
            itemDynObj.set("stockunit_id",
                    materialStockObj == null ? material.get("baseunit") : materialStockObj.get("inventoryunit"));

            // New items start as drafts that are enabled and on sale.
            itemDynObj.set("status", StatusEnum.DRAFT.getValue());
            itemDynObj.set("enable", EnableStatusEnum.ENABLE.getValue());
            itemDynObj.set("isonsell", EnableStatusEnum.ENABLE.getValue());
            itemDynObj.set("nonsingle", "0");

            itemDynObj.set("goodsbelong", goodsBelong);

            // 创建人和创建时间
            itemDynObj.set("creator_id", creatorId);
            itemDynObj.set("createtime", createDate);
            itemDynObj.set("itemtypeid_id", GoodsTypeEnum.NORMALGOODS.getValue());

            return itemDynObj;
        }).collect(Collectors.toList());

        // Saving all items in one call reports a single result: success shows a message, and a
        // failure shows the operation result with its errors.
        OperationResult operationResult = SaveServiceHelper.saveOperate("mdr_item_info",
                itemDynObjList.toArray(new DynamicObject[itemDynObjList.size()]), OperateOption.create());

        if (operationResult.isSuccess()) {

            this.getView().showMessage(ResManager.loadKDString("导入物料生成商品信息成功", "MdrItemInfoList_7",
                    "bd-gmc-formplugin"));
        } else {

            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * Translates a material's unit conversion code into the item's code: A→B, B→C, C→A and D→D.
     * Any other non-null code gives "A", while a null code makes the string switch throw
     * NullPointerException.
     */
    private String getItemUnitconvertdir(String materialUnitconvertdir) {
        String itemlUnitconvertdir = "A";
        switch (materialUnitconvertdir) {
            case "A":
                itemlUnitconvertdir = "B";
                break;
            case "B":
                itemlUnitconvertdir = "C";
                break;
            case "C":
                itemlUnitconvertdir = "A";
                break;
            case "D":
                itemlUnitconvertdir = "D";
                break;
            default:
                break;
        }
        return itemlUnitconvertdir;
    }
}
