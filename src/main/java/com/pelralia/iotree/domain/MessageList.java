/*
 * Response class whose data is a list of MessageNews entries.
 */
package com.pelralia.iotree.domain;

import java.util.List;

public class MessageList extends CommonHttpResponseResult {

    public List<MessageNews> data;
}
