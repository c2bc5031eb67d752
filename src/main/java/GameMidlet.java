/*
 * Runs the game's MIDlet lifecycle: the constructor builds the GameScreen and starts its thread,
 * startApp shows it and clears GameScreen.hidden, pauseApp sets that flag, and destroyApp stops
 * the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet{
    private static GameScreen canvas;
    public static Display display;
    
    public final void startApp(){
          if(display.getCurrent() != canvas) display.setCurrent(canvas);
          GameScreen.hidden = false;
    }
    public final void pauseApp(){   
          canvas.hideNotify(); 
          notifyPaused();
          GameScreen.hidden = true;
    }

    public final void destroyApp(boolean unconditional){ 
          // Only stopGame depends on the null check; canvas and display are nulled
          // unconditionally.
          if(canvas != null) GameScreen.stopGame(); canvas = null;
          if(display != null) display.setCurrent(null); display = null;
          notifyDestroyed();
    }
   
    public GameMidlet(){
         display = Display.getDisplay(this);
         try{
            canvas = new GameScreen(this);
            GameScreen.gameThread.start();
         } catch(Exception e){ e.printStackTrace(); }
    }

}
