package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the host platform: an entry (a collection of rows) of a bill. */
public class EntryProp implements IDataEntityProperty {
    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
