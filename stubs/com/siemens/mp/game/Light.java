package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight (com.siemens.mp.game.Light): there is no lamp on the
 * host, so it prints the state on standard output.
 */
public class Light {

    public static void setLightOn() {
        System.out.println("Light: on");
    }

    public static void setLightOff() {
        System.out.println("Light: off");
    }
}
