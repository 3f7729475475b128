package com.pelralia.iotree.domain;

/**
 * Rank, score and sign-in streak; sign is the sign-in state for today.
 */
public class ScoreData {
    //排名
    public int rank;
    //百分比
    public int percent;
    //总分值
    public int totalScore;
    //签到连续日
    public int signDayCount;
    //当日签到状态
    public boolean sign;
}
