package com.google.android.gms.vision.barcode;

/**
 * Stand-in for com.google.android.gms.vision.barcode.Barcode from Google Play services vision
 * (play-services-vision), which no registry serves. Written from the app's calls:
 * BarcodeScannerFragment reads the value and compares valueFormat with PRODUCT and TEXT, and
 * passes the format mask 1697 (CODE_128 | EAN_13 | ITF | UPC_A | UPC_E) to the detector.
 */
public class Barcode {
    // Symbologies: bits of the mask given to BarcodeDetector.Builder.setBarcodeFormats.
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int EAN_13 = 32;
    public static final int ITF = 128;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;

    // What the value holds.
    public static final int PRODUCT = 5;
    public static final int TEXT = 7;

    /** The decoded value as encoded in the barcode. */
    public String rawValue;

    /** PRODUCT for UPC/EAN product codes, otherwise TEXT. */
    public int valueFormat;
}
