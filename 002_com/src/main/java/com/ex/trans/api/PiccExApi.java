package com.ex.trans.api;

import android.util.Log;

import com.ex.trans.api.jni.C;
import com.ex.trans.api.jni.JFun;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;
import com.ex.utils.ByteUtils;

/**
 * The first six methods hand straight to native JFun calls. The rest build a frame in their send
 * buffer with ExComm.MakeRs232SendPack, write it, and read the reply for the same command byte.
 * They return 0xFF when the write fails and 0xFE when the read fails; otherwise the reply's first
 * byte is the status.
 */
public class PiccExApi {

    /**
     * Function: 非接触式函数-上电扩展接口. [原型说明]: <br>
     * 函数原型： int PiccOpenEx(void);<br>
                Return = 0 上电成功 Return <> 0 上电失败 <br>
     *
     * @return 状态码
     */
    public static int PiccOpenEx_Api() {
        return JFun.PiccOpenEx_jni();
    }

    /**
     * Function: 非接触式函数-电源关闭扩展接口. [原型说明]: <br>
     * 函数原型： int PiccCloseEx(void);<br>
     *      Return = 0 关电成功 Return <> 0 关电失败 <br>
     *
     * @return 状态码
     */
    public static int PiccCloseEx_Api() {
        return JFun.PiccCloseEx_jni();
    }

    /**
     * Function: 非接触式函数-寻卡扩展接口. [原型说明]: <br>
     * 函数原型： int PiccCheckEx(unsigned char MODE, unsigned char *CardType, unsigned char *SerialNo);<br>
     *功能： 
         使用非接触式取得卡类型、ATR字符串和卡系列号码 <br>
       输入: 
         MODE = 0 使用请求模式只对[空闲模式]下的卡有效; <br>
                = 1 使用唤醒模式对所有卡(包括[休眠模式]下的卡)有效 <br>
       输出: 
         CardType（1byte） = ‘A’ 使用TypeA非接触卡 <br>
                           = ‘B’ 使用TypeB非接触卡 <br>
         SerialNo（10byte） 卡的序列号 NULL 不返回卡的序列号 <br>
         B卡可以获取的信息如下： <br>
           SerialNo[0-3] 卡片序列号4字节，序列号长度则是从byte[0]里面获取 <br>
           SerialNo[4] 通讯速率（固定为0x00） <br>
           SerialNo[5] 1字节控制码 <br>
           SerialNo[6] 1字节被选择码 <br>
           SerialNo[7] 1字节协议类型，规定接受帧最大长度等： <br>
           SerialNo[8-9] 2字节FWI/SFGI/CID/NAD <br>
           SerialNo[9-14] 最多5个字节，应用数据字节 <br>
     *
     * @param MODE 请求模式
     * @param CardType 卡类型
     * @param SerialNo 卡序列号
     * @return 状态码
     */
    public static int PiccCheckEx_Api(int MODE,byte[] CardType, byte[] SerialNo) {
        return JFun.PiccCheckEx_jni(MODE,CardType,SerialNo);
    }

    /**
     * Function: 非接触式函数-激活卡片扩展接口. [原型说明]: <br>
     * 函数原型： int PiccRemoveEx(void);<br>
     *功能： 
     使设备使用非接触式读写头的激活（场内），以防其他卡 <br>
        对读写头场内的其他卡进行操作 <br>
      输入: 无 <br>
       输出: 无 <br>
返回值： 
        = 0 的非接触式读写头交易操作（其他的卡不能操 <br>
                作） <br>
        <> 0 表示从非接触式读写头无法交易（其他卡处于准 <br>
                现场位置） <br>
     *
     * @return 状态码
     */
    public static int PiccRemoveEx_Api() {
        return JFun.PiccRemoveEx_jni();
    }

