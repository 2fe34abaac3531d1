package com.sellenor.afriquelive.utils;

public class StringHelper {

    /** Doubles single quotes for use inside an SQL string literal. */
    public static String escapeSQL(String s) {
        if (s == null) return null;
        return s.replace("'", "''");
    }
}
