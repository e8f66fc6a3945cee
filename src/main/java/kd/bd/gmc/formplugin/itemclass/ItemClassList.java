/*
 * Tree list of goods classes. setFilter narrows the rows by the "groupStandard", "classtype" and
 * "createchannelid" parameters and by the form the list was opened as, while propertyChanged keeps
 * the standard chosen in the "cmbstandardlst" combo in the page cache, where ItemClassEdit reads
 * it. Enabling is a two-step flow: clicking the enable button checks whether the selected classes
 * have descendants and, if so, cancels the click and asks for confirmation; a Yes re-invokes the
 * enable operation, whose beforeDoOperation replaces the selection with the selected classes plus
 * all descendants. Closing the quick-new form refreshes the tree.
 */
package kd.bd.gmc.formplugin.itemclass;

import java.util.Arrays;
import java.util.List;

import kd.bd.gmc.common.enums.EnableStatusEnum;
import kd.bd.gmc.common.util.CommonUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
* @description 商品分类列表界面
 * 
 */
public class ItemClassList extends StandardTreeListPlugin {

	/**
	 * 事件初始化
	 */
	@Override
	public void initialize()
	{
		super.initialize();
	}

	/**
	 * 过滤，按商品分类标准、分类类型及创建渠道
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 过滤指定商品分类标准
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		// Set, for example, by ItemClassEdit when it opens the parent selector; the value must
		// parse as a long.
		if(param.getCustomParam("groupStandard") != null){
			long groupStandardPK = Long.parseLong(param.getCustomParam("groupStandard").toString());
			e.getQFilters().add(new QFilter("standard", "=", groupStandardPK));
		}
		// Class type "1" is shown alone for the self-run list form or when the "classtype"
		// parameter is "1"; the regular class form, when not opened as a lookup, hides types "1"
		// and "2"; any other case adds no class type filter.
		boolean isSelfRun = "ocdbd_selfrunitemclass".equals(param.getBillFormId());
		// 自营进入自营分类，常规分类进入常规分类列表
		if(isSelfRun || "1".equals(param.getCustomParam("classtype"))) {
			e.getQFilters().add(new QFilter("classtype", "=", "1"));
		} else if ("mdr_item_class".equals(param.getBillFormId()) && !param.isLookUp()) {
			// 从常规商品分类进入，非自营、其他分类
			e.getQFilters().add(new QFilter("classtype", "not in", new String[]{"1","2"}));
		}
		Object obj = param.getCustomParam("createchannelid");
		// Only a Long parameter filters by creation channel; values of other types are ignored.
		if (obj instanceof Long) {
			e.getQFilters().add(new QFilter("createchannelid", "=", Long.parseLong(obj.toString())));
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter parameter = e.getParameter();
		// Every bill opened from this list is shown as a modal dialog.
		parameter.getOpenStyle().setShowType(ShowType.Modal);
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// 获取当前操作
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// "refresh" reloads the tree view as well as the list; "quicklynew" opens the quick-new
		// form.
		switch (operateKey){
			case "refresh":
				this.getTreeListView().refreshTreeView();
				break;
			case "quicklynew":
				showQuicklyNewForm(null);
				break;
			default:break;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		GroupProp prop = this.getTreeModel().getGroupProp();
		// Only trees grouped by a parent-based data property have the long numbers and delimiter
		// that the enable check needs; otherwise both buttons get default handling.
		if (!(prop instanceof ParentBasedataProp))
		{
			return;
		}
		// tblenable runs the descendant check; tblitemclassstand opens the standard list in a new
		// main tab, flagged with isfrom_sale_itemclass = "1".
		if (evt.getItemKey().equals("tblenable")) {
			enableItemClass(evt, prop);
		} else if (evt.getItemKey().equals("tblitemclassstand")) {
			// 创建商品分类标准界面实例
			ListShowParameter param = new ListShowParameter();
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setCustomParam("isfrom_sale_itemclass","1");
			param.setBillFormId("bd_goodsclassstandard");
			this.getView().showForm(param);
		}
	}

	/**
	 * 危险操作:启用
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate) (args.getSource());
		if ("enable".equals(op.getOperateKey())) {
			// Replaces the rows the enable operation acts on with the selected classes plus all
			// their descendants, so enabling a parent also enables its subtree, whether the
			// operation came from the button or from the confirm callback.
			ListSelectedRowCollection sortListSelectedRowCollection = enableOperation(args);
			args.setListSelectedData(sortListSelectedRowCollection);
		} else if ("new".equalsIgnoreCase(op.getOperateKey())) { // 判断该商品分类标准是否启用，未启用则不允许操作
			// The standard id is read from the combo's stored local value rather than through
			// getValue; a standard with enable "0" cancels the new operation with a message, while
			// an id matching no record lets it through.
			Object standarId = this.getModel().getDataEntity().getDataStorage().getLocalValue(
					(IDataEntityProperty) this.getModel().getDataEntityType().getProperties().get("cmbstandardlst"));	// 商品分类标准实体标识
			QFilter standarIdFilter = new QFilter("id", "=", Long.parseLong(standarId.toString()));
			DynamicObject[] standarDynObjs = BusinessDataServiceHelper.load("bd_goodsclassstandard", "enable",
					standarIdFilter.toArray());
			if (standarDynObjs != null && standarDynObjs.length > 0 && "0".equals(standarDynObjs[0].getString("enable"))) {
				args.cancel = true;
				this.getView().showMessage(ResManager.loadKDString("商品分类标准使用状态为禁用，不允许新增商品分类。", "ItemClassList_0", "bd-gmc-formplugin"));
			}
		}
	}

	/**
	 * Turns each primary key returned by getChildrenDynamicObject into a selected row, keeping the
	 * level and longnumber order; a null result gives an empty collection.
	 */
	public ListSelectedRowCollection getOperationData(BeforeDoOperationEventArgs args, BasedataEntityType entityType) {
		// 将传递的DynamicObject[]转换为ListSelectedRowCollection
		ListSelectedRowCollection sortListSelectedRowCollection = new ListSelectedRowCollection();
		String primaryKey = entityType.getPrimaryKey().getName();
		DynamicObjectCollection dynObjCol = getChildrenDynamicObject(args,entityType);
		if(dynObjCol != null) {
			for (DynamicObject dynamicObject : dynObjCol) {
				ListSelectedRow row = new ListSelectedRow(dynamicObject.get(primaryKey));
				sortListSelectedRowCollection.add(row);
			}
		}
		return sortListSelectedRowCollection;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Closing the quick-new form runs refresh, which afterDoOperation turns into a tree
		// reload.
		if("quicklynew".equals(closedCallBackEvent.getActionId())){
			this.getView().invokeOperation("refresh");
		}
	}

