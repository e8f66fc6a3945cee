// Stand-in of the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByID(String key, Object id, int row);

    void setDataChanged(boolean changed);

    boolean isDataChanged();

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entry);

    void deleteEntryData(String entry);

    void batchCreateNewEntryRow(String entry, int count);

    int createNewEntryRow(String entry);

    int getEntryRowCount(String entry);
}