    /**
     * Function: 非接触式函数-qPBOC消费扩展接口. [原型说明]: <br>
     * 函数原型： int PiccQPBOCSaleEx(int nSaleAmt, uchar *pBackData);<br>
     *功能： 
     输入金额，完成一次交易排序过程，由终端完成一次QPBOC <br>
       交易 <br>
预先设定条件： 
         必须调用过签到和下载国密/非国密参数后，才能调用 <br>
       输入: 
         nSaleAmt:交易金额 n12 <br>
       输出: 
         pBackData: 自定义返回数据 <br>
         typedef struct tag_QPBOCRESPOND{ <br>
             unsigned char OnlineMark; // ='Y' 启动联机交易流 <br>
                                       // ='N' 不启动，联机交易流 <br>
             unsigned char MessageID[2];//交易卡片中返回的 96 域 <br>
             unsigned char Code[2];     //交易卡片中返回的 93 域 <br>
             unsigned char Field55[2000]; //交易卡片中返回的 55 域 <br>
             }QPBOCRESPOND; <br>
返回值： 
        qSaleOK: == 0 qSale 交易完成 <br>
        <> 0 qSale 交易失败 <br>
     *
     * @param nSaleAmt 交易金额
     * @param pBackData 自定义返回数据
     * @return 状态码
     */
    public static int PiccQPBOCSaleEx_Api(int nSaleAmt, byte[] pBackData) {
        return JFun.PiccQPBOCSaleEx_jni(nSaleAmt,pBackData);
    }

    /**
     * Function: 非接触式函数-查询非接触卡余额扩展接口. [原型说明]: <br>
     * 函数原型： int PiccQPBOCBalanceEx(n32 *pnBalance);<br>
     *功能： 
     发出非接触式读写器命令，取得非接触式卡余额 <br>
预先设定条件： <br>
       使用 PiccOpen 打开（盖章）非接触式读写器，使用过 <br>
     “一个金额精度”将余额设定为 0 <br>
       输入: 无 <br>
       输出: pnBalance > = 0 读卡器中的 6F 00 10 01 TLV 标签结算 <br>
                       单位的“一个金额精度” <br>
返回值： 
        = 0 非接触卡余额取得成功 <br>
        = 0x02 特殊交易成功 <br>
        <> 0 非接触式卡余额取得失败 <br>
     *
     * @param pnBalance 返回的余额值
     * @return 状态码
     */
    public static int PiccQPBOCBalanceEx_Api(byte[] pnBalance) {
        return JFun.PiccQPBOCBalanceEx_jni(pnBalance);
    }

    /**
     * Function: 非接触式函数-读取非接触卡交易日志扩展接口. [原型说明]: <br>
     * 函数原型： int PiccQPBOCDetailEx(uchar[2003] *pBackData);<br>
     *功能： 
       使用非接触读写器从卡中取得已经完成qPBOC的交易日志 <br>
       提交给主机 <br>
预先设定条件： 
       使用 PiccOpen 打开（盖章）非接触读写器 <br>
     输入: 无 <br>
     输出: pnBalance > = 0 根据下 <br>
              6F46 非接触式交易日志 <br>
                  号交易，交易金额， <br>
                  交易时间，交易日期） <br>
          第一字节 第2字节=序号 <br>
              5F2A 交易货币代码(ASC) <br>
              9F02 授权金额(n 12) <br>
              9F03 其他金额(n 12) <br>
              9F1A 终端区域代码(ASC) <br>
              95   终端验证结果(B) <br>
              5F2A 交易货币代码(N 2) <br>
              9A   交易日期(n 6) <br>
              9F21 交易时间(n 6) <br>
              9C   交易类型 00=购物 (n 2) <br>
              9F37 不可预知数(B) <br>
              9F35 终端类型(N 2) <br>
              9F33 终端功能(B) <br>
              9F1E IFD 序列号(ASC) <br>
              84   专用文件名称(B) <br>
              9F09 终端应用版本号(B) <br>
              9F41 交易序列计数器(n 3~8) <br>
              9F34 CVM 结果(B) <br>
              9F10 发卡行应用数据(B) <br>
              9F1C 终端唯标识(ASC) <br>
              9F26 应用密文(B) <br>
              82   应用交互特征(B) <br>
              9F36 应用交易(B) <br>
              0x20 <br>
     *
     * @param pBackData 返回数据
     * @return 状态码
     */
    public static int PiccQPBOCDetailEx_Api(byte[] pBackData) {
        return JFun.PiccQPBOCDetailEx_jni(pBackData);
    }

