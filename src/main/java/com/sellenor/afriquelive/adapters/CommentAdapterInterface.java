/*
 * Lets callers clear a comment list, read an entry by index, and read or increment its like and
 * unlike counts.
 */
package com.sellenor.afriquelive.adapters;

import java.util.Map;

public interface CommentAdapterInterface {
    void clear();
    public Map<String, String> getEntry(int i);
    public int getLikes(int i);
    public int getUnLikes(int i);
    public int incrementLikes(int i);
    public int incrementUnLikes(int i);
}
