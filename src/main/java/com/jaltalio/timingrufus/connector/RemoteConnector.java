/*
 * Talks to a remote timing server over HTTP, sending JSON bodies or URL-encoded query strings and
 * reading JSON replies. Each public method builds its request with a Jackson JsonGenerator writing
 * into an in-memory stream, or with a list of name/value pairs. It passes the request through
 * invokePost, invokePut or invokeGet to invokeWs, which runs the call and wraps status, reason
 * phrase and body, or an error, in a RemoteResponse. Callers check the status and isOK before
 * parsing the body with org.json. They map event types between the strings "EVENT"/"QUICK" and the
 * numbers 10/11, and times between ISO 8601 strings and millisecond timestamps. Every method that
 * calls the server catches its own exceptions and reports them as an error code, a false result or
 * a null list.
 */
package com.jaltalio.timingrufus.connector;

import android.os.Build;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.jaltalio.timingrufus.common.Constants;
import com.jaltalio.timingrufus.common.JSONUtils;
import com.jaltalio.timingrufus.common.Log;
import com.jaltalio.timingrufus.common.Utils;
import com.jaltalio.timingrufus.logic.PropertyManager;
import com.jaltalio.timingrufus.model.Checkpoint;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.LoginProviderEnum;
import com.jaltalio.timingrufus.model.ProfileInfo;
import com.jaltalio.timingrufus.model.RemoteResponse;
import com.jaltalio.timingrufus.model.TimeEvent;
import com.jaltalio.timingrufus.model.User;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConnector {
	
	/**
	 * Passed to Log as the source of every message written by this class.
	 */
	private static final Class<?> TAG = RemoteConnector.class;
	
	private static RemoteConnector instance = null;
	
	/**
	 * The connector has no fields of its own, so the single instance created on the first call
	 * serves every caller.
	 */
	public static RemoteConnector getInstance() {
		if (instance == null) {
			instance = new RemoteConnector();
		}
		return instance;
	}	
	
	/**
	 * Invoke rest PUT api
	 * 
	 * @param path
	 * @param sRequest
	 * @return
	 */
	private RemoteResponse invokePut(String path, String sRequest) {		
		return invokeWs(path, "PUT", sRequest);
	}
		
	/**
	 * Invoke rest GET api
	 * 
	 * @param path
	 * @param parameters
	 * @return
	 */
	private RemoteResponse invokeGet(String path, String parameters) {		
		// For GET the second argument is appended to the URL as is, so callers pass a path ending
		// in "?" and an already encoded query string.
		return invokeWs(path, "GET", parameters);
	}	
	
	/**
	 * Invoke rest POST api
	 * @param path
	 * @param sRequest
	 * @return
	 */
	private RemoteResponse invokePost(String path, String sRequest) {		
		return invokeWs(path, "POST", sRequest);		
	}	
	
	/**
	 * Invoke rest api
	 * @param path
	 * @param requestType
	 * @param sRequest
	 * @return
	 */
	private RemoteResponse invokeWs(String path, String requestType, String sRequest) {
		
		// The same Constants.SERVER_TIMEOUT limits both connecting and waiting for data, so a call
		// can block for up to about twice that value.
		final HttpParams httpParameters = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.SERVER_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Constants.SERVER_TIMEOUT);
		
		// invokeWs itself sets only two error codes: 1 for any exception and 2 for an unknown
		// method name. A completed call fills in only the status, reason phrase and body.
		RemoteResponse res = new RemoteResponse();
				
		try {

			// A new client is built on every call, so no connection or cookie state carries over
			// between requests.
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpRequestBase request;

			final String cloudUri = Constants.SERVER_URL + path;
			// the message body may carry credentials, so it is not logged
			Log.d(TAG, "Invoking " + requestType + ", cloudUri=" + cloudUri);

			// The method name is matched exactly and case-sensitively, so "post" falls through to
			// the error branch.
			if (requestType.equals("POST")) {
				request = new HttpPost();
				// set the message to be sent...
				HttpEntity entity = new StringEntity(sRequest, "UTF-8");
				((HttpPost) request).setEntity(entity); 
				request.setURI(new URI(cloudUri));
				request.setHeader("Content-Type", "application/json");
			} else if (requestType.equals("PUT")){
				request = new HttpPut();
				// set the message to be sent...
				HttpEntity entity = new StringEntity(sRequest, "UTF-8");
				((HttpPut) request).setEntity(entity); 		
				request.setURI(new URI(cloudUri));
				request.setHeader("Content-Type", "application/json");								
			} else if (requestType.equals("DELETE")){
				request = new HttpDelete();
				// For DELETE and GET the third argument becomes part of the URI rather than a
				// body. A URI with illegal characters throws URISyntaxException, which the catch
				// below turns into error code 1.
				request.setURI(new URI(cloudUri + sRequest));
				request.setHeader("Content-Type", "application/json");
			} else if (requestType.equals("GET")){
				request = new HttpGet();
				request.setURI(new URI(cloudUri + sRequest));
				request.setHeader("Content-Type", "application/json");				
			} else {
				// Returned before any network activity, so no status or body is set.
				res.setErrCode(2);
				res.setErrMessage("Invalid Http Request method: " + requestType);
				return res;
			}
				      
			// Statuses such as 404 or 500 do not throw here; they are recorded below and left for
			// the caller to judge.
			HttpResponse response = httpClient.execute(request);
									
			int statusCode = response.getStatusLine().getStatusCode();

			// print the response code
			Log.d(TAG, "Response code: " + statusCode);
			Log.d(TAG, "Reason phrase: " + response.getStatusLine().getReasonPhrase());	
			
			res.setResponseCode(statusCode);
			res.setReasonPhrase(response.getStatusLine().getReasonPhrase());
			
			// The body is read whatever the status, so error pages also reach the caller as
			// responseText.
			final String sResponse = Utils.convertStreamToString(response.getEntity().getContent());
			
			// the response may carry credentials, so only its size is logged
			Log.d(TAG, "Response from cloud: " + (sResponse == null ? 0 : sResponse.length()) + " chars");
			res.setResponseText(sResponse);
					
		} catch (Exception e) {
			// Connection failures, timeouts and bad URIs all end here with code 1 and the
			// exception message, which may be null.
			Log.e(TAG, "invokeWs. Exception", e);
			res.setErrCode(1);
			res.setErrMessage(e.getMessage());
		}
		
		return res;
	}	
	
	/**
	 * Upload event results
	 * @param event
	 * @param finishers
	 * @param email
	 * @return
	 */
	public RemoteResponse uploadEventResults(TimeEvent event, List<Finisher> finishers, String email) {
		RemoteResponse res;
		
		try {	
			// Builds a body of the form {"event":{"id","name","type","start_time"},"email",
			// "results":[{"bib","position","time"}, ...]}.
			JsonFactory f = new JsonFactory();
			OutputStream out = new ByteArrayOutputStream();
	        JsonGenerator g = f.createJsonGenerator(out);
	        g.writeStartObject();
	        
	        g.writeObjectFieldStart("event");
	        g.writeNumberField("id", event.getId());
			g.writeStringField("name", event.getName());
			
			// Only type 10 is sent as "EVENT"; any other value, such as 11, is sent as "QUICK".
			if (event.getType() == 10) {
				g.writeStringField("type", "EVENT");
			} else {
				g.writeStringField("type", "QUICK");
			}
			
			// Times are held as milliseconds since the epoch and sent as ISO 8601 strings.
			g.writeStringField("start_time", ISO8601Utils.format(new Date(event.getStartTime())));
			
	        g.writeEndObject();
	        
		   	g.writeStringField("email", email);  
		   	
	        g.writeArrayFieldStart("results");
	        		   		   				
			// An empty list sends an empty results array; a null list throws and is reported as
			// error code 1.
			for (Finisher finisher : finishers) {
				g.writeStartObject();
				g.writeNumberField("bib", finisher.getNumber());
				g.writeNumberField("position", finisher.getPosition());
				g.writeStringField("time", ISO8601Utils.format(new Date(finisher.getTime())));
				g.writeEndObject();				
			}	        		   	    	   			
			  
	        g.writeEndArray();			
			
			g.writeEndObject();
			// Closing the generator flushes it into the byte stream, so out.toString must come
			// after this call.
			g.close();					
			
			String request = out.toString();			
			
			res = invokePost("events/results", request);
			
			// Only a 200 reply with isOK is parsed. The server's event id then replaces the local
			// one, so later calls that send event.getId(), such as downloadEventResults, refer to
			// the server's record.
			if (res.getResponseCode() == 200) {
				 if (res.isOK()) {
					 JSONObject jsonObject = new JSONObject(res.getResponseText());
					 JSONObject jsev = jsonObject.getJSONObject("event");

					 long newEventId = jsev.getLong("id");
					 
					 // set new event Id !important!
					 event.setId(newEventId);
				 } 
			 }								 			
		} catch (Exception e) {
			Log.e(TAG, "uploadEventResults. Exception", e);			
			// A failure while parsing a 200 reply replaces the server response with error code 1,
			// and the event keeps its old id.
			res = new RemoteResponse();
			res.setErrCode(1);
			res.setErrMessage(e.getMessage());			
		}
		return res;
	}
	
	/**
	 * Synchronize user times
	 * @param uuid
	 * @param event
	 * @param finishers
	 * @return
	 */
	public RemoteResponse syncParticipants(String uuid, TimeEvent event, List<Finisher> finishers) {
		RemoteResponse res;
		
		try {	
			// Same body as uploadEventResults, but without email and with device_uuid and the
			// event's checkpoint name inside "event". It is posted to a different endpoint.
			JsonFactory f = new JsonFactory();
			OutputStream out = new ByteArrayOutputStream();
	        JsonGenerator g = f.createJsonGenerator(out);
	        g.writeStartObject();
	        
	        g.writeObjectFieldStart("event");
	        g.writeNumberField("id", event.getId());
			g.writeStringField("name", event.getName());
			g.writeStringField("device_uuid", uuid);			
			g.writeStringField("checkpoint", event.getCheckpointName());
			
			if (event.getType() == 10) {
				g.writeStringField("type", "EVENT");
			} else {
				g.writeStringField("type", "QUICK");
			}
			
			g.writeStringField("start_time", ISO8601Utils.format(new Date(event.getStartTime())));
			
	        g.writeEndObject();
	        	        		   		   				
	        g.writeArrayFieldStart("results");
	        	        		   		   				
			for (Finisher finisher : finishers) {
				g.writeStartObject();
				g.writeNumberField("bib", finisher.getNumber());
				g.writeNumberField("position", finisher.getPosition());
				g.writeStringField("time", ISO8601Utils.format(new Date(finisher.getTime())));
				g.writeEndObject();				
			}	        		   	    	   			
			  
	        g.writeEndArray();			
			
			g.writeEndObject();
			g.close();					
			
			String request = out.toString();			
			
			res = invokePost("events/sync_times", request);
			
			if (res.getResponseCode() == 200) {
				 if (res.isOK()) {
					 // only checks that the response is valid JSON
					 new JSONObject(res.getResponseText());								 					 
				 } 
			 }								 			
		} catch (Exception e) {
			Log.e(TAG, "uploadEventResults. Exception", e);			
			res = new RemoteResponse();
			res.setErrCode(1);
			res.setErrMessage(e.getMessage());			
		}
		return res;
	}			
	
	/**
	 * Download event results
	 * @param event
	 * @param finishers
	 * @param email
	 * @return
	 */
	public RemoteResponse downloadEventResults(TimeEvent event, List<Finisher> finishers, String email) {
		RemoteResponse res;
		
		try {	
						
			// The query string carries email and event_id, URL-encoded as UTF-8.
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("event_id", String.valueOf(event.getId())));
						
			String paramString = URLEncodedUtils.format(params, "utf-8");
								
			res = invokeGet("event/results?", paramString);
			 
			 if (res.getResponseCode() == 200) {
				 if (res.isOK()) {
					 JSONObject jsonObject = new JSONObject(res.getResponseText());								

					  JSONObject jsev = jsonObject.getJSONObject("event");
					  event.setName(jsev.getString("name"));
					  // Only "QUICK" becomes 11; any other type string becomes 10.
					  if (jsev.getString("type").equals("QUICK")) {
						  event.setType(11);	
					  } else {
						  event.setType(10);	
					  }					  
					  
					  final String startTime = JSONUtils.readStringValue(jsev, "start_time");
					  // When the server sends no start time, the event keeps the start time it
					  // already had.
					  if (!Utils.isEmpty(startTime)) {
						  event.setStartTime(ISO8601Utils.parse(startTime).getTime());
					  }										  
					  										
					 // Parsed finishers are appended to the caller's list without clearing it.
					 // Passing a list that already holds entries therefore yields a mixture.
					 JSONArray jsonArray = jsonObject.getJSONArray("participant_finishers");
					 
					 // If an entry fails to parse partway through, the finishers already added and
					 // the event fields already set stay changed, while the result becomes error
					 // code 1.
					 for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						
						Finisher f = getFinisher(jsonObject);						
						finishers.add(f);										
					}
				
				 } 
			 }								
		 			
		} catch (Exception e) {
			Log.e(TAG, "downloadEventResults. Exception", e);			
			res = new RemoteResponse();
			res.setErrCode(1);
			res.setErrMessage(e.getMessage());			
		}
		return res;
	}
	
	
	/**
	 * Each field is read in its own try block, so a missing or mistyped id or name leaves that
	 * field at the Checkpoint default instead of aborting.
	 */
	private Checkpoint getCheckpoint(JSONObject js) throws JSONException {
		Checkpoint c = new Checkpoint();
		
		try {
			c.setId(js.getLong("id"));
		} catch (Exception e) {
			
		}
		
		try {
			c.setName(js.getString("name"));
		} catch (Exception e) {
			
		}

		return c;
	}
		
	

	
	/**
	 * id, bib and position are read tolerantly, each in its own try block, so a missing or
	 * mistyped value keeps the Finisher default.
	 */
	private Finisher getFinisher(JSONObject js) throws JSONException {
		Finisher f = new Finisher();
		
		try {
			f.setId(js.getLong("id"));
		} catch (Exception e) {
			
		}
		
		try {
			f.setNumber(js.getInt("bib"));
		} catch (Exception e) {
			
		}		
		
		try {
			f.setPosition(js.getInt("position"));
		} catch (Exception e) {
			
		}		
		
		// Unlike the fields above, a malformed time string is not caught here; the exception
		// reaches the calling method's catch.
		final String time = JSONUtils.readStringValue(js, "time");
		if (!Utils.isEmpty(time)) {
			f.setTime(ISO8601Utils.parse(time).getTime());
		}

		// get the first name
		
		String first_name = "";			
		
		String last_name;
		
		try {				
			// A missing category is stored as the text "No category".
			if (js.has("category")) {
				f.setCategory(js.getString("category"));
			} else {
				f.setCategory("No category");
			}
		} catch (Exception e) {
			
		}
		
		try {				
			// The trailing space lets the last name be joined directly. For example, first "A" and
			// last "B" give "A B".
			first_name = js.getString("first_name") + " ";
		} catch (Exception e) {
			
		}		
					
		try {						
			last_name = js.getString("last_name");
			f.setName(first_name + last_name);
		} catch (Exception e) {
			
			if (first_name.length() == 0) {
				f.setName("-");
			} else {
				f.setName(first_name);
			}					
		}
		
		return f;
	}
	
		
	/**
	 * 
	 * @param uuid
	 * @param password
	 * @return
	 */
	public boolean unbind(String uuid, String password) {
		// Posts uuid and password and returns true only for a 201 reply whose JSON has no "error"
		// key. Any other status, a transport error or an unparseable body gives false.
		boolean bOk = false;		
		try {			
						
			JsonFactory f = new JsonFactory();
			OutputStream out = new ByteArrayOutputStream();
	        JsonGenerator g = f.createJsonGenerator(out);
	        
	        g.writeStartObject();
	        
	        g.writeStringField("uuid", uuid);
			g.writeStringField("password", password);

			g.writeEndObject();

			g.close();					
								
			final String request = out.toString();			
			
			final RemoteResponse res = invokePost("devices/unbind", request);
			
			 if (res.getResponseCode() == 201) {
				 final JSONObject jsonObject = new JSONObject(res.getResponseText());
				 if (!jsonObject.has("error")) {
					 bOk = true;
				 }
			 }
						
		} catch (Exception e) {
			Log.e(TAG, "registerUser. Exception", e);						
		}
		
		return bOk;
	}
	/**
	 * 
	 * @param token
	 * @return
	 */
	public ProfileInfo bindToken(String token) {
		// Exchanges a registration token for device credentials and stores them locally through
		// PropertyManager.
		ProfileInfo profileInfo = new ProfileInfo();
		
		try {
			
			JsonFactory f = new JsonFactory();
			OutputStream out = new ByteArrayOutputStream();
	        JsonGenerator g = f.createJsonGenerator(out);
	        g.writeStartObject();
	              
	        g.writeStringField("register_token", token);						
			// Manufacturer and model are concatenated with no separator.
			g.writeStringField("device_name", Build.MANUFACTURER+Build.MODEL);
			g.writeStringField("device_type", "Android");
			
			g.writeEndObject();
			g.close();					
			
			String request = out.toString();			
			
			RemoteResponse res = invokePost("devices/register", request);
			
			 // Success needs status 201. The error code is set to 0 first and overwritten with -2,
			 // plus the server's text, if the body contains "error".
			 if (res.getResponseCode() == 201) {
				 profileInfo.setErrCode(0);
				// save user details...				 
				 JSONObject jsonObject = new JSONObject(res.getResponseText());				 
				 if (jsonObject.has("error")) {
					 profileInfo.setErrCode(-2);
					 profileInfo.setErrMessage(jsonObject.getString("error")); 
				 } else {
					 // Both keys are required. If either is missing, a JSONException gives error
					 // code 1 and nothing is saved.
					 String uuid = jsonObject.getString("uuid");
					 String password = jsonObject.getString("password");					 
					
					 Log.d("DEVICE", "SETTING THE UUID");
					 Log.d("DEVICE", uuid);
					 Log.d("DEVICE", "SETTING THE PASSWORD");
					 // store data in phone...
					 PropertyManager.save(Constants.PROPERTY_CURRENT_USER_ID, uuid);					 
					 PropertyManager.save(Constants.PROPERTY_CURRENT_USER_PASSWORD, password);
					 PropertyManager.save(Constants.PROPERTY_CURRENT_USER_TYPE, LoginProviderEnum.MACSHA.toString());
				 }				 				 				
			 } else {				 
				 
				// Any status other than 201 gives -2 with the HTTP reason phrase; RemoteResponse's
				// own error message is not carried over.
				profileInfo.setErrCode(-2);
				profileInfo.setErrMessage(res.getReasonPhrase()); 
			 }
			
		} catch (Exception e) {
			Log.e(TAG, "bindToken. Exception", e);
			profileInfo.setErrCode(1);
			profileInfo.setErrMessage(e.getMessage());
		}
		
		return profileInfo;
	}	
	
	/**
	 * 
	 * @param email
	 * @param password
	 * @return
	 */
	public ProfileInfo registerUser(String email, String password) {
		ProfileInfo profileInfo = new ProfileInfo();
		
		try {
			
			JsonFactory f = new JsonFactory();
			OutputStream out = new ByteArrayOutputStream();
	        JsonGenerator g = f.createJsonGenerator(out);
	        g.writeStartObject();
	  
			g.writeStringField("email", email);  
			g.writeStringField("pwd", password);

			g.writeEndObject();
			g.close();					
			
			String request = out.toString();			
			
			RemoteResponse res = invokePost("user/register", request);
			
			 // Error codes in the ProfileInfo: 0 for success, the RemoteResponse's code and
			 // message when a 200 reply is not OK, -2 with the reason phrase for other statuses,
			 // and 1 for a local exception.
			 if (res.getResponseCode() == 200) {
				 if (res.isOK()) {					 
					 profileInfo.setErrCode(0);
				 } else {
					 profileInfo.setErrCode(res.getErrCode());
					 profileInfo.setErrMessage(res.getErrMessage());
				 }
			 } else {
				 profileInfo.setErrCode(-2);
				 profileInfo.setErrMessage(res.getReasonPhrase()); 
			 }			
		} catch (Exception e) {
			Log.e(TAG, "registerUser. Exception", e);		
			profileInfo.setErrCode(1);
			profileInfo.setErrMessage(e.getMessage());		
		}
		
		return profileInfo;
	}	
		
	/**
	 *
	 * @param email
	 * @param pwd
	 * @return
	 */
	public ProfileInfo validateUser(String email, String pwd) {
		ProfileInfo profileInfo = new ProfileInfo();
		
		try {
			
			JsonFactory f = new JsonFactory();
			OutputStream out = new ByteArrayOutputStream();
	        JsonGenerator g = f.createJsonGenerator(out);
	        g.writeStartObject();
	  
			g.writeStringField("email", email);   
			g.writeStringField("pwd", pwd);

			g.writeEndObject();
			g.close();					
			
			String request = out.toString();			
			
			RemoteResponse res = invokePost("user/validate", request);
			
			 // On a 200 OK reply the body must contain a "user" object, otherwise the
			 // JSONException gives error code 1. Its contents are not copied, so a successful
			 // result keeps the ProfileInfo's initial error code.
			 if (res.getResponseCode() == 200) {
				 if (res.isOK()) {
					 JSONObject jsonObject = new JSONObject(res.getResponseText());
					 jsonObject.getJSONObject("user");
				 } else {
					 profileInfo.setErrCode(res.getErrCode());
					 profileInfo.setErrMessage(res.getErrMessage());
				 }
			 } else {
				 profileInfo.setErrCode(-2);
				 profileInfo.setErrMessage(res.getReasonPhrase()); 
			 }			
		} catch (Exception e) {
			Log.e(TAG, "validateUser. Exception", e);		
			profileInfo.setErrCode(1);
			profileInfo.setErrMessage(e.getMessage());		
		}
		
		return profileInfo;	
	}
	
	
	/**
	 * 
	 * @param user
	 * @param loginProvider
	 * @return
	 */
	public ProfileInfo notifyUserLogin(User user, LoginProviderEnum loginProvider) {
		// Reports a login via PUT with the user's email and the provider's name. Exceptions here
		// give error code -1 rather than the 1 used elsewhere.
		ProfileInfo res = new ProfileInfo();
		
		try {		
			
			JsonFactory f = new JsonFactory();
			OutputStream out = new ByteArrayOutputStream();
	        JsonGenerator g = f.createJsonGenerator(out);
	        g.writeStartObject();
	  
			g.writeStringField("email", user.getEmail());						
			g.writeStringField("provider", loginProvider.toString());

			g.writeEndObject();
			g.close();					
			
			String request = out.toString();
		
			RemoteResponse remote = invokePut("user/login", request);
			 
			 // A status other than 200 sets no field, so the caller gets a ProfileInfo left as
			 // constructed.
			 if (remote.getResponseCode() == 200) {
				 if (remote.isOK()) {					 
					 
					 // The names come from the given User, not from the server reply.
					 final String lastName = user.getLastname();
					 
					 final String firstName = user.getName();

					 res.setFirstName(firstName);
					 res.setLastName(lastName);
				 } else {
					 // save error...
					 res.setErrCode(remote.getErrCode());
					 res.setErrMessage(remote.getErrMessage());
				 }
			 }
		} catch (Exception e) {
			Log.e(TAG, "notifyUserLogin. Exception", e);		
			res.setErrCode(-1);
			res.setErrMessage(e.getMessage());		
		}
		return res;	
	}

	/**
	 * Get the events for the user with the specified email
	 * @param email
	 * @param status
	 * @return
	 */
	public List<TimeEvent> getUserEvents(String email, String status) {
		// Returns null on a non-200 status, a reply that is not OK, or any exception. An empty
		// list means the server sent an empty "events" array.
		List<TimeEvent> list;
		
		try {					
			
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("status", status));
			
			String paramString = URLEncodedUtils.format(params, "utf-8");
								
			RemoteResponse res = invokeGet("events/list?", paramString);
			 
			 if (res.getResponseCode() == 200) {
				 if (res.isOK()) {
					 list = new ArrayList<TimeEvent>();
					 
					 final JSONArray jsonArray = new JSONObject(res.getResponseText()).getJSONArray("events");
					 
					 for (int i = 0; i < jsonArray.length(); i++) {						
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						TimeEvent e = new TimeEvent();
						// id, name and type are required. A missing one throws and the whole
						// result becomes null, not a partial list.
						e.setId(jsonObject.getLong("id"));
						e.setName(jsonObject.getString("name"));
						
						final String startTime = JSONUtils.readStringValue(jsonObject, "start_time");
						if (!Utils.isEmpty(startTime)) {
							e.setStartTime(ISO8601Utils.parse(startTime).getTime());
						}						
						
						// start_time and end_time are optional; an empty value leaves that
						// TimeEvent field at its default.
						final String endTime = JSONUtils.readStringValue(jsonObject, "end_time");
						if (!Utils.isEmpty(endTime)) {
							e.setEndTime(ISO8601Utils.parse(endTime).getTime());
						}						
						
						
						// Only "EVENT" becomes 10; any other type string becomes 11.
						if (jsonObject.getString("type").equals("EVENT")) {
							e.setType(10);
						} else {
							e.setType(11);
						}
						
						Log.d(TAG, e.toString());
                        list.add(e);						
					}	
				 } else {
					 list = null;
				 }
			 } else {
				 list = null;
			 }			
		} catch (Exception e) {
			Log.e(TAG, "getUserEvents. Exception", e);			
			list = null;
		}
		return list;
	}
	
	
	/**
	 * Get the participants to an event 
	 * 
	 * @param email
	 * @param eventId -  event id
	 * @return
	 */
	public List<Finisher> getEventParticipants(String email, long eventId) {
		List<Finisher> finishers = null;
		
		try {					
			
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("event_id", String.valueOf(eventId)));
			
			String paramString = URLEncodedUtils.format(params, "utf-8");
			
			// The list is created before the call, so a successful reply with no participants
			// returns an empty list rather than null.
			finishers = new ArrayList<Finisher>();
			
			RemoteResponse res = invokeGet("events/participants?", paramString);
			 
			 // Only isOK is checked here, not the HTTP status. The body must also carry an integer
			 // "errcode", and any non-zero value gives null.
			 if (res.isOK()) {
				
				 JSONObject jsonObject = new JSONObject(res.getResponseText());								
				 
				 int errorCode = jsonObject.getInt("errcode");
				 
				 if (errorCode != 0) {
					 finishers = null;
				 } else {
					 JSONArray jsonArray = jsonObject.getJSONArray("participants");
					 				 
					 for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
												
						final Finisher f = getFinisher(jsonObject);
						// set 0 as position and time
						f.setPosition(0);
						f.setTime(0L);
						f.setEventId(eventId);
						finishers.add(f);														
					 }					
				 }
			 } else {
				 finishers = null;
			 }			
		} catch (Exception e) {
			Log.e(TAG, "getEventParticipants. Exception", e);			
			finishers = null;
		}
		return finishers;
	}
	
	
	/**
	 * Get the checkpoints for an event 
	 * 
	 * @param email
	 * @param eventId -  event id
	 * @return
	 */
	public List<Checkpoint> getEventCheckpoints(String email, long eventId) {
		List<Checkpoint> checkpoints = null;		
		try {										
			
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			// The query string holds only event_id, URL-encoded as UTF-8.
			params.add(new BasicNameValuePair("event_id", String.valueOf(eventId)));
			
			String paramString = URLEncodedUtils.format(params, "utf-8");
			
			checkpoints = new ArrayList<Checkpoint>(); 
			
			RemoteResponse res = invokeGet("events/checkpoints?", paramString);
			 
			 // Same outcome rules as getEventParticipants: a reply that is not OK, a non-zero
			 // "errcode" or any exception gives null, and zero checkpoints give an empty list.
			 if (res.isOK()) {
				 JSONObject jsonObject = new JSONObject(res.getResponseText());								
				 
				 int errorCode = jsonObject.getInt("errcode");
				 
				 if (errorCode != 0) {
					 checkpoints = null;
				 } else {
					 // all went ok..
					 JSONArray jsonArray = jsonObject.getJSONArray("checkpoints");
					 
					 for (int i = 0; i < jsonArray.length(); i++) {	
						 jsonObject = jsonArray.getJSONObject(i);
						 
						 final Checkpoint c = getCheckpoint(jsonObject);
						 // getCheckpoint reads only id and name, so the event id is taken from the
						 // argument.
						 c.setEventId(eventId);
						 
						 checkpoints.add(c);
					 }					
				 }
				 
			 } else {
				 checkpoints = null;
			 }			
		} catch (Exception e) {
			Log.e(TAG, "getEventCheckpoints. Exception", e);			
			checkpoints = null;
		}
		return checkpoints;
	}
	
	
}