    /**
     * Function: 非接触式函数-向非接触卡发出命令扩展接口. [原型说明]: <br>
     * 函数原型： int PiccIsoCommandEx(char command, ApduSend *ApduSend, int filed_55_len, char Field_55[300], ApduResp *ApduResp);<br>
     *功能： 
       发出非接触式读写器命令，并根据其选择的时间输出 <br>
       结果 <br>
	 种  类  CLA INS P1   P2   Lc   DataIn	 Le
	 Select   00  A4  04   00   Len  FileName  00
	 Read 	  00  B0  Adr  Mode  00	 00	     Len
	 Write	  00  D6  Adr  Mode  Len  Data	 00
	 Updata	  04	DC	Adr  Mode	Len	 Data		00
	 ReadRec  00	B2	RecNO	R/F	 00		  00	  Len
	 Append   00	E2	FID	 Mode	Len		 Data		00
	 命令码 command = 0 为Remove模式 <br>
                              buffer[0]   = Len <br>
                              buffer[1-n] = pBuffer 
                      = 1 为Leave模式 <br>
                              buffer[0]   = FIDL <br>
                              buffer[1-n] = FID <br>
                      = 2 为Read模式 <br>
                              buffer[0]   = Offset[0] <br>
                              buffer[1]   = Offset[1] <br>
                              buffer[2]   = Le 
                      = 3 为Write模式 <br>
                              buffer[0]   = Offset[0] <br>
                              buffer[1]   = Offset[1] <br>
                              buffer[2]   = Len <br>
                              buffer[3-n] = pBuffer 
                      = 4 为Updata模式 <br>
                              buffer[0]   = Offset[0] <br>
                              buffer[1]   = Offset[1] <br>
                              buffer[2]   = Len <br>
                              buffer[3-n] = pBuffer 
                      = 5 为ReadRec模式 <br>
                              buffer[0]   = Offset[0] <br>
                              buffer[1]   = Offset[1] <br>
                              buffer[2]   = Len <br>
                      = 6 为Append模式 <br>
                              buffer[0]   = Offset[0] <br>
                              buffer[1]   = Offset[1] <br>
                              buffer[2]   = Len <br>
                              buffer[3-n] = pBuffer <br>
       Select命令，需设置好Field55的第一字节为文件名称长度（即字节数） <br>
       Read命令,若为透传直接读取，则Field55的第一字节为0，否则为要读取的长度 <br>
       Write命令，需填Field55，前两字节存储交易频度，第3字节存储密钥标识 <br>
       Updata命令，需填Field55,参数说明可参照写命令 <br>
       ReadRec,参数说明可参照读命令 <br>
       Append,Data为发送的数据长度，参数说明可参照写命令 <br>
                      = 7 为Package模式 <br>
                              buffer[0-n] = pBuffer <br>
     *
     * @param apduSend 发送
     * @param apduResp 返回
     */
    public static void PiccIsoCommandEx_Api(ApduSend apduSend, ApduResp apduResp) {
        // The native call fills exactly apduResp.size() bytes, which toBean then parses. Its
        // status is not returned, so results are visible only through apduResp.
        byte[] temp = new byte[apduResp.size()];
        JFun.PiccIsoCommandEx_jni(apduSend.toBytes(), temp);
        apduResp.toBean(temp);
    }

