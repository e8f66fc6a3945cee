/*
 * When a new brand record is opened with a "scope" custom parameter, presets the scope field with
 * that value wrapped in commas, so "2" becomes ",2,", without marking the record as changed.
 */
package kd.bd.gmc.formplugin.itembrand;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @description 物品品牌
 *
 */
public class ItemBrandEdit extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            Object scope = getView().getFormShowParameter().getCustomParam("scope");
            if (StringUtils.isNotBlank(scope)) {
                this.getModel().setValue("scope", String.format(",%s,", scope));
                // Clears the changed flag so the preset value alone does not count as an unsaved
                // edit.
                this.getModel().setDataChanged(false);
            }
        }
    }
}
