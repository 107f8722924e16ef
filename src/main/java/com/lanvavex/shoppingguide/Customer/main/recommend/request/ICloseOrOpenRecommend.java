package com.lanvavex.shoppingguide.Customer.main.recommend.request;

/**
 * Result of CloseOrOpenRecRequest.closeRecommend.
 */
public interface ICloseOrOpenRecommend {
    /**
     * position is the value passed to closeRecommend, returned unchanged.
     */
    void onCloseRecommendOnsuccess(int position);
    /**
     * Called when the HTTP request fails or the reply carries a retcode other than 1.
     */
    void onCloseRecommendOnFaiule();
}
