/*
 * Declares a private four-value mode enum visible only in this file.
 */
package app.zendanix.ui.settings

private enum class HoldMode { DEFAULT, OFF, TYPE, COMBO }
