// Stand-in of the host platform: the data model of an opened form, over its own copy of the data.
package kd.bos.stub;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Model implements IBillModel {
    private final FormView view;
    private final DynamicObject data;
    private boolean dataChanged;

    public Model(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    /** The entry holding the field, or null for a header field. */
    private String entryOf(String key) {
        DynamicObjectType type = data.getDynamicObjectType();
        return type.fieldType(key) != null || Meta.of(type.getName()) == null ? null
            : Meta.of(type.getName()).entries().entrySet().stream()
            .filter(e -> e.getValue().containsKey(key)).map(e -> e.getKey()).findFirst().orElse(null);
    }

    /** The object holding the field: the data entity or the entry row. */
    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public synchronized Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /** Sets the value; a change fires propertyChanged on every plug-in. */
    @Override
    public void setValue(String key, Object value, int row) {
        Object oldValue;
        Object newValue;
        synchronized (this) {
            DynamicObject holder = holder(key, row);
            oldValue = holder.get(key);
            holder.set(key, value);
            newValue = holder.get(key);
        }
        if (!Objects.equals(oldValue, newValue)) {
            dataChanged = true;
            PropertyChangedArgs e = new PropertyChangedArgs(getProperty(key),
                new ChangeData[] {new ChangeData(row, newValue)});
            view.fire(AbstractFormPlugin.class, p -> p.propertyChanged(e));
        }
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        // Passes the id straight to setValue, with no lookup. The host's model loads the
        // referenced base data record by that id and stores it in the field.
        setValue(key, id, row);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType)data.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        DynamicObjectType type = entry == null ? data.getDynamicObjectType() : data.getDynamicObjectType().entryType(entry);
        return type.getProperties().get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public void batchCreateNewEntryRow(String entry, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entry);
        }
    }

    @Override
    public synchronized int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = new DynamicObject(data.getDynamicObjectType().entryType(entry));
        row.set("seq", rows.size() + 1);
        rows.add(row);
        return rows.size() - 1;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public boolean isFromImport() {
        // Always false in this stub, so plug-in code that checks for an import run always takes
        // its interactive path. The host's model reports true while data import is filling it.
        return false;
    }
}
