/*
 * Turns an EditText into a six-cell numeric code entry. The constructor limits input to six
 * digits, hides the native cursor and background, and watches each change so the listener fires
 * once the sixth digit is entered. onMeasure makes the row one cell tall, and onDraw paints six
 * bordered cells with the digit, or a dot when encoded, in each filled one.
 */
package com.lanvavex.shoppingguide_new.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Six-cell entry of a numeric code or password. The text is drawn one character per cell (a dot
 * per cell when encoded); the listener is told once all six are entered.
 */
public class InputPasswordView extends AppCompatEditText {
    /**
     * This one constant is the digit limit, the number of drawn cells and the length that triggers
     * the listener, so all three change together.
     */
    private static final int LENGTH = 6;

    private InputPasswordListener mListener;
    private boolean mEncode;
    private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InputPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(density);
        mBorderPaint.setColor(Color.parseColor("#CCCCCC"));
        // Colour and size are copied once from the EditText, so later setTextColor or setTextSize
        // calls do not reach the drawn digits.
        mTextPaint.setColor(getCurrentTextColor());
        mTextPaint.setTextSize(getTextSize());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        setBackgroundColor(Color.TRANSPARENT);
        setCursorVisible(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change that leaves exactly six characters, so setting another
                // six-digit text fires again; the LengthFilter keeps the length from going past
                // six.
                if (s.length() == LENGTH && mListener != null) {
                    mListener.onInputPasswordDone(s.toString());
                }
            }
        });
    }

    public void setListener(InputPasswordListener listener) {
        mListener = listener;
    }

    public void setEncode(boolean encode) {
        mEncode = encode;
        invalidate();
    }

    public void clearConent() {
        setText("");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square cells unless the layout fixes the height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // A 360 px wide view with no exact height becomes 60 px tall, giving six 60 × 60
            // cells.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() / LENGTH);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / LENGTH;
        float height = getHeight();
        float half = mBorderPaint.getStrokeWidth() / 2;
        // ascent is negative and descent positive, so subtracting their mean from the middle
        // centres the glyphs vertically in the cell.
        float baseline = height / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        Editable text = getText();
        for (int i = 0; i < LENGTH; i++) {
            float left = i * cell;
            canvas.drawRect(left + half, half, left + cell - half, height - half, mBorderPaint);
            if (text != null && i < text.length()) {
                if (mEncode) {
                    canvas.drawCircle(left + cell / 2, height / 2, cell / 8, mTextPaint);
                } else {
                    canvas.drawText(String.valueOf(text.charAt(i)), left + cell / 2, baseline, mTextPaint);
                }
            }
        }
    }

    public interface InputPasswordListener {
        void onInputPasswordDone(String password);
    }
}
