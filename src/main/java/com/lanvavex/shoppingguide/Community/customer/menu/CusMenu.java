/*
 * Holds a flag, date and message as strings plus a list of VipManageMenuMsgEntity entries, each
 * pairing a Para string with a num string; there is no logic beyond getters and setters.
 */
package com.lanvavex.shoppingguide.Community.customer.menu;

import java.util.List;

public class CusMenu {

    /**
     * Field names keep capitals and underscores, and the accessors mirror them exactly, as in
     * getRet_flag, so renaming a field means renaming its accessor pair too.
     */
    private String Ret_flag;
    /**
     * Ret_date is plain text, not a date type, so no format is checked here.
     */
    private String Ret_date;
    private String Ret_msg;
    private List<VipManageMenuMsgEntity> VipManageMenu_msg;

    public void setRet_flag(String Ret_flag) {
        this.Ret_flag = Ret_flag;
    }

    public void setRet_date(String Ret_date) {
        this.Ret_date = Ret_date;
    }

    public void setRet_msg(String Ret_msg) {
        this.Ret_msg = Ret_msg;
    }

    public void setVipManageMenu_msg(List<VipManageMenuMsgEntity> VipManageMenu_msg) {
        this.VipManageMenu_msg = VipManageMenu_msg;
    }

    public String getRet_flag() {
        return Ret_flag;
    }

    public String getRet_date() {
        return Ret_date;
    }

    public String getRet_msg() {
        return Ret_msg;
    }

    public List<VipManageMenuMsgEntity> getVipManageMenu_msg() {
        return VipManageMenu_msg;
    }

    public static class VipManageMenuMsgEntity {
        private String Para;
        private String num;

        public void setPara(String Para) {
            this.Para = Para;
        }

        public void setNum(String num) {
            this.num = num;
        }

        public String getPara() {
            return Para;
        }

        public String getNum() {
            return num;
        }
    }

}
