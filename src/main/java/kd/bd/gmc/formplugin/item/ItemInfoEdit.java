/*
 * Form logic for an item record: it fills item fields from a chosen material, keeps one
 * classification row per enabled class standard, and manages auxiliary attributes (an attribute
 * entry of up to maxAttr rows plus a value-combination entry). Lifecycle events (create, copy,
 * load, bind) call setGroupStandard, loadAttrInfo, attrEntryInit and lockAttrAp, while operations
 * are guarded in beforeDoOperation and followed up in afterDoOperation. Field edits go through
 * propertyChanged, and pickers get their filters in beforeF7Select. All of them share a column
 * convention: value-entry column PRE_ATTR + i holds the value for attribute row i - 1, and maxAttr
 * caps i.
 */
package kd.bd.gmc.formplugin.item;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gmc.common.enums.GoodsBelongEnum;
import kd.bd.gmc.common.enums.GoodsTypeEnum;
import kd.bd.gmc.common.f7.F7Utils;
import kd.bd.gmc.common.util.CommonUtils;
import kd.bd.gmc.common.util.QueryUtil;
import kd.bd.gmc.common.util.UserUtil;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Acts as its own F7 listener and model change listener, so all picker filtering and field
 * reactions are routed through the switch statements of beforeF7Select and propertyChanged.
 */
public class ItemInfoEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, IDataModelChangeListener {

	/** 名称 */
	public static final String NAME = "name";
	/** 编码 */
	public static final String NUMBER = "number";
	/** 所属组织 */
	public static final String OWNER = "owner";
	/** 副库存单位 */
	public static final String ASSISTUNIT = "assistunit";

	/** 是否启用辅助属性 */
	public static final String HASATTR = "hasattr";
	/** 最大辅助个数 */
	public static final String MAXATTR = "maxattr";
	/** 辅助属性初始化按钮 */
	public static final String ATTRINIT = "attrinit";

	/** 新增辅助属性分录 */
	public static final String NEW_ATTRENTRY = "newattrentry";
	/** 上移辅助属性分录 */
	public static final String MOVE_ATTRENTRY_UP = "moveattrentryup";
	/** 下移辅助属性分录 */
	public static final String MOVE_ATTRENTRY_DOWN = "moveattrentrydown";
	/** 删除辅助属性分录 */
	public static final String DELET_ATTRENTRY = "deleteattrentry";
	/** 新增辅助属性值分录 */
	public static final String NEW_ATTRVALUEENTRY = "newattrvalueentry";
	/** 删除辅助属性值分录 */
	public static final String DELETE_ATTRVALUEENTRY = "deleteattrvalueentry";

	/** 辅助属性信息分组 */
	public static final String ATTRPANELAP = "attrpanelap1";
	/** 辅助属性分录 */
	public static final String ATTRENTRY = "attrentry";
	/** 属性 */
	public static final String ATTR = "attr";
	/** 辅助属性值分录 */
	public static final String ATTRVALUEENTRY = "attrvalueentry";
	/** 属性值 */
	public static final String ATTRVALUE = "attrvalue";
	/** 属性值名称 */
	public static final String ATTRNAME = "attrname";
	/** 属性值编码 */
	public static final String ATTRNUMBER = "attrnumber";
	/** 属性值前缀 */
	public static final String PRE_ATTR = "attrvalue";
	/** 升版 */
	public static final String OP_UPITEM = "upitem";
	/** 保存 */
	public static final String OP_SAVE = "save";
	/** 提交 */
	public static final String OP_SUBMIT = "submit";
	public static final String OP_DOWNITEM = "downitem";
	/** 是否在售 */
	public static final String ISONSELL = "isonsell";
	/** 在售时间 */
	public static final String SELLTIME = "selltime";
	/** 弹窗在售时间 */
	public static final String NEWSELLTIME = "newselltime";

	/** 商品型号 */
	public static final String ITEM_MODEL = "itemmodel";
	/** 销售单位 */
	public static final String SALE_UNIT = "saleunit";
	/** 基本单位 */
	public static final String BASE_UNIT = "baseunit";
	/** 商品型号 */
	public static final String MODELNUM = "modelnum";
	/** 物料 */
	public static final String MATERIAL = "material";
	/** 库存单位 */
	public static final String STOCKUNIT = "stockunit";
	/** 交易单位 */
	public static final String ORDERUNIT = "orderunit";
	/** 零售单位 */
	public static final String RETAILUNIT = "retailunit";
	/** 序列号单位 */
	public static final String SERIALUNIT = "serialunit";
	/** 归属标准 */
	public static final String CLASSSTANDARDID = "classstandardid";
	/** 商品分类 */
	public static final String GOODSCLASSSID = "goodsclasssid";
	/** 商品归属 */
	public static final String GOODSBELONG = "goodsbelong";
	/** 商品类型 */
	public static final String ITEMTYPEID = "itemtypeid";
	/** 销售类型 */
	public static final String SALETYPE = "saletype";
	/** 启用批号 */
	public static final String ENABLELOT = "enablelot";
	/** 启用序列号 */
	public static final String ENABLESERIAL = "enableserial";
	/** 只进行出入库申请 */
	public static final String ONLYOUTANDINREQUEST = "onlyoutandinrequest";
	/** 商品描述 */
	public static final String DESCRIPTION_TAG = "description_tag";
	/** 商品描述面板 */
	public static final String C_RICHTEXTEDITORAP = "richtexteditorap";
	/** 商品描述面板 */
	public static final String C_HTMLAP = "htmlap";
	/** 商品档案型号描述 */
	public static final String MODELKEY = "modelkey";

	/** 创建组织 */
	public static final String CREATEORG = "createorg";
	/** 标准 */
	public static final String STANDARD = "standard";

	/*物料单位转换关系*/
	public static final String CONVERSIONFOR = "conversionfor";

	// 最大辅助属性个数
	private int maxAttr = 10;

