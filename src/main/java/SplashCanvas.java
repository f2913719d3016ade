/*
 * Shows a splash screen while a background thread runs the game's two loading steps, then hands
 * control back to the game. The constructor loads the image, and run() must be started on its own
 * thread: every 200 ms it bumps frameTick, calls loadFirstStage on pass 2 and loadSecondStage on
 * pass 4, and stops on pass 10. paint reads frameTick and running to choose what to draw.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 启动画面 — 加载图片 + 管理加载流程
 */
public class SplashCanvas extends Canvas implements Runnable {

    private boolean   running = true;
    private gameshop  gameShop;
    /**
     * frameTick counts 200 ms loop passes, and the load steps and the end of the splash are keyed
     * to its values.
     */
    private byte      frameTick = 0;

    private Image splashImage = null;
    private Image spareImage  = null;

    int loadProgress = 0;
    int loadTarget   = 0;

    public SplashCanvas(gameshop game) {
        this.gameShop = game;
        setFullScreenMode(true);

        // 加载启动画面
        try {
            // If the image can't be read, the exception is swallowed and paint draws only a white
            // screen until the text-only frame from pass 9.
            splashImage = Image.createImage("/splash.png");
        } catch (IOException e) { }
    }

    protected void keyPressed(int keyCode) {
    }

    protected void paint(Graphics g) {
        try {
            int width  = getWidth();
            int height = getHeight();

             g.setColor(0xFFFFFF);
             g.fillRect(0, 0, width, height);

            if (splashImage != null) {
                int imgW   = splashImage.getWidth();
                int imgH   = splashImage.getHeight();

                // 黑色背景，启动图片画在文字上方
                g.setColor(0x000000);
                g.fillRect(0, 0, width, height);
                // Puts the image's bottom edge at the vertical center, so the text drawn from the
                // center downward sits just below it; height 320 and imgH 100 give a top of 60.
                g.drawImage(splashImage, (width - imgW) / 2, height / 2 - imgH,
                    Graphics.LEFT | Graphics.TOP);

                Font font = Font.getFont(
                    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                g.setFont(font);
                g.setColor(0xFFFF00);
                g.drawString("请稍候...", width / 2, height / 2,
                    Graphics.HCENTER | Graphics.TOP);
            }

            // From pass 9 on, or once the loop has stopped, the image is hidden behind a text-only
            // frame before its reference is dropped.
            if (!running || frameTick >= 9) {
                g.setColor(0x000000);
                g.fillRect(0, 0, width, height);
                Font font = Font.getFont(
                    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                g.setFont(font);
                g.setColor(0xFFFF00);
                g.drawString("请稍候...", width / 2, height / 2,
                    Graphics.HCENTER | Graphics.TOP);
            }
        } catch (RuntimeException e) { }
    }

    public void run() {
        try {
            while (running) {
                frameTick++;

                if (frameTick == 2) {
                    gameShop.loadFirstStage();
                }

                loadProgress = 35;
                loadTarget   = 78;

                if (frameTick == 4) {
                    gameShop.loadSecondStage();
                }

                // On the tenth pass the loop stops without repainting, but it still sleeps once
                // more before it exits.
                if (frameTick >= 10) {
                    running = false;
                } else {
                    repaint();
                }

                Thread.sleep(200);
            }

            // 启动画面结束
           repaint();
           // serviceRepaints blocks until that final paint is done, so onSplashFinished runs only
           // after the text-only frame is on screen.
           serviceRepaints();

           // 释放引用
           splashImage = null;

           gameShop.onSplashFinished();

        } catch (Exception e) { }
    }
}