    /**
     * Function: 非接触式函数-发送APDU指令. [原型说明]: <br>
     * 函数原型： int SidCardCommand(unsigned char *ApduSend,unsigned long SendLen,unsigned char *ApduRecv);<br>
     *功能：
     向读写器发送APDU指令
     输入说明：
     1.	ApduSend存放要发送的apdu指令，格式直接为4字节CLA，INS，P1，P2，1字节Lc（即apdu的实际长度）后面连续填充要发送的apdu指令域。
     2.	没有Lc和Le的，由上位机完成相应的补齐工作。
     3.	APDU指令最大长度支持300字节
     输出说明：
     1.	ApduRev存放返回的数据，其第一个字节的值，代表是否执行成功：
     a)	0为成功，接下来4字节表示apdu的实际长度，然后连续跟着返回的实际数据。请注意，此4字节的数据返回方向是否与通用串口协议上一致。
     b)	0xFF为通讯失败
     2.	最大返回长度300字节
      *
     * @param ApduSend    apdu指令。
     * @param SendLen     apduSend缓冲区数据长度。
     * @param ApduRecv    apdu指令响应。
     *                    (1).执行成功立刻返回0，响应为4字节的apduRecv的长度（高位在前），后面连续跟数据返回方向是否与通用串口协议上一致。
     *                    (2).执行失败立刻返回非0，响应不识别。
     *                    (3).通讯失败返回0xFF。
     * @return 状态码
     */
    public static int SidCardCommandEx_Api(byte[] ApduSend, int SendLen, byte[] ApduRecv) {
        // Bytes 0-3 of SendBuf are set by the call below and the APDU follows at offset 4. SendLen
        // must therefore not exceed ApduSend.length, or arraycopy throws. MakeRs232SendPack builds
        // the frame inside SendBuf, and the length it returns, not SendLen + 4, is what gets
        // written.
        byte[] SendBuf = new byte[ApduSend.length + 7 + 4 + 1];
        byte[] RecvBuf=new byte[ApduRecv.length+10];
        byte[] RecvdLen = new byte[4];

        C.U32ToU8Arr(SendBuf, SendLen);
        System.arraycopy(ApduSend, 0, SendBuf, 4, SendLen);
        int SendLen1 = ExComm.MakeRs232SendPack((byte)0x49, SendBuf, SendLen+4);

        if(ExComm.Rs232Write(SendBuf, SendLen1) != 0)
            return 0xFF;
        if(ExComm.Rs232Read((byte)0x49, RecvBuf, RecvdLen, 2000) != 0)
            return 0xFE;
        // On status 0, bytes 1-4 hold the response length and the data starts at byte 5. The value
        // returned is the number of bytes copied, so an empty response returns 0.
        if(RecvBuf[0]==0x00){
            byte[] temp=new byte[RecvBuf.length];
            System.arraycopy(RecvBuf,1,temp,0,4);
            int recvLen=C.U8ArrToU32(temp);
            // The reported length is clamped to the range 0 to ApduRecv.length, because
            // RecvBuf.length - 5 is ApduRecv.length + 5. For example, a reply claiming 500 bytes
            // into a 300-byte ApduRecv copies 300, and a length whose top bit is set comes out
            // negative and copies nothing. The clamped count is what gets returned.
            recvLen = Math.max(0, Math.min(recvLen, Math.min(ApduRecv.length, RecvBuf.length - 5)));
            System.arraycopy(RecvBuf,5,ApduRecv,0,recvLen);
            return recvLen;
        }else {
            // A non-zero status is returned as a signed byte, so statuses from 0x80 up come back
            // negative. For instance, status 0xFF returns -1, unlike the 0xFF returned for a
            // failed write.
            return RecvBuf[0];
        }
    }

