// Stand-in for the fingerprint SDK (not the real one): told when a finger is put on or taken off.
package com.griaule.grfingerjava;

public interface IFingerEventListener {

    void onFingerDown(String idSensor);

    void onFingerUp(String idSensor);
}
