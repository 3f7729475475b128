/*
 * Downloads one named image from the upload-file URL into the temp directory and reports success
 * to the handler. The message sent depends on the tag given at construction. No message is sent on
 * start, progress, finish or failure.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.os.Handler;

import com.pelralia.iotree.storage.FileStorage;

import java.io.File;

public class DownLoadImageTask implements Runnable{
	
	private static final String TAG = DownLoadImageTask.class.getSimpleName();
	private Handler handler;
	private FileStorage fs;
	private int tag;
	private String imageName;
	
	public DownLoadImageTask(String imageName, Handler handler,int tag){
		this.handler = handler;
		this.imageName = imageName;
		this.tag = tag;
		fs = new FileStorage();
	}

	@Override
	public void run() {
		// The local file keeps the same name as on the server, so a second download of the same
		// name writes to the same path.
		String path = new FileStorage().getTempDir().getAbsolutePath()+File.separator+imageName;
		String url= HttpConstants.UPLOAD_FILE_URL+imageName;
		XutilsHttp.getInstance().downFile(url, null, path, new XutilsHttp.XDownLoadCallBack() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSuccess(File file) {
				// Tag 1 sends message 4369, tag 3 sends 4370 and tag 4 sends 4374. Any other tag,
				// such as 2, downloads the file silently.
				switch (DownLoadImageTask.this.tag) {
				case 1:
					handler.sendEmptyMessage(4369);
					break;
					case 3:
						handler.sendEmptyMessage(4370);
						break;
						case 4:
							handler.sendEmptyMessage(4374);
							break;
				default:
					break;
				}
				
			}
			
			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				
			}
			
			@Override
			public void onFinished() {
				
			}
			
			@Override
			public void onFail(String message) {
				
			}
		});
	}

}
