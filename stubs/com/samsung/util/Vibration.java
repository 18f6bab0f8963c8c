/*
 * Device stand-in for the Samsung vibration API, which no registry serves: the host has no motor.
 */
package com.samsung.util;

public class Vibration {

    public static void start(int duration, int strength) {
    }
}