	/** The rows the enable operation runs on: the selected classes and all their descendants. */
	public ListSelectedRowCollection enableOperation(BeforeDoOperationEventArgs args) {
		return getOperationData(args, this.getTreeModel().getGroupProp().getEntityType());
	}

	/** The selected classes and all their descendants, parents first. */
	public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args, BasedataEntityType entityType) {
		// Starts with the selected ids, then ORs one prefix match for each selected row's
		// longnumber. For example, selected id 7 with longnumber "01.03" and delimiter "." gives
		// id in (7) or longnumber like "01.03.%", which matches "01.03.02" but not "01.030". Only
		// primary keys are returned, sorted by level and then longnumber so that parents come
		// before their children.
		QFilter filter = new QFilter("id", "in",
				args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
		String dlm = ((ParentBasedataProp) this.getTreeModel().getGroupProp()).getLongNumberDLM();
		for (DynamicObject row : QueryServiceHelper.query(entityType.getName(), "longnumber", filter.toArray())) {
			filter.or(new QFilter("longnumber", "like", row.getString("longnumber") + dlm + "%"));
		}
		return QueryServiceHelper.query(entityType.getName(), entityType.getPrimaryKey().getName(), filter.toArray(),
				"level,longnumber");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// Only a Yes on the confirm raised by enableItemClass re-runs enable; answering No leaves
		// nothing enabled.
		if ("enablebyall".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
			this.getView().invokeOperation("enable");
		}
	}

	/** Keeps the chosen standard in the page cache, where the forms opened from this list read it. */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("cmbstandardlst".equals(e.getProperty().getName())) {
			// An empty choice removes the key, so new classes opened afterwards get no preset
			// standard, and the parent selector is not narrowed by the cache.
			Object standard = this.getModel().getValue("cmbstandardlst");
			if (CommonUtils.isNull(standard)) {
				this.getPageCache().remove("standard");
			} else {
				this.getPageCache().put("standard", standard.toString());
			}
		}
	}

	/**
	 * 显示快速新建界面
	 * @param presentDynObjList 当前选中商品分类信息
	 */
	private void showQuicklyNewForm(List<DynamicObject> presentDynObjList) {
		// Opens bd_itemclass_view modally in edit status; its "quicklynew" close callback triggers
		// the refresh in closedCallBack.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bd_itemclass_view");
		parameter.setStatus(OperationStatus.EDIT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, "quicklynew"));
		this.getView().showForm(parameter);
	}

	/**
	 * 商品分类启用
	 * @param evt
	 * @param prop
	 */
	private void enableItemClass(BeforeItemClickEvent evt, GroupProp prop) {
		String propName = prop.getName();
		String entityName = prop.getEntityType().getName();
		String numberName = prop.getNumberProp();
		String listCaption = this.getView().getFormShowParameter().getCaption();
		// 上侧列表选择的数据
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection listSelectedRowCollection = listView.getSelectedRows();
		if (listSelectedRowCollection != null && !listSelectedRowCollection.isEmpty()) {
			ORM orm = ORM.create();
			// Reads name, enable and long number for the selected ids, plus the enable and number
			// fields reached through the group property.
			String selectField = "id," + prop.getEntityType().getNameProperty() + ","+ propName +".enable,"+ propName + "." + numberName + ",longnumber,enable";
			Object[] ids = new Object[listSelectedRowCollection.size()];
			Object[] numbers = new Object[listSelectedRowCollection.size()];
			for (int i = 0; i < listSelectedRowCollection.size(); i++) {
				ids[i] = listSelectedRowCollection.get(i).getPrimaryKeyValue();
				numbers[i] = listSelectedRowCollection.get(i).getNumber();
			}
			QFilter q = new QFilter("id", "in", ids);
			QFilter[] filters = { q };
			DynamicObjectCollection dynamicObjectCollection = orm.query(prop.getBaseEntityId(), selectField, filters);

			Object[] longNumbers = new Object[dynamicObjectCollection.size()];
			// 过滤出需要处理的数据
			int needProcessData = 0;
			for (int i = 0; i < dynamicObjectCollection.size(); i++) {
				DynamicObject doj = dynamicObjectCollection.get(i);
				// Rows whose enable differs from the enabled value are counted and keep their
				// longnumber at the same index; rows already enabled leave a null slot.
				if (!EnableStatusEnum.ENABLE.getValue().equals(doj.get("enable"))||!evt.getItemKey().equals("tblenable" )) {
					needProcessData++;
					longNumbers[i] = doj.get("longnumber");
				}
			}
			if (needProcessData > 0) {
				// One prefix match per longnumber slot, joined with OR, in the same way as
				// getChildrenDynamicObject.
				QFilter baseQfilter = new QFilter("longnumber", "like",
						longNumbers[0] + ((ParentBasedataProp) prop).getLongNumberDLM() + "%");
				for (int i = 1; i < longNumbers.length; i++) {
					QFilter tempQfilter = new QFilter("longnumber", "like",
							longNumbers[i] + ((ParentBasedataProp) prop).getLongNumberDLM() + "%");
					baseQfilter.or(tempQfilter);
				}
				// 先判断是否存在下级，再进行提示信息的判断
				if (orm.exists(entityName, new QFilter[] { baseQfilter })) {
					evt.setCancel(true);
					
					if (evt.getItemKey().equals("tblenable" )) {
						// The message names the list caption and the selected numbers; its
						// callback id "enablebyall" is the one confirmCallBack checks.
						this.getView().showConfirm(ResManager.loadKDString("启用提示", "ItemClassList_1", "bd-gmc-formplugin"),
								String.format(ResManager.loadKDString("%1$s%2$s有下级%3$s，此次启用将启用基础资料所有下级基础资料,是否继续？", "ItemClassList_2", "bd-gmc-formplugin"),
										listCaption, Arrays.toString(numbers), listCaption),
								MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("enablebyall", this));
					}
					
				}
			}
		}
	}
}
