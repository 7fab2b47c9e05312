/*
 * Debug screen that lets the user edit the sync URL and app id, then runs one of four KSync
 * operations (data download, data upload, file download, file upload) on a new background thread.
 * Each click first copies the edited text into the static KSyncConfig fields, so the operation
 * uses what is on screen. Progress messages come back through KHandler, which appends each message
 * object to the text view and scrolls to the bottom. Only the most recently started thread is
 * remembered, and that one is interrupted when the activity is destroyed.
 */
package com.bratelix.ksynclib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratelix.ksynclib.KSync;
import com.bratelix.ksynclib.KSyncConfig;
import com.bratelix.ksynclib.R;

public class KSyncDebugActivity extends Activity implements View.OnClickListener {
	/**
	 * Static so callers can set it before a click; when empty (or null) the no-argument downFile
	 * is used, otherwise this folder is passed.
	 */
	public static  String downFolder ="";
	/**
	 * Same rule as downFolder, for the uploadFile overloads.
	 */
	public static String uploadFolder ="";
	TextView textView =null;
	EditText editUrl =null;
	EditText editApp;

	ScrollView scrollView =null;

	/**
	 * Created as a field when the activity is constructed, so it binds to that thread's looper; it
	 * is handed to every KSync.getInstance call and receives its progress messages.
	 */
	Handler handler = new KHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ksync_activity);
		textView =findViewById(R.id.textView);
		scrollView = findViewById(R.id.scView);
		
		editUrl =findViewById(R.id.txtUrl);
		editUrl.setText(KSyncConfig.url);
		
		editApp =findViewById(R.id.txtApp);
		editApp.setText(KSyncConfig.appid);
		
		findViewById(R.id.btnDown).setOnClickListener(this);
		findViewById(R.id.btnUpload).setOnClickListener(this);
		findViewById(R.id.btnDownFile).setOnClickListener(this);
		findViewById(R.id.btnUploadFile).setOnClickListener(this);
		
		// Only logs a notice asking for the SQLiteDatabase to be set; the screen still opens and
		// the buttons still start operations.
		if(KSyncConfig.database==null) Log.i(KSyncConfig.TAG,"请设置SQLiteDatabase");
	}

	/**
	 * Each click overwrites this, so earlier threads are no longer referenced and onDestroy cannot
	 * interrupt them.
	 */
	Thread currentThread =null;
	public void onClick(View view) {
		// Written on every click, before the thread starts, so the background operation reads the
		// edited URL and app id from the global config.
		KSyncConfig.url =editUrl.getText().toString();
		KSyncConfig.appid =editApp.getText().toString();
		if(view.getId() == R.id.btnDown){
			currentThread =new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						KSync.getInstance(handler).download();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			currentThread.start();
		}else if(view.getId()  == R.id.btnDownFile){
			currentThread =new Thread(new Runnable() {
				@Override
				public void run() {
					// TextUtils.isEmpty is true for both null and "", so either value selects the
					// overload without a folder.
					if(TextUtils.isEmpty(downFolder))
						KSync.getInstance(handler).downFile();
					else KSync.getInstance(handler).downFile(downFolder);
				}
			});
			currentThread.start();
		}else if(view.getId() == R.id.btnUpload){
			currentThread =new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						KSync.getInstance(handler).uploadData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			currentThread.start();
		}else if(view.getId() == R.id.btnUploadFile){
			currentThread =new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if(TextUtils.isEmpty(uploadFolder))
							KSync.getInstance(handler).uploadFile();
						else KSync.getInstance(handler).uploadFile(uploadFolder);
					}catch (Exception e){e.printStackTrace();
					}
				}
			});
			currentThread.start();
		}


	}
	
	public class KHandler extends Handler{
		public void handleMessage(Message msg) {
			Log.d("KHandler", "handleMessage。。。。。。"+msg.obj);
			// Appends rather than replaces, so the view keeps the full log of the session; "\r\n"
			// separates entries.
			textView.setText(textView.getText() +"\r\n"+msg.obj);
			// Scroll target is text height minus viewport height; e.g. text 900 px in a 600 px
			// view gives offset 300, which brings the last line into view.
			int offset=textView.getMeasuredHeight() - scrollView.getMeasuredHeight();  
			// When the text is shorter than the viewport the difference is negative, so it is
			// clamped to 0 to stay at the top.
			if(offset<0) offset=0; 
			scrollView.scrollTo(0, offset);
		}
	};

	@Override
	protected void onDestroy() {
		// Null until the first click; only the last started thread gets the interrupt.
		if(currentThread!=null){
			currentThread.interrupt();
		}
		super.onDestroy();
	}
}
