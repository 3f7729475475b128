/*
 * Profile fields for one user; sex is an int and birthday a string.
 */
package com.pelralia.iotree.domain;

public class UserData {

    public String username;
    public String imageName;
    public String address;
    public int sex;
    public String birthday;
    //省份城市
    public String provincecity;
    public String phone;
}
