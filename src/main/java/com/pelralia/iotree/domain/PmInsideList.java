/*
 * Response class whose data is a list of PmInsideData samples.
 */
package com.pelralia.iotree.domain;

import java.util.List;

public class PmInsideList extends CommonHttpResponseResult {
    public List<PmInsideData> data;
}
