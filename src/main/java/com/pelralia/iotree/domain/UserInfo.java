package com.pelralia.iotree.domain;

/**
 * The user profile payload returned with the common result fields.
 */
public class UserInfo extends CommonHttpResponseResult {

    //username, imageName, address, sex, birthday,provincecity
    public UserData data;
}
