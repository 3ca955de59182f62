/*
 * Lets a tag-reading task hand the four tag strings it read back to the screen that started it.
 */
package com.Evnotro.Dj2020;

/** The tags AssetInfoTask or FileInfoTask read, as Audio618972 takes them; all null on failure. */
interface AccessFileCallbackListener {
    void accessFileCallback(String title, String artist, String album, String year);
}
