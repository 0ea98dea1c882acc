/*
 * Connects the game engine's native layer to the Facebook Android SDK. It covers login, token
 * checks, permission requests, plain Graph HTTP requests and share and invite dialogs, and each
 * outcome goes back through one of the native callbacks. Login runs on the UI thread and either
 * opens a new session, whose result arrives in SessionStatusCallback, or checks an already open
 * session's token with a background Graph call. Activity results come back through
 * onActivityResult, which routes them by request code to the session, the pending-permission list
 * or the dialog helper. Dialogs and permission requests use m_session directly, so login must have
 * set it first.
 */
package com.lorbeza.gameengineaddons;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.lorbeza.gameengine.Application;
import com.lorbeza.gameengine.GameActivity;
import com.lorbeza.gameengine.IActivityResultCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FacebookWrapper implements IActivityResultCallback {
	/**
	 * Request code registered at login; a result with this code is passed to the session and then
	 * reported as an authorization completion.
	 */
	private static final int REQUEST_PERMISSIONS = 3432343;
	/**
	 * Milliseconds; used as both the connect timeout and the socket read timeout of every HTTP
	 * call.
	 */
	private static final int REQUEST_TIMEOUT = 30000; // 30s
	
	/**
	 * Error code sent to native code inside the JSON built by onError when an invite dialog is
	 * cancelled or returns no request id.
	 */
	private static final int CANCELED = 111111;
	
	private Session m_session;
	private Session.StatusCallback m_statusCallback = new SessionStatusCallback();
	/**
	 * Request codes of permission requests still waiting for a result; onActivityResult uses
	 * membership to tell them from dialog results and removes one occurrence per result.
	 */
	private List<Integer> m_requestId = new ArrayList<Integer>();
	
	private final String m_appId;
	private GameActivity m_activity;

	public FacebookWrapper(String appId, GameActivity activity) {
		m_appId = appId;
		m_activity = activity;
        
        // Logs an app activation at construction; login logs another one each time it runs.
        AppEventsLogger.activateApp(activity, appId);
        
        Application.trace("FacebookWrapper ctr.");
	}
	
	public void login( final String[] permissions) {
		final FacebookWrapper wrapper = this;
		

		// Session and activity calls are posted to the UI thread, so login returns before any of
		// this runs.
		Application.runInUiThread(new Runnable() {
			public void run() {
				try {
					Application.trace("Facebook login. Application id : " + m_appId);

					AppEventsLogger.activateApp(m_activity, m_appId);

					// Both codes are registered before the session opens so the login activity's
					// result is routed back to this wrapper.
					m_activity.addActivityResultCallback(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, wrapper);
					m_activity.addActivityResultCallback(REQUEST_PERMISSIONS, wrapper);

					m_session = Session.getActiveSession();

					// No active session opens a new one; an existing but unopened session is
					// cleared first; an opened one is checked against the server instead of being
					// reported at once.
					if( m_session == null ) {
						Application.trace("Facebook login. Session is null");
						openForReadRequest(Arrays.asList(permissions));
					} else {
						Application.trace("Facebook login. Session state : " + m_session.getState());
						m_session.refreshPermissions();
						if( m_session.isOpened() ) {
							// check if token is valid
							validateSession(permissions);
						} else {
							logout();
							openForReadRequest(Arrays.asList(permissions));
						}
					}
				} catch(Exception e) {
					Application.trace(e.toString() + e.getStackTrace() + e.getMessage());
					// Any exception still gives native code a completion, with an empty token and
					// empty parameters.
					onFacebookAuthorizeComplete("", "");
				}
			}
		});
	}

	private void openForReadRequest(List<String> permissions) {
		Application.trace("FacebookWrapper.openForReadRequest");

        // Passing true allows the login UI to be shown; the outcome arrives later through
        // m_statusCallback, not from this call.
        Session.openActiveSession(m_activity, true, permissions, m_statusCallback);
        m_session = Session.getActiveSession();
	}
	
	/**
	 * Checks the current token by fetching the user's own Graph node in the background. An error
	 * response logs out and runs login again with the same permissions; otherwise the token and
	 * session state are reported.
	 */
	public void validateSession( final String[] permissions ) {
		
		final AsyncTask<Void, Void, String> httpTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String ret = "";
				// Create the params for the request
				HttpParams httpParams = new BasicHttpParams();
				// The connection and each read time out after 30 seconds.
				HttpConnectionParams.setConnectionTimeout( httpParams, REQUEST_TIMEOUT );
				HttpConnectionParams.setSoTimeout( httpParams, REQUEST_TIMEOUT );
				HttpClient httpclient = new DefaultHttpClient(httpParams);

				try {
					// The native version string sits between the host and "me", so it must supply
					// the separating slashes.
					String url = "https://graph.facebook.com" + getFacebookVersion() + "me?access_token=" + m_session.getAccessToken(); 

					HttpResponse executed = httpclient.execute(new HttpGet(url));

					ByteArrayOutputStream output = new ByteArrayOutputStream();
					executed.getEntity().writeTo(output);
					output.close();
					ret = output.toString();					
				} catch (Exception e) {
					
					e.printStackTrace();
					// On a network failure the result contains the same marker that onPostExecute
					// looks for, so the failure is handled like a rejected token.
					ret = "\"error\":";
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				
				
				return ret;
			}
			
			protected void onPostExecute(String returnMsg) {
				
				// Plain substring test on the raw body; the response is not parsed as JSON.
				if (returnMsg.contains("\"error\":")) {
					logout();
					login(permissions);
				}
				else
				{
					onFacebookAuthorizeComplete( m_session.getAccessToken(), String.valueOf(m_session.getState()) );
				}
	    	}
		};
		
		httpTask.execute();
	}
	
	// [permissionType] : true = read, false = publish.
	public void newPermissions( int id, String[] permissions, boolean permissionType ) {
		Application.trace("FacebookWrapper.newPermissions with id: " + id);

		m_activity.addActivityResultCallback(id, this);

		Session.NewPermissionsRequest newPermissionsRequest =
				new Session.NewPermissionsRequest( m_activity, Arrays.asList(permissions) );
		newPermissionsRequest.setRequestCode(id);
		m_requestId.add(id);

		if (permissionType)
			m_session.requestNewReadPermissions(newPermissionsRequest);
		else
			m_session.requestNewPublishPermissions(newPermissionsRequest);
	}

	/**
	 * Carries the caller's id with the URL on the way in and with the response body on the way
	 * out, so onPostExecute can report under the right id.
	 */
	private class RequestWithId
	{
		public int id;
		public String request;
		
		public RequestWithId(int i, String r)
		{
			id = i;
			request = r;
		}
	}
	
	/**
	 * Runs a GET on the given URL in the background and reports the body under id on the UI
	 * thread.
	 */
	public void executeRequest(int id, String request)
	{
		Application.trace("FACEBOOK REQUEST: %s", request);
		
		final AsyncTask<RequestWithId, Void, RequestWithId> httpTask = new AsyncTask<RequestWithId, Void, RequestWithId>() {
			@Override
			protected RequestWithId doInBackground(RequestWithId... requests) {
				String ret = "{";
				// The body starts as "{", so a failed request reports "{" instead of a response.
				RequestWithId r = new RequestWithId(requests[0].id, ret);
				
				// Create the params for the request
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, REQUEST_TIMEOUT);
				HttpClient httpclient = new DefaultHttpClient(httpParams);

				try {

					// The request string is used as the full URL; no token is added here.
					HttpResponse executed = httpclient.execute(new HttpGet(requests[0].request));

					ByteArrayOutputStream output = new ByteArrayOutputStream();
					executed.getEntity().writeTo(output);
					output.close();
					ret = output.toString();	
					r.request = ret;

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				
				
				return r;
			}
			
			protected void onPostExecute(RequestWithId returnMsg) {
				
				onFacebookRequestComplete(returnMsg.id, returnMsg.request);
	    	}
		};
		
		RequestWithId r = new RequestWithId(id, request);
		
		httpTask.execute(r);
		
	}
	
	/**
	 * Uses the native share dialog when the device can present it, with its result coming through
	 * onActivityResult; otherwise it uses the web feed dialog, whose listener reports directly. A
	 * closed session, an error, a cancel or an exception all report "}".
	 */
	public void publishStreamDialog( final int id,  final Bundle params) {

		Application.trace("publishStreamDialogRequest params : " + params.toString() );

		final FacebookWrapper wrapper = this;
		
			Application.runInUiThread(new Runnable() { public void run(){
				try {

				if( m_session.isOpened() ) {

					if( FacebookDialog.canPresentShareDialog( m_activity.getApplicationContext(),
							FacebookDialog.ShareDialogFeature.SHARE_DIALOG ) ) {

						Application.trace( "caption: " + params.getString( "caption" ) 
													+ " - description: " + params.getString( "description" )
													+ " - name " + params.getString( "name" )
													+ " - picture: " + params.getString( "picture" ) );

						// Registering id lets the share dialog's activity result reach the last
						// branch of onActivityResult.
						m_activity.addActivityResultCallback(id, wrapper );

						FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder( m_activity )
								.setLink(params.getString( "link" ))
								.setCaption( params.getString( "caption" ) )
								.setDescription( params.getString( "description" ) )
								.setName( params.getString( "name" ) )
								.setPicture(params.getString( "picture" ) )
								.setRequestCode(id)
								.build();

						// Tracking the pending call lets the UI helper match the later activity
						// result to this dialog and call FacebookDialog.Callback.
						m_activity.getUiHelper().trackPendingDialogCall( shareDialog.present() );
					} else {
						
						WebDialog feedDialog = (
								new WebDialog.FeedDialogBuilder( m_activity,
																m_session,
																params ) )
													.setOnCompleteListener(new WebDialog.OnCompleteListener() {
														@Override
														public void onComplete( Bundle values, FacebookException error ) {
															// A null Bundle is replaced by an empty one, so
															// getString returns null instead of throwing.
															if ( values == null )
																values = new Bundle();

															if ( error == null ) {
																 final String postId = values.getString("post_id");

																// A result with no error but no post id is treated
																// as a cancel.
																if ( postId != null ) {
																	Application.trace( "publishStreamDialogRequest - post id :" + postId );
																	onFacebookRequestComplete ( id, postId );
																} else {
																	Application.trace( "publishStreamDialogRequest - Publish cancelled" );
																	onFacebookRequestComplete( id, "}" );
																}
															} else {
																onFacebookRequestComplete( id, "}" );
															}
														}
													}).build();
						
						feedDialog.show();
					}

				} else {
					Application.trace("Facebook Session isn't opened!");

					onFacebookRequestComplete( id, "}" );
				}
				} catch(Exception e) {
						Application.trace(e.toString() + e.getStackTrace() + e.getMessage());
						onFacebookRequestComplete( id, "}" );
					}
				}});

	}
	
	/**
	 * Builds the error JSON for native code; for example, a cancel gives
	 * {"error":{"code":111111}}.
	 */
	private void onError(int id, int code)
	{
		Application.trace("appRequests - Request cancelled");
		onFacebookRequestComplete( id, "{\"error\":{\"code\":" + code + "}}" );
	}
	
	/**
	 * Shows the invite requests dialog. Success reports the request id. A cancel or a missing id
	 * reports error JSON with CANCELED, a service error reports its server code, any other error
	 * reports its string form, and a closed session or exception reports "}".
	 */
	public void appRequests( final int id, final Bundle params ) {

		Application.trace("appRequests params : " + params.toString() );
		
		Application.runInUiThread(new Runnable() { public void run(){
			try {

				if( m_session.isOpened() ) {

					// The simpler Requests dialog
					WebDialog requestsDialog = (
							new WebDialog.RequestsDialogBuilder(m_activity,
							m_session,
							params ) )
							.setOnCompleteListener( new WebDialog.OnCompleteListener() {
								@Override
								public void onComplete( Bundle values, FacebookException error ) {
									if ( values == null ) {
										values = new Bundle();
									}

									if ( error != null ) {
										if ( error instanceof FacebookOperationCanceledException ) {
											onError(id, CANCELED);
										}
										else if( error instanceof FacebookServiceException ) {
												onError(id, ((FacebookServiceException) error).getRequestError().getErrorCode());
										}
										else {
											Application.trace( "appRequests - Response : " + error );
											onFacebookRequestComplete( id, String.valueOf( error ) );
										}
									} else {
										Application.trace( "appRequests - Response : " + values.toString() );
										String requestId = values.getString("request");
										if ( requestId != null ) {
											Application.trace( "appRequests - Request sent" );
											onFacebookRequestComplete( id, requestId );
										} else {
											onError(id, CANCELED);
										}
									}
								}
							}).build();

					requestsDialog.show();

				} else {
					Application.trace("Facebook Session isn't opened!");
					onFacebookRequestComplete( id, "}" );
				}
			} catch(Exception e) {
				Application.trace(e.toString() + e.getStackTrace() + e.getMessage());
				onFacebookRequestComplete( id, "}" );
			}
		}});
	}

	/**
	 * Closes the session and clears its token, drops the reference, and clears the SDK's active
	 * session, so the next login finds none.
	 */
	public void logout() {
		Application.trace("Facebook logout.");
		
		if( m_session != null ) {
			m_session.closeAndClearTokenInformation();
			
			Application.trace( "FacebookWrapper logout. Session status : %s", String.valueOf( m_session ) );
			
			m_session = null;
		}
		
		// Runs even when m_session is null, so a session made active elsewhere is cleared as well.
		Session.setActiveSession(null);
	}

	/**
	 * Order matters: the two fixed codes are checked first, then pending permission ids, and any
	 * other code is treated as a share dialog result. A permission id equal to a fixed code would
	 * therefore go to the fixed branch.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Application.trace("onActivityResult with requestCode: " + requestCode);
		
		if( requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE ) {
			// The session processes the login result and then calls SessionStatusCallback, which
			// does the reporting.
			m_session.onActivityResult( m_activity, Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, resultCode, data );
		}
		else if( requestCode == REQUEST_PERMISSIONS ) {
			m_session.onActivityResult( m_activity, REQUEST_PERMISSIONS, resultCode, data );
			onFacebookAuthorizeComplete( m_session.getAccessToken(), String.valueOf( m_session.getState() ) );
		}
		else if ( m_requestId.contains(requestCode) ) {
			Application.trace("Permission callback");

			// Removes by position from indexOf, because remove with an int argument would treat
			// the code as an index, not as a value.
			m_requestId.remove(m_requestId.indexOf(requestCode));
			m_activity.removeActivityResultCallback(requestCode);
			m_session.onActivityResult(m_activity, requestCode, resultCode, data);

			// The array is sized to the permission list, and every permission the session now
			// holds is reported, not only the ones just requested.
			String[] permissionsArray = new String[m_session.getPermissions().size()];
			onFacebookNewPermissionComplete(requestCode, m_session.getPermissions().toArray(permissionsArray));
		}
		else
		{
			Application.trace("else callback");
			// The callback is unregistered once it is handled, so each dialog id is used once; the
			// two login codes stay registered.
			m_activity.removeActivityResultCallback(requestCode);
			m_activity.getUiHelper().onActivityResult( requestCode, resultCode, data, new FacebookDialog.Callback() {
				@Override
				public void onError( FacebookDialog.PendingCall pendingCall, Exception error, Bundle data ) {
					// Both error and completion report the same completion gesture read from the
					// result data, under the pending call's request code.
					String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
					Application.trace("onError: " + completionGesture);
					onFacebookRequestComplete( pendingCall.getRequestCode(), completionGesture );
				}
				@Override
				public void onComplete( FacebookDialog.PendingCall pendingCall, Bundle data ) {
					String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
					Application.trace("onComplete: " + completionGesture);
					onFacebookRequestComplete( pendingCall.getRequestCode(), completionGesture );
				}
			});
		}
	}

	/**
	 * Implemented in native code; every outcome in this class is reported through these methods.
	 */
	public native void onFacebookAuthorizeComplete( String token, String additionalParams );
	public native void onFacebookAuthorizeError( String errorInformation );
	public native void onFacebookLogoutComplete();
	public native void onFacebookRequestComplete( int id, String additionalParams );
	public native void onFacebookNewPermissionComplete(int id, String[] permissions);
	
	/**
	 * Supplied by native code and placed into the Graph URL in validateSession.
	 */
	public native String getFacebookVersion();

	/**
	 * Maps session states to callbacks: OPENED reports the token and state, CLOSED_LOGIN_FAILED
	 * reports an empty token with error text, CLOSED reports logout, and every other state is
	 * ignored.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
	    @Override
	    public void call( Session session, SessionState state, Exception exception ) {
	    	
	    	Application.trace( "Facebook Session. State : " + session.getState()
								+ ", Session : " + session);
	    	
	    	if( state.equals( SessionState.OPENED ) ) {
	    		Application.trace("Facebook Session isOpened.");

	    		onFacebookAuthorizeComplete( session.getAccessToken(), String.valueOf( session.getState() ) );
	    	} else if( state.equals( SessionState.CLOSED_LOGIN_FAILED ) ) {
	    		// The default error text is the state name; a user cancel replaces it with
	    		// "CANCELED".
	    		String errorInformation = String.valueOf( session.getState() );
	    		
	    		if( exception != null) {
					Application.trace( "Facebook Session. State : " + session.getState()
										+ ", Exception : " + exception.getClass().getName() );
	    			if( exception instanceof FacebookOperationCanceledException ) {
		    			errorInformation = "CANCELED";
		    		}
	    		}
	    		
	    		onFacebookAuthorizeComplete( "", errorInformation );
	    	} else if( state.equals( SessionState.CLOSED ) ) {
	    		onFacebookLogoutComplete();
	    	}
	    }
	 }
}
