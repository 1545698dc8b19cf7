/*
 * Encodes a batch of tracker locations either as a binary message or as text lines. getBytes
 * builds a header from the static identifier, the current time and a flag, then appends one fixed
 * 45-byte block per location when the location bit is set in msgFlag. The text forms (#SD#, #D#,
 * #B#) share one semicolon-separated field layout from getLocationAsStringBuffer. setIdentifier
 * must be called before getBytes, because makeHeader dereferences the identifier. The static
 * helpers convert numbers to byte arrays, some big-endian and some little-endian.
 */
package de.braranex.wiatrack.bravaro.model;

import de.braranex.wiatrack.command.KeyValuePair;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.util.GPRMCUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class BravaroIPSMessage {
	private int msgFlag;

	public final static short BLOCKTYPE_STANDARD = (short) 0x0BBB;
	public final static byte DATATYPE_TEXT = (byte) 1;
	public final static byte DATATYPE_BINARY = (byte) 2;
	
	public final static byte DATATYPE_INT = (byte) 3;
	public final static byte DATATYPE_DOUBLE = (byte) 4;
	public final static byte DATATYPE_LONG = (byte) 5;
	
	public final static byte BYTE_OPEN = (byte) 0x00;
	public final static byte BYTE_HIDDEN = (byte) 0x01;
	
	
	public final static String BLOCKNAME_POSINFO = "posinfo";
	public final static String BLOCKNAME_ADC1="adc1", BLOCKNAME_ADC2="adc2";
	public final static String BLOCKNAME_CAN1 = "can1", BLOCKNAME_CAN2 = "can2";
	public final static String BLOCKNAME_AVLINPUTS = "avl_inputs", BLOCKNAME_AVLOUTPUTS = "avl_outputs";
	public final static String BLOCKNAME_GSM = "gsm";
	public final static String BLOCKNAME_PWREXT = "pwr_ext";
	public final static String BLOCKNAME_IGN = "ign";
	
	
	public final static short FLAG_LOCATION = 0x0001;
	public final static short FLAG_DIGITALINPUTS = 0x0002;
	public final static short FLAG_DIGITALOUTPUTS = 0x0004;
	public final static short FLAG_ALARM = 0x0010;
	public final static short FLAG_DRIVERINFO = 0x0020;
	
	/**
	 * Static, so one identifier is shared by every message in the process.
	 */
	private static String identifier;
	/**
	 * Holds the batch in insertion order. getBytes and getBlackboxForAllLocationsAsString encode
	 * it in that order.
	 */
	Vector<WiaTrackerLocation> locations = null;
	
	public BravaroIPSMessage() {
		locations = new Vector<WiaTrackerLocation>();
	}
	
	public void addLocation(WiaTrackerLocation l) {
		locations.add(l);
	}
	
	public void addAll(Vector<WiaTrackerLocation> v) {
		locations.addAll(v);
	}
	
	public void clearLocations() {
		locations.clear();
	}

	
	public byte[] getBytes() {
		// Without the location bit in the flag the message carries the header alone.
		byte[] dataBuffer = new byte[0];
		if((getMsgFlag()&FLAG_LOCATION)==FLAG_LOCATION) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Each location adds exactly 45 bytes, so n locations give a data section of 45·n
			// bytes.
			for (WiaTrackerLocation l : locations) {
				// ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
				// IOException, so the catch is needed for the code to compile.
				try {
					bos.write(makeLocationBlock(l));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			dataBuffer = bos.toByteArray();
		} 
		byte[] headerBuffer = makeHeader(dataBuffer.length);
		
		byte[] all = new byte[dataBuffer.length + headerBuffer.length];
		System.arraycopy(headerBuffer, 0, all, 0, headerBuffer.length);
		System.arraycopy(dataBuffer, 0, all, headerBuffer.length, dataBuffer.length);
		
		return all;
	}
	
	/**
	 * Big-endian: the cast keeps the low 8 bits of each arithmetic shift, so 0x12345678 gives 12
	 * 34 56 78.
	 */
	public static byte[] intToByteArray( int value ) {
		return new byte[] {(byte) (value >> 24), (byte) ((value << 8) >> 24), 
						 (byte) ((value << 16) >> 24), (byte) ((value << 24) >> 24) };
	}

	private byte[] makeHeader(int sizeOfDataBlocks) {
		// The identifier is followed by a zero byte, a 4-byte time and a 4-byte flag, so a
		// 3-character identifier gives 12 bytes.
		byte[] buffer = new byte[getIdentifier().length()+1+4+4]; //identifier + byte + int + int
		
		//identifier
		System.arraycopy(getIdentifier().getBytes(), 0, buffer, 0, getIdentifier().getBytes().length);
		//byte
		buffer[getIdentifier().length()] = 0x00;
		//time
		byte[] time = intToByteArray((int) (System.currentTimeMillis() / 1000L));
		// Seconds since the epoch, written big-endian, unlike the little-endian length prefix.
		System.arraycopy(time, 0, buffer, getIdentifier().length()+1, 4);
		//msg flag
		System.arraycopy(intToByteArray(calculateMessageFlag()), 0, buffer, getIdentifier().length()+1+4, 4);
		
		
		byte[] retVal = new byte[buffer.length+4]; //size int(4) + header
		// The length prefix counts the header and the data but not its own 4 bytes. With
		// identifier "ABC" and one location it is 12 + 45 = 57, and getBytes returns 61 bytes.
		System.arraycopy(makeLittleEndianByteArray_Int(buffer.length + sizeOfDataBlocks), 0, retVal, 0, 4);
		
		// add rest
		System.arraycopy(buffer, 0, retVal, 4, buffer.length);
		
		return retVal;
	}
	
	/**
	 * Layout: 2-byte type, 4-byte size, hidden byte, type byte, "posinfo" plus a zero byte (16
	 * bytes so far), three 8-byte doubles, two 2-byte shorts and one satellite byte, which makes
	 * 45. The size field stores 45 - 2 - 4 = 39, the bytes after the type and size fields. If the
	 * block name or any field changes length, blocksizeBrutto must change with it.
	 */
	public byte[] makeLocationBlock(WiaTrackerLocation location) {
		int blocksizeBrutto = 45;
		byte[] buffer = new byte[blocksizeBrutto];
		
		int nextPos=0;
		
		//block type
		byte[] blocktypeArray = makeByteArray_Short(BLOCKTYPE_STANDARD);
		System.arraycopy(blocktypeArray, 0, buffer, nextPos, blocktypeArray.length);
		nextPos += blocktypeArray.length;
	
		//dataBlockSize 
		byte[] sizeArray = makeByteArray_Int(blocksizeBrutto-2-4);
		System.arraycopy(sizeArray, 0, buffer, nextPos, sizeArray.length);
		nextPos += sizeArray.length;
		
		
		//hidden flag
		buffer[nextPos] = getHiddenByte();
		nextPos++;
		//datatype
		buffer[nextPos] =getDataType();
		nextPos++;
		//name
		byte[] posinfo = BLOCKNAME_POSINFO.getBytes();
		System.arraycopy(posinfo, 0, buffer, nextPos, posinfo.length);
		nextPos += posinfo.length;
		//zero
		buffer[nextPos] = 0;
		nextPos++;
		
		//data
		byte[] longitudeArray = makeLittleEndianByteArray_Double(location.getLongitude());
		// Longitude is written before latitude. All three doubles are little-endian, while the
		// type, size, speed and course are big-endian.
		System.arraycopy(longitudeArray, 0, buffer, nextPos, longitudeArray.length);
		nextPos += longitudeArray.length;
		
		byte[] latitudeArray = makeLittleEndianByteArray_Double(location.getLatitude());
		
		System.arraycopy(latitudeArray, 0, buffer, nextPos, latitudeArray.length);
		nextPos += latitudeArray.length;
		
		byte[] altitudeArray = makeLittleEndianByteArray_Double(location.getAltitude());
		System.arraycopy(altitudeArray, 0, buffer, nextPos, altitudeArray.length);
		nextPos += altitudeArray.length;
		
		
		// Scaled by 3.6 and truncated toward zero: a speed of 10.5 gives 37.8, which is sent as
		// 37.
		byte[] speedArray = makeByteArray_Short((short)(location.getSpeed()*3.6));
		System.arraycopy(speedArray, 0, buffer, nextPos, speedArray.length);
		nextPos += speedArray.length;
		
		// The fractional part is dropped, so a bearing of 359.9 is sent as 359.
		byte[] courseArray = makeByteArray_Short((short)location.getBearing());
		System.arraycopy(courseArray, 0, buffer, nextPos, courseArray.length);
		nextPos += courseArray.length;
		
		//num of sat
		buffer[nextPos] = location.getNumberOfSatellites();
		nextPos++;
		
		return buffer;
	}

	
	private byte getDataType() {
		return DATATYPE_BINARY;
	}

	private byte getHiddenByte() {
		return BYTE_HIDDEN;
	}

	/**
	 * Returns block size in bytes
	 */
	public int calculateBlockSize(StringBuffer s) {
		// Two bytes per character: "abc" gives 6.
		return s.length()*2;
	}

	public int calculateMessageFlag() {
		return FLAG_LOCATION;
	}

	public static void setIdentifier(String id) {
		identifier = id;
	}
	
	public static String getIdentifier() {
		return identifier;
	}
	
	public static double makeLittleEndian_double(double x)
	{
	    // Reverses the byte order of the IEEE bit pattern and reinterprets the result as a double,
	    // so the returned number usually has a different value.
	    long L = Double.doubleToLongBits(x);
	    L = makeLittleEndian_Long(L);
	    return Double.longBitsToDouble(L);
	}
	
	/**
	 * Returns the long with its eight bytes in reverse order.
	 */
	public static long makeLittleEndian_Long(long l) {
		// Each byte is isolated with an unsigned shift and mask, then moved to the mirrored
		// position: 0x0102030405060708 becomes 0x0807060504030201.
		long byte0 = l & 0xFF;
	    long byte1 = (l >>> 8) & 0xFF;
	    long byte2 = (l >>> 16) & 0xFF;
	    long byte3 = (l >>> 24) & 0xFF;
	    long byte4 = (l >>> 32) & 0xFF;
	    long byte5 = (l >>> 40) & 0xFF;
	    long byte6 = (l >>> 48) & 0xFF;
	    long byte7 = (l >>> 56) & 0xFF;
	    return (byte0 << 56) | (byte1 << 48) | (byte2 << 40) | (byte3 << 32) | (byte4 << 24) | (byte5 << 16) | (byte6 << 8) | byte7;
	}
	
	
	public static byte[] makeLittleEndianByteArray_Int(int i) {
		byte[] arr = new byte[4];
		// Lowest byte first: 57 (0x39) becomes 39 00 00 00.
		arr[0] = (byte)(i);
		arr[1] = (byte)(i>>>8);
		arr[2] = (byte)(i>>>16);
		arr[3] = (byte)(i>>>24);
		return arr;
	}
	
	public static byte[] makeByteArray_Short(short i) {
		byte[] arr = new byte[2];
		// High byte first. Masking the widened int keeps only the bits of the short, so -2
		// (0xFFFE) gives FF FE.
		arr[0] = (byte)((i & 0xFF00)>>8);
		arr[1] = (byte)(i & 0xFF);
		return arr;
	}
	
	public static byte[] makeByteArray_Int(int i) {
		byte[] arr = new byte[4];
		// High byte first, the opposite order to makeLittleEndianByteArray_Int.
		arr[0] = (byte)((i & 0xFF000000)>>24);
		arr[1] = (byte)((i & 0xFF0000)>>16);
		arr[2] = (byte)((i & 0xFF00)>>8);
		arr[3] = (byte)(i & 0xFF);
		return arr;
	}
	
	public static byte[] makeLittleEndianByteArray_Long(long i) {
		byte[] arr = new byte[8];
		// Lowest byte goes into index 0, the same order as makeLittleEndianByteArray_Int.
		arr[7] = (byte)(i>>>56);
		arr[6] = (byte)(i>>>48);
		arr[5] = (byte)(i>>>40);
		arr[4] = (byte)(i>>>32);
		arr[3] = (byte)(i>>>24);
		arr[2] = (byte)(i>>>16);
		arr[1] = (byte)(i>>>8);
		arr[0] = (byte)(i);
		return arr;
	}
	
	public static byte[] makeLittleEndianByteArray_Double(double i) {
		long l = Double.doubleToLongBits(i);
		return makeLittleEndianByteArray_Long(l);
	}
	
	public static void main(String[] args) {
		double d = 49.1903648;
		byte[] arr = makeLittleEndianByteArray_Double(d);
		System.out.println(arr);
	}

	public void setMsgFlag(int msgFlag) {
		this.msgFlag = msgFlag;
	}

	public int getMsgFlag() {
		return msgFlag;
	}

	public String toString() {
		// Only a batch of exactly one location is shown through its log string. Any other size
		// falls back to Object.toString.
		return locations.size() == 1 ? locations.elementAt(0).toLogString() : super.toString();
	}

	public Vector<WiaTrackerLocation> getLocations() {
		// Returns the internal vector itself, so changes made by the caller alter what is encoded
		// later.
		return locations;
	}
	
	public int getLocationsSize() {
		return locations.size();
	}
	
	public String getSimpleDataBlockForFirstLocation() {
		// Needs at least one location: on an empty vector elementAt throws, and the null check
		// only catches a stored null element.
		WiaTrackerLocation l = locations.elementAt(0);
		return l== null ? null : "#SD#" + getLocationAsStringBuffer(l).toString() + "\r\n";
	}
	
	public String getDataBlockForFirstLocation() {
		WiaTrackerLocation l = locations.elementAt(0);
		return l== null ? null : getDataBlockForLocation(l);
	}
	
	public static String getDataBlockForLocation(WiaTrackerLocation l) {
		String prefix = "#D#";
		// The same flag decides whether getLocationAsStringBuffer appends the extended fields, so
		// an #SD# line has 10 fields and a #D# line has 16.
		if(l.isSimpleDataFormatEnough()) {
			prefix = "#SD#";
		}
		return prefix + getLocationAsStringBuffer(l).toString() + "\r\n";
	}
	
	public String getBlackboxForAllLocationsAsString() {
		if(locations != null && locations.size() != 0) {
			StringBuffer retVal = new StringBuffer();
			retVal.append("#B#");
			// Locations are joined with '|' and the last separator is removed, so two locations
			// give "#B#a|b\r\n".
			for(WiaTrackerLocation l : locations) {
				retVal.append(getLocationAsStringBuffer(l));
				retVal.append('|');
			}
			// remove last '|'
			retVal.deleteCharAt(retVal.length()-1);
			retVal.append("\r\n");
			return retVal.toString();
		}
		// Returned for an empty or null batch instead of a bare "#B#" line.
		return null;
	}

	public static StringBuffer getLocationAsStringBuffer(WiaTrackerLocation l) {
		StringBuffer retVal = new StringBuffer();
		
		// A default location keeps the same 10-field shape with every value replaced by NA, so
		// receivers can still split by position.
		if(l.isDefaultLocation()) {
			retVal.append("NA");
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append("NA");
		} else {
			// The field order is date, time, latitude, hemisphere, longitude, hemisphere, speed,
			// bearing, altitude and satellite count.
			Date date = new Date(l.getTime());
			
			retVal.append(GPRMCUtil.getDDMMYYString(date));
			retVal.append(';');
			retVal.append(GPRMCUtil.getHHmmssString(date));
			retVal.append(';');
			retVal.append(GPRMCUtil.convertCoordinateToNMEA(l.getLatitude(), true));
			retVal.append(';');
			retVal.append(GPRMCUtil.getLatitudeHemisphere(l.getLatitude()));
			retVal.append(';');
			retVal.append(GPRMCUtil.convertCoordinateToNMEA(l.getLongitude(), false));
			retVal.append(';');
			retVal.append(GPRMCUtil.getLongitudeHemisphere(l.getLongitude()));
			retVal.append(';');
			
			// Rounded here but truncated in the binary block: 10.5 gives 38 in text and 37 in
			// binary.
			retVal.append(Math.round(l.getSpeed()*3.6));
			retVal.append(';');
			retVal.append(Math.round(l.getBearing()));
			retVal.append(';');
			retVal.append(Math.round(l.getAltitude()));
			retVal.append(';');
			retVal.append(l.getNumberOfSatellites());
		}
		
		// Adds 6 fields: accuracy or NA, NA, NA, an empty field (two adjacent ';'), NA and the
		// parameter string.
		if(!l.isSimpleDataFormatEnough()) {
			retVal.append(';');
			retVal.append(l.hasAccuracy() ? l.getAccuracy() : "NA" );
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append(';');
			retVal.append("NA");
			retVal.append(';');
			retVal.append(l.getParameterString());
		}
		return retVal;
	}

	public static String constructConfigMessage(String prefix,
			Vector<KeyValuePair> pairs) {
		String retVal = "";
		retVal += prefix;
		retVal += " CONFIG ";
		// Every pair becomes a new line key='value' followed by a comma, and a null value gives
		// ''. For prefix "P" with (a,1) and (b,null) the result is "P CONFIG \na='1',\nb=''". With
		// no pairs, "P CONFIG " is returned unchanged.
		for(KeyValuePair pair : pairs) {
			retVal += "\n";
			retVal += pair.getKey();
			retVal += "='";
			retVal += pair.getValue() == null ? "" : pair.getValue();
			retVal += "'";
			retVal += ",";
		}
		// remove last ,
		if(retVal.endsWith(",")) {
			retVal = retVal.substring(0,retVal.length()-1);
		}
		return retVal;
	}
	
}
