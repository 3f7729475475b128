/*
 * Response class that adds one ScoreData as data to the common fields.
 */
package com.pelralia.iotree.domain;

public class ScoreInfo  extends CommonHttpResponseResult{
    public ScoreData data;
}
