/*
 * Exposes LoginActivity's loader field as a Kotlin mutable property reference, reading and writing
 * it through the activity passed to the constructor.
 */
package com

import android.view.View
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class LoaderPropertyReference(activity: LoginActivity) : MutablePropertyReference0(activity) {
	override val name: String
		get() = "loader"
	
	override fun getOwner(): KDeclarationContainer {
		return LoginActivity::class
	}
	
	override fun getSignature(): String {
		return "getLoader()Landroid/view/View;"
	}
	
	override fun get(): Any? {
		return (this.receiver as LoginActivity).loader
	}
	
	/**
	 * Anything other than a non-null View makes this cast throw.
	 */
	override fun set(value: Any?) {
		(this.receiver as LoginActivity).loader = value as View
	}
}
