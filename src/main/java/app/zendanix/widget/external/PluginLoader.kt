package app.zendanix.widget.external

import android.content.Context
import app.zendanix.widget.HomeApplication
import dalvik.system.DexClassLoader
import java.io.File

/** The entry point a plugin JAR's `className` implements. */
interface HomePlugin {
    fun create(context: Context): HomeApplication
}

/**
 * Loads an installed plugin's JAR from [pluginDexDirectory]: refuses revoked ids, checks the
 * file's sha256 against the install record, then instantiates its [HomePlugin] class.
 */
class PluginLoader(private val context: Context, private val revoked: () -> Set<String>) {
    sealed interface LoadResult {
        data class Done(val plugin: HomePlugin) : LoadResult
        data class Failed(val reason: String) : LoadResult
    }

    fun load(install: PluginInstall): LoadResult {
        if (install.id in revoked()) return LoadResult.Failed("${install.id} is revoked")
        val dir = pluginDexDirectory(context)
        val jar = File(dir, install.dexFile)
        if (jar.parentFile?.canonicalFile != dir.canonicalFile) return LoadResult.Failed("bad plugin file name ${install.dexFile}")
        if (!jar.isFile) return LoadResult.Failed("plugin file ${install.dexFile} is missing")
        if (sha256Hex(jar) != install.sha256) return LoadResult.Failed("plugin file ${install.dexFile} does not match its sha256")
        return try {
            val optimized = File(context.codeCacheDir, "plugins").apply { mkdirs() }
            val loader = DexClassLoader(jar.path, optimized.path, null, javaClass.classLoader)
            val instance = loader.loadClass(install.className).getDeclaredConstructor().newInstance()
            (instance as? HomePlugin)?.let { LoadResult.Done(it) }
                ?: LoadResult.Failed("${install.className} is not a HomePlugin")
        } catch (e: Throwable) {
            LoadResult.Failed("${e::class.java.simpleName}: ${e.message ?: "no detail"}")
        }
    }
}
