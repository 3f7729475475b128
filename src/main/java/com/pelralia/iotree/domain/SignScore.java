/*
 * Response class that adds one SignScoreData as data to the common fields.
 */
package com.pelralia.iotree.domain;

public class SignScore extends CommonHttpResponseResult {
    public SignScoreData data;
}
