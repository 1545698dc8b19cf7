/*
 * Builds the binary packet for one batch of tracker locations, apparently for a Bravaro
 * retranslator. Locations go in through addLocation or addAll. getBytes turns each one into a
 * fixed 45-byte "posinfo" block with makeLocationBlock, then puts a header in front built by
 * makeHeader. The header holds the identifier from the class-wide static field, a seconds
 * timestamp taken from the first location, and the flags from calculateMessageFlag. The static
 * setIdentifier must run before getBytes, because makeHeader reads the identifier's length.
 */
package de.braranex.wiatrack.bravaro.model;

import de.braranex.wiatrack.model.WiaTrackerLocation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the locations to send plus the alarm state that picks the header flags. Integers in the
 * blocks are big-endian, while the total size and the doubles are little-endian.
 */
public class BravaroRetranslatorMessage {

	public final static String BLOCKNAME_POSINFO = "posinfo";
	public final static String BLOCKNAME_AVLINPUTS = "avl_inputs";
	public final static String BLOCKNAME_AVLOUTPUTS = "avl_outputs";
	public final static String BLOCKNAME_IGN = "ign";
	public final static String BLOCKNAME_PWREXT = "pwr_ext";
	public final static String BLOCKNAME_ADC1 = "adc1";
	public final static String BLOCKNAME_ADC2 = "adc2";
	public final static String BLOCKNAME_CAN1 = "can1";
	public final static String BLOCKNAME_CAN2 = "can2";
	public final static String BLOCKNAME_GSM = "gsm";
	
	
	/**
	 * Only FLAG_LOCATION and FLAG_ALARM feed calculateMessageFlag. The other flag constants are
	 * not set by this class.
	 */
	public final static short FLAG_LOCATION = (short) 0x0001; // Block Posinfo present
	public final static short FLAG_ALARM = (short) 0x0010; // Alarm (is set inside the first Block)
	public final static short FLAG_DRIVERINFO = (short) 0x0020; // Driver info
	public final static short FLAG_DIGITALINPUTS = (short) 0x0002; // set when 	avl_inputs present
	public final static short FLAG_DIGITALOUTPUTS = (short) 0x0004;
	
	public final static byte DATATYPE_TEXT = (byte) 0x01;
	public final static byte DATATYPE_BINARY = (byte) 0x02;
	public final static byte DATATYPE_INT = (byte) 0x03;
	public final static byte DATATYPE_DOUBLE = (byte) 0x04;
	public final static byte DATATYPE_LONG = (byte) 0x05;
	
	public final static byte BYTE_OPEN = (byte) 0x0;
	public final static byte BYTE_HIDDEN = (byte) 0x1;
	
	/**
	 * Written as the first two bytes of every location block, as {0x0B, 0xBB}.
	 */
	public final static short BLOCKTYPE_STANDARD = (short) 0xBBB; // 3003
	
	
	Vector<WiaTrackerLocation> locations = null;
	/**
	 * Static, so every instance shares one identifier, and it is read each time a header is built.
	 */
	private static String identifier;
	
	/*
	 * Data for one location
	 */
	private boolean alarm = false;
	private double longitude;
	private double latitude;
	private double altitude;
	private short speed;
	private short course;
	private byte numberOfSatellites;

	public BravaroRetranslatorMessage() {
		locations = new Vector<WiaTrackerLocation>();
	}
	
	public Vector<WiaTrackerLocation> getLocations() {
		return locations;
	}
	
	public void addLocation(WiaTrackerLocation l) {
		locations.add(l);
	}
	
	public void clearLocations() {
		locations.clear();
	}

