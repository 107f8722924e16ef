/*
 * Holds a response made of three status strings and two lists. One list holds OperaterInfoMsgBean
 * entries with per-operator strings, and the other holds WageMsgBean entries with grade, money and
 * department strings. Every member is a private field with a plain getter and setter, and no
 * method validates, converts or copies anything, so what is read is exactly what was last set.
 * Fields start as null until set. The two nested classes are static, so their entries can be
 * created and filled on their own before being placed in the outer lists.
 */
package com.lanvavex.shoppingguide_new.data.model;

import java.util.List;

public class OperInfo {

    /**
     * Field names keep their capitals and underscores, and each accessor repeats them, as in
     * getRet_flag; renaming a field means renaming its getter and setter to match.
     */
    private String Ret_flag;
    private String Ret_date;
    private String Ret_msg;
    /**
     * Both lists are returned by reference: the object a getter returns is the one stored, so
     * editing it edits this OperInfo. A getter returns null if its setter was never called.
     */
    private List<OperaterInfoMsgBean> OperaterInfo_msg;
    private List<WageMsgBean> wage_msg;

    public String getRet_flag() {
        return Ret_flag;
    }

    public void setRet_flag(String Ret_flag) {
        // The parameter has the same name as the field, so this.Ret_flag is required; a bare
        // Ret_flag = Ret_flag would assign the parameter to itself and leave the field null.
        this.Ret_flag = Ret_flag;
    }

    public String getRet_date() {
        return Ret_date;
    }

    public void setRet_date(String Ret_date) {
        this.Ret_date = Ret_date;
    }

    public String getRet_msg() {
        return Ret_msg;
    }

    public void setRet_msg(String Ret_msg) {
        this.Ret_msg = Ret_msg;
    }

    public List<OperaterInfoMsgBean> getOperaterInfo_msg() {
        return OperaterInfo_msg;
    }

    public void setOperaterInfo_msg(List<OperaterInfoMsgBean> OperaterInfo_msg) {
        this.OperaterInfo_msg = OperaterInfo_msg;
    }

    public List<WageMsgBean> getWage_msg() {
        return wage_msg;
    }

    public void setWage_msg(List<WageMsgBean> wage_msg) {
        this.wage_msg = wage_msg;
    }

    /**
     * Fields of this class are declared in three groups, some after the accessors that use them;
     * declaration order has no effect on behaviour in Java, so members can be regrouped freely.
     */
    public static class OperaterInfoMsgBean {
        /**
         * 密码
         */
        private String wdpasword;
        /**
         * 提现标识
         */
        private String withdrawflag;

        public String getWdpasword() {
            return wdpasword;
        }

        public void setWdpasword(String wdpasword) {
            this.wdpasword = wdpasword;
        }

        public String getWithdrawflag() {
            return withdrawflag;
        }

        public void setWithdrawflag(String withdrawflag) {
            this.withdrawflag = withdrawflag;
        }

        /**
         * 认证码
         */
        private String verificationnum;

        public String getVerificationnum() {
            return verificationnum;
        }

        public void setVerificationnum(String verificationnum) {
            this.verificationnum = verificationnum;
        }


        /**
         * Each of these fifteen fields is a String with its own getter and setter pair. None is
         * checked for format or emptiness, so an empty string and null are both possible and stay
         * distinct.
         */
        private String OperaterID;
        /**
         * ID and OperaterID are two separate fields with their own accessors; setting one does not
         * touch the other.
         */
        private String ID;
        private String Card;
        private String BankAccount;
        private String position;
        private String Movephone;
        private String deptname;
        private String WxAppID;
        private String WxOpenid;
        private String nickname;
        private String headimg;
        private String ExplainUrl;
        private String Name;
        private String OperaterUrl;
        private String mini_program_key;

        public String getWxAppID() {
            return WxAppID;
        }

        public void setWxAppID(String WxAppID) {
            this.WxAppID = WxAppID;
        }

        public String getWxOpenid() {
            return WxOpenid;
        }

