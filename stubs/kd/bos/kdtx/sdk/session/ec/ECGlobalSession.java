package kd.bos.kdtx.sdk.session.ec;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

/**
 * Stand-in for the host platform: an EC session. register runs at once, in the caller's transaction, the service that a
 * module's META-INF/ecservices.properties names under "cloud.app.service", with the given param.
 */
public class ECGlobalSession {
    private static final ThreadLocal<String> SESSION = new ThreadLocal<>();

    /**
     * The route and required flag are ignored in this stub; only the name is kept, and it is used
     * only in the error message of register.
     */
    public static void begin(String name, DBRoute route, boolean required) {
        SESSION.set(name);
    }

    public static DtxResponse register(String cloud, String app, String service, Object param) {
        String key = cloud + "." + app + "." + service;
        try {
            Properties services = new Properties();
            Enumeration<URL> files = ECGlobalSession.class.getClassLoader().getResources("META-INF/ecservices.properties");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    services.load(in);
                }
            }
            String className = services.getProperty(key);
            if (className == null) {
                throw new IllegalStateException("no EC service registered as " + key + " in session " + SESSION.get());
            }
            BaseECService ec = (BaseECService) Class.forName(className).getDeclaredConstructor().newInstance();
            Method doExecute = BaseECService.class.getDeclaredMethod("doExecute", Object.class, Object.class);
            doExecute.setAccessible(true);
            return (DtxResponse) doExecute.invoke(ec, param, null);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
