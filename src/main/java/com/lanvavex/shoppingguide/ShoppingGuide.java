/*
 * Application subclass that prepares shared services at startup and gives its base class the
 * request header and user profile, both built from locally stored rows. onCreate opens the local
 * store first, then sets up push, the HTTP client, PgyConfig registration and the global image
 * loader. getBaseInfo and getUserInfo read their values from storage on each call and cache
 * nothing, so they need DB_Init.init to have run and always reflect the latest saved login and
 * company selection.
 */
package com.lanvavex.shoppingguide;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Init;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide_new.NewApp;
import com.lanvavex.shoppingguide_new.bean.BaseInfo;
import com.lanvavex.shoppingguide_new.bean.UserInfo;
import com.lzy.okgo.OkGo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashSet;

import me.majiajie.pgyersdk.PgyConfig;

/**
 * @package:com.lanvavex.shoppingguide
 * @class:ShoppingGuide
 * @explain: Application
 */
public class ShoppingGuide extends NewApp {

    @Override
    public BaseInfo getBaseInfo() {
        BaseInfo baseInfo = new BaseInfo();
        // Device facts and the timestamp are read fresh on each call, so every header carries the
        // current time.
        String systemVersion = A.getSystemVersion();
        String model = A.getDeviceModel();
        String deviceMac = A.getDeviceMac();
        String timestamp = A.getTime();
        // Fields are joined as key:value pairs split by "{|}", e.g. version 10 and model X1 give
        // "mhnsysterm:10{|}mhntrade:X1{|}mac:" followed by the MAC.
        String mhnMsg = "mhnsysterm:" + systemVersion + "{|}mhntrade:" + model + "{|}mac:"
                + deviceMac;
        String lng = DB_Get.getValue("CommonInfo", "Longitude", 0);
        String lat = DB_Get.getValue("CommonInfo", "Latitude", 0);
        String address = DB_Get.getValue("CommonInfo", "Address", 0);
        // Location is stored in CommonInfo and is packed into the same "{|}"-separated key:value
        // format as the device message.
        String result = "lng:" + lng + "{|}lat:" + lat + "{|}addr:" + address;


        baseInfo.setPlcsysaotkey("YOUR_SYS_AOT_KEY");
        baseInfo.setPlctimestamp(timestamp);
        baseInfo.setPlcmhnmsg(mhnMsg);
        baseInfo.setPlcusermsg(result);
        baseInfo.setPlcsysversion("1.6.17");
        // Company-scoped IDs come from the selected company row, so the header changes when the
        // user picks another company.
        baseInfo.setClientoperaterid(DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));
        baseInfo.setClientcode(DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        baseInfo.setDeptcode(DB_Get.getValue("SelectedCompanyInfo", "DeptCode"));

        return baseInfo;
    }

    @Override
    public UserInfo getUserInfo() {
        UserInfo userInfo = new UserInfo();
        // Profile fields mix two stored tables: operator identity comes from UserInfo and
        // everything company-related comes from SelectedCompanyInfo.
        userInfo.setDeptCode(DB_Get.getValue("SelectedCompanyInfo", "DeptCode"));
        userInfo.setClienCode(DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        userInfo.setOperaterID(DB_Get.getValue("UserInfo", "OperaterID"));
        userInfo.setClientName(DB_Get.getValue("SelectedCompanyInfo", "ClientName"));
        userInfo.setName(DB_Get.getValue("UserInfo", "NikeName"));
        userInfo.setTel(DB_Get.getValue("SelectedCompanyInfo", "Tel"));
        userInfo.setMovephone(DB_Get.getValue("SelectedCompanyInfo", "Movephone"));
        userInfo.setLinkMan(DB_Get.getValue("SelectedCompanyInfo", "LinkMan"));
        userInfo.setJob(DB_Get.getValue("SelectedCompanyInfo", "Job"));
        userInfo.setClientSecret(DB_Get.getValue("SelectedCompanyInfo", "ClientSecret"));
        userInfo.setOperaterUrl(DB_Get.getValue("UserInfo", "OperaterUrl"));
        userInfo.setClientImgUrl(DB_Get.getValue("SelectedCompanyInfo", "ClientImgUrl"));
        userInfo.setClienCode(DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        userInfo.setClientOperaterID(DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));
        userInfo.setJobName(DB_Get.getValue("SelectedCompanyInfo", "JobName"));
        userInfo.setFlag(DB_Get.getValue("SelectedCompanyInfo", "Flag"));
        userInfo.setDeptName(DB_Get.getValue("SelectedCompanyInfo", "deptname"));
        return userInfo;
    }

    @Override
    public void onCreate() {
        // The base class sets itself up first, before the local initialisation that follows.
        super.onCreate();

        // Storage is opened before anything else so that later setup and any DB_Get call have a
        // ready store.
        DB_Init.init(this);

        //推送
        JPushInterface.setDebugMode(false);
        JPushInterface.setStatisticsEnable(false);
        JPushInterface.init(getApplicationContext());
        JPushInterface.setPushTime(getApplicationContext(), new HashSet<Integer>(), 0, 0);

        // 初始化网络请求库
        OkGo.init(this);

        //register蒲公英
        PgyConfig.register(this);
        //初始化全局的imageLoader
        initImageLoader(this);
    }

    private void initImageLoader(Context appContext) {
        // Lower thread priority keeps decoding behind UI work, LIFO loads the most recently
        // requested images first, and each image is cached in memory at only one size.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // The shared ImageLoader instance must be initialised before any image is requested
        // through it.
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onTerminate() {
        //蒲公英
        PgyConfig.unregister();
        // Android calls onTerminate only in emulated processes, so on real devices this unregister
        // does not run.
        super.onTerminate();
    }
}
