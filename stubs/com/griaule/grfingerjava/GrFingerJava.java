// Stand-in for the fingerprint SDK (not the real one) and its reader, a device that is not rebuilt:
// one sensor takes each image file put into its folder (system property grfinger.sensor, default
// "sensor" in the working directory) as a capture, in name order, and removes the file.
package com.griaule.grfingerjava;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class GrFingerJava {

    private static final String SENSOR = "sensor";
    /** The thread that takes the sensor's captures; any other reader ends at its next look. */
    private static volatile Thread reader;

    /** The stand-in needs no native libraries. */
    public static void setNativeLibrariesDirectory(File directory) throws GrFingerJavaException {
    }

    /** The stand-in reads no licence. */
    public static void setLicenseDirectory(File directory) throws GrFingerJavaException {
    }

    public static void initializeCapture(IStatusEventListener listener) throws GrFingerJavaException {
        reader = null;
        listener.onSensorPlug(SENSOR);
    }

    public static void finalizeCapture() throws GrFingerJavaException {
        reader = null;
    }

    public static void startCapture(String idSensor, IFingerEventListener fingers, IImageEventListener images)
            throws GrFingerJavaException {
        File folder = new File(System.getProperty("grfinger.sensor", SENSOR));
        folder.mkdirs();
        Thread thread = new Thread(() -> read(folder, idSensor, fingers, images), "sensor " + idSensor);
        thread.setDaemon(true);
        reader = thread;
        thread.start();
    }

    public static void stopCapture(String idSensor) throws GrFingerJavaException {
        reader = null;
    }

    private static void read(File folder, String idSensor, IFingerEventListener fingers, IImageEventListener images) {
        while (reader == Thread.currentThread()) {
            File[] files = folder.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    if (reader != Thread.currentThread()) {
                        return;
                    }
                    capture(file, idSensor, fingers, images);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void capture(File file, String idSensor, IFingerEventListener fingers, IImageEventListener images) {
        BufferedImage read;
        try {
            read = ImageIO.read(file);
        } catch (IOException e) {
            return;
        }
        if (read == null || !file.delete()) {
            return;
        }
        FingerprintImage image = new FingerprintImage(read.getWidth(), read.getHeight());
        image.getGraphics().drawImage(read, 0, 0, null);
        try {
            fingers.onFingerDown(idSensor);
            images.onImageAcquired(idSensor, image);
            fingers.onFingerUp(idSensor);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static BufferedImage getBiometricImage(Template template, FingerprintImage image) throws GrFingerJavaException {
        return mark(template, image, Color.RED);
    }

    public static BufferedImage getBiometricImage(Template template, FingerprintImage image, MatchingContext context)
            throws GrFingerJavaException {
        return mark(template, image, Color.GREEN);
    }

    /** A colour copy of the capture with a circle at each minutia that the template holds. */
    private static BufferedImage mark(Template template, FingerprintImage image, Color colour) throws GrFingerJavaException {
        try {
            JsonNode minutiae = new ObjectMapper(new CBORFactory()).readTree(template.getData());
            JsonNode xs = minutiae.get("positionsX");
            JsonNode ys = minutiae.get("positionsY");
            BufferedImage marked = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = marked.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.setColor(colour);
            for (int i = 0; i < xs.size(); i++) {
                g.drawOval(xs.get(i).asInt() - 4, ys.get(i).asInt() - 4, 8, 8);
            }
            return marked;
        } catch (IOException | RuntimeException e) {
            throw new GrFingerJavaException(e);
        }
    }
}
