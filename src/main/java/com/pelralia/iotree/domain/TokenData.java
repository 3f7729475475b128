/*
 * Holds the token string that PasswordResponseResult carries as data.
 */
package com.pelralia.iotree.domain;

public class TokenData {

    public String token;
}
