/*
 * Groups the integer codes used across the terminal API: results, ASCII digits, key and event
 * codes, display lines and flags, file-system, date and task results, card, mailbox, track,
 * printer, timer, phone, modem, input-mode, communication, language and security-module
 * identifiers. Every member is a public static int, and all but TIMEAUTO are final. Callers
 * compare against these values or OR the single-bit ones together. Several names in different
 * groups share a value, so a number alone does not tell which group it came from; the call or
 * field it belongs to decides that.
 */
package com.ex.trans.api.constants;

public final class CoreDefConstants {
   /**
    * TRUE/FALSE and SUCCESS/FAILOPR both use 1 for the positive case and 0 for the negative one.
    * The file-system SOK below uses 0 for success, so check which convention a call returns before
    * comparing.
    */
   public static final int          TRUE                       	=1;
   public static final int          FALSE                       =0;
   public static final int          SUCCESS                   	=1;   //成功
   public static final int          FAILOPR                     =0;   //失败

   /**
    * NULL is the integer 0, not a Java null reference; it has the same value as FALSE, FAILOPR and
    * KEYNULL.
    */
   public static final int          NULL                        =0;   //空值
   /**
    * The DIGIT constants are the ASCII codes of '0' to '9', so subtracting DIGITAL0 turns a digit
    * byte into its value: DIGITAL7 - DIGITAL0 = 0x37 - 0x30 = 7.
    */
   public static final int          DIGITAL0                    =0x30;//'0'
   public static final int          DIGITAL1                    =0x31;//'1'
   public static final int          DIGITAL2                    =0x32;//'2'
   public static final int          DIGITAL3                    =0x33;//'3'
   public static final int          DIGITAL4                    =0x34;//'4'
   public static final int          DIGITAL5                    =0x35;//'5'
   public static final int          DIGITAL6                    =0x36;//'6'
   public static final int          DIGITAL7                    =0x37;//'7'
   public static final int          DIGITAL8                    =0x38;//'8'
   public static final int          DIGITAL9                    =0x39;//'9'

   /**
    * FORMFEED and SET are both 32, PGLEFT/PGRIGHT equal LEFT/RIGHT (6, 7), and PGUP/PGDWON equal
    * UP/DOWN (10, 11). Both names of a pair therefore cannot appear as separate case labels in one
    * switch, because Java rejects duplicate case values.
    */
   public static final int          FORMFEED                    =32;  //Form Feed    
   public static final int          PGLEFT                      =6;   //<----    
   public static final int          PGRIGHT                     =7;   //---->    
   public static final int          DEL                         =26;  //Delete    
   public static final int          PGUP                        =10;  ///\    
   public static final int          PGDWON                      =11;  //\/    
   /**
    * ENTER, CLEAR and ESC take 125, 124 and 123, the highest key codes here; the separate
    * CANCELKEY further down is 140, so a test against ESC never matches CANCELKEY.
    */
   public static final int          ENTER                       =125; //ENTER    
   public static final int          CLEAR                       =124; //Clear    
   public static final int          ESC                         =123; //cancel    
   public static final int          SET                         =32;  //SET    
   /**
    * Function keys F1 to F3 are 17 to 19, and the named keys after them continue upward to DEL at
    * 26.
    */
   public static final int          F1                          =17;
   public static final int          F2                          =18;
   public static final int          F3                          =19;
   public static final int          FUNCTION                    =20;  //Function    
   public static final int          ACCOUT                      =21;  //Account    
   public static final int          MENU                        =22;  //Menu    
   public static final int          ALPHA                       =25;  //ALPHA_CHAR_SWITCH    
   public static final int          PAY                         =24;  //PAY 
   public static final int          BACK                        =23;
   public static final int          KEY_REPRINT                 =28;  //Reprint Service

