package kd.bos.kdtx.common.invoke;

/** Stand-in for the host platform: what an EC service answers. */
public class DtxResponse {
}
