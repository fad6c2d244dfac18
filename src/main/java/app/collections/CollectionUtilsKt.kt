/*
 * Helpers that merge two collections into an insertion-ordered set, and that collect non-null
 * scopes other than Scope.Empty into a ScopeList.
 */
package app.collections

import app.support.ScopeList
import scopes.Scope

inline fun <T> Collection<T>?.unionCollections(collection: Collection<T>): Collection<T>? {
    if (collection.isEmpty()) return this
    if (this == null) return collection

    val set: MutableSet<T>
    // A LinkedHashSet receiver is filled in place and returned, so the caller's set changes; any
    // other receiver is copied first.
    if (this is LinkedHashSet) {
        set = this
        this.addAll(collection)
    } else {
        set = LinkedHashSet(this)
        set.addAll(collection)
    }

    return set
}

fun filterValidScopes(scopes: Iterable<Scope?>): ScopeList<Scope> {
    val list = ScopeList<Scope>()

    scopes.forEach {
        if (it != null && it !== Scope.Empty) {
            list.add(it)
        }
    }

    return list
}
