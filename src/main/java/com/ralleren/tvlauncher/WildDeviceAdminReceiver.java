/*
 * Device admin receiver that logs enable, disable and password-change events and supplies the
 * warning text shown before the user disables it. getComponentName builds the component name of
 * this receiver from the application context.
 */
package com.ralleren.tvlauncher;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

public class WildDeviceAdminReceiver extends DeviceAdminReceiver {
	private static final String TAG="WildDeviceAdminReceiver";
	
	public static ComponentName getComponentName(Context context) {
		return new ComponentName(context.getApplicationContext(),WildDeviceAdminReceiver.class);
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		TVLog.i(TAG,"Enabled!");
	}
	
	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		return "Do you really want to disable the TVTools Device Admin ?";
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		TVLog.i(TAG,"Disabled!");
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
		TVLog.i(TAG,"Password changed!");
	}
}
