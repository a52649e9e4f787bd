package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

/** Stand-in for the host platform: an eventual-consistency service that the host runs with the param it was registered with. */
public abstract class BaseECService {
    protected abstract DtxResponse doExecute(Object param, Object lastReturn) throws Exception;
}
