package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in of the host's time service: this machine's clock.
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
