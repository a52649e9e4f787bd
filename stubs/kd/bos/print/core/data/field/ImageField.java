package kd.bos.print.core.data.field;

/** Stand-in for the host platform: a print field holding an image's path. */
public class ImageField extends Field {
    public ImageField(String value) {
        super(value);
    }
}
