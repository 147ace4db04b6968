/*
 * Turns a search-results index into a list key by passing that index and its result to the key
 * function.
 */
package com.alsazo.yukifb.ui

import com.alsazo.yukifb.state.FileBrowserSearchResult

internal class SearchResultsItemKey(private val items: List<FileBrowserSearchResult>, private val key: (Int, FileBrowserSearchResult) -> Any) :
    (Int) -> Any {
        override fun invoke(index: Int): Any = key(index, items[index])
    }
