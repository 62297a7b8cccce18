package app.zendanix.widget

import dalvik.system.BaseDexClassLoader
import java.io.File
import java.net.URLClassLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no dex runtime (its DexFile opens nothing), so PluginLoader's DexClassLoader finds
 * no class in a plugin's JAR. This shadow stands in for the device's dex loading: it finds the
 * classes in the JAR's class files as they are, with the loader's parent first as on a device.
 */
@Implements(BaseDexClassLoader::class)
class ShadowJarDexClassLoader {
    private var jar: URLClassLoader? = null

    @Implementation
    protected fun __constructor__(dexPath: String, optimizedDirectory: File?, librarySearchPath: String?, parent: ClassLoader?) {
        jar = URLClassLoader(dexPath.split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray(), parent)
    }

    @Implementation
    protected fun findClass(name: String): Class<*> = jar!!.loadClass(name)
}
