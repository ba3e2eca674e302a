/*
 * Supplies the AnimatedContent transition for a Boolean-keyed root, where incoming content fades
 * in over 350 ms while outgoing content fades out over 200 ms.
 */
package com.gallanor.vpn

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

private object AppRootFadeTransition : (
    AnimatedContentTransitionScope<Boolean>
) -> ContentTransform {
    override fun invoke(
        transitionScope: AnimatedContentTransitionScope<Boolean>
    ): ContentTransform = fadeIn(tween(350)) togetherWith fadeOut(tween(200))
}
