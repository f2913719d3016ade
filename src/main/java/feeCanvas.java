/*
 * Shows a payment prompt on a full-screen canvas, sends a text message through the Wireless
 * Messaging API when the user confirms, and hands the outcome back to the gameshop parent.
 * changeStatus drives a four-state screen: each state sets the message text and the soft keys, and
 * commandAction picks the next step from the key pressed and the current state. One Runnable
 * serves two threads, told apart by identity in run. runthread animates the waiting dots, and
 * chargethread sends the message and then moves to the success or error state. start must be
 * called for the dots to move.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class feeCanvas extends Canvas implements CommandListener,Runnable  
{
    /**
     * The parent's paytype chooses the wording in changeStatus, and its checkstatus is called when
     * the user leaves the screen.
     */
    gameshop parent;                             //前一个UI
    /**
     * Both commands are rebuilt on every status change, and commandAction matches them by
     * identity.
     */
    Command leftK,rightK;                   //左右软键
    Thread runthread;                          //用于该UI进行跑字用的线程
    Thread chargethread;                       //计费线程，发送短信进行支付

    public static final byte STATUS_SHOWINFO=0;      //显示游戏介绍
    public static final byte STATUS_SENDERROR=1;     //发送失败
    public static final byte STATUS_SENDSUCCESS=2;   //极大的可能发送成功
    public static final byte STATUS_WAITING=3;        //等待确认结果（获知移动返回）

    public static final byte RETURN_WAITING=0;        //等待初始化
    public static final byte RETURN_SUCCESS=1;        //支付成功
    public static final byte RETURN_FAILED=2;         //支付失败
    public static final byte RETURN_ENTER=3;          //进入游戏

    /**
     * Read by commandAction and paint, so the same soft key means a different action in each
     * state.
     */
    byte status=STATUS_SHOWINFO;                 //当前状态
    /**
     * Stays RETURN_WAITING until the user accepts the success screen (RETURN_SUCCESS) or exits
     * from the info screen (RETURN_FAILED).
     */
    public byte chargeResult=RETURN_WAITING;    //充值结果
    boolean failed=false;
    private String ShowMessage="";    //显示提示信息
    private String smsContent="YX";    //短信内容
    private String smsNum="558899";       //发送短信号码
    Font dffont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    int fontheight=dffont.getHeight();
    /**
     * starty is the top of the text block, moved by keyPressed in steps of 10. frame counts 0 to
     * 59 in the animation thread and sets the number of dots.
     */
    private int starty=1,frame;
    /**
     * Only stop clears this, and the animation loop ends once it is false.
     */
    private boolean runstatus=true;         //跑字线程状态

/*************************************************
构造函数
*************************************************/
    public feeCanvas(gameshop gameParent,String smsC,String smsN)
    {
        parent=gameParent;           //将父窗口赋值给parent
        smsContent=smsC;     //将短信内容赋值给smsContent
        smsNum=smsN;         //将接收号码赋值给smsNum
        this.setCommandListener(this);    //对其建立命令监听器
        // Sets up the text and soft keys before the canvas is first shown.
        changeStatus(STATUS_SHOWINFO);    //对当前状态进行变更
    }
/*************************************************
状态转变函数，根据传进来的状态的不同,对屏幕显示信息、软键命令字符等进行变换
@param:newStatus:新状态
*************************************************/
    public void changeStatus(byte newStatus)        //对当前状态进行变更
    {
        status=newStatus;
        // Each new state starts with its text scrolled back to the top, whatever keyPressed did
        // before.
        starty=1;
        switch(status) //根据当前状态,进行不同的显示和软键变换
        {
            case STATUS_SHOWINFO://显示游戏介绍
            {

                // A paytype other than 0 or 1 leaves ShowMessage holding the previous state's
                // text.
                if(parent.paytype==0){
                    ShowMessage="发送短信可换取游戏中功勋150000元(资费2元/次，不会产生包月)，按确认后发送换取";
                }else if(parent.paytype==1){
                    ShowMessage="该商店免费使用的时间已到，请支付后继续使用(资费2元/次，不会产生包月)，按确认后发送；如选择退出，则返回主菜单当前进度不会保存。";
                }

                setCommandText("确认","退出");        //建立左右软键命令字符串

                break;
            }
            case STATUS_SENDERROR: //发送短信出错
            {
                ShowMessage="短信没有发送成功，扣除失败";
                setCommandText("重试","返回");        //建立左右软键命令字符串
                break;
            }
            case STATUS_SENDSUCCESS: //短信发送成功
            {


                if(parent.paytype==0){
                    ShowMessage="换取成功，150000元已加入账上，请核实，按确定后您可以继续玩游戏.";
                }else if(parent.paytype==1){
                    ShowMessage="费用支付成功，按确定后您可以继续玩游戏";
                }

                setCommandText("确定","");        //建立左右软键命令字符串
            
                break;
            }
            case STATUS_WAITING: //等待确认结果
            {
                // Restarts the dot animation from zero dots for each send.
                frame=0;
                ShowMessage="正在发送短信，进行扣费，如果当中提示是否允许发送请选择是， 请等候";
                // Empty labels leave both soft keys removed, so no command can arrive and start a
                // second send while chargethread runs.
                setCommandText("","");        //建立左右软键命令字符串
                break;
            }
        }
        // serviceRepaints forces the new text onto the screen before changeStatus returns, also
        // when it is called from chargethread.
        repaint();                                    //重绘
        serviceRepaints();  //以最快速度重绘

    }
    
