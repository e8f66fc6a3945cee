// Stand-in of the host platform: a column of a filter panel.
package kd.bos.filter;

public abstract class FilterColumn {
    private String fieldName;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
}
