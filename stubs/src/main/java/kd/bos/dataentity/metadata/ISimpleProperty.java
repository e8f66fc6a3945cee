// Stand-in of the host platform: a plain (non-reference) property, such as the primary key.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
