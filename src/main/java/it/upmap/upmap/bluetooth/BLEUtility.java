package it.upmap.upmap.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import it.upmap.upmap.core.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

public class BLEUtility {

	/**************************************************************************
	 * SETUP FUNCTION
	 *************************************************************************/

	public static void setNotificationForCharacteristic(BluetoothGatt gatt, UUID serviceUUID, UUID charUUID, boolean enable)
	{
		Log.v("BluetoothDebugTag", "BT SEQUENCE: setNotificationForCharacteristic");

		// get gatt
		if (gatt == null)
			return;

		// get service
		BluetoothGattService localBluetoothGattService = gatt.getService(serviceUUID);
		if (localBluetoothGattService == null)
			return;

		// get characteristics
		BluetoothGattCharacteristic localBluetoothGattCharacteristic = localBluetoothGattService.getCharacteristic(charUUID);
		if (localBluetoothGattCharacteristic == null)
			return;

		gatt.setCharacteristicNotification(localBluetoothGattCharacteristic, enable);
		BluetoothGattDescriptor localBluetoothGattDescriptor = localBluetoothGattCharacteristic.getDescriptor(BLEIdentifiers.UUIDDeviceDescriptorUUID.getUuid());
		if (localBluetoothGattDescriptor != null)
		{
			// indications where the characteristic offers them, else notifications
			localBluetoothGattDescriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
					: (localBluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
					? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(localBluetoothGattDescriptor);
		}		
	}

	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	public static void writeCharacteristic(BluetoothGatt gatt, UUID serviceUUID, UUID charUUID, String data)
	{
		// get gatt
		if (gatt == null)
			return;

		// get service
		BluetoothGattService localBluetoothGattService = gatt.getService(serviceUUID);
		if (localBluetoothGattService == null)
			return;

		// get characteristics
		BluetoothGattCharacteristic localBluetoothGattCharacteristic = localBluetoothGattService.getCharacteristic(charUUID);
		if (localBluetoothGattCharacteristic == null)
			return;

		localBluetoothGattCharacteristic.setValue(hexStringToByteArray(data));
		localBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		gatt.writeCharacteristic(localBluetoothGattCharacteristic);
	}

	public static void writeCharacteristic(BluetoothGatt gatt, UUID serviceUUID, UUID charUUID, byte[] data)
	{
		// get gatt
		if (gatt == null)
			return;

		// get service
		BluetoothGattService localBluetoothGattService = gatt.getService(serviceUUID);
		if (localBluetoothGattService == null)
			return;

		// get characteristics
		BluetoothGattCharacteristic localBluetoothGattCharacteristic = localBluetoothGattService.getCharacteristic(charUUID);
		if (localBluetoothGattCharacteristic == null)
			return;

		localBluetoothGattCharacteristic.setValue(data);
		localBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		gatt.writeCharacteristic(localBluetoothGattCharacteristic);
	}

	public static void readCharacteristic(BluetoothGatt gatt, UUID serviceUUID, UUID charUUID)
	{
		// get gatt
		if (gatt == null)
			return;

		// get service
		BluetoothGattService localBluetoothGattService = gatt.getService(serviceUUID);
		if (localBluetoothGattService == null)
			return;

		// get characteristics
		BluetoothGattCharacteristic localBluetoothGattCharacteristic = localBluetoothGattService.getCharacteristic(charUUID);
		if (localBluetoothGattCharacteristic == null)
			return;

		// read characteristic
		gatt.readCharacteristic(localBluetoothGattCharacteristic);
	}

	public static String convertIntToHexadecimal(long number)
	{
		return Long.toString(number,16);
	}

	public static long convertHexStringToLong(String hex)
	{
		return Long.parseLong(hex, 16);
	}
	
	public static String getHexStringLittleEndian(long intValue, int sizeOfData)
	{
		Long longValue = Long.reverseBytes(intValue);
		
		String localHexadecimal = String.format("%016X", longValue);
		
		return localHexadecimal.substring(0, sizeOfData * 2);
	}
	
	public static String xorAllBytesInString(String hexadecimalString)
	{
		byte[] byteArray = convertHexStringToByteArray(hexadecimalString);
		int xoredResult = 0x00;
		
		for(int i = 0; i < (byteArray.length ); i++) {
			xoredResult = xoredResult ^ byteArray[i];
		}
		
		return getHexStringLittleEndian(xoredResult, 1);
	}
	
	public static byte[] convertHexStringToByteArray(String hexadecimal)
	{
		if (Utility.isStringEmpty(hexadecimal))
			return null;
		
		// one byte per two hex digits, leading zero bytes kept and no sign byte added
		byte[] byteArray = hexStringToByteArray(hexadecimal);
		
		return byteArray;
	}
	
	public static byte[] convertValueToByteArray(long longValue)
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(longValue);
		return buffer.array();
	}
	
