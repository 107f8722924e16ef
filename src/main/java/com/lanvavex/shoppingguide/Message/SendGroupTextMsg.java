/*
 * Lets the user type a text message and returns it to the caller. The send button rejects input
 * that is only spaces; otherwise it returns the text as "CONTENT" with RESULT_OK and closes. The
 * quick-phrase button opens EditShortMessage with "TYPE" set to 1, and the phrase it returns as
 * "DATA" replaces the typed text. Touching the root layout calls A.hideKeyboard.
 */
package com.lanvavex.shoppingguide.Message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.SysApplication;

public class SendGroupTextMsg extends AppCompatActivity {
    private TextView text_title;
    /**
     * action_pos1 serves as the send button and action_pos2 opens the quick phrases.
     */
    private ImageView image_goback, image_send, image_shortmessage;
    private EditText input_content;
    private LinearLayout layout_root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_grouptextmsg);
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_send = (ImageView) findViewById(R.id.action_pos1);
        image_shortmessage = (ImageView) findViewById(R.id.action_pos2);
        input_content = (EditText) findViewById(R.id.input_content);
        layout_root = (LinearLayout) findViewById(R.id.layout_root);
        toolbarInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit(){
        text_title.setText("文本消息");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_send.setVisibility(View.VISIBLE);
        image_send.setImageResource(R.drawable.action_sendfeedback);
        image_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsg();
            }
        });
        image_shortmessage.setVisibility(View.VISIBLE);
        image_shortmessage.setImageResource(R.drawable.shortmessage);
        image_shortmessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertShortMessage();
            }
        });

        // Returning false leaves the touch unconsumed, so it still reaches normal handling after
        // A.hideKeyboard.
        layout_root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                A.hideKeyboard(v);
                return false;
            }
        });
    }

    private void sendMsg(){
        // A.hideKeyboard runs before the empty check, so the empty-text alert shows with it
        // already applied.
        A.hideKeyboard(input_content);
        // Only space characters are removed for this test, so "   " shows the alert, while text
        // with leading spaces is sent unchanged.
        if (input_content.getText().toString().replace(" ", "").equals("")){
            AlertDialog.Builder alert = new AlertDialog.Builder(SendGroupTextMsg.this);
            alert.setMessage("发送内容不能为空！");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // After the alert closes, A.showKeyboard is called on the input so the user
                    // can go on typing.
                    A.showKeyboard(input_content);
                }
            });
            if (!isFinishing()) {
                alert.show();
            }
        } else {
            Intent intent = new Intent();
            // The caller receives the raw text, spaces included, under "CONTENT".
            intent.putExtra("CONTENT", input_content.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void insertShortMessage(){
        Intent intent = new Intent(this, EditShortMessage.class);
        // A "TYPE" of 1 is what makes EditShortMessage return a tapped phrase; without it, taps
        // there do nothing.
        intent.putExtra("TYPE", 1);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EditShortMessage always attaches an intent carrying "DATA" when it sets RESULT_OK, so
        // data is non-null here.
        if (resultCode == RESULT_OK && requestCode == 0){
            // The chosen phrase replaces the current text rather than being appended, and the
            // cursor is set to its length, which places it at the end.
            input_content.setText(data.getStringExtra("DATA"));
            input_content.setSelection(data.getStringExtra("DATA").length());
        }
    }
}
