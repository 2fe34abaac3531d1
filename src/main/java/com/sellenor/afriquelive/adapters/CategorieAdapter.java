/*
 * Adapts a list of Categorie items to a RecyclerView with two row layouts: items flagged as footer
 * get view type 2 and the footer layout, and all others get type 1. At bind time the item with
 * code "AL1" gets a flag image looked up from the last selected country code. Every other item
 * gets -1, which the holder reads as "show the text glyph". Clicks are handled in the holder,
 * which receives the whole list and the listener.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnCategoryClickListener;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.premium.R;

import java.util.List;

public class CategorieAdapter extends RecyclerView.Adapter<CategorieViewHolders> {

    private List<Categorie> itemList;
    private Context context;
    private OnCategoryClickListener mOnCategoryClickListener;
    private String mCountry;

    public CategorieAdapter(Context context, List<Categorie> itemList, OnCategoryClickListener onCategoryClickListener) {
        this.itemList = itemList;
        this.context = context;
        this.mOnCategoryClickListener = onCategoryClickListener;
        // Read once, so a later change of the selected country is not seen by this adapter; an
        // empty code is turned into null so binding only has to test for null.
        mCountry = Settings.getInstance(context).getLastSelectedCode();
        if (null != mCountry) {
            if (mCountry.equals("")) mCountry = null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (itemList.get(position).isFooter()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public CategorieViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView;
        if (viewType == 2) {
            layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.categorie_items_footer, null);
        } else {
            layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.categorie_items, null);
        }
        return new CategorieViewHolders(context, layoutView, itemList, mOnCategoryClickListener);
    }

    @Override
    public void onBindViewHolder(CategorieViewHolders holder, int position) {
        Categorie categorie = itemList.get(position);
        if (null!=mCountry && categorie.getCode().equals("AL1")) {
            // Use flag
            try {
                // Example: country "FR" looks up key "fr"; any failure of the lookup, such as no
                // flag for that code, falls to the catch and the text glyph is used.
                int chan_flag = Config.FLAGS_RESOURCES.get(mCountry.toLowerCase());
                // The value is written into the shared model on every bind, so a flag set earlier
                // is always overwritten.
                categorie.setGlyphImg(chan_flag);
            } catch (Exception e) {
                categorie.setGlyphImg(-1);
            }
        } else {
            // Use Glyph
            categorie.setGlyphImg(-1);
        }
        holder.bindData(categorie);
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }
}
