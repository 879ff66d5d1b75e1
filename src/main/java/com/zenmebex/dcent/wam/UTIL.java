/*
 * Static helpers for hex text, byte-array packing and display trimming of balance strings. The USB
 * streams build and parse their 8-byte packet headers with getBigEndianBytes and readBigU4 and log
 * packets with byteArrayToHex and HexToString. The integer readers go through getUnsigned to map
 * each byte to 0..255.
 */
package com.zenmebex.dcent.wam;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidParameterException;

public class UTIL {
	/**
	 * Keeps width minus symbol length minus one characters for the number. Example: "123456789.5
	 * ETH" at width 10 leaves 5; the rounded 123456790 has 4 digits too many, so it becomes "123M
	 * ETH". "12345.678 BTC" fits in 5 and is cut to "12345 BTC".
	 */
	static String trimBalance(String balance, int width){
		if(balance.length() < width)
			return balance;

		String amount = balance.replaceAll("[^0-9.]", "");
		String symbol = balance.replaceAll("^"+amount, "");
		int amountWidth = width-symbol.length()-1;
		LOG.i("amount = " + amount);
		LOG.i("symbol = " + symbol);
		BigDecimal amountValue = new BigDecimal(amount);
		BigDecimal amountInt = amountValue.setScale(0, BigDecimal.ROUND_HALF_UP);

		LOG.i("amountInt = " + amountInt.toString());
		LOG.i("amountValue = " + amountValue.toString());
		String trimedAmount;

		if(amountInt.toString().length() > amountWidth){
			String unit = null;
			int unitLen = amountInt.toString().length() - amountWidth;
			// Up to 2 excess digits divide by a thousand, up to 5 by a million and up to 8 by a
			// billion, rounding half up at scale 0. More than 8 returns null.
			if(unitLen < 3){
				amountInt = amountInt.divide(new BigDecimal(1000), BigDecimal.ROUND_HALF_UP);
				unit = "K";
			} else if(unitLen < 6){
				amountInt = amountInt.divide(new BigDecimal(1000000), BigDecimal.ROUND_HALF_UP);
				unit = "M";
			} else if(unitLen<9){
				amountInt = amountInt.divide(new BigDecimal(1000000000), BigDecimal.ROUND_HALF_UP);
				unit = "B";
			}else {
				LOG.e("unitLen = " + unitLen);
				return null;
			}
			trimedAmount = amountInt.toString() + unit;
		}else{
			trimedAmount = amount.substring(0, amountWidth);
			// Drops a dot left at the end when the cut lands just after the decimal point.
			if(trimedAmount.charAt(trimedAmount.length()-1) == '.')
				trimedAmount = trimedAmount.substring(0, trimedAmount.length()-1);
		}

		LOG.i("trimedAmount = " + trimedAmount);
		String newBalance = trimedAmount + symbol;
		LOG.i("newBalance = " + newBalance);

		return newBalance;
	}

	static int getLengthHexString(String str){
		if(str.length()%2 != 0) // odd length
			throw new InvalidParameterException();
		if(isStartWith0x(str))
			str = str.substring(2);
		return str.length()/2;
	}

	public static String byteArrayToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length*2);
		for(byte num : bytes) {
			sb.append(String.format("%02x", num));
		}
		return sb.toString();
	}

	static boolean isStartWith0x(String str){
		if(str.length() < 2)
			return false;
		return (str.charAt(0) == '0') && (str.charAt(1) == 'x');
	}

	static byte[] hexStringToByteArray(String str) {
		if(isStartWith0x(str))
			str = str.substring(2);
		int len = str.length();
		byte[] data = new byte[len/2];
		for(int i=0;i<len;i+= 2){

			data[i/2] = (byte) (
					(Character.digit(str.charAt(i), 16) << 4)
					+Character.digit(str.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * Strips the sign byte BigInteger adds when the top bit is set, giving the unsigned big-endian
	 * magnitude: 255 gives {0xFF}, not {0x00, 0xFF}. Zero becomes an empty array.
	 */
	static byte[] intToByteArray(BigInteger _value){
		byte[] _array = _value.toByteArray();
		byte[] array = null;

		if (_array[0] == 0) {
			array = new byte[_array.length - 1];
			System.arraycopy(_array, 1, array, 0, array.length);
		} else {
			array = _array;
		}

		return array;
	}

	static String HexToString(byte[] data){
		return HexToString(data, 0, data.length);
	}

	/**
	 * Returns null for null or empty data whatever start and len are; otherwise each byte becomes
	 * two uppercase digits, so 0x0A gives "0A".
	 */
	static String HexToString(byte[] data, int start, int len){
		if(data==null || data.length==0)
			return null;

		StringBuffer out = new StringBuffer();
		String tmp = null;

		for(int i=start; i<start+len; i++){
			tmp = Integer.toHexString(data[i]&0xFF).toUpperCase();
			if( tmp.length() == 1 ){
				out.append("0"+tmp);
			}else{
				out.append(tmp);
			}
		}
		return out.toString();
	}

	// return big endian order bytes
	static byte[] getBigEndianBytes(int a){
		return new byte[]{
				(byte) (a>>>24 & 0xff),
				(byte) (a>>>16 & 0xff),
				(byte) (a>>> 8 & 0xff),
				(byte) (a>>> 0 & 0xff)};
	}

	static int readU2(byte[] buf, int pos){
		return (getUnsigned(buf[pos+1])<<8)
				+ getUnsigned(buf[pos+0]);

	}

	static long readU4(byte[] buf, int pos){
		return ((long)getUnsigned(buf[pos+3])<<24) + (long)(getUnsigned(buf[pos+2])<<16) + (long)(getUnsigned(buf[pos+1])<<8) + (long)getUnsigned(buf[pos+0]);
	}

	/**
	 * Big-endian read into an int, so header values of 2^31 or more come out negative.
	 */
	static int readBigU4(byte[] buf, int pos){
		return (getUnsigned(buf[pos+3])<<0)
				+ (getUnsigned(buf[pos+2])<<8)
				+ (getUnsigned(buf[pos+1])<<16)
				+ (getUnsigned(buf[pos+0])<<24);
	}

	private static int getUnsigned(byte b){
		int n = b;
		if(n < 0)
			n = n + 256;
		return n;
	}
}
