/*
 * Stand-in for the ZBar barcode scanner's BarcodeFormat (me.dm7.barcodescanner:zbar).
 */
package me.dm7.barcodescanner.zbar;

public final class BarcodeFormat {

    public static final BarcodeFormat QRCODE = new BarcodeFormat();

    private BarcodeFormat() {
    }
}
