/*
 * Carries settings IrisController reads: server base, request fields, rotation interval, ad size,
 * placeholder image.
 */
package dalnevo.iris;

public class IrisConfig
{
    public long mDisplayLength;
    public String mIRISUrl;
    public String mAppIdentifier;
    public String mLanguage;
    public boolean mLocationRequired;
    public int mAdHeight;
    public int mAdWidth;
    public int mDefaultImageResourceID;

}
