/*
 * Response class whose data is a list of ServiceProgress steps.
 */
package com.pelralia.iotree.domain;

import java.util.List;

public class ServiceProgressArray extends CommonHttpResponseResult {
    public List<ServiceProgress> data;
}