	/**
	 * Registers this plugin as the before-select listener on every picker it filters, including
	 * one picker per possible attribute value column.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// addF7Listener skips any key whose control is absent, so listing fields a given form
		// layout lacks is harmless.
		addF7Listener(this, OWNER, ASSISTUNIT, SALE_UNIT, STOCKUNIT, ORDERUNIT, RETAILUNIT, SERIALUNIT, MATERIAL,
				GOODSCLASSSID, CLASSSTANDARDID, "weightunit", "lengthunit", "volumnunit");

		// Runs from 1 to maxAttr inclusive, so with maxAttr 10 the keys attrvalue1 through
		// attrvalue10 are registered, matching the columns attrEntryInit shows or hides.
		for (int i = 1; i <= maxAttr; i++) {
			String attrKey = PRE_ATTR + i;
			addF7Listener(this, attrKey);
		}
	}

	/**
	 * 设置默认值
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Defaults are applied only for interactive creation on a layout that has the stockunit
		// property; imported data keeps its own owner and ownership values.
		if (!isFromImport() && getModel().getProperty(STOCKUNIT) != null) {
			getModel().setItemValueByID(OWNER, UserUtil.getDefaultOwnerID(), 0);
			if (getModel().getValue(OWNER) != null) {
				// The ownership combo follows the default owner's isinnerorg flag: true gives the
				// INNER value, false the OUTER value. If no default owner resolves, ownership is
				// left untouched.
				boolean isInnerOrg = ((DynamicObject) getModel().getValue(OWNER)).getBoolean("isinnerorg");
				getModel().setValue(GOODSBELONG,
						isInnerOrg ? GoodsBelongEnum.INNER.getValue() : GoodsBelongEnum.OUTER.getValue());
			}
		}

		// Passing true lets a class chosen in the caller's current_itemclass parameter prefill its
		// standard's row on a new record.
		setGroupStandard(true);
	}

	/**
	 * 绑定数据
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String description = (String) getModel().getValue(DESCRIPTION_TAG);
		// In view status the description is rendered read-only in the HTML control; in any other
		// status the rich text editor stays in use.
		if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
			this.getView().setVisible(Boolean.TRUE, C_HTMLAP);
			this.getView().setVisible(Boolean.FALSE, C_RICHTEXTEDITORAP);
			Html htmlap = (Html) this.getControl(C_HTMLAP);
			htmlap.setConent(description);
		} else {
			RichTextEditor richTextEditor = (RichTextEditor) this.getControl(C_RICHTEXTEDITORAP);
			// Only fills an empty editor, so text already typed into it is not overwritten by the
			// stored description when data is bound again.
			if (StringUtils.isEmpty(richTextEditor.getText()) && StringUtils.isNotEmpty(description)) {
				richTextEditor.setText(description);
			}
		}

		// The attribute panel is shown only when hasattr is true; this value is unboxed directly,
		// so the field is expected to hold a Boolean.
		if (!(Boolean) getModel().getValue(HASATTR)) {
			getView().setVisible(false, ATTRPANELAP);
		} else {
			getView().setVisible(true, ATTRPANELAP);
		}
		// Column headers, visibility and filters of the value entry depend on the current
		// attribute rows, so they are rebuilt on every bind.
		attrEntryInit();
		// A record referenced outside its own attribute values gets its attribute structure
		// locked, leaving only value rows editable.
		lockAttrAp(isRefrenced());
	}

	@Override
	public void afterLoadData(EventObject e) {
		// Runs for records loaded from storage: it refreshes field enablement, rebuilds the value
		// entry from saved combinations, and re-syncs classification rows without prefilling from
		// a caller's class.
		super.afterLoadData(e);
		setFieldEnable();
		if ((Boolean) getModel().getValue(HASATTR)) {
			loadAttrInfo();
		}

		setGroupStandard(false);
	}

	/**
	 * 加载已保存的辅助属性信息
	 */
	private void loadAttrInfo() {
		// Saved combinations live in mdr_item_attrvalue keyed by this item's primary key, so a
		// record not yet saved finds no rows.
		Object pkValue = getModel().getDataEntity().getPkValue();
		QFilter qFilter = new QFilter("item", "=", pkValue);
		// Sorting by attrseq, then by the inner entity seq, places each combination's values in
		// column order, because the loop below assigns them to attrvalue1, attrvalue2 and so on by
		// position.
		DynamicObjectCollection attrs = QueryServiceHelper.query("mdr_item_attrvalue",
				"id,name,easnumber,number,attrseq,attrentity.seq,attrentity.attrvalue", qFilter.toArray(),
				"attrseq,attrentity.seq");
		List<Map<Object, Object>> attrEntryList = new ArrayList<Map<Object, Object>>();
		Map<Object, Object> attrEntryMap;
		Object attrId;
		boolean isRefrenced = isRefrenced();
		for (DynamicObject attr : attrs) {
			attrId = attr.get("id");
			int size = attrEntryList.size();
			attrEntryMap = null;
			if (size > 0) {
				attrEntryMap = attrEntryList.get(size - 1);
			}
			// A new map starts only when the id differs from the last map built, so the grouping
			// merges consecutive rows only. Example: rows (5,a),(5,b),(7,c) yield two maps, id 5
			// with list [a,b] and id 7 with [c].
			if (attrEntryMap == null || !attrId.equals(attrEntryMap.get("id"))) {
				attrEntryMap = new HashMap<Object, Object>();
				attrEntryMap.put("id", attrId);
				attrEntryMap.put("name", attr.get("name"));
				attrEntryMap.put("number", attr.get("number"));
				attrEntryMap.put("easnumber", attr.get("easnumber"));
				attrEntryList.add(attrEntryMap);
			}
			// The list is created on the first value of a combination and then extended in place
			// for each further row with the same id.
			List<Object> list = (List<Object>) attrEntryMap.get("list");
			if (list == null) {
				list = new ArrayList<Object>();
			}
			list.add(attr.get("attrentity.attrvalue"));
			attrEntryMap.put("list", list);
		}
		int size = attrEntryList.size();
		// Clearing first means the entry mirrors exactly what is stored, with no leftover rows
		// from an earlier load.
		getModel().deleteEntryData(ATTRVALUEENTRY);
		if (size > 0) {
			// Row i receives map i. Continuing the example, row 0 gets attrvalue1=a and
			// attrvalue2=b, and row 1 gets attrvalue1=c.
			getModel().batchCreateNewEntryRow(ATTRVALUEENTRY, size);
			List<Object> list;
			for (int i = 0; i < size; i++) {
				attrEntryMap = attrEntryList.get(i);
				getModel().setValue(ATTRVALUE, attrEntryMap.get("id"), i);
				getModel().setValue(ATTRNAME, attrEntryMap.get("name"), i);
				getModel().setValue(ATTRNUMBER, attrEntryMap.get("number"), i);
				getModel().setValue("easnumber", attrEntryMap.get("easnumber"), i);
				list = ((List<Object>) attrEntryMap.get("list"));
				if (list != null) {
					for (int j = 0; j < list.size(); j++) {
						getModel().setValue(PRE_ATTR + (j + 1), list.get(j), i);
						// For a referenced item each filled value column is disabled, so existing
						// combinations cannot be edited.
						if (isRefrenced) {
							getView().setEnable(false, PRE_ATTR + (j + 1));
						}

					}
				}
			}
		}
	}