    /**
     * Function: 非接触式函数-装载密钥.
     * 函数原型：int M1Authorityx(unsigned char Type,unsigned char BlkNo,unsigned char *Pwd);<br>
     *功能：
     接收上位机发过来的密码，进行存储或作其它用途

     *
     * @param Type  = 0x0A 密码A
     *              = 0x0B 密码B
     * @param BlkNo 密码块
     * @param Pwd   密码数据
     * @return 状态码
     */
    public static int M1AuthorityEx_Api(byte Type, byte BlkNo, byte[] Pwd) {
        byte[] SendBuf = new byte[600];
        byte[] Recv = new byte[600];
        byte[] tempPwd = new byte[6];
        // 238 (0xEE) is the null-argument code, also returned by PiccGetCardInfoEx_Api.
        if(Pwd == null)
            return 238;

        // The key is always sent as exactly 6 bytes. A shorter Pwd is padded with zeros and a
        // longer one is cut to its first 6.
        if(Pwd.length>=6)
            System.arraycopy(Pwd, 0, tempPwd, 0, 6);
        else
            System.arraycopy(Pwd, 0, tempPwd, 0, Pwd.length);
        SendBuf[0] = Type;
        SendBuf[1] = BlkNo;
        System.arraycopy(tempPwd, 0, SendBuf, 2, tempPwd.length);

        // The payload is 8 bytes: Type, BlkNo and the 6-byte key.
        int SendLen = ExComm.MakeRs232SendPack((byte)0x3F, SendBuf, 8);

        if(ExComm.Rs232Write(SendBuf, SendLen) != 0)
            return 0xFF;
        byte[] RecvdLen = new byte[4];
        if(ExComm.Rs232Read((byte)0x3F, Recv, RecvdLen, 2000) != 0)
            return 0xFE;

        // Unlike the other M1 calls, the raw status is mapped: 0 becomes 0, 1 to 3 become -1 to
        // -3, and any other status becomes -4.
        if(Recv[0] == 0x00)
            return 0;
        else if(Recv[0] == 0x01)
            return -1;
        else if(Recv[0] == 0x02)
            return -2;
        else if(Recv[0] == 0x03)
            return -3;
        else
            return -4;
    }
    /**
     * Function: 非接触式函数-M1卡读块数据.
     * 函数原型：int M1ReadBlockEx(unsigned char BlkNo , unsigned char *BlkValue);<br>
     *功能：
     读取M1卡BlkNo 所标识的 16byte 数据块 BlkValue
     *
     * @param BlkNo 指明读取第几块的数据(0-63)。
     * @param BlkValue 返回代表读回的数据(16字节)。
     * @return =  0 读卡器处理无错 <> 0 读卡器处理有错
     */
    public static int M1ReadBlockEx_Api(byte BlkNo, byte[] BlkValue) {
        byte[] SendBuf = new byte[600];
        byte[] Recv = new byte[600];

        if(BlkValue == null)
            return 238;

        SendBuf[0] = BlkNo;
        int SendLen = ExComm.MakeRs232SendPack((byte)0x40, SendBuf, 1);

        if(ExComm.Rs232Write(SendBuf, SendLen) != 0)
            return 0xFF;
        byte[] RecvdLen = new byte[4];
        if(ExComm.Rs232Read((byte)0x40, Recv, RecvdLen, 2000) != 0)
            return 0xFE;

        // The reply is a status byte, a two-byte big-endian length, then data from byte 3. The
        // copy is capped by BlkValue.length and by the 597 bytes left in Recv. So a reported 16
        // fills a 16-byte BlkValue, and a reported 600 still copies only 16. On a non-zero status
        // BlkValue is left untouched.
        if(Recv[0] == 0x00) {
            int dataLen = ((Recv[1] & 0xFF) << 8) | (Recv[2] & 0xFF);
            dataLen = Math.min(dataLen, Math.min(BlkValue.length, Recv.length - 3));
            System.arraycopy(Recv, 3, BlkValue, 0, dataLen);
        }

        // Returned as a signed byte, so statuses of 0x80 and above come back negative.
        return Recv[0];
    }

