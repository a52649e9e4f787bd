package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform: the data model of a form: the bill it shows. */
public interface IDataModel {
    DynamicObject getDataEntity();
}
