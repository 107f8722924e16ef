/*
 * Receives WeChat SDK callbacks for this app. onCreate hands the launching intent, with this
 * activity as the handler, to the repository's handlerWX. onResp logs the error code for payment
 * responses and the response type for any other response. Requests are ignored.
 */
package com.lanvavex.shoppingguide.wxapi;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lanvavex.shoppingguide_new.BaseActivity;
import com.nostra13.universalimageloader.utils.L;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDataRepository().handlerWX(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            //支付结果回调
            L.i("onPayFinish,errCode=" + resp.errCode);
        } else {
            //其他消息回调
            L.i("微信返回类型： " + resp.getType());
        }
    }


}
