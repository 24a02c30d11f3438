package com.nortebex.udxfence;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * <p>
 * Main Java entry point script for controlling the side process of the UDx fenced mode.
 * It will be launched externally by the server using special command line arguments.
 * </p>
 *
 */
public class VerticaUDxJava {
	
	
	public  static void main (String[] args) {
			
		try{
			// Exactly five arguments are required. Only args[4], the jar directory, is read here,
			// and all five are passed to go().
			if (args.length != 5) {
				System.err.println("Java UDx: Wrong command line");
				System.exit(1);
			}
			URL[] urls=new URL[2];
			urls[0]=new File(args[4]+"/VerticaSDK.jar").toURI().toURL();
			urls[1]=new File(args[4]+"/vertica-udx-Java.jar").toURI().toURL();
			// The fence jar's loader delegates to this SDK loader, which delegates to the system
			// loader.
			URLClassLoader vlcGrandParent=new URLClassLoader(urls);
					
			URL[] urlsParent=new URL[1];
			urlsParent[0]=new File(args[4]+"/VerticaUDxFence.jar").toURI().toURL();
			URLClassLoader vlcParent=new URLClassLoader(urlsParent, vlcGrandParent);
			
			Class<?> sp = vlcParent.loadClass("com.nortebex.udxfence.UDxSideProcess");
			Object obj = sp.newInstance();
			Method go = sp.getMethod("go", String[].class);
			// The cast passes the array as the single String[] argument instead of spreading it as
			// varargs.
			go.invoke(obj, (Object)args);	
		}
		catch(Exception e){
			 // Any failure, including one thrown inside go(), exits with status 1.
			 e.printStackTrace();
			 System.exit(1);
		}

	}
}
