/*
 * Holds the server page addresses for the newer member features, each made by appending a page
 * name to API.DG, so a change to API.DG moves all of them. Common request fields are passed
 * through from D.
 */
package com.lanvavex.shoppingguide;

import android.content.Context;

import com.lanvavex.shoppingguide.Utils.D;
import com.ta.util.http.RequestParams;

/**
 * 新版会员接口地址, on the same server and path as API.
 */
public class NewApi {
    public static final String DINAMIC = API.DG + "Dinamic.aspx";
    public static final String FANSLISTINFO = API.DG + "Fanslistinfo.aspx";
    public static final String GETOPERSCHEDULING = API.DG + "Getoperscheduling.aspx";
    public static final String GETRECOMMEND = API.DG + "Getrecommend.aspx";
    public static final String GETRECOMMENDBTNFUN = API.DG + "Getrecommendbtnfun.aspx";
    public static final String GETSALERANKING = API.DG + "Getsaleranking.aspx";
    public static final String RECOMMENDSALERK = API.DG + "Recommendsalerk.aspx";
    public static final String SENDREBTNFUNMES = API.DG + "Sendrebtnfunmes.aspx";
    public static final String VIPCOUPONINFO = API.DG + "Vipcouponinfo.aspx";
    public static final String VIPCOURSEINFO = API.DG + "Vipcourseinfo.aspx";
    public static final String VIPINFODETIAL = API.DG + "Vipinfodetial.aspx";
    public static final String VIPINFODETIALOFCARD = API.DG + "Vipinfodetialofcard.aspx";

    /**
     * The same base fields as D.getCommonParams; callers add deptcode, clientcode and
     * clientoperaterid themselves.
     */
    public static RequestParams getCommonParams(Context context) {
        // Returns D's params unchanged, so a request has no deptcode, clientcode or
        // clientoperaterid until the caller puts them in.
        return D.getCommonParams(context);
    }
}