	/**
	 * 辅助属性锁定处理
	 * 
	 * @param isRefrenced
	 */
	private void lockAttrAp(boolean isRefrenced) {
		// The flag is the inverse of the reference state: referenced hides the attribute row
		// buttons and the init button, and disables hasattr and the attribute entry.
		boolean flag = !isRefrenced;
		getView().setVisible(flag, "attrentryop", NEW_ATTRENTRY, MOVE_ATTRENTRY_UP, MOVE_ATTRENTRY_DOWN,
				DELET_ATTRENTRY, ATTRINIT);
		getView().setEnable(flag, HASATTR, "attrentryop", ATTRENTRY);
	}

	/**
	 * Rebuilds itemclassentity so it keeps its existing rows and gains one row for each enabled
	 * class standard visible to the create org that has no row yet. isCreateNew allows a
	 * caller-supplied class to be prefilled.
	 */
	private void setGroupStandard(boolean isCreateNew) {
		IBillModel billModel = (IBillModel) this.getView().getModel();
		long createOrgId = billModel.getValue(CREATEORG) == null ? 0l
				: ((DynamicObject) billModel.getValue(CREATEORG)).getLong("id");
		// With no create org the org id is 0, and that value is passed unchanged to the base data
		// filter.
		QFilter dataIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_goodsclassstandard", createOrgId);
		QFilter[] filters = new QFilter[] { dataIdFilter, F7Utils.getEnableFilter() };

		Map<Object, DynamicObject> itemClassStandardMap = BusinessDataServiceHelper
				.loadFromCache("bd_goodsclassstandard", filters);

		// 提取已经维护过的分类标准
		Set<Object> itemClassStandardIds = new HashSet<>(itemClassStandardMap.keySet());
		// Starting from all visible standards, each standard already used by a row is removed,
		// leaving only the standards that still need a row. Example: standards {1,2,3} with rows
		// for 1 and 3 leave {2}.
		DynamicObjectCollection itemClassEntryColl = billModel.getEntryEntity("itemclassentity");
		Long standardId = 0l;
		for (DynamicObject customerClass : itemClassEntryColl) {
			standardId = customerClass.getLong("classstandardid_id");
			if (standardId > 0l) {
				itemClassStandardIds.remove(standardId);
			}
		}

		// The caller may pass the current class id as a custom form parameter; its standard and id
		// are what the prefill step compares against.
		Object itemClassId = this.getView().getFormShowParameter().getCustomParam("current_itemclass");
		long classStandardId = 0l;
		long goodsClasssId = 0l;
		if (itemClassId != null) {
			DynamicObject itemClassObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(itemClassId.toString()),
					"mdr_item_class");

			classStandardId = itemClassObj.getLong("standard_id");
			goodsClasssId = itemClassObj.getLong("id");
		}

		// 记录原有数据
		List<DynamicObject> itemClassObjList = new ArrayList<>();
		if (!CommonUtils.isNull(itemClassEntryColl)) {
			// The old rows are copied into a separate list before the entry is cleared, so their
			// standard and class ids can still be read when the rows are recreated.
			itemClassObjList = itemClassEntryColl.stream().collect(Collectors.toList());
		}
		// 先删除原有数据
		billModel.deleteEntryData("itemclassentity");

		// 再重新赋值
		for (DynamicObject itemClassDynObj : itemClassObjList) {
			// The index returned by createNewEntryRow is replaced by the row count minus one, so
			// values always go to the last row, the one just appended.
			int addCurrentRow = billModel.createNewEntryRow("itemclassentity");
			addCurrentRow = billModel.getEntryRowCount("itemclassentity");
			addCurrentRow--;
			billModel.setValue("classstandardid", itemClassDynObj.get("classstandardid_id"), addCurrentRow);
			billModel.setValue("goodsclasssid", itemClassDynObj.get("goodsclasssid_id"), addCurrentRow);
		}