    /**
     * Function: 非接触式函数-M1卡写块数据.
     * 函数原型：int M1WriteBlockEx(unsigned char BlkNo , unsigned char *BlkValue);<br>
     *功能：
     向 M1卡的 BlkNo 标识的数据块写入 16byte 的数据块 BlkValue。
     *
     * @param BlkNo 指明写入第几块的数据(0-63)
     * @param BlkValue 写卡数据(16字节)。
     * @return = 0 读卡器处理无错 <> 0 读卡器处理有错
     */
    public static int M1WriteBlockEx_Api(byte BlkNo, byte[] BlkValue) {
        byte[] SendBuf = new byte[600];
        byte[] Recv = new byte[600];
        if(BlkValue == null)
            return 238;
        // Exactly 16 bytes always go out. Shorter data is zero-padded and longer data is cut to
        // 16.
        byte[] tempBlkValue = new byte[16];
        if(BlkValue.length>=16)
            System.arraycopy(BlkValue,0,tempBlkValue,0,tempBlkValue.length);
        else
            System.arraycopy(BlkValue,0,tempBlkValue,0,BlkValue.length);

        SendBuf[0] = BlkNo;
        // The length field is big-endian and here is always 0x00 0x10. The payload is BlkNo, the
        // two length bytes and the 16 data bytes, 19 in total.
        SendBuf[1] = (byte) (tempBlkValue.length/0x100);
        SendBuf[2] = (byte) (tempBlkValue.length%0x100);
        System.arraycopy(tempBlkValue, 0, SendBuf, 3, tempBlkValue.length);

        int SendLen = 2+1+tempBlkValue.length;
        SendLen = ExComm.MakeRs232SendPack((byte)0x41, SendBuf, SendLen);

        if(ExComm.Rs232Write(SendBuf, SendLen) != 0)
            return 0xFF;
        byte[] RecvdLen = new byte[4];
        if(ExComm.Rs232Read((byte)0x41, Recv, RecvdLen, 2000) != 0)
            return 0xFE;
        return Recv[0];
    }

    /**
     * Function: 非接触式函数-M1卡数值块操作.
     * 函数原型：int M1OperateEx(unsigned char Type, unsigned char  SrcNo,unsigned char  BkNo,unsigned char* Value);<br>
     *功能：对M1物理卡的SrcNo（取值为0-64）进行相应的Type模式操作，将结果存放于BkNo所在的块中，成功或失败都要返回。
		如果SrcNo和BkNo一致，则直接将运算结果覆盖SrcNo
     * 
     * @param Type = 0x05  增值操作
                   = 0x06  减值操作
     * @param SrcNo 值操作的块号
     * @param BkNo  存放操作结果的块号
     * @param Value 增减数值
     * @return = 0 读卡器处理无错 <> 0 读卡器处理有错
     */
    public static int M1OperateEx_Api(byte Type, byte SrcNo, byte BkNo, byte[] Value) {
        byte[] SendBuf = new byte[600];
        byte[] Recv = new byte[600];
        if(Value == null)
            return 238;
        SendBuf[0] = Type;
        SendBuf[1] = SrcNo;
        SendBuf[2] = BkNo;
        // Value must hold at least 4 bytes, or System.arraycopy throws. Only the first 4 are sent,
        // so the payload is 7 bytes: Type, SrcNo, BkNo and the value.
        System.arraycopy(Value,0,SendBuf,3,4);

        int SendLen = 4+3;
        SendLen = ExComm.MakeRs232SendPack((byte)0x42, SendBuf, SendLen);
        if(ExComm.Rs232Write(SendBuf, SendLen) != 0)
            return 0xFF;
        byte[] RecvdLen = new byte[4];
        if(ExComm.Rs232Read((byte)0x42, Recv, RecvdLen, 2000) != 0)
            return 0xFE;
        return Recv[0];
    }

    /**
     * Function: 非接触式函数-选择对卡进行操作的模式.
     * 函数原型：int PiccResetEx(unsigned char Mode);<br>
     *功能： 选择后续APDU会发送到那种模式的卡
     * @param Mode  = 0 普通IC卡
                    = 1 电子现金卡
     *
     * @return = 0 读卡器处理无错 <> 0 读卡器处理有错
     */
    public static int PiccResetEx_Api(byte Mode) {
        byte[] SendBuf = new byte[600];
        byte[] Recv = new byte[600];
        SendBuf[0] = Mode;

        int SendLen = 1;
        SendLen = ExComm.MakeRs232SendPack((byte)0x58, SendBuf, SendLen);

        if(ExComm.Rs232Write(SendBuf, SendLen) != 0)
            return 0xFF;
        byte[] RecvdLen = new byte[4];
        if(ExComm.Rs232Read((byte)0x58, Recv, RecvdLen, 2000) != 0)
            return 0xFE;
        return Recv[0];
    }

