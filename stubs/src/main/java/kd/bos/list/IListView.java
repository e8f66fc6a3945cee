// Stand-in of the host platform: an opened list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ITreeListView getTreeListView();

    ListSelectedRowCollection getSelectedRows();
}