	public static int toUnsignedByte(byte b) {
		return b & 0xFF;
	}
	
	public static String convertByteArrayToString(byte[] byteArray)
	{
		StringBuilder hexString = new StringBuilder(2 * byteArray.length);
		for (byte b : byteArray) {
			hexString.append(String.format("%02X", b & 0xFF));
		}
		return hexString.toString();
	}
	
	public static String convertByteArrayToAsciiString(byte[] byteArray)
	{
		StringBuilder word = new StringBuilder(2 * byteArray.length);
		for (byte b : byteArray) {
			word.append(String.format("%c", b & 0xFF));
		}
		return word.toString();
	}
	
	/**************************************************************************
	 * PACKET AND DATA FUNCTIONS
	 *************************************************************************/
	 
	public static int getShortValueWithLittleEndianByteArray(byte[] dataArray, int locationOfStartingLocation, int locationOfEndingLocation)
	{
		int sizeOfData = (locationOfEndingLocation - locationOfStartingLocation) + 1;
		byte[] data = new byte[sizeOfData];
		System.arraycopy(dataArray, locationOfStartingLocation, data, 0,sizeOfData);
		
		// get data
		short value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();

		return value;
	}
	
	public static long getIntValueWithLittleEndianByteArray(byte[] dataArray, int locationOfStartingLocation, int locationOfEndingLocation)
	{
		int sizeOfData = (locationOfEndingLocation - locationOfStartingLocation) + 1;
		// padded with zero high bytes to the 4 or 8 bytes that getInt / getLong read
		byte[] data = new byte[sizeOfData <= 4 ? 4 : Math.max(sizeOfData, 8)];
		System.arraycopy(dataArray, locationOfStartingLocation, data, 0,sizeOfData);
		
		// get data
		if (sizeOfData <= 4)
		{
			int value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();

			return value & 0xFFFFFFFFL;
		}
		else if (sizeOfData > 4)
		{
			long value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong();

			return value;
		}
		else
		{
			return 0;
		}
	}

	public static byte[] convertStringToByteArray(String stringWord)
	{
		CharBuffer localCharBuffer = CharBuffer.wrap(stringWord.toCharArray());
		Charset localCharSet = Charset.forName("UTF-8");

		ByteBuffer localByteBuffer = localCharSet.encode(localCharBuffer);
		byte[] localByteArray = Arrays.copyOfRange(localByteBuffer.array(), localByteBuffer.position(), localByteBuffer.limit());

		Arrays.fill(localCharBuffer.array(), '\u0000');
		Arrays.fill(localByteBuffer.array(), (byte) 0);

		return localByteArray;

	}
	
	public static byte[] leIntToByteArray(int leInt) {
		final ByteBuffer localByteBuffer = ByteBuffer.allocate(4);
		localByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		localByteBuffer.putInt(leInt);
		return localByteBuffer.array();
	}

	public static long byteArrayToLeLongValue(byte[] ba) {
		long value = 0;
		for (int i = 0; i < ba.length; i++)
		{
			value = (value << 8) + (ba[i] & 0xff);
		}

		return value;
	}
	
	public static long byteArrayToLongValue(byte[] ba) {
		long value = 0;
		for (int i = 0; i < ba.length; i++)
		{
			value += ((long) ba[i] & 0xffL) << (8 * i);
		}


		return value;
	}

	public static int byteArrayToLeInt(byte[] b) {
		final ByteBuffer bb = ByteBuffer.wrap(b);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt();
	}

	public static byte[] Int2ByteArrayLE(int i) {
		return new byte[]
				{
						(byte)i,
						(byte)(i >> 8 & 0xFF),
						(byte)(i >> 16 & 0xFF),
						(byte)(i >> 24 & 0xFF)
				};
	}

	public static long sumAllByteInArray(byte[] theArray)
	{
		long total = 0;
		for (byte b : theArray)
		{
		    total += toUnsignedByte(b);
			
			if (total < 0)
			{
				total = -total;
			}
		}
		
		return total;
	}

	public static long sumAllByteForFirmwareChecksum(byte[] theArray){
		if(theArray.length%4!=0) {
			Log("Error on method sumAllByteForFirmwareChecksum.");
			return 0;
		}
		long sum = 0;
		for(int i = 0; i < theArray.length; i+=4){
			int unsumbit32 = ((theArray[i+3] & 0xff) << 24 | (theArray[i+2] & 0xff) << 16 | (theArray[i+1] & 0xff) << 8 | (theArray[i] & 0xff));
			sum += unsumbit32;
		}
		return sum;
	}

	public static void Log(String s) {
	}
}
