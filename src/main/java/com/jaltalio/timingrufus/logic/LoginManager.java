/*
 * Keeps the login state in one lazily created instance. Registration, token binding and unbinding
 * go straight to ConnectorDispatcher. validate and notifyLogin store the user id and provider type
 * as properties through PropertyManager, and cache the profile in memory, but only when the
 * response is OK. notifyLogout deletes those properties and drops the cache. The current-user
 * getters read the properties, not the cached profile.
 */
package com.jaltalio.timingrufus.logic;

import com.jaltalio.timingrufus.common.Constants;
import com.jaltalio.timingrufus.common.Log;
import com.jaltalio.timingrufus.connector.ConnectorDispatcher;
import com.jaltalio.timingrufus.model.LoginProviderEnum;
import com.jaltalio.timingrufus.model.ProfileInfo;
import com.jaltalio.timingrufus.model.Property;
import com.jaltalio.timingrufus.model.User;

public class LoginManager {
	
	/**
	 * Tag passed to Log.d for this class's debug lines.
	 */
	private final static Class<?> TAG = LoginManager.class;
	/**
	 * Last successful login profile; null before any login in this process and after logout.
	 */
	private ProfileInfo profileInfo;
	private static LoginManager instance;
	
	private LoginManager() {
		
	}
	
	/**
	 * Created on the first call and then reused by every caller.
	 */
	public static LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}
	
	public ProfileInfo register(String email, String password) {
		return ConnectorDispatcher.registerUser(email, password);
	}
	
	public ProfileInfo bindToken(String token) {
		return ConnectorDispatcher.bindToken(token);
	}
	
	public boolean unbind(String uuid, String password) {
		return ConnectorDispatcher.unbind(uuid, password);
	}

	public ProfileInfo validate(String email, String password) {
		
		ProfileInfo res = ConnectorDispatcher.validateUser(email, password);
		// A failed response leaves the stored user and the cached profile unchanged.
		if (res.isOK()) {
			PropertyManager.save(Constants.PROPERTY_CURRENT_USER_ID, email);
			// Password logins always record this one fixed provider type.
			PropertyManager.save(Constants.PROPERTY_CURRENT_USER_TYPE, LoginProviderEnum.MACSHA.toString());
			this.profileInfo = res;
		}
		return res;
	}
	
	public ProfileInfo notifyLogin(LoginProviderEnum loginType, User user) {
		ProfileInfo res = ConnectorDispatcher.notifyUserLogin(user, loginType);
		// The user's email becomes the stored id, and the provider is stored as text so
		// getCurrentUserType can parse it back.
		if (res.isOK()) {
			PropertyManager.save(Constants.PROPERTY_CURRENT_USER_ID, user.getEmail());
			PropertyManager.save(Constants.PROPERTY_CURRENT_USER_TYPE, loginType.toString());
			this.profileInfo = res;
		}
		return res;
	}

	public ProfileInfo notifyLogout() {
			// PropertyManager.delete reports success for absent keys, so logging out works even
			// when nobody is logged in.
			PropertyManager.delete(Constants.PROPERTY_CURRENT_USER_TYPE);
			PropertyManager.delete(Constants.PROPERTY_CURRENT_USER_ID);
			PropertyManager.delete(Constants.PROPERTY_CURRENT_USER_PASSWORD);
			
			this.profileInfo = null;
			return profileInfo;

	}
	
	public ProfileInfo getUserProfile() {
		return profileInfo;
	}
	
	public String getCurrentUserId() {
		String res = null;
		Property property = PropertyManager.getProperty(Constants.PROPERTY_CURRENT_USER_ID);
		if (property != null) {
			Log.d(TAG, "Current user " + property);
			res = property.getValue();
		}
		return res;
	}

	public LoginProviderEnum getCurrentUserType() {
		LoginProviderEnum res = null;
		Property property = PropertyManager.getProperty(Constants.PROPERTY_CURRENT_USER_TYPE);
		if (property != null) {
			Log.d(TAG, "Current user " + property);
			// The stored text must match an enum constant name, or valueOf throws
			// IllegalArgumentException.
			res = LoginProviderEnum.valueOf(property.getValue());
		}
		return res;
	}	
}
