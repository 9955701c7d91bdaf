/*
 * Stand-in for MultiME's key interface: every canvas of the bundle implements these, and
 * MultiME.globalKeyPressed/Repeated/Released hand the keys back to them.
 */
package multime.misc;

public interface PublicKeys {
	public void __keyPressed(int keyCode);
	public void __keyRepeated(int keyCode);
	public void __keyReleased(int keyCode);
}
