// Stand-in: the map renderer's plugin provider.
package Y5

interface h_2 {
    fun <T> getPlugin(id: String): T?
}
