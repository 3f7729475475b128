/*
 * Score and consecutive sign-in day count returned after signing in.
 */
package com.pelralia.iotree.domain;

public class SignScoreData {
    public int score;
    public int signDayCount;
}
