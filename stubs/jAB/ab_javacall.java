/*
 * STAND-IN for the maker's native serial driver (a JNI library that cannot be had here). Function
 * and FunctionV2 send every call to it while the port type is PT_SERIAL; it answers from the
 * simulated reader in SimulatedReader.
 */
package jAB;

import java.io.File;

public class ab_javacall
{
	/** The reader on the serial line, with its one card. */
	public static SimulatedReader reader = new SimulatedReader("SIM-READER V1.0", 0x11223344);

	public static int lc_init_ex(int portType, char[] fpath, int baud)
	{
		return new File(String.valueOf(fpath)).exists() ? 1 : -1;
	}

	public static int lc_exit(int icdev)
	{
		return 0;
	}

	public static int lc_getver(int icdev, char[] version)
	{
		reader.version.getChars(0, reader.version.length(), version, 0);
		return 0;
	}

	public static int lc_setReaderMode(int icdev, byte mode)
	{
		reader.readerMode = mode;
		return 0;
	}

	public static int lc_beep(int icdev, int msec)
	{
		reader.beepTime = msec;
		return 0;
	}

	public static int lc_request(int icdev, byte mode, int[] tagType)
	{
		return reader.request(mode != 0, tagType);
	}

	public static int lc_anticoll(int icdev, byte bcnt, long[] snr)
	{
		snr[0] = reader.serial;
		return 0;
	}

	public static int lc_select(int icdev, long snr, byte[] size)
	{
		return reader.select((int)snr, size);
	}

	public static int lc_authenticate(int icdev, byte mode, byte blk, byte[] key)
	{
		return reader.authenticate(mode, blk & 0xFF, key);
	}

	public static int lc_mfRead(int icdev, byte blk, byte[] data)
	{
		return reader.readBlock(blk & 0xFF, data);
	}

	public static int lc_read_convenient(int icdev, byte keyMode, byte blk, byte[] key, byte[] data)
	{
		return reader.readConvenient(keyMode, blk & 0xFF, key, data);
	}

	public static int lc_mfWrite(int icdev, byte blk, byte[] data)
	{
		return reader.writeBlock(blk & 0xFF, data);
	}

	public static int lc_write_convenient(int icdev, byte keyMode, byte blk, byte[] key, byte[] data)
	{
		return reader.writeConvenient(keyMode, blk & 0xFF, key, data);
	}

	public static int lc_halt(int icdev)
	{
		return reader.halt();
	}

	public static int lc_updateKey(int icdev, byte adr, byte keyType, byte[] curKey, byte[] newData)
	{
		return reader.writeConvenient(keyType, adr & 0xFF, curKey, newData);
	}

	public static int lc_initval(int icdev, byte adr, int value)
	{
		return reader.writeValue(adr & 0xFF, value, false);
	}

	public static int lc_increment(int icdev, byte adr, int value)
	{
		return reader.writeValue(adr & 0xFF, value, true);
	}

	public static int lc_decrement(int icdev, byte adr, int value)
	{
		return reader.writeValue(adr & 0xFF, -value, true);
	}

	public static int lc_readval(int icdev, byte adr, int[] value)
	{
		return reader.readValue(adr & 0xFF, value);
	}

	public static int lc_srd_flash(int icdev, int offset, int length, byte[] buffer)
	{
		return reader.readFlash(offset, length, buffer);
	}

	public static int lc_swr_flash(int icdev, int offset, int length, byte[] buffer)
	{
		return reader.writeFlash(offset, length, buffer);
	}

	public static int lc_setANT(int icdev, byte action)
	{
		reader.antenna = action;
		return 0;
	}

	public static int lc_getAutoReturnedData(int icdev, byte[] data, int[] rlen)
	{
		byte[] queued = reader.takeAutoReturned();
		System.arraycopy(queued, 0, data, 0, queued.length);
		rlen[0] = queued.length;
		return (queued.length != 0) ? 0 : SimulatedReader.ST_TIMEOUT;
	}
}
