package kd.epm.eb.common.cache;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

public class ModelCacheContext {

    /** The model's dimensions and members, read from the database as they are asked for. */
    public static IModelCacheHelper getOrCreate(Long modelId) {
        return new ModelCacheHelper(modelId);
    }
}
