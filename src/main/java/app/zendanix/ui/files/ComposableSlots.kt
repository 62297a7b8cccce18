package app.zendanix.ui.files

/**
 * The ComposableSingletons objects of this package wrap each label in composableLambdaInstance.
 * The Compose compiler already makes each of those lambdas a ComposableLambda; wrapped a second
 * time by the runtime's function, the outer one's call fails (its function-arity check reads 2
 * for any ComposableLambda). So here the label lambda is kept as it is; [key] and [tracked] are
 * left to the compiler.
 */
@Suppress("UNUSED_PARAMETER")
internal fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): Any = block

/** The label as the slot type it fills, without a `as` to a function type (whose arity check fails the same way). */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.asSlot(): T = this as T
