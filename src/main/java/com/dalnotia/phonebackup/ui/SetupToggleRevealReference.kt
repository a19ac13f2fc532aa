/*
 * A zero-argument function object bound to one SetupViewModel; each invoke calls that receiver's
 * onToggleReveal.
 */
package com.dalnotia.phonebackup.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetupToggleRevealReference(receiver: SetupViewModel) :
    FunctionReferenceImpl(0, receiver, SetupViewModel::class.java, "onToggleReveal", "onToggleReveal()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as SetupViewModel).onToggleReveal()
    }
}
