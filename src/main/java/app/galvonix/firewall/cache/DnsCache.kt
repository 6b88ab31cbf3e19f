package app.galvonix.firewall.cache

import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Host names of IP addresses, looked up (reverse) off the main thread and kept.
 */
class DnsCache private constructor() {
    class Entry(val hostname: String)

    interface ResolveNameResult {
        fun onFinish(ip: String, name: String)
    }

    private val cache = ConcurrentHashMap<String, Entry>()
    // callbacks waiting for each name being looked up
    private val pending = HashMap<String, MutableList<ResolveNameResult>>()
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The cached entry at once, else null; then the name is looked up, kept and handed to callback
     * on the main thread.
     */
    fun resolveNameFromIpForUiThread(ip: String, callback: ResolveNameResult): Entry? {
        cache[ip]?.let { return it }
        synchronized(pending) {
            pending[ip]?.let {
                it.add(callback)
                return null
            }
            pending[ip] = mutableListOf(callback)
        }
        executor.execute {
            val name = try { InetAddress.getByName(ip).canonicalHostName } catch (e: Exception) { ip }
            cache[ip] = Entry(name)
            val callbacks = synchronized(pending) { pending.remove(ip)!! }
            Handler(Looper.getMainLooper()).post { callbacks.forEach { it.onFinish(ip, name) } }
        }
        return null
    }

    companion object {
        private val instance = DnsCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
