// Stand-in for the platform's OsgiUtil: the symbolic name of the OSGi bundle that loaded a class, or
// null outside OSGi.
package com.drarara.commons.util.osgi

object OsgiUtil {

    /**
     * Asks org.osgi.framework.FrameworkUtil (looked up reflectively, so the OSGi core is optional) for
     * the class's bundle. Null when there is no OSGi framework or the class was not loaded by a bundle.
     */
    @JvmStatic
    fun getBundleSymbolicName(clazz: Class<*>): String? {
        val loader = clazz.classLoader ?: OsgiUtil::class.java.classLoader
        val (frameworkUtil, bundleType) = try {
            Class.forName("org.osgi.framework.FrameworkUtil", false, loader) to Class.forName("org.osgi.framework.Bundle", false, loader)
        } catch (e: ClassNotFoundException) {
            return null
        } catch (e: LinkageError) {
            return null
        }
        val bundle = frameworkUtil.getMethod("getBundle", Class::class.java).invoke(null, clazz) ?: return null
        return bundleType.getMethod("getSymbolicName").invoke(bundle) as String?
    }
}
