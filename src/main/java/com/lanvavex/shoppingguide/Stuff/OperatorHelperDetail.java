/*
 * Shows one operator-helper message. The title extra fills the header, and contentInit lays the
 * content extra out as rows in layout_content. It first tries to read content as a JSON array of
 * name/value objects, so each row shows the name as its key and the value text in that entry's own
 * colour. Any exception on the way discards the rows built so far and shows the raw content as one
 * row. addText inflates and appends each row, then returns it so the caller can fill the key.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * 运营助手消息详情. content is either the JSON text of the notice's name/value entries (value
 * "text{|}#color") or plain text, shown the same way as the notice card.
 */
public class OperatorHelperDetail extends AppCompatActivity {

    private LinearLayout layout_content;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_operatorhelperdetail);
        SysApplication.getInstance().addActivity(this);

        TextView title = (TextView) findViewById(R.id.text_title);
        ImageView back = (ImageView) findViewById(R.id.action_goBack);
        layout_content = (LinearLayout) findViewById(R.id.layout_content);
        title.setText(getIntent().getStringExtra("title"));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contentInit(getIntent().getStringExtra("content"));
    }

    private void contentInit(String content) {
        try {
            // Content that is not a JSON array makes this line throw, and the catch then shows it
            // as plain text.
            JsonArray array = new JsonParser().parse(content).getAsJsonArray();
            for (JsonElement element : array) {
                String str = element.getAsJsonObject().get("value").getAsString();
                // For "3天{|}#ff0000" indexOf gives 2, so the row shows "3天" and the colour is
                // parsed from index 5 as "#ff0000". A value without "{|}" gives -1, so substring
                // throws and the plain-text path takes over.
                View view = addText(str.substring(0, str.indexOf("{|}")));
                TextView text_key = (TextView) view.findViewById(R.id.text_key);
                text_key.setText(element.getAsJsonObject().get("name").getAsString());
                text_key.setTextColor(getResources().getColor(R.color.grey_black_1000));
                ((TextView) view.findViewById(R.id.text_value)).setTextColor(Color.parseColor(str.substring(str.indexOf("{|}") + 3)));
            }
        } catch (Exception e) {
            // 纯文本内容
            layout_content.removeAllViews();
            // The rows from entries that parsed before the failure were removed just above, so
            // only the raw text remains.
            addText(content);
        }
    }

    private View addText(String value) {
        // Inflating with attachToRoot false still applies layout_content's layout params; the view
        // is added explicitly and returned for the caller to style.
        View view = LayoutInflater.from(this).inflate(R.layout.stuff_operatorhelper_text_item, layout_content, false);
        ((TextView) view.findViewById(R.id.text_value)).setText(value);
        layout_content.addView(view);
        return view;
    }
}
