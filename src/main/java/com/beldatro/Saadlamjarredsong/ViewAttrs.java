package com.beldatro.Saadlamjarredsong;

// Attribute arrays of the app's custom views.
class ViewAttrs
{
    static class Styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
