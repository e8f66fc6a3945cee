// Stand-in of the host platform: builds show parameters of list pickers.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style, boolean b) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(formId);
        param.setLookUp(true);
        param.setMultiSelect(multiSelect);
        return param;
    }
}
