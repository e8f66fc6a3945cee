// Stand-in of the host platform: finds the stored rows that reference a base data record.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entity, Object pk) {
        return !getAllRefs(entity, pk).isEmpty();
    }

    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (Meta meta : Meta.all()) {
            List<String> paths = new ArrayList<>();
            meta.fields().forEach((field, type) -> {
                if (entity.equals(type)) {
                    paths.add(field);
                }
            });
            meta.entries().forEach((entry, fields) -> fields.forEach((field, type) -> {
                if (entity.equals(type)) {
                    paths.add(entry + "." + field);
                }
            }));
            for (String path : paths) {
                if (!Store.find(meta.id, new QFilter(path + ".id", "=", pk)).isEmpty()) {
                    refs.add(new BaseDataRefenceKey(meta.id));
                    break;
                }
            }
        }
        return refs;
    }
}
