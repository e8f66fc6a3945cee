// Stand-in of the host platform: listener of model value changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {}
}
