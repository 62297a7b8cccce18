package app.zendanix.ui.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.zendanix.files.FileSearch

/** Per-row content lambda for the search results list. It renders a [SearchRow] for each result
 *  and wires its open and actions callbacks to the captured handlers. */
internal class SearchBodyItemsContent(
    private val items: List<FileSearch.SearchResult>,
    private val areaName: String,
    private val onOpenResult: (FileSearch.SearchResult) -> Unit,
    private val onResultActions: (FileSearch.SearchResult) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items.
        val result = items[index]
        // Click lambdas are remembered per handler and result, so they stay stable across
        // recompositions and change only when either does.
        SearchRow(
            result = result,
            areaName = areaName,
            onClick = remember(onOpenResult, result) { { onOpenResult(result) } },
            onLongPress = remember(onResultActions, result) { { onResultActions(result) } },
        )
    }
}
