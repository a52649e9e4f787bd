package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform: a bill's main entity type, with its application number and database route key. */
public class MainEntityType extends DynamicObjectType {
    private final String bizAppNumber;
    private final String dbRouteKey;

    public MainEntityType(String name, String bizAppNumber, String dbRouteKey) {
        super(name);
        this.bizAppNumber = bizAppNumber;
        this.dbRouteKey = dbRouteKey;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }
}
