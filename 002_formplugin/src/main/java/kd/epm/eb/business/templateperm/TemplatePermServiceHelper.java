/*
 * Maps users to user groups: one query of the group staff records for the given user ids fills a
 * map keyed by user id.
 */
package kd.epm.eb.business.templateperm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplatePermServiceHelper {

    /** Each of the users that is in a user group, to its group. */
    public static Map<Long, Long> getUsrGrpUserList(Set<Long> userIds) {
        Map<Long, Long> userGroups = new HashMap<>(16);
        for (DynamicObject staff : QueryServiceHelper.query("bos_usergroupstaff", "user,usergroup",
            new QFilter("user", QCP.in, userIds).toArray())) {
            // A user listed in several groups keeps only the group read last, and users without a
            // record are absent from the map.
            userGroups.put(staff.getLong("user"), staff.getLong("usergroup"));
        }
        return userGroups;
    }
}
