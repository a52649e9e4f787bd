package kd.bos.print.core.data.field;

/** Stand-in for the host platform: a value of a print data row. */
public class Field {
    private final Object value;

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
