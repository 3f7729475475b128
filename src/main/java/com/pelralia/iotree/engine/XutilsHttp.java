/*
 * Singleton wrapper that turns a URL and a string map into xUtils RequestParams, and adapts xUtils
 * callbacks to the app's two callback interfaces. get and downFile put the map in the query
 * string, while post and upLoadFile put it in the body through bodyParams. downFile also runs on a
 * one-thread executor, and copies the result to savePath when xUtils returned a different file.
 * Failures reach onFail with the exception's message, which may be null.
 */
package com.pelralia.iotree.engine;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client over xUtils. Requests run in the background and the callbacks come on the
 * main thread. A null parameter value is sent as an empty string.
 */
public class XutilsHttp {

	private static XutilsHttp instance;

	/** Downloads run one at a time: xUtils names each download's lock after a hash of its save path, which two paths can share. */
	private static final Executor DOWNLOADS = Executors.newSingleThreadExecutor();

	public static synchronized XutilsHttp getInstance() {
		if (instance == null) {
			instance = new XutilsHttp();
		}
		return instance;
	}

	private XutilsHttp() {
	}

	public interface XCallBack {
		void onResponse(String result);

		void onFail(String error);
	}

	public interface XDownLoadCallBack {
		void onStart();

		void onLoading(long total, long current, boolean isDownloading);

		void onSuccess(File result);

		void onFail(String errorMessage);

		void onFinished();
	}

	/** Parameters go in the query string. */
	public void get(String url, Map<String, String> params, XCallBack callBack) {
		RequestParams requestParams = new RequestParams(url);
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				requestParams.addQueryStringParameter(entry.getKey(), valueOf(entry.getValue()));
			}
		}
		// Nothing is returned, so the request cannot be cancelled from here. A cancellation would
		// tell the callback nothing.
		x.http().get(requestParams, new StringCallback(callBack));
	}

	/** Parameters go in a form-encoded body. */
	public void post(String url, Map<String, String> params, XCallBack callBack) {
		x.http().post(bodyParams(url, params), new StringCallback(callBack));
	}

	/** Multipart body with the parameters and the files under their keys. */
	public void upLoadFile(String url, Map<String, String> params, Map<String, File> files,
			XCallBack callBack) {
		RequestParams requestParams = bodyParams(url, params);
		// Multipart is set even when no files are given, so the parameters then go as form-data
		// parts.
		requestParams.setMultipart(true);
		if (files != null) {
			for (Map.Entry<String, File> entry : files.entrySet()) {
				requestParams.addBodyParameter(entry.getKey(), entry.getValue());
			}
		}
		x.http().post(requestParams, new StringCallback(callBack));
	}

	/** GET, saving the body at savePath. */
	public void downFile(String url, Map<String, String> params, final String savePath,
			final XDownLoadCallBack callBack) {
		RequestParams requestParams = new RequestParams(url);
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				requestParams.addQueryStringParameter(entry.getKey(), valueOf(entry.getValue()));
			}
		}
		requestParams.setSaveFilePath(savePath);
		// Set on this request only, so only downloads queue on the single thread; get and post
		// keep xUtils' own executor.
		requestParams.setExecutor(DOWNLOADS);
		x.http().get(requestParams, new Callback.ProgressCallback<File>() {
			@Override
			public void onWaiting() {
			}

			@Override
			public void onStarted() {
				callBack.onStart();
			}

			@Override
			public void onLoading(long total, long current, boolean isDownloading) {
				callBack.onLoading(total, current, isDownloading);
			}

			@Override
			public void onSuccess(File result) {
				// A local (file:) address comes back as that file itself, not saved at savePath.
				File saved = new File(savePath);
				// Absolute paths are compared, so a relative savePath that names the same file
				// still matches and the file is not copied onto itself.
				if (!saved.getAbsolutePath().equals(result.getAbsolutePath())) {
					try {
						copy(result, saved);
					} catch (IOException e) {
						// A failed copy ends with onFail, and xUtils then calls onFinished.
						// onSuccess is not called, and a partly written file may remain at
						// savePath.
						callBack.onFail(e.getMessage());
						return;
					}
				}
				callBack.onSuccess(saved);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// isOnCallback marks an exception thrown by the app's own callback code, such as
				// onSuccess, so it is not reported as a failed download.
				if (!isOnCallback) {
					callBack.onFail(ex.getMessage());
				}
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
				callBack.onFinished();
			}
		});
	}

	private RequestParams bodyParams(String url, Map<String, String> params) {
		RequestParams requestParams = new RequestParams(url);
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				requestParams.addBodyParameter(entry.getKey(), valueOf(entry.getValue()));
			}
		}
		return requestParams;
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// The loop ends when read returns -1 at end of file. FileInputStream does not
				// return 0 for a non-empty buffer.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The streams close in reverse order of opening, even when a read or write throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static String valueOf(String value) {
		// Keeps null out of xUtils while still sending the key: a map of a to null is sent as a
		// with an empty value.
		return value == null ? "" : value;
	}

	/** An error thrown by the app's own onResponse is not reported as a failed request. */
	private static class StringCallback implements Callback.CommonCallback<String> {

		private XCallBack callBack;

		StringCallback(XCallBack callBack) {
			this.callBack = callBack;
		}

		@Override
		public void onSuccess(String result) {
			callBack.onResponse(result);
		}

		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
			if (!isOnCallback) {
				callBack.onFail(ex.getMessage());
			}
		}

		@Override
		public void onCancelled(CancelledException cex) {
		}

		@Override
		public void onFinished() {
		}
	}
}
