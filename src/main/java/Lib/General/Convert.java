package Lib.General;

/**
 * Hex text and byte conversions; the destination buffer comes first.
 */
public class Convert
{
	/**
	 * len hex-digit characters of asc become len/2 bytes (0..255) in hex.
	 */
	public int asc2hex(char[] hex, char[] asc, int len)
	{
		for (int i = 0; i < len / 2; i++)
		{
			hex[i] = (char)((Character.digit(asc[2 * i], 16) << 4) | Character.digit(asc[2 * i + 1], 16));
		}
		return 0;
	}

	/**
	 * len bytes of hex become 2*len upper-case hex-digit characters in asc.
	 */
	public int hex2asc(char[] asc, char[] hex, int len)
	{
		final String digits = "0123456789ABCDEF";
		for (int i = 0; i < len; i++)
		{
			asc[2 * i] = digits.charAt((hex[i] >> 4) & 0x0F);
			asc[2 * i + 1] = digits.charAt(hex[i] & 0x0F);
		}
		return 0;
	}
}
