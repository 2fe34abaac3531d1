package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.premium.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The left drawer rows: one title with its icon per entry. Each row carries its ViewHolder as tag,
 * and the holder's res is the row's icon, by which clicks are told apart.
 */
public class DrawerAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<String> mTitles;
    private final String mCountryCode;
    private final List<Integer> mIcons;

    public DrawerAdapter(Context context, ArrayList<String> titles, String countryCode, List<Integer> icons) {
        mContext = context;
        mTitles = titles;
        mCountryCode = countryCode;
        mIcons = icons;
    }

    @Override
    public int getCount() {
        return mIcons == null ? 0 : mIcons.size();
    }

    @Override
    public Object getItem(int position) {
        return mTitles != null && position < mTitles.size() ? mTitles.get(position) : "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.drawer_icon);
            holder.title = (TextView) convertView.findViewById(R.id.drawer_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.res = mIcons.get(position);
        String title = (String) getItem(position);
        // The first row is the country one; it shows the code of the country in use.
        if (position == 0 && mCountryCode != null) title = title + " (" + mCountryCode.toUpperCase() + ")";
        holder.title.setText(title);
        if (holder.res != 0) {
            holder.icon.setImageResource(holder.res);
        } else {
            holder.icon.setImageDrawable(null);
        }
        return convertView;
    }

    public static class ViewHolder {
        public int res;
        ImageView icon;
        TextView title;
    }
}
