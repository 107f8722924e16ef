// Stand-in for the fc.com.zxing.core scanner module: written for this app from its callers, not
// that module's own code. The camera is a device, so this view shows only a viewfinder frame.
// start() / release() switch scanning on and off; after a code is handled scanning pauses until
// restartPreviewAfterDelay() (or start()). decode(text) is how a scanned text reaches it: while
// scanning, it hands the listener a Result for the text.
package fc.com.zxing.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Collection;

public class FcScanView extends View {

    public interface FcScanListener {
        void onHandleDecode(Result rawResult, Bitmap barcode, float scaleFactor);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Collection<BarcodeFormat> formats = new ArrayList<>();
    private boolean scanning, paused;
    private FcScanListener listener;
    private final Runnable resume = new Runnable() {
        @Override
        public void run() {
            paused = false;
        }
    };

    public FcScanView(Context context) {
        this(context, null);
    }

    public FcScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** The camera would be opened for this activity; the stand-in has none. */
    public void initOnActivity(Activity activity) {
    }

    public void setFcScanListener(FcScanListener listener) {
        this.listener = listener;
    }

    public void setDecodeFormats(Collection<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void start() {
        removeCallbacks(resume);
        scanning = true;
        paused = false;
    }

    public void release() {
        removeCallbacks(resume);
        scanning = false;
    }

    public void restartPreviewAfterDelay(long delayMillis) {
        removeCallbacks(resume);
        postDelayed(resume, delayMillis);
    }

    /**
     * A scanned text: while scanning, the listener gets it (as the first of the decode formats,
     * QR code without formats) and scanning pauses until restartPreviewAfterDelay or start.
     */
    public void decode(String text) {
        if (!scanning || paused || listener == null) return;
        paused = true;
        BarcodeFormat format = formats.isEmpty() ? BarcodeFormat.QR_CODE : formats.iterator().next();
        listener.onHandleDecode(new Result(text, null, null, format), null, 1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight()) * 0.6f;
        float left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, paint);
    }
}
