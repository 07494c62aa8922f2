/*
 * Builds, sends and receives command frames for a card reader over serial, USB or Bluetooth, where
 * only the Bluetooth link carries commands. Callers construct the object, call protocol_open with
 * a port type, exchange commands, then call protocol_close. For Bluetooth, protocol_open polls the
 * connection state and then runs dev_authen, a random challenge and response check. Each command
 * goes from a PROTOCOL_CMM through genSendBuf, which lays out the frame, inserts a 0x00 after each
 * 0xAA data byte and appends an XOR checksum. rfab_commInfo then writes the frame, reads the reply
 * one byte at a time with a one-second limit per byte, and returns the reply's payload and status
 * byte.
 */
package Lib.Reader.MT;

import FWPubLib.pl_javacall;

import Lib.Transfer.Bluetooth;
import Lib.Transfer.SerialPort;
import Lib.Transfer.USB;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class protocol_rf_abV2 {
    private OutputStream m_OutputStream;
    private InputStream m_InputStream;

    private USB m_usb;
    public Bluetooth m_bluetooth;

    private SerialPort m_serial;

    /**
     * Port type saved by protocol_open from its fport argument; protocol_close chooses which link
     * to release from this field, not from its own argument.
     */
    private char m_portType;


    int size;

    /**
     * ShowLog returns at once while this is 0, and it starts at 0, so nothing is logged unless it
     * is set to another value.
     */
    int save_log = 0;//0----不输出日志


    //====//共用错误代码
    public static final  int ERR_TRANS				= 0x0050;	//读写器通信故障
    public static final int ERR_TIMEOUT			= 0x0060;//超时
    public static final int ERR_HANDLE				= -1;		//无效的句柄(设备没有打开或没有关闭)
    public static final  int ERR_S8_EXECMD			= -6;       //-6  S8内核写入操作命令错误
    /**
     * rfab_commInfo returns this when a reply's length field does not fit the 1024-byte receive
     * buffer, or when its payload would overrun the caller's rdata array.
     */
    public static final int ERR_S8_LEN				= 0x008D;	//141: S8内核写入长度错
    public static final int ERR_PARA				= 0x007D;	//125: 参数错误
    public static final int ERR_FUNC				= 0x009D;	//157: 该功能没有被实现

    //端口类型
    public static final char	port_serial			= 0x01;		//串口打开标示
    public static final char	port_usb				= 0x02;		//USB打开标示
    public static final char	port_bluetooth			= 0x03;		//蓝牙打开标示

    //========USB错误代码
    public static final	char	USBOVERFLOW			= 0x82;		//USB发送数组越界

    //=======IB类协议通信命令
    public static final byte	STX					= 0x02;
    public static final byte	ETX					= 0x03;
    public static final byte	DLE					= 0x10;
    public static final byte	NAK					= 0x15;
    public static final byte FM30TAG				= 0x05;							//FM30
    public static final byte FM30MASK				= 0x10;    							//掩码

    //USB发送的数据被分成几次发送
    private int lenOnceTransUSB = 0;


    //====//串口传输参数格式化
    public static final char	FW30W_UART_TX_ADR_STX		= 0x00;			//STX定位
    public static final char    FW30W_UART_TX_STXLEN		= 0x02;			//STX长度
    public static final char	FW30W_UART_TX_ADR_LEN		= 0x02;			//长度定位
    public static final char	FW30W_UART_TX_LENLEN		= 0x02;			//长度长度
    public static final char	FW30W_UART_TX_ADR_DEV		= 0x04;			//设备号定位
    public static final char	FW30W_UART_TX_DEVLEN		= 0x02;			//设备号长度
    public static final char	FW30W_UART_TX_ADR_CMD		= 0x06;			//命令定位
    public static final char	FW30W_UART_TX_CMDLEN		= 0x02;			//命令长度
    public static final char	FW30W_UART_TX_ADR_DATA		= 0x08;			//数据定位
    public static final char	FW30W_UART_TX_CHKLEN		= 0x01;			//校验长度
    public static final char	FW30W_UART_TX_VAL_STX		= 0xAABB;		///stx
    public static final char	FW30W_UART_TX_VAL_DEV		= 0x00;			///地址
    //
    public static final char FW30W_UART_RX_ADR_STX    	= 0x00;        //STX定位
    public static final char    FW30W_UART_RX_STXLEN        = 0x02;     //STX长度
    public static final char	FW30W_UART_RX_ADR_LEN		= 0x02;			//长度定位
    public static final char	FW30W_UART_RX_LENLEN		= 0x02;			//长度长度
    public static final char	FW30W_UART_RX_ADR_DEV		= 0x04;			//设备号定位
    public static final char	FW30W_UART_RX_DEVLEN		= 0x02;			//设备号长度
    public static final char	FW30W_UART_RX_ADR_CMD		= 0x06;			//命令定位
    public static final char	FW30W_UART_RX_CMDLEN		= 0x02;			//命令长度
    public static final char	FW30W_UART_RX_ADR_ST		= 0x08;			//命令返回码定位
    public static final char	FW30W_UART_RX_STLEN			= 0x01;			//命令返回码长度
    public static final char	FW30W_UART_RX_ADR_DATA		= 0x09;			//数据定位
    public static final char	FW30W_UART_RX_CHKLEN		= 0x01;			//校验长度
    public static final char	FW30W_UART_RX_VAL_STX		= 0xAABB;		///stx
    /**
     * After each data byte equal to this value, FillMaskDataToCmdBuffer inserts a 0x00, so a 0xAA
     * inside the data is followed by 0x00 while the 0xAA that opens a frame is followed by 0xBB.
     */
    public static final char	FW30W_UART_MASK				= 0xAA;


    //=======02类型读写器
    //====//读写器内核命令(USB)
    //***通用命令
    public static final char	RFAB_GETVER					= 0x00;		//取读写器内核版本


    //***M1/UL卡读写相关命令
    public static final char	RFAB_READER_MODE			= 0x0106;	//设置读卡器模式
    public static final char	RFAB_REQUEST				= 0x0100;	//请求
    public static final char	RFAB_M1AUTHENPASS			= 0x0101;	//M1卡口令校验
    public static final char	RFAB_M1READ 				= 0x0102;	//M1卡读
    public static final char	RFAB_M1READ_CONV			= 0x0105;	//M1卡密码转换读
    public static final char	RFAB_M1WRITE				= 0x0103;	//M1卡写
    public static final char	RFAB_M1WRITE_CONV			= 0x0106;	//M1卡密码更改写
    public static final char	RFAB_HALT					= 0x0104;	//MIFARE核停
    public static final char	RFAB_LOADKEY				= 0x010E;	//M1卡下载密码

    //***CPU卡读写相关命令
    public static final char	RFAB_CLCPU_ATR				= 0x011E;	//取CPU卡ATR
    public static final char	RFAB_CLCPU_APDU				= 0x011F;	//与CPU卡做数据交换

    //
    public static final char	RFAB_RF_RST					= 0x012E;	//RF设备复位
    public static final char	RFAB_RF_ANT					= 0x012F;	//天线切换
    public static final char	RFAB_BEEP					= 0x0200;	//蜂鸣器响声
    public static final char	RFAB_LED					= 0x0201;	//LED闪烁,一闪一灭
    public static final char	RFAB_SET_BTNAME				= 0x0210;	//设置蓝牙名字


    //***AB卡读写相关命令（分设备号）
    //>>>>>>>>>>>>>>接触式<<<<<<<<<<<<<<<<<<<<<
    public static final char	RFAB_ANT					= 0x0C01;	//天线设置
    public static final char	RFAB_RFLASH					= 0x0001;	//读FLASH
    public static final char	RFAB_WFLASH					= 0x0002;	//写FLASH

    //*>>>>>>>>>>>>>>非接触式<<<<<<<<<<<<<<<<<<<<<
    public	static	final	char 	RFAB_GET_POWER				= 0x0010;	//取电源电压
    public	static	final	char 	RFAB_SET_PWR_OFF_TIME		= 0x00FE;	//设置自动关机时间
    public	static	final	char 	RFAB_POWER_OFF				= 0x00FF;	//设置立即关机



    //一次传输最大长度
    public static final int MAX_TRANSFER_LEN = 256;



    int gl_Transfer_bufIn_len;
    int gl_Transfer_bufOut_len;




    public static final boolean stateControler = false;



    /**
     * 初始化local 变量
     */

    public protocol_rf_abV2(Activity hostAct, Handler handler)
    {
        // Creates the USB and Bluetooth helpers up front; the serial port object is created only
        // by protocol_open when a serial port is requested.
        m_usb = new USB( hostAct);
        m_bluetooth = new Bluetooth( hostAct, handler);
    }

    public void _setTransPara(int usbTransLenOnce, int vendorID, int productID)
    {
    }

    /*****************************************************************************
     * @ 功能说明:打开指定端口连接设备.                 *
     * @ 参  数:	 fport	   	I		port_serial、port_usb或port_bluetooth                *
     * @ 		char*  fpath	   	I		串口路径或蓝牙地址                        *
     *              int   baud          I       波特率                       *
     * @ 返回信息:	值>0 成功，返回端口标识  值<0 失败，返回错误代码              *
     ******************************************************************************/
    public int protocol_open(int	fport, char[] fpath, int baud)
    {
        // Stays at ERR_HANDLE unless a branch sets it, so an unknown port type, or a serial open
        // that throws, returns -1.
        int st = ERR_HANDLE;
        boolean linkSt = false;
        int btSt = 0;
        long timeEslap =0;
        long runStart = 0;
        // Recorded before the branch so protocol_close, and the Bluetooth timeout path that calls
        // it, release the same kind of link.
        m_portType = (char)fport;

        if(port_serial == m_portType ) {	//serial
            try {
                // The char array is turned into a path with String.valueOf, and the serial port is
                // opened at the given baud rate; any SecurityException or IOException is printed
                // and the method falls through to return ERR_HANDLE.
                m_serial = new SerialPort(new File(String.valueOf(fpath)), baud, 0);
                if (m_serial == null) {
                    return ERR_HANDLE;
                }
                m_InputStream = m_serial.getInputStream();
                m_OutputStream = m_serial.getOutputStream();
                // Serial success is reported as 1, matching the "value > 0 is a port id" contract
                // in the header.
                return 1;
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        else if(port_usb == m_portType)		//usb
        {
            // For USB the result of usbOpen is passed straight back to the caller unchanged.
            st = m_usb.usbOpen();                  //打开usb
            return st;
        }
        else if(port_bluetooth == m_portType) //bluetooth
        {
            // connect is only requested here; the loop below polls getState repeatedly, without
            // pausing, until a terminal state or the timeout ends it.
            m_bluetooth.connect(String.valueOf(fpath));
            runStart = System.currentTimeMillis();
            do
            {
                timeEslap = System.currentTimeMillis();
                btSt = m_bluetooth.getState();
                switch(btSt)
                {
                    // State 0 calls start() and then falls through into the state 2 timeout check,
                    // so both states share the 60-second limit counted from runStart.
                    case 0:     //未连接
                        m_bluetooth.start();
                    case 2:     //连接中，超过60秒放弃
                        // For example, if 60001 ms have passed since connect, the link is stopped
                        // through protocol_close and the method returns ERR_HANDLE.
                        timeEslap = System.currentTimeMillis() - runStart;
                        if(timeEslap > 60000)
                        {
                            protocol_close(1);
                            st = ERR_HANDLE;
                            linkSt = true;
                        }
                        break;
                    case 3:     //已连接，进行设备认证

                        // Once connected (state 3), the reader must pass dev_authen on device 1;
                        // on any non-zero result the link is closed again and ERR_HANDLE is
                        // returned.
                        if (dev_authen(1) == 0)
                            st = 1;
                        else {
                            protocol_close(1);
                            st = ERR_HANDLE;
                        }
                        linkSt = true;
                        break;
                    // Any state other than 0, 2 or 3 ends the loop with ERR_HANDLE and leaves the
                    // link as it is.
                    default:
                        linkSt = true;
                        st =ERR_HANDLE;
                        break;
                }
            }while (linkSt != true);
            return st;
        }

        return st;
    }

    /******************************************************************************
     * @ 功能说明:关闭指定端口.                                                   *
     * @ 参  数:	int fport	I		port_serial或port_usb                         *
     * @ 返回信息:	值==0 成功，返回端口标识  值!=0 失败，返回错误代码               *
     *******************************************************************************/
    public int protocol_close(int fport)
    {
        // Always returns 0, whichever branch runs and even when m_portType matches no known port
        // type.
        if(port_serial == m_portType)
        {
            m_serial.ReleaseSerial() ;
        }
        else if(port_usb == m_portType)
        {
            m_usb.usbClose();
        }
        else if(port_bluetooth == m_portType)
        {
            m_bluetooth.stop();
        }


        return 0;
    }


    void ShowLog(String title,byte[] pBuf,int bufLen,String sText,int showType)
    {
        String strtemp;
        int i=0;
        // showType 0 logs the length, then one line per byte in hex; any other showType logs sText
        // instead.
        if(save_log ==0)
            return;
        if(showType == 0)
        {
            Log.d(title,">>> "+bufLen + "<<<");
            for(i=0;i<bufLen;i++)
            {
                // Single-digit hex results get a leading zero, so 0x05 is logged as "05".
                strtemp = Integer.toHexString(pBuf[i]);
                if(1 == strtemp.length())
                    strtemp="0"+strtemp;
                Log.d(title,strtemp);
            }
        }
        else
            Log.d(title,sText);

    }

    /*************************************************************************
     * @ 功能说明:往总的输入输出缓冲区放置发送数据包.                                            *
     * @ 参  数:	 int		icdev	 	  	I		串口设备标识符                             *
     * @       int      slen    I         发送数据长度                                                                                          *
     * @       char     *sdata  I         发送的数据缓冲区                                                                                      *
     * @       int      *rlen   O         接收到的数据长度                                                                                      *
     * @       char     *rdata  O         接收到的数据缓冲区                                                                                    *
     * @ 返回信息:	0 成功，其他 失败，返回错误代码.                                              *
     *************************************************************************/

    int rfab_fw_usbInfo(int icdev,int slen,char[] sdata,int[] rlen, char[] rdata)


    {

        return 0;
    }

    // 把数据写入发送缓冲区，每个0xAA后面补一个0x00，maskNum返回补入的个数
    void FillMaskDataToCmdBuffer(byte[] pIn, byte[] pOut, int pAdr, int validDataLen, int[] maskNum)
    {
        // pOut must have room for pAdr + validDataLen plus one extra byte per 0xAA; for example,
        // input 12 AA 34 with validDataLen 3 writes 12 AA 00 34 and sets maskNum[0] to 1.
        int i;
        int _maskCnt = 0;
        int outDataLen = 0;
        for(i=0;i<validDataLen;i++)
        {
            pOut[pAdr + outDataLen++] = pIn[i];
            if((pIn[i] & 0xFF) == FW30W_UART_MASK)
            {
                pOut[pAdr + outDataLen++] = 0x00;
                _maskCnt++;
            }
        }
        maskNum[0] = _maskCnt;
    }


    /*************************************************************************
     * @ 功能说明:	在1s内从读写器读取一个字节		       *
     * @ 参  数:	icdev     	I	打开串口时返回的整型值		               *
     * @ 		    *rData		返回的数据					               *
     * @ 返回信息:执行成功成功，返回0.								       *
     *************************************************************************/
    int rfab_readOneByte(long icdev, byte[] rData )
    {
        // Reads exactly one byte from the Bluetooth link, whatever icdev holds.
        int st = ERR_TRANS;
        int settingTimeout=1000;
        long timeEslap =0;
        long runStart = 0;
        runStart = System.currentTimeMillis();
        do
        {
            timeEslap = System.currentTimeMillis() - runStart ;
            // The limit is checked before each read, so the method returns 260 once more than 1000
            // ms have passed since the first attempt.
            if(timeEslap > settingTimeout)
                return 260;
            // While read returns 259 the loop retries; any other value, 0 included, ends the loop
            // and is returned as is.
            st = m_bluetooth.read(rData, 1);
        }while (st == 259 );
        return st;

    }
    /*************************************************************************
     * @ 功能说明:	向读写器连续读多个字节			               *
     * @ 参  数:	icdev     	I	打开串口时返回的整型值		               *
     * @       	readLen		读取数据的长度			                   *
     * @ 		    *rData		返回的数据					               *
     * @ 返回信息:执行成功成功，返回0.								       *
     *************************************************************************/
    public int rfab_readBytes(long icdev,byte[] in,int readLen)
    {
        int st = 0;
        int i;
        byte[] tmpBuf = new byte[2];
        // Reads readLen bytes one at a time, each with its own one-second limit, and stops at the
        // first non-zero status; bytes read before the failure stay in the array, and a readLen of
        // 0 returns 0.
        for(i=0;i<readLen;i++)
        {
            st = rfab_readOneByte(icdev,tmpBuf);
            if(st !=0)
                break;
            in[i] = tmpBuf[0];
        }
        return  st;
    };

    /*************************************************************************
     * @ 功能说明:自IC指令处理（底层调用）                                            *
     * @ 参  数:	 int		icdev	 	  	I		串口设备标识符                             *
     * @       int      slen    I         发送数据长度                                                                                          *
     * @       char     *sdata  I         发送的数据缓冲区                                                                                      *
     * @       int      *rlen   O         接收到的数据长度                                                                                      *
     * @       char     *rdata  O         接收到的数据缓冲区                                                                                    *
     * @ 返回信息:	0 成功，其他 失败，返回错误代码.                                              *
     *************************************************************************/
    int rfab_commInfo(long icdev ,int slen,byte[] sdata,int[] rlen,byte[] rdata)
    {
        // Only device 1 is handled, always over m_bluetooth; any other icdev returns 257 without
        // sending anything.
        if(icdev ==1)
        {
            //串口或蓝牙，发送判断：首先进行接收准备

            int i;
            int counter=0;//已经读取的字节数
            char[] tempbuf = new char[16];
            byte[] tmpBytes = new byte[16];
            int[] _rlen = new int[2];
            int userDataReaded = 0;
            // Holds the whole reply, header included, in place, so the LEN check below keeps
            // counter plus LEN within its 1024 bytes.
            byte[] OutReport = new  byte[1024];

            //=============
            // 向蓝牙写入数据
            int flag = m_bluetooth.write(sdata,0,slen);
            // A non-zero status from the Bluetooth write is returned at once, before any read is
            // tried.
            if (flag!=0)
                return flag;

            //进行接收处理

            //--------------------读命令头------------------
            //[STX 2] [LEN 2]
            flag = rfab_readBytes(icdev,OutReport,  FW30W_UART_RX_ADR_DEV );
            // Reads the first 4 bytes (STX and LEN), since FW30W_UART_RX_ADR_DEV is both the DEV
            // offset and the size of that header.
            if (flag!=0)
                return flag;


            // Copies the two LEN bytes into a char buffer for pl_javacall.MultiByteToUL, which
            // writes the decoded length into _rlen[0].
            for (i=0;i<FW30W_UART_RX_LENLEN;i++)
            {
        		tempbuf[i] = (char)OutReport[FW30W_UART_RX_ADR_LEN+i];
            }

            counter = FW30W_UART_RX_ADR_DEV;
            pl_javacall.MultiByteToUL(tempbuf,FW30W_UART_RX_LENLEN,1, _rlen);

            // LEN counts every byte after the header, so it may be at most 1024 - 4 = 1020; a
            // negative or larger value gives ERR_S8_LEN before any more reads.
            if (_rlen[0] < 0 || _rlen[0] > OutReport.length - counter)
                return ERR_S8_LEN;

            //读取剩余的数据：[DEV 2]   [CMD 2]  [STATE 1]      [DATA]   [CHECK 1]

            for(i=0;i<_rlen[0] ;i++)
            {


                // Each remaining byte is stored at OutReport[counter], so the status byte lands at
                // offset 8 as FW30W_UART_RX_ADR_ST expects.
                flag = rfab_readBytes(icdev,tmpBytes,  1);
                if (flag!=0)
                    return flag;
                OutReport[counter] = tmpBytes[0];


                // Only payload bytes go to rdata: index 5 onward, skipping DEV, CMD and status,
                // and excluding the last byte, the checksum. For example, LEN 9 gives DEV at 0–1,
                // CMD at 2–3, status at 4, data at 5–7 and checksum at 8, so 3 bytes are copied.
                if(  (i>= (FW30W_UART_RX_DEVLEN+FW30W_UART_RX_CMDLEN+FW30W_UART_RX_STLEN) ) && (i!=_rlen[0]-1)  )
                {
                    if (userDataReaded >= rdata.length)
                        return ERR_S8_LEN;
                    rdata[userDataReaded] = OutReport[counter];
                    userDataReaded ++;
                }
                counter++;
            }



            // rlen[0] is set only after the whole reply has been read; every early return leaves
            // it as it was.
            rlen[0] = userDataReaded;

            // A non-zero status byte from the reader becomes the return value, read as a signed
            // byte, so values of 0x80 and above come back negative; rdata and rlen are still
            // filled.
            if(OutReport[FW30W_UART_RX_ADR_ST]!=0)
            {
                return OutReport[FW30W_UART_RX_ADR_ST];
            }
            return 0;
        }
        else
            return 257;
    }


    /*************************************************************************
     * @ 功能说明: USB一次发送（本函数没有调用）                                         *
     * @ 参  数: icdev    I 读写器端口号                        *
     * @		 userBuf  O 待发送到底层的数据包                     *
     * @		 nByteToWrite I 数据包长度                       *
     * @ 返回信息: 成功返回0                                 *
     *************************************************************************/
    int rfab_usb_onceSend(int icdev,byte[] userBuf,int slen)
    {
        return 0;
    }
    /******************************************************  *********************************
     * @ 功能说明: USB一次接收（本函数没有调用）                              *
     * @ 参  数: icdev    I 读写器端口号                        *
     * @		 rbuff   O 待接收到底层的数据包                     *
     * @		 nBytesToRead I 数据包长度                       *
     * @ 返回信息: 成功返回0                                 *
     *************************************************************************/
    int rfab_usb_onceReceive(int icdev,byte[] rbuff,int nBytesToRead)
    {
        return 0;
    }



    /*************************************************************************
     * @ 功能说明: TCPIP一次发送（本函数没有调用）                                         *
     * @ 参  数: icdev    I 读写器端口号                        *
     * @		 userBuf  O 待发送到底层的数据包                     *
     * @		 nByteToWrite I 数据包长度                       *
     * @ 返回信息: 成功返回0                                 *
     *************************************************************************/
    int rfab_tcpip_onceSend(int icdev,byte[] userBuf,int slen)
    {
        return 0;
    }
    /******************************************************  *********************************
     * @ 功能说明: TCPIP一次接收（本函数没有调用）                              *
     * @ 参  数: icdev    I 读写器端口号                        *
     * @		 rbuff   O 待接收到底层的数据包                     *
     * @		 nBytesToRead I 数据包长度                       *
     * @ 返回信息: 成功返回0                                 *
     *************************************************************************/
    int rfab_tcpip_onceReceive(int icdev,byte[] rbuff,int nBytesToRead)
    {
        return 0;
    }
    /*************************************************************************
     * @ 功能说明:继续上次的接收发送（USB使用）.                                            *
     * @ 参  数:	 int		icdev	 	  	I		串口设备标识符                             *
     * @       int      rlen    I         接收的总长度                                                                                    *
     * @ 返回信息:	0 成功，其他 失败，返回错误代码.                                              *
     *************************************************************************/
    int rfab_usbTrans_rev_next(int icdev,int rlen)
    {
        return 0;
    }
    /*************************************************************************
     * @ 功能说明:继续上次的发送（TCPIP使用）.                                            *
     * @ 参  数:	 int		icdev	 	  	I		串口设备标识符                             *
     * @       int      slen    I         接收的总长度                                                                                                                   *
     * @ 返回信息:	0 成功，其他 失败，返回错误代码.                                              *
     *************************************************************************/
    void rfab_fw_usbTrans_send_next(int icdev,int slen)
    {
    }
    /*************************************************************************
     * @ 功能说明:往总的输入输出缓冲区放置发送数据包.                                            *
     * @ 参  数:	 int		icdev	 	  	I		串口设备标识符                             *
     * @       int      slen    I         发送数据长度                                                                                          *
     * @       char     *sdata  I         发送的数据缓冲区                                                                                      *
     * @       int      *rlen   O         接收到的数据长度                                                                                      *
     * @       char     *rdata  O         接收到的数据缓冲区                                                                                    *
     * @ 返回信息:	0 成功，其他 失败，返回错误代码.                                              *
     *************************************************************************/

    int rfab_fw_usbInfo(int icdev,int slen,byte[] sdata,int[] rlen, byte[] rdata)
    {


        return 0;
    }

    /*************************************************************************
     * @ 功能说明:往总的输入输出缓冲区放置发送数据包.                                            *
     * @ 参  数:	 int		icdev	 	  	I		串口设备标识符                             *
     * @       int      slen    I         发送数据长度                                                                                          *
     * @       char     *sdata  I         发送的数据缓冲区                                                                                      *
     * @       int      *rlen   O         接收到的数据长度                                                                                      *
     * @       char     *rdata  O         接收到的数据缓冲区                                                                                    *
     * @ 返回信息:	0 成功，其他 失败，返回错误代码.                                              *
     *************************************************************************/

    int rfab_fw_tcpipInfo(int icdev,int slen,byte[] sdata,int[] rlen, byte[] rdata)
    {

        return 0;
    }



    /**
     * Holds one outgoing command. genSendBuf builds the frame from CMD, DATALEN and pData; the STX
     * and checksum it writes come from a constant and a computed XOR, not from these fields. pData
     * must hold at least DATALEN bytes.
     */
    public static class PROTOCOL_CMM {
        public int STX;		// 包识别[2byte]
        public int CMD;		// 指令[2byte]
        public int DATALEN;		// 数据长度[2byte]
        public byte[] pData;		// 数据[var byte]
        public int CHK;		// 数据校验和[1byte]


        public int TYPECMDLEN;		// 包识别+指令长度+数据长度+校验和长度

    }

    // 生成发送缓冲区：STX[2] Len[2] dev[2] cmd[2] DATA[DATALEN] CheckSum[1]
    void genSendBuf(PROTOCOL_CMM pProData, byte oBuf[],int[] allLen)
    {
        int i;
        char chk=0x00;
        int maskCnt[] = new int [2];

        //STX[2]   Len[2]  dev[2] cmd[2] CheckSum[1]
        char tmpBuf[] = new char[16];

        //STX

        for(i=0;i<FW30W_UART_TX_STXLEN;i++)
        {
            // Writes the STX constant high byte first: a shift of 8 for i = 0 gives 0xAA, and a
            // shift of 0 for i = 1 gives 0xBB.
            oBuf[FW30W_UART_TX_ADR_STX + i] = (byte)(FW30W_UART_TX_VAL_STX >>  (8*(FW30W_UART_TX_STXLEN-1-i))  );
        }

        // LEN = DATA + DEV + CMD + CHECK
        pl_javacall.ULToMultiByte(pProData.DATALEN+FW30W_UART_TX_DEVLEN+FW30W_UART_TX_CMDLEN+FW30W_UART_TX_CHKLEN, tmpBuf, FW30W_UART_TX_LENLEN, 0);
        // LEN is DATALEN + DEV 2 + CMD 2 + CHK 1 and leaves out the inserted 0x00 bytes; 4 data
        // bytes give LEN = 9.
        for(i=0;i<FW30W_UART_TX_LENLEN;i++)
        {
            oBuf[FW30W_UART_TX_ADR_LEN+i]  =(byte) (tmpBuf[i] & 0xFF);
        }

        // DEV
        pl_javacall.ULToMultiByte(FW30W_UART_TX_VAL_DEV, tmpBuf, FW30W_UART_TX_DEVLEN, 1);
        // DEV is always FW30W_UART_TX_VAL_DEV, encoded by pl_javacall.ULToMultiByte into two
        // bytes.
        for(i=0;i<FW30W_UART_TX_DEVLEN;i++)
        {
            oBuf[FW30W_UART_TX_ADR_DEV+i] = (byte)(tmpBuf[i] & 0xFF);
        }
        // CMD  2byte
        for(i=0;i<FW30W_UART_TX_CMDLEN;i++)
        {
            // CMD goes out high byte first, so 0x0103 is written as 01 then 03.
            oBuf[FW30W_UART_TX_ADR_CMD + i] = (byte)(pProData.CMD >> (8*(FW30W_UART_TX_CMDLEN-1-i))  );
        }


        // DATA, a 0x00 after every 0xAA
        FillMaskDataToCmdBuffer(pProData.pData, oBuf, FW30W_UART_TX_ADR_DATA, pProData.DATALEN, maskCnt);

        // chk
        for(i=0 ;i<(FW30W_UART_TX_LENLEN+FW30W_UART_TX_DEVLEN+FW30W_UART_TX_CMDLEN) + pProData.DATALEN + maskCnt[0] ; i++)
        {
            // XORs every byte from LEN through the end of the masked data, excluding the STX
            // bytes. With DATALEN 4 and one inserted 0x00, that is 2 + 2 + 2 + 4 + 1 = 11 bytes;
            // only the low 8 bits of chk are written below.
            chk ^= oBuf[FW30W_UART_TX_ADR_LEN + i];
        }

        for(i=0;i<FW30W_UART_TX_CHKLEN;i++)
        {
            // The checksum goes right after the masked data; for the example above, at offset 8 +
            // 4 + 1 = 13.
            oBuf[FW30W_UART_TX_ADR_DATA + pProData.DATALEN+maskCnt[0]+i] = (byte)(chk >> (8*(FW30W_UART_TX_CHKLEN-1-i)));
        }
        // Total frame length, masking bytes included: 8 + 4 + 1 + 1 = 14 for the example above,
        // and it must not exceed the caller's buffer.
        allLen[0] = FW30W_UART_TX_ADR_DATA + pProData.DATALEN+maskCnt[0]+FW30W_UART_TX_CHKLEN;

    }

    /*************************************************************************
     * @ 功能说明:通信接口程序.                                            *
     * @ 参  数:	 int		icdev	 	  	I		串口设备标识符                             *
     * @       PROTOCOL_CMM              _pProData 发送内容           *
     * @       byte[]                    pRev    返回内容           *
     * @       int[]                     lenRev  返回内容的长度           *
     * @ 返回信息:	0 成功，其他 失败，返回错误代码.                                              *
     *************************************************************************/
    int rfab_CommonTransfer(int		icdev,        //串口设备标识符
                            PROTOCOL_CMM _pProData,   				//发送内容
                            byte[]	  pRev, 					//返回内容
                            int[]		  lenRev)   			//返回内容的长度


    {
        // The frame is built into a 256-byte buffer, so 9 framing bytes plus DATALEN plus one byte
        // per 0xAA in the data must fit in 256.
        byte[] outBuf = new byte[MAX_TRANSFER_LEN];
        int[] lenAll=new int[2];

        //将命令放入发送缓冲区
        genSendBuf(_pProData,outBuf,lenAll);
        // Status, rlen and payload all come from rfab_commInfo, so only icdev 1 can carry a
        // command.
        return rfab_commInfo(icdev,  lenAll[0],outBuf, lenRev,  pRev);
    }

    // 设备认证
    public int dev_authen(int icdev)
    {
        int	flag		= 0;
        int rlen[] = new int[2];

        byte[] inBuf = new byte[255];

        //请修改这里的USER_KEY
        int[] key ={0, 0, 0, 0};

        int[] cryptByMe = new int [4];
        int i;
        Random random = new Random();

        PROTOCOL_CMM proData_obj = new PROTOCOL_CMM();
        int datalen = 4;

        // Sends command 0x0103 carrying a 4-byte random challenge; the reader's reply payload is
        // then checked against a value computed on this side.
        proData_obj.CMD 				= 0x0103;
        proData_obj.DATALEN 			= datalen;
        proData_obj.pData = new byte[proData_obj.DATALEN];

        // Two random 16-bit values form the challenge, sent as cryptByMe[0] then cryptByMe[1],
        // each high byte first.
        for(i=0; i<2; i++)
        {
            cryptByMe[i] = random.nextInt() & 0xFFFF;
        }

        proData_obj.pData[0] = (byte)((cryptByMe[0]>>8)  & 0xFF);
        proData_obj.pData[1] = (byte)(cryptByMe[0] & 0xFF);
        proData_obj.pData[2] = (byte)((cryptByMe[1]>>8) & 0xFF);
        proData_obj.pData[3] = (byte)(cryptByMe[1] & 0xFF);;

        // A non-zero transfer status, including a status byte from the reader, is passed on as the
        // result of this method.
        flag = rfab_CommonTransfer(icdev,proData_obj, inBuf,  rlen);
        //check return flag
        if(flag == 0 )
        {
            // A successful transfer with an empty payload is reported as 0x0201.
            if(rlen[0]!=0)
            {

                // After cryptByMe and the key are passed to pl_javacall.fwcom_tea, the first four
                // reply bytes are compared with the low then high byte of each cryptByMe word; any
                // mismatch sets 0x0301. The reply must therefore carry at least 4 payload bytes,
                // or stale zeros in inBuf are compared.
                pl_javacall.fwcom_tea(key, ' ', cryptByMe);
                if( (byte)(cryptByMe[0]& 0xFF) 	 != inBuf[0])	flag  = 0x0301;
                if( (byte)((cryptByMe[0]>>8) & 0xFF) != inBuf[1])	flag  = 0x0301;
                if( (byte)(cryptByMe[1] &0xFF) 	 != inBuf[2])	flag  = 0x0301;
                if( (byte)((cryptByMe[1]>>8) & 0xFF) != inBuf[3])	flag  = 0x0301;

            }
            else
                flag = 0x0201;
        }
        // The cast to short keeps 0, 0x0201 and 0x0301 unchanged; protocol_open only checks
        // whether the result is zero.
        return (short)flag;
    }
};

/*-----------------------------END-----------------------------*/
