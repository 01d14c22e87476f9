package dalnevo.geohash;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Handles the creation of the location message
 */
public class MessageFactory {

    private static final String TAG = "messagefactory";

    private static final byte MESSAGEVERSION = 2;
    private static final byte MESSAGETYPELOCATION = 1;

    private static final byte MESSAGELENGHTLOCATION = 17;

    /**
     * Created the location message
     * @param deviceId the device ID this is 4 bytes in length
     * @param password user password
     * @param lat latitude
     * @param lng longitude
     * @param batteryPercentage current battery level in procent
     * @param charging the charging status
     * @return byte array
     */
    public static byte [] createLocationMessage(int deviceId, String password, double lat, double lng, int batteryPercentage, boolean charging){
        byte [] messageLength = new byte[1];
        byte [] messageVersion = new byte[1];
        byte [] messageType = new byte[1];
        byte [] deviceIDBytes = intToByteArray(deviceId);
        byte [] idCheckSumBytes = intToByteArray(createIDChecksum(password.getBytes()));
        byte [] location;

        //set the right values that are needed
        messageLength[0] = MESSAGELENGHTLOCATION;
        messageVersion[0] = MESSAGEVERSION;
        messageType[0] = MESSAGETYPELOCATION;
        location = GeoHasher.createHash(lat, lng, 6);

        Log.d(TAG, String.format("sending lat %s, long %s", lat, lng));

        //assemble the message location update
        byte [] message = appendBytesArrays(messageLength, messageVersion);
        message = appendBytesArrays(message, messageType);
        message = appendBytesArrays(message, deviceIDBytes);
        message = appendBytesArrays(message, idCheckSumBytes);
        message = appendBytesArrays(message, location);
        byte [] batteryAndCharging = new byte[1];
        batteryAndCharging[0] = createChargingByte(batteryPercentage, charging);
        message = appendBytesArrays(message, batteryAndCharging);

        return message;
    }

    /**
     * helper method to combine two byte arrays
     * @param array1 the first part
     * @param array2 the part appended after the first
     * @return the combined array
     */
    private static byte [] appendBytesArrays(byte [] array1, byte [] array2){
        byte [] a3 = new byte[array1.length + array2.length];

        int index = 0;
        for (int x = 0; x < array1.length; x++) {
            a3[index] = array1[x];
            index = index + 1;
        }

        for (int x = 0; x < array2.length; x++) {
            a3[index] = array2[x];
            index = index + 1;
        }
        return a3;
    }

    /**
     * helper method to convert int to byte array
     * @param value the int to convert
     * @return byte array representation of an int
     */
    public static byte [] intToByteArray(int value) {
        byte [] b = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.putInt(value);
        return b;
    }

    /**
     * Creates a byte with the current battery level and the charging bit set as msb
     * @param batteryLevel current battery level
     * @param charging the charging status
     * @return byte
     */
    private static byte createChargingByte(int batteryLevel, boolean charging){
        byte batteryPercentage = (byte) batteryLevel;
        byte chargingBit = 0;
        //set the msb to 1 if charging is enabled
        if(charging){
            chargingBit = (byte) 0x80;
        }
        return (byte) (chargingBit + batteryPercentage);
    }

    /**
     * Calculates the device id checksum value by adding
     * all the bytes used as the password on the device.
     * @param password the users password
     * @return the checksum of the converted bytes
     */
    private static int createIDChecksum(byte [] password) {
        int value = 0;
        for (int x = 0; x < password.length; x++) {
            value += (int) password[x];
        }
        return value;
    }
}
