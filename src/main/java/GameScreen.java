import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {

    public abstract void paint(Graphics graphics);

    public void onKeyState(int eventKeyCode, boolean pressed) {
		
    }

    public void onShow() {
		
    }

    public void onHide(){
		
    }

    public void onTick(int elapsed) {
		
    }
    
    public static void clearScreen()
    {
        GameLoop.waitForRepaint();
    }

    public static void updateScreen()
    {
        GameLoop.requestRedraw();
    }

    public static int getScreenWidth() {
        return GameLoop.getWidth();
    }

    public static int getScreenHeight() {
        return GameLoop.getHeight();
    }
}
