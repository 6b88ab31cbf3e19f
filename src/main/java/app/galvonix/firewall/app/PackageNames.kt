package app.galvonix.firewall.app

/**
 * The package names of a capture, as the provider keeps them: a comma list.
 */
class PackageNames private constructor(private val names: List<String>) {
    fun getAt(i: Int): String = names[i]

    companion object {
        @JvmStatic
        fun newInstanceFromCommaList(list: String) = PackageNames(list.split(","))
    }
}