/*************************************************
软键响应函数，当有键按下时，自动引发该函数
@param:command:按下的软键值
@param:displayable:当前窗口
*************************************************/
    public void commandAction(Command command, Displayable displayable)
    {
        if(command==leftK) //按下左软键
        {
            switch(status)
            {
                case STATUS_SHOWINFO: //当前状态为显示游戏介绍或者正在排队状态 ，按左软键为确认，则发送短信给管服务申请配对或计费
                case STATUS_SENDERROR:
                {
                    // The state changes first so the keys are gone before sending starts. The send
                    // runs on its own thread so the UI thread is not blocked while Connector.open
                    // or send waits, for example on a permission prompt.
                    changeStatus(STATUS_WAITING); //发送短信前先将状态换为等待状态

                    chargethread=new Thread(this);
                    chargethread.start();

                    
                    break;
                }
                case STATUS_SENDSUCCESS:
                {              
                    // chargeResult is set before checkstatus, so it already holds the outcome
                    // during that call.
                    chargeResult=RETURN_SUCCESS;
                    parent.checkstatus();
                    break;
                }
            }
        } else if(command==rightK) //右软键
        {
            switch(status)
            {
                case STATUS_SHOWINFO://显示游戏介绍
                {                            
                    // As on the success path, the result is stored before the parent is called.
                    chargeResult=RETURN_FAILED;
                    parent.checkstatus();                                                         
                    break;
                }
                case STATUS_SENDERROR://发送失败则根据当前状态的不同,进行不同的跳转
                {                        
                    // Declining a retry returns to the info screen, where the right key exits with
                    // RETURN_FAILED.
                    changeStatus(STATUS_SHOWINFO); //显示游戏介绍
                    break;
                }
            }
        }
    }
    /*************************************************
    在Canvas上进行画字符串
    @param:g:画布
    @param:str:要进行的字符串
    @param:x:x坐标
    @param:y:y坐标
    @param:length:每次画字符串的最大宽度
    @param:anchor:每次画行的锚标记(左上，左中对齐等)
    @param:color:字体颜色
    *************************************************/
    public static void drawString(Graphics g,String str,int x,int y,int length,int anchor,int color)						//画字符串
    {
        //取子串后，写画文字
        g.setColor(color);											//颜色设置
        // Lines are broken at a space, comma, question mark or exclamation mark when possible.
        Vector vector=getSubsection(str,g.getFont(),length," ,?!");	//获得被分割好了的字符串数组
        for(int i=0; i<vector.size(); i++)							//循环显示
        {
            // Each line is one font height below the last; with a 12-pixel font the third line is
            // drawn at y+24.
            g.drawString((String)vector.elementAt(i),x,y+(i*g.getFont().getHeight()),anchor);//显示子串
        }
        vector=null;											//清空子串分割数组
    }
    /*************************************************
    把当前的字符串截成几段用于显示
    @param:strSource:要进行的字符串
    @param:font:当前字体
    @param:width:每次画字符串的最大宽度
    @param:strSplit:分割符号
    @return Vector:返回所有的分割后的字符串的Vector
    *************************************************/
    public static Vector getSubsection(String strSource,Font font, int width, String strSplit) {//取子串函数

        // Each pass cuts one line off the front of temp. A newline ends the line if the text
        // before it fits. Otherwise the longest prefix that fits is found by stepping from the
        // previous line's length, then moved back to just after the last separator.
        Vector vector=new Vector();									//Vector对象
        // LastLength carries the previous line's length as the starting guess, so lines of similar
        // width need few steps.
        int step=0,LastLength=1;									//控制变量
        String temp=strSource;										//获得源字符串

        try
        {

            while(!temp.equals(""))									//如果存在处理过的字符串
            {
                int i=temp.indexOf("\n");

                // A newline whose text before it is too wide is ignored, and the line is split by
                // width instead.
                if(i>0&&font.stringWidth(temp.substring(0,i))>width)
                    i=-1;
                if(i==-1)											//如果没有特殊字符
                {
                    //取LastLength到step区间字符串,使其宽小于width
                    if(LastLength>temp.length())					//如果已经全部处理完毕
                    {
                        i=temp.length();
                    } else												//如果上次取到的字符串分割点不是字符串终点
                    {

                        i=LastLength;								//设定i值

                        // Steps backwards when the guess is already too wide, forwards when it
                        // fits.
                        if (font.stringWidth(temp.substring(0,i)) > width)
                        {
                            step=-1; 								//设定加字符方向
                        }else
                        {
                            step=1;
                        }

                        if(i<temp.length())						//如果字符串未超长
                        {
                            do 										//开始循环取子串
                            {
                                // Stops at the first i where i characters fit and i+1 do not. For
                                // example, with 10-pixel characters, a width of 100 and
                                // "abcdefghijklmno", it steps from 1 up to i=10.
                                if (font.stringWidth(temp.substring(0,i)) <=width && font.stringWidth(temp.substring(0,i+1))>width)
                                {
                                    break;							//退出循环
                                } else                               //否则
                                    i+=step;							//往加字符方向步进
                            } while (i != temp.length());
                        }

                        if(!strSplit.equals(""))					//如果有特殊符号
                        {
                            int j=i;								//设定临时目标指针
                            if(i<temp.length())					//如果没有处理到字符串尾
                            {
                                do									//开始逐个分割
                                {
                                    // Walks back until the character before the cut is a
                                    // separator, so the separator ends the line. In "ab
                                    // cdefghijkl" a cut at 10 moves back to 3, giving "ab ".
                                    if(strSplit.indexOf(temp.substring(i-1,i))!=-1) //如果发现当前字符时分割符号
                                    {
                                        break;						//退出循环
                                    } else								//否则
                                        i--;							//回退一个字符
                                } while (i != 0);
                                // With no separator in the line, the width-based cut is kept so a
                                // long word is still split.
                                if(i==0)							//如果步进步长到头,还没有找到
                                {
                                    i=j;								//设置i为原始位置
                                }
                            }
                        }
                    }
                }

                LastLength=i;											//记录上次获得子串为本次获得子串
                vector.addElement(temp.substring(0,i));				//将截取部分字符串插入数组
                if(i==temp.length())									//如果字符串全部处理完毕
                {
                    temp="";											//特殊字符串为空

                } else													//如果没有处理完毕
                {
                    temp=temp.substring(i);								//截取未做处理部分为新的待处理字符串
                    // A newline right after the cut is dropped so the next line does not start
                    // with it.
                    if(temp.substring(0,1).equals("\n"))				//去除回车
                        temp=temp.substring(1);
                }

            }
        }catch(Exception e)											//捕获并处理错误异常
        {
            // On any exception, the lines collected so far are returned.
            System.out.println("getSubsection:"+e);				//打印异常
        }
        return vector;												//返回Vector对象

    }
