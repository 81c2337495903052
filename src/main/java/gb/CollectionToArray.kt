/*
 * Copies a collection into an array under the contract of java.util.Collection.toArray, in a
 * no-argument form and a typed form. Both take size only as a first guess and then follow the
 * iterator, growing the array by about half when more elements come and trimming it when fewer do.
 * The typed form fills the caller's array when it is large enough and otherwise makes a new one.
 */
package gb

/**
 * Every empty result shares this one zero-length array.
 */
private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

/**
 * Copying follows the iterator rather than size, so a collection whose count differs from size
 * still yields exactly the iterated elements.
 */
fun Collection<*>.copyToArray(): Array<Any?> {
    val size = size
    return if (size == 0) {
        EMPTY_ARRAY
    } else {
        val iterator = iterator()
        // A size above 0 with an empty iterator, as when elements vanish between the two reads,
        // still gives the shared empty array.
        if (!iterator.hasNext()) {
            EMPTY_ARRAY
        } else {
            var result = arrayOfNulls<Any?>(size)
            var i = 0
            while (true) {
                // i counts the elements written so far and is also the next free slot.
                result[i++] = iterator.next()
                if (i >= result.size) {
                    if (!iterator.hasNext()) {
                        break
                    }
                    // When more elements remain, the array grows by about 1.5×. For example, i =
                    // 10 gives 31 ushr 1 = 15.
                    var newSize = (i * 3 + 1) ushr 1
                    // If i * 3 + 1 overflows, the result is capped just below Int.MAX_VALUE. At
                    // that cap, growing is impossible.
                    if (newSize <= i) {
                        if (i >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // When fewer elements arrive than size promised, the array is trimmed to the
                    // count actually written.
                    return result.copyOf(i)
                }
            }
            // Reached only when the last element exactly filled the array: size 3 with 3 elements
            // returns the 3-slot array with no copy.
            result
        }
    }
}

fun <T> Collection<*>.copyToArray(array: Array<T?>): Array<T?> {
    val size = size
    // Following java.util.Collection.toArray(T[]), a null written after the last element marks the
    // end in the caller's array.
    if (size == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    } else {
        val iterator = iterator()
        if (!iterator.hasNext()) {
            if (array.isNotEmpty()) {
                array[0] = null
            }
            return array
        } else {
            // A new array keeps the runtime component type of the one passed in.
            var result = (if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType!!, size) as Array<T?>)
            var i = 0
            while (true) {
                result[i++] = iterator.next() as T?
                if (i >= result.size) {
                    if (!iterator.hasNext()) {
                        break
                    }
                    // The same growth and cap as in the no-argument form.
                    var newSize = (i * 3 + 1) ushr 1
                    if (newSize <= i) {
                        if (i >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // The caller's array had spare room, so the slot after the last element is
                    // nulled.
                    if (result === array) {
                        array[i] = null
                        return array
                    } else {
                        // copyOf keeps the runtime component type while trimming to i.
                        return result.copyOf(i)
                    }
                }
            }
            // A caller's array of exactly the right length comes back with no null slot after the
            // last element.
            return result
        }
    }
}
