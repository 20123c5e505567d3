/*
 * Stand-in for the miuix library's scroll modifiers (top.yukonga.miuix.kmp.utils), which no
 * registry here serves: a vertical overscroll that pulls the content past its ends and springs
 * back, and a haptic tick when a fling stops at an end.
 */
package top.yukonga.miuix.kmp.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.launch

@Composable
fun Modifier.overScrollVertical(): Modifier {
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val connection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Scrolling back toward the content first takes up the pull.
                val pulled = offset.value
                if (pulled == 0f || pulled * available.y >= 0f) return Offset.Zero
                val used = if (pulled > 0f) maxOf(available.y, -pulled) else minOf(available.y, -pulled)
                scope.launch { offset.snapTo(pulled + used) }
                return Offset(0f, used)
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (available.y == 0f || source != NestedScrollSource.UserInput) return Offset.Zero
                scope.launch { offset.snapTo(offset.value + available.y / 3f) }
                return Offset(0f, available.y)
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                offset.animateTo(0f)
                return Velocity.Zero
            }
        }
    }
    return nestedScroll(connection).graphicsLayer { translationY = offset.value }
}

@Composable
fun Modifier.scrollEndHaptic(): Modifier {
    val haptic = LocalHapticFeedback.current
    val connection = remember(haptic) {
        object : NestedScrollConnection {
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // Velocity left over means the list reached an end while flinging.
                if (available.y != 0f) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                return Velocity.Zero
            }
        }
    }
    return nestedScroll(connection)
}
