/*
 * Response class whose data is one ShareData with users and flag.
 */
package com.pelralia.iotree.domain;

public class ShareList extends CommonHttpResponseResult {
    public ShareData data;
}
