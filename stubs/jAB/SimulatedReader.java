/*
 * STAND-IN: a simulated contactless card reader with one Mifare 4K card on it. The real reader is a
 * device that this project cannot have; ab_javacall answers from this class in place of the
 * maker's native serial driver, and serve() puts it at the far end of a Bluetooth link, where it
 * answers the frames of protocol_rf_ab (V1) or protocol_rf_abV2 (V2).
 */
package jAB;

import FWPubLib.pl_javacall;

import Lib.Reader.MT.protocol_rf_ab;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SimulatedReader
{
	public static final int ST_OK = 0x00;
	public static final int ST_NO_CARD = 0x01;
	public static final int ST_AUTH = 0x04;
	public static final int ST_NOT_AUTH = 0x05;
	public static final int ST_PARAM = 0x07;
	public static final int ST_CHECKSUM = 0x08;
	public static final int ST_COMMAND = 0x09;
	/** What lc_getAutoReturnedData gives with nothing queued: the protocols' 1-second timeout. */
	public static final int ST_TIMEOUT = 0x0104;

	public final String version;
	public final int serial;
	public int beepTime;
	public byte readerMode;
	public byte antenna;

	private final byte[][] blocks = new byte[256][16];
	private final byte[] flash = new byte[256];
	private final ByteArrayOutputStream autoReturned = new ByteArrayOutputStream();
	private boolean halted;
	private int openSector = -1;

	public SimulatedReader(String version, int serial)
	{
		this.version = version;
		this.serial = serial;
		byte[] trailer = { -1, -1, -1, -1, -1, -1, (byte)0xFF, 0x07, (byte)0x80, 0x69, -1, -1, -1, -1, -1, -1 };
		for (int blk = 0; blk < 256; blk++)
		{
			if (blk == trailerOf(blk))
			{
				blocks[blk] = trailer.clone();
			}
		}
	}

	static int sectorOf(int blk)
	{
		return (blk < 128) ? blk / 4 : 32 + (blk - 128) / 16;
	}

	static int trailerOf(int blk)
	{
		return (blk < 128) ? (blk | 3) : (blk | 15);
	}

	public synchronized int request(boolean all, int[] tagType)
	{
		if (halted && !all)
		{
			return ST_NO_CARD;
		}
		tagType[0] = 0x0002;
		return ST_OK;
	}

	public synchronized int select(int snr, byte[] size)
	{
		if (snr != serial)
		{
			return ST_NO_CARD;
		}
		size[0] = 0x18;
		return ST_OK;
	}

	public synchronized int halt()
	{
		halted = true;
		openSector = -1;
		return ST_OK;
	}

	/** Key A for mode 0, key B otherwise, checked against the trailer of blk's sector. */
	public synchronized int authenticate(int mode, int blk, byte[] key)
	{
		byte[] trailer = blocks[trailerOf(blk)];
		int from = (mode == 0) ? 0 : 10;
		if (!Arrays.equals(Arrays.copyOfRange(trailer, from, from + 6), Arrays.copyOf(key, 6)))
		{
			openSector = -1;
			return ST_AUTH;
		}
		openSector = sectorOf(blk);
		return ST_OK;
	}

	public synchronized int readBlock(int blk, byte[] out)
	{
		if (sectorOf(blk) != openSector)
		{
			return ST_NOT_AUTH;
		}
		System.arraycopy(blocks[blk], 0, out, 0, 16);
		return ST_OK;
	}

	public synchronized int writeBlock(int blk, byte[] data)
	{
		if (sectorOf(blk) != openSector)
		{
			return ST_NOT_AUTH;
		}
		System.arraycopy(data, 0, blocks[blk], 0, 16);
		return ST_OK;
	}

	public synchronized int readConvenient(int mode, int blk, byte[] key, byte[] out)
	{
		int st = authenticate(mode, blk, key);
		return (st != ST_OK) ? st : readBlock(blk, out);
	}

	public synchronized int writeConvenient(int mode, int blk, byte[] key, byte[] data)
	{
		int st = authenticate(mode, blk, key);
		return (st != ST_OK) ? st : writeBlock(blk, data);
	}

	/** A value is a little-endian int in the block's first 4 bytes. */
	public synchronized int readValue(int blk, int[] value)
	{
		byte[] data = new byte[16];
		int st = readBlock(blk, data);
		if (st == ST_OK)
		{
			value[0] = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
		}
		return st;
	}

	/** Sets the value, or adds to it when add is true. */
	public synchronized int writeValue(int blk, int value, boolean add)
	{
		int[] old = new int[1];
		int st = readValue(blk, old);
		if (st != ST_OK)
		{
			return st;
		}
		int v = add ? old[0] + value : value;
		for (int i = 0; i < 4; i++)
		{
			blocks[blk][i] = (byte)(v >> (8 * i));
		}
		return ST_OK;
	}

	public synchronized int readFlash(int offset, int length, byte[] out)
	{
		if (offset < 0 || length < 0 || offset + length > flash.length)
		{
			return ST_PARAM;
		}
		System.arraycopy(flash, offset, out, 0, length);
		return ST_OK;
	}

	public synchronized int writeFlash(int offset, int length, byte[] data)
	{
		if (offset < 0 || length < 0 || offset + length > flash.length)
		{
			return ST_PARAM;
		}
		System.arraycopy(data, 0, flash, offset, length);
		return ST_OK;
	}

	/** Queues bytes that the reader returns unasked (lc_getAutoReturnedData). */
	public synchronized void queueAutoReturned(byte[] data)
	{
		autoReturned.write(data, 0, data.length);
	}

	public synchronized byte[] takeAutoReturned()
	{
		byte[] data = autoReturned.toByteArray();
		autoReturned.reset();
		return data;
	}

	/**
	 * Answers frames read from in (what the host writes) on out (what the host reads), in the V1 or
	 * V2 framing, in one daemon thread that also sends queued auto-returned bytes.
	 */
	public Thread serve(final InputStream in, final OutputStream out, final boolean v2)
	{
		Thread thread = new Thread("simulated reader")
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						byte[] unasked = takeAutoReturned();
						if (unasked.length > 0)
						{
							out.write(unasked);
							out.flush();
						}
						else if (in.available() > 0)
						{
							answer(in, out, v2);
						}
						else
						{
							Thread.sleep(2);
						}
					}
				}
				catch (IOException | InterruptedException e)
				{
					// The link is gone.
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static int next(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
		{
			throw new IOException("link closed");
		}
		return b;
	}

	private void answer(InputStream in, OutputStream out, boolean v2) throws IOException
	{
		if (next(in) != 0xAA || next(in) != 0xBB)
		{
			return;
		}
		int l0 = next(in), l1 = next(in);
		int len = v2 ? (l0 | l1 << 8) : (l0 << 8 | l1);
		int chk = v2 ? (l0 ^ l1) : 0;
		int[] head = new int[4];
		for (int i = 0; i < 4; i++)
		{
			head[i] = next(in);
			chk ^= head[i];
		}
		int cmd = head[2] << 8 | head[3];
		byte[] data = new byte[Math.max(0, len - 5)];
		for (int i = 0; i < data.length; i++)
		{
			int b = next(in);
			chk ^= b;
			data[i] = (byte)b;
			if (b == 0xAA)
			{
				chk ^= next(in);
			}
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int st = (next(in) != chk) ? ST_CHECKSUM : execute(cmd, data, reply);
		byte[] rdata = (st == ST_OK) ? reply.toByteArray() : new byte[0];

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int rlen = rdata.length + 6;
		frame.write(0xAA);
		frame.write(0xBB);
		frame.write(v2 ? rlen >> 8 : rlen);
		frame.write(v2 ? rlen : rlen >> 8);
		frame.write(0);
		frame.write(0);
		frame.write(cmd >> 8);
		frame.write(cmd);
		frame.write(st);
		for (byte b : rdata)
		{
			frame.write(b);
			if (b == (byte)0xAA && !v2)
			{
				frame.write(0);
			}
		}
		byte[] sent = frame.toByteArray();
		int rchk = 0;
		for (int i = v2 ? 2 : 4; i < sent.length; i++)
		{
			rchk ^= sent[i];
		}
		frame.write(rchk);
		out.write(frame.toByteArray());
		out.flush();
	}

	private static int le(byte[] d, int at, int n)
	{
		int v = 0;
		for (int i = 0; i < n; i++)
		{
			v |= (d[at + i] & 0xFF) << (8 * i);
		}
		return v;
	}

	private static void writeLe(ByteArrayOutputStream out, int v, int n)
	{
		for (int i = 0; i < n; i++)
		{
			out.write(v >> (8 * i));
		}
	}

	/** Runs one command from the link; its reply data goes to reply. */
	private int execute(int cmd, byte[] d, ByteArrayOutputStream reply)
	{
		int[] value = new int[1];
		byte[] block = new byte[16];
		int st;
		switch (cmd)
		{
			case protocol_rf_ab.RFAB_DEVVERIFY:
				int[] words = { (d[0] & 0xFF) << 8 | (d[1] & 0xFF), (d[2] & 0xFF) << 8 | (d[3] & 0xFF) };
				pl_javacall.fwcom_tea(new int[4], (char)32, words);
				writeLe(reply, words[0], 2);
				writeLe(reply, words[1], 2);
				return ST_OK;
			case protocol_rf_ab.RFAB_GETVER:
				for (char c : version.toCharArray())
				{
					reply.write(c);
				}
				return ST_OK;
			case protocol_rf_ab.RFAB_READER_MODE:
				readerMode = d[0];
				return ST_OK;
			case protocol_rf_ab.RFAB_BEEP:
				beepTime = le(d, 0, 2);
				return ST_OK;
			case protocol_rf_ab.RFAB_REQUEST:
				st = request(d[0] == 0x52, value);
				writeLe(reply, value[0], 2);
				return st;
			case protocol_rf_ab.RFAB_ANTICOLL:
				writeLe(reply, serial, 4);
				return ST_OK;
			case protocol_rf_ab.RFAB_SELECT:
				st = select(le(d, 0, 4), block);
				reply.write(block[0]);
				return st;
			case protocol_rf_ab.RFAB_HALT:
				return halt();
			case protocol_rf_ab.RFAB_M1AUTHENPASS:
				return authenticate(d[0], d[1] & 0xFF, Arrays.copyOfRange(d, 2, 8));
			case protocol_rf_ab.RFAB_M1READ:
				st = readBlock(d[0] & 0xFF, block);
				reply.write(block, 0, 16);
				return st;
			case protocol_rf_ab.RFAB_M1READ_CONV:
				st = readConvenient(d[0], d[1] & 0xFF, Arrays.copyOfRange(d, 2, 8), block);
				reply.write(block, 0, 16);
				return st;
			case protocol_rf_ab.RFAB_M1WRITE:
				return writeBlock(d[0] & 0xFF, Arrays.copyOfRange(d, 1, 17));
			case protocol_rf_ab.RFAB_M1WRITE_CONV:
				return writeConvenient(d[0], d[1] & 0xFF, Arrays.copyOfRange(d, 2, 8), Arrays.copyOfRange(d, 8, 24));
			case protocol_rf_ab.RFAB_INITVAL:
				return writeValue(d[0] & 0xFF, le(d, 1, 4), false);
			case protocol_rf_ab.RFAB_INCREMENT:
				return writeValue(d[0] & 0xFF, le(d, 1, 4), true);
			case protocol_rf_ab.RFAB_DECREMENT:
				return writeValue(d[0] & 0xFF, -le(d, 1, 4), true);
			case protocol_rf_ab.RFAB_READVAL:
				st = readValue(d[0] & 0xFF, value);
				writeLe(reply, value[0], 4);
				return st;
			case protocol_rf_ab.RFAB_RFLASH:
				byte[] bytes = new byte[d[0] & 0xFF];
				st = readFlash(d[1] & 0xFF, bytes.length, bytes);
				reply.write(bytes, 0, bytes.length);
				return st;
			case protocol_rf_ab.RFAB_WFLASH:
				return writeFlash(d[1] & 0xFF, d[0] & 0xFF, Arrays.copyOfRange(d, 2, d.length));
			case protocol_rf_ab.RFAB_ANT:
				antenna = d[0];
				return ST_OK;
			default:
				return ST_COMMAND;
		}
	}
}
