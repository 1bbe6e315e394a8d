/*
 * Converts between bytes, shorts and ints for buffers passed across the native layer: the lArry
 * methods use little-endian order and the U8Arr methods use big-endian order. The lArry methods
 * swallow any exception, so a null or too-short array yields 0 or leaves the buffer partly
 * written.
 */
package com.ex.trans.api.jni;

public class C {
	
	public static int u8(byte b) {
		int tmp = b;
		// Maps a signed byte to 0..255, e.g. byte -1 gives -1 + 256 = 255.
		if(tmp<0)tmp += 256;
		return tmp;
    }
    
	public static int s8(byte b) {
		return (int) b;
    }
    public static int lArry2int(byte[] tLocalArry)  
    {  
    	int iRet = 0;
    	try{
		    {  
		    	// Byte 0 is least significant: {0x01,0x02,0x00,0x00} gives 0x0201 = 513.
		    	iRet= (((tLocalArry[0]&0xff)<<0)|((tLocalArry[1]&0xff)<<8)|((tLocalArry[2]&0xff)<<16)|((tLocalArry[3]&0xff)<<24));  
		    }  
    	}catch(Exception e){}
    	return iRet;  
    } 
    
    public static void int2lArry(byte[] tLocalArry,int tdata)  
    {
    	try{  
    		{  
		        tLocalArry[0]=(byte)(tdata>>0);  
		        tLocalArry[1]=(byte)(tdata>>8);  
		        tLocalArry[2]=(byte)(tdata>>16);  
		        tLocalArry[3]=(byte)(tdata>>24);  
	    	}
    	}catch(Exception e){}
    }
	public static short lArry2short(byte[] tLocalArry) {
		short iRet = 0;
		try {
			iRet = (short) (((tLocalArry[1] & 0xff) << 8) | ((tLocalArry[0] & 0xff)));
		} catch (Exception e) {
		}
		return iRet;
	} 
	public static void short2lArry(byte[] tLocalArry,short tdata){
		try{
			{
				tLocalArry[0]=(byte)tdata;
				tLocalArry[1]=(byte)(tdata>>8);
			}
		}catch(Exception e){}
	}
    
	public static int sizeof(byte[] buf)
	{
		if (buf == null) {
			return 0;
		}
		return buf.length;
	}
	
	// 32位无符号整型转字符串
	public static int U32ToU8Arr(byte[] U8Buf, int U32Num )
	{
		U8Buf[0] = (byte)(U32Num/(256*256*256));
		U8Buf[1] = (byte)(U32Num/(256*256));
		U8Buf[2] = (byte)(U32Num/256);
		U8Buf[3] = (byte)(U32Num%256);
		return 0;
	}
	
	// 字符串转32位无符号整数
	public static int U8ArrToU32(byte[] Buf)
	{
		int  Result = 0;
		// Byte 0 is most significant, the reverse of lArry2int: {0x00,0x00,0x02,0x01} gives 513.
		Result = (Buf[0]&0xff)*256*256*256 + (Buf[1]&0xff)*256*256 + (Buf[2]&0xff)*256 + (Buf[3]&0xff);
		return Result;
	}
	
	// 16位无符号整型转字符串
	public static int U16ToU8Arr(byte[] U8Buf, int U16Num)
	{
		U8Buf[0] = (byte)(U16Num/256);	//高字节
		U8Buf[1] = (byte)(U16Num%256);	//低字节
		return 0;
	}
   
};
