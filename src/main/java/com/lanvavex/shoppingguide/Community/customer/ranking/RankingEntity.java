/*
 * Holds four parallel metric groups, total, volume, related and guestPrice, each with an avatar
 * string, a name string, a float value and a list of RankListEntity. The scalar fields and the
 * list for the same metric are set independently, so nothing keeps them consistent with each other
 * or makes the four lists equal in length.
 */
package com.lanvavex.shoppingguide.Community.customer.ranking;

import java.util.List;

public class RankingEntity {
    /**
     * Each of the four groups follows the same Avatar, Name, Val pattern; adding a metric means
     * adding three fields, a list and eight accessors to match.
     */
    private String totalAvatar;
    private String totalName;
    /**
     * Float value, 0.0f until set, so an unset value can't be told from a real zero, and large
     * figures such as 16777217 round to 16777216.
     */
    private float totalVal;
    private String volumeAvatar;
    private String volumeName;
    private float volumeVal;
    private String relatedAvatar;
    private String relatedName;
    private float relatedVal;
    private String guestPriceAvatar;
    private String guestPriceName;
    private float guestPriceVal;
    /**
     * The four lists are stored by reference and are null when never set, so callers should check
     * before iterating or reading a position.
     */
    private List<RankListEntity> totalRank;
    private List<RankListEntity> volumeRank;
    private List<RankListEntity> relatedRank;
    private List<RankListEntity> guestPriceRank;

    public String getTotalAvatar() {
        return totalAvatar;
    }

    public void setTotalAvatar(String totalAvatar) {
        this.totalAvatar = totalAvatar;
    }

    public String getTotalName() {
        return totalName;
    }

    public void setTotalName(String totalName) {
        this.totalName = totalName;
    }

    public float getTotalVal() {
        return totalVal;
    }

    public void setTotalVal(float totalVal) {
        this.totalVal = totalVal;
    }

    public String getVolumeAvatar() {
        return volumeAvatar;
    }

    public void setVolumeAvatar(String volumeAvatar) {
        this.volumeAvatar = volumeAvatar;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public float getVolumeVal() {
        return volumeVal;
    }

    public void setVolumeVal(float volumeVal) {
        this.volumeVal = volumeVal;
    }

    public String getRelatedAvatar() {
        return relatedAvatar;
    }

    public void setRelatedAvatar(String relatedAvatar) {
        this.relatedAvatar = relatedAvatar;
    }

    public String getRelatedName() {
        return relatedName;
    }

    public void setRelatedName(String relatedName) {
        this.relatedName = relatedName;
    }

    public float getRelatedVal() {
        return relatedVal;
    }

    public void setRelatedVal(float relatedVal) {
        this.relatedVal = relatedVal;
    }

    public String getGuestPriceAvatar() {
        return guestPriceAvatar;
    }

    public void setGuestPriceAvatar(String guestPriceAvatar) {
        this.guestPriceAvatar = guestPriceAvatar;
    }

    public String getGuestPriceName() {
        return guestPriceName;
    }

    public void setGuestPriceName(String guestPriceName) {
        this.guestPriceName = guestPriceName;
    }

    public float getGuestPriceVal() {
        return guestPriceVal;
    }

    public void setGuestPriceVal(float guestPriceVal) {
        this.guestPriceVal = guestPriceVal;
    }

    public List<RankListEntity> getTotalRank() {
        return totalRank;
    }

    /**
     * Keeps the caller's list itself, so changes made to it afterwards are seen through
     * getTotalRank.
     */
    public void setTotalRank(List<RankListEntity> totalRank) {
        this.totalRank = totalRank;
    }

    public List<RankListEntity> getVolumeRank() {
        return volumeRank;
    }

    public void setVolumeRank(List<RankListEntity> volumeRank) {
        this.volumeRank = volumeRank;
    }

    public List<RankListEntity> getRelatedRank() {
        return relatedRank;
    }

    public void setRelatedRank(List<RankListEntity> relatedRank) {
        this.relatedRank = relatedRank;
    }

    public List<RankListEntity> getGuestPriceRank() {
        return guestPriceRank;
    }

    /**
     * Like the other three list setters, replaces the whole list rather than merging into it.
     */
    public void setGuestPriceRank(List<RankListEntity> guestPriceRank) {
        this.guestPriceRank = guestPriceRank;
    }
}
