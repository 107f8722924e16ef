/*
 * Abstract application class. On startup it creates and registers a WeChat API client, then builds
 * the single DataRepository from the four service APIs that DataBind provides plus that client.
 * Activities and fragments reach the repository by casting getApplication() to this type. Concrete
 * subclasses supply the user and base info.
 */
package com.lanvavex.shoppingguide_new;

import android.support.multidex.MultiDexApplication;

import com.lanvavex.shoppingguide_new.bean.BaseInfo;
import com.lanvavex.shoppingguide_new.bean.UserInfo;
import com.lanvavex.shoppingguide_new.data.DataBind;
import com.lanvavex.shoppingguide_new.data.DataRepository;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public abstract class NewApp extends MultiDexApplication {

    private DataRepository mDataRepository;

    @Override
    public void onCreate() {
        super.onCreate();

        initData();
    }

    public DataRepository getDataRepository() {
        return mDataRepository;
    }

    private void initData() {

        IWXAPI wxAPI = WXAPIFactory.createWXAPI(this, "WX_APP_ID", true);
        wxAPI.registerApp("WX_APP_ID");
        DataBind dataBind = new DataBind(this, true);
        // The repository is assigned during onCreate, so getDataRepository returns null before the
        // application has been created.
        mDataRepository = new DataRepository(
                dataBind.provideNewYiShanApi(),
                dataBind.provideXcxApi(),
                dataBind.provideYiShanApi(),
                dataBind.provideYiShanOldApi(),
                wxAPI
        );
    }

    public abstract UserInfo getUserInfo();

    public abstract BaseInfo getBaseInfo();
}
