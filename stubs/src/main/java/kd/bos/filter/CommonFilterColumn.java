// Stand-in of the host platform: a common column of a filter panel.
package kd.bos.filter;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private LocaleString caption;
    private boolean mustInput;
    private List<ComboItem> comboItems;
    private String type;
    private String defaultValue;

    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    /**
     * This stub drops the flag, unlike the platform, which keeps whether the column is bound to a
     * field of the entity.
     */
    public void setEntityField(boolean entityField) { }
    public List<ComboItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getDefaultValue() { return defaultValue; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
}