		// Missing standards are appended after the existing rows, and the order follows the key
		// set of a HashSet.
		for (Object itemClassStandardId : itemClassStandardIds) {
			int addCurrentRow = billModel.createNewEntryRow("itemclassentity");
			addCurrentRow = billModel.getEntryRowCount("itemclassentity");
			addCurrentRow--;
			// Prefill happens only on creation or copy and only for the standard of the caller's
			// class. Other missing standards get an empty class, which the GOODSCLASSSID picker
			// then restricts to that standard.
			if (isCreateNew && itemClassStandardId.equals(classStandardId)) {
				billModel.setValue("classstandardid", classStandardId, addCurrentRow);
				billModel.setValue("goodsclasssid", goodsClasssId, addCurrentRow);
			} else {
				// The standard id is read back from the cached standard object, so the map key and
				// the stored id come from the same source.
				billModel.setValue("classstandardid", itemClassStandardMap.get(itemClassStandardId).get("id"),
						addCurrentRow);
			}
		}

	}

	/**
	 * 操作事件拦截
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		// Dispatches on the operation key; a guard cancels the operation with setCancel(true) and
		// explains the reason with a tip notification.
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		DynamicObjectCollection attrs = null;
		switch (key) {
			// Save, submit and the version-up operation copy the editor text into description_tag
			// first, because the rich text control is not bound to the model field and its text
			// would otherwise not be stored.
			case OP_SAVE:
			case OP_SUBMIT:
			case OP_UPITEM:
				RichTextEditor richTextEditor = (RichTextEditor) this.getControl(C_RICHTEXTEDITORAP);
				String text = richTextEditor.getText();
				getModel().setValue(DESCRIPTION_TAG, text);
				break;
			// The reference check and the count check run independently, so both may cancel and
			// both may show a tip.
			case NEW_ATTRENTRY:
				if (isRefrenced()) {
					e.setCancel(true);
					getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5546\u54c1\u5df2\u7ecf\u88ab\u5f15\u7528\uff0c\u4e0d\u80fd\u4fee\u6539\u8f85\u52a9\u5c5e\u6027\uff0c\u53ea\u80fd\u65b0\u589e\u8f85\u52a9\u5c5e\u6027\u503c\u3002",
							"ItemInfoEdit_0", "bd-gmc-formplugin", new Object[0]));
				}
				// The limit applies before the row is added. Example: with maxAttr 10 and 10
				// existing rows, the 11th insert is cancelled.
				attrs = getModel().getEntryEntity(ATTRENTRY);
				if (attrs != null && attrs.size() >= maxAttr) {
					e.setCancel(true);
					getView().showTipNotification(String.format(
							ResManager.loadKDString("\u8f85\u52a9\u5c5e\u6027\u6700\u591a\u4e0d\u80fd\u8d85\u8fc7%s\u4e2a\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002\u5982\u9700\u8d85\u8fc7\u6700\u5927\u6570\u76ee\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5904\u7406\u3002",
									"ItemInfoEdit_12", "bd-gmc-formplugin", new Object[0]),
							maxAttr));
				}
				break;
			// Reordering or deleting attribute rows would shift which value column belongs to
			// which attribute, so all three are refused on a referenced item.
			case MOVE_ATTRENTRY_UP:
			case MOVE_ATTRENTRY_DOWN:
			case DELET_ATTRENTRY:
				if (isRefrenced()) {
					e.setCancel(true);
					getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5546\u54c1\u5df2\u7ecf\u88ab\u5f15\u7528\uff0c\u4e0d\u80fd\u4fee\u6539\u8f85\u52a9\u5c5e\u6027\uff0c\u53ea\u80fd\u65b0\u589e\u8f85\u52a9\u5c5e\u6027\u503c\u3002",
							"ItemInfoEdit_0", "bd-gmc-formplugin", new Object[0]));
				}
				break;
			// On a referenced item only selected value rows that carry an attrvalue id, meaning a
			// saved combination, block deletion. New unsaved rows can still be removed.
			case DELETE_ATTRVALUEENTRY:
				if (isRefrenced()) {
					EntryGrid attrValueEntry = (EntryGrid) this.getControl(ATTRVALUEENTRY);
					Object attrValue;
					int[] selectRows = attrValueEntry.getSelectRows();
					// One saved row among the selection cancels the whole delete, and a tip is
					// shown for every such row.
					for (int i : selectRows) {
						attrValue = getModel().getValue(ATTRVALUE, i);
						if (attrValue != null) {
							e.setCancel(true);
							getView().showTipNotification(
									ResManager.loadKDString("\u5f53\u524d\u5546\u54c1\u5df2\u7ecf\u88ab\u5f15\u7528\uff0c\u5df2\u6709\u8f85\u52a9\u5c5e\u6027\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "ItemInfoEdit_3",
											"bd-gmc-formplugin", new Object[0]));
						}
					}
				}
				break;
			// Adding a value row requires at least one attribute row with every attribute filled,
			// as checked by attrCheck.
			case NEW_ATTRVALUEENTRY:
				if (!attrCheck()) {
					e.setCancel(true);
				}
				break;
			// The init operation is not cancelled here; the combination rows are generated in this
			// handler, and only when attrCheck passes.
			case ATTRINIT:
				boolean isCheck = attrCheck();
				if (isCheck) {
					attrInit();
				}
				break;
		}

	}

	/**
	 * Maps the material's unit conversion direction to the code written to conversionfor: A→B,
	 * B→C, C→A, D→D, and any other value, such as the empty string used when there is no material,
	 * →A.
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
		}
		return itemlUnitconvertdir;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Field reactions; cases marked isSetFieldPro end with a field-enablement refresh, and
		// keys with the attribute value prefix get a combination name and number below.
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		boolean isSetFieldPro = false;
		switch (key) {
			// Picking a material overwrites name, number, model, units and hasattr with the
			// material's values; clearing the material sets these fields to null.
			case MATERIAL:
				isSetFieldPro = true;
				DynamicObject material = getF7Value(MATERIAL);

				getModel().setValue(NAME, material == null ? null : material.get(NAME));
				getModel().setValue(NUMBER, material == null ? null : material.get(NUMBER));
				getModel().setValue(MODELNUM, material == null ? null : material.get(MODELNUM));
				getModel().setValue(SALE_UNIT, material == null ? null : material.get("baseunit_id"));
				getModel().setValue(BASE_UNIT, material == null ? null : material.get("baseunit_id"));
				// Copying isuseauxpty into hasattr fires the HASATTR case, which shows the
				// attribute panel or clears both attribute entries.
				getModel().setValue(HASATTR, material == null ? null : material.get("isuseauxpty"));

				DynamicObject materialStockObj = null;
				if (material != null) {

					// Reads the material's inventory unit. The rows are grouped by masterid and
					// the first row for this material is used, so extra rows are ignored.
					DynamicObjectCollection materialStockObjs = QueryServiceHelper.query(
							"bd_materialinventoryinfo", String.join(",", "masterid", "inventoryunit"),
							new QFilter[] { new QFilter("masterid", "=", material.get("id")) });
					Map<Object, List<DynamicObject>> materialStockObjMap = materialStockObjs.stream()
							.collect(Collectors.groupingBy(stockObj -> stockObj.get("masterid")));
					if (materialStockObjMap.containsKey(material.get("id"))) {
						materialStockObj = materialStockObjMap.get(material.get("id")).get(0);
					}
				}

				getModel().setValue(ASSISTUNIT, material == null ? null : material.get("auxptyunit_id"));
				// getItemUnitconvertdir converts the material's direction code to the item's code,
				// for example material B becomes item C.
				getModel().setValue(CONVERSIONFOR,
						getItemUnitconvertdir(material == null ? "" : material.getString("unitconvertdir")));

				// Stock-related fields exist only on layouts with a stockunit property, so the
				// rest of the material copy is skipped elsewhere.
				if (getModel().getProperty(STOCKUNIT) != null) {
					getModel().setValue(STOCKUNIT, null);
					getModel().setValue(ENABLELOT, material == null ? null : material.get("enablelot"));
					getModel().setValue(ENABLESERIAL, material == null ? null : material.get(ENABLESERIAL));
					getModel().setValue(SERIALUNIT, material == null ? null : material.get("serialmu"));
					getModel().setValue(ONLYOUTANDINREQUEST,
							material == null ? null : material.get("isoutputrequest"));

					DynamicObject saleUnitObj = (DynamicObject) getModel().getValue(SALE_UNIT);
					long saleUnitId = saleUnitObj == null ? 0L : saleUnitObj.getLong("id");
					// Order and retail units take the sale unit just set from the material's base
					// unit; with no sale unit the id is 0.
					getModel().setValue(ORDERUNIT, saleUnitId, 0);
					getModel().setValue(RETAILUNIT, saleUnitId, 0);
					// The stock unit prefers the material's inventory unit and falls back to the
					// base unit when no inventory info row exists; with no material it stays 0.
					Long unitId = 0L;
					if (null == materialStockObj) {
						if (null != material) {
							unitId = material.getLong("baseunit_id");
						}
					} else {
						unitId = materialStockObj.getLong("inventoryunit");
					}
					getModel().setValue(STOCKUNIT, unitId);
				}
				break;
			// Copies the chosen model's name into modelkey in the same row, or an empty string
			// when the model is cleared.
			case ITEM_MODEL:
				int index = e.getChangeSet()[0].getRowIndex();
				DynamicObject itemModel = (DynamicObject) getModel().getValue(ITEM_MODEL, index);
				String name = "";
				if (itemModel != null) {
					name = itemModel.getString("name");
				}
				getModel().setValue(MODELKEY, name, index);
				break;
			// With no break this case falls into ITEMTYPEID and HASATTR, so a sale unit change
			// also refreshes field enablement and reapplies panel visibility.
			case SALE_UNIT:
				if (getModel().getProperty(ORDERUNIT) != null) {
					DynamicObject saleUnitObj = (DynamicObject) getModel().getValue(SALE_UNIT);
					long saleUnitId = saleUnitObj == null ? 0L : saleUnitObj.getLong("id");
					getModel().setItemValueByID(ORDERUNIT, saleUnitId, 0);
					getModel().setItemValueByID(RETAILUNIT, saleUnitId, 0);
				}
			// Item type and serial flag affect sale type enablement and serial unit requirement,
			// so they mark the refresh and then reapply the hasattr rule.
			case ITEMTYPEID:
			case ENABLESERIAL:
				isSetFieldPro = true;
			// Turning hasattr off deletes both attribute entries, so switching it back on starts
			// from empty rows.
			case HASATTR:
				if ((Boolean) getModel().getValue(HASATTR)) {
					getView().setVisible(true, ATTRPANELAP);
				} else {
					getView().setVisible(false, ATTRPANELAP);
					getModel().deleteEntryData(ATTRENTRY);
					getModel().deleteEntryData(ATTRVALUEENTRY);
				}
				break;
			// Validates a newly chosen attribute before rebuilding value columns; a rejected
			// choice is cleared and the method returns without rebuilding.
			case ATTR:
				Object newValue = changeSet[0].getNewValue();
				if (newValue != null) {
					int rowIndex = changeSet[0].getRowIndex();
					DynamicObjectCollection attrs = getModel().getEntryEntity(ATTRENTRY);
					int attrsSize = 0;
					if (attrs != null) {
						attrsSize = attrs.size();
					}

					// Rejects the value when the entry already holds more rows than maxAttr; with
					// maxAttr 10 an 11th row is cleared.
					if (maxAttr < attrsSize) {
						getModel().setValue(ATTR, null, rowIndex);
						getView().showTipNotification(String.format(
								ResManager.loadKDString("\u8f85\u52a9\u5c5e\u6027\u6700\u591a\u4e0d\u80fd\u8d85\u8fc7%s\u4e2a\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002\u5982\u9700\u8d85\u8fc7\u6700\u5927\u6570\u76ee\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5904\u7406\u3002",
										"ItemInfoEdit_12", "bd-gmc-formplugin", new Object[0]),
								maxAttr));
						return;
					}

					// Compares against every other row by primary key, so the same attribute
					// cannot appear twice. The tip reports the first matching row as a 1-based
					// number.
					for (int i = 0; i < attrsSize; i++) {
						if (i != rowIndex) {
							DynamicObject attrObj = attrs.get(i).getDynamicObject(ATTR);
							if (attrObj != null && attrObj.getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
								getModel().setValue(ATTR, null, rowIndex);
								getView().showTipNotification(
										String.format(ResManager.loadKDString(
												"\u540c\u4e00\u5546\u54c1\u7ec4\u5408\u8f85\u52a9\u5c5e\u6027\u4e0d\u80fd\u76f8\u540c\uff0c\u4e0d\u80fd\u4e0e\u7b2c%s\u884c\u8f85\u52a9\u5c5e\u6027\u76f8\u540c\u3002", "ItemInfoEdit_15",
												"bd-gmc-formplugin", new Object[0]), (i + 1)));
								return;
							}
						}
					}
				}
				// Any accepted attribute change, including clearing one, invalidates existing
				// combinations, so the value rows are removed and the columns are relabelled.
				getModel().deleteEntryData(ATTRVALUEENTRY);
				attrEntryInit();
				break;
		}

		// Set by the material, sale unit, item type and serial cases; the early returns in the
		// attribute case skip it.
		if (isSetFieldPro) {
			setFieldEnable();
		}

		// For a value column change, each affected row gets a name joined from its filled values
		// and, when still empty, a new number.
		if (key.startsWith(PRE_ATTR)) {
			for (ChangeData changeData : changeSet) {
				int rowIndex = changeData.getRowIndex();
				DynamicObjectCollection attrs = getModel().getEntryEntity(ATTRENTRY);
				int attrsSize = 0;
				if (attrs != null) {
					attrsSize = attrs.size();
				}
				StringBuilder sb = new StringBuilder();
				DynamicObject value;
				// Only columns up to the attribute row count are read, matching the columns
				// attrEntryInit makes visible.
				for (int i = 1; i <= attrsSize; i++) {
					value = (DynamicObject) getModel().getValue(PRE_ATTR + i, rowIndex);
					if (value != null) {
						// A separator is added only when something is already written, so blanks
						// are skipped. Example: values X, empty, Z give "X+Z".
						if (i != 1 && sb.length() > 0) {
							sb.append('+');
						}
						sb.append(value.get(NAME));
					}
				}
				getModel().setValue(ATTRNAME, sb.toString(), rowIndex);
				String number = (String) getModel().getValue(ATTRNUMBER, rowIndex);
				// An existing number is kept, so a row is numbered only once.
				if (StringUtils.isEmpty(number)) {
					DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mdr_item_attrvalue");
					// The number comes from the code rule of mdr_item_attrvalue, evaluated against
					// a fresh empty object of that type.
					number = CodeRuleServiceHelper.getNumber(obj.getDataEntityType().getName(), obj, "");
					if (StringUtils.isEmpty(number)) {
						getView().showTipNotification(
								ResManager.loadKDString("\u5546\u54c1\u8f85\u52a9\u5c5e\u6027\u7f16\u7801\u89c4\u5219\u672a\u8bbe\u7f6e\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8bbe\u7f6e\u3002",
										"ItemInfoEdit_6", "bd-gmc-formplugin", new Object[0]));
						// Without a code rule the method returns, so change rows after this one in
						// the same change set are left unprocessed.
						return;
					}
					getModel().setValue(ATTRNUMBER, number, rowIndex);
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Adds list filters or cancels a picker before it opens; filters are appended to the list
		// show parameter, so they combine with existing ones.
		String key = e.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		switch (key) {
			// Owners are limited to the current user's owner ids and to customer data visible to
			// the create org, which is 0 when the create org is not a loaded object.
			case OWNER:
				F7Utils.addF7Filter(e, UserUtil.getOwnerIdsQFilter("id"));
				long createorgId = 0l;
				if (getModel().getValue("createorg") instanceof DynamicObject)
					createorgId = ((DynamicObject) getModel().getValue("createorg")).getLong("id");
				F7Utils.addF7Filter(e, BaseDataServiceHelper.getBaseDataFilter("mdr_customer", createorgId));
				break;
			// Assistant unit choices are limited to the unit ids QueryUtil returns for this
			// material and base unit with type "2". Without a material no filter is added.
			case ASSISTUNIT:
				if (!checkFieldValueNull(MATERIAL)) {
					if (checkFieldValueNull(BASE_UNIT)) {
						getView().showTipNotification(
								ResManager.loadKDString("\u8bf7\u68c0\u67e5\u5f53\u524d\u5546\u54c1\u7684\u57fa\u672c\u5355\u4f4d\u662f\u5426\u6b63\u786e\u3002", "ItemInfoEdit_7",
										"bd-gmc-formplugin", new Object[0]));
						e.setCancel(true);
						return;
					}
					Long materialId = ((DynamicObject) getModel().getValue(MATERIAL)).getLong("id");
					Long baseUnitId = ((DynamicObject) getModel().getValue(BASE_UNIT)).getLong("id");
					// A material with a missing or zero-id base unit cancels the picker above, so
					// both ids here are valid.
					List<Long> floatconunitlist = QueryUtil.getAssistMUListResult(materialId, baseUnitId, "2");
					QFilter floatconFilter = new QFilter("id", "in", floatconunitlist);
					listShowParameter.getListFilterParameter().getQFilters().add(floatconFilter);
				}
				break;
			case SALE_UNIT:
			case STOCKUNIT:
			case ORDERUNIT:
			case RETAILUNIT:
			case SERIALUNIT:
			case "weightunit":
			case "lengthunit":
			case "volumnunit":
				// Every other unit picker uses the same material and base-unit rule as the
				// assistant unit, but with type "1".
				if (!checkFieldValueNull(MATERIAL)) {
					if (checkFieldValueNull(BASE_UNIT)) {
						getView().showTipNotification(
								ResManager.loadKDString("\u8bf7\u68c0\u67e5\u5f53\u524d\u5546\u54c1\u7684\u57fa\u672c\u5355\u4f4d\u662f\u5426\u6b63\u786e\u3002", "ItemInfoEdit_7",
										"bd-gmc-formplugin", new Object[0]));
						e.setCancel(true);
						return;
					}
					Long mid = ((DynamicObject) getModel().getValue(MATERIAL)).getLong("id");
					Long buid = ((DynamicObject) getModel().getValue(BASE_UNIT)).getLong("id");
					List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(mid, buid, "1");
					QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
					listShowParameter.getListFilterParameter().getQFilters().add(fixconFilter);
				}
				break;
			// A class can only be picked after its row has a standard; the list is then filtered
			// to that standard and allows one selection.
			case GOODSCLASSSID:
				Object classStandarObj = getModel().getValue(CLASSSTANDARDID, e.getRow());
				if (classStandarObj == null) {
					getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5206\u7c7b\u6807\u51c6\u3002", "ItemInfoEdit_8",
							"bd-gmc-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				Object standarId = ((DynamicObject) classStandarObj).get("id");
				listShowParameter.setCustomParam("groupStandard", standarId);
				listShowParameter.setMultiSelect(false);
				QFilter standardFilter = new QFilter(STANDARD, "=", standarId);
				listShowParameter.getListFilterParameter().getQFilters().add(standardFilter);
				break;
		}
		// Pickers for attribute value columns open in the bos_listf7 list form; the group filter
		// set in attrEntryInit limits their rows.
		if (key.startsWith(PRE_ATTR)) {
			e.getFormShowParameter().setFormId("bos_listf7");
		}
	}

	@Override
	public void beforeSetItemValue(BeforeSetItemValueEventArgs e) {
		super.beforeSetItemValue(e);
		String key = e.getProperty().getName();
		// Applies the same owner restrictions as the OWNER picker when a value is set without the
		// picker, so both paths accept the same owners.
		if (OWNER.equalsIgnoreCase(key)) {
			e.getQFilters().add(UserUtil.getOwnerIdsQFilter("id"));
			long createorgId = 0l;
			if (getModel().getValue("createorg") instanceof DynamicObject)
				createorgId = ((DynamicObject) getModel().getValue("createorg")).getLong("id");
			e.getQFilters().add(BaseDataServiceHelper.getBaseDataFilter("mdr_customer", createorgId));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// 辅助属性分录变动后清空辅助属性值分录，新增属性值分录后重新初始化属性值列
		String operateKey = e.getOperateKey();
		// Follow-up work after an operation has run.
		switch (operateKey) {
			case OP_SAVE:
			case OP_SUBMIT:
				// Classification rows are rebuilt after save or submit whatever the outcome, and
				// the dirty flag is cleared only when the operation succeeded.
				setGroupStandard(false);
				if (e.getOperationResult().isSuccess())
					getModel().setDataChanged(false);
				break;
			case NEW_ATTRENTRY:
			case MOVE_ATTRENTRY_UP:
			case MOVE_ATTRENTRY_DOWN:
			case DELET_ATTRENTRY:
				// Adding, moving or deleting attribute rows changes the column meaning of the
				// value entry, so its rows are dropped and its columns rebuilt.
				getModel().deleteEntryData(ATTRVALUEENTRY);
				attrEntryInit();
				break;
			// A new value row needs no row deletion, only a refresh of column headers and filters.
			case NEW_ATTRVALUEENTRY:
				attrEntryInit();
				break;
		}
	}

	/**
	 * A copied record gets classification rows for missing standards, and the caller's class can
	 * prefill its standard as on creation.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		setGroupStandard(true);
	}

	/**
	 * 设置控件状态
	 */
	private void setFieldEnable() {
		// Read from the data entity rather than through getValue, it gives the material object or
		// null.
		DynamicObject materialDynObj = getF7Value("material");
		if (getModel().getProperty(STOCKUNIT) != null) {
			Object itemType = getModel().getValue(ITEMTYPEID);
			// 仅按重量计价的商品类型可编辑销售类型，且为必录
			boolean flag = false;
			// Sale type is enabled and required only when the item type's primary key string
			// equals the weight goods value; with no item type it is disabled and optional.
			if (itemType instanceof DynamicObject) {
				flag = GoodsTypeEnum.WEIGHTGOODS.getValue().equals(((DynamicObject) itemType).getPkValue().toString());
			}
			getView().setEnable(flag, SALETYPE);
			ComboEdit saleTypeCombo = (ComboEdit) this.getView().getControl(SALETYPE);
			saleTypeCombo.setMustInput(flag);
			BasedataEdit basedataCtrl = (BasedataEdit) this.getView().getControl(SERIALUNIT);
			Object enableserial = getModel().getValue(ENABLESERIAL);
			// The serial unit is required when the serial flag, read as a String, parses as
			// "true".
			basedataCtrl.setMustInput(Boolean.parseBoolean((String) enableserial));
		}
		// Once a material is set the base unit comes from it, so the field is locked; clearing the
		// material does not re-enable it here.
		if (materialDynObj != null) {
			getView().setEnable(false, BASE_UNIT);
		}
	}

	/**
	 * 是否为导入数据
	 */
	private boolean isFromImport() {
		// Import status is only known for bill models; other models always count as interactive.
		IDataModel model = getModel();
		if (model instanceof IBillModel) {
			return ((IBillModel) model).isFromImport();
		}
		return false;
	}

	/**
	 * Attaches the listener to each named control that is a BasedataEdit found on this form;
	 * missing controls are skipped.
	 */
	private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		BasedataEdit f7 = null;
		for (int i = 0, len = f7Name.length; i < len; i++) {
			f7 = (BasedataEdit) this.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

	/**
	 * 获取基础资料字段值
	 */
	private DynamicObject getF7Value(String f7Name) {
		// Goes straight to the data entity, returning the reference field as an object or null.
		return getModel().getDataEntity().getDynamicObject(f7Name);
	}

	/**
	 * 基础资料字段值是否为空
	 */
	private boolean checkFieldValueNull(String fieldname) {
		// Null counts as empty, a loaded object counts as empty only when its id is 0 or less, and
		// any other non-null value counts as filled.
		Object value = getModel().getValue(fieldname);
		if (value != null) {
			if (value instanceof DynamicObject) {
				DynamicObject doValue = (DynamicObject) value;
				return doValue.getLong("id") <= 0l;
			} else
				return false;
		}
		return true;
	}

	/**
	 * 是否新建商品
	 * 
	 * @return boolean
	 */
	public boolean isNewCreate() {
		// A record not loaded from the database is treated as new.
		return !getModel().getDataEntity().getDataEntityState().getFromDatabase();
	}

	/**
	 * 当前商品是否被引用
	 */
	private boolean isRefrenced() {
		// New records are never treated as referenced, so their attribute structure stays
		// editable.
		if (isNewCreate())
			return false;
		Object itemId = getModel().getDataEntity().get("id");
		// References coming only from this item's own saved attribute value combinations do not
		// count. Example: refs [mdr_item_attrvalue, some order] give true, while refs
		// [mdr_item_attrvalue] alone give false.
		boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced("mdr_item_info", itemId);
		if (isRefrenced) {
			List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs("mdr_item_info", itemId);
			// The loop stops at the first foreign reference; a reference list that comes back
			// empty leaves the earlier true in place.
			for (BaseDataRefenceKey bdr : allRefs) {
				String refEntityKey = bdr.getRefEntityKey();
				if ("mdr_item_attrvalue".equals(refEntityKey)) {
					isRefrenced = false;
				} else {
					isRefrenced = true;
					break;
				}
			}
		}
		return isRefrenced;
	}

	/**
	 * 检测辅助属性分录和辅助属性
	 */
	private boolean attrCheck() {
		// Fails with a tip when there are no attribute rows, or when any row has no attribute,
		// reporting the first such row as a 1-based number.
		DynamicObjectCollection attrs = getModel().getEntryEntity(ATTRENTRY);
		if (attrs == null || attrs.size() == 0) {
			getView()
					.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u6dfb\u52a0\u8f85\u52a9\u5c5e\u6027\u518d\u6dfb\u52a0\u8f85\u52a9\u5c5e\u6027\u503c\u3002",
							"ItemInfoEdit_9", "bd-gmc-formplugin", new Object[0]));
			return false;
		}

		DynamicObject attrObj;
		for (int i = 0; i < attrs.size(); i++) {
			attrObj = attrs.get(i).getDynamicObject(ATTR);
			if (attrObj == null) {
				getView().showTipNotification(
						String.format(ResManager
								.loadKDString("\u7b2c%s\u884c\u8f85\u52a9\u5c5e\u6027\u4e3a\u7a7a\uff0c\u8bf7\u5148\u6dfb\u52a0\u8f85\u52a9\u5c5e\u6027\u518d\u6dfb\u52a0\u8f85\u52a9\u5c5e\u6027\u503c\u3002",
										"ItemInfoEdit_14", "bd-gmc-formplugin", new Object[0]),
								(i+1)));
				return false;
			}
		}
		return true;
	}

	/**
	 * 辅助属性值初始化
	 */
	private void attrInit() {
		// Builds every combination of the chosen attributes' values, one value entry row per
		// combination, and writes attribute value i into column PRE_ATTR + i.
		List<List<DynamicObject>> allAttrList = new ArrayList<>();
		DynamicObjectCollection attrs = getModel().getEntryEntity(ATTRENTRY);
		List<List<DynamicObject>> attrValueList = new ArrayList<>();
		if (attrs != null) {
			DynamicObject data;
			List<Object> attrIds = new ArrayList<>();
			// attrCheck runs before this, so every row has an attribute and data is not null.
			for (DynamicObject attr : attrs) {
				data = attr.getDynamicObject(ATTR);
				attrIds.add(data.get("id"));
			}

			QFilter qFilter;
			// One query fetches all values whose group is any chosen attribute.
			qFilter = new QFilter("group", "in", attrIds);
			DynamicObjectCollection attrValues = QueryServiceHelper.query("mdr_assist_value", "id,name,group",
					qFilter.toArray(), "group");
			List<DynamicObject> list;
			// The values are then split per attribute in attribute row order, so list k belongs to
			// row k.
			for (Object attrId : attrIds) {
				list = new ArrayList<>();
				for (DynamicObject attrValue : attrValues) {
					if (attrId.equals(attrValue.get("group"))) {
						list.add(attrValue);
					}
				}
				attrValueList.add(list);
			}

			// Each attribute multiplies the combinations. Example: A with {a1,a2} and B with
			// {b1,b2,b3} give 6 rows, a1b1, a1b2, a1b3, a2b1 and so on, ordered by the first
			// attribute.
			for (List<DynamicObject> list2 : attrValueList) {
				int size = allAttrList.size();
				// An attribute with no values adds a single null, so the product never drops to
				// zero rows and that column stays empty.
				if (size == 0) {
					if (list2.size() == 0) {
						List<DynamicObject> attrDyList = new ArrayList<>();
						// 辅助属性值获取不到时以空值占位
						attrDyList.add(null);
						allAttrList.add(attrDyList);
					} else
						for (DynamicObject attrDy : list2) {
							List<DynamicObject> attrDyList = new ArrayList<>();
							attrDyList.add(attrDy);
							allAttrList.add(attrDyList);
						}
				} else {
					// Each earlier combination is copied once per value, so earlier lists are
					// never shared or changed.
					List<List<DynamicObject>> newAllAttrList = new ArrayList<>();
					for (int i = 0; i < size; i++) {
						if (list2.size() == 0) {
							List<DynamicObject> attrList = new ArrayList<>(allAttrList.get(i));
							attrList.add(null);
							newAllAttrList.add(attrList);
						} else
							for (DynamicObject attrDy : list2) {
								List<DynamicObject> attrList = new ArrayList<>(allAttrList.get(i));
								attrList.add(attrDy);
								newAllAttrList.add(attrList);
							}
					}
					allAttrList = newAllAttrList;
				}
			}

			// The value entry is replaced only when combinations exist, and it is cleared before
			// the new rows are written.
			int size = allAttrList.size();
			if (size > 0) {
				getModel().deleteEntryData(ATTRVALUEENTRY);
				getModel().batchCreateNewEntryRow(ATTRVALUEENTRY, size);
				List<DynamicObject> attrList;
				Object attrId;
				DynamicObject attr;
				for (int i = 0; i < size; i++) {
					attrList = allAttrList.get(i);
					// Column numbers are 1-based while list indexes are 0-based; a null
					// placeholder writes a null id.
					for (int j = 1; j <= attrList.size(); j++) {
						attrId = null;
						attr = attrList.get(j - 1);
						if (attr != null) {
							attrId = attrList.get(j - 1).get("id");
						}
						getModel().setValue(PRE_ATTR + j, attrId, i);
					}
				}
			}
		}

	}

	/**
	 * Aligns value entry columns with attribute rows, giving column i the header of row i - 1 and
	 * a picker filter on that attribute's group, and hides the unused columns.
	 */
	private void attrEntryInit() {
		DynamicObjectCollection attrs = getModel().getEntryEntity(ATTRENTRY);
		int attrsSize = 0;
		if (attrs != null) {
			attrsSize = attrs.size();
		}
		// Above the limit nothing is changed and only a tip is shown, leaving the column state as
		// it was.
		if (maxAttr < attrsSize) {
			getView().showTipNotification(
					String.format(ResManager.loadKDString("\u8f85\u52a9\u5c5e\u6027\u6700\u591a\u4e0d\u80fd\u8d85\u8fc7%s\u4e2a\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002\u5982\u9700\u8d85\u8fc7\u6700\u5927\u6570\u76ee\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5904\u7406\u3002",
							"ItemInfoEdit_12", "bd-gmc-formplugin", new Object[0]),
							maxAttr));
			return;
		}
		DynamicObject itemAttr;
		DynamicObject attr;
		QFilter qFilter;
		String attrKey;
		// A row without an attribute leaves its column unchanged, so it may keep an old header or
		// visibility.
		for (int i = 1; i <= attrsSize; i++) {
			itemAttr = attrs.get(i - 1);
			attrKey = PRE_ATTR + i;
			attr = itemAttr.getDynamicObject(ATTR);
			if (attr != null) {
				EntryGrid attrValueEntry = (EntryGrid) this.getControl(ATTRVALUEENTRY);
				// The header shows the attribute's name so users can tell which column belongs to
				// which attribute.
				attrValueEntry.setColumnProperty(attrKey, "header", new LocaleString(attr.getString(NAME)));
				getView().setVisible(true, attrKey);
				qFilter = new QFilter("group", "=", attr.get("id"));

				BasedataEdit f7 = (BasedataEdit) this.getView().getControl(attrKey);
				// The picker of this column lists only values in the attribute's group, which
				// matches what attrInit fills in.
				f7.setQFilter(qFilter);
			}
		}

		// 其余未使用的属性值列隐藏
		for (int i = attrsSize + 1; i <= maxAttr; i++) {
			attrKey = PRE_ATTR + i;
			getView().setVisible(false, attrKey);
		}
	}

}
