package com.cyroro.gems.run;

// ======================================================================================
// Configuration bean of App.setEmit: listed at set-up and not otherwise used.
public class Emit
{
}
