/*
 * Runs a shell command, such as ping, on a new thread and sends its output to a Handler, so ping
 * returns at once. While KSyncConfig.isDebug is set, each line of standard output is sent as a
 * SYNC_INFO message. An IOException is sent as a SYNC_ERROR message whose text holds the exception
 * message.
 */
package com.bratelix.ksynclib.utils;

import android.os.Handler;

import com.bratelix.ksynclib.KSync;
import com.bratelix.ksynclib.KSyncConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * ping测试类
 */
public class KNetUtil {

	public static void ping(final String cmdLine, final Handler handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Process p = Runtime.getRuntime().exec(cmdLine);
					BufferedReader bufferedreader = new BufferedReader(
							new InputStreamReader(p.getInputStream()), 8192);
					while (true) {
						// A null line means the process has closed its standard output, which ends
						// the loop; only standard output is read.
						String line = bufferedreader.readLine();
						if (line == null) {
							break;
						}
						if (KSyncConfig.isDebug) {
							handler.sendMessage(handler.obtainMessage(KSync.SYNC_INFO, line));
						}
					}
					bufferedreader.close();
					// The process is destroyed only after all of its output has been read.
					p.destroy();
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
					handler.sendMessage(handler
							.obtainMessage(KSync.SYNC_ERROR, "命令失败,错误原因:"
									+ ioexception.getMessage()));
				}
			}
		}).start();
	}
}
