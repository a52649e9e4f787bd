package kd.bos.kdtx.common.invoke;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform: an EC service's answer made of named values. */
public class CommonDtxResponse extends DtxResponse {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
