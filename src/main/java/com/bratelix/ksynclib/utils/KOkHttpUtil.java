/*
 * Sends every request to the sync server as a POST through one shared OkHttpClient. All three
 * public methods go through post, which builds the address from the configured base, the request
 * path and a query string. httpReq returns the reply text and lets an IOException reach the
 * caller. downFile and uploadFile catch a failed transfer and report it through the KCallback
 * instead. KSyncConfig's static url, appid and clientid are read on every call, so they must be
 * set before the first one.
 */
package com.bratelix.ksynclib.utils;

import com.bratelix.ksynclib.KCallback;
import com.bratelix.ksynclib.KSync;
import com.bratelix.ksynclib.KSyncConfig;
import com.bratelix.ksynclib.model.KMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 与同步服务器通讯: POST到KSyncConfig.url + 路径, 参数与appid、clientid放在URL查询参数中
 */
public class KOkHttpUtil {
	public static final String ksyncURL = "/ksync";
	public static final String downloadURL = "/download";
	public static final String uploadURL = "/upload";

	private static final OkHttpClient client = new OkHttpClient();

	/**
	 * The caller closes the returned response; a reply that is not 2xx is thrown as an IOException.
	 */
	private static Response post(String url, KMap params, RequestBody body) throws IOException {
		HttpUrl.Builder builder = HttpUrl.get(KSyncConfig.url + url).newBuilder();
		// Each value is turned into text with String.valueOf, so a null value is sent as the text
		// "null".
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
		}
		// addQueryParameter appends rather than replaces. A params entry named appid or clientid
		// would therefore go out as a second parameter with that name, ahead of the configured
		// one.
		builder.addQueryParameter("appid", KSyncConfig.appid);
		builder.addQueryParameter("clientid", KSyncConfig.clientid);
		Response response = client.newCall(new Request.Builder().url(builder.build()).post(body).build()).execute();
		if (!response.isSuccessful()) {
			// The response is closed here because the caller never receives it. code() is still
			// readable after close.
			response.close();
			throw new IOException("服务器返回错误:" + response.code());
		}
		return response;
	}

	/**
	 * 发送请求,返回服务器端的应答文本
	 */
	public static String httpReq(String url, KMap params, String body) throws IOException {
		// A null body is sent as an empty JSON body. The reply is read whole into a String, and
		// the try block closes the response afterwards.
		RequestBody requestBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), body == null ? "" : body);
		try (Response response = post(url, params, requestBody)) {
			return response.body().string();
		}
	}

	/**
	 * 下载文件到KSyncConfig.baseFolder/folder/file, 先写入.tmp文件, 下载完整后再改名
	 */
	public static void downFile(String url, KMap params, KCallback callback) {
		String fileName = String.valueOf(params.get("file"));
		// folder and file come from the same params that go to the server as query parameters, so
		// one pair of names picks the file on both sides.
		File file = new File(KSyncConfig.baseFolder + File.separator + params.get("folder"), fileName);
		File tmpFile = new File(file.getPath() + ".tmp");
		// The request has an empty body with no media type. Only its query says what to fetch.
		try (Response response = post(url, params, RequestBody.create(null, new byte[0]))) {
			// Folders are made only after a successful reply, so a failed request creates nothing
			// locally.
			file.getParentFile().mkdirs();
			try (BufferedSink sink = Okio.buffer(Okio.sink(tmpFile))) {
				sink.writeAll(response.body().source());
			}
			// renameTo reports failure by returning false. Throwing here sends that case to the
			// catch below, which deletes the .tmp file and reports the error.
			if (!tmpFile.renameTo(file)) {
				throw new IOException("无法保存文件" + file.getPath());
			}
			callback.notice(KSync.SYNC_INFO, "文件" + fileName + "下载完成");
		} catch (Exception ex) {
			// Runs for any failure, including a 404 from post, so no partial .tmp file is left
			// behind.
			tmpFile.delete();
			callback.notice(KSync.SYNC_ERROR, "文件" + fileName + "下载失败:" + ex.getMessage());
		}
	}

	/**
	 * 上传文件, 文件内容为请求体
	 */
	public static void uploadFile(String url, KMap params, File file, KCallback callback) {
		// The file is streamed as the request body, and the server's reply text is added to the
		// success message.
		try (Response response = post(url, params, RequestBody.create(MediaType.get("application/octet-stream"), file))) {
			callback.notice(KSync.SYNC_INFO, "文件" + file.getName() + "上传完成:" + response.body().string());
		} catch (Exception ex) {
			callback.notice(KSync.SYNC_ERROR, "文件" + file.getName() + "上传失败:" + ex.getMessage());
		}
	}
}
