/*
 * Reads and writes push-message rows in the t_jpush_message table through the shared DBHelper
 * instance, turning each row into a JPushMessage with fill. Updates, read marks and deletes find
 * rows by the message_id column, not by the _id row key. The msg_type column stores the message's
 * delete field: markLocalDelete sets it to 1, getAllMessagesList returns only rows where it is 0,
 * and getAllMessagesContainsLocalDeleteList returns every row. Each list query orders newest first
 * by receive_time and closes its cursor after reading.
 */
package com.pelralia.iotree.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.JPushMessage;
import com.pelralia.iotree.storage.PreferenceStorage;

import java.util.ArrayList;
import java.util.List;

public class JPushMessageDao {
    private PreferenceStorage ps = null;

    public JPushMessageDao() {
        ps = new PreferenceStorage(PuremateApplication.getInstance());
    }

    /**
     * Returns rows whose type column equals typeKey, newest first, including rows marked locally
     * deleted, since msg_type is not filtered here. The key is bound as its decimal string, e.g. 3
     * becomes "3". An empty list comes back when nothing matches.
     */
    public List<JPushMessage> getAllMessagesListFromType(int typeKey){
        DBHelper dbHelper = DBHelper.getInstance();
        List<JPushMessage> list = new ArrayList<JPushMessage>();
        Cursor cursor = dbHelper.query("SELECT * FROM t_jpush_message WHERE type=? ORDER BY receive_time DESC", new String[]{""+typeKey});
        while(cursor.moveToNext()){
            list.add(fill(cursor));
        }
        cursor.close();

        return list;
    }

    /**
     * Lists only rows not marked locally deleted (msg_type 0), across every type, newest first.
     */
    public List<JPushMessage> getAllMessagesList(){
        DBHelper dbHelper = DBHelper.getInstance();
        List<JPushMessage> list = new ArrayList<JPushMessage>();
        Cursor cursor = dbHelper.query("SELECT * FROM t_jpush_message WHERE msg_type=0 ORDER BY receive_time DESC", null);
        while(cursor.moveToNext()){
            list.add(fill(cursor));
        }
        cursor.close();

        return list;
    }

    /**
     * Lists every row regardless of the local-delete mark, newest first.
     */
    public List<JPushMessage> getAllMessagesContainsLocalDeleteList(){
        DBHelper dbHelper = DBHelper.getInstance();
        List<JPushMessage> list = new ArrayList<JPushMessage>();
        Cursor cursor = dbHelper.query("SELECT * FROM t_jpush_message ORDER BY receive_time DESC", null);
        while(cursor.moveToNext()){
            list.add(fill(cursor));
        }
        cursor.close();

        return list;
    }

    /**
     * Chooses insert or update by whether a row with the same message_id exists: if a message with
     * id "42" is already stored it is overwritten through updateMessage, otherwise a new row is
     * added. A null message is ignored.
     */
    public void addOrUpdateMessage(JPushMessage jpushMessage){
        if(jpushMessage != null){
            if(hasThisMessage(jpushMessage.id))
                updateMessage(jpushMessage);
            else
                addNewMessage(jpushMessage);
        }
    }

    /**
     * Writes a full new row with data and url always stored as empty strings and the delete field
     * going into msg_type. No existence check is made here, so callers that want one row per
     * message_id should go through addOrUpdateMessage.
     */
    public void addNewMessage(JPushMessage jpushMessage){
        DBHelper dbHelper = DBHelper.getInstance();
        ContentValues cv = new ContentValues();
        cv.put("username", jpushMessage.username);
        cv.put("content", jpushMessage.content);
        cv.put("data", "");
        cv.put("mac", jpushMessage.macAddress);
        cv.put("msg_type", jpushMessage.delete);
        cv.put("url", "");
        cv.put("receive_time", jpushMessage.time);
        cv.put("is_read", jpushMessage.isRead);
        cv.put("message_id", jpushMessage.id);
        cv.put("direction", jpushMessage.direction);
        cv.put("result", jpushMessage.result);
        cv.put("type", jpushMessage.type);
        cv.put("need_handle", jpushMessage.needHandle);
        dbHelper.insert("t_jpush_message", cv);
    }

    /**
     * Overwrites the row matched by message_id with the message's fields except is_read and
     * message_id, which keep their stored values, so an update does not reset the read state. A
     * null or empty id is bound as an empty string and so matches only rows whose message_id is
     * empty.
     */
    public void updateMessage(JPushMessage jpushMessage){
        ContentValues cv = new ContentValues();
        cv.put("username", jpushMessage.username);
        cv.put("content", jpushMessage.content);
        cv.put("data", "");
        cv.put("mac", jpushMessage.macAddress);
        cv.put("msg_type", jpushMessage.delete);
        cv.put("url", "");
        cv.put("receive_time", jpushMessage.time);
        cv.put("direction", jpushMessage.direction);
        cv.put("result", jpushMessage.result);
        cv.put("type", jpushMessage.type);
        cv.put("need_handle", jpushMessage.needHandle);
        DBHelper.getInstance().update("t_jpush_message", cv, "message_id=?", new String[]{ !TextUtils.isEmpty(jpushMessage.id) ? jpushMessage.id : "" });
    }

