/*
 * A callback that receives the Categorie the user tapped.
 */
package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.Categorie;

public interface OnCategoryClickListener {
    void onCategoryClick(Categorie categorie);
}
