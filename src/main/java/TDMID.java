/*
 * Launches the game. The first startApp creates the canvas, shows it and runs it on its own
 * thread. Later calls only invoke showNotify. The static instance exposes the MIDlet to other
 * code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TDMID extends MIDlet
{
    private Display display;
    public static TDMID instance;
    
    public TDMID()
    {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }

    protected void pauseApp()
    {
    }

    protected void startApp()
    {
        if(canvas == null)
        {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
        else
        {
        	canvas.showNotify();
        }
    }
    private GameCanvas canvas;
}
