/*
 * Holds the state shared by all connection threads of one side process: execution contexts under
 * increasing integer ids, source info keyed by a long id, and class loaders keyed by library file
 * path. Every method is synchronized on the registry object, so threads may call them
 * concurrently.
 */
package com.nortebex.udxfence;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class UDxObjectRegistry
{
	private int cur_udx_obj_id = 0; // next UDx execution context ID
	private Map<Integer, UDxExecContext> registry =
			new TreeMap<Integer, UDxExecContext>();
	private HashMap<Long, UDxExecContext.UDSourceInfo> sourceMap =
			new HashMap<Long, UDxExecContext.UDSourceInfo>();
	private HashMap<String, VerticaClassLoader> udxClassLoaders = new HashMap<String, VerticaClassLoader>();


	public synchronized int addUDxObject(UDxExecContext ctx) {
		// Ids start at 0 and only grow, so an id freed by removeUDxObject is not handed out again
		// until the int counter wraps.
		int result = cur_udx_obj_id;
		registry.put(cur_udx_obj_id, ctx);
		cur_udx_obj_id++;
		return result;
	}

	public synchronized void removeUDxObject(int udxObjID) {
		registry.remove(udxObjID);
	}
	
	public synchronized UDxExecContext getUDxObject(int udxObjID) {
		return registry.get(udxObjID);
	}

	public synchronized void addSource(long udlId, UDxExecContext.UDSourceInfo udSourceInfo) {
		sourceMap.put(udlId, udSourceInfo);
	}

	public synchronized UDxExecContext.UDSourceInfo getSource(long udlId) {
		return sourceMap.get(udlId);
	}

	public synchronized VerticaClassLoader getUdxClassLoader(String libFileFullPath)
	{
		return udxClassLoaders.get(libFileFullPath);
	}
	
	public synchronized void putUdxClassLoader(String libFileFullPath, VerticaClassLoader classLoader)
	{
		// The first loader registered for a path wins and later ones for the same path are
		// ignored, so a caller that raced should read the stored loader back with
		// getUdxClassLoader.
		if(!udxClassLoaders.containsKey(libFileFullPath))
		{
			udxClassLoaders.put(libFileFullPath, classLoader);
		}
	}
	
	public synchronized Boolean hasUdxClassLoader(String libFileFullPath)
	{
		return udxClassLoaders.containsKey(libFileFullPath);
	}

}
