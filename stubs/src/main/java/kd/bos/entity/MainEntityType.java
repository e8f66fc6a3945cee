// Stand-in of the host platform: the type of a form's or entity's main data.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String appId;

    public MainEntityType(String name, Map<String, String> fields, Map<String, Map<String, String>> entries) {
        super(name, fields, entries);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
