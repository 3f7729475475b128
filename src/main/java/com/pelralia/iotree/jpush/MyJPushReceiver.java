/*
 * Handles JPush broadcasts by their action. A custom message rings the default notification sound,
 * is parsed from its JSON extra into a JPushMessage, is saved through JPushMessageDao, and is
 * shown as a system notification that opens MessageReciverActivity. A pushed notification is
 * parsed and saved the same way, but without the sound and without a notification of its own.
 * Opening a notification starts that activity directly. After each save, an in-process
 * "update_message" local broadcast is sent. The static context stored at the start of onReceive is
 * what the ringtone lookup reads, so it must be set before playVoice runs.
 */
package com.pelralia.iotree.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.pelralia.iotree.R;
import com.pelralia.iotree.activity.MessageReciverActivity;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.db.JPushMessageDao;
import com.pelralia.iotree.domain.JPushMessage;

import org.json.JSONObject;

/**
 * 
 * 自定义极光推送的消息接收类
 * 
 */
public class MyJPushReceiver extends BroadcastReceiver{
	
	private static final String TAG = "MyJPushReceiver";
	/**
	 * Static, so every receiver instance shares it; it holds the context of the latest onReceive
	 * call, and getSystemDefultRingtoneUri reads it.
	 */
	private static Context context;
	/**
	 * Holds the player built by the latest playVoice call, or null when MediaPlayer.create could
	 * not build one.
	 */
	private MediaPlayer mMediaPlayer;
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Must run before playVoice, because the ringtone lookup reads this static field.
		this.context = context;
		
