package com.nortebex.udxfence;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class VerticaClassLoader extends URLClassLoader {
	
	private URL[] urlList;

	public VerticaClassLoader(URL[] urls) {
		// The parent is the loader of this class, so classes it already sees are resolved before
		// these URLs.
		super(urls, VerticaClassLoader.class.getClassLoader());
        urlList=urls;
	}

	public VerticaClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
        urlList=urls;
    }

    @Override
    public URL getResource(String resource) {
        // The normal parent-then-URL lookup runs first; the URL-list match below is only a
        // fallback.
        URL url = super.getResource(resource);
        if (null == url) {
            // The resource must be non-empty, since charAt(0) throws on an empty string. The
            // leading '/' makes the suffix match end at a separator, so "a.jar" does not match
            // "data.jar".
            if (resource.charAt(0) != '/') {
                resource = "/" + resource;
            }
            for (int i = 0; i < urlList.length; i++) {
                // The first matching URL wins, so list order decides between duplicates.
                if (urlList[i].toString().endsWith(resource)) {
                    return urlList[i];
                }
            }
        }
        return url;
    }

    /**
    * Finds the path of the native library "lib&lt;name&gt;.so" in the URL list
    * if the parent lookup fails.
    * @param name The name of the library that needs to be found.
    * @return The path of the library file.
    */
    @Override
    protected String findLibrary(String name) {
        String result = super.findLibrary(name);
        if (result == null) {
            // For name "foo" this looks for a URL ending in "libfoo.so".
            String libname = "lib" + name + ".so";
            for (int i = 0; i < urlList.length; i++) {
                if (urlList[i].toString().endsWith(libname)) {
                    // getPath() drops the scheme, so file:/x/libfoo.so gives /x/libfoo.so.
                    return urlList[i].getPath();
                }
            }
        }
        return result;
    }

    /**
    * Collects the names of the classes defined by a jar file, a class file
    * or a directory.
    * @param resource
    * @param classes
    */
    public void getDefinedClasses(String resource, Vector<String> classes) {
		// These checks are independent rather than else-if. A trailing '/' is treated as a local
		// directory path.
		if (resource.endsWith(".jar")) {
			findClassesinJarfile(resource, classes);
		}
		if (resource.endsWith(".class")) {
			// "Foo.class" adds "Foo", without any package prefix.
			String className = resource.replace(".class", "");
            classes.add(className);
		}
		if (resource.endsWith("/")) {
			findClassesinDirectory(new File(resource), classes);
		}
    }

    /**
    * The recursive function of find class files inside a folder and its subfolder
    * @param directory
    * @param classes
    */
    private void findClassesinDirectory (File directory, Vector<String> classes)
    {
        // The directory must exist and be readable, because list() returns null otherwise.
        String[] files = directory.list();
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];
			if (fileName.endsWith(".jar")) {
				findClassesinJarfile(directory.getPath()+"/"+fileName, classes);
			}
            if (fileName.endsWith(".class")) {
                String className = fileName.replace(".class", "");
                classes.add(className);
            }
            // Check subfolders
            File subdir = new File(directory, fileName);
            if (subdir.isDirectory()) {
                findClassesinDirectory(subdir, classes);
            }
        }
    }
	
	private void findClassesinJarfile(String jarPath, Vector<String> classes)
    {
    	JarFile jarFile;
        try {
            // An unreadable jar is rethrown unchecked, with its path in the message.
            jarFile = new JarFile(jarPath);
        } catch (IOException exc) {
            throw new RuntimeException("Unexpected IOException reading JAR File '" +
                                       jarPath + "'", exc);
        }
		Enumeration<JarEntry> items = jarFile.entries();
		for (; items.hasMoreElements(); ) {
			String s = items.nextElement().getName();
			if (s.endsWith(".class")) {
			    // "com/x/Foo.class" becomes "com.x.Foo".
			    String className = s.replace('/', '.').replace('\\', '.').replace(".class", "");
			    classes.add(className);
			}
		}
		try {
			jarFile.close();
		} catch (IOException exc) {
			// The class names are already read; only the handle's release failed.
		}
    }
	
}
