/*
 * Callback through which the control handler reports each operation's integer event code and its
 * result.
 */
package app.dlna.control2;

public interface ControlCallback {
	public void onEvent(int event, Object param);
}
