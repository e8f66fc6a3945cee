/*
 * Edit form for a goods class belonging to a class standard. When a new class is created, the
 * standard id that the parent page cached under "standard" (ItemClassList puts it there) is copied
 * into the standard field and into this form's own cache. Before the "new" operation the standard
 * is loaded, and the operation is cancelled and the form closed if its enable value is "0". The
 * parent selector is limited to classes of the same standard, taken first from the parent view's
 * "groupStandard" parameter and otherwise from the parent page cache. The number field is disabled
 * once data is loaded.
 */
package kd.bd.gmc.formplugin.itemclass;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
* @description 商品分类编辑界面
 * 
 */
public class ItemClassEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

	// 参数编号
	public static final String PARENT = "parent";
	public static final String NUMBER = "number";

	@Override
	public void initialize()
	{
		super.initialize();

	}

	@Override
	public void afterLoadData(EventObject e)
	{
		super.afterLoadData(e);
		// 不能修改编号
		this.getView().setEnable(Boolean.FALSE, NUMBER);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 商品分类标准默认子父界面的商品分类
		// 获取子父页面
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		// With no parent page, or a blank cached value, the standard field keeps its default.
		if(parentView!=null) {
			long groupStandardPK = 0;
			// 获取商品分类标准信息
			IPageCache pageCache = parentView.getService(IPageCache.class);
			String standard = pageCache.get("standard");
			if (StringUtils.isNotBlank(standard)) {
				// Throws NumberFormatException if the cached value is not a number.
				groupStandardPK = Long.parseLong(standard);
				// 设置商品分类的标准信息
				this.getModel().setValue("standard",groupStandardPK);
				// Kept in this form's own cache as well, under the same key.
				this.getPageCache().put("standard", standard);
			}
		}
	}

	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		// Makes this plugin the listener for the parent field's F7 selector, so beforeF7Select
		// runs before that lookup opens.
		addF7Listener(this, PARENT);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) (e.getSource());
		if("new".equalsIgnoreCase(op.getOperateKey())){
			// Only a loaded standard reference is checked; an empty standard field lets the
			// operation proceed.
			Object standarObj = this.getModel().getValue("standard");
			if (standarObj instanceof DynamicObject) { // 判断该商品分类标准是否启用，未启用则不允许操作
				QFilter standarIdFilter = new QFilter("id", "=",
						Long.parseLong(((DynamicObject) standarObj).getPkValue().toString()));
				DynamicObject[] standarDynObjs = BusinessDataServiceHelper.load("bd_goodsclassstandard", "enable",
						standarIdFilter.toArray());
				// An enable value of "0" means the standard is disabled, as the message says; if
				// no standard record is found, the operation proceeds.
				if (standarDynObjs != null && standarDynObjs.length > 0 && "0".equals(standarDynObjs[0].getString("enable"))) {
					e.cancel = true;
					this.getView().showMessage(ResManager.loadKDString("商品分类标准使用状态为禁用，不允许新增商品分类。", "ItemClassEdit_0", "bd-gmc-formplugin"));
					this.getView().close();
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		switch (key)
		{
		case PARENT:
			FormShowParameter parameter = this.getView().getParentView().getFormShowParameter();
			long groupStandardPK = 0;
			// The parent view's "groupStandard" parameter takes precedence over the page cache;
			// both are parsed as long ids, and 0 means no standard was found.
			if(parameter.getCustomParam("groupStandard") != null){
				// 从商品分类标准列表进入
				groupStandardPK = Long.parseLong(parameter.getCustomParam("groupStandard").toString());
			}else{
				// 从商品分类列表进入
				// 获取子父页面
				IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
				// 获取商品分类标准信息
				IPageCache pageCache = parentView.getService(IPageCache.class);
				String standard = pageCache.get("standard");
				if (StringUtils.isNotBlank(standard)) {
					groupStandardPK = Long.parseLong(standard);
				}
			}
			// With no standard found the selector is left unfiltered. Otherwise the id is also
			// passed to the selector list as "groupStandard", which ItemClassList.setFilter turns
			// into a further standard filter.
			if (groupStandardPK > 0) {
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				listShowParameter.setCustomParam("groupStandard", groupStandardPK);
				QFilter standardFilter = new QFilter("standard", "=", groupStandardPK);
				standardFilter.and(new QFilter("classtype", "!=", "1")); // 剔除自营分类
				listShowParameter.getListFilterParameter().getQFilters().add(standardFilter);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 给指定字段添加F7监听
	 */
	public void addF7Listener(BeforeF7SelectListener form, String... f7Name)
	{
		// Each named control is looked up and cast to a basedata field; names with no control are
		// skipped.
		BasedataEdit f7 = null;
		for (int i = 0, len = f7Name.length; i < len; i++)
		{
			f7 = (BasedataEdit) this.getControl(f7Name[i]);
			if (f7 != null)
			{
				f7.addBeforeF7SelectListener(form);
			}
		}
	}
}
