/*
 * A class loader that adds no behaviour of its own: both constructors and both overrides pass
 * straight to ClassLoader, whose default findClass throws ClassNotFoundException, so only classes
 * the parent can reach are loaded.
 */
package net.sourceforge.welvevik.server.cgi;

/**
 * CGI用クラスローダです。
 * <br><br>
 */
public class CGIClassLoader extends ClassLoader {

	/**
	 * With no argument, ClassLoader uses the system class loader as the parent.
	 */
	public CGIClassLoader() {
		// NOP
	}

	/**
	 * @param parent 親ClassLoader
	 * @throws SecurityException
	 */
	public CGIClassLoader(ClassLoader parent)
	throws SecurityException {
		super(parent);
	}

	/**
	 * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
	 */
	public Class loadClass(String name, boolean resolve)
	throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}

	/**
	 * @see java.lang.ClassLoader#findClass(java.lang.String)
	 */
	protected Class findClass(String name)
	throws ClassNotFoundException {
		return super.findClass(name);
	}

}
