/*
 * Holds the raw byte values for exchanging frames with the device over a direct link. These are a
 * head byte for each direction, the fixed bytes that open and close a received info segment, that
 * segment's expected length, tag bytes, an end byte, and a six-byte command body for each control
 * setting. Nothing here assembles or parses a frame; callers combine these values themselves. The
 * single-byte fields are public static without final, so a reassignment anywhere is seen by every
 * later reader.
 */
package com.pelralia.iotree.configure.mcu;

/**
 * 直连时使用的机器码
 *
 */
public final class McuCodeConstants {
	
	/** 定义头尾和信息段长度 */
	public static byte CODE_RECEIVED_HEAD              = 0x00 - 86;//0xAA 无补码 表示-86
	/**
	 * Java bytes are signed and range from -128 to 127, so 0xAA (170) cannot be written as a byte
	 * literal. 170 - 256 = -86 has the same eight-bit pattern, which is why both heads are given
	 * as 0x00 - 86.
	 */
	public static byte CODE_SEND_HEAD                  = 0x00 - 86;//0xAA 无补码 表示-86
	/**
	 * Together with the next two fields, these are the three bytes a received info segment ends
	 * with, in this order.
	 */
	public static byte CODE_RECEIVED_LAST_BUT_TWO      = 36;//信息段倒数第二个字节  固定为 0x24 
	public static byte CODE_RECEIVED_LAST_BUT_ONE      = 13;//信息段倒数第一个字节  固定为 0x0D 
	public static byte CODE_RECEIVED_LAST              = 10;//信息段倒数最后一个字节  固定为 0x0A 
	/**
	 * These are the three bytes a received info segment begins with, in order. With the three
	 * closing bytes above, they frame a segment of CODE_RECEIVED_INNERDATA_LENGTH bytes.
	 */
	public static byte CODE_RECEIVED_FIRST_ONE         = 54;//信息段第一个字节  固定为 0x36 
	public static byte CODE_RECEIVED_FIRST_TWO         = 55;//信息段第二个字节  固定为 0x37
	public static byte CODE_RECEIVED_FIRST_THREE       = 56;//信息段第三个字节  固定为 0x38 
	public static int CODE_RECEIVED_INNERDATA_LENGTH   = 92;//信息段的长度  17+68+4+3 92个字节
	public static byte CODE_SEND_TAG                   = 51;//标记 
	public static byte CODE_SEND_GET_ALL_TAG           = 50;//标记  ，获取全部
	public static byte CODE_SEND_GET_MCU_TAG           = 49;//标记  ，获取MCU
	
	public static byte CODE_SEND_END                   = 44;//末尾补一个  0x2C 

	
	
	/** 无补码 */
	public final static byte[] CODE_SEND_POWER_ON      = new byte[]{0x70, 0x77, 0x3A, 0x3A, 0x31, 0x30};//电源    00
	public final static byte[] CODE_SEND_POWER_OFF     = new byte[]{0x70, 0x77, 0x3A, 0x3A, 0x30, 0x30};               
	
	public final static byte[] CODE_SEND_UV_ON         = new byte[]{0x75, 0x76, 0x3A, 0x3A, 0x31, 0x30};//紫外线    01
	public final static byte[] CODE_SEND_UV_OFF        = new byte[]{0x75, 0x76, 0x3A, 0x3A, 0x30, 0x30};
	
	public final static byte[] CODE_SEND_IO_ON         = new byte[]{0x69, 0x6F, 0x3A, 0x3A, 0x31, 0x30};//负离子     02
	public final static byte[] CODE_SEND_IO_OFF        = new byte[]{0x69, 0x6F, 0x3A, 0x3A, 0x30, 0x30};
	