   /**
    * Event codes come from the same number space as the keys: UP equals PGUP at 10, and LEFT/RIGHT
    * equal PGLEFT/PGRIGHT. Events 1 to 5 sit below the lowest key code, 6.
    */
   public static final int          KEYOK                      	=1;   //有键
   public static final int          DIALOUT                     =2;   //MODEM 主动拨号
   public static final int          DIALIN                      =3;   //MODEM 振铃
   public static final int          NOHOOK                      =4;
   public static final int          FLASH                       =5;
   public static final int          REDIAL                      =9;   //重拨
   public static final int          SMS                         =12;  //SMS
   public static final int          KEYNULL                     =0;   //无按键
   public static final int          UP                          =10;  //向上

   public static final int          DOWN                        =11;  //向下
   public static final int          LEFT                        =6;   //向左
   public static final int          RIGHT                       =7;   //向右
   public static final int          RETURNKEY              =29; 
   
   //***************************显示******************************/    
   public static final int          LINE1                       =0;   //第一行    
   /**
    * LINEn is n - 1, a zero-based row index, so LINE8 is row 7. MAXROW below is 5, fewer than the
    * eight LINE constants.
    */
   public static final int          LINE2                       =1;   //第二行

   public static final int          LINE3                       =2;   //第三行    
   public static final int          LINE4                       =3;   //第四行    
   
   public static final int          LINE5                       =4;   //第五行    
   public static final int          LINE6                       =5;   //第六行    
   
   public static final int          LINE7                       =6;   //第七行    
   public static final int          LINE8                       =7;   //第八行    
   
   /**
    * FDISP is 0, with no bit set, and each other flag is a single bit, so flags combine with |:
    * CDISP | DOWNLINE = 0x08 | 0x40 = 0x48. SIDELINE, CTRLA and MAXCOL all equal 0x80, so that bit
    * reads the same under all three names.
    */
   public static final int          FDISP                       =0x00;
   public static final int          NOFDISP                     =0x01;
   public static final int          INCOL                       =0x02;
   public static final int          LDISP                       =0x04;//左对齐显示
   public static final int          CDISP                       =0x08;//居中显示
   public static final int          RDISP                       =0x10;//右对齐显示
   public static final int          OVERLINE                    =0x20;//加上划线
   public static final int          DOWNLINE                    =0x40;//加底划线
   public static final int          SIDELINE                    =0x80;//侧划线
   public static final int          CTRLA                       =0x80;//CTRL-A    
   public static final int          MAXCOL                      =0x80;//最大列数

   public static final int          MAXROW                      =5;   //最大行数
   public static final int          MAXCHAR_POS                 =21;
   /**
    * LCDWORDWIDTH (12) is exactly twice LCDCHARWIDTH (6), so one word cell covers two character
    * cells.
    */
   public static final int          LCDWORDWIDTH                =0x0c;//LCD 区域显示定义  字宽定义
   public static final int          LCDCHARWIDTH                =0x06;//LCD 区域显示定义  字符宽定义


   //***************************File System******************************/   
   
   public static final int          SOK                         =0;   //成功    
   /**
    * SER and WFL are both 1 and every code from 1 to 11 is a failure, so success must be tested
    * against SOK (0), not SUCCESS (1).
    */
   public static final int          SER                         =1;    
   public static final int          WFL                         =1;   //文件为只读文件，不能被修改或删除    
   public static final int          RFL                         =2;   //文件为只读文件，不能被修改或删除    
   public static final int          NFS                         =3;   //文件不在约定的Partition中    
   public static final int          RNE                         =4;   //待命名目录没有空间或已经存在    
   public static final int          AER                         =5;   //文件已经在系统中存在    
   public static final int          NFN                         =6;
   public static final int          CSR                         =7;
   public static final int          NNF                         =8;   //没有更多的可以供寻找    
   public static final int          FEnd                        =9;   //指针已经抵达文件末尾或已溢出文件空间    
   public static final int          FNF                         =10;  //找不到文件名    
   public static final int          LST                         =11;  //其它系统错误    
      
   //***************************日期时间******************************/   
   public static final int          EQU                         =0;   //等于     
   /**
    * Date comparison gives EQU 0, BIG 1 and LIT 2. These equal SOK, SER and RFL in value but come
    * from comparisons, not file calls.
    */
   public static final int          BIG                         =1;   //大于     
   public static final int          LIT                         =2;   //小于     

