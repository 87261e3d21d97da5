package com.beldatro.Saadlamjarredsong;

// Kind of player the screens hand to the service.
public enum PlayerType
{
    /**
     * The only kind of player.
     */
    STREAM
}
