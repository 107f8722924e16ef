// Stand-in for the Android-PickerView 2.x library: written for this app from its callers, not the
// library's own code. Year / month / day columns within [startYear, endYear].
package com.bigkoo.pickerview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimePickerView extends BasePickerView {

    public enum Type { YEAR_MONTH_DAY, YEAR_MONTH }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final Type type;
    private final int startYear, endYear;
    private boolean cyclic = true;
    private final Calendar time = Calendar.getInstance();
    private NumberPicker year, month, day;
    private OnTimeSelectListener listener;

    public TimePickerView(Context context, Type type, int startYear, int endYear) {
        super(context);
        this.type = type;
        this.startYear = startYear;
        this.endYear = endYear;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildColumns(LinearLayout row) {
        year = addColumn(row, cyclic);
        month = addColumn(row, cyclic);
        day = type == Type.YEAR_MONTH ? null : addColumn(row, cyclic);
        int y = Math.min(Math.max(time.get(Calendar.YEAR), startYear), endYear);
        fill(year, numbers(startYear, endYear, "年"), y - startYear);
        fill(month, numbers(1, 12, "月"), time.get(Calendar.MONTH));
        fillDays(time.get(Calendar.DAY_OF_MONTH) - 1);
        NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillDays(day == null ? 0 : day.getValue());
            }
        };
        year.setOnValueChangedListener(change);
        month.setOnValueChangedListener(change);
    }

    /** The day column follows the length of the chosen month. */
    private void fillDays(int select) {
        if (day == null) return;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(startYear + year.getValue(), month.getValue(), 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        fill(day, numbers(1, days, "日"), Math.min(select, days - 1));
    }

    private static List<String> numbers(int from, int to, String unit) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) list.add(i + unit);
        return list;
    }

    @Override
    protected void onConfirm() {
        time.clear();
        time.set(startYear + year.getValue(), month.getValue(), day == null ? 1 : day.getValue() + 1);
        if (listener != null) listener.onTimeSelect(time.getTime());
    }
}
