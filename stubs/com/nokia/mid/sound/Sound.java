package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound: the phone's tone player. The emulator has none, so a
 * sound plays nothing.
 */
public class Sound
{

    public Sound(byte[] data, int type)
    {
    }

    public void play(int loop)
    {
    }

    public void stop()
    {
    }
}
