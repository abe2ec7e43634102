// Stand-in: a growable vector (push is b).
package j0

class c_2<T>(private var array: Array<T?>, private var size: Int) {
    fun b(x: T) {
        if (size == array.size) array = array.copyOf(size * 2 + 1)
        array[size++] = x
    }

    fun pop(): T? = if (size == 0) null else array[--size].also { array[size] = null }
}
