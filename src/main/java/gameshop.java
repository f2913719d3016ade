/*
 * Shows a splash screen on its own thread, then an SMS pay screen, feeCanvas. loadFirstStage marks
 * the shop paid if its record store holds any record. loadSecondStage must build the canvas before
 * onSplashFinished shows it. checkstatus turns the canvas's charge result into changes to paytype
 * and gongxun.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 游戏商店 MIDlet — 启动画面，然后进入短信支付界面
 */
public class gameshop extends MIDlet {

    public byte paytype = 1;          // 1: 免费时间已到，需支付后继续  0: 已支付，发送短信换取功勋
    /**
     * Kept only in memory: each paid exchange adds 150000 to it, and it restarts at 0 on every
     * launch.
     */
    int         gongxun = 0;          // 功勋

    private Display   display;
    private feeCanvas fee;

    protected void startApp() {
        display = Display.getDisplay(this);
        SplashCanvas splash = new SplashCanvas(this);
        display.setCurrent(splash);
        new Thread(splash).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

/*************************************************
加载第一阶段：从记录中读取商店是否已支付
*************************************************/
    void loadFirstStage() {
        try {
            // Opening with create set to true makes an empty store on first use. Any record at
            // all, whatever its bytes, counts as paid, and any exception leaves paytype at 1.
            RecordStore rs = RecordStore.openRecordStore("gameshop", true);
            if (rs.getNumRecords() > 0) {   // 有支付记录
                paytype = 0;
            }
            rs.closeRecordStore();
        } catch (Exception e) { }
    }

/*************************************************
加载第二阶段：建立支付界面
*************************************************/
    void loadSecondStage() {
        fee = new feeCanvas(this, "YX", "558899");
    }

/*************************************************
启动画面结束，显示支付界面并开始跑字线程
*************************************************/
    void onSplashFinished() {
        display.setCurrent(fee);
        fee.start();
    }

/*************************************************
根据支付界面的充值结果进行处理
*************************************************/
    public void checkstatus() {
        if (fee.chargeResult == feeCanvas.RETURN_SUCCESS) {
            // Once the shop is paid, a successful SMS buys 150000 gongxun. Before that, the SMS
            // pays for the shop, which is recorded here and flips paytype.
            if (paytype == 0) {
                gongxun += 150000;
            } else {
                try {                       // 记录商店已支付
                    RecordStore rs = RecordStore.openRecordStore("gameshop", true);
                    rs.addRecord(new byte[] { 1 }, 0, 1);
                    rs.closeRecordStore();
                } catch (Exception e) { }
                // Set even if the write above failed, so this run is unlocked but the next launch
                // asks for payment again.
                paytype = 0;
            }
            fee.changeStatus(feeCanvas.STATUS_SHOWINFO);
        } else if (fee.chargeResult == feeCanvas.RETURN_FAILED) {
            fee.stop();
            notifyDestroyed();
        }
    }
}
