package com.calvonor.igcdroid;

class Glider
{
    int ID;
    String GliderName;

    Glider(int id, String gg)
    {
        ID = id;
        GliderName = gg;
    }
}
