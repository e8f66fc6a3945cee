// Stand-in of the host platform: the raw values kept by a data entity.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataStorage {
    Object getLocalValue(IDataEntityProperty property);
}
