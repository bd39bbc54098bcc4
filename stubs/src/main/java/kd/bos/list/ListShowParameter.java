package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in of the host's list opening parameter, as an F7 selection list uses it.
 */
public class ListShowParameter extends FormShowParameter {

    private ListFilterParameter listFilterParameter;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
