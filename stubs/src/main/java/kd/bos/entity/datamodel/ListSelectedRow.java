// Stand-in of the host platform: one selected row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String number;

    public ListSelectedRow(Object pk) { this.primaryKeyValue = pk; }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
}
