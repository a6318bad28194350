// Stand-in for the fingerprint SDK (not the real one): an extracted template, kept as SourceAFIS's bytes.
package com.griaule.grfingerjava;

public class Template {

    private final byte[] data;

    public Template(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
