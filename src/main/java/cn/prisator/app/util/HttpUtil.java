/*
 * Sends requests to the app server in two ways. getResponse blocks the caller and returns the body
 * in a map. queryStringForPost runs a prepared POST on a new thread and hands the body to a
 * callback on the main thread. Both go through execute, which builds a fresh client per request
 * routed by the default ProxySelector, and both turn any failure into an empty body after logging
 * it.
 */
package cn.prisator.app.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 访问应用服务器的HTTP工具，代理按JVM/系统的代理设置
 */
public class HttpUtil {

	public interface ResultCallback {
		/**
		 * Receives the response body, or "" when the request threw.
		 */
		void resultLoaded(String result);
	}

	/**
	 * 发送请求，返回的Map中"body"为响应内容，请求失败时为""
	 */
	public static Map<String, Object> getResponse(String method, String url, Map params) {
		Map<String, Object> response = new HashMap<String, Object>();
		try {
			HttpUriRequest request;
			// Any other method, null included, sends a GET and ignores params.
			if ("POST".equalsIgnoreCase(method)) {
				HttpPost post = getHttpPost(url);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				if (params != null) {
					for (Object key : params.keySet()) {
						Object value = params.get(key);
						// Keys and values are turned into strings; a null value is sent as an
						// empty field.
						pairs.add(new BasicNameValuePair(String.valueOf(key), value == null ? "" : String.valueOf(value)));
					}
				}
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				request = post;
			} else {
				request = new HttpGet(url);
			}
			// HTTP error statuses do not throw, so their body is returned like any other.
			response.put("body", execute(request));
		} catch (Exception e) {
			Log.d("HttpUtil", "request failed: " + url, e);
			response.put("body", "");
		}
		return response;
	}

	public static HttpPost getHttpPost(String url) {
		return new HttpPost(url);
	}

	/**
	 * 在后台线程发送请求，结果在主线程交给callback
	 */
	public static void queryStringForPost(final HttpPost request, final ResultCallback callback) {
		// Bound to the main looper here, so this method may be called from any thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String body;
				try {
					body = execute(request);
				} catch (Exception e) {
					Log.d("HttpUtil", "request failed: " + request.getURI(), e);
					body = "";
				}
				final String result = body;
				handler.post(new Runnable() {
					public void run() {
						// Runs even for an empty result, so callback must not be null.
						callback.resultLoaded(result);
					}
				});
			}
		}.start();
	}

	private static String execute(HttpUriRequest request) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
				client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		try {
			HttpResponse response = client.execute(request);
			// The entity is read in full before finally shuts the connection manager down.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
