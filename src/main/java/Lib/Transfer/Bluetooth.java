package Lib.Transfer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * A Bluetooth serial-port (SPP) client. Bytes received on the link are buffered until read.
 * The Handler gets message 1, arg1 the new state, on each change of state.
 */
public class Bluetooth
{
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int MESSAGE_STATE_CHANGE = 1;

	/** read: fewer bytes buffered than asked for. */
	public static final int ERR_NOT_ENOUGH = 0x0103;
	/** read or write with no link, or a failed write. */
	public static final int ERR_LINK = 0x0050;

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private final ArrayDeque<Byte> mReceived = new ArrayDeque<Byte>();
	private int mState = STATE_NONE;
	private BluetoothSocket mSocket;
	private Thread mConnectThread;
	private Thread mReadThread;

	public Bluetooth(Context context, Handler handler)
	{
		mHandler = handler;
	}

	public synchronized int getState()
	{
		return mState;
	}

	private synchronized void setState(int state)
	{
		mState = state;
		if (mHandler != null)
		{
			mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
		}
	}

	/** Drops any link, closing its socket and ending its threads. */
	private synchronized void drop()
	{
		close(mSocket);
		mSocket = null;
		if (mConnectThread != null)
		{
			mConnectThread.interrupt();
			mConnectThread = null;
		}
		if (mReadThread != null)
		{
			mReadThread.interrupt();
			mReadThread = null;
		}
		mReceived.clear();
	}

	public synchronized void start()
	{
		drop();
		setState(STATE_LISTEN);
	}

	public synchronized void stop()
	{
		drop();
		setState(STATE_NONE);
	}

	public synchronized void connect(final String address)
	{
		drop();
		setState(STATE_CONNECTING);
		mConnectThread = new Thread("Bluetooth connect")
		{
			@Override
			public void run()
			{
				BluetoothSocket socket = null;
				try
				{
					socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
							.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					connected(this, socket);
				}
				catch (Exception e)
				{
					failed(this, socket);
				}
			}
		};
		mConnectThread.start();
	}

	private synchronized void connected(Thread connectThread, final BluetoothSocket socket) throws IOException
	{
		if (mConnectThread != connectThread)
		{
			throw new IOException("the connect was dropped");
		}
		final InputStream in = socket.getInputStream();
		mConnectThread = null;
		mSocket = socket;
		mReadThread = new Thread("Bluetooth read")
		{
			@Override
			public void run()
			{
				byte[] buf = new byte[1024];
				try
				{
					while (true)
					{
						int n = in.read(buf);
						if (n < 0)
						{
							break;
						}
						synchronized (Bluetooth.this)
						{
							for (int i = 0; i < n; i++)
							{
								mReceived.add(buf[i]);
							}
						}
					}
				}
				catch (IOException e)
				{
					// The link was lost or dropped.
				}
				failed(this, null);
			}
		};
		mReadThread.start();
		setState(STATE_CONNECTED);
	}

	/** A connect or read thread ended: its socket is closed, and the link is gone unless that thread was already dropped. */
	private synchronized void failed(Thread thread, BluetoothSocket socket)
	{
		close(socket);
		if (thread == mConnectThread || thread == mReadThread)
		{
			drop();
			setState(STATE_NONE);
		}
	}

	private static void close(BluetoothSocket socket)
	{
		if (socket == null)
		{
			return;
		}
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** Takes len buffered bytes into buf: 0, ERR_NOT_ENOUGH while fewer are buffered, ERR_LINK with no link. */
	public synchronized int read(byte[] buf, int len)
	{
		if (mReceived.size() < len)
		{
			return (mState == STATE_CONNECTED) ? ERR_NOT_ENOUGH : ERR_LINK;
		}
		for (int i = 0; i < len; i++)
		{
			buf[i] = mReceived.poll();
		}
		return 0;
	}

	public int write(byte[] buf, int off, int len)
	{
		BluetoothSocket socket;
		synchronized (this)
		{
			socket = mSocket;
		}
		if (socket == null)
		{
			return ERR_LINK;
		}
		try
		{
			socket.getOutputStream().write(buf, off, len);
			return 0;
		}
		catch (IOException e)
		{
			return ERR_LINK;
		}
	}
}
