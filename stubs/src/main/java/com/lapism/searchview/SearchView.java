// Stand-in for the SearchView library: written for this app from its callers, not the library's
// own code. A search box (back arrow, text field, clear button) over a suggestion list. Version
// 1001 (menu item) is hidden until open(); other versions always show. No voice input.
package com.lapism.searchview;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchView extends LinearLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnMenuClickListener {
        void onMenuClick();
    }

    private final EditText edit;
    private final TextView back, clear;
    private final RecyclerView list;
    private SearchAdapter adapter;
    private boolean open, menuItem;
    private OnQueryTextListener queryListener;
    private OnMenuClickListener menuListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        back = new TextView(context);
        back.setText("←");
        back.setTextSize(20);
        back.setPadding(pad, pad, pad, pad);
        edit = new EditText(context);
        edit.setSingleLine(true);
        edit.setBackground(null);
        edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        clear = new TextView(context);
        clear.setText("✕");
        clear.setPadding(pad, pad, pad, pad);
        bar.addView(back);
        bar.addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(clear);
        addView(bar);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setVisibility(GONE);
        addView(list);
        setTheme(3000);

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) menuListener.onMenuClick();
                else close(true);
            }
        });
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setText("");
            }
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null) adapter.filter(s.toString());
                if (queryListener != null) queryListener.onQueryTextChange(s.toString());
            }
        });
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // a hardware Enter reports both its down and up; submit once
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
                if (queryListener != null) queryListener.onQueryTextSubmit(edit.getText().toString());
                return true;
            }
        });
    }

    public void setVersion(int version) {
        menuItem = version == 1001;
        if (menuItem && !open) setVisibility(GONE);
    }

    /** 3000 is the light theme; others are dark. */
    public void setTheme(int theme) {
        boolean light = theme == 3000;
        setBackgroundColor(light ? Color.WHITE : 0xFF424242);
        int text = light ? 0xDE000000 : Color.WHITE;
        edit.setTextColor(text);
        edit.setHintTextColor(light ? 0x61000000 : 0x99FFFFFF);
        back.setTextColor(text);
        clear.setTextColor(text);
    }

    public void setVoice(boolean voice) {
    }

    public void setHint(String hint) {
        edit.setHint(hint);
    }

    /** The stand-in's navigation icon is always the arrow. */
    public void setArrowOnly(boolean arrowOnly) {
    }

    public void setAdapter(SearchAdapter adapter) {
        this.adapter = adapter;
        list.setAdapter(adapter);
        list.setVisibility(open || !menuItem ? VISIBLE : GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        menuListener = listener;
    }

    public boolean isSearchOpen() {
        return open;
    }

    /** Shows the box (and the suggestions) and puts the keyboard on it. */
    public void open(boolean animate) {
        // The animate flag is ignored here, so the box appears at once; the library animates it in
        // when the flag is true.
        open = true;
        setVisibility(VISIBLE);
        if (adapter != null) list.setVisibility(VISIBLE);
        addFocus();
    }

    /** Takes the keyboard away; a menu-item search box hides. */
    public void close(boolean animate) {
        // As in open, the animate flag is ignored here, so the box closes at once rather than
        // being animated out as in the library.
        open = false;
        removeFocus();
        if (menuItem) setVisibility(GONE);
    }

    public void addFocus() {
        edit.requestFocus();
        keyboard().showSoftInput(edit, 0);
    }

    public void removeFocus() {
        edit.clearFocus();
        keyboard().hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
