/*
 * Response class whose data holds the TokenData with the token string.
 */
package com.pelralia.iotree.domain;

public class PasswordResponseResult extends CommonHttpResponseResult {

    public TokenData data;
}
