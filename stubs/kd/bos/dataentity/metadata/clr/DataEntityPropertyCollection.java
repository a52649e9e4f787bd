package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the host platform: the properties of an entity type. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
