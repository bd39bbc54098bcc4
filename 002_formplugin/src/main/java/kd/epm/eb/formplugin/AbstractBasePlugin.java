package kd.epm.eb.formplugin;

import java.util.Collection;
import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Base of the budgeting forms' plug-ins: the form's model and its cache, and a hook to set default
 * fields once the form's data is bound.
 */
public abstract class AbstractBasePlugin extends AbstractFormPlugin {

    /** The model passed to the form as its custom parameter "model", or 0 when none. */
    public Long getModelId() {
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
        return modelId == null ? 0L : modelId;
    }

    public IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    @Override
    public void afterBindData(EventObject e) {
        afterSetBgDefaultField();
    }

    protected boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Called once the form's data is bound, for a plug-in to set its default fields. */
    public void afterSetBgDefaultField() {
    }
}
