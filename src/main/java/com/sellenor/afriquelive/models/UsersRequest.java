package com.sellenor.afriquelive.models;

/** The server's answer to a user-profile search. */
public class UsersRequest {
}
