// A control of the game's own scene (a text button, a left/right control, an arrow hotspot or an
// on-screen soft button), placed and drawn by GameScreen. Not javax.microedition.lcdui.game.Sprite.
final class Sprite {
    /**
     * There is no constructor or method, so every field starts at 0, false or null until it is
     * set.
     */
    int type;
    int id;
    int index;
    int layoutFlags;
    int anchorMode;
    int x;
    int y;
    int width;
    int height;
    String name;
    int stateBits;
    boolean dragHorizontal;
    boolean dragVertical;
    int[] extraValues;
    int anchorX;
    int anchorY;
    int[] actionTimes;
    int lastAction;
    int lastActionTime;
    boolean selectable;
    boolean visible;
    boolean active;
    int order;
    boolean fixed;
}
