/*
 * Member ranges keyed by index 10 to 50. ModelCacheHelper adds the member itself when includeSelf
 * is set, skips descendants for ONLY, and otherwise takes direct children or the whole subtree
 * according to allDescendants.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Member ranges: which members a member covers in its tree.
 */
public enum RangeEnum {
    ONLY(10, true, false, "仅本成员"),
    DIRECT_CHILDREN(20, false, false, "直接下级"),
    ONLY_AND_DIRECT_CHILDREN(30, true, false, "本成员及直接下级"),
    ALL_CHILDREN(40, false, true, "所有下级"),
    ONLY_AND_ALL_CHILDREN(50, true, true, "本成员及所有下级");

    private final int index;
    private final boolean includeSelf;
    private final boolean allDescendants;
    private final String name;

    RangeEnum(int index, boolean includeSelf, boolean allDescendants, String name) {
        this.index = index;
        this.includeSelf = includeSelf;
        this.allDescendants = allDescendants;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public boolean isAllDescendants() {
        return allDescendants;
    }

    /**
     * Looks up localized text under the key RangeEnum_ plus the index, with the stored text as its
     * default.
     */
    public String getName() {
        return ResManager.loadKDString(name, "RangeEnum_" + index, "epm-eb-common");
    }

    /**
     * Exact match on index; any other value, such as 0 or 25, throws IllegalArgumentException.
     */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        throw new IllegalArgumentException("no range " + index);
    }
}
