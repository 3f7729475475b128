/*
 * Response class whose data is one ServiceData with orders and types.
 */
package com.pelralia.iotree.domain;

public class ServiceList extends CommonHttpResponseResult {
    public ServiceData data;
}
