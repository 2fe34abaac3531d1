/*
 * Holds only a numeric id, 0 until setId is called.
 */
package com.sellenor.afriquelive.models;

public class Comments {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
