/*
 * Holds app-wide helpers for login and company state read from local tables, phone number
 * checking, logout cleanup, receiver registration and image display. The state checks and logOut
 * go through DB_Get, DB_Clear and DB_Update on named tables. logOut's second mode keeps the login
 * and chat history while dropping the data tied to the selected company. The display methods use
 * the singleton ImageLoader with the option sets below, all of which cache on disk.
 */
package com.lanvavex.shoppingguide.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.ImageView;

import com.lanvavex.shoppingguide.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class U {
    /**
     * Avatars show defavatar for an empty URI and also when loading fails; the chat and activity
     * sets replace only failed loads, and the menu set has no placeholder at all.
     */
    private static final DisplayImageOptions displayAvatarOptions = new DisplayImageOptions.Builder().
            showImageForEmptyUri(R.drawable.defavatar).
            showImageOnFail(R.drawable.defavatar).
            cacheInMemory(false).
            cacheOnDisk(true).
            considerExifParams(true).
            build();
    private static final DisplayImageOptions displayChatOptions = new DisplayImageOptions.Builder().
            showImageOnFail(R.drawable.imageloading).
            cacheInMemory(false).
            cacheOnDisk(true).
            considerExifParams(true).
            build();
    private static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().
            showImageOnFail(R.drawable.picloading).
            cacheInMemory(false).
            cacheOnDisk(true).
            considerExifParams(true).
            build();
    private static final DisplayImageOptions displayMenuOptions = new DisplayImageOptions.Builder().
            cacheOnDisk(true).
            build();

    /**
     * @return ture:登录状态
     */
    public static boolean isLogin() {
        // Logged in means UserInfo has rows and its UseID value is neither null nor empty.
        if (DB_Get.isEmpty("UserInfo")) {
            return false;
        } else if (DB_Get.getValue("UserInfo", "UseID") != null) {
            if (DB_Get.getValue("UserInfo", "UseID").equals("")) {
                return false;
            } else
                return true;
        } else
            return false;
    }

    /**
     * @return ture:已选择联合体状态
     */
    public static boolean isCompanyChosen(){
        // Only checks that SelectedCompanyInfo has rows; its contents are not inspected.
        if (!DB_Get.isEmpty("SelectedCompanyInfo"))
            return true;
        else
            return false;
    }

    /**
     * 验证手机格式
     */
    public static boolean isPhoneNumber(String number) {
        // String.matches must cover the whole input, so only 11 digits beginning with 1 pass: a
        // leading '+' or a twelfth digit fails. A null number throws NullPointerException.
        String phoneNumberRegex = "[1][0123456789]\\d{9}";
        return number.matches(phoneNumberRegex);
    }

    /**
     * @return ture：店长状态
     */
    public static boolean isDeptManager() {
        // If DB_Get returns null for Job, this call throws NullPointerException instead of
        // returning false.
        return DB_Get.getValue("SelectedCompanyInfo", "Job").equals("01");
    }

    /**
     * @param type 登出类型
     *             <p>0:登出并清除全部存储</p>
     *             <p>1:切换联合体清除相关存储</p>
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static void logOut(int type) {
        switch (type) {
            case 0://登出并清空全部存储
                // Mode 0 also clears UserInfo, BindedCompanyInfo, BindlessCompanyInfo and
                // ChatMessage, which mode 1 keeps.
                DB_Clear.clearTable("UserInfo");
                DB_Clear.clearTable("BindedCompanyInfo");
                DB_Clear.clearTable("BindlessCompanyInfo");
                DB_Clear.clearTable("SelectedCompanyInfo");
                DB_Clear.clearTable("CustomerInfo");
                DB_Clear.clearTable("CustomerLevelInfo");
                DB_Clear.clearTable("DrainingCustomerInfo");
                DB_Clear.clearTable("PrevisitingCustomerInfo");
                DB_Clear.clearTable("DeptCustomerInfo");
                DB_Clear.clearTable("CommonInfo");
                DB_Clear.clearTable("CustomerDetail");
                DB_Clear.clearTable("CustomerGroupInfo");
                DB_Clear.clearTable("CustomerGroupMember");
                DB_Clear.clearTable("ChatMessage");
                DB_Clear.clearTable("RecentChat");
                DB_Clear.clearTable("PresaleList");
                DB_Clear.clearTable("SaleOrderSavedList");
                DB_Clear.clearTable("TempChat");
                DB_Clear.clearTable("Certification");
                break;
            case 1://切换联合体清空一部分存储
                DB_Clear.clearTable("SelectedCompanyInfo");
                DB_Clear.clearTable("CustomerInfo");
                DB_Clear.clearTable("CustomerLevelInfo");
                DB_Clear.clearTable("DrainingCustomerInfo");
                DB_Clear.clearTable("PrevisitingCustomerInfo");
                DB_Clear.clearTable("DeptCustomerInfo");
                DB_Clear.clearTable("CommonInfo");
                DB_Clear.clearTable("CustomerDetail");
                DB_Clear.clearTable("CustomerGroupInfo");
                DB_Clear.clearTable("CustomerGroupMember");
                DB_Clear.clearTable("PresaleList");
                DB_Clear.clearTable("SaleOrderSavedList");
                DB_Clear.clearTable("TempChat");
                DB_Clear.clearTable("Certification");
                DB_Clear.clearTable("RecentChat");
                break;
            // Any other type clears nothing but still reaches the update below.
            default:
                break;
        }
        // Runs for every type, after CommonInfo has already been cleared in modes 0 and 1, and
        // sets isFirstLaunch to "1".
        DB_Update.updateValue("CommonInfo", "isFirstLaunch", "1");
    }

    /**
     * Registers a receiver of the app's own pushes (MessageReceiver's broadcasts), not exported from
     * Android 13 on, so another app sending the same action names does not reach it.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 显示头像
     */
    public static void displayAvatar(ImageView avatarView, String avatarUri) {
        // The shared loader is initialised here on first use; displayChatImage, displayMenuImage
        // and the two-argument displayActivityImage skip this check and depend on earlier
        // initialisation.
        if (!ImageLoader.getInstance().isInited()) {
            A.imageLoaderInit(avatarView.getContext());
        }

        ImageLoader im = ImageLoader.getInstance();
        // Switching on a String throws NullPointerException when avatarUri is null. The fixed keys
        // select bundled drawables, with "0x02" and "0x03" both showing pos3; any other value is
        // loaded as an image URI.
        switch (avatarUri) {
            case "add":
                avatarView.setImageResource(R.drawable.add);
                break;
            case "del":
                avatarView.setImageResource(R.drawable.del);
                break;
            case "0x01":
                avatarView.setImageResource(R.drawable.pos7);
                break;
            case "0x02":
                avatarView.setImageResource(R.drawable.pos3);
                break;
            case "0x03":
                avatarView.setImageResource(R.drawable.pos3);
                break;
            case "0x04":
                avatarView.setImageResource(R.drawable.pos5);
                break;
            case "0x05":
                avatarView.setImageResource(R.drawable.pos6);
                break;
            default:
                im.displayImage(avatarUri, avatarView, displayAvatarOptions);
                break;
        }
    }

    /**
     * 显示聊天图片
     */
    public static void displayChatImage(ImageView imageView, String imgpath) {
        // An empty path shows the placeholder without going through ImageLoader; a null path
        // throws NullPointerException here.
        if (imgpath.equals(""))
            imageView.setImageResource(R.drawable.imageloading);
        else {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(imgpath, imageView, displayChatOptions);
        }

    }

    /**
     * 显示活动图片
     */
    public static void displayActivityImage(ImageView imageView, String imgpath) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(imgpath, imageView, displayOptions);
    }

    public static void displayActivityImage(ImageView imageView, String imgpath,Context c) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Calls init with a default configuration built from c on every call, before displaying.
        imageLoader.init(ImageLoaderConfiguration.createDefault(c));
        imageLoader.displayImage(imgpath, imageView, displayOptions);
    }

    /**
     * 显示菜单图片
     */
    public static void displayMenuImage(ImageView imageView, String imgpath) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Menu images get no placeholder for an empty URI or a failed load.
        imageLoader.displayImage(imgpath, imageView, displayMenuOptions);
    }

}
