// Stand-in of the host platform: entity types read from the metadata files.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.of(entity).type();
    }
}
