/*
 * Adds nothing to ArrayList; it only gives feed lists a type of their own.
 */
package com.sellenor.afriquelive.utils;

import java.util.ArrayList;

public class FeedList<T> extends ArrayList<T> {
}
