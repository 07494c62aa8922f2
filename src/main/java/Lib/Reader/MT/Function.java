/*
 * Exposes a card reader's command set and sends each call either to the native routines in
 * ab_javacall or, for any other port type, through framed transfers in protocol_rf_ab. lc_init_ex
 * records the port type, and every later method checks it, so it has to run first; until then the
 * constructor's default routes everything to the native side. On the framed path, each method
 * fills a PROTOCOL_CMM with a command code, payload length and payload bytes, calls
 * rfab_CommonTransfer, and reads the reply from a 255-byte buffer whose length comes back in
 * rlen[0]. A nonzero transfer status is passed back to the caller, and a reply of the wrong length
 * yields 0x0201. lc_card chains request, anticollision and select, and lc_card_str formats the
 * serial number it obtains.
 */
package Lib.Reader.MT;

import FWPubLib.pl_javacall;

import Lib.General.Convert;

import android.app.Activity;
import android.os.Handler;

import jAB.ab_javacall;

public class Function 
{
	public static final char PT_SERIAL = 0X01;
	public static final char PT_USB = 0X02;
	public static final char PT_BLUETOOTH = 0X03;
	
	/**
	 * Shared by all framed-path methods, so open, transfers and close all go through the same
	 * protocol object.
	 */
	public protocol_rf_ab mProtocol; 
	/**
	 * Set by each lc_init_ex call and read by every other method, so lc_exit and all commands
	 * follow whichever port was opened last.
	 */
	private char mCurPortType;
	
	public Function(Activity hostAct, Handler handler)
	{
		mCurPortType = PT_SERIAL;
		mProtocol = new protocol_rf_ab(hostAct, handler);
	}
	
	/**
	 * portType is narrowed to char; only the value 1 goes to the native library, while USB,
	 * Bluetooth and any unlisted value all go to protocol_open.
	 */
	public int lc_init_ex(int portType, char[] fpath, int baud)
	{
		int st = 0;
		
		mCurPortType = (char)portType;
		
		if (mCurPortType == PT_SERIAL)
		{
			st = ab_javacall.lc_init_ex(portType, fpath, baud);
		}
		else
		{
			st = mProtocol.protocol_open(portType, fpath, baud);
		}		
		
		return st;
	}
	
