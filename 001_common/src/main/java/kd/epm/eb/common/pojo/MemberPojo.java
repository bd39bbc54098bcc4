/*
 * A detached copy of a member's id, number and name. Parent and disable flag are not carried over,
 * and without setters the fields are filled only by of, which needs a non-null member.
 */
package kd.epm.eb.common.pojo;

import kd.epm.eb.common.cache.impl.Member;

public class MemberPojo {

    private Long memberIdLong;
    private String memberNumberString;
    private String memberNameString;

    public static MemberPojo of(Member member) {
        MemberPojo pojo = new MemberPojo();
        pojo.memberIdLong = member.getId();
        pojo.memberNumberString = member.getNumber();
        pojo.memberNameString = member.getName();
        return pojo;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public String getMemberNameString() {
        return memberNameString;
    }
}
