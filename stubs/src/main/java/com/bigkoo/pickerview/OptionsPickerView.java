// Stand-in for the Android-PickerView 2.x library: written for this app from its callers, not the
// library's own code. One to three linked columns; an item's text is its toString().
package com.bigkoo.pickerview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private ArrayList<T> items1;
    private ArrayList<ArrayList<T>> items2;
    private ArrayList<ArrayList<ArrayList<T>>> items3;
    private boolean linkage;
    private final boolean[] cyclic = new boolean[3];
    private final int[] selected = new int[3];
    private NumberPicker column1, column2, column3;
    private OnOptionsSelectListener listener;

    public OptionsPickerView(Context context) {
        super(context);
    }

    public void setPicker(ArrayList<T> options) {
        setPicker(options, null, null, false);
    }

    public void setPicker(ArrayList<T> options1, ArrayList<ArrayList<T>> options2,
                          ArrayList<ArrayList<ArrayList<T>>> options3, boolean linkage) {
        items1 = options1;
        items2 = options2;
        items3 = options3;
        this.linkage = linkage;
    }

    public void setCyclic(boolean cyclic) {
        setCyclic(cyclic, cyclic, cyclic);
    }

    public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        cyclic[0] = cyclic1;
        cyclic[1] = cyclic2;
        cyclic[2] = cyclic3;
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        selected[0] = option1;
        selected[1] = option2;
        selected[2] = option3;
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildColumns(LinearLayout row) {
        column1 = addColumn(row, cyclic[0]);
        column2 = items2 == null ? null : addColumn(row, cyclic[1]);
        column3 = items3 == null ? null : addColumn(row, cyclic[2]);
        fill(column1, items1, selected[0]);
        refresh(selected[1], selected[2]);
        NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A new choice in a column starts the columns to its right at their first item.
                if (picker == column1) refresh(0, 0);
                else refresh(column2.getValue(), 0);
            }
        };
        column1.setOnValueChangedListener(change);
        if (column2 != null) column2.setOnValueChangedListener(change);
    }

    /** Fills columns 2 and 3 with the children of the current choice (of the first items unlinked). */
    private void refresh(int select2, int select3) {
        int i = linkage ? column1.getValue() : 0;
        if (column2 != null) fill(column2, child(items2, i), select2);
        if (column3 != null) {
            List<ArrayList<T>> cities = child(items3, i);
            fill(column3, child(cities, linkage ? column2.getValue() : 0), select3);
        }
    }

    private static <E> E child(List<E> list, int index) {
        return list != null && index < list.size() ? list.get(index) : null;
    }

    @Override
    protected void onConfirm() {
        selected[0] = column1.getValue();
        selected[1] = column2 == null ? 0 : column2.getValue();
        selected[2] = column3 == null ? 0 : column3.getValue();
        if (listener != null) listener.onOptionsSelect(selected[0], selected[1], selected[2]);
    }
}
