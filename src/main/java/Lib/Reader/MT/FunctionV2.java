/*
 * Sends each reader and card command down one of two paths chosen by the port type that lc_init_ex
 * records. For the serial type, the call goes straight to the matching ab_javacall native
 * function. For any other type, the command gets a command code and a payload in a PROTOCOL_CMM,
 * goes out through mProtocol.rfab_CommonTransfer, and the reply bytes are copied out of a 255-byte
 * buffer using the reply length in rlen[0]. mCurPortType is the only shared state and starts as
 * PT_SERIAL, so lc_init_ex must run first for the protocol path to be used. lc_card chains
 * request, anticollision and select; lc_card_str builds on lc_card, and lc_updateKey on
 * lc_write_convenient.
 */
package Lib.Reader.MT;

import FWPubLib.pl_javacall;

import Lib.General.Convert;

import android.app.Activity;
import android.os.Handler;

import jAB.ab_javacall;

/**
 * Wraps the reader commands and sends each one either to the native serial library or through
 * protocol_rf_abV2. On the protocol path, a command returns 0 or the transfer status. A missing or
 * wrong-sized reply gives 513. The command codes are those that protocol_rf_ab names.
 */
public class FunctionV2 {
	/**
	 * Created once in the constructor; carries every non-serial command as well as open and close.
	 */
	public protocol_rf_abV2		mProtocol;
	/**
	 * Port type codes for mCurPortType. Only PT_SERIAL is tested, so USB, Bluetooth or any other
	 * value all take the protocol path.
	 */
	public static final char	PT_SERIAL		= 1;
	public static final char	PT_USB			= 2;
	public static final char	PT_BLUETOOTH	= 3;
	/**
	 * Written only by lc_init_ex and read by every command to pick between the native library and
	 * mProtocol.
	 */
	private char				mCurPortType	= PT_SERIAL;
	/**
	 * hostAct and handler are used only to build the protocol object.
	 */
	public FunctionV2(Activity hostAct, Handler handler) {
		mProtocol = new protocol_rf_abV2(hostAct, handler);
	}
	

	/**
	 * The port type is stored before the open is tried, so later calls follow the new path even
	 * when this open fails. portType is narrowed to a char for the comparison but passed on
	 * unchanged.
	 */
	public int lc_init_ex(int portType, char fpath[], int baud) {
		int st = 0;
		mCurPortType = (char)portType;
		
		if(mCurPortType == PT_SERIAL)
		{
			st = ab_javacall.lc_init_ex(portType, fpath, baud);
		}
		else
			st = mProtocol.protocol_open(portType, fpath, baud);
		
		return st;
	}

	
	/**
	 * Closes through the path chosen by the last lc_init_ex and leaves mCurPortType as it is.
	 */
	public int lc_exit(int icdev) {
		if(mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_exit(icdev);
		}
		return mProtocol.protocol_close(icdev);
	}
	
	
	/**
	 * Hands the arguments to Convert.asc2hex with the output array strhex first, so the two arrays
	 * swap places relative to this method's signature.
	 */
	public int a_hex(char[] strasc, char[] strhex, int lenASC) {
	Convert obj_convert = new Convert();
		return obj_convert.asc2hex(strhex, strasc, lenASC);
	}
	/**
	 * lenHex is halved before it reaches hex2asc; lc_card_str passes 8, so 4 values from strhex
	 * are converted into strasc.
	 */
	public int hex_a(char[] strhex, char[] strasc, int lenHex) {
	Convert obj_convert = new Convert();
		return obj_convert.hex2asc(strasc, strhex, lenHex/2);
	}
	

