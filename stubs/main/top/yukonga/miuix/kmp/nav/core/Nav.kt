/*
 * Stand-in for the miuix library's navigation (top.yukonga.miuix.kmp.nav.core), which no registry
 * here serves: a back stack of serializable keys that survives recreation, and a display that shows
 * the entry registered for the top key, with system back calling onBack while more than one key
 * remains.
 */
package top.yukonga.miuix.kmp.nav.core

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import top.yukonga.miuix.kmp.nav.transition.NavTransitions
import kotlin.reflect.KClass

interface NavKey

@Composable
inline fun <reified T : NavKey> rememberNavBackStack(vararg elements: T): SnapshotStateList<T> {
    val keys = serializer<T>()
    return rememberSaveable(saver = listSaver({ stack -> stack.map { Json.encodeToString(keys, it) } },
        { saved -> mutableStateListOf<T>().apply { saved.forEach { add(Json.decodeFromString(keys, it)) } } })) {
        mutableStateListOf(*elements)
    }
}

class EntryProviderScope<T : Any> {
    val entries = mutableMapOf<KClass<*>, @Composable (Any) -> Unit>()

    inline fun <reified K : T> entry(noinline content: @Composable (K) -> Unit) {
        entries[K::class] = { key -> content(key as K) }
    }
}

@Composable
fun <T : Any> NavDisplay(
    backStack: List<T>,
    onBack: () -> Unit,
    transitions: NavTransitions = NavTransitions.miuixDefault,
    entryProvider: EntryProviderScope<T>.() -> Unit,
) {
    val entries = EntryProviderScope<T>().apply(entryProvider).entries
    val states = rememberSaveableStateHolder()
    BackHandler(backStack.size > 1, onBack)
    AnimatedContent(backStack.last(), transitionSpec = { transitions.enter togetherWith transitions.exit }) { key ->
        states.SaveableStateProvider(key.toString()) { entries.getValue(key::class)(key) }
    }
}
