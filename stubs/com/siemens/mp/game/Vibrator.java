package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's vibrator (com.siemens.mp.game.Vibrator): the host has none, so it
 * prints how long the phone would vibrate on standard output.
 */
public class Vibrator {

    public static void triggerVibrator(int duration) {
        System.out.println("Vibrator: " + duration + " ms");
    }
}
