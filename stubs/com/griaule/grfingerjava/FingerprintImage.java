// Stand-in for the fingerprint SDK (not the real one): a greyscale capture of the sensor.
package com.griaule.grfingerjava;

import java.awt.image.BufferedImage;

public class FingerprintImage extends BufferedImage {

    public FingerprintImage(int width, int height) {
        super(width, height, TYPE_BYTE_GRAY);
    }
}
