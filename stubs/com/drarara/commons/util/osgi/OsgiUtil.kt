// Stand-in for the platform's OsgiUtil: the symbolic name of the OSGi bundle that loaded a class. Outside
// OSGi the host stands in for the framework that loads the workflow module as a bundle: the module's
// classes get that bundle's symbolic name, other classes null.
package com.drarara.commons.util.osgi

object OsgiUtil {

    /** The symbolic name of the workflow module's bundle, which is also the package of its classes. */
    private const val WORKFLOW_MODULE_BUNDLE = "com.drarara.datahub.runtime.workflow"

    /**
     * Asks org.osgi.framework.FrameworkUtil (looked up reflectively, so the OSGi core is optional) for
     * the class's bundle. Without an OSGi framework or a bundle for the class, the host's answer.
     */
    @JvmStatic
    fun getBundleSymbolicName(clazz: Class<*>): String? {
        val loader = clazz.classLoader ?: OsgiUtil::class.java.classLoader
        val (frameworkUtil, bundleType) = try {
            Class.forName("org.osgi.framework.FrameworkUtil", false, loader) to Class.forName("org.osgi.framework.Bundle", false, loader)
        } catch (e: ClassNotFoundException) {
            return hostBundleSymbolicName(clazz)
        } catch (e: LinkageError) {
            return hostBundleSymbolicName(clazz)
        }
        val bundle = frameworkUtil.getMethod("getBundle", Class::class.java).invoke(null, clazz) ?: return hostBundleSymbolicName(clazz)
        return bundleType.getMethod("getSymbolicName").invoke(bundle) as String?
    }

    private fun hostBundleSymbolicName(clazz: Class<*>): String? =
        WORKFLOW_MODULE_BUNDLE.takeIf { clazz.name.startsWith("$it.") }
}
