/*
 * The one database route that every query here passes to DB.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public class BgBaseConstant {
    /** The budgeting database. */
    public static final DBRoute epm = new DBRoute("epm");
}
