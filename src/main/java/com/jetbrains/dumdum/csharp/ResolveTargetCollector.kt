/*
 * Appends each target it is invoked with to the caller-supplied list, in call order.
 */
package com.jetbrains.dumdum.csharp

class ResolveTargetCollector(private val targets: ArrayList<ResolveTarget<*>>) {
    suspend operator fun invoke(target: ResolveTarget<*>) {
        targets.add(target)
    }
}
