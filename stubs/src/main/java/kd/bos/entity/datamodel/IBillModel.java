// Stand-in of the host platform: the model of a bill or base data form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    boolean isFromImport();
}
