// Stand-in for the fingerprint SDK (not the real one): extraction and matching handed on to SourceAFIS.
package com.griaule.grfingerjava;

import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.awt.image.DataBufferByte;

public class MatchingContext {

    /** SourceAFIS's documented threshold (false match rate 0.01%). */
    static final double THRESHOLD = 40;

    public Template extract(FingerprintImage image) throws GrFingerJavaException {
        try {
            byte[] grey = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            return new Template(new FingerprintTemplate(new com.machinezoo.sourceafis.FingerprintImage(
                    image.getWidth(), image.getHeight(), grey)).toByteArray());
        } catch (RuntimeException e) {
            throw new GrFingerJavaException(e);
        }
    }

    public boolean verify(Template a, Template b) throws GrFingerJavaException {
        try {
            return new FingerprintMatcher(new FingerprintTemplate(a.getData()))
                    .match(new FingerprintTemplate(b.getData())) >= THRESHOLD;
        } catch (RuntimeException e) {
            throw new GrFingerJavaException(e);
        }
    }
}
