package com.teltavel.barackobamasoundboard;

/**
 * One entry of the sound table: the button's name and the raw clip it plays.
 */
public class Sound {

    private final String name;
    private final int sound;

    public Sound(String name, int sound) {
        this.name = name;
        this.sound = sound;
    }

    public String getName() {
        return name;
    }

    /**
     * The clip's raw resource id.
     */
    public int getSound() {
        return sound;
    }

    @Override
    public String toString() {
        return name;
    }
}
