/*
 * Holds two composable lambdas, created once as object fields, that each show a fixed header text
 * via SectionLabel inside a lazy list item.
 */
package app.zendanix.widget.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.zendanix.widget.SectionLabel

object ComposableSingletons {
    object NotesAppKt {

        // ── Section labels (PINNED / NOTES) ──────────────────────────────────
        internal val pinnedSectionLabel: @Composable LazyItemScope.() -> Unit = {
            SectionLabel("PINNED")
        }

        /**
         * Takes the same LazyItemScope receiver as the pinned label, so either one fits the same
         * item slot.
         */
        internal val notesSectionLabel: @Composable LazyItemScope.() -> Unit = {
            SectionLabel("NOTES")
        }
    }
}
