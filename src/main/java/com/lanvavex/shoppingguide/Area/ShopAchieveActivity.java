/*
 * Shows a payment breakdown as a pie chart with one slice per payment method and the signed total
 * in the center. startActivity packs a JSON array string under PAYINFO, and onCreate parses it,
 * configures the chart, and then builds labels, slice entries and colors from the array. When the
 * array is empty or holds one empty object, the method returns before setting any data, so the
 * chart shows its no-data text.
 */
package com.lanvavex.shoppingguide.Area;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.lanvavex.shoppingguide_new.BaseActivity;
import com.lanvavex.shoppingguide.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ShopAchieveActivity extends BaseActivity {

    private JsonArray mPayInfo;
    private PieChart mPieChart;

    public static final String PAYINFO = "payinfo";

    /**
     * payMsg must be the text of a JSON array, because onCreate parses it as one without catching
     * errors.
     */
    public static void startActivity(Activity activity, String payMsg){
        Intent intent = new Intent(activity, ShopAchieveActivity.class);
        intent.putExtra(PAYINFO, payMsg);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_shopachieve_activity);
        String payMsg = getIntent().getStringExtra(PAYINFO);
        mPayInfo = new JsonParser().parse(payMsg).getAsJsonArray();
        mPieChart = (PieChart) findViewById(R.id.pieChart);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("收款明细");
        showToolbarWithBackBtn(toolbar);

        //设置图表描述
        mPieChart.setDescription("");
        mPieChart.setNoDataText("暂无可用数据");
        mPieChart.setRotationEnabled(false);
        mPieChart.setHighlightPerTapEnabled(false);
        mPieChart.setDrawSliceText(false);
        // Center text and legend use the same grey so both read as secondary to the slices.
        mPieChart.setCenterTextColor(getResources().getColor(R.color.grey_600));
        mPieChart.setCenterTextSize(10f);
        // Slices are drawn as shares of the sum of all slice values rather than as raw amounts.
        mPieChart.setUsePercentValues(true);
        mPieChart.getLegend().setTextColor(getResources().getColor(R.color.grey_600));
        mPieChart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        // Stops after styling, so a chart with no data shows its no-data text; "[{}]" is a single
        // empty object.
        if (mPayInfo.size() == 0 || mPayInfo.toString().equals("[{}]")) return;

        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals = new ArrayList<Entry>();

        BigDecimal totalCount = BigDecimal.ZERO;
        for (int i = 0; i < mPayInfo.size(); i++) {
            JsonObject temp = mPayInfo.get(i).getAsJsonObject();
            float val = temp.get("money").getAsFloat();
            // Each legend label joins the payment name and the float amount, so a money value of
            // 100 shows as "| 100.0" after the name.
            String name = temp.get("payname").getAsString() + " | " + val;

            // The total sums signed amounts, while slices use absolute values. With 100 and -20,
            // the slices show 83.3% and 16.7%, and the center shows 80.
            totalCount = totalCount.add(temp.get("money").getAsBigDecimal());

            xVals.add(name);
            // Entry index i ties the slice to the label at position i in xVals.
            yVals.add(new Entry(Math.abs(val), i));
        }

        // create pie data set
        PieDataSet dataSet = new PieDataSet(yVals, "");

        // 设置饼图颜色
        ArrayList<Integer> colors = new ArrayList<Integer>();

        // 饼图颜色
        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        // The five palettes are concatenated so that more slices get distinct colors before the
        // chart reuses them from the start of the list.
        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        dataSet.setColors(colors);
        dataSet.setValueTextColor(getResources().getColor(R.color.white));
        // Formats each slice's value as a percentage.
        dataSet.setValueFormatter(new PercentFormatter());

        // instantiate pie data object now
        PieData data = new PieData(xVals, dataSet);

        mPieChart.setData(data);

        // The chart animates along the x axis for 500 ms.
        mPieChart.animateX(500);

        // totalCount is an exact decimal, so it prints with the scale of the summed amounts, e.g. "80.00".
        mPieChart.setCenterText("总收款\n¥ " + totalCount.toPlainString());
    }
}
