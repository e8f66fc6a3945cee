// Stand-in of the host platform: the state of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private final boolean fromDatabase;

    public DataEntityState(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }
}
