package kd.bos.context;

import java.util.UUID;

/** Stand-in for the host platform: the request's user, tenant, account and trace id (settings tmc.user.id, tmc.tenant, tmc.account). */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return System.getProperty("tmc.user.id", "1001");
    }

    public String getTenantCode() {
        return System.getProperty("tmc.tenant", "tmc");
    }

    public String getAccountId() {
        return System.getProperty("tmc.account", "1");
    }

    public String getTraceId() {
        return traceId;
    }
}
