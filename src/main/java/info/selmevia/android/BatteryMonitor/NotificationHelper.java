/*
 * Checks through reflection on AppOpsManager whether the app may post notifications and, if not,
 * shows an alert offering to open the app's settings. showNotificationDisabledDialog calls
 * isNotificationAllowed and then showDialog. Every failure inside the check counts as allowed, so
 * errors suppress the dialog rather than show it.
 */
package info.selmevia.android.BatteryMonitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationHelper {
	private static final String CHECK_OP_METHOD = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION_FIELD = "OP_POST_NOTIFICATION";
	
	/**
	 * Returns true only once the dialog has been shown. A null context, allowed notifications or
	 * any exception give false, including a failure to add the dialog window.
	 */
	public static boolean showNotificationDisabledDialog(final Context context) {
		try {
			if (context != null) {
				if (isNotificationAllowed(context) == false) {
					showDialog(context, context.getString(R.string.app_name),
							context.getString(R.string.samsung_notification_disabled),
							context.getString(R.string.app_info),
							context.getString(R.string.ok),
							new DialogInterface.OnClickListener()
			            {
			                // The OK button does nothing beyond dismissing the dialog.
			                public void onClick(DialogInterface dialog, int which)
			                {
			                }
			        });
					return true;
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Below KitKat, when the AppUtils device check is false, or with a null context, no lookup is
	 * made and true is returned.
	 */
	@SuppressLint("NewApi")
	private static boolean isNotificationAllowed(Context context) {
		int apiVersion = Build.VERSION.SDK_INT;			    	
		if (apiVersion < Build.VERSION_CODES.KITKAT) {
			return true;
		}
		
		if (AppUtils.isSamsungLollipopMr1OrLater() == false) {
			return true;
		}
		
		if (context == null) {
			return true;
		}
		
		try { 
			
			AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = context.getApplicationInfo();
			String pkg = context.getApplicationContext().getPackageName();
			int uid = appInfo.uid;

	        Class appOpsClass = null;

            try {
                // Resolves the same class by name. OP_POST_NOTIFICATION and checkOpNoThrow(int,
                // int, String) are hidden members, so they are reached reflectively.
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_METHOD, new Class[] {int.class,
                    int.class, String.class});
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION_FIELD);

                // The field is static, so the argument given to get is ignored.
                int value = (Integer)opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as allowed; any other mode is treated as disabled.
                return ((Integer) checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

            } catch (ClassNotFoundException e) {
    			e.printStackTrace();
    			return true;
            } catch (NoSuchMethodException e) {
    			e.printStackTrace();
    			return true;
            } catch (NoSuchFieldException e) {
    			e.printStackTrace();
    			return true;
            } catch (InvocationTargetException e) {
    			e.printStackTrace();
    			return true;
            } catch (IllegalAccessException e) {
    			e.printStackTrace();
    			return true;
            } catch (Exception e) {
    			e.printStackTrace();
    			return true;
            } catch (Error e) {
    			e.printStackTrace();
    			return true;
            }
						
		} catch (Exception e) {
			e.printStackTrace();			
		}
	
		return true;
	}
	
	/**
	 * The neutral button opens this app's settings screen through AppUtils, while the positive
	 * button uses the listener passed in.
	 */
	private static void showDialog(final Context context, String title, String message, String neutralTitle, String positiveTitle, DialogInterface.OnClickListener listener) {
		DialogInterface.OnClickListener onNeutral = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			     AppUtils.openAppSettings(context, context.getPackageName());
			}
		};
		
		// Wrapping the context supplies a Holo theme so the builder can work from a context
		// without one.
		Context contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_DarkActionBar);
		AlertDialog dialog = new AlertDialog.Builder(contextThemeWrapper)
			.setTitle(title)
			.setMessage(message)
	        .setPositiveButton(positiveTitle, listener)
	        .setNeutralButton(neutralTitle, onNeutral)
	    	.create();
		// The system-alert window type lets the dialog appear without an activity window token. It
		// must be set before show(), and show() throws if the app may not add that window type.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}
}
