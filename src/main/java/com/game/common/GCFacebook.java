/*
 * Connects the Facebook SDK login flow to the game's native side through GameBindingClass.
 * InitLogin must run first, since it stores the activity and creates the callback manager.
 * startLogin then opens login and registers this object as the result callback. The host activity
 * has to pass its activity results to activityResult so the SDK can reach onSuccess, onCancel or
 * onError, which each report to clientSignInReceive. autoLoginCheck reports a stored, unexpired
 * token through clientSignAutoLoginCheck.
 */
package com.game.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eldeto.rcl.RCLMainActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public class GCFacebook  implements FacebookCallback<LoginResult>
{
	private static final String TAG = "ContentValues";

	/**
	 * Static, so it is shared by every instance, and the latest InitLogin call sets it.
	 */
	private static RCLMainActivity mainContext=null;
	/**
	 * Null until InitLogin runs, so activityResult called earlier throws NullPointerException.
	 */
	private CallbackManager mCallbackManager=null;
	
	public void InitLogin(RCLMainActivity context)
	{
		Log.w(TAG, "DDbugFacebook - Facebook Init");
		mainContext = context;
	    mCallbackManager = CallbackManager.Factory.create();
	}
	
	public void startLogin()
	{
		Log.w(TAG, "DDbugFacebook - Facebook loginIn Start");
		
		LoginManager loginManager = LoginManager.getInstance();
		loginManager.logInWithReadPermissions(mainContext, Arrays.asList("public_profile", "email"));
		loginManager.registerCallback(mCallbackManager, this);
	}
	
	public void endLogin()
	{
		Log.w(TAG, "DDbugFacebook - Facebook logout");
		LoginManager.getInstance().logOut();
	}
	
	public void autoLoginCheck()
	{
	    AccessToken token = AccessToken.getCurrentAccessToken();
 
	    // A token counts only if it exists and has not expired; otherwise type 0, an empty token
	    // and false are reported.
	    boolean isLoggedIn = token != null && !token.isExpired();
	    
	    if(isLoggedIn)
	    {
	    	Log.w(TAG, "DDbugFacebook - autoLoginCheck - account find");
	    	GameBindingClass.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE_FACEBOOK, token.getToken(), true);
	    }
	    else
	    {
	    	Log.w(TAG, "DDbugFacebook - autoLoginCheck - account find fail");
	    	GameBindingClass.clientSignAutoLoginCheck(0, "", false);
	    }
	}
	
	public Boolean activityResult(int requestCode, int resultCode, Intent data)
	{
		// True only when the SDK's callback manager handled this request code, so the caller can
		// pass other results elsewhere.
		if (mCallbackManager.onActivityResult(requestCode, resultCode, data))
		{
		    return true;
		}
		
		return false;
	}
	
	@Override
    public void onSuccess(LoginResult loginResult) 
    {   
		Log.e(TAG, "DDbugFacebook - Callback :: onSuccess");
		GameBindingClass.clientSignInReceive(GameCommon.SIGN_TYPE_FACEBOOK, loginResult.getAccessToken().getToken(), true, 0);
    }

    @Override
    public void onCancel() 
    {
    	Log.e(TAG, "DDBugFacebook - Callback :: onCancel");
		GameBindingClass.clientSignInReceive(0, "", false, 0);
    }

    @Override
    public void onError(FacebookException error) 
    {
    	Log.e(TAG, "DDBugFacebook - Callback :: onError : " + error.getMessage());
		// The value sent is the exception's hashCode, not an SDK error code; cancel sends 0.
		GameBindingClass.clientSignInReceive(0, "", false, error.hashCode());
    }
	
    /**
     * The profile reply is only logged and never passed to the game.
     */
    public void requestMe(AccessToken token) 
    {
    	  GraphRequest request = GraphRequest.newMeRequest(
    		   token,
    		    new GraphRequest.GraphJSONObjectCallback() 
    		    {
    		     @Override
    		     public void onCompleted(JSONObject object,GraphResponse response) 
    		     {
    		    	 Log.e(TAG, "DDBugFacebook - " + object);
    		     }
    		  });
    	  
    	  Bundle parameters = new Bundle();
    	  parameters.putString("fields", "id,name,email,gender,birthday");
    	  request.setParameters(parameters);
    	  request.executeAsync();
    }
}
