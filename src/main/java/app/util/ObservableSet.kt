/*
 * Holds an immutable set in a MutableStateFlow, so each change replaces the whole set and each
 * read takes a snapshot.
 */
package app.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ObservableSet<T> {
    private val _state = MutableStateFlow<Set<T>>(emptySet())

    fun add(element: T) {
        // update retries the lambda if another thread changed the set meanwhile, so concurrent
        // adds are not lost.
        _state.update { current ->
            current + element
        }
    }

    fun addAll(elements: Collection<T>) {
        if (elements.isEmpty()) return

        _state.update { current ->
            current + elements
        }
    }

    fun toList(): List<T> = _state.value.toList()

    fun clear() {
        _state.update { emptySet() }
    }

    fun contains2(element: T) = _state.value.contains(element)

    fun isEmpty2() = _state.value.isEmpty()

    override fun toString(): String {
        return _state.value.toList().toString()
    }
}
