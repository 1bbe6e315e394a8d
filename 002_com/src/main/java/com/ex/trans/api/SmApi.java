/*
 * Checks arguments, then calls the native SM2 verify, sign, encrypt and decrypt routines in JFun;
 * SM4 is passed to MathsApi with no checks here. Argument problems return small codes (11 null, 12
 * short key, 13 short signature or output buffer, 14 or 15 negative length), and any exception is
 * printed and becomes -1. Encrypt and decrypt can also convert between the native C1C2C3
 * ciphertext order and C1C3C2.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.C;
import com.ex.trans.api.jni.JFun;
import com.ex.utils.ByteUtils;

public class SmApi {
	public static final String TAG = "SmApi";
	private static final int	SMSLOT_NULL					=		0xFF;
	private static final int	SMSLOT_INBOARD				=	0xFE;
	public static int SM2Verify_Api(byte[]  PublicKey ,byte[]  Sign ,byte[]  Msg ,int MsgLen){		   		
		int Ret=-1;
		try {
			if((PublicKey == null)||(Sign == null)||(Msg == null)){
				return  11;  //参数错误
			}
			if(PublicKey.length < 64){
				return 12; 
			}
			if(Sign.length < 64){
				return 13; 
			}
			if(MsgLen < 0){
				return  15;  //参数错误
			}
			// The verification result comes straight from the native call, and the signature
			// length passed is always 64 bytes.
			Ret = JFun.sm2_verify(Msg,MsgLen,Sign,64,PublicKey);
		} catch (Exception e) {
			e.printStackTrace();
			Ret = -1;
		}
		return  Ret;
	}
	public static int Sm2Sign_Api(byte[] PrivateKey,byte[] Sign,byte[] Msg,int MsgLen){
		try{
			if((PrivateKey == null)||(Sign == null)||(Msg == null)){
				return  11;  //参数错误
			}
			if(PrivateKey.length < 32){
				return 12; 
			}
			if(Sign.length < 64){
				return 13;
			}
			if(MsgLen < 0){
				return  14;  //参数错误
			}
			byte[] slenb = new byte[4];
			// The 4-byte slenb buffer is handed to the native call and then dropped; 0 is returned
			// whenever sm2_sign returns without throwing.
			JFun.sm2_sign(Msg,MsgLen,PrivateKey, Sign, slenb);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int Sm4_Api(byte[] Source, int SourceLen, byte[] Dest, byte[] Inkey,
			int Flag) {
		int Ret = -1;
		Ret = MathsApi.Sm4Calc_Api(Source, SourceLen, Dest, Inkey, Flag);
		return Ret;

	}
	public static int sm2Encrypt_Api(boolean c1c3c2,byte[]  msg ,int  msglen ,byte[]  pubkey ,byte[]  outmsg ,byte[]  outlen){		
		try{
			if((msg==null)||(pubkey==null)||(outmsg==null)||(outlen==null)){
				return 11;
			}
			if(pubkey.length < 64){
				return 12;
			}
			if(outmsg.length < 96+msglen){
				return 13; 
			}
			if(msglen < 0){
				return  14; 
			}
			// Native output is C1 (64 bytes), then C2 (msglen bytes), then C3 (32 bytes), so it
			// needs 96 + msglen bytes.
			byte[] msgTemp = new byte[96+msglen];
			int ret = JFun.sm2_encrypt(msg, msglen, pubkey, msgTemp, outlen);
			if(ret == 0){
				int tlen=C.lArry2int(outlen);
				if(c1c3c2){
					// C1C2C3 -> C1C3C2
					int pos=0;
		        	// Example with msglen 16 and tlen 112: bytes 0-63 stay, C3 at 80-111 moves to
		        	// 64-95, and C2 at 64-79 moves to 96-111; the total in outlen is unchanged.
		        	ByteUtils.memcpy(outmsg, pos, msgTemp,0,64);
		        	pos+=64;
		        	ByteUtils.memcpy(outmsg, pos, msgTemp, tlen-32, 32);
		        	pos+=32;
		        	ByteUtils.memcpy(outmsg, pos,msgTemp, 64, tlen-pos);
				}else{
					ByteUtils.memcpy(outmsg, msgTemp, tlen);
				}
			}
			return ret;
		}catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	public static int sm2Decrypt_Api(boolean c1c3c2,byte[]  msg ,int  msglen, byte[]  privkey, byte[]  outmsg ,byte[]  outlen){	
		try{
			if((msg==null)||(privkey==null)||(outmsg==null)||(outlen==null)){
				return 11;  //参数错误
			}
			if(privkey.length < 32){
				return 12;
			}
			if(outmsg.length < msglen-96){
				return 13;
			}
			if(msglen < 0){
				return  14; //参数错误
			}
			byte[] msgTemp = new byte[msglen];
			// This undoes the encrypt reordering: C3 at 64-95 goes to the end and C2 from 96
			// onward moves up to 64. For msglen 112, C3 lands at 80-111.
			if(c1c3c2){
				// C1C3C2 -> C1C2C3
				ByteUtils.memcpy(msgTemp, 0,msg,0,64);
	        	ByteUtils.memcpy(msgTemp, msglen-32, msg, 64, 32);
	        	ByteUtils.memcpy(msgTemp, 64,msg, 96, msglen-96);
			}else{
				ByteUtils.memcpy(msgTemp, 0,msg,0,msglen);
			}
			return JFun.sm2_decrypt(msgTemp ,msglen ,privkey ,outmsg ,outlen);
		}catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
