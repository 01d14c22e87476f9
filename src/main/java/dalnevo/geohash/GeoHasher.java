package dalnevo.geohash;

/**
 * Creates a binary geohash from latitude and longitude coordinates.
 * The lat and lng value methods return for every step whether the value is in the upper or lower half
 */
public class GeoHasher {

    /**
     * Converts values to hash byte array
     * @param lat coordinate to convert
     * @param lng coordinate to convert
     * @param hashlength the byte lenght of the hash
     * @return hash as byte array
     */
    public static byte[] createHash(double lat, double lng, int hashlength) {
        int precision = (hashlength*8)/2;

        boolean[] latResults = createLatValues(lat, precision);
        boolean[] longResults = createLngValues(lng, precision);

        byte hashByte = 0;
        byte[] hashBytes = new byte[hashlength];
        int index = 0;
        int hashBytesCounter = 0;
        for(int x = 0; x < hashlength; x++) {
            for (int b = 0; b < 4; b++) {
                if (latResults[index]) {
                    hashByte += getByteValueUneven(b);
                }
                if (longResults[index]) {
                    hashByte += getByteValueEven(b);
                }
                index++;
            }
            hashBytes[hashBytesCounter] = hashByte;
            hashBytesCounter++;
            hashByte = 0;
        }
        return hashBytes;
    }

    /**
     * Get the byte value for even indexes by position in byte.
     * @param position in byte
     * @return the value as a byte
     */
    private static byte getByteValueEven(int position){
        byte evenIndex = 0;
        switch (position) {
            case 0:
                evenIndex = (byte)0x40;
                break;
            case 1:
                evenIndex = (byte)0x10;
                break;
            case 2:
                evenIndex = (byte)0x04;
                break;
            case 3:
                evenIndex = (byte)0x01;
                break;
            default:
                evenIndex = 0;
        }
        return evenIndex;
    }

    /**
     * Get the byte vallue for uneven indexes by poisition in byte
     * @param position in byte
     * @return the value as byte
     */
    private static byte getByteValueUneven(int position){
        byte unevenIndex = 0;
        switch (position) {
            case 0:
                unevenIndex = (byte)0x80;
                break;
            case 1:
                unevenIndex = (byte)0x20;
                break;
            case 2:
                unevenIndex = (byte)0x08;
                break;
            case 3:
                unevenIndex = (byte)0x02;
                break;
            default:
                unevenIndex = 0;
        }
        return unevenIndex;
    }

    public static boolean[] createLatValues(double value, int repeat){
        GeoHasherCheckSet geoHasherLatCheckSet = new GeoHasherCheckSet();
        geoHasherLatCheckSet.mMinValue = -90.0;
        geoHasherLatCheckSet.mMiddleValue  = 0.0;
        geoHasherLatCheckSet.mMaxValue = 90.0;

        return checkValues(geoHasherLatCheckSet, value, repeat);
    }

    public static boolean[] createLngValues(double value, int repeat){
        GeoHasherCheckSet geoHasherLngCheckSet = new GeoHasherCheckSet();
        geoHasherLngCheckSet.mMinValue = -180.0;
        geoHasherLngCheckSet.mMiddleValue  = 0.0;
        geoHasherLngCheckSet.mMaxValue = 180.0;

        return checkValues(geoHasherLngCheckSet, value, repeat);
    }

    private static boolean[] checkValues(GeoHasherCheckSet geoHasherCheckSet, double value, int repeat){
        boolean[] result = new boolean[repeat];
        for(int x = 0; x < repeat; x++){
            result[x] = geoHasherCheckSet.check(value);
            if(result[x]){
                geoHasherCheckSet.isHigh();
            } else {
                geoHasherCheckSet.isLow();
            }
        }
        return result;
    }
}
