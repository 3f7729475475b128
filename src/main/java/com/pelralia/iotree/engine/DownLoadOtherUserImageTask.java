/*
 * Downloads an image from a caller-supplied URL into the temp directory under a newly generated
 * name. On success it records that name in preferences and passes it to the handler. On failure it
 * sends a bare error code. The name is only generated when run executes, so it is unknown until
 * the success message arrives.
 */
package com.pelralia.iotree.engine;

import android.content.Context;
import android.os.Handler;

import com.pelralia.iotree.storage.FileStorage;
import com.pelralia.iotree.storage.PreferenceStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DownLoadOtherUserImageTask implements Runnable{
	
	private static final String TAG = DownLoadOtherUserImageTask.class.getSimpleName();
	private Context context;
	private Handler handler;
	private FileStorage fs;
	private PreferenceStorage ps;
	private String url;
	private String imageName;
	
	public DownLoadOtherUserImageTask(Context context,String url,Handler handler){
		this.context = context;
		this.handler = handler;
		this.url = url;
		fs = new FileStorage();
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		// The name is a random UUID, an underscore, the current day as yyyy-MM-dd in the default
		// locale, and ".jpg". The UUID keeps repeated downloads on the same day from colliding.
		imageName = UUID.randomUUID()+"_"+ new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date())+".jpg";
		String path = new FileStorage().getTempDir().getAbsolutePath()+File.separator+imageName;
		XutilsHttp.getInstance().downFile(url, null, path, new XutilsHttp.XDownLoadCallBack() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSuccess(File file) {
				// The name is saved before the handler is told, so a receiver of message 4386 can
				// already read it back from preferences. The message obj carries the same name.
				ps.setUserImageName(imageName);
				handler.sendMessage(handler.obtainMessage(4386, imageName));
			}
			
			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				
			}
			
			@Override
			public void onFinished() {
				
			}
			
			@Override
			public void onFail(String message) {
				// Failure sends only the code 4385, with no error text.
				handler.sendEmptyMessage(4385);
			}
		});
		
	}

}