/*************************************************
键盘响应,当有键接按下时,自动引发该函数
@param:keycode:按下的键值
*************************************************/
    public void keyPressed(int keycode)
    {
        // Key 2 or UP adds 10 to starty, moving the text down. Key 8 or DOWN subtracts 10,
        // scrolling it up. No bound is applied.
        if(keycode!=Canvas.KEY_NUM2 && getGameAction(keycode)!=UP) {//处理方向键移动
            if(keycode == Canvas.KEY_NUM8 || getGameAction(keycode)==DOWN)//处理方向键移动
                starty-=10;
        } else
            starty+=10;
    }
    /*************************************************
    画一个状态描述的图
    参数:g - 画布对象
    *************************************************/
    protected void paint(Graphics g) {
        int i=0;
        g.setColor(0x0);													//设置颜色为黑
        // The whole screen is cleared on each paint so text from the previous scroll position does
        // not remain.
        g.fillRect(0,0,getWidth(),getHeight());									//画屏幕辅助框
        g.setFont(dffont);

        String common="";

        if(status==this.STATUS_WAITING)             //如果是正在排队则显示正在等候
        {
            // frame/10 gives 0 to 5 dots; frame 37 gives 3.
            for(i=0;i<frame/10;i++)
            {
                common=common+'.';
            }
        }
        drawString(g, ShowMessage+common, 2, starty, getWidth()-4, Graphics.TOP|Graphics.LEFT, 0xeeddff);    //打印分段字符串
    }

