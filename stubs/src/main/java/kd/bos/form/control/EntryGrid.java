package kd.bos.form.control;

import java.util.List;

import kd.bos.form.field.FieldEdit;

/**
 * Stand-in of the host's entry grid: its field columns, the selected rows and the page shown.
 */
public class EntryGrid extends Control {

    private final List<FieldEdit> fieldEdits;
    private int[] selectRows = new int[0];
    private int pageIndex = 1;

    public EntryGrid(String key, List<FieldEdit> fieldEdits) {
        super(key);
        this.fieldEdits = fieldEdits;
    }

    public List<FieldEdit> getFieldEdits() {
        return fieldEdits;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Host action: a person selects rows. */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
