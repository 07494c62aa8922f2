package FWPubLib;

/**
 * Byte-order and encryption helpers shared by the reader protocols.
 */
public class pl_javacall
{
	/**
	 * Joins the low 8 bits of src[0..len-1] into out[0]. Order 0: src[0] is the lowest byte;
	 * order 1: src[0] is the highest.
	 */
	public static void MultiByteToUL(char[] src, int len, int order, int[] out)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
		{
			int pos = (order == 0) ? i : (len - 1 - i);
			value |= (src[i] & 0xFF) << (8 * pos);
		}
		out[0] = value;
	}

	/**
	 * Splits value into len bytes in dst[0..len-1], with the same order rule as MultiByteToUL.
	 */
	public static void ULToMultiByte(int value, char[] dst, int len, int order)
	{
		for (int i = 0; i < len; i++)
		{
			int pos = (order == 0) ? i : (len - 1 - i);
			dst[i] = (char)((value >> (8 * pos)) & 0xFF);
		}
	}

	/**
	 * TEA encryption of data[0] and data[1] in place, worked in 16-bit words as the reader's
	 * firmware does, so the result depends on the low 16 bits of each word alone.
	 */
	public static void fwcom_tea(int[] key, char rounds, int[] data)
	{
		int v0 = data[0] & 0xFFFF;
		int v1 = data[1] & 0xFFFF;
		int k0 = key[0] & 0xFFFF, k1 = key[1] & 0xFFFF, k2 = key[2] & 0xFFFF, k3 = key[3] & 0xFFFF;
		int delta = 0x9E3779B9 & 0xFFFF;
		int sum = 0;

		for (int i = 0; i < rounds; i++)
		{
			sum = (sum + delta) & 0xFFFF;
			v0 = (v0 + ((((v1 << 4) & 0xFFFF) + k0) ^ (v1 + sum) ^ ((v1 >> 5) + k1))) & 0xFFFF;
			v1 = (v1 + ((((v0 << 4) & 0xFFFF) + k2) ^ (v0 + sum) ^ ((v0 >> 5) + k3))) & 0xFFFF;
		}
		data[0] = v0;
		data[1] = v1;
	}
}