		if(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())){
			try {
				// Runs before the JSON is parsed, so the sound plays even when the extra is
				// malformed and the catch below skips the rest of this branch.
				playVoice(); //手机响铃
				
				//返回的json串
				String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
				// These defaults survive only when the extra is empty. Once a JSON object is
				// parsed, optString gives "" and optInt or optLong give 0 for a missing key, so
				// {"type":2} yields id "", type 2, direction 0 and needHandle 0.
				String id = null;
				String content = null;
				String username = null;
				String macAddress = null;
				int type = -1;
				long time = 0;
				int direction = -1;
				int result = -1;
				int needHandle = -1;
				if(!TextUtils.isEmpty(extra)){
					JSONObject json = new JSONObject(extra);
					id = json.optString("id");
					content = json.optString("content");
					type = json.optInt("type");
					time = json.optLong("time");
					direction = json.optInt("direction");
					result = json.optInt("result");
					username = json.optString("username");
					macAddress = json.optString("macAddress"); 
					needHandle = json.optInt("needHandle");
				}
				
				//得到收到的消息
				JPushMessage message = new JPushMessage();
                message.id = id;
                message.content = content;//消息内容
                message.type = type;
                message.time = time;
                message.direction = direction;
                message.result = result;
                message.username = username;
                message.macAddress = macAddress;
                //是否需要手动处理
                message.needHandle = needHandle;
				
        		message.delete = 0;   //该字段用于 消息界面，用户删除已经处理过的或者未处理的消息 执行逻辑删除
				
				//保存到数据库
				JPushMessageDao jpushMessageDao = new JPushMessageDao();
				// Saved before the local broadcast at the end of this branch, so a listener that
				// reacts to "update_message" can already read this message.
				jpushMessageDao.addOrUpdateMessage(message);
				
				//通知栏提示
				Intent intentMessageReciverActivity = new Intent();
				intentMessageReciverActivity.setClass(context, MessageReciverActivity.class); 
				intentMessageReciverActivity.putExtra("pushTag", true);
				// An absent or empty JPush message id is passed as "", so the activity always gets
				// a non-null msgId extra.
				intentMessageReciverActivity.putExtra("msgId", !TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_MSG_ID))?bundle.getString(JPushInterface.EXTRA_MSG_ID):"");
				intentMessageReciverActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				long when = System.currentTimeMillis();
				// The request code is the current time cut to int, so each notification usually
				// gets a new PendingIntent. With flags 0 and an equal request code, Android would
				// return the earlier PendingIntent still carrying its old msgId extra.
				PendingIntent pd = PendingIntent.getActivity(context, (int)when, intentMessageReciverActivity, 0);
					// The title is the JSON content and the text is JPush's message body; each
					// falls back to "" when empty.
					Notification.Builder builder = new Notification.Builder(PuremateApplication.getInstance())
					.setSmallIcon(R.drawable.app_icon).setContentTitle(TextUtils.isEmpty(content)?"":content)
					.setContentText(!TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_MESSAGE))?bundle.getString(JPushInterface.EXTRA_MESSAGE):"")
					.setWhen(when).setContentIntent(pd);
					Notification notification = builder.build();
					// Assigned after build, so it replaces any defaults the builder set and leaves
					// only the default sound on.
					notification.defaults = Notification.DEFAULT_SOUND;
					// OR-ed in to keep the flags build set; the notification is removed once the
					// user taps it.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The id is fixed at 0, so each new custom message replaces the previous
					// notification instead of stacking.
					nm.notify(0, notification);
				    
				sendBroadcast(context); //发送广播
			} catch (Exception e) {
				// A failure in parsing, saving or notifying is logged here and does not propagate
				// out of onReceive; nothing after the failing step runs.
				Log.e(TAG, "custom message not handled", e);
			}
			
		}else if(JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())){  //接收到推送下来的通知
			
			// Same parsing and saving as the custom-message branch, but without playVoice and
			// without building a notification.
			try{
				//返回的json串
				String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
				String id = null;
				String content = null;
				String username = null;
				String macAddress = null;
				int type = -1;
				long time = 0;
				int direction = -1;
				int result = -1;
				int needHandle = -1;
				if(!TextUtils.isEmpty(extra)){
					JSONObject json = new JSONObject(extra);
					id = json.optString("id");
					content = json.optString("content");
					type = json.optInt("type");
					time = json.optLong("time");
					direction = json.optInt("direction");
					result = json.optInt("result");
					username = json.optString("username");
					macAddress = json.optString("macAddress"); 
					needHandle = json.optInt("needHandle");
				}
				
				//得到收到的消息
				JPushMessage message = new JPushMessage();
                message.id = id;
                message.content = content;//消息内容
                message.type = type;
                message.time = time;
                message.direction = direction;
                message.result = result;
                message.username = username;
                message.macAddress = macAddress;
                //是否需要手动处理
                message.needHandle = needHandle;
				
        		message.delete = 0;   //该字段用于 消息界面，用户删除已经处理过的或者未处理的消息 执行逻辑删除
				
				//保存到数据库
				JPushMessageDao jpushMessageDao = new JPushMessageDao();
				jpushMessageDao.addOrUpdateMessage(message);
				
				//发送广播
				sendBroadcast(context);  //发送广播
			}catch(Exception e){
				Log.e(TAG, "notification not handled", e);
			}
			
		}else if(JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())){
			
			//打开自定义的Activity
			Intent i = new Intent();
			i.setClass(context, MessageReciverActivity.class);
			i.putExtra("pushTag", true);
			i.putExtra("msgId", !TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_MSG_ID))?bundle.getString(JPushInterface.EXTRA_MSG_ID):"");
			// Needed because a receiver's context is not an Activity, and starting an activity
			// from such a context requires a new task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			
		}else if(JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())){
			
		}else if(JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())){
			
		}else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())){
			
		}
		
	}
	
	/**
     * 播放通知提醒声音
     */
    private void playVoice() {
        try {
        	// create returns a prepared player, or null when the URI cannot be played. If it is
        	// null, isPlaying throws, the catch swallows it, and the null check below skips start.
        	mMediaPlayer = MediaPlayer.create(PuremateApplication.getInstance(), getSystemDefultRingtoneUri());
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			// create() returns a prepared player; it is released once the sound has played.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
        } catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        //没有可用的提示音时不播放
        if (mMediaPlayer != null) {
        	mMediaPlayer.start();
        }
    }
    
    /**
     * 获得系统默认通知提示音
     * 
     * @return Uri
     */
    private Uri getSystemDefultRingtoneUri() {
		// Reads the static context field, so it only works after onReceive has stored a context.
		return RingtoneManager.getActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_NOTIFICATION);
	}
	
	/**
     * 发送广播
     * @param context
     */
    private void sendBroadcast(Context context){
		// LocalBroadcastManager delivers only to receivers registered in this process for
		// "update_message". The intent carries no extras, so listeners learn only that something
		// changed.
		Intent intentUpdate = new Intent();
		//使用自定义的Action
		intentUpdate.setAction("update_message"); 
		LocalBroadcastManager.getInstance(context).sendBroadcast(intentUpdate);
	}

}
