/*
 * Declares what an authentication manager offers: access tokens granted by password or by client
 * credential, checks and expiry of tokens, and registration and expiry of client credentials.
 * Token results share AccesstokenInfo, whose subclasses add the user id or client id a token
 * belongs to.
 */
package com.norrelio.adapi.manager;

import android.content.Context;

import java.util.Date;

public interface IAuthenticationManager extends IManager {

	public static class AccesstokenInfo{
		public String m_accesstoken;
		public Date m_expiretime;
		public Date m_createtime;
	}
	public static class AccesstokenInfoUser extends AccesstokenInfo{
		public String m_userid;
	}
	public static class AccesstokenInfoClient extends AccesstokenInfo{
		public String m_clientid;
	}
	public static class ClientCredential{
		public String m_client_id;
		public String m_client_secret;
	}

	/**
	 * Redeclares the init method inherited from IManager.
	 */
	@Override
	public boolean init();

	public AccesstokenInfo grantAccessTokenByPassword(Context context, String username, String password);

	public AccesstokenInfo grantAccessTokenByClientCredential(ClientCredential credential);

	public boolean verifyAccessToken(String accesstoken);

	public boolean expireAccessToken(String accesstoken);
	
	public ClientCredential registerClientCredential(String client_id);
	
	public boolean expireClientCredential(String client_id);
}
