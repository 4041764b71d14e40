/*
 * An X509TrustManager whose two check methods return for any chain and auth type without throwing,
 * so no chain is rejected, and which lists no accepted issuers.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 信任所有证书的X509证书管理器，用于https方式的远程访问（见XmlRpcClient）。
 * 不做任何证书校验。
 */
public class Pi3000TrustManager implements X509TrustManager {

	/**
	 * 不校验客户端证书。
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] p_chain, String p_authType) {
	}

	/**
	 * 不校验服务端证书。
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] p_chain, String p_authType) {
	}

	/**
	 * @return 空数组
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// A new zero-length array on each call, never null.
		return new X509Certificate[0];
	}
}
