/*
 * Static helpers that turn chat content into the two shapes the chat screen uses. wrapMessage
 * builds the in-memory row map that the presenter appends to its message list. Each Format method
 * serialises one kind of payload into a JSON string tagged with a "DataType" field, and the
 * presenter stores and uploads that string as the message content. No state is kept, so any method
 * can be called at any time.
 */
package com.lanvavex.shoppingguide.Message.chatting;

import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class ChattingFormatUtils {

    /**
     * The presenter uses this for outgoing rows (operator to member) and incoming ones (member to
     * operator), so from and to follow the caller's order; no read state is set, and
     * receiveMessage adds "readstate" after the call.
     */
    public static Map<String, Object> wrapMessage(String clientoperaterid, String vipcode, String content, String sendTime, String type) {
        Map<String, Object> textMessage = new HashMap<>();
        textMessage.put("messagefrom", clientoperaterid);
        textMessage.put("messageto", vipcode);
        textMessage.put("content", content);
        textMessage.put("sendtime", sendTime);
        textMessage.put("type", type);
        return textMessage;
    }

    /**
     * The six Bundle entries keep their key names; a key the Bundle lacks comes back as null, and
     * Gson records it as a JSON null instead of dropping the property.
     */
    public static String FormatTicket(Bundle currentFormatMessage) {
        JsonObject obj = new JsonObject();
        obj.addProperty("DataType", "ticket");
        obj.addProperty("GROUPid", currentFormatMessage.getString("GROUPid"));
        obj.addProperty("rcmdt_txt", currentFormatMessage.getString("rcmdt_txt"));
        obj.addProperty("PosCardTypeName", currentFormatMessage.getString("PosCardTypeName"));
        obj.addProperty("imgurl", currentFormatMessage.getString("imgurl"));
        obj.addProperty("begindate", currentFormatMessage.getString("begindate"));
        obj.addProperty("enddate", currentFormatMessage.getString("enddate"));
        return obj.toString();
    }

    /**
     * Unlike FormatTicket, keys are renamed on the way out: "activitycode" becomes "warecode",
     * "message" becomes "rcmdt_txt" and "activitytitle" becomes "warename".
     */
    public static String FormatWare(Bundle bundle) {
        JsonObject obj = new JsonObject();
        obj.addProperty("DataType", "ware");
        obj.addProperty("ActId", bundle.getString("activityid"));
        obj.addProperty("warecode", bundle.getString("activitycode"));
        obj.addProperty("rcmdt_txt", bundle.getString("message"));
        obj.addProperty("img1", bundle.getString("activityimg1"));
        obj.addProperty("img2", bundle.getString("activityimg2"));
        obj.addProperty("img3", bundle.getString("activityimg3"));
        obj.addProperty("warename", bundle.getString("activitytitle"));
        return obj.toString();
    }

    /**
     * The caller supplies DataType, and the cover link is written under "videoImagePath".
     */
    public static String FormatVideo(String datatype, String media_id, String thumb_media_id, String title, String description, String videolinks, String coverlinks) {
        JsonObject obj = new JsonObject();
        obj.addProperty("DataType", datatype);
        obj.addProperty("media_id", media_id);
        obj.addProperty("thumb_media_id", thumb_media_id);
        obj.addProperty("title", title);
        obj.addProperty("description", description);
        obj.addProperty("videolinks", videolinks);
        obj.addProperty("videoImagePath", coverlinks);
        return obj.toString();
    }

    public static String FormatText(String rcmdt_txt) {
        JsonObject obj = new JsonObject();

        obj.addProperty("DataType", "txt");
        obj.addProperty("rcmdt_txt", rcmdt_txt);
        return obj.toString();
    }

    public static String FormatImage(String datatype, String media_id, String imglinks) {
        JsonObject obj = new JsonObject();
        obj.addProperty("DataType", datatype);
        obj.addProperty("media_id", media_id);
        obj.addProperty("imglinks", imglinks);
        return obj.toString();
    }

    /**
     * The voice id is written under "media_id", the same key FormatImage and FormatVideo use for
     * their ids.
     */
    public static String FormatVoice(String datatype, String voice_id, String voicelinks) {
        JsonObject obj = new JsonObject();
        obj.addProperty("DataType", datatype);
        obj.addProperty("media_id", voice_id);
        obj.addProperty("voicelinks", voicelinks);
        return obj.toString();
    }
}