        public void setWxOpenid(String WxOpenid) {
            this.WxOpenid = WxOpenid;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getHeadimg() {
            return headimg;
        }

        public void setHeadimg(String headimg) {
            this.headimg = headimg;
        }

        public String getExplainUrl() {
            return ExplainUrl;
        }

        public void setExplainUrl(String ExplainUrl) {
            this.ExplainUrl = ExplainUrl;
        }

        public String getName() {
            return Name;
        }

        public void setName(String Name) {
            this.Name = Name;
        }

        public String getOperaterUrl() {
            return OperaterUrl;
        }

        public void setOperaterUrl(String OperaterUrl) {
            this.OperaterUrl = OperaterUrl;
        }

        public String getOperaterID() {
            return OperaterID;
        }

        public void setOperaterID(String OperaterID) {
            this.OperaterID = OperaterID;
        }

        public String getID() {
            return ID;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public String getCard() {
            return Card;
        }

        public void setCard(String Card) {
            this.Card = Card;
        }

        public String getBankAccount() {
            return BankAccount;
        }

        public void setBankAccount(String BankAccount) {
            this.BankAccount = BankAccount;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public String getMovephone() {
            return Movephone;
        }

        public void setMovephone(String Movephone) {
            this.Movephone = Movephone;
        }

        public String getDeptname() {
            return deptname;
        }

        public void setDeptname(String deptname) {
            this.deptname = deptname;
        }

        public String getMini_program_key() {
            return mini_program_key;
        }

        public void setMini_program_key(String mini_program_key) {
            this.mini_program_key = mini_program_key;
        }
    }

    /**
     * All sixteen fields of WageMsgBean are Strings, including money, gold, income, spending and
     * wage. Code that adds or compares them must parse first: Double.parseDouble throws
     * NumberFormatException on text such as an empty string, and NullPointerException when the
     * field was never set.
     */
    public static class WageMsgBean {

        /**
         * If grade, experience or yetexper hold digits, comparing them as strings puts "10" before
         * "9", so parse them before ordering.
         */
        private String grade;
        private String experience;
        private String yetexper;
        /**
         * Each amount is paired with a separate name field, moneyname with money and goldname with
         * gold. The two fields of a pair are set independently, so nothing keeps them in step.
         */
        private String moneyname;
        private String money;
        private String goldname;
        private String gold;
        private String redpacket;
        /**
         * dept, mydept and singdeptname are three independent fields as far as this class goes; no
         * accessor derives one from another.
         */
        private String dept;
        private String mydept;
        private String singdeptname;
        private String income;
        private String spending;
        private String notsucceed;
        private String wage;
        private String xcxtjm;

        public String getGrade() {
            return grade;
        }

        public void setGrade(String grade) {
            this.grade = grade;
        }

        public String getExperience() {
            return experience;
        }

        public void setExperience(String experience) {
            this.experience = experience;
        }

        public String getYetexper() {
            return yetexper;
        }

        public void setYetexper(String yetexper) {
            this.yetexper = yetexper;
        }

        public String getMoneyname() {
            return moneyname;
        }

        public void setMoneyname(String moneyname) {
            this.moneyname = moneyname;
        }

        public String getMoney() {
            return money;
        }

        public void setMoney(String money) {
            this.money = money;
        }

        public String getGoldname() {
            return goldname;
        }

        public void setGoldname(String goldname) {
            this.goldname = goldname;
        }

        public String getGold() {
            return gold;
        }

        public void setGold(String gold) {
            this.gold = gold;
        }

        public String getRedpacket() {
            return redpacket;
        }

        public void setRedpacket(String redpacket) {
            this.redpacket = redpacket;
        }

        public String getDept() {
            return dept;
        }

        public void setDept(String dept) {
            this.dept = dept;
        }

        public String getMydept() {
            return mydept;
        }

        public void setMydept(String mydept) {
            this.mydept = mydept;
        }

        public String getSingdeptname() {
            return singdeptname;
        }

        public void setSingdeptname(String singdeptname) {
            this.singdeptname = singdeptname;
        }

        public String getIncome() {
            return income;
        }

        public void setIncome(String income) {
            this.income = income;
        }

        public String getSpending() {
            return spending;
        }

        public void setSpending(String spending) {
            this.spending = spending;
        }

        public String getNotsucceed() {
            return notsucceed;
        }

        public void setNotsucceed(String notsucceed) {
            this.notsucceed = notsucceed;
        }

        public String getWage() {
            return wage;
        }

        public void setWage(String wage) {
            this.wage = wage;
        }

        public String getXcxtjm() {
            return xcxtjm;
        }

        public void setXcxtjm(String xcxtjm) {
            this.xcxtjm = xcxtjm;
        }
    }
}
