package Lib.Reader.MT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import FWPubLib.pl_javacall;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Test
	public void hexTextBothWays()
	{
		Function function = new Function(activity, handler);
		char[] bytes = new char[4];
		char[] text = new char[8];
		function.a_hex("1a2B3c4D".toCharArray(), bytes, 8);
		assertArrayEquals(new char[] { 0x1A, 0x2B, 0x3C, 0x4D }, bytes);
		function.hex_a(new char[] { 0x00, 0xF0, 0x0F, 0xFF }, text, 8);
		assertEquals("00F00FFF", new String(text));
	}

	@Test
	public void byteOrderRule()
	{
		char[] bytes = new char[4];
		int[] value = new int[1];
		pl_javacall.ULToMultiByte(0x11223344, bytes, 4, 0);
		assertArrayEquals(new char[] { 0x44, 0x33, 0x22, 0x11 }, bytes);
		pl_javacall.MultiByteToUL(bytes, 4, 0, value);
		assertEquals(0x11223344, value[0]);
		pl_javacall.ULToMultiByte(0xA1B2, bytes, 2, 1);
		assertArrayEquals(new char[] { 0xA1, 0xB2 }, new char[] { bytes[0], bytes[1] });
		pl_javacall.MultiByteToUL(bytes, 2, 1, value);
		assertEquals(0xA1B2, value[0]);
	}

	@Test
	public void teaDependsOnTheLow16BitsAlone()
	{
		int[] key = { 0x0123, 0x4567, 0x89AB, 0xCDEF };
		int[] a = { 0x7F001234, 0x00005678 };
		int[] b = { 0x00001234, 0xFFFF5678 };
		pl_javacall.fwcom_tea(key, (char)32, a);
		pl_javacall.fwcom_tea(key, (char)32, b);
		assertArrayEquals(a, b);
		assertNotEquals(0x1234, a[0]);
	}

	@Test
	public void usbOpensOnlyAnAttachedDevice()
	{
		Function function = new Function(activity, handler);
		assertEquals(-1, function.lc_init_ex(Function.PT_USB, "".toCharArray(), 0));
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
		ShadowUsbManager usb = Shadow.extract(activity.getSystemService(Context.USB_SERVICE));
		usb.addOrUpdateUsbDevice(device, true);
		assertEquals(1, function.lc_init_ex(Function.PT_USB, "".toCharArray(), 0));
		assertEquals(0, function.lc_exit(1));
	}

	@Test
	public void serialOpenNeedsTheDevice()
	{
		char[] tty = "/dev/ptmx".toCharArray();
		char[] missing = "/no/such/tty".toCharArray();
		protocol_rf_ab v1 = new protocol_rf_ab(activity, handler);
		protocol_rf_abV2 v2 = new protocol_rf_abV2(activity, handler);
		assertEquals(1, v1.protocol_open(protocol_rf_ab.port_serial, tty, 9600));
		assertEquals(0, v1.protocol_close(1));
		assertEquals(1, v2.protocol_open(protocol_rf_abV2.port_serial, tty, 9600));
		assertEquals(0, v2.protocol_close(1));
		assertEquals(-1, v1.protocol_open(protocol_rf_ab.port_serial, missing, 9600));
		assertEquals(-1, v2.protocol_open(protocol_rf_abV2.port_serial, missing, 9600));
		assertEquals(-1, new Function(activity, handler).lc_init_ex(Function.PT_SERIAL, missing, 9600));
		assertEquals(-1, new FunctionV2(activity, handler).lc_init_ex(FunctionV2.PT_SERIAL, missing, 9600));
	}

	@Test
	public void bluetoothReaderOutOfRangeFailsAtOnce() throws Exception
	{
		char[] address = CommandsTest.ADDRESS.toCharArray();
		// A socket closed before the code connects stands for a reader out of range.
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CommandsTest.ADDRESS)
				.createRfcommSocketToServiceRecord(CommandsTest.SPP).close();
		long start = System.currentTimeMillis();
		assertEquals(-1, new Function(activity, handler).lc_init_ex(Function.PT_BLUETOOTH, address, 9600));
		assertEquals(-1, new FunctionV2(activity, handler).lc_init_ex(FunctionV2.PT_BLUETOOTH, address, 9600));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
