// Stand-in for the fingerprint SDK (not the real one): receives each capture of a sensor.
package com.griaule.grfingerjava;

public interface IImageEventListener {

    void onImageAcquired(String idSensor, FingerprintImage huellaDigital);
}
