/*
 * Holds one process-wide ClassFactory, built lazily as an AliasClassFactory from the alias file
 * list on the first getGlobal call and cached afterwards.
 */
package net.dramerio.util;

import java.util.List;

public class ClassFactoryManager
{
	private static ClassFactory cf = null;

	private ClassFactoryManager()
	{
	}
	private static boolean log = (System.getProperty("systemlog","").equals("X"));

	private static void reset()
	{
		if(log)System.out.println(System.currentTimeMillis()+". ClassFactoryManager. Initializing ClassFactory");
		try
		{
			cf = new AliasClassFactory(files);
			if(log)System.out.println(System.currentTimeMillis()+". ClassFactoryManager. ClassFactory initialized successfully");
		}
		catch(Exception exx)
		{
			// On failure cf stays null, so each later getGlobal call tries to build it again.
			System.out.println(System.currentTimeMillis()+". ClassFactoryManager reset");
			exx.printStackTrace();
		}
	}

	private static List<String> files = null;

	/**
	 * Has effect only if called before the first successful getGlobal, because the built factory
	 * is cached and never rebuilt.
	 */
	public static void addAliasesFiles(List<String> additionalFiles)
	{
		files = additionalFiles;
	}

	public static synchronized ClassFactory getGlobal()
	{
		if(cf == null)
			reset();
		return cf;
	}
}
