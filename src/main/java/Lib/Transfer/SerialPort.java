package Lib.Transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A serial device opened for reading and writing, its speed set with stty.
 */
public class SerialPort
{
	private RandomAccessFile mDevice;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException
	{
		mDevice = new RandomAccessFile(device, "rw");
		int exit;
		try
		{
			exit = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		}
		catch (IOException | InterruptedException e)
		{
			exit = -1;
		}
		if (exit != 0)
		{
			mDevice.close();
			throw new IOException("stty could not set " + device.getPath() + " to " + baudrate);
		}
		mInputStream = new FileInputStream(mDevice.getFD());
		mOutputStream = new FileOutputStream(mDevice.getFD());
	}

	public InputStream getInputStream()
	{
		return mInputStream;
	}

	public OutputStream getOutputStream()
	{
		return mOutputStream;
	}

	public void ReleaseSerial()
	{
		try
		{
			mDevice.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
