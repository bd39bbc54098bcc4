package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in of the host's collection of data entities.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
