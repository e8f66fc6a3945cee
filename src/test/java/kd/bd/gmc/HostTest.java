package kd.bd.gmc;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

/** Shared set-up: an empty store, one enabled org and a user logged in there, allowed the class standards. */
public abstract class HostTest {
    protected long org;
    protected long user;

    @BeforeEach
    void login() {
        Host.reset();
        org = save("bos_org", "number", "G", "name", "Group", "enable", "1");
        user = save("bos_user", "number", "u", "name", "User");
        Host.login(user, org);
        save("bos_permission", "user", user, "org", org, "entity", "bd_goodsclassstandard");
    }

    /** Saves a record of the entity with the given field/value pairs and returns its id. */
    protected static long save(String entity, Object... fieldValues) {
        return Store.save(entity, fieldValues);
    }

    /** Opens the list of the entity with the given custom param name/value pairs. */
    protected static ListView list(String entity, Object... params) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        for (int i = 0; i < params.length; i += 2) {
            param.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(param);
    }

    /** Opens the form: a new record when pk is null, else the saved one (status EDIT). */
    protected static FormView edit(String formId, Object pk, Object... params) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        param.setPkId(pk);
        for (int i = 0; i < params.length; i += 2) {
            param.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(param);
    }
}
