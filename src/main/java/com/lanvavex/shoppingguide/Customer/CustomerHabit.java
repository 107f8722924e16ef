/*
 * Draws one pie chart per preference category from JSON passed in the host activity's intent. The
 * "Viplike_style" string of the "HABIT" bundle is parsed into an array. For each element
 * makeHabitView adds a PieChart tagged with its index, and showChart finds that chart by tag and
 * fills it. An exception while building the charts hides the scrolling content and shows the
 * no-data view.
 */
package com.lanvavex.shoppingguide.Customer;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lanvavex.shoppingguide.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CustomerHabit extends Fragment {
    private LinearLayout charts;
    private ScrollView layout_content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customer_detail_habit_content, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        layout_content = (ScrollView) getView().findViewById(R.id.layout_content);
        charts = (LinearLayout) getView().findViewById(R.id.charts);

        getHabitData();
    }


    private void getHabitData() {
        // The intent is read and parsed here, outside the try block in makeHabitView.
        Bundle bundle = getActivity().getIntent().getBundleExtra("HABIT");
        JsonParser parser = new JsonParser();
        JsonArray habitArray = (JsonArray) parser.parse(bundle.getString("Viplike_style"));
        makeHabitView(habitArray);
    }

    private void makeHabitView(JsonArray array) {
        try {
            // One params object is shared by all charts: 300 dp tall, full width, with 16 dp
            // margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(300));
            params.setMargins(dp2px(16), dp2px(16), dp2px(16), dp2px(16));
            for (int i = 0; i < array.size(); i++) {
                PieChart chart = new PieChart(getContext());
                // The index tag is the only link showChart uses to find this chart inside the
                // charts container.
                chart.setTag(i);

                charts.addView(chart, params);

                showChart(array.get(i).getAsJsonObject(), i);
            }
        } catch (Exception e) {
            layout_content.setVisibility(View.GONE);

            getView().findViewById(R.id.nodata).setVisibility(View.VISIBLE);
        }
    }

    private void showChart(JsonObject object, int i) {
        // The center text is the category's style name followed by the preference suffix.
        String chartname = object.get("style").getAsString() + "偏好";
        JsonArray array = object.getAsJsonArray("ClassNmae");

        PieChart chart = (PieChart) charts.findViewWithTag(i);
        chart.setDescription("");
        chart.setUsePercentValues(true);
        chart.setCenterText(chartname);
        chart.setRotationEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();

        // The total includes every entry, and zero counts add nothing to it.
        int totalnum = 0;
        for (JsonElement ele : array) {
            JsonObject likeobject = ele.getAsJsonObject();
            totalnum += likeobject.get("Number").getAsInt();
        }

        for (int j = 0; j < array.size(); j++) {
            JsonObject likeobject = array.get(j).getAsJsonObject();
            int num = likeobject.get("Number").getAsInt();
            String name = likeobject.get("name").getAsString();

            // Zero counts get no slice. Using xVals.size() as the x index keeps the indices
            // contiguous: counts 3, 0, 1 give entries (3, 0) and (1, 1), labelled 75.0% and 25.0%.
            if (num == 0) {
                continue;
            }

            yVals.add(new Entry(num, xVals.size()));
            xVals.add(name + " | " + num + "件" + " | " + getPercent(num, totalnum));
        }

        PieDataSet dataSet = new PieDataSet(yVals, "");
        // The four template palettes are joined so that more slices get distinct colors.
        ArrayList<Integer> colors = new ArrayList<>();
        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);
        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setValueFormatter(new PercentFormatter());
        // A value text size of 0 hides the numbers on the slices. The count and percentage are
        // shown in the legend labels built above.
        data.setValueTextSize(0);
        data.setValueTextColor(Color.WHITE);
        chart.setData(data);
    }

    private int dp2px(float dipValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.0, 16 dp gives 32.5, which is cast to 32.
        return (int) (dipValue * scale + 0.5f);
    }

    private String getPercent(int molecular, int denominator) {
        // The value is rounded half-up to 2 decimals through BigDecimal. For example, 1 of 3 gives
        // 33.333… and then "33.33%", and 1 of 2 gives "50.0%" because a double is turned into
        // text.
        double k = (double) molecular / (double) denominator * 100;
        BigDecimal big = new BigDecimal(k);
        big = big.setScale(2, BigDecimal.ROUND_HALF_UP);
        double kk = big.doubleValue();
        return kk + "%";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
