/*
 * Station row callbacks: a tap, and a request to reload the list.
 */
package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.Station;

public interface OnStationClickListener {
    void onClick(Station station);

    void onReloadList(Station station);
}
