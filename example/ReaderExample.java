/*
 * The library's example: what a host app does to read and write a card over Bluetooth.
 * It runs under Robolectric, with the simulated reader of stubs/jAB at the far end of the link:
 *     mvn -B test -Dtest=ReaderExample
 */
import Lib.Reader.MT.Function;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import jAB.SimulatedReader;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class ReaderExample
{
	@Test
	public void readCardOverBluetooth() throws Exception
	{
		String address = "00:11:22:33:44:55";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Handler handler = new Handler(Looper.getMainLooper());

		// The reader with its card, at the far end of the link that the library will open.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ShadowBluetoothSocket link = Shadow.extract(socket);
		Thread readerThread = new SimulatedReader("SIM-READER V1.0", 0x11223344)
				.serve(link.getOutputStreamSink(), link.getInputStreamFeeder(), false);

		Function reader = new Function(activity, handler);
		System.out.println("lc_init_ex: " + reader.lc_init_ex(Function.PT_BLUETOOTH, address.toCharArray(), 9600));

		char[] version = new char[32];
		System.out.println("lc_getver: " + reader.lc_getver(1, version) + ", version " + new String(version).trim());

		char[] serial = new char[8];
		System.out.println("lc_card_str: " + reader.lc_card_str(1, (byte)0, serial) + ", serial " + new String(serial));

		byte[] keyA = { -1, -1, -1, -1, -1, -1 };
		System.out.println("lc_authenticate: " + reader.lc_authenticate(1, (byte)0, (byte)4, keyA));

		byte[] data = "Hello, card 1234".getBytes();
		System.out.println("lc_mfWrite: " + reader.lc_mfWrite(1, (byte)4, data));
		byte[] back = new byte[16];
		System.out.println("lc_mfRead: " + reader.lc_mfRead(1, (byte)4, back) + ", block 4 " + new String(back));

		int[] value = new int[1];
		System.out.println("lc_initval: " + reader.lc_initval(1, (byte)5, 100));
		System.out.println("lc_increment: " + reader.lc_increment(1, (byte)5, 25));
		System.out.println("lc_readval: " + reader.lc_readval(1, (byte)5, value) + ", value " + value[0]);

		System.out.println("lc_beep: " + reader.lc_beep(1, 200));
		System.out.println("lc_exit: " + reader.lc_exit(1));
		readerThread.interrupt();
	}
}
