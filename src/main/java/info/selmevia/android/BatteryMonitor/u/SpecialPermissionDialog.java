/*
 * Shows a non-cancelable dialog that lists vendor-specific settings screens for the current
 * device. It builds PermissionItem entries by brand and shows them through PermissionAdapter in a
 * ListView. A row click dispatches on the item's brand and action to AutoStartSettings or
 * ProtectedAppSettings. On devices matching neither brand check the list is empty, so the layout's
 * empty view appears instead.
 */
package info.selmevia.android.BatteryMonitor.u;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import info.selmevia.android.BatteryMonitor.AppUtils;
import info.selmevia.android.BatteryMonitor.R;

import java.util.ArrayList;

public class SpecialPermissionDialog {
    public static void showSpecialPermissionDialog(final Context context) {
        if (context == null) {
            return;
        }
        
        try {
            final ArrayList<PermissionItem> items = new ArrayList<>();
            String title = context.getString(R.string.special_permission);
            // The Xiaomi check runs first, so a device matching both checks gets only the Xiaomi
            // entries. The brand label is appended to the title in parentheses, after the
            // special-permission text.
            if (AppUtils.isXiaomiDevice()) {
                title += " (" + context.getString(R.string.brand_xiaomi) + ")";
                
                PermissionItem item = new PermissionItem();
                item.title = context.getString(R.string.special_autostart);
                item.action = "autostart";
                item.brand = "xiaomi";
                item.subtitle = context.getString(R.string.special_autostart_subtitle_xiaomi);
                items.add(item);
                
                item = new PermissionItem();
                item.title = context.getString(R.string.special_protected_process);
                item.action = "protected";
                item.brand = "xiaomi";
                item.subtitle = context.getString(R.string.special_protected_subtitle_xiaomi);
                items.add(item);                
            } else if (AppUtils.isHuaweiDevice()) {
                title += " (" + context.getString(R.string.brand_huawei) + ")";
                
                // Huawei entries set no subtitle, so it stays the empty string and the adapter
                // hides the subtitle view.
                PermissionItem item = new PermissionItem();
                item.title = context.getString(R.string.special_autostart);
                item.action = "autostart";
                item.brand = "huawei";
                items.add(item);
                
                item = new PermissionItem();
                item.title = context.getString(R.string.special_protected_process);
                item.action = "protected";
                item.brand = "huawei";
                items.add(item); 
            }
            
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflated with no parent, because AlertDialog.Builder.setView attaches the view
            // later.
            View view = inflater.inflate(R.layout.special_permission_dialog, null);

            ListView lvPermission = view.findViewById(R.id.lvPermission);

            TextView emptyView = view.findViewById(R.id.emptyView); 
            // ListView shows the empty view by itself whenever the adapter reports zero rows.
            lvPermission.setEmptyView(emptyView);
            lvPermission.setAdapter(new PermissionItem.PermissionAdapter(context, R.layout.special_permission_list_row, items));
            lvPermission.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (context != null) {
                            // Every item added above has its brand set, so equals is never called
                            // on null here. Both brands route to the same two settings helpers.
                            PermissionItem item = items.get(position);
                            if (item.brand.equals("xiaomi")) {
                                if (item.action.equals("autostart")) {
                                    AutoStartSettings.open(context);
                                } else if (item.action.equals("protected")) {
                                    ProtectedAppSettings.open(context);
                                }
                            } else if (item.brand.equals("huawei")) {
                                if (item.action.equals("autostart")) {
                                    AutoStartSettings.open(context);
                                } else if (item.action.equals("protected")) {
                                    ProtectedAppSettings.open(context);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            String positiveText = context.getString(R.string.ok);
            String neutralText = context.getString(R.string.cancel);

            // The OK listener does nothing; the dialog dismisses itself when the button is
            // clicked, and this button is the only way to close it.
            DialogInterface.OnClickListener positiveClicked = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            DialogInterface.OnClickListener neutralClicked = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);

            builder.setView(view);
            // With cancelable off, the back key and touches outside the dialog do not dismiss it.
            builder.setCancelable(false);
            builder.setPositiveButton(positiveText, positiveClicked);

            android.app.AlertDialog ad = builder.show();
            // Any failure while adjusting the message text is caught here, so the dialog that is
            // already shown stays as it is.
            try {
                TextView tvMessage = ad.findViewById(android.R.id.message);
                tvMessage.setTextSize(16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