   //***************************任务******************************/   
   public static final int          NSD                         =0;
   /**
    * Task states run 0 to 2 with the same values as the date comparison codes, so interpret them
    * only where a task state is returned.
    */
   public static final int          ISF                         =1;
   public static final int          ISL                         =2;   //任务被锁    

   //***************************IC卡***************************/
   public static final int          DEV_IC_NO                   =0;   //IC卡
   /**
    * Slot numbers run 0 to 3 with no gaps, and DEV_SIM_NO4 is 3, not 4, so use the constant rather
    * than the digit in its name.
    */
   public static final int          DEV_SIM_NO1                 =1;   //SIM卡
   public static final int          DEV_SIM_NO2                 =2;   //SIM卡#1    
   public static final int          DEV_SIM_NO4                 =3;   //SIM卡#2    


   //***************************邮箱操作标志******************************/  
   public static final int          MSG_OUT                     =0;
   /**
    * Mailbox constants form three groups that each start at 0: handling (OUT, KEEP, DISCARD),
    * priority (NORMAL, HIGH) and type (INIT, SERVICE, TERMINAL). MSG_OUT, MSG_NORMAL and MSG_INIT
    * are all 0, so pass each only where its own group is expected.
    */
   public static final int          MSG_KEEP                    =1;   //保留邮箱消息    
   public static final int          MSG_DISCARD                 =2;   //废弃邮箱消息    
   public static final int          MSG_NORMAL                  =0;   //邮箱消息等级：一般消息   
   public static final int          MSG_HIGH                    =1;   //邮箱消息等级：紧急消息   
   public static final int          MSG_INIT                    =0;   //邮箱消息类型：初始化消息   
   public static final int          MSG_SERVICE                 =1;   //邮箱消息类型：服务   
   public static final int          MSG_TERMINAL                =2;   //邮箱消息类型：终端操作

   /**
    * TK_DATA is 0x31, the same as DIGITAL1, and READMAG_ERR below is 0x37, the same as DIGITAL7,
    * so these status bytes are also digit character codes.
    */
   public static final int          TK_DATA                     =0x31;

   //***************************磁卡类定义 ******************************/   
   public static final int          READMAG_ERR                 =0x37;//读磁卡错误

   /**
    * Tracks 1 and 3 share 142 raw and 1280 converted bytes, while track 2 uses 66 and 640.
    * Converted buffers are much larger than raw ones, so size a conversion target with
    * TKn_CHG_LEN, not TKn_LEN.
    */
   public static final int          TK3_LEN                     =142; //第三磁道原始数据长度
   public static final int          TK3_CHG_LEN                 =1280;//第三磁道转换数据长度
   public static final int          TK3_MIN_LEN                 =19;  //最短第三磁道有效数据长度   
   public static final int          TK2_LEN                     =66;  //第二磁道原始数据长度   
   public static final int          TK2_CHG_LEN                 =640; //第二磁道转换数据长度   
   public static final int          TK2_MIN_LEN                 =14;  //最短第二磁道有效数据长度

   public static final int          TK1_LEN                     =142; //第一磁道原始数据长度
   public static final int          TK1_CHG_LEN                 =1280;//第一磁道转换数据长度
   public static final int          TK1_MIN_LEN                 =5;   //最短第一磁道有效数据长度

   //***************************打印相关的状态**************/   
   public static final int          PRN_FREE                    =0;   // not printing
   /**
    * Printer status values overlap the font and buffer codes. For example, 0x88 is PRN_FINISH,
    * PRN_THMTYPE4848 and FULLDOT_PRN, and 0xaa is both PRN_NO_PAPER and FEED_PAPER. Read a byte as
    * a status only where a status is expected; PRN_FREE 0 is the only value here that needs no
    * such care.
    */
   public static final int          PRN_PRINTING                =0x60;// printing
   public static final int          PRN_FEEDING                 =0x61;// feeding
   public static final int          PRN_NO_PAPER                =0xaa;// no paper
   public static final int          PRN_OVER_TEMP               =0xbb;// over temperature
   public static final int          PRN_FINISH                  =0x88;// finish
   public static final int          PRN_CANCE                   =0x90;// already cancel
   public static final int          PRN_THMTYPE0816             =0x87;// ThermPrinter font 0816
   public static final int          PRN_THMTYPE2424             =0x55;// ThermPrinter font 2424
   public static final int          PRN_THMTYPE2448             =0x66;// ThermPrinter font 2448
   public static final int          PRN_THMTYPE4848             =0x88;// ThermPrinter font 4848
   public static final int          PRN_THMTYPE4824             =0x99;// ThermPrinter font 4824
   //打印缓存定义

