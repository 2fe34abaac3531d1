/*
 * Holds the views of one category row, fills them from a Categorie in bindData and turns taps into
 * OnCategoryClickListener calls. A click reads the holder's current adapter position and passes
 * the item at that index of the list shared with the adapter. bindData shows either the flag image
 * or the text glyph, never both, depending on getGlyphImg.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.fonts.MusicTextView;
import com.sellenor.afriquelive.interfaces.OnCategoryClickListener;
import com.sellenor.afriquelive.models.Categorie;
import com.sellenor.afriquelive.premium.R;

import java.util.List;

public class CategorieViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {

    public MusicTextView categorieGlyph;
    public TextView categorieName;
    public ImageView categorieBT;
    public ImageView categorieGlyphImg;
    public ImageView categoriePhoto;

    private Context mContext;
    private OnCategoryClickListener mOnCategoryClickListener;

    /**
     * Same list object the adapter binds from, so a click index matches what the adapter shows.
     */
    List<Categorie> mList;

    public CategorieViewHolders(Context context,View itemView,List<Categorie> list,OnCategoryClickListener onCategoryClickListener) {
        super(itemView);
        itemView.setOnClickListener(this);

        mList = list;
        mContext = context;

        mOnCategoryClickListener = onCategoryClickListener;

        // Ids missing from the inflated layout give null; listener setup checks for that, but
        // bindData uses the name, glyph and glyph image views unchecked, so any layout bound here
        // must contain them.
        categorieName = (TextView)itemView.findViewById(R.id.categorie_name);
        categorieGlyph = (MusicTextView)itemView.findViewById(R.id.categorie_glyph);
        categorieGlyphImg = (ImageView)itemView.findViewById(R.id.categorie_glyph_img);
        categoriePhoto = (ImageView)itemView.findViewById(R.id.categorie_photo);
        categorieBT = (ImageView)itemView.findViewById(R.id.categorie_bt);
        itemView.setOnClickListener(this);

        // Child views share the same handler, so tapping them reports the row's category too.
        if (null!=categorieGlyph) categorieGlyph.setOnClickListener(this);
        if (null!=categorieGlyph) categorieGlyph.setOnClickListener(this);
        if (null!=categoriePhoto) categoriePhoto.setOnClickListener(this);
        if (null!=categorieBT) categorieBT.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        final int pos = getAdapterPosition();
        // Without a list, a listener or a position (a refresh underway), clicks do nothing.
        if (pos != RecyclerView.NO_POSITION && null!=mList && null!=mOnCategoryClickListener){
            mOnCategoryClickListener.onCategoryClick(mList.get(pos));
        }
    }

    public void bindData(Categorie cat) {
        this.categorieName.setText(cat.getName());
        // The adapter stores -1 when no flag applies; a positive resource id shows the image and
        // hides the glyph.
        if (cat.getGlyphImg()>0) {
            categorieGlyphImg.setImageResource(cat.getGlyphImg());
            categorieGlyph.setVisibility(View.GONE);
            categorieGlyphImg.setVisibility(View.VISIBLE);
        } else {
            categorieGlyph.setText(cat.getGlyph());
            categorieGlyph.setVisibility(View.VISIBLE);
            categorieGlyphImg.setVisibility(View.GONE);
        }
        // -1 means no photo, and the photo view is then left as it is.
        if (cat.getPhoto()!=-1) this.categoriePhoto.setImageResource(cat.getPhoto());
    }
}
