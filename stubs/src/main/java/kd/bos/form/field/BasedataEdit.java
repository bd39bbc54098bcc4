package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the host's basedata field editor with its selection list (F7).
 */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(FieldProp property) {
        super(property);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Host action: opens the selection list and gives the entity's rows under the filter the listeners set. */
    public DynamicObjectCollection showF7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(getProperty().getBaseEntity());
        listeners.forEach(l -> l.beforeF7Select(new BeforeF7SelectEvent(this, getProperty(), parameter)));
        List<QFilter> filters = parameter.getListFilterParameter() == null ? List.of() : parameter.getListFilterParameter().getQFilters();
        return QueryServiceHelper.query(getProperty().getBaseEntity(), "id,number,name", filters.toArray(new QFilter[0]));
    }
}