	// Reader Command
	public int lc_getver(int icdev,char version[]) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_getver(icdev, version);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_GETVER;
		proData_obj.DATALEN = 0;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag == 0) // 正确回复
		{
			if(rlen[0] != 0)
			{
				for(int i=0; i<rlen[0]; i++)
				{
					version[i] = (char)inBuf[i];
				}
			}
			else {
				flag = 513;
			}			
		}
		// The status is narrowed to 16 bits before it is returned as an int.
		return (short) flag;		
		
	}
	
	/**
	 * Sends the mode as a one-byte payload and returns only the transfer status.
	 */
	public int lc_setReaderMode(int icdev,byte _Mode) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_setReaderMode(icdev, _Mode);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_READER_MODE;
		proData_obj.DATALEN = 1;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = _Mode;
		
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		return (short) flag;			
		
	}
	
	/**
	 * Sends the duration as a two-byte payload; the reply content is ignored.
	 */
	public int lc_beep(int icdev, int _Msec) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_beep(icdev, _Msec);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_BEEP;
		proData_obj.DATALEN = 2;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		
		for(int i=0; i<2; i++)
		{
			// Takes the low 16 bits of _Msec, low byte first; for example, 300 = 0x012C goes out
			// as {0x2C, 0x01}, and any higher bits are dropped.
			proData_obj.pData[i] = (byte)(_Msec >> (i*8));
		}
		
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		return (short) flag;			
	
	}
	
	public int lc_request(int icdev,byte _Mode,int TagType[]) {
	int flag = 0;
	int rlen[] = new int[2];
	byte inBuf[] = new byte[255];
	
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_request(icdev, _Mode, TagType);
	protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		// A mode of 0 is sent as 0x26 and any other mode as 0x52.
		if(_Mode == 0)
		_Mode = 0x26;
		else
		_Mode = 0x52;
		
		proData_obj.CMD = protocol_rf_ab.RFAB_REQUEST;
		proData_obj.DATALEN = 1;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = _Mode;
		
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
		{
			return flag;
		}
		else {
			// TagType[0] is built from the first two reply bytes with inBuf[0] as the low byte; i
			// = 0 adds inBuf[1] << 8 and i = 1 adds inBuf[0]. The reply length is not checked
			// here.
			TagType[0] = 0;
			for(int i=0;i<2;i++)
				TagType[0] += (inBuf[1-i] << (8*(1-i)));
			return 0;
		}		
	
	}
	
	/**
	 * Sends an empty payload and decodes the 4-byte serial from the reply into _Snr[0].
	 */
	public int lc_anticoll(int icdev,byte _Bcnt,long _Snr[]) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		char tmpChars[] = new char[8];
		int para[] = new int[2];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_anticoll(icdev, _Bcnt, _Snr);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_ANTICOLL;
		proData_obj.DATALEN = 0;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else {
			// The serial must come back as exactly 4 bytes, low byte first.
			if(rlen[0] != 4)
				return 513;
			
			for(int i=0; i<4; i++)
				tmpChars[i] = (char) inBuf[i];
			// MultiByteToUL decodes the 4 chars at offset 0 into para[0], which is then widened
			// from int to long in _Snr[0].
			pl_javacall.MultiByteToUL(tmpChars, 4, 0, para);
			_Snr[0] = para[0];
			
			return 0;
		}
	}
	
	/**
	 * Sends the serial and copies only the first reply byte into _Size[0]; the reply length is not
	 * checked.
	 */
	public int lc_select(int icdev,long _Snr,byte _Size[]) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_select(icdev, _Snr, _Size);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_SELECT;
		proData_obj.DATALEN = 4;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		// The serial goes out as 4 bytes, low byte first.
		for(int i=0; i<4; i++)
			proData_obj.pData[i] = (byte)(_Snr >> (i*8));
		
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else {
			_Size[0] = inBuf[0];
			return 0;
		}
	}
	
	public int lc_card(int icdev,byte _Mode,long _Snr[]) {
		byte size[] = new byte[2];
		int TagType[] = new int[2];
		int st = 0;
		// Runs request, anticollision and select and returns the first non-zero status; 0 means
		// _Snr[0] holds the card's serial.
		st = lc_request(icdev, _Mode,TagType);
	if(st == 0)
		st = lc_anticoll(icdev, (byte)0, _Snr);
	if(st == 0)
		st = lc_select(icdev, _Snr[0], size);
	return st;
	}

	public int lc_card_str(int lDevice, byte iMode, char pSnr[]) {
	long pSN[] = new long[2];
	char arrSN[] = new char[8];
	int st = 0;
		
		st = lc_card(lDevice, iMode, pSN);
		if(st == 0)
		{
			for(int i = 0; i < 4; i++)
			{
				// Splits the serial into 4 bytes, low byte first; 0x12345678 gives arrSN {0x78,
				// 0x56, 0x34, 0x12}.
				arrSN[i] = (char)((pSN[0] >> (8*i))&0xff);
			}
			// Passing 8 makes hex_a convert the 4 serial bytes into text in pSnr.
			hex_a(arrSN, pSnr, 8);
		}
		return st;
	}
	
	/**
	 * _Key must hold at least 6 bytes. Only the transfer status is returned, and the reply bytes
	 * are ignored.
	 */
	public int lc_authenticate(int icdev,byte _Mode,byte blk,byte _Key[]) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_authenticate(icdev, _Mode, blk, _Key);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_M1AUTHENPASS;
		// Payload layout: key mode, block, then the 6 key bytes from _Key, 8 bytes in all.
		proData_obj.DATALEN = 8;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = _Mode;
		proData_obj.pData[1] = blk;
		for(int i=0; i<6; i++){
			proData_obj.pData[2+i] = _Key[i];
		}
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else
			return 0;	
	}
	
	

	
	/**
	 * _Data needs room for 16 bytes. A reply of any other length gives 513 and leaves _Data
	 * untouched.
	 */
	public int lc_mfRead(int icdev,byte blk, byte _Data[]) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_mfRead(icdev, blk, _Data);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_M1READ;
		proData_obj.DATALEN = 1;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = blk;
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else {
			if(rlen[0] != 16)
				return 513;
			
			for(int i=0; i<16; i++)
				_Data[i] = inBuf[i];
				
			return 0;
		}
	}
	
	/**
	 * Authenticates and reads in one command, with the same 8-byte payload as lc_authenticate:
	 * mode, block, 6 key bytes. pData_out receives exactly 16 bytes on success.
	 */
	public int lc_read_convenient(int icdev,byte keyMode,byte blkAddr, byte pKey[], byte pData_out[]) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_read_convenient(icdev, keyMode, blkAddr, pKey, pData_out);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_M1READ_CONV;
		proData_obj.DATALEN = 8;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = keyMode;
		proData_obj.pData[1] = blkAddr;
		for(int i=0; i<6; i++){
			proData_obj.pData[2+i] = pKey[i];
		}
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else {
			if(rlen[0] != 16)
				return 513;
			
			for(int i=0; i<16; i++)
				pData_out[i] = inBuf[i];
				
			return 0;
		}
	}
	
	/**
	 * The 17-byte payload is the block number followed by the 16 bytes of _Data, so _Data must
	 * hold at least 16.
	 */
	public int lc_mfWrite(int icdev,byte blk, byte _Data[]) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_mfWrite(icdev, blk, _Data);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_M1WRITE;
		proData_obj.DATALEN = 17;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = blk;
		for(int i=0; i<16; i++){
			proData_obj.pData[1+i] = _Data[i];
		}
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else
			return 0;
	}
	
	/**
	 * The 24-byte payload puts the mode at 0, the block at 1, pKey at 2 to 7 and the 16 data bytes
	 * at 8 to 23.
	 */
	public int lc_write_convenient(int icdev,byte keyMode,byte blkAddr, byte pKey[], byte pData_in[])
	{
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_write_convenient(icdev, keyMode, blkAddr, pKey, pData_in);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_M1WRITE_CONV;
		proData_obj.DATALEN = 24;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = keyMode;
		proData_obj.pData[1] = blkAddr;
		for(int i=0; i<6; i++){
			proData_obj.pData[2+i] = pKey[i];
		}
		for(int i=0; i<16; i++){
			proData_obj.pData[8+i] = pData_in[i];
		}
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else
			return 0;
	}
	
	/**
	 * Sends an empty payload and returns only the status.
	 */
	public int lc_halt(int icdev) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_halt(icdev);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_HALT;
		proData_obj.DATALEN = 0;
		proData_obj.pData = new byte[proData_obj.DATALEN];
			
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else 
			return 0;	
	}
	
	/**
	 * Writes pNewPData as the whole 16-byte trailer block, authenticating with pCurKey, so
	 * pNewPData carries every field of that block and not just a key.
	 */
	public int lc_updateKey(int icdev, byte keyType, byte _Adr, byte pCurKey[], byte pNewPData[]) {
		
		byte keyBlkAddr;
		
		// The key block is the trailer (last block) of the sector holding _Adr
		if((_Adr & 0xFF) < 0x80){
			// Below 0x80, sectors are 4 blocks long: _Adr 9 gives sector 2 and trailer block 11.
			byte sector = (byte) (_Adr / 4);
			keyBlkAddr = (byte) (sector * 4 + 3);
		}
		else{
			// From 0x80 up, sectors are 16 blocks long and numbered from 32. _Adr 0x95 (149) gives
			// (149 - 128) / 16 = 1, so sector 33, and trailer 0x80 + 16 + 15 = 0x9F. The byte cast
			// keeps that bit pattern.
			byte sector = (byte)(((_Adr & 0xFF) - 0x80)/16 + 32);
			keyBlkAddr = (byte)(0x80 + (sector - 32)*16 + 15);
		}
		return lc_write_convenient(icdev, keyType, keyBlkAddr, pCurKey, pNewPData);
	}
	
	public int lc_initval(int icdev,byte _Adr,int _Value) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		char tmpChars[]=new char[8];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_initval(icdev, _Adr, _Value);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_INITVAL;
		proData_obj.DATALEN = 5;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = _Adr;
		// ULToMultiByte lays _Value out as 4 chars in its own byte order, which lc_readval
		// reverses with MultiByteToUL. Each char is narrowed to a byte for the 5-byte payload
		// after the block address.
		pl_javacall.ULToMultiByte(_Value, tmpChars, 4, 0);
		for(int i=0; i<4; i++)
			proData_obj.pData[1+i] = (byte) (tmpChars[i]);
		
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else
			return 0;		
	}

	/**
	 * Uses the same 5-byte layout as lc_initval: the block, then the 4 bytes of _Value from
	 * ULToMultiByte.
	 */
	public int lc_increment(int icdev,byte _Adr,int _Value) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		char tmpChars[]=new char[8];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_increment(icdev, _Adr, _Value);
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_INCREMENT;
		proData_obj.DATALEN = 5;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = _Adr;
		pl_javacall.ULToMultiByte(_Value, tmpChars, 4, 0);
		for(int i=0; i<4; i++)
			proData_obj.pData[1+i] = (byte) (tmpChars[i]);
		
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else
			return 0;		
	}
	
	/**
	 * Uses the same 5-byte layout as lc_initval and lc_increment. Only the command code differs.
	 */
	public int lc_decrement(int icdev,byte _Adr,int _Value) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		char tmpChars[]=new char[8];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_decrement(icdev, _Adr, _Value);
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_DECREMENT;
		proData_obj.DATALEN = 5;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = _Adr;
		pl_javacall.ULToMultiByte(_Value, tmpChars, 4, 0);
		for(int i=0; i<4; i++)
			proData_obj.pData[1+i] = (byte) (tmpChars[i]);
		
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else
			return 0;		
	}
	
	/**
	 * Requires a 4-byte reply. The decoded value goes into _Value[0], in the same way that
	 * lc_anticoll reads para[0].
	 */
	public int lc_readval(int icdev,byte _Adr,int _Value[]) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		char tmpChars[]=new char[8];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_readval(icdev, _Adr, _Value);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_READVAL;
		proData_obj.DATALEN = 1;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = _Adr;
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else {
			if(rlen[0] != 4)
				return 513;
				
			for(int i=0; i<4; i++)
				tmpChars[i] = (char) inBuf[i];
			pl_javacall.MultiByteToUL(tmpChars, 4, 0, _Value);
			
			return 0;
		}
	}
	
	/**
	 * length and offset are each sent as their low 8 bits, length first. The reply must then be
	 * exactly length bytes, and rec_buffer must hold that many.
	 */
	public int lc_srd_flash(int icdev,int offset,int length, byte rec_buffer[]) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_srd_flash(icdev, offset, length, rec_buffer);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_RFLASH;
		proData_obj.DATALEN = 2;
		proData_obj.pData = new byte[proData_obj.DATALEN];

		proData_obj.pData[0] = (byte) length;
		proData_obj.pData[1] = (byte) offset;
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else {
			if(rlen[0] != length)
				return 513;
			
			for(int i=0; i<length; i++){
				rec_buffer[i] = inBuf[i];
			}	
			return 0;
		}
	}
	
	/**
	 * The payload is length + 2 bytes: the low byte of length, the low byte of offset, then length
	 * bytes taken from buffer.
	 */
	public int lc_swr_flash(int icdev,int offset, int length, byte buffer[]) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_swr_flash(icdev, offset, length, buffer);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_WFLASH;
		proData_obj.DATALEN = length + 2;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = (byte) length;
		proData_obj.pData[1] = (byte) offset;
		for(int i=0; i<length; i++)
			proData_obj.pData[2+i] = buffer[i];
			
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else
			return 0;	
		
	}
	
	/**
	 * Sends the action as a single byte and returns only the status.
	 */
	public int lc_setANT(int icdev, byte action) {
		int flag = 0;
		int rlen[] = new int[2];
		byte inBuf[] = new byte[255];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_setANT(icdev, action);
			
		protocol_rf_abV2.PROTOCOL_CMM proData_obj = new protocol_rf_abV2.PROTOCOL_CMM();
		proData_obj.CMD = protocol_rf_ab.RFAB_ANT;
		proData_obj.DATALEN = 1;
		proData_obj.pData = new byte[proData_obj.DATALEN];
		proData_obj.pData[0] = action;
		flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
		if(flag != 0)
			return flag;
		else
			return 0;		
		
	}
	
	/**
	 * On the protocol path, collects bytes one at a time into rData with no bound check, so rData
	 * must be large enough for everything the reader sends.
	 */
	public int lc_getAutoReturnedData(int icdev,byte rData[],int rlen[]) {
		int st = 0;
		int _rlen=0;
		byte tmpData[]=new byte[2];
		
		if(mCurPortType == PT_SERIAL)
			return ab_javacall.lc_getAutoReturnedData(icdev, rData, rlen);
	
		// Read byte by byte until the reader stops delivering data
		while(true){
			st = mProtocol.rfab_readOneByte(icdev, tmpData);
			
			if(st == 0)
			{
				rData[_rlen] = tmpData[0];
				_rlen++;
			}
			else{
				rlen[0] = _rlen;
				// Stopping after at least one byte counts as success. With nothing read, the
				// failing read status is returned and rlen[0] is 0.
				st =(_rlen != 0) ? 0:st;
				return st;
			}
		}		
		
	}

	
}
