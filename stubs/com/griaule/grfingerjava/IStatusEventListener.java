// Stand-in for the fingerprint SDK (not the real one): told when a sensor is plugged or unplugged.
package com.griaule.grfingerjava;

public interface IStatusEventListener {

    void onSensorPlug(String idSensor);

    void onSensorUnplug(String idSensor);
}
