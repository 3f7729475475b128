/*
 * Response class that adds one Evaluate as data to the common result fields.
 */
package com.pelralia.iotree.domain;

public class EvaluateResult extends CommonHttpResponseResult {

    public Evaluate data;
}
