/*
 * Shows the progress of a copy that runs on the other end of the application's socket. A
 * background thread polls it and updates the screen through a Handler. The thread sends a status
 * request, cuts the reply at the getCopyProgress marker and splits it by CRLF into name, percent
 * and a status code. It then posts numbered messages: 1 and 2 refresh the percent (2 also the
 * name), and 3 to 5 show a toast for completion, error or lack of space. The finished flag, set by
 * finish(), ends the polling loop.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.cvte.client.R;

import java.io.File;
import java.io.IOException;

public class CopyFileActivity extends Activity{

	/**
	 * Written by finish() on the UI thread and read by the polling thread as its stop condition.
	 */
	private boolean finished;
	/**
	 * Last percent parsed from the reply. Written by the polling thread, read by the handler.
	 */
	private int progress;
	private TextView progressView;
	private TextView nameView;
	private ProgressBar progressBar;
	private ContextApp app;
	private String fileName;
	private String response;
	private long totalSize;
	private boolean isFile;
	
	/**
	 * Runs on the main thread, so view changes from the polling thread go through here. progress
	 * and fileName are read when the message is handled, not when it was posted.
	 */
	public Handler handler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 进度滚动
				progressView.setText("" + progress +"%");
				progressBar.setProgress(progress);
				break;
			case 2: // 更新名称和进度
				nameView.setText(fileName);
				progressView.setText("" + progress +"%");
				progressBar.setProgress(progress);
				break;
			case 3: // 保存完成
				Toast.makeText(
						CopyFileActivity.this, 
						fileName + getString(R.string.save_file) + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upload", 
						Toast.LENGTH_SHORT
				).show();
				break;
			case 4:
				Toast.makeText(
						CopyFileActivity.this, 
						getString(R.string.save_file) + fileName + getString(R.string.error), 
						Toast.LENGTH_SHORT
				).show();
				break;
			case 5:
				Toast.makeText(
						CopyFileActivity.this,
						fileName + getString(R.string.save_file) + getString(R.string.server_space),
						Toast.LENGTH_SHORT
						).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Sends one request and does a single read of up to 1024 bytes, so the result holds only what
	 * arrived in that read. Returns null when no socket is set, and the caller treats that like
	 * any failed poll.
	 */
	private String queryCopyStatus() throws IOException {
		String result = null;
		if (app.getSocket() != null) {
			byte buffer[] = "CopyControl\r\ncopypos \r\n\r\n".getBytes();
			app.getSocket().getOutputStream().write(buffer);
			app.getSocket().getOutputStream().flush();
			byte buff[] = new byte[1024];
			int received = app.getSocket().getInputStream().read(buff);
			result = new String(buff, 0, received);
		}
		return result;
	}
	
	@Override
	public void finish() {
		// Set before the system finish so the polling thread stops at its next loop check.
		finished = true;
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		.permitAll().build());
		//非主线程IO操作关闭网络权限检查
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.copy);
		ActivityCollector.register(this);
		app = (ContextApp) getApplication();
		nameView = (TextView) this.findViewById(R.id.textview);
		progressView = (TextView) this.findViewById(R.id.textpro);
		progressBar = (ProgressBar) this.findViewById(R.id.progress);
		progressBar.setMax(100);
		File file = new File(getIntent().getStringExtra("saveFile"));
		fileName = file.getName();
		if (file.exists()) {
			nameView.setText(fileName);
		} else {
			// finish() does not return from onCreate, so the polling thread still starts. finished
			// is already true, so the thread exits after its first sleep.
			this.finish();
		}
		// A single file only updates the percent, while a folder also tracks the current entry
		// name.
		isFile = !file.isDirectory();
		new Thread(new CopyProgressTask()).start();
	}
	
	@Override
	protected void onDestroy() {
		ActivityCollector.unregister(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Only shows a notice. The key is still passed on to the default handling.
		case KeyEvent.KEYCODE_BACK:
			Toast.makeText(
					this,
					this.getString(R.string.interrupt),
					Toast.LENGTH_SHORT
					).show();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class CopyProgressTask implements Runnable {
		
		public void run() {
			try {
				// Gives the remote side a second before the first status request.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			int errorCount = 0;
			int saveSize = 0;
			int tCount = 0;
			int sdCount = 0;
			// Polls every 500 ms until finish() sets finished. Any exception, including one from a
			// null or short reply, skips to the next poll.
			while (!finished) {
				try {
					
					Thread.sleep(500);  
					response = queryCopyStatus();
					if (!response.contains("getCopyProgress")) {
						continue;
					}
					// The reply from the marker on, split by CRLF: fields[1] is the current name,
					// fields[2] the percent, fields[3] the status code.
					String str = response.substring(response.indexOf("getCopyProgress"));
					String fields[] = str.split("\r\n");
					progress = Integer.parseInt(fields[2]);
					
					if (isFile) {
						// A message is posted only when progress exceeds saveSize. Otherwise
						// saveSize takes the new value.
						if (saveSize >= progress) {
							saveSize = progress;
						} else {
							handler.sendEmptyMessage(1);
						}
					} else {
						// For a folder, the name in fields[1] replaces fileName, and message 2
						// refreshes both name and percent.
						if (fileName != fields[1]) {
							
	   						if (fileName != fields[1] && fileName != "") {
	   							fileName = fields[1];
	   							if (saveSize >= progress) {
	   								saveSize = progress;
	   							} else {
	   								handler.sendEmptyMessage(2);
	   							}
			   				}
						} else {
							if (saveSize >= progress) {
								saveSize = progress;
							} else {
								handler.sendEmptyMessage(1);
							}
						}
					}
	  				
	  				// Each status needs three polls in a row: the counter goes 0, 1, 2 and acts on
	  				// the third. For example, E, E, E posts message 4 and finishes, and any other
	  				// status in between resets the counter.
	  				if (fields[3].equals("E")) {
	  					if (errorCount >= 2) {
	  						handler.sendEmptyMessage(4);
	  						CopyFileActivity.this.finish();
	  					}
	  					errorCount++;
	  				} else {
	  					errorCount = 0;
	  				}
	  				// SD posts message 5, the space notice, on the third consecutive poll and then
	  				// finishes.
	  				if (fields[3].equals("SD")) {
						if (sdCount >= 2) {
							handler.sendEmptyMessage(5);
							CopyFileActivity.this.finish();
						}
						sdCount++;
					} else {
						sdCount = 0;
					}
					// T posts the success toast, message 3, on the third consecutive poll and then
					// finishes.
					if (fields[3].equals("T")) {
						if (tCount >= 2) {
							handler.sendEmptyMessage(3);
							CopyFileActivity.this.finish();
						}
						tCount++;
					} else {
						tCount = 0;
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
