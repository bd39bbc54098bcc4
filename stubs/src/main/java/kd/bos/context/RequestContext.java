package kd.bos.context;

/**
 * Stand-in of the host's request context, one per thread. The user id is the host setting
 * {@code kd.user.id} (a system property, default "1").
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String traceId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public String getUserId() {
        return System.getProperty("kd.user.id", "1");
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
