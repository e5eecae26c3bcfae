/*
 * Notification listener that, on Oreo or later, handles each posted notification and each
 * notification already active when the listener connects, acting only on those from the system
 * package android. It snoozes alert-window notifications, and foreground-service notifications
 * that list foreground apps, for one hour; for every system notification it also sets
 * AppState.isEnabled and AppState.startDate. Static helpers check whether this app is an enabled
 * listener, toggle the component off and on to prompt a rebind, and open the system listener
 * settings. Two of them poll on an AsyncTask until the user enables the listener and then open
 * BatteryMonitorActivity or PermissionCheckActivity. serviceContext and listenerConnected are
 * static fields shared with the rest of the app.
 */
package info.selmevia.android.BatteryMonitor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.Date;
import java.util.Set;

@SuppressLint("NewApi")
public class NLService extends NotificationListenerService {

	/**
	 * Set to true only by the two waitForListener helpers once polling sees the listener enabled;
	 * nothing here resets it.
	 */
	public static boolean listenerConnected = false;
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, passed to each snoozeNotification call.
	 */
	private static final long SNOOZE_DURATION_MS = 60 * 60 * 1000; // 1 hour
	
	/**
	 * Set to the service in onCreate and cleared to null in onUnbind.
	 */
	public static Context serviceContext = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("battery", "*** NLService: onCreate");
		serviceContext = this;
	}
	
	
	@Override
	public boolean onUnbind(Intent intent) {
		serviceContext = null;
		Log.d("battery", "*** NLService: onUnbind");
		return super.onUnbind(intent);
	}


	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		// Notifications already showing when the listener connects go through the same handling as
		// newly posted ones.
		scanActiveNotifications();
	}
	
	@Override
	public void onListenerDisconnected() {
		super.onListenerDisconnected();
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Below Oreo, posted notifications are ignored; notification channel ids, which
		// snoozeSystemNotifications matches on, exist from Oreo onward.
		if (AppUtils.isOreoOrLater()) {
			// Packages containing "selmevia" are left out of the log only; every notification is
			// still handled.
			if (!sbn.getPackageName().contains("selmevia")) {
				Log.d("battery", "*** NLService: onNotificationPosted - " + " " + sbn.getPackageName());
			}

			handleNotification(sbn);
		}
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.d("battery", "*** NLService: onNotificationRemoved");
	}
	
	private String getTickerText(StatusBarNotification sbn) {
		
		// Returns an empty string when either the notification or its ticker text is null.
		String tickerText = "";
		Notification notification = sbn.getNotification();
		if (notification != null) {
			CharSequence text = notification.tickerText;
			if (text != null) {
				tickerText = text.toString();
			}
		}
		
		return tickerText; 
	}
	
	private void scanActiveNotifications() {
		
		if (AppUtils.isOreoOrLater()) {
			try {
				StatusBarNotification[] activeNotifications = getActiveNotifications();
				if (activeNotifications != null) {
					// Each active notification is handled in turn, and one exception stops the
					// remaining ones, since the try block surrounds the whole loop.
					for (int i=0; i!=activeNotifications.length; i++) {
						handleNotification(activeNotifications[i]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static boolean isListenerEnabled(Context context) {
		if (context != null) {
			String packageName = context.getPackageName();
			// Compares this app's package name with each package the system lists as an enabled
			// notification listener; a null context gives false.
			Set<String> listeners = NotificationManagerCompat.getEnabledListenerPackages(context);
			for (String s : listeners) {
				if (s.equals(packageName)) {
					return true;
				}
			}
		}

		return false;
	}


	@TargetApi(Build.VERSION_CODES.O)
	private void handleNotification(StatusBarNotification sbn) {
		
		try {

			Notification n = sbn.getNotification();
			String packageName = sbn.getPackageName();

			if (n != null) {
                if (packageName != null) {
                    // Only notifications from the system package android are processed, and every
                    // other package is skipped.
                    if (sbn.getPackageName().equals("android")) {

                        // Snoozing runs before raiseNotification, and raiseNotification runs for
                        // every system notification, whether it was snoozed or not.
                        snoozeSystemNotifications(sbn);

                        raiseNotification(n, packageName);
                    }
                }
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void raiseNotification(Notification n, String packageName) {
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        Log.d("battery", "*** NLService: raiseNotification: " + packageName + " - " + n.getChannelId());
		}
		else {
			Log.d("battery", "*** NLService: raiseNotification: " + packageName);
		}


		// Updates the shared AppState so that the app is enabled and startDate holds the time this
		// notification was handled.
		AppState.isEnabled = true;
		AppState.startDate = new Date();
	}
	
	
	public static void restartNotificationService(Context context) {
		
		try {
			
			if (AppUtils.isOreoOrLater()) {
				
				if (context == null)
					return;
				
				Log.d("battery", "*** NLService restartNotificationService4Android8() called");
				
				ComponentName listener = new ComponentName(context, NLService.class);

				PackageManager pm = context.getPackageManager();

				// The component is disabled and then re-enabled, with DONT_KILL_APP keeping the
				// process alive, to prompt the system to unbind and rebind the listener.
				pm.setComponentEnabledSetting(listener,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);

				pm.setComponentEnabledSetting(listener,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	public static void openNotificationListenerSettings(Context context) {
		
		if (context == null) return;
		
		// Opens the system screen where the user grants notification access; a null context does
		// nothing.
		Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
		context.startActivity(intent);
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	private void snoozeSystemNotifications(StatusBarNotification sbn) {

        if (sbn == null) return;

        Notification n = sbn.getNotification();
        String packageName = sbn.getPackageName();
        if (n == null) return;
        if (!packageName.equals("android")) return;
        String notificationChannelId = n.getChannelId();
        if (notificationChannelId == null) return;

        // Alert-window channels are matched by prefix. FOREGROUND_SERVICE notifications are
        // snoozed only when their extras contain a non-empty android.foregroundApps array, so a
        // one-entry array snoozes while an empty or absent one does not.
        if (notificationChannelId.startsWith("com.android.server.wm.AlertWindowNotification")) {
            snoozeNotification(sbn.getKey(), SNOOZE_DURATION_MS);
        }
        else if (notificationChannelId.equals("FOREGROUND_SERVICE")) {
            Bundle extras = n.extras;
            if (extras != null) {
                if (extras.containsKey("android.foregroundApps")) {
                    String[] fgApps = n.extras.getStringArray("android.foregroundApps");
                    if ((fgApps != null) && (fgApps.length > 0)) {
                        snoozeNotification(sbn.getKey(), SNOOZE_DURATION_MS);
                    }
                }
            }
        }
	}

	public static void waitForListenerThenOpenMain(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				if (context == null) {
					return;
				}

				// Polls isListenerEnabled every 800 ms on a background thread; it stops after 181
				// failed checks with 181 sleeps, about 144.8 s. onPostExecute then runs on the
				// main thread and acts only if the last check saw the listener enabled.
				AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
					boolean connected = false;
					int attempts = 0;

					@Override
					protected Void doInBackground(Integer... params) {
						try {
							boolean shouldRun = true;

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								while (shouldRun) {
									connected = NLService.isListenerEnabled(context);
									if (connected) {
										shouldRun = false;
									} else {
										// An interrupted sleep jumps to the catch with connected
										// still false, so onPostExecute does nothing.
										Thread.sleep(800);
										attempts++;

										if (attempts > 180) {
											shouldRun = false;
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);

						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

								if (!connected) {
									return;
								}

								// On success the shared flag is set, and BatteryMonitorActivity is
								// started as a new task with CLEAR_TOP, because the context may
								// not be an activity.
								NLService.listenerConnected = true;

								if (context != null) {
									Intent i = new Intent();
									i.setClass(context, BatteryMonitorActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(i);
								}

								System.gc();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("battery", "***** Cannot show MainActivity (i)... " + e.getMessage());
						}
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

				};

				task.execute(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("battery", "*** Cannot show BatteryMonitorActivity... " + e.getMessage());
		}
	}

	/**
	 * Uses the same polling and timeout as waitForListenerThenOpenMain, but on success opens
	 * PermissionCheckActivity instead.
	 */
	public static void waitForListenerThenOpenPermissions(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				if (context == null) {
					return;
				}

				AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
					boolean connected = false;
					int attempts = 0;

					@Override
					protected Void doInBackground(Integer... params) {
						try {
							boolean shouldRun = true;

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								while (shouldRun) {
									connected = NLService.isListenerEnabled(context);
									if (connected) {
										shouldRun = false;
									} else {
										Thread.sleep(800);
										attempts++;

										if (attempts > 180) {
											shouldRun = false;
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);

						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

								if (!connected) {
									return;
								}

								// The listener is marked connected before the activity is started,
								// even if context turns out to be null.
								NLService.listenerConnected = true;

								if (context != null) {
									Intent i = new Intent();
									i.setClass(context, PermissionCheckActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(i);
								}

								System.gc();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("battery", "***** Cannot show MainActivity (i)... " + e.getMessage());
						}
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

				};

				task.execute(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("battery", "*** Cannot show BatteryMonitorActivity... " + e.getMessage());
		}
	}
}
