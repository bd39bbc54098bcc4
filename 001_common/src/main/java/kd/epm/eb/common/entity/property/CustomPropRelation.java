/*
 * An immutable pair of member id and property value id; a member with several values appears in
 * several pairs.
 */
package kd.epm.eb.common.entity.property;

/**
 * A member having a custom property value.
 */
public class CustomPropRelation {

    private final Long memberId;
    private final Long propValueId;

    public CustomPropRelation(Long memberId, Long propValueId) {
        this.memberId = memberId;
        this.propValueId = propValueId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getPropValueId() {
        return propValueId;
    }
}
