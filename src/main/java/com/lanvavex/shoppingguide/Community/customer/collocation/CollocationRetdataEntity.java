/*
 * Holds one item's detail as plain String properties, together with three lists that describe its
 * variants and pairings. Stock is nested in two directions. allColor gives each colour a list of
 * per-size entries, and allSize gives each size a list of per-colour entries, where every entry
 * repeats colorName, colorCode, size and amount. combination holds groups of exactly three image,
 * specification and price slots. All nested classes are static and hold no logic beyond getters
 * and setters, so any consistency between the two stock views, or between an entry and its parent,
 * is left to whoever fills them.
 */
package com.lanvavex.shoppingguide.Community.customer.collocation;

import java.util.List;

public class CollocationRetdataEntity {

    /**
     * The accessors follow this field's spelling as getTitile and setTitile, so name-based
     * property tools see a property called titile.
     */
    private String titile;
    private String specification;
    private String colorName;
    private String colorCode;
    private String imageurl;
    private String size;
    private String amount;
    private String haveSold;
    private String retailPrice;
    /**
     * All three lists are null until a setter assigns them. The getters hand back the stored list
     * itself, so callers that modify it change this entity too.
     */
    private List<AllColorEntity> allColor;
    private List<AllSizeEntity> allSize;
    private List<CombinationEntity> combination;

