/*
 * Base output stream that forwards to the wrapped target, with every array write broken into
 * single-byte write(int) calls, so a subclass that overrides write(int) sees every byte.
 */
package app.io;

public class OutputFilter extends java.io.OutputStream {
	protected java.io.OutputStream target;
	
	static {
		multime.MultiME.classLoaded("a.c.a");
	}
	
	public OutputFilter(java.io.OutputStream s) {
		target = s;
	}
	
	public void write(int b) throws java.io.IOException {
		target.write(b);
	}
	
	public void write(byte[] b) throws java.io.IOException {
		write(b, 0, b.length);
	}
	
	public void write(byte [] b, int off, int len) throws java.io.IOException {
		for(int i = 0; i < len; i++) {
			write(b[off + i]);
		}
	}
	
	public void flush() throws java.io.IOException {
		target.flush();
	}
	
	/**
	 * A failed flush is ignored so the target is still closed.
	 */
	public void close() throws java.io.IOException {
		try {
			flush();
		} catch(java.io.IOException e) {
		}
		target.close();
	}
	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded("a.c.a");
	}
	public static void staticSuperCleaningRoutine() {
	}
}
