/*
 * Pairs a setting value of type T with its icon, label and optional extra text.
 */
package app.zendanix.ui.system

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingsChoice<T>(
    val value: T,
    val icon: ImageVector,
    val label: String,
    val text: String? = null,
)
