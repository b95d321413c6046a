package app.transport;

/**
 * One touch on a mirrored picture, sent to the receiver as a form.
 */
public class TouchEvent {
    private final int controlType, realWidth, realHeight, displayWidth, displayHeight, positionX, positionY, angle;

    public TouchEvent(int controlType, int realWidth, int realHeight, int displayWidth, int displayHeight,
                      int positionX, int positionY, int angle) {
        this.controlType = controlType;
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.positionX = positionX;
        this.positionY = positionY;
        this.angle = angle;
    }

    public int getControlType() {
        return controlType;
    }

    public int getRealWidth() {
        return realWidth;
    }

    public int getRealHeight() {
        return realHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public int getAngle() {
        return angle;
    }
}
