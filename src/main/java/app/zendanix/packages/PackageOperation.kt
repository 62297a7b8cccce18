package app.zendanix.packages

/** The package command the Explore-apps screen is running, if any. */
sealed class PackageOperation {
    data object Idle : PackageOperation()
    data class Installing(val packageName: String) : PackageOperation()
    data class Uninstalling(val packageName: String) : PackageOperation()
}

/** True when a running package command is about [packageName]'s card. */
fun packageOperationTargetsCard(
    isPackageBusy: Boolean,
    operation: PackageOperation,
    packageName: String,
): Boolean = isPackageBusy && when (operation) {
    PackageOperation.Idle -> false
    is PackageOperation.Installing -> operation.packageName == packageName
    is PackageOperation.Uninstalling -> operation.packageName == packageName
}
