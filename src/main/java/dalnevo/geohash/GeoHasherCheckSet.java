package dalnevo.geohash;

public class GeoHasherCheckSet {

    public double mMinValue;
    public double mMaxValue;
    public double mMiddleValue;

    /**
     * Check if the value is higher then the middle value
     * @param checkValue the value to check
     * @return true if the value is at or above the middle value
     */
    public boolean check(double checkValue){
        return checkValue >= mMiddleValue;
    }

    public void isHigh(){
        mMinValue = mMiddleValue;
        mMiddleValue = mMinValue + (mMaxValue - mMinValue) / 2.0;
    }

    public void isLow(){
        mMaxValue = mMiddleValue;
        mMiddleValue = mMinValue + (mMaxValue - mMinValue) / 2.0;
    }
}
