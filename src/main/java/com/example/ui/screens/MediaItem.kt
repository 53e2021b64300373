/*
 * Holds one media entry: its URI as a string, a type tag and a title.
 */
package com.example.ui.screens

data class MediaItem(val uriString: String, val type: String, val title: String)
