/*
 * Describes one row of a permission list, together with the ArrayAdapter that renders it.
 * PermissionAdapter inflates the row layout only when no recycled view is given and caches the
 * child views in a ViewHolder stored as the row's tag. It then binds the title and subtitle from
 * the item at each position.
 */
package info.selmevia.android.BatteryMonitor.u;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.selmevia.android.BatteryMonitor.R;

import java.util.ArrayList;

public class PermissionItem {
    String title = "";
    String action = "";
    String subtitle = "";
    /**
     * brand has no initializer, so it stays null unless a caller sets it.
     */
    String brand;

    static class PermissionAdapter extends ArrayAdapter<PermissionItem> {
        private Context context;
        int layoutResId;
        private ArrayList<PermissionItem> items = new ArrayList<PermissionItem>();

        public PermissionAdapter(Context context, int layoutResourceId, ArrayList<PermissionItem> data) {
            super(context, layoutResourceId, data);

            this.context = context;
            this.layoutResId = layoutResourceId;
            // The same list object goes to the superclass and is kept here; getCount and getView
            // read this field.
            items = data;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows instead of a NullPointerException.
            if (items == null) {
                return 0;
            }

            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            if (row == null) {
                row = View.inflate(getContext(), this.layoutResId, null);

                holder = new ViewHolder(row);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            PermissionItem item = items.get(position);

            holder.titleView.setText(item.title);
            if (!item.subtitle.equals("")) {
                holder.subtitleView.setText(item.subtitle);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared and the view hidden because a recycled row may still show
                // the previous item's subtitle.
                holder.subtitleView.setText("");
                holder.subtitleView.setVisibility(View.GONE);
            }

            return row;
        }
    }

    static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView iconView;

        public ViewHolder(View view) {
            titleView = view.findViewById(R.id.tvName);
            subtitleView = view.findViewById(R.id.tvSubTitle);
            iconView = view.findViewById(R.id.image);
        }
    }
}
