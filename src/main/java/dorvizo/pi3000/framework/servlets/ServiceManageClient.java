/*
 * Sends one ServiceCommand to a management servlet as an HTTP form POST and returns the status and
 * UTF-8 body as a PostResponse. URL and network failures do not throw. They come back with code -1
 * and a message that names the URL.
 */
package dorvizo.pi3000.framework.servlets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class ServiceManageClient {
	public static PostResponse sendServiceCommand(ServiceCommand cmd,
			String url) {

		PostResponse response = new PostResponse();
		HttpURLConnection conn = null;
		try {
			URL destURL = new URL(url);
			conn = (HttpURLConnection) destURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Only the connect phase has a ten-second limit; no read timeout is set.
			conn.setConnectTimeout(10 * 1000);

			// The body is cmd=<URL-encoded XML>, which ServiceManageServlet reads with
			// getParameter. URL encoding leaves only ASCII, so the default-charset getBytes below
			// keeps it intact.
			String cmdStr = ServiceConstants.KEY_CMD
					+ "="
					+ URLEncoder.encode(
							new ServiceCommandSeriabler().toXml(cmd), "UTF-8");

			conn.connect();

			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(cmdStr.getBytes());
			outputStream.flush();
			outputStream.close();

			// For an HTTP error status this throws an IOException, so such replies end up with
			// code -1 rather than their real status.
			InputStream inputStream = conn.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = inputStream.read(buffer)) > 0) {
				bout.write(buffer, 0, length);
			}

			conn.disconnect();

			response.setCode(conn.getResponseCode());
			response.setResult(new String(bout.toByteArray(), "UTF-8"));
		} catch (MalformedURLException e) {
			response.setResult("目标URL格式不正确:" + url);
			response.setCode(-1);
		} catch (IOException e) {
			if (e instanceof SocketTimeoutException) {
				response.setResult("网络连接超时:" + url);
				response.setCode(-1);
			} else if (e instanceof ConnectException) {
				response.setResult("网络连接异常:" + e.getMessage() + "," + url);
				response.setCode(-1);
			} else if (e instanceof UnknownHostException) {
				response.setResult("未知主机异常:" + e.getMessage() + "," + url);
				response.setCode(-1);
			} else {
				response.setResult("网络IO异常:" + e.getMessage() + "," + url);
				response.setCode(-1);
			}
		}

		return response;

	}
}