	/**
	 * Returns the total size (4 bytes), then the identifier, a NUL byte, the time (4) and the
	 * flags (4), then the blocks in list order. For example, identifier "abc" with one location
	 * gives a 61-byte array: a 16-byte header plus one 45-byte block.
	 */
	public byte[] getBytes() {
		// 4 byte size (little endian)
		// identifier terminated by '\0'
		// timestamp 1 sec. 4 byte
		// 4 byte flags
		// followed by the data blocks
		
		byte[] dataBuffer = null;
		byte[] returnBuffer = null;
		
		// Add blocks to byte array
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A failed write is only printed, and the loop goes on with the next location.
		for (WiaTrackerLocation l : locations) {
			try {
				bos.write(makeLocationBlock(l));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		dataBuffer = bos.toByteArray();
		
		// With no locations, dataBuffer is empty rather than null, so a header-only packet is
		// still produced.
		if (dataBuffer != null) {
			// update timestamp in header
			WiaTrackerLocation firstLocation = locations.isEmpty() ? null : locations.elementAt(0);
			
			// if no locations found, then an UNIX timestamp from current time will be set
			long timeMillis = (firstLocation != null) ? firstLocation.getTime() : System.currentTimeMillis();
			// getTime is treated as milliseconds; makeHeader divides it by 1000.
			byte[] headerBuffer = makeHeader(dataBuffer.length, timeMillis);
			returnBuffer = new byte[ dataBuffer.length + headerBuffer.length];
			
			// The data is copied to sit directly behind the header, so its offset equals the
			// header length.
			int offset = headerBuffer.length;
			System.arraycopy(headerBuffer, 0, returnBuffer, 0, offset);
			// jump over header and add data to buffer
			System.arraycopy(dataBuffer, 0, returnBuffer, offset, dataBuffer.length);
		} 
		return returnBuffer;
	}
	
	/**
	 * Big-endian split: the left shift moves the wanted byte to the top, and ">> 24" brings it
	 * down. For example, 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] {
		        (byte) (value >> 24),
		        (byte) (value << 8 >> 24),
		        (byte) (value << 16 >> 24),
		        (byte) (value << 24 >> 24)
		    };
	}
	
	/**
	 * The size prefix counts everything after itself: identifier, NUL, time, flags and the data
	 * blocks. For "abc" and 45 data bytes it is 12 + 45 = 57, written little-endian as {57, 0, 0,
	 * 0}. The time and flags fields are big-endian.
	 */
	private byte[] makeHeader(final int sizeOfDataBlocks, final long timeMillis) {
		byte[] buffer = new byte[getIdentifier().length() + 1 + 4 + 4];
		
		System.arraycopy(getIdentifier().getBytes(), 0, buffer, 0, getIdentifier().getBytes().length);
		buffer[getIdentifier().length()] = 0;	// "terminate string"...			
			
		// The cast to int keeps only whole seconds in the 32-bit field.
		final byte[] time = intToByteArray((int) (timeMillis / 1000));
		System.arraycopy(time, 0, buffer, getIdentifier().length() + 1, time.length);
		
		final byte[] flags = BravaroRetranslatorMessage.intToByteArray(calculateMessageFlag());
		System.arraycopy(flags, 0, buffer, getIdentifier().length() + 1 + 4, flags.length);
		
		// prepend the total size (little endian) to the header
		byte[] retVal = new byte[ buffer.length + 4];
		System.arraycopy(makeLittleEndianByteArray_Int(buffer.length + sizeOfDataBlocks), 0, retVal, 0, 4);
		System.arraycopy(buffer, 0, retVal, 4, buffer.length);
		
		return retVal;
	}

	/**
	 * Byte layout: type (2), size (4), hidden (1), data type (1), "posinfo" (7), NUL (1), three
	 * little-endian doubles (24), speed (2), course (2), satellites (1). That adds up exactly to
	 * 45.
	 */
	public byte[] makeLocationBlock(WiaTrackerLocation location) {
		// If a field is added or resized here, this total must change too, or the arraycopy calls
		// run past the end of the buffer.
		final int blocksizeBrutto = 45;
		byte[] buffer = new byte[blocksizeBrutto];
		int nextPos = 0;
		
		byte[] blocktypeArray = makeByteArray_Short(BLOCKTYPE_STANDARD);
		System.arraycopy(blocktypeArray, 0, buffer, nextPos, blocktypeArray.length);
		nextPos += blocktypeArray.length;
		
		// size of the block without block type and size fields
		byte[] sizeArray = BravaroRetranslatorMessage.makeByteArray_Int(blocksizeBrutto - 2 - 4);
		System.arraycopy(sizeArray, 0, buffer, nextPos, sizeArray.length);
		nextPos += sizeArray.length;
		
		buffer[nextPos++] = getHiddenByte();
		buffer[nextPos++] = getDataType();
		
		// attribute name
		byte[] posinfo = BLOCKNAME_POSINFO.getBytes();
		System.arraycopy(posinfo, 0, buffer, nextPos, posinfo.length);
		nextPos += posinfo.length;
		
		// position terminal
		buffer[nextPos++] = (byte) 0;
		
		byte[] longitudeArray = BravaroRetranslatorMessage.makeLittleEndianByteArray_Double(location.getLongitude());
		System.arraycopy(longitudeArray, 0, buffer, nextPos, longitudeArray.length);
		nextPos += longitudeArray.length;
		
		byte[] latitudeArray = BravaroRetranslatorMessage.makeLittleEndianByteArray_Double(location.getLatitude());
		System.arraycopy(latitudeArray, 0, buffer, nextPos, latitudeArray.length);
		nextPos += latitudeArray.length;
		
		byte[] altitudeArray = BravaroRetranslatorMessage.makeLittleEndianByteArray_Double(location.getAltitude());
		System.arraycopy(altitudeArray, 0, buffer, nextPos, altitudeArray.length);
		nextPos += altitudeArray.length;
		
		// km/h
		byte[] speedArray = BravaroRetranslatorMessage.makeByteArray_Short((short) (location.getSpeed() * 3.6));
		System.arraycopy(speedArray, 0, buffer, nextPos, speedArray.length);
		nextPos += speedArray.length;
		
		// bearing
		byte[] courseArray = BravaroRetranslatorMessage.makeByteArray_Short((short) location.getBearing());
		System.arraycopy(courseArray, 0, buffer, nextPos, courseArray.length);
		nextPos += courseArray.length;
		
		// sats
		buffer[nextPos++] = location.getNumberOfSatellites();
		
		return buffer;
	}

	private byte getDataType() {
		return DATATYPE_BINARY;
	}

	private byte getHiddenByte() {
		return BYTE_HIDDEN;
	}

	/**
	 * Returns twice the character count, so a buffer of 5 chars gives 10.
	 */
	public int calculateBlockSize(StringBuffer s) {
		return s.length() * 2;
	}

	/**
	 * Gives 0x0011 when the alarm is set, otherwise 0x0001.
	 */
	public int calculateMessageFlag() {
		return isAlarm() ? (FLAG_ALARM | FLAG_LOCATION) : FLAG_LOCATION;
	}
	
	/**
	 * @param id the identifier to set
	 */
	public static void setIdentifier(String id) {
		BravaroRetranslatorMessage.identifier = id;
	}

	/**
	 * @return the identifier
	 */
	public static String getIdentifier() {
		return identifier;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}
	
	
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getAltitude() {
		return altitude;
	}

	
	/**
	 * @return the speed
	 */
	public short getSpeed() {
		return speed;
	}

	/**
	 * @param speed the speed to set
	 */
	public void setSpeed(short speed) {
		this.speed = speed;
	}

	/**
	 * @return the course
	 */
	public short getCourse() {
		return course;
	}

	/**
	 * @param course the course to set
	 */
	public void setCourse(short course) {
		this.course = course;
	}

	/**
	 * @return the numberOfSatellites
	 */
	public byte getNumberOfSatellites() {
		return numberOfSatellites;
	}

	/**
	 * @param numberOfSatellites the numberOfSatellites to set
	 */
	public void setNumberOfSatellites(byte numberOfSatellites) {
		this.numberOfSatellites = numberOfSatellites;
	}		
	
	/**
	 * Reverses the bytes of the double's raw IEEE bit pattern and reads the result back as a
	 * double. It does not convert the numeric value.
	 */
	public static double makeLittleEndian_double(double x) {
		return Double.longBitsToDouble(makeLittleEndian_Long(Double.doubleToLongBits(x)));
	}

	// reverses the byte order
	public static long makeLittleEndian_Long(long l) {
		// Each of the eight bytes is masked out and moved to its mirrored position, so
		// 0x0102030405060708 becomes 0x0807060504030201.
		return (
				((l & 0xFF) << 56) | 
				(( (l >>> 8) & 0xFF) << 48) | 
				(( (l >>> 16) & 0xFF) << 40) | 
				(( (l >>> 24) & 0xFF) << 32) | 
				(( (l >>> 32) & 0xFF) << 24) | 
				(( (l >>> 40) & 0xFF) << 16) | 
				(( (l >>> 48) & 0xFF) << 8) | 
				( (l >>> 56) & 0xFF)
				);
	}

	// LITTLE_ENDIAN
	public static byte[] makeLittleEndianByteArray_Int(int i) {
		// Least significant byte comes first, so 57 becomes {57, 0, 0, 0}.
		return new byte[] {
				(byte) i,
				(byte) (i >>> 8),
				(byte) (i >>> 16),
				(byte) (i >>> 24)				
		};
		
	}

	// BIG_ENDIAN
	public static byte[] makeByteArray_Short(short i) {
		// For example, 0x0BBB becomes {0x0B, 0xBB}. Negative shorts keep their two's-complement
		// bytes, so -1 becomes {0xFF, 0xFF}.
		byte array[] = new byte[2];
		array[0] = (byte) ((0xFF00 & i) >> 8);
		array[1] = (byte) (0xFF & i);
		return array;
	}

	// BIG_ENDIAN
	public static byte[] makeByteArray_Int(int i) {
		byte array[] = new byte[4]; 
		// ~0xFFFFFF keeps only the top byte. The sign-extending shift does not matter because the
		// cast keeps only the low 8 bits.
		array[0] = (byte) ((~0xFFFFFF & i) >> 24);
		array[1] = (byte) ((0xFF0000 & i) >> 16);
		array[2] = (byte) ((0xFF00 & i) >> 8);
		array[3] = (byte) ( 0xFF & i);
		return array;
	}
	
	public static byte[] makeLittleEndianByteArray_Long(long i) {
		// Index 0 gets the least significant byte. makeLocationBlock writes the coordinates in
		// this order.
		byte array[] = new byte[8];
		array[7] = (byte) (i >>> 56);
		array[6] = (byte) (i >>> 48);
		array[5] = (byte) (i >>> 40);
		array[4] = (byte) (i >>> 32);
		array[3] = (byte) (i >>> 24);
		array[2] = (byte) (i >>> 16);
		array[1] = (byte) (i >>> 8);
		array[0] = (byte) i;
		return array;
	}
	
	public static byte[] makeLittleEndianByteArray_Double(double i) {
		return makeLittleEndianByteArray_Long(Double.doubleToLongBits(i));
	}
	
	@Override
	public String toString() {
		// A message with exactly one location logs as that location. Any other count falls back to
		// Object's default text.
		if (locations.size() == 1) {
			return locations.elementAt(0).toLogString();
		} 
		else return super.toString();
		
	}

	public void addAll(Vector<WiaTrackerLocation> ls) {
		locations.addAll(ls);
	}

	public int getLocationsSize() {
		// Guards against a null list, although the constructor always creates one.
		return locations == null ? 0 : locations.size();
	}

	public boolean isAlarm() {
		return alarm;
	}

	public void setAlarm(boolean alarm) {
		this.alarm = alarm;
	}
	
}
