package com.veldevel.sara;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout last read it.
 */
final class MaxTextureSize {
    /**
     * Both stay 0 until first set.
     */
    static int width;
    static int height;
}
