/*
 * Holds name, phoneNum, vipcode, imageurl and fenguanOperaterId strings, a list of card figures,
 * two separate string lists for lable and tag, and a list of actions. Each action nests its own
 * lists of image entries and button entries, so data runs three levels deep, from this object to
 * ActionEntity to ImgEntity and BtnEntity. All classes here are plain getter and setter holders
 * with no logic; every reference field is null and every number zero until set, and lists are
 * stored by reference rather than copied.
 */
package com.lanvavex.shoppingguide.Community.customer.dynamic;

import java.util.List;

public class DynRetdataEntity {
    private String name;
    private String phoneNum;
    private String vipcode;
    private String imageurl;
    private List<CardEntity> card;
    /**
     * lable and tag are separate lists with the same element type; nothing merges or deduplicates
     * them, so the same string may appear in both.
     */
    private List<String> lable;
    private List<ActionEntity> action;
    private List<String> tag;
    private String fenguanOperaterId;

    public String getFenguanOperaterId() {
        return fenguanOperaterId;
    }

    public void setFenguanOperaterId(String fenguanOperaterId) {
        this.fenguanOperaterId = fenguanOperaterId;
    }

    public List<String> getTag() {
        return tag;
    }

    public void setTag(List<String> tag) {
        this.tag = tag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setVipcode(String vipcode) {
        this.vipcode = vipcode;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    /**
     * Keeps the caller's list, so later edits to it show through getCard.
     */
    public void setCard(List<CardEntity> card) {
        this.card = card;
    }

    public void setLable(List<String> lable) {
        this.lable = lable;
    }

    public void setAction(List<ActionEntity> action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getVipcode() {
        return vipcode;
    }

    public String getImageurl() {
        return imageurl;
    }

    public List<CardEntity> getCard() {
        return card;
    }

    public List<String> getLable() {
        return lable;
    }

    public List<ActionEntity> getAction() {
        return action;
    }

    /**
     * Static nested class, so it can be built without an outer instance. It mirrors the first five
     * fields of the experience package's CardEntity but uses float where that class uses double,
     * so moving a value from there into here needs an explicit narrowing cast.
     */
    public static class CardEntity {
        private String vipCardId;
        private float point;
        /**
         * Float keeps about seven significant digits: setting 123456.78f stores 123456.78125, so
         * amounts with many digits lose their final decimals.
         */
        private float storedValue;
        private float rebate;
        /**
         * Defaults to 0, so an unset count reads the same as a count of zero.
         */
        private int couponNum;

        public String getVipCardId() {
            return vipCardId;
        }

        public void setVipCardId(String vipCardId) {
            this.vipCardId = vipCardId;
        }

        public float getPoint() {
            return point;
        }

        public void setPoint(float point) {
            this.point = point;
        }

        public float getStoredValue() {
            return storedValue;
        }

        public void setStoredValue(float storedValue) {
            this.storedValue = storedValue;
        }

        public float getRebate() {
            return rebate;
        }

        public void setRebate(float rebate) {
            this.rebate = rebate;
        }

        public int getCouponNum() {
            return couponNum;
        }

        public void setCouponNum(int couponNum) {
            this.couponNum = couponNum;
        }
    }

    /**
     * One action entry: type, title and subtitle strings plus two lists, img for ImgEntity items
     * and btnFun for BtnEntity items; either list is null when never set, so callers should check
     * before iterating.
     */
    public static class ActionEntity {
        private String type;
        private String title;
        private String subtitle;
        private List<ImgEntity> img;
        private List<BtnEntity> btnFun;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<ImgEntity> getImg() {
            return img;
        }

        public void setImg(List<ImgEntity> img) {
            this.img = img;
        }

        public List<BtnEntity> getBtnFun() {
            return btnFun;
        }

        public void setBtnFun(List<BtnEntity> btnFun) {
            this.btnFun = btnFun;
        }

        /**
         * One image entry; all five fields are plain strings, including size and colorCode, so any
         * parsing of them falls to the reader.
         */
        public static class ImgEntity {
            private String img;
            private String paragraph;
            private String size;
            private String colorCode;
            private String cause;

            public String getSize() {
                return size;
            }

            public void setSize(String size) {
                this.size = size;
            }

            public String getColorCode() {
                return colorCode;
            }

            public void setColorCode(String colorCode) {
                this.colorCode = colorCode;
            }

            public void setImg(String img) {
                this.img = img;
            }

            public void setParagraph(String paragraph) {
                this.paragraph = paragraph;
            }

            public void setCause(String cause) {
                this.cause = cause;
            }

            public String getImg() {
                return img;
            }

            public String getParagraph() {
                return paragraph;
            }

            public String getCause() {
                return cause;
            }
        }

        public static class BtnEntity {
            private String buttonTitle;
            private String defaultTemplate;
            private String checkEvent;
            private String eventType;
            private String noo;
            /**
             * The only primitive field of BtnEntity; as a long it defaults to 0 when unset, and
             * its unit is not fixed by this class.
             */
            private long reCheck_Interval;

            public void setCheckEvent(String checkEvent) {
                this.checkEvent = checkEvent;
            }

            public void setEventType(String eventType) {
                this.eventType = eventType;
            }

            public void setButtonTitle(String buttonTitle) {
                this.buttonTitle = buttonTitle;
            }

            public void setDefaultTemplate(String defaultTemplate) {
                this.defaultTemplate = defaultTemplate;
            }

            public void setNoo(String noo) {
                this.noo = noo;
            }

            /**
             * The accessor names keep the underscore in reCheck_Interval, so getReCheck_Interval
             * and setReCheck_Interval must be renamed together with the field.
             */
            public void setReCheck_Interval(long reCheck_Interval) {
                this.reCheck_Interval = reCheck_Interval;
            }

            public String getCheckEvent() {
                return checkEvent;
            }

            public String getEventType() {
                return eventType;
            }

            public String getButtonTitle() {
                return buttonTitle;
            }

            public String getDefaultTemplate() {
                return defaultTemplate;
            }

            public String getNoo() {
                return noo;
            }

            public long getReCheck_Interval() {
                return reCheck_Interval;
            }
        }
    }


}
