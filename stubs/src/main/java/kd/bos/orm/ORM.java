// Stand-in of the host platform: queries on the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, fields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.query(entity, fields, filters, orderBy, -1);
        return () -> rows.stream().map(row -> (Row) row::get).iterator();
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, fields, filters, null, -1);
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, "id", filters, null, 1).isEmpty();
    }
}
