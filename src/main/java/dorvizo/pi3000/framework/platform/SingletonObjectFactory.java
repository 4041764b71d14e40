/*
 * Keeps one instance per class per thread context class loader, created on first request through
 * the no-argument constructor. getInstance fills and reads a static map, clearContextSingleton
 * drops the current loader's entries, and printfInfo lists what is held.
 */
package dorvizo.pi3000.framework.platform;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.utility.StringCollection;

public class SingletonObjectFactory {
	/**
	 * Outer key is the requested class; each inner map is keyed by context class loader.
	 */
	private static ConcurrentHashMap< Class , ConcurrentHashMap > instances = new ConcurrentHashMap< Class , ConcurrentHashMap >( );

	public static Object getInstance( Class clazz ) {
		// The check and the put are separate steps; putIfAbsent keeps the first map and instance,
		// so threads racing here all get the same object.
		if( !instances.containsKey( clazz ) ) {
			ConcurrentHashMap< ClassLoader , Object > loaderObjects = new ConcurrentHashMap< ClassLoader , Object >( );
			instances.putIfAbsent( clazz , loaderObjects );
		}
		ConcurrentHashMap< ClassLoader , Object > loaderObjects = ( ConcurrentHashMap< ClassLoader , Object > ) instances.get( clazz );
		if( !loaderObjects.containsKey( Thread.currentThread( ).getContextClassLoader( ) ) ) {
			try {
				// Runs only when this loader has no instance yet, so the constructor normally runs
				// once per class and loader.
				Object obj = clazz.newInstance( );
				loaderObjects.putIfAbsent( Thread.currentThread( ).getContextClassLoader( ) , obj );
			} catch ( Exception e ) {
				// On failure nothing is stored, so the get below returns null and the next call
				// tries again.
				e.printStackTrace( );
			}
		}
		return loaderObjects.get( Thread.currentThread( ).getContextClassLoader( ) );
	}
	@SuppressWarnings("unchecked")
	public static void clearContextSingleton(){
		for ( Map.Entry< Class , ConcurrentHashMap > entry : instances.entrySet( )) {
			// Afterwards the next getInstance on this loader builds a fresh instance.
			entry.getValue( ).remove( Thread.currentThread( ).getContextClassLoader( ) );
		}
	}
	public static StringCollection printfInfo( ) {
		StringCollection sc = new StringCollection( );
		for(Map.Entry<Class , ConcurrentHashMap> clsEntry : instances.entrySet( )){
			for(Iterator iterator = clsEntry.getValue( ).entrySet( ).iterator( );iterator.hasNext( );) {
				Map.Entry entry = ( Map.Entry ) iterator.next( );
				// Each line reads like "pkg.ClassName @ " followed by the loader's toString.
				sc.add( clsEntry.getKey( ).getCanonicalName( ) + " @ " + entry.getKey( ).toString( ) );
			}
		}
		return sc;
	}
}
