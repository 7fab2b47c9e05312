/*
 * Sync screen with two tappable labels, download and upload, showing the configured URL and app id
 * from KSyncConfig, which cannot be edited here. Each tap starts a new thread that runs the data
 * step and, if the matching static flag is set, then the file step on the same thread, so files
 * always follow data. Progress from KSync arrives through KHandler, which replaces the progress
 * label with the latest message.
 */
package com.bratelix.ksynclib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bratelix.ksynclib.KSync;
import com.bratelix.ksynclib.KSyncConfig;
import com.bratelix.ksynclib.R;

public class KSyncXJActivity extends Activity implements View.OnClickListener {
	/**
	 * Static switches set by the caller before tapping; false by default, meaning only the data
	 * step runs.
	 */
	public static  boolean isDownFile =false;
	public static  boolean isUploadFile =false;
	/**
	 * Empty or null means the no-argument downFile or uploadFile overload is used; otherwise the
	 * folder is passed.
	 */
	public static  String downFolder ="";
	public static String uploadFolder ="";

	TextView tvIP = null;
	TextView tvUpload = null;
	TextView tvDownload = null;
	TextView tvProgress = null;
	TextView tvTitle= null;
	KHandler handler = new KHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knetwork_sync_activity);
		
		tvDownload = findViewById(R.id.tv_download);
		tvUpload =findViewById(R.id.tv_upload);
		tvIP = findViewById(R.id.tv_iphost);
		tvProgress =findViewById(R.id.tv_progressBar_text);
		tvTitle=findViewById(R.id.tv_title);
		tvDownload.setOnClickListener(this);
		tvUpload.setOnClickListener(this);
		tvIP.setText("同步地址:"+KSyncConfig.url);
		tvTitle.setText("数据同步("+KSyncConfig.appid+")");
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tv_download){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs first and blocks this thread, so downFile starts only after the data
					// download returns.
					KSync.getInstance(handler).download();
					if(isDownFile){
						if(TextUtils.isEmpty(downFolder))
							KSync.getInstance(handler).downFile();
						else KSync.getInstance(handler).downFile(downFolder);
					}
				}
			}).start();
		}else if(v.getId() == R.id.tv_upload){
			new Thread(new Runnable() {
				@Override
				public void run() {
					KSync.getInstance(handler).uploadData();
					if(isUploadFile){
						if(TextUtils.isEmpty(uploadFolder))
							KSync.getInstance(handler).uploadFile();
						else KSync.getInstance(handler).uploadFile(uploadFolder);
					}
				}
			}).start();
		}
	}

	public class KHandler extends Handler{
		public void handleMessage(Message msg) {
			// String.valueOf turns a null obj into the text "null" instead of throwing; each
			// message overwrites the previous one.
			tvProgress.setText(String.valueOf(msg.obj));
		}
	};

}
