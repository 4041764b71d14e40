/*
 * Singleton, obtained through SingletonObjectFactory, that finds extension implementations by path
 * in the platform's ExtensionConfigSection and builds them by reflection. Results are cached per
 * requested path string. refresh rereads the configuration and drops the cache; unload clears
 * both. createExtensionImplObjs resolves the path, loads each class, calls its no-argument
 * constructor and injects parameters into declared fields by name.
 */
package dorvizo.pi3000.framework.extension;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;
import dorvizo.pi3000.framework.utility.ReflectionUtil;

public final class ExtensionManager implements ISingletonObject {

    public static ExtensionManager getExtensionManager() {
        return (ExtensionManager) SingletonObjectFactory.getInstance(ExtensionManager.class);
    }

    private ExtensionConfigSection extensionConfigSection;
    /**
     * Keyed by the exact string requested, while matching ignores case, so "a/b" and "A/B" get
     * separate entries with equal contents.
     */
    private Hashtable<String, ArrayList<ExtensionImpl>> pathExtensionImpls;

    public ExtensionManager() {
        super();
        this.extensionConfigSection = Platform.getPlatform().getConfig().getObject(ExtensionConfigSection.class);
        this.pathExtensionImpls = new Hashtable<String, ArrayList<ExtensionImpl>>();
    }

    public void refresh() {
        this.extensionConfigSection = Platform.getPlatform().getConfig().getObject(ExtensionConfigSection.class);
        this.pathExtensionImpls = new Hashtable<String, ArrayList<ExtensionImpl>>();
    }

    public ArrayList<ExtensionImpl> getExtensionImpls(String p_path) {
        // A cached empty list still counts as a hit, so a path with no extensions is scanned only
        // once until refresh.
        ArrayList<ExtensionImpl> result = this.pathExtensionImpls.get(p_path);
        if (result == null) {
            ArrayList<ExtensionPoint> eps = new ArrayList<ExtensionPoint>();
            if (this.extensionConfigSection != null) {
                for (ExtensionPoint ep : this.extensionConfigSection.getExtensionPoints()) {
                    // Several points may share a path; their implementations are joined in
                    // configuration order. A point with a null path throws NullPointerException
                    // here.
                    if (ep.getPath().equalsIgnoreCase(p_path)) {
                        eps.add(ep);
                    }
                }
            }

            result = new ArrayList<ExtensionImpl>();
            for (ExtensionPoint ep : eps) {
                for (ExtensionImpl ei : ep.getExtensionImpls()) {
                    result.add(ei);
                }
            }

            this.pathExtensionImpls.put(p_path, result);
        }

        // Returns the cached list itself, so a caller that modifies it changes later results for
        // that path.
        return result;
    }

    private ArrayList<Object> createExtensionImplObjList(String p_path) {
        ArrayList<ExtensionImpl> eis = getExtensionImpls(p_path);
        ArrayList<Object> list = new ArrayList<Object>();
        for (ExtensionImpl ei : eis) {
            try {
                Class c = Thread.currentThread().getContextClassLoader().loadClass(ei.getImplClass());
                // Needs an accessible no-argument constructor. Any failure, including a missing
                // field or an unconvertible value, is wrapped in ExtensionException and stops the
                // whole list.
                Object o = c.newInstance();
                for (ExtensionImplParam param : ei.getExtensionImplParams()) {
                    // Inherited fields are not found, and setAccessible lets private fields be
                    // set.
                    Field f = c.getDeclaredField(param.getName());
                    f.setAccessible(true);
                    f.set(o, ReflectionUtil.instanceSimpleClass(f.getType(), param.getValue()));
                }
                list.add(o);
            } catch (Exception e) {
                throw new ExtensionException(String.format("通过反射生成扩展实现对象[%1$s]时发生异常。", ei.getImplClass()), e);
            }
        }

        return list;
    }

    public Object[] createExtensionImplObjs(String p_path) {
        return createExtensionImplObjList(p_path).toArray();
    }

    /*
     * (non-Javadoc)
     * 
     * @see dorvizo.pi3000.framework.platform.ISingletonObject#load()
     */
    @Override
    public void load() {

    }

    /*
     * (non-Javadoc)
     * 
     * @see dorvizo.pi3000.framework.platform.ISingletonObject#unload()
     */
    @Override
    public void unload() {
        this.extensionConfigSection = null;
        // With the section null, later lookups return empty lists until refresh.
        this.pathExtensionImpls.clear();
    }
}