    /**
     * Function: 非接触式函数-发送APDU指令，区别于PiccIsoCommandEx.
     * 函数原型：int PiccIsoCommandEx2(ApduSend * pApduSend, ApduResp * pApduResp);<br>
     *功能：发出非接触式读写器命令，并根据其选择的时间输出结果。
     * @param pApduSend  apdu指令。
     * @param pApduResp  apdu指令响应。
     */
    public static void PiccIsoCommandEx2_Api(ApduSend pApduSend, ApduResp pApduResp) {
        byte[] SendBuf = new byte[1024];
        byte[] Recv = new byte[1024];
        int SendLen = 0,recvlen = 0;
        byte[] RecvdLen = new byte[4];
        short lenOut = 0;
        // Null arguments return without touching pApduResp, so readCardDataOk keeps whatever it
        // held before.
        if(pApduSend == null || pApduResp == null) {
            return;
        }

        Log.i("INFO", "PiccIsoCommandEx2_Api");

        ByteUtils.memcpy(SendBuf,  pApduSend.Command, 4);
        SendLen += 4;

        // The frame carries the 4 command bytes, then Lc as two big-endian bytes (300 gives 0x01
        // 0x2C), then Lc data bytes. Le follows in the same two-byte form, then EnableCancel, for
        // 9 + Lc bytes in all before framing.
        SendBuf[SendLen++] = (byte)(pApduSend.Lc/256);
        SendBuf[SendLen++] = (byte)(pApduSend.Lc%256);

        ByteUtils.memcpy(SendBuf, SendLen, pApduSend.DataIn, 0, pApduSend.Lc);
        SendLen += pApduSend.Lc;

        SendBuf[SendLen++] = (byte)(pApduSend.Le/256);
        SendBuf[SendLen++] = (byte)(pApduSend.Le%256);

        SendBuf[SendLen++] = pApduSend.EnableCancel;

        SendLen = ExComm.MakeRs232SendPack((byte)0x56, SendBuf, SendLen);

        // The method returns nothing, so every failure is reported only by setting readCardDataOk
        // to 0xAA. lenOut and the other fields keep their previous values.
        if(ExComm.Rs232Write(SendBuf, SendLen) != 0){
            pApduResp.readCardDataOk = (byte) 0xAA;
            return;
        }
        if(ExComm.Rs232Read((byte)0x56, Recv, RecvdLen, 2000) != 0){
            pApduResp.readCardDataOk = (byte) 0xAA;
            return;
        }

        recvlen = 0;

        pApduResp.readCardDataOk = Recv[recvlen++];

        // 2-byte big-endian response length
        lenOut = (short) ((Recv[recvlen]&0x000000ff)*256+(Recv[recvlen+1]&0x000000ff));
        // lenOut is a short, so a reported length of 32768 or more turns negative and is rejected
        // here. The third bound keeps the status byte, the two length bytes, the data and the two
        // status words inside the 1024-byte Recv. With recvlen at 1, the largest lenOut accepted
        // is 1019, and its last status word lands exactly at index 1023.
        if(lenOut < 0 || lenOut > pApduResp.dataOut.length || lenOut > Recv.length - recvlen - 4){
            pApduResp.readCardDataOk = (byte) 0xAA;
            return;
        }
        pApduResp.lenOut = lenOut;
        recvlen += 2;

        ByteUtils.memcpy(pApduResp.dataOut, 0, Recv, recvlen, pApduResp.lenOut);
        recvlen += pApduResp.lenOut;

        // The two status words follow the data directly.
        pApduResp.sWA = Recv[recvlen++];
        pApduResp.sWB = Recv[recvlen];
    }

    public static int piccIsoCommadType = 0;
    public static void PiccSetIsoCommandType(int type) {
        piccIsoCommadType = type;
    }

