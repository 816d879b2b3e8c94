/*
 * Forwards account, role and level events to JediData, which init configures with a fixed app id,
 * endpoint and project. The single shared instance remembers the last server, role and level
 * entered, so repeated enterGame calls for the same role send only a level update, and only when
 * the level rises.
 */
package com.almevia;

import android.app.Activity;

import com.almevia.jedidata.JediData;

public class JediDataHelper {
	private static JediDataHelper sInstance = new JediDataHelper();
	
	private String mAppId = "YOUR_APP_ID";
	private String mEndpoint = "us-west-1.log.aliyuncs.com";
	private String mProject = "jedi-logs-os";
	private boolean mUserEntered = false;
	private String mServerId = null;
	private String mRoleId = null;
	private int mLevel;
	
	
	public static JediDataHelper getsInstance()
	{
		return sInstance;
	}
		
	
	public void init(Activity activity,String channelId){	
	     JediData.init(activity, mAppId,channelId, mEndpoint, mProject);
	}
	
	
	public void setPushId(String pushId){
		JediData.setPushId(pushId);
	}
	
	public void PlatformLoginSuccess(String accountId){
		JediData.JediDataPlatformLogin(accountId);
	}
	
	public void createRole(String accountId,String serverId,String roleId,int roleLevel){
		JediData.JediDataCreateRole(accountId, serverId, roleId, String.valueOf(roleLevel));
	}
	
	public void enterGame(String accountId,String serverId,String roleId,int roleLevel,String vipLevel){
		
		// Example: entering server s1 as role r1 at level 5 sends an enter event; calling again
		// with s1, r1 and level 5 sends nothing; level 6 then sends an update and stores 6; a
		// different role sends a new enter event.
		if(mUserEntered && mServerId.equals(serverId) && mRoleId.equals(roleId)){
			if(roleLevel>mLevel){
				mLevel = roleLevel;
				roleUpdate(accountId,serverId,roleId,roleLevel);
			}
			
		}else{
			JediData.JediDataEnterGame(accountId, serverId, roleId, String.valueOf(roleLevel), vipLevel);
			mUserEntered = true;
			mServerId = serverId;
			mRoleId = roleId;
			mLevel = roleLevel;
		}
		
	}
	public void roleUpdate(String accountId, String serverId, String roleId, int roleLevel){
		JediData.JediDataUpdateLevel(accountId, serverId, roleId, String.valueOf(roleLevel));
	}
}
