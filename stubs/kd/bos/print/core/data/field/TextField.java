package kd.bos.print.core.data.field;

/** Stand-in for the host platform: a print field holding text. */
public class TextField extends Field {
    public TextField(String value) {
        super(value);
    }
}
