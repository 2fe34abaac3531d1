package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellenor.afriquelive.models.Trends;

import java.util.List;

/**
 * One row per trend tag. The item id is the index into the trends list, so a click can look the
 * trend up while the list has a header.
 */
public class DrawerTrendsAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Trends> mTrends;

    public DrawerTrendsAdapter(Context context, List<Trends> trends) {
        mContext = context;
        mTrends = trends;
    }

    @Override
    public int getCount() {
        return mTrends == null ? 0 : mTrends.size();
    }

    @Override
    public Object getItem(int position) {
        return mTrends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext != null ? mContext : parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText("#" + mTrends.get(position).getTag());
        return convertView;
    }
}
