/*
 * Builds command packets for a card-reader module, sends them over Bluetooth and decodes the
 * replies, and it also opens and closes serial, USB or Bluetooth ports. protocol_open stores the
 * port type in m_portType, which protocol_close later reads. For Bluetooth, protocol_open polls
 * the link state and then runs dev_authen. A command flows from rfab_CommonTransfer to genSendBuf,
 * which writes the header, length, device, command, masked data and XOR checksum. It then goes to
 * rfab_commInfo, which writes the packet and reads the reply byte by byte through rfab_readBytes
 * and rfab_readOneByte, dropping mask bytes. rfab_commInfo accepts only icdev 1; any other value
 * returns 0x0101.
 */
package Lib.Reader.MT;

import FWPubLib.pl_javacall;

import Lib.Transfer.Bluetooth;
import Lib.Transfer.SerialPort;
import Lib.Transfer.USB;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class protocol_rf_ab {
	private OutputStream    m_OutputStream;
	private InputStream         m_InputStream;
	private USB                        m_usb;
	private SerialPort             m_serial;
	/**
	 * Set by protocol_open and read by protocol_close to choose which transport to release.
	 */
	private char						m_portType;
	int								size;
	int								save_log = 0;

	                                         /* 错误码 */
	public static final  int ERR_TRANS		= 0x50;
	public static final  int ERR_TIMEOUT	= 0x60;
	public static final  int ERR_HANDLE	        = -1;
	public static final  int ERR_S8_EXECMD	        = -6;
	public static final  int ERR_S8_LEN	        	= 0x8D;
	public static final  int ERR_PARA	        	= 0x7D;
	public static final  int ERR_FUNC	        	= 0x9D;
	
	/* 端口类型 */
	public static final char port_serial		    = 0x01;
	public static final char port_usb			    = 0x02;
	public static final char port_bluetooth  		= 0x03;

	/* 错误码 */
	public static final  char USBOVERFLOW		   = 0x82;

      	/* 数据传输校验字 */
   	public static final byte STX  = (byte) 0x02;
   	public static final byte ETX  = (byte) 0x03;
   	public static final byte DLE  = (byte) 0x10;
   	public static final byte NAK  = (byte) 0x15;

	/* 数据传输掩码字 */
	public static final byte FM30TAG  = (byte) 0x05;
	public static final byte FM30MASK  = (byte) 0x10;
   	
  	/* 通信方法相关的定义 */
   	public static class PROTOCOL_CMM 
	{
  	    public int    STX;		/* 起始字 */
  	    public int    DATALEN;		/* 命令内容的长度 */
  	    public int    CMD;		/* 执行的枚举命令 */
  	    public byte[] pData;		/* 枚举命令的内容 */
  	    public int    TYPECMDLEN;
  	    public int    CHK;		/* 校验字 */
	}
	private int lenOnceTransUSB=0;
   	
	/* 通信方法对应发送数据包的各字段偏移 */
	public static final char FW30W_UART_TX_ADR_STX       = 0;
	public static final char FW30W_UART_TX_STXLEN        = 2;
	public static final char FW30W_UART_TX_ADR_LEN       = (FW30W_UART_TX_ADR_STX+FW30W_UART_TX_STXLEN);
	public static final char FW30W_UART_TX_LENLEN        = 2;
	public static final char FW30W_UART_TX_ADR_DEV       = (FW30W_UART_TX_ADR_LEN+FW30W_UART_TX_LENLEN);
	public static final char FW30W_UART_TX_DEVLEN        = 2;
	public static final char FW30W_UART_TX_ADR_CMD      = (FW30W_UART_TX_ADR_DEV+FW30W_UART_TX_DEVLEN);
	public static final char FW30W_UART_TX_CMDLEN        = 2;
	public static final char FW30W_UART_TX_ADR_DATA      = (FW30W_UART_TX_ADR_CMD+FW30W_UART_TX_CMDLEN);
	public static final char FW30W_UART_TX_CHKLEN        = 1;

	/* 通信方法相关的具体数值 */
	public static final char FW30W_UART_TX_VAL_STX        = 0xaabb;
	public static final char FW30W_UART_TX_VAL_DEV        = 0x0000;

	/* 通信方法接收包的各字段偏移 */
	public static final char FW30W_UART_RX_ADR_STX        = 0;
	public static final char FW30W_UART_RX_STXLEN         = 2;
	public static final char FW30W_UART_RX_ADR_LEN       = (FW30W_UART_RX_ADR_STX+FW30W_UART_RX_STXLEN);
	public static final char FW30W_UART_RX_LENLEN         = 2;
	public static final char FW30W_UART_RX_ADR_DEV       = (FW30W_UART_RX_ADR_LEN+FW30W_UART_RX_LENLEN);
	public static final char FW30W_UART_RX_DEVLEN         = 2;
	public static final char FW30W_UART_RX_ADR_CMD       = (FW30W_UART_RX_ADR_DEV+FW30W_UART_RX_DEVLEN);
	public static final char FW30W_UART_RX_CMDLEN         = 2;
	public static final char FW30W_UART_RX_ADR_ST        = (FW30W_UART_RX_ADR_CMD+FW30W_UART_RX_CMDLEN);
	public static final char FW30W_UART_RX_STLEN          = 1;
	public static final char FW30W_UART_RX_ADR_DATA      = (FW30W_UART_RX_ADR_ST+FW30W_UART_RX_STLEN);
	public static final char FW30W_UART_RX_CHKLEN         = 1;

	/* 通信方法接收包的相关的定义 */ 
	public static final char FW30W_UART_RX_VAL_STX        = 0xaabb;


	/* 数据掩码字 */
	public static final char FW30W_UART_MASK         = 0xaa;

	public static final char RFAB_GETVER         = 0x0401;
	public static final char RFAB_READER_MODE    = 0x0106;

	public static final char RFAB_REQUEST        = 0x0102;
	public static final char RFAB_ANTICOLL       = 0x0202;
	public static final char RFAB_SELECT         = 0x0302;
	public static final char RFAB_HALT           = 0x0402;
	
	public static final char RFAB_M1AUTHENPASS   = 0x0702;
	public static final char RFAB_M1READ         = 0x0802;
	public static final char RFAB_M1READ_CONV    = 0x0806;
	public static final char RFAB_M1WRITE        = 0x0902;
	public static final char RFAB_M1WRITE_CONV   = 0x0906;
	
	public static final char RFAB_INITVAL        = 0x0a02;
	public static final char RFAB_READVAL        = 0x0b02;
	public static final char RFAB_INCREMENT      = 0x0d02;
	public static final char RFAB_DECREMENT      = 0x0c02;

	public static final char RFAB_BEEP           = 0x0601;
	public static final char RFAB_ANT            = 0x0c01;
	
	/* FLASH读写操作 */
	public static final char RFAB_RFLASH         = 0x0a06;
	public static final char RFAB_WFLASH         = 0x0b06;
	
	public static final char RFAB_DEVVERIFY      = 0x0103;

   	/* 相关的定义 */ 
	public static final int MAX_TRANSFER_LEN = 256;
   	
	int 	gl_Transfer_bufIn_len;
	int 	gl_Transfer_bufOut_len; 

	public static final boolean stateControler = false;   

   	public	Bluetooth	m_bluetooth;
   	
   	
   	
	/**
	 * Only the USB and Bluetooth transports are created here; the serial port object is created
	 * later by protocol_open.
	 */
	public protocol_rf_ab(Context hostAct,Handler mHandler)
	{
		m_usb = new USB(hostAct);
		m_bluetooth = new Bluetooth(hostAct,mHandler);
	}

	public void	 _setTransPara(int usbTransLenOnce,int vendorID,int productID)
	{
		return;
	}

	/*======================================================================================================*/
	/*
	   提供打开端口的功能，进行必要的初始化工作
	   参数:
	     fport: 端口类型
	     fpath: 端口
	     fbaud: 串口的波特率，USB下无效
	   返回值:
	     如果成功，返回正值；否则返回负值
	*/
	public int protocol_open(int fport,
						  char[] fpath,
			             int     fbaud)
	{
		int st = ERR_HANDLE;
		int linkSt =0;
		
		long timeEslap=0;

		m_portType= (char)fport;
		
		// If SerialPort throws, the stack trace is printed and st stays ERR_HANDLE.
		if(port_serial == m_portType)
		{
			try 
			{
				m_serial =new SerialPort(new File(String.valueOf(fpath)),fbaud,0);
				if(null==m_serial)
					st= ERR_HANDLE;
				else
				{
					m_InputStream = m_serial.getInputStream();
					m_OutputStream = m_serial.getOutputStream();
					st = 1;
				}
			} catch (SecurityException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			} 
		}
		else if(port_usb == m_portType)
		{
			st =  m_usb.usbOpen();
		}
		else if(port_bluetooth == m_portType)
		{
			int btSt=0;
			long startT=0,endT=0;
			
			// After connect, the loop busy-polls getState with no sleep until a state ends it.
			m_bluetooth.connect(String.valueOf(fpath));
			startT = System.currentTimeMillis();
			do{
				endT = System.currentTimeMillis();
				btSt = m_bluetooth.getState();
				switch(btSt)
				{
					// State 0 calls start and then falls through into the state-2 timeout check,
					// so both states keep waiting until more than 60000 ms have passed.
					case 0:
						m_bluetooth.start();
					case 2:
						timeEslap = endT-startT;
						if (timeEslap > 60000) // over 1min
						{
							protocol_close(1);
							st= ERR_HANDLE;
							linkSt=1;
						}
						break;
						
					// Only state 3 followed by a successful dev_authen returns 1; a failed
					// authentication closes the link.
					case 3:
						if(dev_authen(1) ==0)
						{
							st = 1;
						}
						else
						{
							protocol_close(1);
							st= ERR_HANDLE;
						}
						linkSt=1;
						break;
				
					// Any state other than 0, 2 or 3 ends the wait at once with ERR_HANDLE.
					default:
						st= ERR_HANDLE;
						linkSt=1;
						break;	
				
				}
			}
			while(0==linkSt);
		}
		return st;
	}
	/*======================================================================================================*/

	/*======================================================================================================*/
	/*
   关闭某一个端口
   参数:
   fport: 端口类型
   返回值:
   如果成功，返回0；否则返回负值
	*/
	public int  protocol_close(int fport)
	{
		// The choice comes from m_portType as set by the last protocol_open; the fport argument is
		// ignored, and the result is 0 in every branch.
		if(port_serial == m_portType)
			m_serial.ReleaseSerial();
		else if(port_usb == m_portType)
			m_usb.usbClose();
		else if(port_bluetooth == m_portType)
			m_bluetooth.stop();
		return 0;
	}
	/*======================================================================================================*/  

	/*======================================================================================================*/
	void ShowLog(String title,byte[] pBuf,int bufLen,String sText,int showType)
	{
		String strtemp;
		// Logging is skipped entirely while save_log is 0.
		if(save_log==0)
			return;
		if(showType==0)
		{
			Log.d(title,">>> "+bufLen+"<<<");
			for(int i=0;i<bufLen;i++)
			{
				// Integer.toHexString sign-extends bytes at or above 0x80, so 0xaa is printed as
				// ffffffaa, while 0x05 becomes 5 and is padded to 05.
				strtemp=Integer.toHexString(pBuf[i]);
				if(1==strtemp.length())
					strtemp="0"+strtemp;
				Log.d(title,strtemp);
			}
		}
		else
		{
			Log.d(title,sText);
		}
	}

	/*=========================================================对RFAB模块的USB数据处理========================================================*/
   	int rfab_fw_usbInfo(int icdev, int slen, char[] sdata, int[] rlen, char[] rdata)
   	{
		return 0;	
   	}

   	/**
   	 * Copies validDataLen bytes to pOut starting at pAdr and inserts 0x00 after every 0xaa byte,
   	 * so pOut needs room for the extra bytes. For example, input 12 aa 34 becomes 12 aa 00 34 with
   	 * maskNum[0] = 1.
   	 */
   	void FillMaskDataToCmdBuffer(byte[]pIn, byte[]pOut, int pAdr, int validDataLen, int[] maskNum)
   	{
		int	i;
	 	int	_maskCnt = 0,outDataLen=0;

		for(i=0; i<validDataLen; i++)
		{
			pOut[pAdr+outDataLen] = pIn[i];
			++outDataLen;
			if(pIn[i] == (byte)FW30W_UART_MASK)
			{
				pOut[pAdr+outDataLen]=0;
				++outDataLen;
				_maskCnt++;
			}
		}

		maskNum[0] = _maskCnt;
		return;
   	}
  
	/* 生成发送数据包 */
   	void genSendBuf(PROTOCOL_CMM pProData, byte[] oBuf, int[] allLen)
   	{
   		int		i;
   		char	chk = 0;
  		int[]   maskCnt = new int[2];
  		char[]	tmpBuf = new char[16];
  		/* 起始域填充 */
   		for(i=0; i<FW30W_UART_TX_STXLEN; i++)
		{
			// Writes the high byte of 0xaabb first, so the packet begins aa bb.
			oBuf[FW30W_UART_TX_ADR_STX+i] = (byte)(FW30W_UART_TX_VAL_STX>>(8*(FW30W_UART_TX_STXLEN-1-i)));
   		}
  		/* 长度域填充 */
   		pl_javacall.ULToMultiByte(pProData.DATALEN+FW30W_UART_TX_DEVLEN+FW30W_UART_TX_CMDLEN+FW30W_UART_TX_CHKLEN, tmpBuf, FW30W_UART_TX_LENLEN, 1);
   		for(i=0; i<FW30W_UART_TX_LENLEN; i++)
		{	
			oBuf[FW30W_UART_TX_ADR_LEN+i] = (byte)(tmpBuf[i] & 0xff);
   		}
  		/* 设备类型域填充，此处默认为0 */
   		pl_javacall.ULToMultiByte(FW30W_UART_TX_VAL_DEV, tmpBuf, FW30W_UART_TX_DEVLEN, 0);
   		for(i=0; i<FW30W_UART_TX_DEVLEN; i++)
		{
			oBuf[FW30W_UART_TX_ADR_DEV+i] = (byte)(tmpBuf[i] & 0xff);
   		}
  		/* 命令域填充 */
   		for(i=0; i<FW30W_UART_TX_CMDLEN; i++)
		{
			// The command is written big-endian; for example 0x0103 becomes 01 03 at offsets 6 and
			// 7.
			oBuf[FW30W_UART_TX_ADR_CMD+i] = (byte)(pProData.CMD>>(8*(FW30W_UART_TX_CMDLEN-1-i)));
   		}
  		/* 数据域填充 */
   		FillMaskDataToCmdBuffer(pProData.pData, oBuf, FW30W_UART_TX_ADR_DATA, pProData.DATALEN, maskCnt);
  		/* 校验域填充 */
   		for(i=0; i<FW30W_UART_TX_DEVLEN+FW30W_UART_TX_CMDLEN+pProData.DATALEN+maskCnt[0]; i++)
   			chk ^= oBuf[FW30W_UART_TX_ADR_DEV+i];

   		for(i=0; i<FW30W_UART_TX_CHKLEN; i++)
		{
			oBuf[FW30W_UART_TX_ADR_DATA+pProData.DATALEN+maskCnt[0]+i] = (byte)(chk>>(8*(0-i)));
   		}

		// The total is the 8 header bytes plus data, mask bytes and one checksum byte; for 4 data
		// bytes containing one 0xaa this gives 8+4+1+1 = 14.
		allLen[0] = FW30W_UART_TX_ADR_DATA+pProData.DATALEN+maskCnt[0]+FW30W_UART_TX_CHKLEN;
   	}
 
	/* 从蓝牙读取一个字节，超时1秒 */
	int rfab_readOneByte(long icdev, byte[] rData)
	{
		int settingTimeout=1000;
		int st;
		long timeEslap=0;
		long t1ms,t2ms;

		t1ms = System.currentTimeMillis();
		do
		{
			t2ms = System.currentTimeMillis();
			timeEslap = (t2ms-t1ms);
			if(timeEslap>settingTimeout)
			{
				st=0x0104;
				break;
			}

			st=m_bluetooth.read(rData, 1);
			
		}while(st==0x0103);

		return st;
	}
	
	/**
	 * Reads one byte at a time into in[0..readLen-1] and stops at the first nonzero status,
	 * keeping the bytes already stored; a readLen of 0 returns 0.
	 */
	public int rfab_readBytes(long icdev, byte[] in, int readLen)
	{
		int st=0;
		byte[] tmpBuf = new byte[2];
		for(int i=0;i< readLen;i++)
	{
		st=rfab_readOneByte(icdev, tmpBuf);
		if (st != 0) 
		{
			break;
		}
		in[i]=tmpBuf[0];
	}
	
	 return st;
}

	int rfab_commInfo(long icdev, int slen, byte[] sdata, int[] rlen, byte[] rdata)
      	{
    	    int st = ERR_S8_LEN;
	
    	    if(icdev==1)
    	    {  		/* 通过蓝牙对数据进行收发: 发送一次，按协议长度字段接收 */
    			byte[] OutReport=new byte[1024];
			int		counter=0;
    		char[]	tempbuf= new char[16];
			byte[]  tmpBytes = new byte[16];
			int[]   _rlen = new int[2];
			int		nError = 0;
			int		userDataLen=0,userDataReaded=0;
    	    
			/* send data to RF module */
    	        	st=m_bluetooth.write(sdata,0,slen);
			if (st !=0)
    			return st;
			/* receive head data of protocol */
			st=rfab_readBytes(icdev, OutReport, FW30W_UART_RX_ADR_DEV);
			if(st!=0)
				return st;
			for(int i=0;i<FW30W_UART_RX_LENLEN;i++)
				tempbuf[i]=(char)OutReport[FW30W_UART_RX_ADR_LEN+i];
			counter += FW30W_UART_RX_ADR_DEV; 
			
			/* get user protocol length */
			pl_javacall.MultiByteToUL(tempbuf, FW30W_UART_RX_LENLEN, 0, _rlen);	
			// The length covers the device, command, status, data and checksum bytes, so for a
			// length of 7 the index i runs 0..6. The status is at i = 4, the data byte at i = 5
			// and the checksum at i = 6, and userDataLen is 7-5 = 2.
			userDataLen=_rlen[0]-FW30W_UART_RX_DEVLEN-FW30W_UART_RX_CMDLEN-FW30W_UART_RX_CHKLEN;		
			for(int i=0;i<_rlen[0] ;i++)
			{
				st=rfab_readBytes(icdev,tmpBytes,1);
				if(st!=0)
					return st;
				// Replies longer than the 1024-byte OutReport, or data that would overflow rdata,
				// end with ERR_S8_LEN.
				if(counter>=OutReport.length)
					return ERR_S8_LEN;
				OutReport[counter]=tmpBytes[0];
				
				/* get effect data of protocol */
				if((i>=(FW30W_UART_RX_DEVLEN+FW30W_UART_RX_CMDLEN+FW30W_UART_RX_STLEN)) && (i!=_rlen[0]-1))		
				{
					if(userDataReaded>=rdata.length)
						return ERR_S8_LEN;
					rdata[userDataReaded]=OutReport[counter];
					userDataReaded++;
					// When a copied data byte is 0xaa, the following mask byte is read into
					// OutReport without advancing i or rdata, so mask bytes do not count toward
					// the length.
					if((OutReport[counter]==(byte)FW30W_UART_MASK)  && (userDataReaded<userDataLen))
					{
						counter++;							
						if(counter>=OutReport.length)
							return ERR_S8_LEN;
						st=rfab_readBytes(icdev,tmpBytes,1);
						if(st!=0)
							return st;
						OutReport[counter]=tmpBytes[0];
					}
					
				}
				counter++;
			}
			rlen[0]=userDataReaded;
    		
			// The status byte lies at offset 8 of OutReport. A nonzero status is returned as the
			// result, and values of 0x80 or more come out negative because OutReport holds signed
			// bytes.
			nError = OutReport[FW30W_UART_RX_ADR_ST];
			if( nError != 0)
			{		   
    			return nError;
		    }

			st=0;
		
    	    }
    	    else
    	    {
    			/* 错误端口类型 */ 		
    	    	st = 0x0101;
    	    }
        	return st;
     	}	

	int rfab_usb_onceSend(int icdev, byte[] userBuf, int slen)
	{
		return 0;
	}
	
 	int rfab_usb_onceReceive(int icdev, byte[] rbuff, int nBytesToRead)
 	{
 		return 0;
 	}	
 	int rfab_tcpip_onceSend(int icdev, byte[] userBuf, int slen)
 	{
 		return 0;
 	}
 	int rfab_tcpip_onceReceive(int icdev, byte[] rbuff, int nBytesToRead)
 	{
 		return 0;
 	}
 
 	int rfab_usbTrans_rev_next(int icdev, int rlen)
 	{
 		return 0;
 	}
 	void rfab_fw_usbTrans_send_next(int icdev, int slen)
 	{
 	}
 	int rfab_fw_usbInfo(int icdev, int slen, byte[] sdata, int[] rlen, byte[] rdata)
 	{
 		return 0;
 	}
 	int rfab_fw_tcpipInfo(int icdev, int slen, byte[] sdata, int[] rlen, byte[] rdata)
 	{
 		return 0;
 	}

   	/**
   	 * genSendBuf fills a 256-byte buffer, so the header, data, mask bytes and checksum must all
   	 * fit within MAX_TRANSFER_LEN. The result and the reply length come straight from
   	 * rfab_commInfo.
   	 */
   	int rfab_CommonTransfer(int icdev, PROTOCOL_CMM _pProData, byte[] pRev, int[] lenRev)
   	{

   		byte[]	outBuf = new byte[MAX_TRANSFER_LEN];
   		int[]	lenAll = new int[2];
	        /* 生成命令数据包 */
     		genSendBuf(_pProData, outBuf, lenAll);		    
	     	return rfab_commInfo(icdev, lenAll[0], outBuf, lenRev, pRev);
   	}

	/**************函数功能描述********************************/
	/*  采用内部密钥的模块与读写器之间的认证 			      */
	/* 函数输入参数: 												      */
	/* icdev, 填1，调用之前需要通过open函数使能连接		      */
	/* 返回值: 0表示认证成功，否则返回错误码				      */
	/**********************************************************/
 	public int dev_authen(int icdev)
 	{
 		int     	flag,datalen;
 		int[]       rlen=new int[2];
 		byte[]      inBuf=new byte[255];
 		int[]	  	key=new int[4];
 		int[]		cryptByMe=new int[4];
 		Random 		random = new Random();
 		PROTOCOL_CMM proData_obj = new PROTOCOL_CMM();
 		
 		datalen=4;
 		
 		key[0]=0x00;
 		key[1]=0x00;
 		key[2]=0x00;
 		key[3]=0x00;
 		
 		/* Command set */
 		proData_obj.CMD = (RFAB_DEVVERIFY);
 		proData_obj.DATALEN = (datalen);
 		proData_obj.pData = (new byte[proData_obj.DATALEN]);
 		
 		for(int i=0;i<2;i++)
 		{
 			// Each value keeps only 16 bits, and only cryptByMe[0] and cryptByMe[1] are sent; the
 			// other two elements stay 0.
 			cryptByMe[i] = random.nextInt() & 0xFFFF;
 		}
 		// Assemble the data package 
 		proData_obj.pData[0] = (byte)((cryptByMe[0]>>8) & 0xff);
 		proData_obj.pData[1] = (byte)(cryptByMe[0] & 0xff);
 		proData_obj.pData[2] = (byte)((cryptByMe[1]>>8) & 0xff);
 		proData_obj.pData[3] = (byte)(cryptByMe[1] & 0xff);
 	
 		flag = rfab_CommonTransfer(icdev, proData_obj, inBuf, rlen);
 	
 		if(flag == 0)
 		{				
 			if(rlen[0] == 0)
 			{
 				// A successful transfer with no data bytes still fails, with 0x0201.
 				flag = 0x0201;
 			}
 			else
 			{		
 				/* 用密钥对本地随机数进行加密 */
 				pl_javacall.fwcom_tea(key, (char)(32), cryptByMe);
 				
 				// The reply is compared low byte first for each 16-bit word, the reverse of the
 				// request order. Any mismatching byte sets 0x0301.
 				if((byte)(cryptByMe[0] & 0xff) != inBuf[0])
 					flag= 0x0301;
 				if((byte)((cryptByMe[0] >>8) & 0xff) != inBuf[1])
 					flag= 0x0301;
 				if((byte)(cryptByMe[1] & 0xff) != inBuf[2])
 					flag= 0x0301;
 				if((byte)((cryptByMe[1] >>8) & 0xff) != inBuf[3])
 					flag= 0x0301;
 			}  
 		}
 	
		// Transport errors, the reply status, 0x0201 and 0x0301 are all returned through the cast
		// to short; 0 means the module passed.
		return (short)flag;    
	}
}