   public static final int          HALFDOT_PRN                 =0x55;// 半点打印   
   /**
    * Buffer codes pair with font codes: HALFDOT_PRN 0x55 = PRN_THMTYPE2424, FULLDOT_PRN 0x88 =
    * PRN_THMTYPE4848, DOUBLESIZE_PRN 0x99 = PRN_THMTYPE4824 and HZ2020_PRN 0x87 = PRN_THMTYPE0816.
    */
   public static final int          FULLDOT_PRN                 =0x88;// 满点打印   
   public static final int          DOUBLESIZE_PRN              =0x99;// 双点打印   
   public static final int          FEED_PAPER                  =0xaa;// 走纸   
   public static final int          HZ2020_PRN               =0x87;// 汉字2020打印   
   /**
    * PRN_BMP 0xa0 matches no status or font value above.
    */
   public static final int          PRN_BMP                     =0xa0;
   
   
   //***************************定时器******************************/   
   public static final int          START_TIMER                 =0x00;
   public static final int          CLOSE_TIMER                 =0x01;

   //核心定时器操作掩码定义
   public static final int          TIMER_TQS_MASK              =0x01;

   /**
    * The timer masks are the single bits 0x01, 0x02, 0x04 and 0x08, so several timers can be
    * selected at once: TIMER_TQS_MASK | TIMER_USR2_MASK = 0x09.
    */
   public static final int          TIMER_IME_MASK              =0x02;

   //用户一发送消息的时间间隔
   public static final int          TIMER_USR1_MASK             =0x04;

   //用户二发送消息的时间间隔
   public static final int          TIMER_USR2_MASK             =0x08;


   //核心定时器操作长度定义
   public static final int          TIMER_TQS_LENGTH            =1;   //50ms
   /**
    * Each LENGTH counts 50 ms ticks, and its TIMER_x_MS below equals TIMER_x_LENGTH * 50 (IME: 16
    * * 50 = 800). Changing one without the other breaks that match.
    */
   public static final int          TIMER_IME_LENGTH            =16;  //800ms
   public static final int          TIMER_USR1_LENGTH           =2;   //100ms
   public static final int          TIMER_USR2_LENGTH           =3;   //150ms


   //核心定时器操作定时器长度定义
   public static final int          TIMER_TQS_MS                =50;  //50ms
   public static final int          TIMER_IME_MS                =800; //800ms
   public static final int          TIMER_USR1_MS               =100; //100ms 
   public static final int          TIMER_USR2_MS               =150; //150ms 

   //***************************电话线相关操作******************************
   public static final int          PHONEUNENABLE               =0x00;//电话线不可用   
   /**
    * The availability values 0 to 3 are whole values compared with ==. They are separate from the
    * PHONEFLAG bits below, which also describe availability.
    */
   public static final int          PHONEENABLEW                =0x01;//电话线可用(等待拨号)
   public static final int          PHONEENABLEO                =0x02;//电话线可用(可以拨号)
   public static final int          PHONEINPUTO                 =0x03;//电话线无效数据
   //过程状态机数据定义
   public static final int          PHONESTATE_VACANCY          =0x00;//空闲   
   /**
    * Phone state-machine values run consecutively from 0x00 to 0x0e, off-hook and application
    * states start at 0x20, call start and service sit at 0x30 and 0x40, and MENU is 0xff. They are
    * whole states, not bits.
    */
   public static final int          PHONESTATE_DIAL_SUCCESSFUL  =0x01;//拨号成功
   public static final int          PHONESTATE_DIAL_FAILING     =0x02;//拨号失败   
   public static final int          PHONESTATE_FSK_DATA         =0x03;//FSK数据
   public static final int          PHONESTATE_DTMF_DATA        =0x04;//DTMF数据
   public static final int          PHONESTATE_RING             =0x05;
   public static final int          PHONESTATE_RING_VANISH      =0x06;   
   public static final int          PHONESTATE_TALKING          =0x07;//数据通信   
   public static final int          PHONESTATE_HALT             =0x08;//中断   
   public static final int          PHONESTATE_WAIT_TALKING     =0x09;//等待数据通信
   public static final int          PHONESTATE_OTHAR_HALT       =0x0a;//其它中断
   public static final int          PHONESTATE_MAY_DIAL         =0x0b;//可以拨号

