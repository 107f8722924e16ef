/*
 * Base for dialog fragments, with the same tag-keyed observer bookkeeping as BaseActivity.
 * newSingleObserver disposes the previous active observer for a tag and records the new one, and
 * onDestroy disposes every recorded observer. onAttach captures the context and, when it is an
 * Activity, the activity that getDataRepository uses to reach NewApp. getDataRepository therefore
 * needs the fragment to be attached to an Activity first.
 */
package com.lanvavex.shoppingguide_new;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;

import com.lanvavex.shoppingguide_new.data.DataRepository;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.HashMap;
import java.util.Map;

public class BaseDialogFragment extends DialogFragment {

    protected Context mContext;
    protected Activity mActivity;

    private Map<String, Disposable> mDataObservers = new HashMap<>();

    @Override
    public void onDestroy() {
        for (Disposable observer: mDataObservers.values()) {
            if (observer != null && !observer.isDisposed()) {
                observer.dispose();
            }
        }
        super.onDestroy();
    }

    protected <T> DisposableSingleObserver<T> newSingleObserver(String tag, DisposableSingleObserver<T> singleObserver) {
        Disposable observer = mDataObservers.get(tag);
        if (observer != null && !observer.isDisposed()) {
            observer.dispose();
        }
        mDataObservers.put(tag, singleObserver);
        return singleObserver;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // mActivity stays null for a non-Activity context, and getDataRepository dereferences it.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    protected DataRepository getDataRepository() {
        return ((NewApp) mActivity.getApplication()).getDataRepository();
    }
}
