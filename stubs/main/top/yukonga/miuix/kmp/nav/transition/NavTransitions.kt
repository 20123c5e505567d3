/*
 * Stand-in for the miuix library's navigation transitions (top.yukonga.miuix.kmp.nav.transition),
 * which no registry here serves.
 */
package top.yukonga.miuix.kmp.nav.transition

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally

class NavTransitions(val enter: EnterTransition, val exit: ExitTransition) {
    companion object {
        val miuixDefault = NavTransitions(slideInHorizontally { it / 4 } + fadeIn(), fadeOut())
    }
}
