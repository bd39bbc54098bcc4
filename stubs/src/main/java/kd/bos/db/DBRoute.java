package kd.bos.db;

/**
 * Stand-in of the host's database route: names a database; this stand-in has only one.
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
