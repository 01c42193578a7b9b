/*
 * Pairs an int ID with a glider name string.
 */
package com.calvonor.igcdroid;

class Glider
{
    int ID;
    String GliderName;

    Glider(int id, String name)
    {
        ID = id;
        GliderName = name;
    }
}