    public static final int PICCEXTIMEOUT = 5000;
    /**
     * Function: 非接触式函数-获取卡片信息.
     * 函数原型：int  PiccGetCardInfoEx (UCHAR* len, UCHAR * Atqa, UCHAR* ATS, UCHAR* sak, UCHAR * UID);
     *功能： 使用非接触式读写器。
     * @param len       TYPE（1） 0-卡片类型为 A，1-卡片类型 B；ATS 长度（1byte）；Atqa 长度（1byte）；ATQA（Atqa 长度）；ATS（ATS 长度）；UID 长度（1byte）；UID（内容取决于 UID 长度）
     * @param atqa      atqa indentType复位应答
     * @param ats       TYPE（1） 0-卡片类型为 A，1-卡片类型 B；ATS（ATS 长度）
     * @param uid       存储卡片序列号长度和卡片序列号信息（内容取决于 UID 长度）
     * @return = 0  寻卡成功 ; <> 0 寻卡操作失败 InvalidCard 卡无效 NoCard 没有卡 <br>  具体如下:
     * 定义（pbmp\psam.h）
     * Null Error ：= 236;
     * InvalidCard ：= 234;
     * BadCrc ：= 233;
     * BadParity ：= 91;
     * Collision ：= 73;
     * BadBCC ：= 68;
     * BadLength ：= 72;
     * ProtocolError ：= 69;
     * NotCompleteFrame ：= 61;
     * RequestDenied ：= 50;
     * ChecksumError ：= 67;
     * BadKey ：= 49;
     * No tag error ：= 35;
     * UnknownResultError ：= 65;
     * CodeError ：= 86;
     * InvalidValOp ：= 36;
     * PayloadError ：= 71;
     * PwdNoAuthed ：= 63;
     * KeyPwd invalid ：= 39;
     * PwdNotChanged ：= 64;
     * AUTH ERROR：= 67;

     */
    public static int PiccGetCardInfoEx_Api(byte[]len, byte[]atqa, byte[]ats, byte[]uid)
    {
        byte[] SendBuf = new byte[600];
        byte[] Recv = new byte[600];
        byte[] TemBuf = new byte[8];
        int SendLen = 1,recvlen = 1;
        byte[] RecvdLen = new byte[4];
        ByteUtils.memset(SendBuf, 0, SendBuf.length);
        ByteUtils.memset(Recv, 0, Recv.length);
        ByteUtils.memset(TemBuf, 0, TemBuf.length);

        if( len == null || atqa == null || ats == null || uid == null ){
            return 0xEE;
        }

        // The payload is a single zero byte, since SendLen starts at 1 and SendBuf was cleared
        // above.
        SendLen = ExComm.MakeRs232SendPack((byte)0x5E, SendBuf, SendLen);
        if(ExComm.Rs232Write(SendBuf, SendLen) != 0)
            return 0xFF;
        // This read waits PICCEXTIMEOUT (5000) rather than the 2000 used by the other reads in
        // this class.
        if(ExComm.Rs232Read((byte)0x5E, Recv, RecvdLen, PICCEXTIMEOUT) != 0)
            return 0xFE;

        recvlen =1;
        // On status 0 the reply holds four header bytes at offsets 1-4, followed by atqa, ats and
        // uid back to back.
        if( Recv[0]==0 ){
            ByteUtils.memcpy(TemBuf, 0, Recv, recvlen, 4);
            // All lengths are checked before anything is copied, so a rejected reply leaves every
            // output unchanged. The three lengths are signed bytes, so each is at most 127. A
            // value of 0x80 or more is rejected with 0xFE, the same code as a failed read.
            if( TemBuf[0] < 0 || TemBuf[1] < 0 || TemBuf[2] < 0
                    || TemBuf[0] > atqa.length || TemBuf[1] > ats.length || TemBuf[2] > uid.length ){
                return 0xFE;
            }
            // len receives the four header bytes as they arrive. Byte 0 is the atqa length, byte 1
            // the ats length and byte 2 the uid length. len needs room for 4 bytes.
            ByteUtils.memcpy(len,0, Recv, recvlen, 4); recvlen += 4;
            ByteUtils.memcpy(atqa, 0, Recv, recvlen, TemBuf[0]); recvlen += TemBuf[0];
            ByteUtils.memcpy(ats, 0, Recv, recvlen, TemBuf[1]); recvlen += TemBuf[1];
            ByteUtils.memcpy(uid, 0, Recv, recvlen, TemBuf[2]); recvlen += TemBuf[2];
        }
        return Recv[0];
    }

}
