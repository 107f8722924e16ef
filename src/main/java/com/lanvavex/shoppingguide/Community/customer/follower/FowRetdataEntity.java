/*
 * Holds one titled group: type, title and num strings plus a list of FowTotalRankEntity rows, each
 * row carrying vipcode, name, activityEvent and img strings.
 */
package com.lanvavex.shoppingguide.Community.customer.follower;

import java.util.List;

public class FowRetdataEntity {

    private String type;
    private String title;
    /**
     * num is a String, so a count arrives and leaves as text and must be parsed before arithmetic.
     */
    private String num;
    private List<FowTotalRankEntity> totalRank;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTotalRank(List<FowTotalRankEntity> TotalRank) {
        this.totalRank = TotalRank;
    }

    public String getTitle() {
        return title;
    }

    public String getNum() {
        return num;
    }

    public String getType() {
        return type;
    }

    public List<FowTotalRankEntity> getTotalRank() {
        return totalRank;
    }

    /**
     * Declared as an inner class without static, so every row needs an enclosing FowRetdataEntity
     * and is created as outer.new FowTotalRankEntity(); each row also holds a hidden reference to
     * that outer object.
     */
    public class FowTotalRankEntity {
        private String vipcode;
        private String name;
        private String activityEvent;
        private String img;

        public void setVipcode(String vipcode) {
            this.vipcode = vipcode;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setActivityEvent(String activityEvent) {
            this.activityEvent = activityEvent;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getVipcode() {
            return vipcode;
        }

        public String getName() {
            return name;
        }

        public String getActivityEvent() {
            return activityEvent;
        }

        public String getImg() {
            return img;
        }
    }
}
