package kd.bos.kdtx.common;

import java.util.HashMap;

/** Stand-in for the host platform: the named values handed to an EC service. */
public class CommonParam extends HashMap<String, Object> {
}
