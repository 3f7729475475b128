/*
 * One evaluation: an integer score, a text and a time string.
 */
package com.pelralia.iotree.domain;

public class Evaluate {

    public int score;
    public String content;
    public String evaluateTime;
}
