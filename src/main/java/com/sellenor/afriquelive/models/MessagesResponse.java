/*
 * Wraps the list of MESSAGES rows; the list stays null until setMESSAGES is called.
 */
package com.sellenor.afriquelive.models;

import java.util.List;

/** The server's comment-list response. */
public class MessagesResponse {

    private List<MESSAGES> MESSAGES;

    public List<MESSAGES> getMESSAGES() { return MESSAGES; }
    public void setMESSAGES(List<MESSAGES> MESSAGES) { this.MESSAGES = MESSAGES; }
}
