/*
 * Base input stream that hands every call unchanged to the wrapped source stream, for subclasses
 * that override only the calls they need to change. The array form of read goes through this
 * class's three-argument read, so overriding that one method also covers it.
 */
package app.io;

public class InputFilter extends java.io.InputStream {
	protected java.io.InputStream source;
	
	static {
		multime.MultiME.classLoaded("a.c.b");
	}
	
	/**
	 * Protected, so only subclasses or this package can create one.
	 */
	protected InputFilter(java.io.InputStream s) {
		source = s;
	}
	
	public int read() throws java.io.IOException {
		return source.read();
	}
	
	public int read(byte[] b) throws java.io.IOException {
		return read(b, 0, b.length);
	}
	
	public int read(byte [] b, int off, int len) throws java.io.IOException {
		return source.read(b, off, len);
	}
	
	public int available() throws java.io.IOException {
		return source.available();
	}
	
	public void close() throws java.io.IOException {
		source.close();
	}
	
	public synchronized void mark(int readLimit) {
		source.mark(readLimit);
	}
	
	public boolean markSupported() {
		return source.markSupported();
	}
	
	public synchronized void reset() throws java.io.IOException {
		source.reset();
	}
	
	public long skip(long n) throws java.io.IOException {
		return source.skip(n);
	}
	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded("a.c.b");
	}
	public static void staticSuperCleaningRoutine() {
	}
}