	/**
	 * The five fan levels step the fifth byte from 0x31 up to 0x35; the other five bytes stay the
	 * same.
	 */
	public final static byte[] CODE_SEND_FA_ONE        = new byte[]{0x66, 0x61, 0x3A, 0x3A, 0x31, 0x30};//风机      03
	public final static byte[] CODE_SEND_FA_TWO        = new byte[]{0x66, 0x61, 0x3A, 0x3A, 0x32, 0x30};
	public final static byte[] CODE_SEND_FA_THREE      = new byte[]{0x66, 0x61, 0x3A, 0x3A, 0x33, 0x30};
	public final static byte[] CODE_SEND_FA_FOUR       = new byte[]{0x66, 0x61, 0x3A, 0x3A, 0x34, 0x30};
	public final static byte[] CODE_SEND_FA_FIVE      = new byte[]{0x66, 0x61, 0x3A, 0x3A, 0x35, 0x30};

	public final static byte[] CODE_SEND_LC_ON         = new byte[]{0x6C, 0x63, 0x3A, 0x3A, 0x31, 0x30};//LED氛围灯   04
	public final static byte[] CODE_SEND_LC_OFF        = new byte[]{0x6C, 0x63, 0x3A, 0x3A, 0x30, 0x30};
	                                                                                                    
	public final static byte[] CODE_SEND_SL_ON         = new byte[]{0x73, 0x6C, 0x3A, 0x3A, 0x31, 0x30};//数字LED    05
	public final static byte[] CODE_SEND_SL_OFF        = new byte[]{0x73, 0x6C, 0x3A, 0x3A, 0x30, 0x30};

	public final static byte[] CODE_SEND_MO_ON         = new byte[]{0x6D, 0x6F, 0x3A, 0x3A, 0x31, 0x30};//魔术除螨灯    06
	public final static byte[] CODE_SEND_MO_OFF        = new byte[]{0x6D, 0x6F, 0x3A, 0x3A, 0x30, 0x30};
	
	/**
	 * Timer bodies carry their value in the last two bytes instead. OFF is 0x30 0x30, ONE to NINE
	 * are 0x30 0x31 through 0x30 0x39, and TEN to TWELVE are 0x31 0x30 through 0x31 0x32.
	 */
	public final static byte[] CODE_SEND_TI_OFF       = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x30, 0x30}; //定时 07
	public final static byte[] CODE_SEND_TI_ONE       = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x30, 0x31};
	public final static byte[] CODE_SEND_TI_TWO       = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x30, 0x32};
	public final static byte[] CODE_SEND_TI_THREE     = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x30, 0x33};
	public final static byte[] CODE_SEND_TI_FOUR      = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x30, 0x34};
	public final static byte[] CODE_SEND_TI_FIVE      = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x30, 0x35};
	public final static byte[] CODE_SEND_TI_SIX       = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x30, 0x36};
	public final static byte[] CODE_SEND_TI_SEVEN     = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x30, 0x37};
	public final static byte[] CODE_SEND_TI_EIGHT     = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x30, 0x38};
	public final static byte[] CODE_SEND_TI_NINE      = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x30, 0x39};
	public final static byte[] CODE_SEND_TI_TEN       = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x31, 0x30};
	public final static byte[] CODE_SEND_TI_ELEVEN    = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x31, 0x31};
	public final static byte[] CODE_SEND_TI_TWELVE    = new byte[]{0x74, 0x69, 0x3A, 0x3A, 0x31, 0x32};
	                                                                                                   
                                                                                                       
	/**
	 * This body and CODE_SEND_GET_MCUINFO_DATA hold the same six bytes. They are separate arrays,
	 * so writing into one leaves the other unchanged.
	 */
	public final static byte[] CODE_SEND_GET_NEWEST_DATA = new byte[]{0x69, 0x64, 0x3A, 0x3A, 0x31, 0x30};//获取实时参数
	public final static byte[] CODE_SEND_GET_MCUINFO_DATA = new byte[]{0x69, 0x64, 0x3A, 0x3A, 0x31, 0x30};//获取MCU信息
    
	
	
	
}
