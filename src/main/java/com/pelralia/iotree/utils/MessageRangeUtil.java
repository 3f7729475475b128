package com.pelralia.iotree.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelralia.iotree.db.JPushMessageDao;
import com.pelralia.iotree.domain.JPushMessage;
import com.pelralia.iotree.domain.MessageList;
import com.pelralia.iotree.domain.MessageNews;

import java.util.HashMap;
import java.util.Map;

public class MessageRangeUtil {

    /**
     * Takes the reply of the message list and compares it with the local message table: true when
     * a server message is not stored yet, or is stored unread and not deleted on this phone.
     */
    public static boolean showRedDot(String messageListJson) {
        MessageList list = new Gson().fromJson(messageListJson, MessageList.class);
        if (list == null || list.data == null || list.data.isEmpty()) {
            return false;
        }
        Map<String, JPushMessage> local = new HashMap<String, JPushMessage>();
        for (JPushMessage message : new JPushMessageDao().getAllMessagesContainsLocalDeleteList()) {
            if (message.id != null) {
                local.put(message.id, message);
            }
        }
        for (MessageNews news : list.data) {
            if (TextUtils.isEmpty(news.id)) {
                continue;
            }
            JPushMessage stored = local.get(news.id);
            if (stored == null || (stored.isRead == 0 && stored.delete == 0)) {
                return true;
            }
        }
        return false;
    }
}