    /**
     * Counts rows with the given is_read value and type: passing 0 counts unread rows and 1 counts
     * read ones. Rows marked locally deleted are counted too. Returns 0 if the cursor has no first
     * row.
     */
    public int getUnreadCount(int isRead , int type){
        int unreadCount = 0;
        Cursor cursor = DBHelper.getInstance().query("SELECT count(*) FROM t_jpush_message WHERE is_read=? AND type=?", new String[]{""+isRead , ""+type});
        if(cursor.moveToFirst()){
            unreadCount = cursor.getInt(0);
        }
        cursor.close();
        return unreadCount;
    }

    /**
     * Sets is_read to 1 on the rows whose message_id matches; a null or empty id updates nothing.
     */
    public void markRead(JPushMessage jpushMessage){
        DBHelper dbHelper = DBHelper.getInstance();

        ContentValues cv = new ContentValues();
        cv.put("is_read", 1);
        if(!(TextUtils.isEmpty(jpushMessage.id)) )
            dbHelper.update("t_jpush_message", cv, "message_id=?", new String[]{ !TextUtils.isEmpty(jpushMessage.id) ? jpushMessage.id : "" });
    }

    /**
     * Same as the message overload but takes the id directly; a null or empty id updates nothing.
     */
    public void markRead(String messageId){
        DBHelper dbHelper = DBHelper.getInstance();

        ContentValues cv = new ContentValues();
        cv.put("is_read", 1);
        if(!TextUtils.isEmpty(messageId))
            dbHelper.update("t_jpush_message", cv, "message_id=?", new String[]{ ""+messageId });
    }

    //local delete some msg
    public void markLocalDelete(String messageId){
        DBHelper dbHelper = DBHelper.getInstance();

        ContentValues cv = new ContentValues();
        // Sets the mark to 1 instead of removing the row, which hides it from getAllMessagesList
        // but keeps it in getAllMessagesContainsLocalDeleteList. A null or empty id updates
        // nothing.
        cv.put("msg_type", 1);
        if(!TextUtils.isEmpty(messageId))
            dbHelper.update("t_jpush_message", cv, "message_id=?", new String[]{ ""+messageId });
    }

    /**
     * Removes the matching rows from the table for good; a null or empty id deletes nothing.
     */
    public void deleteMessage(JPushMessage jpushMessage){
        DBHelper dbHelper = DBHelper.getInstance();

        if(!(TextUtils.isEmpty(jpushMessage.id)) )
            dbHelper.delete("t_jpush_message", "message_id=?", new String[]{ !TextUtils.isEmpty(jpushMessage.id) ? jpushMessage.id : "" });
    }

    /**
     * Returns what DBHelper.deleteItem reports for the matching rows, or 0 without touching the
     * database when the id is null or empty.
     */
    public int deleteMessage(String messageId){
        DBHelper dbHelper = DBHelper.getInstance();
        int count = 0;

        if(!(TextUtils.isEmpty(messageId)) )
            count = dbHelper.deleteItem("t_jpush_message", "message_id=?", new String[]{ TextUtils.isEmpty(messageId) ? "" : messageId });

        return count;
    }

    /**
     * Copies one cursor row into a new JPushMessage by column name, so the query must select all
     * these columns, as the SELECT * queries above do. msg_type is read back into the delete
     * field, mirroring how it is written.
     */
    private JPushMessage fill(Cursor cursor){
        JPushMessage jpushMessage = new JPushMessage();

        jpushMessage._id = cursor.getInt(cursor.getColumnIndex("_id"));
        jpushMessage.id = cursor.getString(cursor.getColumnIndex("message_id"));
        jpushMessage.username = cursor.getString(cursor.getColumnIndex("username"));
        jpushMessage.content = cursor.getString(cursor.getColumnIndex("content"));
        jpushMessage.macAddress = cursor.getString(cursor.getColumnIndex("mac"));
        jpushMessage.time = cursor.getLong(cursor.getColumnIndex("receive_time"));
        jpushMessage.isRead = cursor.getInt(cursor.getColumnIndex("is_read"));
        jpushMessage.direction = cursor.getInt(cursor.getColumnIndex("direction"));
        jpushMessage.result = cursor.getInt(cursor.getColumnIndex("result"));
        jpushMessage.type = cursor.getInt(cursor.getColumnIndex("type"));
        jpushMessage.needHandle = cursor.getInt(cursor.getColumnIndex("need_handle"));
        jpushMessage.delete = cursor.getInt(cursor.getColumnIndex("msg_type"));

        return jpushMessage;
    }

    /**
     * Reports whether at least one row has this message_id, closing the cursor on both branches. A
     * null id is looked up as an empty string.
     */
    private boolean hasThisMessage(String id){
        Cursor cursor = DBHelper.getInstance().query("SELECT * FROM t_jpush_message WHERE message_id=?", new String[]{ TextUtils.isEmpty(id) ? "" : id });
        if(cursor.moveToFirst()){
            cursor.close();
            return true;
        }else{
            cursor.close();
            return false;
        }
    }
}
