package com.lanvavex.shoppingguide_new.data;

import com.lanvavex.shoppingguide_new.NewApp;
import com.lanvavex.shoppingguide_new.NewConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the four Retrofit APIs over one OkHttp client, which adds the BaseInfo fields to every
 * form request (YiShanApiInterceptor). BaseInfo is read per request, not here.
 */
public class DataBind {
    private OkHttpClient mOkHttpClient;
    private boolean mDebug;

    /**
     * debug: Retrofit checks every method of an API when it is created, not on its first call.
     */
    public DataBind(NewApp app, boolean debug) {
        mDebug = debug;
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new YiShanApiInterceptor(app))
                .build();
    }

    private <T> T create(String baseUrl, Class<T> api) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .validateEagerly(mDebug)
                .build()
                .create(api);
    }

    public NewYiShanApi provideNewYiShanApi() {
        return create(NewConfig.NEW_YISHAN_URL, NewYiShanApi.class);
    }

    public XcxApi provideXcxApi() {
        return create(NewConfig.XCX_URL, XcxApi.class);
    }

    public YiShanApi provideYiShanApi() {
        return create(NewConfig.YISHAN_URL, YiShanApi.class);
    }

    public YiShanOldApi provideYiShanOldApi() {
        return create(NewConfig.YISHAN_OLD_URL, YiShanOldApi.class);
    }
}
