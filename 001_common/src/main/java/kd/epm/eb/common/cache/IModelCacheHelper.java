package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * The dimensions and members of one model. A view id of null or 0 means the dimension's base
 * tree.
 */
public interface IModelCacheHelper {

    Dimension getDimension(String number);

    /** A member of the dimension's base tree. */
    Member getMember(String dimensionNumber, Long memberId);

    Member getMember(String dimensionNumber, Long viewId, Long memberId);

    /** The members that the member of this number covers in the view with the range (RangeEnum index). */
    List<Member> getMember(String dimensionNumber, Long viewId, String number, int range);

    /** Dimension number to the business model's view of it, or 0 for the base tree. */
    Map<String, Long> getViewsByBusModelIncludeBase(Long bizModelId);
}
