package kd.epm.eb.common.cache.impl;

/**
 * A member as it stands in one tree of its dimension: the base tree or a view.
 */
public class Member extends BaseCache {

    private final Long parentId;
    private final boolean disable;

    public Member(Long id, String number, String name, Long parentId, boolean disable) {
        super(id, number, name);
        this.parentId = parentId;
        this.disable = disable;
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean isDisable() {
        return disable;
    }
}
