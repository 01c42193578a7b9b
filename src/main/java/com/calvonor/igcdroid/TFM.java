/*
 * Three-valued flag: true, false, or not yet known.
 */
package com.calvonor.igcdroid;

enum TFM
    {
    eTrue, eFalse, eMaybe
    }
