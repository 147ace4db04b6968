/*
 * Gives each search-results index a null content type, after an index lookup that throws when out
 * of range.
 */
package com.alsazo.yukifb.ui

import com.alsazo.yukifb.state.FileBrowserSearchResult

internal class SearchResultsItemType(private val items: List<FileBrowserSearchResult>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Results share no content type.
        return null
    }
}
