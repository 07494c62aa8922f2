package Lib.Transfer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * Opens the first attached USB device that the app has permission for.
 */
public class USB
{
	public static final int ERR_HANDLE = -1;

	private final UsbManager mManager;
	private UsbDeviceConnection mConnection;

	public USB(Context context)
	{
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/** Returns 1 once a device is open, or ERR_HANDLE when there is none or it won't open. */
	public int usbOpen()
	{
		for (UsbDevice device : mManager.getDeviceList().values())
		{
			if (mManager.hasPermission(device))
			{
				mConnection = mManager.openDevice(device);
				return (mConnection == null) ? ERR_HANDLE : 1;
			}
		}
		return ERR_HANDLE;
	}

	public void usbClose()
	{
		if (mConnection != null)
		{
			mConnection.close();
			mConnection = null;
		}
	}
}