   public static final int          PHONESTATE_DIALING          =0x0c;//正在拨号   
   public static final int          PHONESTATE_CALLING          =0x0d;//正在呼叫   
   public static final int          PHONESTATE_CALLDISPLAY      =0x0e;   
   public static final int          PHONESTATE_NOHOOK           =0x20;//被摘机   
   public static final int          PHONESTATE_NOHOOK_HALT      =0x21;//被摘机后，在中断中

   public static final int          PHONESTATE_CALLING_APP      =0x22;//正在呼叫   
   public static final int          PHONESTATE_HALT_APP         =0x23;//应用在中断中

   public static final int          PHONESTATE_MENUNOHOOK       =0x24;   
   public static final int          PHONESTATE_CALL_START       =0x30;   
   public static final int          PHONESTATE_SEVERIN           =0x40;
   public static final int          PHONESTATE_MENU             =0xff;//主菜单状态机

   //ouflag 定义
   public static final int          PHONEFLAG_VACANCY           =0x00;
   /**
    * PHONEFLAG_VACANCY is 0 and every other flag is one bit, so flags combine with | and are
    * tested with &: SPK | ENABLE = 0x02 | 0x04 = 0x06.
    */
   public static final int          PHONEFLAG_SPK               =0x02;//打开外放
   public static final int          PHONEFLAG_ENABLE            =0x04;//电话线可用   
   public static final int          PHONEFLAG_HALT              =0x08;//中断   
   public static final int          PHONEFLAG_NOHOOK            =0x10;
   public static final int          PHONEFLAG_UNENABLE          =0x80;//电话线不可用

   //电话线测试返回定义
   public static final int          PHONELINE_FAIL              =0x00;//FAIL   
   /**
    * PHONELINE_FAIL is 0, so a zero line-test result means failure, the opposite of SOK.
    */
   public static final int          PHONELINE_NOHALT            =0x01;//未检测到中断 
   public static final int          PHONELINE_EXT               =0x02;//有分机   
   public static final int          PHONELINE_NOLINE            =0x03;//电话线未接
   
   /**
    * Here 0 enables and 1 disables, the reverse of TRUE = 1, so passing TRUE selects disable.
    */
   public static final int          DEV_MAG_TK1_EN              =0x00;//允许磁卡    
   public static final int          DEV_MAG_TK1_DIS             =0x01;//禁止磁卡    
   
   //MODEM状态
   public static final int          TEL_MODEM_IDLE              =0;
   /**
    * Modem states run 0 to 15 with no gaps. Values 1 to 6 match the PHONESTATE codes of the same
    * meaning (DAIL_OK 1 = DIAL_SUCCESSFUL), but from 7 upward they differ: OFF_HOOK is 7 while
    * PHONESTATE_TALKING is 0x07.
    */
   public static final int          DAIL_OK                     =1;   //拨号成功
   public static final int          DAIL_FAIL                   =2;   //拨号失败   
   public static final int          REC_FSK_DATA                =3;   //FSK数据
   public static final int          REC_DTMF_DATA               =4;   //DTMF数据
   public static final int          RING                        =5;
   public static final int          RING_LOSS                   =6;
   public static final int          OFF_HOOK                    =7;
   public static final int          ON_HOOK                     =8;
   public static final int          WAIT_BE_HOOK                =9;   //是否被摘机   
   public static final int          BE_ON_HOOK                  =10;  //已经摘机   
   public static final int          DAIL_EN                     =11;  //拨号进程允许
   public static final int          DAILING                     =12;  //正在拨号   
   public static final int          TAIKING                     =13;  //通讯进程   

