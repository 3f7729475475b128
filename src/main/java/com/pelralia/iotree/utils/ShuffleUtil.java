package com.pelralia.iotree.utils;

import java.util.Random;

/**
 * A random SeekBar progress inside the band of each wind level, so that a tap on the level button
 * always moves the bar. C1 has five bands of 0-100, C2 three.
 */
public class ShuffleUtil {

    private static final Random random = new Random();

    private static int pick(int from, int to) {
        return from + random.nextInt(to - from + 1);
    }

    public static int getArrayOneDataCOne() {
        return pick(0, 12);
    }

    public static int getArrayTwoDataCOne() {
        return pick(13, 37);
    }

    public static int getArrayThreeDataCOne() {
        return pick(38, 62);
    }

    public static int getArrayFourDataCOne() {
        return pick(63, 87);
    }

    public static int getArrayFiveDataCOne() {
        return pick(88, 100);
    }

    public static int getArrayOneDataCTwo() {
        return pick(0, 25);
    }

    public static int getArrayThreeDataCTwo() {
        return pick(26, 75);
    }

    public static int getArrayFiveDataCTwo() {
        return pick(76, 100);
    }
}
