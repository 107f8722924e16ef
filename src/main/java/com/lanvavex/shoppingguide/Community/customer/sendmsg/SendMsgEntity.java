/*
 * Holds one event or template entry: its id, title, noo, target page, and a list of TempID message
 * parts, each with a header, a value and a colour.
 */
package com.lanvavex.shoppingguide.Community.customer.sendmsg;

import java.util.List;

/*
* 获取模板、事件列表的返回结果实体类
  用于封装 其中 id noo是传给消息服务器的信息
* */
public class SendMsgEntity{

    private String id;//事件ID
    private String title;//事件名
    private String noo;//客户编号
    private String gotoUrl;//跳转页面
    /**
     * Null until set and stored by reference, so the getter returns the same list the setter was
     * given.
     */
    private List<TempID> tempID;//消息部分

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNoo() {
        return noo;
    }

    public void setNoo(String noo) {
        this.noo = noo;
    }

    public String getGotoUrl() {
        return gotoUrl;
    }

    public void setGotoUrl(String gotoUrl) {
        this.gotoUrl = gotoUrl;
    }

    public List<TempID> getTempID() {
        return tempID;
    }

    public void setTempID(List<TempID> tempID) {
        this.tempID = tempID;
    }

    /**
     * TempID is a non-static inner class, so plain Java code needs an enclosing SendMsgEntity to
     * create one (entity.new TempID()), and each part keeps a reference to that entity.
     */
    public class TempID{
        private String header;//头
        private String val;//消息主体
        private String color;//值颜色

        public void setHeader(String header) {
            this.header = header;
        }

        public void setVal(String val) {
            this.val = val;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getHeader() {
            return header;
        }

        public String getVal() {
            return val;
        }

        public String getColor() {
            return color;
        }
    }
}