   public static final int          CID                         =14;  //来电号码显示  
   public static final int          NO_CARRY                    =15;

   //可输入性设置按键定义
   public static final int          TOPWDPAD                    =0;   //Pad
   //将ESC键从密码析出定义为CANCELKEY                    
   public static final int          CANCELKEY                   =140; //cancel 
   /**
    * Card operations return 1 on success and 0xAA on error, so a 0 result matches neither.
    */
   public static final int          CARDOPSSUC               =1; 
   public static final int          CARDOPSERR                =0xAA; 

   //***************************显示大小限制 ******************************/             
   public static final int          LCDMAXDISP                  =20;  //显示的最大字数

   //文件系统路径限制
   public static final int          SYSDIRLEN                   =31;  //系统目录名称限制


   //***************************DISP_MMI 标志******************************
   public static final int          MMI_NUMBER                  =0x1; //数字   
   /**
    * Input-mode bits are all distinct and combine with |, e.g. MMI_NUMBER | MMI_PWD = 0x81.
    * MMI_NOSCRSCAN (0x10000) needs more than 16 bits, so combined flags must be held in an int.
    */
   public static final int          MMI_SYMBOL                  =0x2; //符号

   public static final int          MMI_HEX                     =0x4; //16进制字母   
   public static final int          MMI_LETTER                  =0x8; //字母   
   public static final int          MMI_T9                      =0x10;//T9模式   
   public static final int          MMI_LEFT                    =0x20;//左
   public static final int          MMI_POINT                   =0x40;
   public static final int          MMI_PWD                     =0x80;
   public static final int          MMI_TRAN_PWD                =0x8000;
   public static final int          MMI_NOSCRSCAN               =0x10000;

   public static final int          MMI_TIME                    =0x100; //时间
   public static final int          MMI_MULTTASK                =0x200; //多任务   
   public static final int          MMI_DISP                    =0x400; //输入直接显示   
   public static final int          MMI_DATETIME                =0x800; //日期

   public static final int          MMI_JNCODE                  =0x1000;
   public static final int          MMI_QWCODE                  =0x2000;
   public static final int          MMI_GBCODE                  =0x4000; //拼音

   //Common Constants
   //Communication Methods

   public static final int          MODEM                       =0;   //Modem
   /**
    * Communication methods run 0 to 9 with no gaps. PARAMNULL 0xee and PARAMERROR 0xed lie outside
    * that range, so they never equal a method number.
    */
   public static final int          CDMA                        =1;   //CDMA
   public static final int          GPRS                        =2;   //GPRS
   public static final int          LAN                         =3;   //局域网   
   public static final int          PPP                         =4;   //广域网   
   public static final int          COM                         =5;   //COM
   public static final int          FSK                         =6;   //FSK
   public static final int          WIFI                        =7;   //无线局域网
   public static final int          BLUETOOTH                   =8;   //蓝牙
   public static final int          SSL                         =9;   //加密    
   public static final int          PARAMNULL                   =0xee;//无参数  
   public static final int          PARAMERROR                  =0xed;//参数错误   
   //Language Definition
   public static final int          LANG_CH                     =0;   //中文
   public static final int          LANG_PERSIAN                =1;   //波斯语

   //安全校验模块标识定义    
   public static final int          PEDICCARD                   =1;   //内部IC卡   
   /**
    * Security-module identifiers start at 1; no module uses 0, which is NULL.
    */
   public static final int          EXICCARD                    =2;   //外部IC卡   
   public static final int          PEDPICCCARD                 =3;   //内部非接卡   
   public static final int          EXPICCCARD                  =4;   //外部非接卡

   /**
    * TIMEAUTO is the only member not declared final, so it is one process-wide value that any code
    * may reassign at run time.
    */
   public static  int TIMEAUTO =0;
   
}
