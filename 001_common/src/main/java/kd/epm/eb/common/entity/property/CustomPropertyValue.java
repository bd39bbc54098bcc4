package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * A value of a dimension's custom property.
 */
public class CustomPropertyValue extends BaseCache {

    public CustomPropertyValue(Long id, String number, String name) {
        super(id, number, name);
    }
}