    /**
     * Setters store the argument as given, with no validation. amount, haveSold and retailPrice
     * are kept as Strings, so comparisons or sums need parsing, and an empty or non-numeric value
     * fails at that point, not here.
     */
    public void setTitile(String titile) {
        this.titile = titile;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setHaveSold(String haveSold) {
        this.haveSold = haveSold;
    }

    public void setRetailPrice(String retailPrice) {
        this.retailPrice = retailPrice;
    }

    public void setAllColor(List<AllColorEntity> allColor) {
        this.allColor = allColor;
    }

    public void setAllSize(List<AllSizeEntity> allSize) {
        this.allSize = allSize;
    }

    public void setCombination(List<CombinationEntity> combination) {
        this.combination = combination;
    }

    public String getTitile() {
        return titile;
    }

    public String getSpecification() {
        return specification;
    }

    public String getColorName() {
        return colorName;
    }

    public String getColorCode() {
        return colorCode;
    }

    public String getImageurl() {
        return imageurl;
    }

    public String getSize() {
        return size;
    }

    public String getAmount() {
        return amount;
    }

    public String getHaveSold() {
        return haveSold;
    }

    public String getRetailPrice() {
        return retailPrice;
    }

    public List<AllColorEntity> getAllColor() {
        return allColor;
    }

    public List<AllSizeEntity> getAllSize() {
        return allSize;
    }

    public List<CombinationEntity> getCombination() {
        return combination;
    }

    /**
     * A static nested class, so instances can be created with new AllColorEntity() without an
     * enclosing entity. This differs from the inner classes in ShopDataBean, which need an outer
     * instance.
     */
    public static class AllColorEntity {

        private String colorName;
        private String colorCode;
        private String img1;
        /**
         * Per-colour stock split by size. Each element repeats this colour's name and code, and
         * nothing here checks that the copies match the parent's values.
         */
        private List<SizeOfkucunEntity> sizeOfkucun;

        public void setColorName(String colorName) {
            this.colorName = colorName;
        }

        public void setColorCode(String colorCode) {
            this.colorCode = colorCode;
        }

        public void setImg1(String img1) {
            this.img1 = img1;
        }

        public void setSizeOfkucun(List<SizeOfkucunEntity> sizeOfkucun) {
            this.sizeOfkucun = sizeOfkucun;
        }

        public String getColorName() {
            return colorName;
        }

        public String getColorCode() {
            return colorCode;
        }

        public String getImg1() {
            return img1;
        }

        public List<SizeOfkucunEntity> getSizeOfkucun() {
            return sizeOfkucun;
        }

        /**
         * Carries its own colorName and colorCode alongside size and amount. For example, the
         * entry for size M under colour red still stores "red" itself instead of reading it from
         * AllColorEntity.
         */
        public static class SizeOfkucunEntity {

            private String colorName;
            private String colorCode;
            private String size;
            private String amount;

            public void setColorName(String colorName) {
                this.colorName = colorName;
            }

            public void setColorCode(String colorCode) {
                this.colorCode = colorCode;
            }

            public void setSize(String size) {
                this.size = size;
            }

            public void setAmount(String amount) {
                this.amount = amount;
            }

            public String getColorName() {
                return colorName;
            }

            public String getColorCode() {
                return colorCode;
            }

            public String getSize() {
                return size;
            }

            public String getAmount() {
                return amount;
            }
        }
    }

    public static class AllSizeEntity {

        private String size;
        /**
         * The reverse indexing of allColor: one size, then an entry for each colour with that
         * size's amount. Nothing ties these amounts to the matching SizeOfkucunEntity values, so
         * the two views can disagree.
         */
        private List<ColorOfKuCunEntity> colorOfKuCun;

        public void setSize(String size) {
            this.size = size;
        }

        public void setColorOfKuCun(List<ColorOfKuCunEntity> colorOfKuCun) {
            this.colorOfKuCun = colorOfKuCun;
        }

        public String getSize() {
            return size;
        }

        public List<ColorOfKuCunEntity> getColorOfKuCun() {
            return colorOfKuCun;
        }

        /**
         * Has the same four fields as SizeOfkucunEntity but is a separate class, so moving data
         * between the two stock views means copying it field by field.
         */
        public static class ColorOfKuCunEntity {

            private String colorName;
            private String colorCode;
            private String size;
            private String amount;

            public void setColorName(String colorName) {
                this.colorName = colorName;
            }

            public void setColorCode(String colorCode) {
                this.colorCode = colorCode;
            }

            public void setSize(String size) {
                this.size = size;
            }

            public void setAomunt(String amount) {
                this.amount = amount;
            }

            public String getColorName() {
                return colorName;
            }

            public String getColorCode() {
                return colorCode;
            }

            public String getSize() {
                return size;
            }

            public String getAmount() {
                return amount;
            }
        }
    }

    /**
     * Models a pairing with a fixed three slots, each holding an image, a specification and a
     * retail price, numbered 1 to 3, and no list. A fourth item would need new fields and
     * accessors, and an unused slot is simply left null.
     */
    public static class CombinationEntity {

        private String title;

        /**
         * Stored once per combination, alongside title, and not per slot.
         */
        private String identifying;
        private String img1;
        private String specification1;
        private String retailPrice1;
        private String img2;
        private String specification2;
        private String retailPrice2;
        private String img3;
        private String specification3;
        private String retailPrice3;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setIdentifying(String identifying) {
            this.identifying = identifying;
        }

        public void setImg1(String img1) {
            this.img1 = img1;
        }

        public void setSpecification1(String specification1) {
            this.specification1 = specification1;
        }

        public void setRetailPrice1(String retailPrice1) {
            this.retailPrice1 = retailPrice1;
        }

        public void setImg2(String img2) {
            this.img2 = img2;
        }

        public void setSpecification2(String specification2) {
            this.specification2 = specification2;
        }

        public void setRetailPrice2(String retailPrice2) {
            this.retailPrice2 = retailPrice2;
        }

        public void setImg3(String img3) {
            this.img3 = img3;
        }

        public void setSpecification3(String specification3) {
            this.specification3 = specification3;
        }

        public void setRetailPrice3(String retailPrice3) {
            this.retailPrice3 = retailPrice3;
        }

        public String getTitle() {
            return title;
        }

        public String getIdentifying() {
            return identifying;
        }

        public String getImg1() {
            return img1;
        }

        public String getSpecification1() {
            return specification1;
        }

        public String getRetailPrice1() {
            return retailPrice1;
        }

        public String getImg2() {
            return img2;
        }

        public String getSpecification2() {
            return specification2;
        }

        public String getRetailPrice2() {
            return retailPrice2;
        }

        public String getImg3() {
            return img3;
        }

        public String getSpecification3() {
            return specification3;
        }

        public String getRetailPrice3() {
            return retailPrice3;
        }
    }
}
