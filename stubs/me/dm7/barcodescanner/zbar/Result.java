/*
 * Stand-in for the ZBar barcode scanner's Result (me.dm7.barcodescanner:zbar): the text of one
 * scanned code.
 */
package me.dm7.barcodescanner.zbar;

public class Result {

    private final String mContents;

    Result(String contents) {
        mContents = contents;
    }

    public String getContents() {
        return mContents;
    }
}