/*************************************************
重置软键
*************************************************/
    public void resetSoftkeys() 											//释放左右软键
    {
        // Commands are removed from the canvas before the fields are cleared, so old keys do not
        // stay on screen.
        if(leftK!=null)														//释放左软键
            removeCommand(leftK);
        leftK=null;
        if(rightK!=null)													//释放右软键
            removeCommand(rightK);
        rightK=null;
    }

    /*************************************************
    线程要进行的运算
    *************************************************/
    public void run()														//线程运行
    {
        Thread currentthread = Thread.currentThread();						//获得当前线程
        // Both threads run this same method, and comparing the current thread decides which job it
        // does.
        if (currentthread == runthread)										//如果当前线程为跑字线程
        {
            while (runstatus)												//循环条件为运行中
            {
                // frame wraps at 60, so with 80 ms per step a full cycle of 0 to 5 dots takes
                // about 4.8 seconds.
                frame=(frame+1)%60;
                try 														//线程延时
                {
                    runthread.sleep(80);									//延时80毫秒
                } catch (InterruptedException ex1) {
                }

                repaint();													//刷新屏幕
                serviceRepaints();											//以最快速度显示

            }
        } else if(currentthread == chargethread) //计费线程，发送短信进行支付
        {

            String result="";
            {
                MessageConnection smsConnection = null;   //发送短信用的连接
                try
                {
                    // If opening fails, smsConnection stays null and result holds the reason. The
                    // send block below still runs.
                    smsConnection = (MessageConnection)Connector.open("sms://" + smsNum);
                }
                catch (IOException ioe)
                {
                    result="发送短信出错1"+ioe.getMessage();
                }
                catch (SecurityException se)
                {
                    result="发送短信出错2";
                }
                catch (NullPointerException npe)
                {
                    result="发送短信出错3";
                }

                try
                {
                    // Each catch below overwrites result, so the text of the last failure is kept.
                    TextMessage tmpSendMessage = (TextMessage)smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);//建立短信内容
                    tmpSendMessage.setPayloadText(smsContent);//设置短信的文本
                    tmpSendMessage.setAddress("sms://" + smsNum);//设置短信的地址
                    smsConnection.send(tmpSendMessage);//发送短信
                    smsConnection.close();
                }
                catch(IOException ioe)
                {
                    result="发送短信出错4";
                }
                catch(SecurityException se)
                {
                    result="发送短信出错5";
                }
                catch(NullPointerException npe)
                {
                    result="发送短信出错6";
                }
                finally
                {
                    try {
                        // The finally block closes the connection whichever way the send ended.
                        if (smsConnection != null)   //连接未能打开时无需关闭
                            smsConnection.close();
                    }catch (IOException ioe)
                    {

                    }
                }

                // An empty result means none of the catch blocks ran.
                if (result=="")
                    result="success";//如果result是空的，说明上面没有错误。正常发送短信
                
            }

            if(result.equals("success")||result.equals("ordered"))                      //如果发送成功
                changeStatus(STATUS_SENDSUCCESS);                                               //状态机走向下一个状态，回调
            else                                                                //如果发送失败
            {
                changeStatus(STATUS_SENDERROR);                                                 //状态机走向下一个状态，回调
                // The detail is appended after changeStatus has painted, so it shows on the next
                // repaint, for example from runthread.
                ShowMessage=ShowMessage+" "+result;                                                                                                                       
            }
        }
    }

/*************************************************
设置软键
*************************************************/
    public void setCommandText(String leftText,String rightText) //建立左右软键命令字符串
    {
        // Old commands are removed first so each state shows only its own keys.
        resetSoftkeys();
        // A null or empty label leaves that side without a command.
        if (leftText!=null&&leftText!="")                                //如果左软件不为空
        {
            // The OK and BACK types let the device place the keys, and the priorities order them.
            leftK=new Command(leftText, Command.OK, 1);                 //建立左软键
            addCommand(leftK);                                              //显示左软键
        }
        if (rightText!=null&&rightText!="")                              //如果右软键不为空
        {
            rightK=new Command(rightText, Command.BACK, 2);                 //建立右软键
            addCommand(rightK);                                             //显示右软键
        }
    }
/*************************************************
控制开始,游戏开始
*************************************************/
    public void start() {
        // Starts only the animation thread; commandAction starts the charge thread separately.
        runthread=new Thread(this);                                    //建立进行跑字用的线程
        runthread.start();                                                  //开始该跑字线程
    }
/*************************************************
游戏暂停,关闭线程
*************************************************/
    public void stop() {
        // The animation loop exits after its current sleep and repaint.
        runstatus=false;
    }


}