	/**
	 * icdev should be the handle from the matching open; the branch depends on the port type
	 * stored at init, not on the handle.
	 */
	public int lc_exit(int icdev)
	{
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_exit(icdev);
		}
		else
		{
			return mProtocol.protocol_close(icdev);
		}
	}
	
	/**
	 * Convert.asc2hex takes the hex buffer before the ASCII buffer, so the arguments are swapped
	 * here.
	 */
	public int a_hex(char[] strasc, char[] strhex, int lenASC){
		Convert obj_convert = new Convert();
		return obj_convert.asc2hex(strhex, strasc, lenASC);
	}
	
	public int hex_a(char[] strhex, char[] strasc, int lenHex){
		Convert obj_convert = new Convert();
		// The count passed is half of lenHex, so lenHex 8 becomes 4 for hex2asc.
		return obj_convert.hex2asc(strasc, strhex, lenHex/2);
	}
	
	public int lc_getver(int icdev, char[] version){
		int [] rlen = new int[2];
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_getver(icdev, version);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 0;
		// The version query carries an empty payload; the reply text is the whole response.
		proData_obj.CMD = protocol_rf_ab.RFAB_GETVER;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag==0){
			// Each reply byte is widened to one char in version, so version must hold at least
			// rlen[0] chars; an empty reply counts as failure with 0x0201.
			if(rlen[0] != 0){
				for(int i=0;i<rlen[0];i++){
					version[i] = (char)inBuf[i];
				}
			}
			else{
				flag = 0X0201;
			}
		}
		return (short)flag;
	}
	
	public int lc_setReaderMode(int icdev, byte mode)
	{
		int [] rlen = new int[2];
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			// On the framed path the mode is sent as a single raw byte.
			return ab_javacall.lc_setReaderMode(icdev, mode);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 1;
		proData_obj.CMD = protocol_rf_ab.RFAB_READER_MODE;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
		proData_obj.pData[0] = mode;
		
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		return (short)flag;
	}
	
	public int lc_beep(int icdev, int _Msec)
	{
		int [] rlen = new int[2];
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_beep(icdev, _Msec);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 2;
		proData_obj.CMD = protocol_rf_ab.RFAB_BEEP;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
 		
		// The duration is split low byte first into two bytes, so 300 (0x012C) is sent as {0x2C,
		// 0x01}, and any bits above 16 are dropped.
		for (int i = 0; i < 2; i++)
 		{
 			proData_obj.pData[i] = (byte)((_Msec >> 8 * i) & 0xFF);
 		}  
		
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		return (short)flag;
	}
	
	public int lc_request(int icdev, byte _Mode, int[] TagType)
	{
		int [] rlen = new int[2];
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_request(icdev, _Mode, TagType);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 1;
		// Mode 0 maps to request code 0x26 and every other value to 0x52, so callers pass a flag
		// rather than the code itself.
		if(_Mode == 0){
			_Mode = 0x26;
		}
		else
			_Mode = 0x52;
		proData_obj.CMD = protocol_rf_ab.RFAB_REQUEST;
		proData_obj.DATALEN = datalen;
		
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
		proData_obj.pData[0] = _Mode;  		
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0)return flag;
		
		// The tag type is built as inBuf[1] shifted left 8 plus inBuf[0]; reply {0x04, 0x00} gives
		// 0x0004. The reply length is not checked here.
		TagType[0] =0; 
		for (int i = 0; i < 2; i++) 
		{
			TagType[0] +=  inBuf[1 - i] << (8 * (1 - i));
		}
		
		return 0;
	}

	public int lc_anticoll(int icdev, byte _Bcnt, long[] _Snr)
	{
		int [] rlen = new int[2];
		byte[] inBuf = new byte[255];
		char[] tmpChs = new char[8];
		int [] para = new int[2];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_anticoll(icdev, _Bcnt, _Snr);
		}
 		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 0;
		proData_obj.CMD = protocol_rf_ab.RFAB_ANTICOLL;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN]; 
		
		// The framed path sends no payload and ignores _Bcnt.
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) return flag;
		// Exactly four reply bytes are accepted; they are copied into chars so
		// pl_javacall.MultiByteToUL can combine them into para[0], which becomes the serial
		// number.
		if( rlen[0] != 4)
		{
			return 0x0201;
		}			
		for(int i=0;i<4;i++){
			tmpChs[i] = (char)inBuf[i];
		}
		pl_javacall.MultiByteToUL(tmpChs, 4, 0, para);
		_Snr[0] = para[0];
		
		return 0;
	}

	public int lc_select(int icdev, long _Snr, byte[] _Size)
	{
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_select(icdev, _Snr, _Size);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 4;
		proData_obj.CMD = protocol_rf_ab.RFAB_SELECT;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    	
		
		// The serial number goes out low byte first, so 0x12345678 is sent as {0x78, 0x56, 0x34,
		// 0x12}; only the low 32 bits of the long are used.
		for (int i = 0; i < datalen; i++) {
			proData_obj.pData[i] = (byte) (_Snr >> (8 * i) & 0xFF);
			 
		}
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) return flag;
		
		// Only the first reply byte is kept as the size, and the reply length is not checked.
		_Size[0] = inBuf[0];
		
		return 0;
	}
	
	public int lc_card(int icdev, byte _Mode, long[] _Snr)
	{
		byte[] size = new byte[2];
		int [] tagtype = new int[2]; 
		int st = 0;
		
		// Each step runs only if the previous one returned 0, and the first nonzero status is
		// returned. The tag type and size are discarded, and the serial number from anticollision
		// is what select is given.
		st = lc_request(icdev, _Mode, tagtype);
		if(st==0)
		{
			st = lc_anticoll(icdev, (byte)0, _Snr);
			if(st==0)
			{
				st = lc_select(icdev, _Snr[0], size);
			}
		}
		
		return st;
	}
	
	public int lc_card_str(int lDevice, byte iMode, char[] pSnr)
	{
		long[] pSN = new long[2];
		char[] arrSN = new char[8];
		
		int st = lc_card(lDevice, iMode, pSN);
		if (st == 0)
		{
			// The low four bytes of the serial number are taken low byte first into arrSN[0..3].
			for (int i = 0; i < 4; i++)
			{
				arrSN[i] = (char)((pSN[0] >> (8 * i)) & 0xFF);
			}
			
			// A length of 8 reaches hex2asc as 4, so all four serial bytes are formatted into
			// pSnr.
			hex_a(arrSN, pSnr, 8);
			
		}
		
		return st;
	}
	
	public int lc_authenticate(int icdev, byte _Mode, byte blk, byte[] pKey)
	{
		int [] rlen = new int[2];
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_authenticate(icdev, _Mode, blk, pKey);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 8;
		proData_obj.CMD = protocol_rf_ab.RFAB_M1AUTHENPASS;
		proData_obj.DATALEN = datalen;
		// The payload is mode, block, then a 6-byte key at offsets 2 to 7, so pKey must hold at
		// least six bytes.
		proData_obj.pData = new byte[proData_obj.DATALEN];  		
		proData_obj.pData[0] = _Mode;  		
		proData_obj.pData[1] = blk;  		
 		for(int i=0;i<6;i++){
 			proData_obj.pData[2+i] = pKey[i];
 		}
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) return flag;
		
		return 0;
	}
	
	public int lc_mfRead(int icdev, byte blk, byte[] _Data)
	{
			
		int [] rlen = new int[2];
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_mfRead(icdev, blk, _Data);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 1;
		proData_obj.CMD = protocol_rf_ab.RFAB_M1READ;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
 		
		proData_obj.pData[0] = blk;
 		
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0)
		{
			return flag;
		}
		// A block read must return exactly 16 bytes; any other length gives 0x0201 and leaves
		// _Data untouched.
		if(rlen[0] != 16)
		{
			return 0x0201;
		}	
			
		for(int i=0;i<16;i++)
		{
			_Data[i] = inBuf[i];
		}			
		
		return 0;
	}
	
	
	public int lc_read_convenient(int icdev, byte keyMode, byte blkAddr, byte[] pKey, byte[] pData_out)
	{
			
		int [] rlen = new int[2];
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_read_convenient(icdev, keyMode, blkAddr, pKey, pData_out);
		}
		
		// One command authenticates and reads: key mode, block address, then the 6-byte key, with
		// the same 16-byte reply check as lc_mfRead.
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 8;
		proData_obj.CMD = protocol_rf_ab.RFAB_M1READ_CONV;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
 		
		proData_obj.pData[0] = keyMode;
		proData_obj.pData[1] = blkAddr;
		int i = 0;
		for (i = 0; i < 6; i++)
        {
            proData_obj.pData[2+i] = pKey[i];
        }
		
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0)
		{
			return flag;
		}
		if(rlen[0] != 16)
		{
			return 0x0201;
		}	
			
		for( i=0;i<16;i++)
		{
			pData_out[i] = inBuf[i];
		}			
		
		return 0;
	}
	
	public int lc_mfWrite(int icdev, byte blk, byte[] _Data)
	{
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_mfWrite(icdev, blk, _Data);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		// 17 bytes: the block number followed by 16 data bytes taken from _Data[0..15]; the reply
		// content is ignored.
		int datalen = 17;
		proData_obj.CMD = protocol_rf_ab.RFAB_M1WRITE;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN]; 
		
		proData_obj.pData[0] = blk;
 		
 		for (int i = 0; i < 16; i++) {
			proData_obj.pData[1+i] = _Data[i];
		}		
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) return flag;
		
		return 0;
	}
	
	
	public int lc_write_convenient(int icdev, byte keyMode, byte blkAddr, byte[] pKey, byte[] pData_in)
	{
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_write_convenient(icdev, keyMode, blkAddr, pKey, pData_in);
		}
		
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int i = 0;
		
		// 24 bytes: key mode at 0, block at 1, key at 2 to 7 and 16 data bytes at 8 to 23.
		int datalen = 24;
		proData_obj.CMD = protocol_rf_ab.RFAB_M1WRITE_CONV;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
 		
		proData_obj.pData[0] = keyMode;
		proData_obj.pData[1] = blkAddr;
		for (i = 0; i < 6; i++)
        {
            proData_obj.pData[2+i] = pKey[i];
        }
		
 		for (i = 0; i < 16; i++)
        {
            proData_obj.pData[8+i] = pData_in[i];
        }
			
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) return flag;
		
		return 0;
	}
	
	public int lc_halt(int icdev)
	{
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_halt(icdev);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 0;
		proData_obj.CMD = protocol_rf_ab.RFAB_HALT;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN]; 
		
		// No payload is sent, and only the transfer status matters.
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) return flag;
		
		return 0;
	}
	
	public int lc_updateKey(int icdev, byte _Adr, byte keyType, byte[] pCurKey, byte[] pNewPData)
	{
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_updateKey(icdev, _Adr, keyType, pCurKey, pNewPData);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 24;
		// On the framed path this sends the same combined write command and layout as
		// lc_write_convenient, with keyType in the key-mode slot, _Adr as the block and pNewPData
		// as the 16 bytes written.
		proData_obj.CMD = protocol_rf_ab.RFAB_M1WRITE_CONV;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];  
		
	    proData_obj.pData[0] = keyType;
	    proData_obj.pData[1] = _Adr;
	    int i = 0;
	    
		for (i = 0; i < 6; i++)
        {
            proData_obj.pData[2+i] = pCurKey[i];
        }
		
 		for (i = 0; i < 16; i++)
        {
            proData_obj.pData[8+i] = pNewPData[i];
        }
			
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) return flag;
		
		return 0;		
	}

	public int lc_initval(int icdev, byte _Adr, int _Value)
	{
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		char[] tmpChars = new char[8];		
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_initval(icdev, _Adr, _Value);
		}
				
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 5;
		proData_obj.CMD = protocol_rf_ab.RFAB_INITVAL;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
 		
		proData_obj.pData[0] = _Adr;
		// The value is expanded into four chars by pl_javacall.ULToMultiByte, and each is narrowed
		// to a byte after the block address, giving the 5-byte payload.
		pl_javacall.ULToMultiByte(_Value, tmpChars, 4, 0);
 		
 		for (int i = 0; i < 4; i++)
        {
            proData_obj.pData[1+i] = (byte) tmpChars[i];
        }
 		
 		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0)
			return flag;	
		return 0;
	}
	
	public int lc_increment(int icdev, byte _Adr, int _Value)
	{
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		char[] tmpChars = new char[8];		
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_increment(icdev, _Adr, _Value);
		}
				
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 5;
		proData_obj.CMD = protocol_rf_ab.RFAB_INCREMENT;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
 		
		proData_obj.pData[0] = _Adr;
		// Same 5-byte layout as lc_initval: block address, then the four bytes produced by
		// ULToMultiByte.
		pl_javacall.ULToMultiByte(_Value, tmpChars, 4, 0);
 		
 		for (int i = 0; i < 4; i++)
        {
            proData_obj.pData[1+i] = (byte) tmpChars[i];
        }
 		
 		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0)
			return flag;	
		return 0;
	}
	
	public int lc_decrement(int icdev, byte _Adr, int _Value)
	{
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		char[] tmpChars = new char[8];	
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_decrement(icdev, _Adr, _Value);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 5;
		proData_obj.CMD = protocol_rf_ab.RFAB_DECREMENT;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];  
		
		proData_obj.pData[0] = _Adr;
		// Same 5-byte layout as lc_initval and lc_increment, differing only in the command code.
		pl_javacall.ULToMultiByte(_Value, tmpChars, 4, 0);
 		
 		for (int i = 0; i < 4; i++)
        {
            proData_obj.pData[1+i] = (byte) tmpChars[i];
        }
 		
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) return flag;
		
		return 0;
	}
	
	public int lc_readval(int icdev, byte _Adr, int[] pValue)
	{
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		char[] tmpChars = new char[8];	
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_readval(icdev, _Adr, pValue);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 1; 
		proData_obj.CMD = protocol_rf_ab.RFAB_READVAL;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];   
		
	    proData_obj.pData[0] = _Adr;
 		
 		
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) return flag;
		// The value must come back as exactly four bytes; MultiByteToUL then writes the result
		// into pValue, as para[0] is filled in lc_anticoll.
		if( rlen[0] != 4)
		{
			return 0x0201;
		}			
		for(int i=0;i<4;i++){
			tmpChars[i] = (char)inBuf[i];
		}
		pl_javacall.MultiByteToUL(tmpChars, 4, 0, pValue);
		
		return 0;
	}
	
	public int lc_srd_flash(int icdev, int offset, int length, byte[] rec_buffer){
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_srd_flash(icdev, offset, length, rec_buffer);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 2;
		proData_obj.CMD = protocol_rf_ab.RFAB_RFLASH;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
 		
		// Length and offset are each narrowed to one byte, so an offset of 300 is sent as 44.
		proData_obj.pData[0] = (byte)length;
		proData_obj.pData[1] = (byte)offset;
 				
 		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0)
			return flag;	
		// The reply must be exactly length bytes long, and rec_buffer must have room for that
		// many.
		if( rlen[0] != length)
		{
			return 0x0201;
		}
		for(int i=0;i<length;i++)
		{
			rec_buffer[i] = inBuf[i];
		}
		
		return 0;
	}
	
	public int lc_swr_flash(int icdev, int offset, int length, byte[] buffer){
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_swr_flash(icdev, offset, length, buffer);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		// The payload is the length byte, the offset byte, then length bytes of buffer data.
		int datalen = 2 + length;
		proData_obj.CMD = protocol_rf_ab.RFAB_WFLASH;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
 		
		proData_obj.pData[0] = (byte)length;
		proData_obj.pData[1] = (byte)offset;	 		
 		
 		for (int i = 0; i < length; i++) {
			proData_obj.pData[2+i] = buffer[i];
		}		
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) return flag;		
 		
		return 0;
	}
	
	public int lc_setANT(int icdev, byte action){
		int [] rlen = new int[2]; 
		byte[] inBuf = new byte[255];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_setANT(icdev, action);
		}
		
		protocol_rf_ab.PROTOCOL_CMM proData_obj = new protocol_rf_ab.PROTOCOL_CMM();
		int datalen = 1;
		proData_obj.CMD = protocol_rf_ab.RFAB_ANT;
		proData_obj.DATALEN = datalen;
		proData_obj.pData = new byte[proData_obj.DATALEN];    		
 		
		// The action byte is sent unchanged, and no reply data is read.
		proData_obj.pData[0] = action;
 				
		int flag = mProtocol.rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen); 
		if(flag != 0) 
			return flag;		
 		
		return 0;
	}
	
	public int lc_getAutoReturnedData(int icdev, byte[] rData, int [] rlen)
	{
		int st = 0;
		int _rlen = 0;
		byte[] tmpData = new byte[2];
		
		if (mCurPortType == PT_SERIAL)
		{
			return ab_javacall.lc_getAutoReturnedData(icdev, rData, rlen);
		}
		
		// Bytes are read one at a time until rfab_readOneByte returns nonzero. That read status
		// ends the loop and is not an error in itself, and rData must be large enough for
		// everything received.
		while (true)
		{
			st = mProtocol.rfab_readOneByte(icdev, tmpData);
			if (st == 0)
			{	
				rData[_rlen] = tmpData[0];	
				
				_rlen++;
			}
			else
			{
				break;
			}
		}		
		
		rlen[0] = _rlen;
		
		// If at least one byte arrived, the call succeeds; otherwise the status of the first
		// failed read is returned with rlen[0] set to 0.
		if (_rlen != 0)
		{
			st = 0;
		}
			
		return st;
	}
}
