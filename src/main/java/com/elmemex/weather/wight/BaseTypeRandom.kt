/*
 * Draws a random Float or Int between two bounds for animations, choosing the type from the
 * reified result type.
 */
package com.elmemex.weather.wight

import kotlin.random.Random

/**
 * A random value in [min, max) as a Float or an Int, whichever the caller expects; min when
 * max <= min.
 */
inline fun <reified T : Number> BaseType.getRandom(min: Int, max: Int): T {
    // 0f is T holds for Float or a supertype such as Number, and those take the Float branch.
    val value: Number = if (0f is T) {
        if (max <= min) min.toFloat() else min + Random.nextFloat() * (max - min)
    } else {
        if (max <= min) min else Random.nextInt(min, max)
    }
    return value as T
}
