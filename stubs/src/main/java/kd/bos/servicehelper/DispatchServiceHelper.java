package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Stand-in of the host's service dispatcher: the class registered for {@code cloud.app.service}
 * in the {@value #REGISTRY} resources is made with its no-argument constructor, and the method of
 * that name and argument count is called.
 */
public class DispatchServiceHelper {

    public static final String REGISTRY = "dispatch/services.properties";

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            Properties registry = new Properties();
            Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources(REGISTRY);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    registry.load(in);
                }
            }
            String className = registry.getProperty(cloud + "." + app + "." + service);
            if (className == null) {
                throw new IllegalArgumentException("no service " + cloud + "." + app + "." + service);
            }
            Class<?> type = Class.forName(className);
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no method " + method + " on " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
